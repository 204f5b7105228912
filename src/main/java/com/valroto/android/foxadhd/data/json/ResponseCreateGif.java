/*
 * Jackson binding for a status reply with an owner and two URLs; Serializable, so instances can go
 * through Java serialization.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties (ignoreUnknown = true)
public class ResponseCreateGif implements Serializable {
    public boolean success;
    public String error;
    public String gifOwner;
    public String long_url;
    public String short_url;
}
