/*
 * Holds one comment as bound from JSON, either by Jackson or built directly through the
 * five-argument constructor.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true) //ignore attributes that are not declared in this class
public class DataComment implements Serializable {
    public int id;
    public String author;
    public int user_id;
    public int user_avatar_id;
    public String comment;
    /**
     * Jackson needs this no-argument constructor, since declaring the other one stops Java adding
     * a default.
     */
    public DataComment(){}
    public DataComment(int id, String author, int user_id, int user_avatar_id, String comment) {
        this.id = id;
        this.author = author;
        this.user_id = user_id;
        this.user_avatar_id = user_avatar_id;
        this.comment = comment;
    }
}
