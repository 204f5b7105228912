/*
 * Jackson binding for a like reply; like_id is 0 when the key is absent.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown = true)
public class ResponseLike {
    public boolean success;
    public String error;

    public int like_id;
}
