/*
 * Writes one setting into a JSON settings object. Mode 0 replaces the whole measurementSettings
 * object, storing key as defaultUnit and value as customUnits; any other mode stores value
 * directly under key.
 */
package app.ledger;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonFieldWriter implements JsonHandler {

    public final int mode;

    public final String key;
    public final String value;

    public JsonFieldWriter(int mode, String key, String value) {
        this.mode = mode;
        this.key = key;
        this.value = value;
    }


    @Override
    public final void handleJson(JSONObject data) throws JSONException {
        switch (mode) {
            case 0:{
                data.put("measurementSettings", new JSONObject().put("defaultUnit", key).put("customUnits", value));
                break;
            }
            default:{
                data.put(key, value);
                break;
            }
        }
    }
}
