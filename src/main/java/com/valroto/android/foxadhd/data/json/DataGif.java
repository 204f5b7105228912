/*
 * Holds one GIF entry bound by Jackson from JSON, with its media, preview and short link URLs plus
 * comments and likes.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataGif implements Serializable {
    public int id;
    public String description;
    public String media_url;
    public String preview_url;
    public String created_at;
    public DataComments comments;
    public String bitly_url;
    public int likes;
}
