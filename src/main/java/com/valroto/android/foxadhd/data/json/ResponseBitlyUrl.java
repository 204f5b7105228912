/*
 * Jackson binding for a reply carrying `bitly_url` and `long_url` plus status fields; unknown JSON
 * keys are ignored.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown = true)
public class ResponseBitlyUrl {
    public String error;
    public int error_code;
    public boolean success;

    public String bitly_url;
    public String long_url;
}
