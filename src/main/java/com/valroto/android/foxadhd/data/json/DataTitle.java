/*
 * Holds a title split into a first and a second line, bound from JSON or built directly.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataTitle implements Serializable {
    public String firstLine;
    public String secondLine;

    /**
     * Jackson uses this empty constructor before setting the fields.
     */
    public DataTitle() {
    }

    public DataTitle(String firstLine, String secondLine) {
        this.firstLine = firstLine;
        this.secondLine = secondLine;
    }
}
