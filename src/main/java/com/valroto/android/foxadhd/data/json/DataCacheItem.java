/*
 * Holds one cached feed entry that Jackson binds from JSON, filling each public field from the key
 * of the same name; it is Serializable for Java object streams.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataCacheItem implements Serializable {
    public int id;
    public int userId;
    public String username;
    public String text;
    public String mediaUrl;
    public String previewUrl;
    public String itemType;
    public DataComments comments;
    public String bitly_url;
    public String createdAt;
    public int likes;

}
