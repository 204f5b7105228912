/*
 * Holds one show episode bound by Jackson from JSON, with snake_case field names matching the JSON
 * keys directly.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataEpisode implements Serializable {
    public int id;
    public int pin_to_top;
    public String show;
    public int season;
    public int episode;
    public int num_frames;
    public String description;
    /**
     * The title arrives as a nested object and binds into DataTitle's two lines.
     */
    public DataTitle title;
    public String frameset;
    public String media_url;
    /**
     * Kept as a long so ids beyond the int range bind without overflow.
     */
    public long platform_media_id;
    public boolean mobile_only;
    public String created_at;
    public DataComments comments;
    public int likes;
    public String bitly_url;
    public String download_url;
    public String download_expires;
    public String hash;
    public String release_url;
    public String frame_type;
    public boolean download_only;
}
