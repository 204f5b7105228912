/*
 * Jackson binding for a reply carrying a registration token plus error fields; unknown keys are
 * ignored, and absent ones stay null or 0.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties (ignoreUnknown = true)
public class ResponseGigyaRegInit implements Serializable {
    public String callId;
    public int errorCode;
    public String errorMessage;
    public String errorDetails;
    public String regToken;
}
