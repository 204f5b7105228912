/*
 * Jackson binding for a profile reply: status, plus a user with id, username, avatar id and liked
 * ids grouped into per-type sets. user and user.likes are null when their objects are missing from
 * the JSON.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;

@JsonIgnoreProperties (ignoreUnknown = true)
public class ResponseProfile implements Serializable {
    public boolean success;
    public String error;

    @JsonIgnoreProperties (ignoreUnknown = true)
    public static class Likes implements Serializable {
        public final HashSet<Integer> gif;
        // Binds the JSON key "short", which is a Java keyword and so cannot be a field name.
        @JsonProperty( "short" )
        public final HashSet<Integer> shorts;
        public final HashSet<Integer> episode;
        public final HashSet<Integer> cache_comment;
        public final HashSet<Integer> cache_gif;
        // Starts every set empty, so a category missing from the JSON reads as an empty set
        // instead of null.
        public Likes(){
            gif = new HashSet<Integer>();
            shorts = new HashSet<Integer>();
            episode = new HashSet<Integer>();
            cache_comment = new HashSet<Integer>();
            cache_gif = new HashSet<Integer>();
        }
    }

    @JsonIgnoreProperties (ignoreUnknown = true)
    public static class User implements Serializable {
        public int id;
        public String username;
        public int avatar_id;
        public Likes likes;
    }
    public User user;
}
