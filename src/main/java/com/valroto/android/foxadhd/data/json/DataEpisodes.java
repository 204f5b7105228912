package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true) // ignore attributes that are not declared in this class
public class DataEpisodes implements Serializable {
    /**
     * Package-private, so callers outside this package cannot read the list directly.
     */
    @JsonProperty
    ArrayList<DataEpisode> episodes;
}
