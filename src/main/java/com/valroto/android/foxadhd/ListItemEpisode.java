/*
 * A list row that shows an episode's number, name, running time and download status. Its inner
 * sliding layout can shift left to reveal a delete/cancel button. Taps and swipes on that layout
 * go through a SwipeTouchListener: a tap over the download button either asks for a download or
 * opens the drawer, depending on the download state, and swipes open or close the drawer.
 * slideOpen and slideClose animate and update the sliding flag, while setSlideState jumps to a
 * position without animation or listener calls. Drawer changes and download/delete clicks go to
 * optional listeners that the owner sets.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.talletec.android.tsllib.CustomFontTextView;
import com.talletec.android.tsllib.SwipeTouchListener;

/**
 * ListItemEpisode is a list row that displays an episode and its download
 * state, with a sliding drawer that reveals a delete/cancel button.
 * */
public class ListItemEpisode extends LinearLayout implements Animation.AnimationListener {
	private CustomFontTextView episodeNumView;
	private CustomFontTextView episodeNameView;
    private CustomFontTextView newIconView;
    private LinearLayout slidingLayout;
	private ProgressBar progressBar;
    private ImageView downloadButton;
	private ImageButton deleteCancelButton;
	/**
	 * Null until setDownloadState is first called. While null, a tap over the button or a left
	 * swipe opens the drawer, because null is not NOT_DOWNLOADED.
	 */
	private DownloadStatus downloadState;

    private TranslateAnimation slideInAnimation;
    private TranslateAnimation slideOutAnimation;
    private DrawerStateListener drawerStateListener;

    private CustomFontTextView progressText;

    /** True if the drawer is opened or opening. */
    private boolean sliding = false;

    /** True if the drawer is opening or closing */
    private boolean animating;

    /** True if the row is selected */
    private boolean selected;

    private int storedListPosition;
    private CustomFontTextView episodeTimeView;
    /**
     * Pixel distance the drawer moves, read from a dimension resource.
     */
    private float slideOffset;

    private DownloadControlCallbacks downloadCallbacks;

    public ListItemEpisode(Context context) {
		super(context);
		initView(context);
	}

	public ListItemEpisode(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ListItemEpisode(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		inflate(context, R.layout.list_item_episode, this);

		slidingLayout = (LinearLayout) findViewById(R.id.sliding_layout);
		episodeNumView = (CustomFontTextView) findViewById(R.id.episode_num);
        episodeNameView = (CustomFontTextView) findViewById(R.id.episode_name);
        episodeTimeView = (CustomFontTextView) findViewById(R.id.episode_time);
        deleteCancelButton = (ImageButton) findViewById(R.id.delete_cancel_button);
        downloadButton = (ImageView) findViewById(R.id.download_button);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressText = (CustomFontTextView) findViewById(R.id.progress_text);
        newIconView = (CustomFontTextView) findViewById(R.id.new_icon);

        selected = false;
        animating = false;

        // -1 means no position has been stored.
        storedListPosition = -1;
        slideOffset = context.getResources().getDimension(R.dimen.episode_row_slider_xshift);
        // slideOpen sets translationX to -slideOffset first; this animation then draws from
        // +slideOffset to 0 on top of it, so the row appears to move from 0 to -slideOffset over
        // 200 ms.
        slideInAnimation = new TranslateAnimation(slideOffset, 0, 0, 0);
        slideInAnimation.setDuration(200);
        slideInAnimation.setAnimationListener(this);

        // Used after translationX is reset to 0, so the row appears to move from -slideOffset back
        // to 0 over 150 ms.
        slideOutAnimation = new TranslateAnimation(-slideOffset, 0, 0, 0);
        slideOutAnimation.setDuration(150);
        slideOutAnimation.setAnimationListener(this);

        slidingLayout.setOnTouchListener(new SwipeTouchListener(getContext()) {

            @Override
            public boolean handleTap(View v, MotionEvent event) {
                // Counts as a button tap only while the drawer is closed and x is past
                // v.getRight() minus the button width. Every other tap, including any tap while
                // open, becomes a normal click on the row.
                if (!sliding && v.getRight()-downloadButton.getWidth() < event.getX()) {
                    if (downloadState == DownloadStatus.NOT_DOWNLOADED) {
                        if (downloadCallbacks != null) {
                            downloadCallbacks.onDownloadClicked(ListItemEpisode.this);
                        }
                    } else {
                        slideOpen();
                        if (drawerStateListener != null) {
                            drawerStateListener.onDrawerStateChanged(ListItemEpisode.this, true);
                        }
                    }
                } else {
                    performClick();
                }
                // Every tap is consumed, whichever branch ran.
                return true;
            }

            @Override
            public void onSwipeLeft(View v) {
                // Opens only from the closed state, and never for an episode that is not
                // downloaded, which has nothing to delete or cancel.
                if (!sliding && downloadState != DownloadStatus.NOT_DOWNLOADED) {
                    slideOpen();

                    if (drawerStateListener != null) {
                        drawerStateListener.onDrawerStateChanged(ListItemEpisode.this, true);
                    }
                }
            }

            @Override
            public void onSwipeRight(View v) {
                if (sliding) {
                    slideClose();
                    if (drawerStateListener != null) {
                        drawerStateListener.onDrawerStateChanged(ListItemEpisode.this, false);
                    }
                }
            }
        });

        deleteCancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The drawer is closed and reported closed before the delete callback runs.
                slideClose();
                if (drawerStateListener != null) {
                    drawerStateListener.onDrawerStateChanged(ListItemEpisode.this, false);
                }
                if (downloadCallbacks != null) {
                    downloadCallbacks.onDeleteClicked(ListItemEpisode.this);
                }
            }
        });
    }

    public interface DrawerStateListener {
        void onDrawerStateChanged(View episodeDrawer, boolean slidOpen);
    }

    public void setDrawerStateChangeListener(DrawerStateListener listener) {
        drawerStateListener = listener;
    }

    // cancels the running drawer animation, if any
    public void cancelPendingAnimation() {
        // Only cancels while the animation listener has marked an animation as running.
        if( animating ) {
            Animation drawerAnim = slidingLayout.getAnimation();
            if( drawerAnim != null ) {
                drawerAnim.cancel();
            }
        }
    }

    public void slideOpen() {
        // The final translation is set before the animation starts, so the drawer stays open once
        // the animation finishes.
        slidingLayout.setTranslationX(-slideOffset);
        slidingLayout.startAnimation(slideInAnimation);
        sliding = true;
    }

    public void slideClose() {
        slidingLayout.setTranslationX(0);
        slidingLayout.startAnimation(slideOutAnimation);
        sliding = false;
    }

    /**
     * The state decides which of the download icon, progress spinner and percentage text is
     * visible. The percentage text is always updated, even when hidden; for example, 42 gives
     * "42%". A null state throws NullPointerException at the switch.
     */
    public void setDownloadState(DownloadStatus state, int percentDone) {

        downloadState = state;
        progressText.setText(String.valueOf(percentDone) + "%");

		switch(downloadState) {
		case NOT_DOWNLOADED:
            downloadButton.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
            progressBar.setAlpha(0.0f);
            progressText.setVisibility(GONE);
            downloadButton.setImageResource(R.drawable.download);
			break;
        case QUEUED:
            downloadButton.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
            progressBar.setAlpha(1.0f);
            progressText.setVisibility(GONE);
            break;
		case IN_PROGRESS:
            downloadButton.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            progressBar.setAlpha(0.0f);
            progressText.setVisibility(VISIBLE);
			break;
		case DOWNLOADED:
            downloadButton.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
            progressBar.setAlpha(0.0f);
            progressText.setVisibility(GONE);
            downloadButton.setImageResource(R.drawable.device);
			break;
		}
	}

    /**
     * Sets the position immediately, without animation and without notifying the drawer listener.
     */
    public void setSlideState(boolean slidOpen) {
        sliding = slidOpen;

        if (sliding) {
            slidingLayout.setTranslationX(-slideOffset);
        } else {
            slidingLayout.setTranslationX(0);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Together with onAnimationEnd, this marks the running time of either drawer animation for
        // cancelPendingAnimation.
        animating = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        animating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public void setEpisodeNum(String num) {
		episodeNumView.setText(num);
	}

	public void setEpisodeName(String name) {
		episodeNameView.setText(name);
	}

	/**
	 * Splits a number of seconds into h:m:s; 3725 gives "01:02:05". Hours are not limited to two
	 * digits.
	 */
	public void setEpisodeTime(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds % 3600) / 60;
        int hours = totalSeconds / 3600;

        episodeTimeView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
    }

    /**
     * Colors only the sliding layout, so the color moves with the drawer.
     */
    public void setSelectionState(boolean selectionState) {
        selected = selectionState;
        int colorId;

        if (selected) {
            colorId = R.color.background_episode_list_activated;
        } else {
            colorId = R.color.background_episode_list_normal;
        }
        slidingLayout.setBackgroundColor(getResources().getColor(colorId));
    }

    public void setNewShowVisible(boolean isNewVisible) {
        newIconView.setVisibility(isNewVisible ? VISIBLE : GONE);
    }

    public void setDownloadControlCallbacks(DownloadControlCallbacks callbacks) {
        downloadCallbacks = callbacks;
    }

    public void setStoredListPosition(int storedPosition) {
        storedListPosition = storedPosition;
    }

    /**
     * Returns -1 until the owner stores a position.
     */
    public int getStoredListPosition() {
        return storedListPosition;
    }

    /**
     * Both callbacks receive this row as the view argument.
     */
    public interface DownloadControlCallbacks {
        void onDownloadClicked(View episodeView);
        void onDeleteClicked(View episodeView);
    }
}
