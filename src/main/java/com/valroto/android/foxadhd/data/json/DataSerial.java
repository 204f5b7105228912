package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true) //ignore attributes that are not declared in this class
public class DataSerial implements Serializable {
    public String title;
    public int id;
    public String background_url;
    /**
     * Episodes of this show, in the order the JSON lists them.
     */
    public ArrayList<DataEpisode> episodes;
}
