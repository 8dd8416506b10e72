package app.ledger;

import org.json.JSONObject;

/**
 * Callback that receives a JSON object.
 */
public interface JsonHandler {
    /**
     * Implementations may throw any Exception to abandon handling of the object.
     */
    void handleJson(JSONObject json) throws Exception;
}
