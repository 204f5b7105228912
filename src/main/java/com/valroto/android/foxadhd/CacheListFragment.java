/*
 * Turns the shared feed list into a cache feed with an All/Friends filter and a button for posting
 * a comment. The constructor stores the layout in the arguments, where FeedListFragment reads it.
 * onActivityCreated wires the two button groups and then installs a CachePairAdapter. A comment
 * goes from the button click to CommentDialogFragment, back through commentHandler, and on to
 * ContentManagement.commentCache; commentCallback then reports the outcome. commentDialog is the
 * state these steps share, and it is set to null whenever the dialog is dismissed.
 */
package com.valroto.android.foxadhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.valroto.android.foxadhd.callbacks.CallbackUserCacheMessage;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.telly.groundy.CallbacksManager;

import java.security.InvalidParameterException;

/**
 * A fragment to manage the cache
 */
public class CacheListFragment extends FeedListFragment {
    private ToggleViewGroup feedButtons;
    private CommentDialogFragment commentDialog;
    private CallbacksManager commentCallbacksManager;

    /**
     * The arguments have to exist before onCreate, because FeedListFragment.onCreate reads
     * "layout_id" from getArguments() to choose the layout it inflates.
     */
    public CacheListFragment() {
        // Set the layout
        Bundle args = new Bundle();
        args.putInt("layout_id", R.layout.list_frag_cache);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager receives the saved state and commentCallback, and it is kept in step with
        // the lifecycle through onSaveInstanceState and onDestroy below.
        commentCallbacksManager = CallbacksManager.init(savedInstanceState, commentCallback);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup the button group
        feedButtons = new ToggleViewGroup();
        View view = getView();

        // Add the buttons to the "select" ButtonGroup
        feedButtons.addView(view.findViewById(R.id.button_show_all));
        feedButtons.addView(view.findViewById(R.id.button_show_friends));
        // getButtonGroup() is the superclass's sort group, which super.onActivityCreated creates
        // only when the layout has a toggle-menu button; the comment button joins that group
        // unselected.
        getButtonGroup().addSelectableView(view.findViewById(R.id.button_post_comment), false);

        // Setup initial selections
        if (savedInstanceState != null) {
            // Restores the feed button id that onSaveInstanceState stored.
            feedButtons.selectView(savedInstanceState.getInt("feed_button_id"));
            // After a configuration change the restored comment dialog has no Handler; the one this
            // fragment opened (others share its tag) is found again and given this instance's handler.
            CommentDialogFragment restoredDialog = (CommentDialogFragment) getFragmentManager().findFragmentByTag("comment_dialog");
            if (restoredDialog != null && restoredDialog.getTargetFragment() == this) {
                commentDialog = restoredDialog;
                commentDialog.setHandler(commentHandler);
            }
        } else {
            feedButtons.selectView(R.id.button_show_all);
        }

        // Setup the button behavior
        getButtonGroup().addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // We only care about the comment button here
                if (v.getId() == R.id.button_post_comment) {
                    // Posting needs a loaded profile; without one, a popup is shown that sends a
                    // login request broadcast when tapped.
                    if (UserSession.getInstance().isProfileLoaded()) {
                        commentDialog = CommentDialogFragment.newInstance(commentHandler);
                        // The target fragment is what lets the restore branch above recognise this
                        // dialog as its own after the fragment is recreated.
                        commentDialog.setTargetFragment(CacheListFragment.this, 0);
                        commentDialog.show(getFragmentManager(), "comment_dialog");
                        getButtonGroup().setExpanded(false);
                    } else {
                        FoxAdhdUtils.showPopup(getActivity(), CacheListFragment.this.getView(),
                                getActivity().getString(R.string.login_first_comment),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        LoginRequestBroadcasts.sendLoginRequest(getActivity());
                                    }
                                });
                    }
                }
            }
        });

        // Add the feed switch callback
        feedButtons.addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null checks cover a click that arrives while no adapter is set. Any view id
                // other than the two buttons added above throws.
                CachePairAdapter adapter = (CachePairAdapter) getListAdapter();
                switch (v.getId()) {
                    case R.id.button_show_all :
                        if (adapter != null) {
                            adapter.setFilter(CachePairAdapter.ContentFilter.ALL);
                        }
                        break;
                    case R.id.button_show_friends :
                        if (adapter != null) {
                            adapter.setFilter(CachePairAdapter.ContentFilter.FRIENDS);
                        }
                        break;
                    default:
                        throw new InvalidParameterException("Unsupported view ID in Feed ButtonGroup.");
                }
            }
        });

        // Initialize the adapter
        setListAdapter(new CachePairAdapter(getActivity(), ContentServiceManagement.GroupIds.CACHE, new ItemActionHandler(getActivity(), getFragmentManager(), getView(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginRequestBroadcasts.sendLoginRequest(getActivity());
            }
        })));
    }

    @Override
    public void onResume() {
        // The receiver is registered only between onResume and onPause, so the selection is
        // refreshed here to catch login changes made while the fragment was paused.
        super.onResume();

        // Update the button group selection
        updateFeedSelection();

        // Register this class to listen for changes in user
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter(UserSession.LOGIN_CHANGED_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the login receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved id is read back in onActivityCreated when savedInstanceState is not null.
        super.onSaveInstanceState(outState);

        // Save the ID of the button that was clicked.
        outState.putInt("feed_button_id", feedButtons.getSelectedId());
        commentCallbacksManager.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Releases the comment manager before the superclass tears down its own manager.
        commentCallbacksManager.onDestroy();
        super.onDestroy();
    }

    // Receives login changes from UserSession and updates the feed buttons
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UserSession.LOGIN_CHANGED_ACTION.equals(intent.getAction())) {
                updateFeedSelection();
            }
        }
    };

    /**
     * Runs on every resume and on every login-change broadcast, so the All/Friends toggle follows
     * the current session.
     */
    private void updateFeedSelection() {
        UserSession session = UserSession.getInstance();

        // Expand the feed buttons only for linked accounts
        feedButtons.setExpanded(session.isFbLinked());
    }

    /**
     * Receives the result of commentCache. Success and cancellation both dismiss the dialog and
     * set commentDialog to null, while failure only shows a toast and leaves commentDialog as it
     * is.
     */
    private final CallbackUserCacheMessage commentCallback = new CallbackUserCacheMessage() {
        @Override
        protected void onMessageSuccess(StandardizedDataItem.ContentType contentType) {
            if (commentDialog != null) {
                commentDialog.dismiss();
                commentDialog = null;
            }
        }

        @Override
        protected void onMessageFailed(StandardizedDataItem.ContentType contentType, String errorMessage) {
            FoxAdhdUtils.showToast(getActivity(), "Post failed. " + errorMessage);
        }

        @Override
        protected void onMessageCancelled(StandardizedDataItem.ContentType contentType, String errorMessage) {
            // Cancel the dialog
            if (commentDialog != null) {
                commentDialog.dismiss();
                commentDialog = null;
            }
        }
    };

    /**
     * msg.what carries the id of the dialog button that was pressed. A post carries the comment
     * text in msg.obj, and any other value is ignored. Because a post also dismisses the dialog
     * here, commentCallback usually finds commentDialog already null.
     */
    private final Handler commentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handle the results of the comment dialog
            switch (msg.what) {
                case R.id.button_post_comment:
                    String comment = (String) msg.obj;
                    ContentManagement.commentCache(getActivity(), commentCallbacksManager, comment, commentCallback);
                    // falls through to dismiss the dialog

                case R.id.cancel_button :
                    if (commentDialog != null) {
                        commentDialog.dismiss();
                        commentDialog = null;
                    }
                    break;

            }
        }
    };

}
