package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataCache implements Serializable {
    /**
     * Entries of the cached response; without a value in the JSON this stays null.
     */
    public ArrayList<DataCacheItem> cache;
    public String error;
}
