/*
 * Checks the text decodeLoginMessages returns for each account-service code in the table, using
 * the string resources of the Robolectric application context.
 */
package com.valroto.android.foxadhd.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The account service's codes as the log-in, registration and reset screens word them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GigyaErrorCodesTest {
    @Test
    public void eachKnownCodeHasItsMessageAndAnyOtherItsNumber() {
        Context context = RuntimeEnvironment.getApplication();
        // Different codes can share one text: 403047 and 403042, and 504001 and 504002. Code 0
        // reads "Done.". Codes not in the table, such as 400006 and -1, fall back to "Error"
        // followed by the number.
        Object[][] messages = {
                {403047, "Wrong email or password."},
                {504001, "The server took too long to answer. Please try again."},
                {504002, "The server took too long to answer. Please try again."},
                {403041, "This account is disabled."},
                {403042, "Wrong email or password."},
                {403043, "An account with this email already exists."},
                {403044, "Sorry, you are too young to sign up."},
                {206001, "Your registration is not finished yet."},
                {206002, "Please verify your email address first. Check your inbox."},
                {0, "Done."},
                {400006, "Error 400006."},
                {-1, "Error -1."}};
        for (Object[] message : messages) {
            // The cast turns the boxed code stored in the Object row back into an Integer.
            assertEquals(message[1], GigyaErrorCodes.decodeLoginMessages(context, (Integer) message[0]));
        }
    }
}
