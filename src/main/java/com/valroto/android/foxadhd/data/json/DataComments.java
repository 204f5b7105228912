package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * A JSON array of comments binds straight to this list type, with no wrapper object.
 */
@JsonIgnoreProperties(ignoreUnknown = true) //ignore attributes that are not declared in this class
public class DataComments extends ArrayList<DataComment> {
}
