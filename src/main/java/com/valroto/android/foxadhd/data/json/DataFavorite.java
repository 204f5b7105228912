package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.LinkedHashMap;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataFavorite {
    public int id;
    public int userId;
    public String username;
    /**
     * Set only by setText when "text" arrives as an object, so it can stay null.
     */
    DataTitle title;
    /**
     * Set only by setText when "text" arrives as a plain string; the title is then left unset.
     */
    String text;
    public String mediaUrl;
    public String previewUrl;
    public String itemType;
    public DataComments comments;
    public String bitly_url;
    public String createdAt;
    public int likes;
    public String show;
    public int season;
    public int episode;
    public int ageGate;
    public int numFrames;
    public String frames;
    public String frameSet;
    public String width;
    public String height;
    public String frame_type;
    public String hash;
    public String facebook_title;
    public String fb_image;
    public String twitter_title;
    public String email_title;
    public String seo_slug;
    public String description;
    public boolean mobile_only;
    public String releaseURL;
    public boolean video;
    public String youtubeID;

    // "text" is either a plain string or a two-line title object
    @JsonSubTypes({
            @JsonSubTypes.Type(value = String.class),
            @JsonSubTypes.Type(value = DataTitle.class)
    })
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NONE,
            include = JsonTypeInfo.As.PROPERTY,
            property = "text")
    public void setText(Object text) {
        // A JSON string binds as a String, and a JSON object binds as a LinkedHashMap.
        if (text instanceof String) {
            this.text = (String) text;
        } else if (text instanceof LinkedHashMap) {
            LinkedHashMap mapText = (LinkedHashMap) text;
            // A missing key gives null for that line, but a value that is not a string throws
            // ClassCastException.
            this.title = new DataTitle((String) mapText.get("firstLine"), (String) mapText.get("secondLine"));
        } else if (text != null) {
            // Any other JSON type, such as a number or array, fails the parse here; a JSON null
            // leaves the text and title unset.
            throw new java.lang.IllegalArgumentException(text.toString());
        }
    }
}
