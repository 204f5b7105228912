package com.valroto.android.foxadhd;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.valroto.android.foxadhd.callbacks.CallbackUserComment;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.json.DataComment;
import com.valroto.android.foxadhd.data.json.DataComments;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.talletec.android.tsllib.CustomFontTextView;
import com.talletec.android.tsllib.CustomTypefaceSpan;
import com.talletec.android.tsllib.TypefaceCache;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The purpose of this class is to simply add a somewhat generic (meaning, universal)
 * footer for the detail ui frames.   The footer is just a nice way to always show
 * certain elements on the bottom of the detail views like comment text, like counts and buttons
 */
public class WidgetDetailWrapper extends LinearLayout {
    private LinearLayout actionButtons;
    private FrameLayout contentFrame;
    private CustomFontTextView likesText;
    private CustomFontTextView commentsText;
    private ImageButton likeButton;
    private ImageButton shareButton;
    private ImageButton commentButton;
    private UserActionListener userActionListener;
    private CommentDialogFragment commentDialog;

    // data (content) currently associated with this view
    private StandardizedDataItem data;

    private static Typeface chicagoFont;
    private static Typeface typewriterFont;

    /**
     * Receives results from the comment dialog; message codes are the dialog's button view ids.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case R.id.button_post_comment:
                    final String comment = (String) msg.obj;
                    final ProgressDialog progressDialog = FoxAdhdUtils.createProgressDialog(getContext());

                    // The comment is posted for the item current when the message arrives, not
                    // when the dialog opened.
                    ContentManagement.comment(getContext(), null, data.contentType, data.id, comment, new CallbackUserComment() {
                        @Override
                        protected void onCommentSuccess(StandardizedDataItem.ContentType contentType, int contentId) {
                            // The listener is told first and adds the comment to the item, which
                            // is shown again; the dialog closes only on success so a failed comment
                            // can be retried from it.
                            userActionListener.onCommentPosted(data, comment);
                            setCommentText(data.comments);
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            if (commentDialog != null) {
                                commentDialog.dismiss();
                                commentDialog = null;
                            }
                        }

                        @Override
                        protected void onCommentFailed(StandardizedDataItem.ContentType contentType, int contentId, String errorMessage) {
                            // On failure the dialog stays open and the server message is shown as
                            // a toast.
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            FoxAdhdUtils.showToast(getContext(), errorMessage);
                        }

                        @Override
                        protected void onCommentCancelled(StandardizedDataItem.ContentType contentType, int contentId, String errorMessage) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    });
                    break;

                case R.id.cancel_button:
                    if (commentDialog != null) {
                        commentDialog.dismiss();
                    }
                    commentDialog = null;
                    break;
            }
        }
    };

    public WidgetDetailWrapper(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public WidgetDetailWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public WidgetDetailWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * Inflates a view, finds and assigns ui elements and sets up event listeners
     */
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // Inflated straight into this layout, so the footer views are children of the wrapper
        // itself.
        final View rootView = inflate(context, R.layout.widget_generic, this);
        contentFrame = (FrameLayout) rootView.findViewById(R.id.content);
        likesText = (CustomFontTextView) rootView.findViewById(R.id.likes);
        commentsText = (CustomFontTextView) rootView.findViewById(R.id.comments);
        actionButtons = (LinearLayout) rootView.findViewById(R.id.action_buttons);
        likeButton = (ImageButton) rootView.findViewById(R.id.like_button);
        commentButton = (ImageButton) rootView.findViewById(R.id.comment_button);
        shareButton = (ImageButton) rootView.findViewById(R.id.share_button);

        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onLikeClicked(view);
            }
        });

        commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCommentClicked(view);
            }
        });

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareClicked(view);
            }
        });

        // The comment fonts are shared by all instances and loaded once
        if (chicagoFont == null || typewriterFont == null) {
            chicagoFont = TypefaceCache.loadTypeface(context, context.getString(R.string.font_chicago_reg));
            typewriterFont = TypefaceCache.loadTypeface(context, context.getString(R.string.font_american_typewriter));
        }
    }

    /**
     * Set the standardized data item that this widget will display.  Currently, data
     * simply means the like and comment data.
     */
    public void setContent(StandardizedDataItem item) {
        // The item must not be null; likes, comments, type and id are read straight from it.
        data = item;
        setLikeCount(data.likes);
        setCommentText(data.comments);

        updateLikeButton();
    }

    private void updateLikeButton() {
        // The selected state mirrors the session's like record and is what onLikeClicked reads to
        // choose the toggle direction.
        likeButton.setSelected(UserSession.getInstance().hasLike(data.contentType, data.id));
    }

    /**
     * Returns the frame that holds the content view
     */
    protected ViewGroup getContentFrame() {
        return contentFrame;
    }

    /**
     * Remove any all other View objects and display the provided content view
     */
    protected void setContentView(View view) {
        // The frame only ever holds one content view.
        contentFrame.removeAllViews();
        contentFrame.addView(view);
    }

    protected StandardizedDataItem getData() {
        return data;
    }

    /**
     * Called when the like button is clicked.  Passes the message along to listener
     */
    public void onLikeClicked(final View view) {
        // Every action needs a listener; clicking before one is attached throws.
        if (userActionListener == null)
            throw new UnsupportedOperationException("No listener attached");

        // The desired state is read from the button before the listener changes the like record.
        boolean wantsLike = !likeButton.isSelected();

        if (userActionListener.canToggleLike(data)) {
            userActionListener.setLiked(data, wantsLike);
            // The listener is expected to update data.likes, since the count is re-read from the
            // same item.
            setLikeCount(data.likes);
            updateLikeButton();
        }
    }

    /**
     * Called when the comment button is clicked.  Passes the message along to the listener
     */
    public void onCommentClicked(View view) {
        if (userActionListener == null)
            throw new UnsupportedOperationException("No listener attached");

        if (userActionListener.canComment(data)) {
            commentDialog = CommentDialogFragment.newInstance(messageHandler);
            // Assumes the view lives in a FragmentActivity; any other context fails the cast.
            commentDialog.show(((FragmentActivity)getContext()).getSupportFragmentManager(), "comment_dialog");
        }
    }

    /**
     * Called when the share button is clicked.  Passes the message along to listener
     */
    public void onShareClicked(View view) {
        if (userActionListener == null)
            throw new UnsupportedOperationException("No listener attached");

        userActionListener.onShare(data);
    }

    /**
     * Generate a simple spannable string and set it into the comment text view
     */
    private void setCommentText(DataComments comments) {
        final SpannableStringBuilder sb = new SpannableStringBuilder();

        for (DataComment dc : comments) {
            // Comments with empty text are skipped entirely, author included.
            if (dc.comment.length() > 0) {
                if (sb.length() != 0)
                    sb.append("\n");

                int authorStart = sb.length();
                if (dc.author.length() > 0)
                    sb.append(dc.author);
                else {
                    // Authors without a name are shown through a formatted string built from their
                    // user id.
                    sb.append(getResources().getString(R.string.nameless_comment_author, dc.user_id));
                }

                // Add some formatting to the author's name so that it reads properly
                sb.append(": ");
                final int bodyStart = sb.length();
                // Author and the following separator use one font, the comment body another; for
                // author "Ann" and body "hi", 0..5 is the author span and 5..7 the body span.
                sb.setSpan(new CustomTypefaceSpan("", chicagoFont), authorStart, bodyStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

                try {
                    sb.append(URLDecoder.decode(dc.comment, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Use the raw string
                    sb.append(dc.comment);
                }
                final int bodyEnd = sb.length();
                sb.setSpan(new CustomTypefaceSpan("", typewriterFont), bodyStart, bodyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        commentsText.setText(sb);
        // With no non-empty comments the comment area is hidden.
        commentsText.setVisibility(sb.length() != 0 ? View.VISIBLE : View.GONE);
    }

    private void setLikeCount(int likes) {
        // The count picks the plural form and is also the formatted number.
        likesText.setText(getResources().getQuantityString(R.plurals.like_count, likes, likes));
    }

    public void setOnUserActionListener(UserActionListener listener) {
        this.userActionListener = listener;
    }

    public interface UserActionListener {
        public void onCommentPosted(StandardizedDataItem item, String comment);
        public void setLiked(StandardizedDataItem item, boolean wantsLike);
        public boolean canToggleLike(StandardizedDataItem item);
        public boolean canComment(StandardizedDataItem item);
        public void onShare(StandardizedDataItem item);
    }
}
