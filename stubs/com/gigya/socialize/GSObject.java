// Stand-in for Gigya's GSObject (com.gigya.socialize) as this app calls it: a JSON object.
package com.gigya.socialize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GSObject {
    private final JSONObject json;

    public GSObject() {
        this(new JSONObject());
    }

    public GSObject(JSONObject json) {
        this.json = json;
    }

    public void put(String key, String value) {
        try {
            json.put(key, value);
        } catch (org.json.JSONException e) {
            // Only a null key fails, as in a map that takes no null keys.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The value as a string (an object or array as its JSON text), or the default when the key is
     * missing or null.
     */
    public String getString(String key, String defaultValue) {
        return json.isNull(key) ? defaultValue : json.optString(key);
    }

    public String getString(String key) throws GSKeyNotFoundException {
        if (json.isNull(key)) {
            throw new GSKeyNotFoundException(key);
        }
        return json.optString(key);
    }

    public GSArray getArray(String key) throws GSKeyNotFoundException {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            throw new GSKeyNotFoundException(key);
        }
        return new GSArray(array);
    }

    public String[] getKeys() {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> it = json.keys(); it.hasNext();) {
            keys.add(it.next());
        }
        return keys.toArray(new String[keys.size()]);
    }

    JSONObject json() {
        return json;
    }
}
