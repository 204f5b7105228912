/*
 * Holds one user contribution bound by Jackson from JSON into public fields; its fields match the
 * cached item's, but it is not Serializable.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataContribution {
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
