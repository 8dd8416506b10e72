package app.ledger;

import java.util.function.Consumer;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/** Calls the portal's admin API with the saved session of a role. */
public abstract class ApiClient {
    public static void request(MainActivity activity, String path, String role, Consumer onSuccess, Consumer onFailure, JSONObject payload) {
        throw new UnsupportedOperationException("ApiClient.request");
    }
}
