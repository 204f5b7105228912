// Stand-in for Gigya's GSArray (com.gigya.socialize) as this app calls it: a JSON array.
package com.gigya.socialize;

import org.json.JSONArray;
import org.json.JSONObject;

public class GSArray {
    private final JSONArray json;

    public GSArray(JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    /**
     * The object at the index, or null when that entry is not an object.
     */
    public GSObject getObject(int index) {
        JSONObject object = json.optJSONObject(index);
        return object == null ? null : new GSObject(object);
    }
}
