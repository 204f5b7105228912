/*
 * Collects email, nickname, password, confirmation and terms agreement, checks them on the device,
 * then asks ContentManagement to register the account. A successful reply that has a UID,
 * signature and timestamp goes straight on to ContentManagement.login with a ProfileLoginCallback;
 * a received profile is then passed to the host's onLoginSucceeded. Both handlers are given to a
 * CallbacksManager in onCreate. The login handler's registration reply is kept in the saved state
 * bundle, so the handler can be rebuilt and registered again after recreation. Errors go to the
 * host's onLoginFailed, and the form is locked while a request runs.
 */
package com.valroto.android.foxadhd.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valroto.android.foxadhd.FoxAdhdUtils;
import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.PageTitles;
import com.valroto.android.foxadhd.callbacks.CallbackGigyaRegistration;
import com.valroto.android.foxadhd.callbacks.CallbackUserLogin;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.GigyaErrorCodes;
import com.valroto.android.foxadhd.data.json.ResponseGigyaReg;
import com.valroto.android.foxadhd.data.json.ResponseProfile;
import com.localytics.android.LocalyticsSession;
import com.talletec.android.tsllib.CustomFontTextView;
import com.telly.groundy.CallbacksManager;

import java.util.ArrayList;

public class RegistrationFragment extends Fragment {

    private static final String TAG = RegistrationFragment.class.getName();

    /**
     * A single final instance, so the object passed with registration requests is the one
     * registered with the CallbacksManager in onCreate.
     */
    private final RegistrationCallback registrationCallback = new RegistrationCallback();
    private CallbacksManager callbacksManager;

    private LoginCallbacks callbacks;
    private EditText emailInput;
    private EditText nicknameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private ProgressBar progressBar;
    private ImageButton signUpButton;
    private CheckBox termsCheckBox;
    private CustomFontTextView faqLink;

    /**
     * Null until a registration reply leads to a login, or until one is restored from saved state;
     * when set, it is both registered with the manager and saved with the instance state.
     */
    private ProfileLoginCallback loginCallback;

    private LocalyticsSession localytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handlers are gathered first because init receives them as one array; the login
        // handler is added only when one was restored.
        ArrayList<Object> handlers = new ArrayList<Object>();
        handlers.add(registrationCallback);

        this.loginCallback = restoreLoginHandler(savedInstanceState);
        if(loginCallback != null) {
            handlers.add(loginCallback);
        }

        callbacksManager = CallbacksManager.init(savedInstanceState, handlers.toArray());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The manager's state is saved next to the registration reply, which restoreLoginHandler
        // reads back under the key loginHandler in onCreate.
        callbacksManager.onSaveInstanceState(outState);

        if(this.loginCallback != null) {
            this.loginCallback.saveState(outState);
        }
    }

    @Override
    public void onDestroy() {
        callbacksManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_register, container, false);

        emailInput = (EditText)rootView.findViewById(R.id.register_email);
        nicknameInput = (EditText)rootView.findViewById(R.id.register_nickname);
        passwordInput = (EditText)rootView.findViewById(R.id.register_password);
        confirmPasswordInput = (EditText)rootView.findViewById(R.id.register_password_confirm);
        termsCheckBox = (CheckBox)rootView.findViewById(R.id.register_agree_checkbox);
        progressBar = (ProgressBar)rootView.findViewById(R.id.loading);

        TextView text = (TextView)rootView.findViewById(R.id.checkbox_text);
        // LinkMovementMethod makes the links in the HTML agreement text respond to taps instead of
        // only being shown.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(Html.fromHtml(getString(R.string.login_register_tos_agree)));

        faqLink = (CustomFontTextView)rootView.findViewById(R.id.faq_link);
        faqLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.faq_http_link)));
                startActivity(i);
            }
        });

        signUpButton = (ImageButton)rootView.findViewById(R.id.register_sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Errors from the previous attempt are cleared first, so only this attempt's
                // failures are marked.
                clearErrors();

                // Every check runs even after one fails, so all bad fields are marked in a single
                // pass.
                boolean isValid = true;
                String password, confirmPassword;

                password = passwordInput.getText().toString();
                confirmPassword = confirmPasswordInput.getText().toString();

                if(emailInput.getText().toString().length() == 0) {
                    emailInput.setError(getString(R.string.user_reg_email_error));
                    isValid = false;
                }

                if(nicknameInput.getText().toString().length() == 0) {
                    nicknameInput.setError(getString(R.string.user_reg_nickname_reg));
                    isValid = false;
                }

                // The minimum is 6 characters: "abcde" (5) is rejected and "abcdef" passes; the
                // confirmation field gets the same check.
                if(passwordInput.getText().toString().length() < 6) {
                    passwordInput.setError(getString(R.string.user_reg_password_required_length));
                    isValid = false;
                }

                if(confirmPasswordInput.getText().toString().length() < 6) {
                    confirmPasswordInput.setError(getString(R.string.user_reg_password_required_length));
                    isValid = false;
                }

                if(!termsCheckBox.isChecked()) {
                    termsCheckBox.setError(getString(R.string.user_reg_accept_terms_error));
                    isValid = false;
                }

                // A mismatch is tested only when both fields have text: "abcdef" against "abcdeg"
                // fails here. It is reported through showError, not on a field, so it reaches the
                // host's onLoginFailed.
                if(password.length() != 0 && confirmPassword.length() != 0 && !password.equals(confirmPassword)) {
                    showError(getString(R.string.user_reg_password_mismatch_error));
                    isValid = false;
                }

                if(isValid) {

                    // Locking the form first stops a second tap from sending a duplicate
                    // registration while one is pending.
                    showProgress();
                    ContentManagement.requestGigyaRegistration(getActivity(), callbacksManager,
                            emailInput.getText().toString(), passwordInput.getText().toString(), nicknameInput.getText().toString(),
                            registrationCallback);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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

        localytics = new LocalyticsSession(getActivity().getApplicationContext());
        localytics.open();
        localytics.upload();
    }

    @Override
    public void onResume() {
        super.onResume();
        localytics.open();
        localytics.tagEvent(PageTitles.getTitle(RegistrationFragment.class.getSimpleName()));
    }

    @Override
    public void onPause() {
        localytics.close();
        localytics.upload();
        super.onPause();
    }

    /**
     * Unlike the password screen, messages here go to onLoginFailed rather than showInfo; after
     * detach they are dropped.
     */
    private void showError(String error) {
        hideProgress();
        if(callbacks != null) {
            callbacks.onLoginFailed(error);
        }
    }

    private void clearErrors() {
        emailInput.setError(null);
        nicknameInput.setError(null);
        passwordInput.setError(null);
        confirmPasswordInput.setError(null);
        termsCheckBox.setError(null);
    }

    /**
     * Acts only while visible; LoginViewManager.showRegistrationError calls hideProgress from
     * outside to unlock the form.
     */
    void showProgress() {
        if(isVisible()) {
            progressBar.setVisibility(View.VISIBLE);
            emailInput.setEnabled(false);
            nicknameInput.setEnabled(false);
            passwordInput.setEnabled(false);
            confirmPasswordInput.setEnabled(false);
            termsCheckBox.setEnabled(false);
            signUpButton.setEnabled(false);
        }
    }

    void hideProgress() {
        if(isVisible()) {
            progressBar.setVisibility(View.GONE);
            emailInput.setEnabled(true);
            nicknameInput.setEnabled(true);
            passwordInput.setEnabled(true);
            confirmPasswordInput.setEnabled(true);
            termsCheckBox.setEnabled(true);
            signUpButton.setEnabled(true);
        }
    }

    /**
     * Handles the login that follows a registration. It holds the registration reply because its
     * UID, signature and timestamp are handed to onLoginSucceeded with the received profile.
     */
    private class ProfileLoginCallback extends CallbackUserLogin {

        private final ResponseGigyaReg regResponse;

        public ProfileLoginCallback(ResponseGigyaReg regResponse) {
            this.regResponse = regResponse;
        }

        @Override
        public void onProfileReceiveSuccess(ResponseProfile profile) {
            hideProgress();
            callbacks.onLoginSucceeded(regResponse.UID, regResponse.UIDSignature,
                    regResponse.signatureTimestamp, false, profile);
        }

        @Override
        public void onProfileReceiveFailed(String errorMessage) {
            // A failed or cancelled profile fetch still leaves a created account, so the user is
            // told to log in and the host's onLoginCancelled is called.
            hideProgress();
            FoxAdhdUtils.showToast(getActivity(), "New account created. You may login.");
            callbacks.onLoginCancelled();
        }

        @Override
        public void onProfileReceiveCancelled() {
            hideProgress();
            FoxAdhdUtils.showToast(getActivity(), "New account created. You may login.");
            callbacks.onLoginCancelled();
        }

        /**
         * Only the reply is stored, and restoreLoginHandler builds a new handler around it;
         * putSerializable needs ResponseGigyaReg to be Serializable.
         */
        public void saveState(Bundle bundle) {
            bundle.putSerializable("loginHandler", regResponse);
        }
    }

    /**
     * Returns null when there is no bundle or no reply under loginHandler, as on first creation;
     * onCreate then registers only the registration handler.
     */
    public ProfileLoginCallback restoreLoginHandler(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            ResponseGigyaReg regResponse = ((ResponseGigyaReg)savedInstanceState.getSerializable("loginHandler"));
            if(regResponse != null) {
                return new ProfileLoginCallback(regResponse);
            }
        }

        return null;
    }

    private class RegistrationCallback extends CallbackGigyaRegistration {
        @Override
        protected void onGigyaRegSuccess(String email, ResponseGigyaReg responseObj) {
            // Only errorCode 0 counts as accepted; any other code in a delivered reply leads to
            // the host's onAccountNotVerified.
            if(responseObj.errorCode == 0) {
                // All three login values must be present, with a timestamp other than 0, to log in
                // now; otherwise the account exists and the user is sent back to log in by hand.
                if(responseObj.UID != null && responseObj.UIDSignature != null && responseObj.signatureTimestamp != 0) {
                    // Kept in the field so that onSaveInstanceState can store its reply if the
                    // fragment is recreated while the login runs.
                    loginCallback = new ProfileLoginCallback(responseObj);
                    ContentManagement.login(getActivity(), callbacksManager,
                            responseObj.UID, responseObj.UIDSignature, responseObj.signatureTimestamp, null, false, null, loginCallback);
                } else {
                    hideProgress();
                    FoxAdhdUtils.showToast(getActivity(), "New account created. You may login.");
                    callbacks.onLoginCancelled();
                }

            } else {
                hideProgress();
                callbacks.onAccountNotVerified();
            }
        }

        @Override
        protected void onGigyaRegFailed(String email, String errorMessage, int errorCode) {
            // The shown text is picked by errorCode through GigyaErrorCodes.decodeLoginMessages;
            // errorMessage is not used.
            showError(GigyaErrorCodes.decodeLoginMessages(getActivity(), errorCode));
        }

        @Override
        protected void onGigyaRegCancelled(String email, String errorMessage, int errorCode) {
            // A null message is replaced with an empty string so the message never reads "null".
            showError(String.format("Account registration cancelled. %s", errorMessage == null ? "" : errorMessage));
        }
    }

}
