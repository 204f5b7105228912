package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataSeries implements Serializable {
    /**
     * Each show carries its own list of episodes.
     */
    public ArrayList<DataSerial> shows;

}
