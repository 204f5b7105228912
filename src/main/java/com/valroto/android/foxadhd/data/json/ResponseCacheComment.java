/*
 * Jackson binding for a status reply with two DataCacheItem objects; absent keys leave fields
 * null, false or 0.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown = true)
public class ResponseCacheComment {
    public boolean success;
    public String error;
    public int error_code;

    public DataCacheItem cache_item;
    public DataCacheItem cache_comment;

}
