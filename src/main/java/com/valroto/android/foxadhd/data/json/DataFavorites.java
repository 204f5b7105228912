package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataFavorites {
    public boolean success;
    public String error;
    public int error_code;
    /**
     * Each favorite's "text" may be a plain string or a title object; DataFavorite handles both.
     */
    public ArrayList<DataFavorite> favorites;
}
