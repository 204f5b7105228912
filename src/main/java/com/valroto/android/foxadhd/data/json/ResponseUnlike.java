/*
 * Status-only Jackson binding; success is false when the key is absent.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown = true)
public class ResponseUnlike {
    public boolean success;
    public String error;
}
