/*
 * Lets the user ask for a password reset by email. The send button rejects an empty field.
 * Otherwise it shows the progress bar, disables the form and passes the address to
 * ContentManagement.requestGigyaPasswordReset with an anonymous callback. That callback has three
 * outcomes, and each one hides progress. A success shows a dialog and calls onLoginCancelled on
 * the host; the other outcomes report an error through showError. The host activity is held as
 * LoginCallbacks only between attach and detach, so uses of it check for null.
 */
package com.valroto.android.foxadhd.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.valroto.android.foxadhd.FoxAdhdUtils;
import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.PageTitles;
import com.valroto.android.foxadhd.callbacks.CallbackGigyaPasswordReset;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.GigyaErrorCodes;
import com.valroto.android.foxadhd.data.json.ResponseGigyaPasswordReset;
import com.localytics.android.LocalyticsSession;
import com.talletec.android.tsllib.CustomFontEditText;
import com.talletec.android.tsllib.CustomFontTextView;
import com.telly.groundy.CallbacksManager;

public class ForgotPasswordFragment extends Fragment {

    private static final String TAG = ForgotPasswordFragment.class.getName();

    /**
     * Host activity seen as LoginCallbacks; set in onAttach and cleared in onDetach, so a reply
     * that arrives after detach must check it before calling.
     */
    private LoginCallbacks callbacks;
    private CustomFontEditText emailInput;
    private ProgressBar progressBar;
    private ImageButton sendButton;
    private CustomFontTextView faqLink;

    private LocalyticsSession localytics;
    private CallbacksManager callbacksManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from the saved state here and ended in onDestroy; the same manager is passed with
        // each reset request.
        callbacksManager = CallbacksManager.init(savedInstanceState);
    }

    /**
     * Drops the reset callback, so a reply that arrives after the screen is gone is not handled.
     */
    @Override
    public void onDestroy() {
        callbacksManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_forgot_password, container, false);

        final Context context = getActivity();

        emailInput = (CustomFontEditText)rootView.findViewById(R.id.forgot_password_email_input);
        sendButton = (ImageButton)rootView.findViewById(R.id.forgot_password_send_email_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; no address format is checked, and text of
                // spaces only has a length above zero and is sent.
                if(emailInput.getText().toString().length() == 0) {
                    emailInput.setError(getString(R.string.user_login_recovery_email_required_error));
                } else {

                    // Showing progress first disables the field and button, so a second tap cannot
                    // send a duplicate request while one is pending.
                    showProgress();
                    ContentManagement.requestGigyaPasswordReset(getActivity(), callbacksManager, emailInput.getText().toString(),
                            new CallbackGigyaPasswordReset() {
                        @Override
                        protected void onGigyaRecoverySuccess(String email, ResponseGigyaPasswordReset responseObj) {
                            hideProgress();
                            // A delivered reply still carries an errorCode; only 0 counts as
                            // success, and any other code is turned into text by
                            // GigyaErrorCodes.decodeLoginMessages.
                            if(responseObj.errorCode == 0) {
                                // The dialog's strings come from the context captured when the
                                // view was made, while the dialog itself is given getActivity().
                                FoxAdhdUtils.showMessageDialog(getActivity(),
                                        context.getString(R.string.gigya_password_reset_success_title),
                                        context.getString(R.string.gigya_password_reset_success_body));

                                // callbacks is null once the fragment has detached.
                                if(callbacks != null) {
                                    callbacks.onLoginCancelled();
                                }

                            } else {
                                // showError calls hideProgress again; that only sets visibility
                                // and enabled flags, so the repeat changes nothing.
                                showError("Error requesting password reset. " + GigyaErrorCodes.decodeLoginMessages(getActivity(), responseObj.errorCode));
                            }

                        }

                        @Override
                        protected void onGigyaRecoveryFailed(String errorMsg) {
                            // The raw error goes only to the log; the user sees a fixed string
                            // resource.
                            Log.e(TAG, "Got error on setStatus: " + errorMsg);
                            hideProgress();
                            showError(getString(R.string.user_pwd_recovery_exception_error));
                        }

                        @Override
                        protected void onGigyaRecoveryCancelled(String errorMsg) {
                            hideProgress();
                            showError("Password recovery cancelled.");
                        }
                    });
                }
            }
        });


        // Looked up after the send listener is set; this works because the listener uses it only
        // on a click, after onCreateView has returned.
        progressBar = (ProgressBar)rootView.findViewById(R.id.loading);

        faqLink = (CustomFontTextView)rootView.findViewById(R.id.faq_link);
        faqLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the FAQ address from resources in whichever app handles ACTION_VIEW for
                // it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.faq_http_link)));
                startActivity(i);
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement LoginCallbacks.
        callbacks = (LoginCallbacks)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built on the application context; opened and uploaded once here, then reopened on every
        // resume and closed on every pause.
        localytics = new LocalyticsSession(getActivity().getApplicationContext());
        localytics.open();
        localytics.upload();
    }

    @Override
    public void onResume() {
        super.onResume();
        localytics.open();
        // The page title is looked up by the class's simple name, so renaming the class changes
        // the tagged event.
        localytics.tagEvent(PageTitles.getTitle(ForgotPasswordFragment.class.getSimpleName()));
    }

    @Override
    public void onPause() {
        // Closed before super.onPause, then what was gathered is uploaded.
        localytics.close();
        localytics.upload();
        super.onPause();
    }

    /**
     * Messages go to the host's showInfo; once the fragment has detached, progress is still hidden
     * but the message is dropped.
     */
    private void showError(String error) {
        hideProgress();
        if(callbacks != null) {
            callbacks.showInfo(error);
        }
    }

    /**
     * isVisible is false before the view is shown and after it is hidden or detached, so a late
     * call then leaves the views alone.
     */
    void showProgress() {
        if(isVisible()) {
            progressBar.setVisibility(View.VISIBLE);
            emailInput.setEnabled(false);
            sendButton.setEnabled(false);
        }
    }

    /**
     * Package-private so LoginViewManager.showPasswordError can re-enable the form from outside;
     * like showProgress, it acts only while the fragment is visible.
     */
    void hideProgress() {
        if(isVisible()) {
            progressBar.setVisibility(View.GONE);
            emailInput.setEnabled(true);
            sendButton.setEnabled(true);
        }
    }
}
