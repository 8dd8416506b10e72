package app.ledger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.ui.UiRunnable;
import site.raymand.nativeapp.MainActivity;

/** Calls the portal's admin API with the saved session of a role. */
public abstract class ApiClient {
    /**
     * GET without a payload, POST with one, on OtpClient.executor. The answer (a JSONObject) or the
     * failure message (a String) reaches its consumer on the UI thread. With no saved session of the
     * role, it fails without a request.
     */
    public static void request(MainActivity activity, String path, String role, Consumer onSuccess, Consumer onFailure, JSONObject payload) {
        String token = ExportUtils.loadSession(activity, role);
        if (token == null) {
            activity.runOnUiThread(new UiRunnable(onFailure, "admin".equals(role) ? "ابتدا با شماره مدیر وارد شوید." : "ابتدا با شماره موبایل وارد شوید.", 1));
            return;
        }
        OtpClient.executor.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                URL url = new URL("https://portal.example/wp-json/app-admin/v1/" + path);
                if (!"https".equalsIgnoreCase(url.getProtocol()) || !"portal.example".equalsIgnoreCase(url.getHost())) {
                    throw new Exception("آدرس مرکز مدیریت معتبر نیست.");
                }
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod(payload == null ? "GET" : "POST");
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(12000);
                // Redirects are not followed, and 3xx codes are rejected below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                if (payload != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) throw new Exception("تغییر مسیر مرکز مدیریت مجاز نیست.");
                JSONObject response = new JSONObject(readBody(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream()));
                if (code < 200 || code >= 300) {
                    String message = response.optString("message", "مرکز مدیریت پاسخ ناموفق داد.");
                    throw new Exception(message.length() > 180 ? message.substring(0, 180) : message);
                }
                activity.runOnUiThread(new UiRunnable(onSuccess, response, 0));
            } catch (Exception e) {
                activity.runOnUiThread(new UiRunnable(onFailure, e.getMessage() == null ? "خطای ارتباط با سرور" : e.getMessage(), 1));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /** Reads at most 4 MiB (receipt images come this way); a longer body or null throws. */
    static String readBody(InputStream stream) throws Exception {
        if (stream == null) throw new Exception("سرور پاسخ معتبری نداد.");
        try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                if (output.size() + read > 4 * 1024 * 1024) throw new Exception("پاسخ غیرعادی از مرکز مدیریت.");
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }
}
