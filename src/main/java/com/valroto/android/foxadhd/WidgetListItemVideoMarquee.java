/*
 * Builds a list-item card from an inflated layout: an image, a title label, an overlaid play
 * button, an indeterminate spinner and a "NEW" count tag. Callers supply content through setTitle,
 * setImage and setUnseenCount, then pick a DisplayMode. setMode is where the child visibilities
 * are switched together. The unseen count is read only when SHOW_IMAGE is applied, so it must be
 * set before that setMode call to take effect. After layout, the image height is resized to follow
 * either a fixed aspect ratio or the bitmap's own proportions.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talletec.android.tsllib.CustomFontTextView;

public class WidgetListItemVideoMarquee extends FrameLayout {

    /**
     * Each constant maps to one fixed visibility combination in setMode. The field starts as
     * SHOW_IMAGE, but no visibilities are applied until setMode is called.
     */
    public enum DisplayMode {
        SHOW_IMAGE,
        LOADING_IMAGE,
        IDLE,
        IDLE_WITH_TITLE,
        IDLE_FAIL_WITH_TITLE
    }
    private static final String TAG = WidgetListItemVideoMarquee.class.getName();
    private ImageView videoImage;
    private CustomFontTextView titleView;
    private ImageButton playButton;
    private ProgressBar progressBar;
    private CustomFontTextView newTag;

    /**
     * True only when setFixedImageAspectRatio got a positive ratio. The ratio is height over
     * width, so 0.5625 makes a 1080-wide image 607 pixels high.
     */
    private boolean hasFixedAspectRatio = false;
    private double fixedAspectRatio;

    /**
     * Shown in the new tag, but consulted only by setMode(SHOW_IMAGE); changing it later has no
     * visible effect until that mode is applied again.
     */
    private int unseenCount;

    private DisplayMode mode = DisplayMode.SHOW_IMAGE;

    public WidgetListItemVideoMarquee(Context context) {
        super(context);
        initViews(context);
    }

    public WidgetListItemVideoMarquee(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WidgetListItemVideoMarquee(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates with this view as root so the children attach directly to the frame. Every view
     * field is resolved here, and the public methods assume they are non-null.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.list_item_video_marquee_widget, this);
        videoImage = (ImageView) this.findViewById(R.id.video_image);
        titleView = (CustomFontTextView) this.findViewById(R.id.video_title);
        playButton = (ImageButton) this.findViewById(R.id.play_button);
        progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
        newTag = (CustomFontTextView) this.findViewById(R.id.new_tag);

        // it's always going to be indeterminate
        progressBar.setIndeterminate(true);
    }

    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            // pad the string with a space on each side for the background span
            SpannableString text = new SpannableString(' ' + title + ' ');
            Resources res = this.getResources();

            // set the background color
            BackgroundColorSpan bgSpan = new BackgroundColorSpan(res.getColor(R.color.text_background_normal));
            // The span covers the whole padded string; the exclusive flags only matter for later
            // insertions, and the text is not edited after this.
            text.setSpan(bgSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // set that spannable string as the marquee view text
            titleView.setText(text);
        }
    }

    public void setOnImageClickListener(OnClickListener listener) {
        videoImage.setOnClickListener(listener);
    }

    public void setOverlaidPlayButtonOnClickListener(OnClickListener listener) {
        playButton.setOnClickListener(listener);
    }

    public void setPlayButtonVisible(boolean visible) {
        playButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void clickPlayButton() {
        if (playButton != null) {
            playButton.performClick();
        }
    }

    /**
     * A zero or negative ratio turns fixed mode off, and heights then follow the bitmap's
     * proportions. The scale type still switches to CENTER_CROP either way.
     */
    public void setFixedImageAspectRatio(double ratio) {
        this.hasFixedAspectRatio = (ratio > 0);
        this.fixedAspectRatio = ratio;
        this.videoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setUnseenCount(int count) {
        unseenCount = count;
    }


    /**
     * Posted to the image view's queue so it runs after a layout pass, when getWidth returns the
     * real width rather than 0. Width is pinned to that width. Example: a 600-wide view showing a
     * 400x300 bitmap gets height 600 * 0.75 = 450.
     */
    private void updateImageHeight(final int imageHeight, final int imageWidth) {
        this.videoImage.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoImage.getLayoutParams();
                layoutParams.width = videoImage.getWidth();
                if (hasFixedAspectRatio) {
                    layoutParams.height = (int) (videoImage.getWidth() * fixedAspectRatio);
                } else {
                    layoutParams.height = (int) (videoImage.getWidth() * ((float) imageHeight / imageWidth));
                }
                videoImage.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * A null bitmap clears the image but leaves the size from any earlier resize in place.
     */
    public void setImage(Bitmap bitmap) {
        videoImage.setImageBitmap(bitmap);
        if (bitmap != null) {
            int imageHeight = bitmap.getHeight();
            int imageWidth = bitmap.getWidth();
            updateImageHeight(imageHeight, imageWidth);
        }
    }


    /**
     * The drawable path does no resizing. White is set only for a non-null drawable, and passing
     * null later leaves the white background in place.
     */
    public void setImageOnWhite(Drawable drawable) {
        videoImage.setImageDrawable(drawable);
        if (drawable != null) {
            videoImage.setBackgroundColor(Color.WHITE);
        }
    }

    private void setProgressVisibility(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setTitleVisibility(boolean visible) {
        titleView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * A null mode throws NullPointerException at the log call before any view changes.
     */
    public void setMode(DisplayMode mode) {
        this.mode = mode;
        Log.d(TAG, "setMode: " + mode.toString());

        switch (this.mode) {
            case SHOW_IMAGE: // show image with title
                setTitleVisibility(true);
                setPlayButtonVisible(false);
                setProgressVisibility(false);
                videoImage.setVisibility(VISIBLE);
                // show the new tag only when there are unseen items
                if (unseenCount > 0) {
                    newTag.setVisibility(VISIBLE);
                    // A count of 3 renders "3 NEW"; String.format uses the default locale for the
                    // digits.
                    newTag.setText(String.format("%d NEW", unseenCount));
                } else {
                    newTag.setVisibility(GONE);
                }

                break;
            // Differs from IDLE_FAIL_WITH_TITLE only in showing the play button.
            case IDLE_WITH_TITLE:
                setTitleVisibility(true);
                setPlayButtonVisible(true);
                setProgressVisibility(false);
                videoImage.setVisibility(VISIBLE);
                newTag.setVisibility(GONE);
                break;
            case IDLE_FAIL_WITH_TITLE:
                setTitleVisibility(true);
                setPlayButtonVisible(false);
                setProgressVisibility(false);
                videoImage.setVisibility(VISIBLE);
                newTag.setVisibility(GONE);
                break;
            case IDLE:
                setTitleVisibility(false);
                setPlayButtonVisible(true);
                setProgressVisibility(false);
                videoImage.setVisibility(VISIBLE);
                newTag.setVisibility(GONE);
                break;
            case LOADING_IMAGE:
                setTitleVisibility(false);
                setPlayButtonVisible(false);
                setProgressVisibility(true);
                // Clears the drawable so the previous image does not show under the spinner; the
                // height from an earlier bitmap is kept.
                videoImage.setImageDrawable(null);
                videoImage.setVisibility(VISIBLE);
                newTag.setVisibility(GONE);
                break;
        }
    }
}
