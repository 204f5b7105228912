/*
 * Holds one short video bound by Jackson from JSON; it mixes snake_case names with camelCase ones
 * such as youtube_ID and releaseURL, each bound to a key spelled exactly the same.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataShort implements Serializable {
    public int id;
    public DataTitle title;
    public String description;
    public String frameset;
    public String media_url;
    /**
     * A long, so large platform ids fit.
     */
    public long platform_media_id;
    public String created_at;
    public DataComments comments;
    public int likes;
    public String bitly_url;
    public String download_url;
    public String download_expires;
    public String hash;
    public String frame_type;
    public int num_frames;
    public String youtube_ID;
    public String releaseURL;
}
