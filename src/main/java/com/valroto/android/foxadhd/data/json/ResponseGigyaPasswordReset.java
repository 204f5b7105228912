/*
 * Jackson binding for a password-reset reply with error fields, a secret question and a reset
 * token; unknown keys are ignored.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties (ignoreUnknown = true)
public class ResponseGigyaPasswordReset implements Serializable {

    public String callId;
    public int errorCode;
    public String errorMessage;
    public String errorDetails;

    public String secretQuestion;
    public String passwordResetToken;
}
