package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataShorts implements Serializable {

    /**
     * Stays null if the response has no "shorts" key.
     */
    public ArrayList<DataShort> shorts;

}
