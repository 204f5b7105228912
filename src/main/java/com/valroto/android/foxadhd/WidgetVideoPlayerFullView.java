/*
 * Adds a column of like, share and comment buttons inside the base player's frame, pinned to its
 * right edge. The column's visibility follows the base player's controls. Only the like button's
 * selected state is exposed to callers.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class WidgetVideoPlayerFullView extends WidgetVideoPlayerView {
    private ImageButton likeButton;
    private ImageButton shareButton;
    private ImageButton commentButton;
    private View toolsView;

    public WidgetVideoPlayerFullView(Context context) {
        super(context);
        initViews(context);
    }

    public WidgetVideoPlayerFullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WidgetVideoPlayerFullView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflates into the base view's frame, so the superclass constructor must already have
        // created R.id.frame.
        inflate(context, R.layout.video_tools, (FrameLayout) findViewById(R.id.frame));

        // attach tools to the right side of the frame
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
        toolsView = findViewById(R.id.video_tools);
        // The params are replaced after inflation so the column sits at the frame's right edge
        // instead of using its layout's own params.
        toolsView.setLayoutParams(params);

        likeButton = (ImageButton) findViewById(R.id.like_button);
        shareButton = (ImageButton) findViewById(R.id.share_button);
        commentButton = (ImageButton) findViewById(R.id.comment_button);
    }

    public void setLikeSelected(boolean selected) {
        likeButton.setSelected(selected);
    }

    @Override
    public void hideControls() {
        super.hideControls();
        // INVISIBLE rather than GONE keeps the column's space, so hiding controls does not shift
        // the frame's layout.
        toolsView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showControls() {
        super.showControls();
        toolsView.setVisibility(View.VISIBLE);
    }
}
