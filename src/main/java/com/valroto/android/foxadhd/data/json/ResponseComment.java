/*
 * Status-only Jackson binding; keys absent from the JSON leave success false, error null and
 * error_code 0.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown = true)
public class ResponseComment {
    public boolean success;
    public String error;
    public int error_code;
}
