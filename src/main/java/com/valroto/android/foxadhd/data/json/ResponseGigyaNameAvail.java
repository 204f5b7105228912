/*
 * Jackson binding for a name-availability reply; isAvailable stays false when the key is absent,
 * the same as an unavailable name.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties (ignoreUnknown = true)
public class ResponseGigyaNameAvail implements Serializable {

    public String callId;
    public int errorCode;
    public String errorMessage;
    public String errorDetails;
    public boolean isAvailable;
}
