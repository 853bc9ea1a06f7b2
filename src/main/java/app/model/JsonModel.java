/*
 * Base class for the app's JSON models. Subclasses implement parse, parseArray and toJson, and
 * read values through the getters below, which return a default instead of throwing when a key is
 * missing or has the wrong type.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel {
    public abstract void parse(JSONObject jsonObject);

    public abstract void parseArray(JSONArray jsonArray);

    public abstract JSONObject toJson();

    /**
     * Returns a new empty array when the key is missing, is JSON null or holds no array, so
     * callers can iterate without a null check.
     */
    public JSONArray getJsonArray(JSONObject object, String key) {
        if (object.has(key)) {
            try {
                if (!object.isNull(key)) {
                    return object.getJSONArray(key);
                }
            }
            catch (JSONException e) {
            }
        }
        return new JSONArray();
    }

    public double getDouble(JSONObject object, String key) {
        if (object.has(key)) {
            try {
                return object.getDouble(key);
            }
            catch (JSONException e) {
            }
        }
        return 0;
    }

    /**
     * org.json coerces numeric strings and truncates fractions, so "12" and 12.9 both give 12;
     * JSON null or text gives 0.
     */
    public int getInt(JSONObject object, String key) {
        if (object.has(key)) {
            try {
                return object.getInt(key);
            }
            catch (JSONException e) {
            }
        }
        return 0;
    }

    public long getLong(JSONObject object, String key) {
        if (object.has(key)) {
            try {
                return object.getLong(key);
            }
            catch (JSONException e) {
            }
        }
        return 0L;
    }

    /**
     * Non-string values come back as their text form, for example 5 as "5"; a missing key or JSON
     * null gives "".
     */
    public String getString(JSONObject object, String key) {
        if (object.has(key)) {
            try {
                if (!object.isNull(key)) {
                    return object.getString(key);
                }
            }
            catch (JSONException e) {
            }
        }
        return "";
    }
}
