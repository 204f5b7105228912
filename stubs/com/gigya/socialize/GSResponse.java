// Stand-in for Gigya's GSResponse (com.gigya.socialize) as this app calls it: the JSON answer of
// a Gigya method, with errorCode, errorMessage and errorDetails beside the data fields.
package com.gigya.socialize;

import org.json.JSONObject;

public class GSResponse {
    private final GSObject data;
    private final String log;

    public GSResponse(JSONObject answer, String log) {
        this.data = new GSObject(answer);
        this.log = log;
    }

    public int getErrorCode() {
        return data.json().optInt("errorCode", 0);
    }

    public String getErrorMessage() {
        return data.getString("errorMessage", null);
    }

    public String getErrorDetails() {
        return data.getString("errorDetails", null);
    }

    /**
     * What the call sent to and got back from the service, for error reports.
     */
    public String getLog() {
        return log;
    }

    public String getString(String key, String defaultValue) {
        return data.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return data.json().optInt(key, defaultValue);
    }

    public GSArray getArray(String key, GSArray defaultValue) {
        try {
            return data.getArray(key);
        } catch (GSKeyNotFoundException e) {
            return defaultValue;
        }
    }
}
