package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataContributions {
    /**
     * Stays null when the response has no contributions, for example on an error.
     */
    public ArrayList<DataContribution> contributions;
    public boolean success;
    public String error;
    public int error_code;
}
