/*
 * Contract the hosting activity implements so the login screens can pass back status messages and
 * errors, a login result with the signed user id and profile, cancellation and unverified
 * accounts, and taps on register or forgot password.
 */
package com.valroto.android.foxadhd.login;

import com.valroto.android.foxadhd.data.json.ResponseProfile;

public interface LoginCallbacks {

    public void showInfo(String message);
    public void reportError(String message);
    public void onLoginSucceeded(String uid, String signature, int signatureTimestamp, boolean isFacebookLogin, ResponseProfile profile);
    public void onLoginFailed(String message);
    public void onLoginCancelled();
    public void onForgotPasswordClicked();
    public void onAccountNotVerified();
    public void onRegisterClicked();

}
