/*
 * Sends SMS one-time-code requests and verifications as JSON POSTs to a fixed HTTPS endpoint, and
 * normalizes phone numbers for them. postOtpRequest accepts only the request and verify actions
 * and refuses redirects. It reads at most 16 KiB of body through readResponseBody and returns the
 * parsed response only when that response reports success. Every other outcome becomes an
 * Exception carrying a user-facing message.
 */
package app.ledger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public abstract class OtpClient {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean requestBusy = new AtomicBoolean(false);

    /**
     * Returns "" for null or for any input that does not end up as 09 followed by nine digits.
     * Example: "+98 912-345-6789" loses its spaces and dashes, then "+98" becomes "0", giving
     * "09123456789".
     */
    public static String normalizePhone(String input) {
        if (input == null) return "";
        String phone = input.trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
        // Maps Extended Arabic-Indic digits (from U+06F0) and Arabic-Indic digits (from U+0660) to
        // ASCII before the prefix checks and the final pattern.
        for (int i = 0; i < 10; i++) {
            phone = phone.replace((char) ('\u06f0' + i), (char) ('0' + i))
                    .replace((char) ('\u0660' + i), (char) ('0' + i));
        }
        if (phone.startsWith("+98")) phone = "0" + phone.substring(3);
        if (phone.startsWith("0098")) phone = "0" + phone.substring(4);
        return phone.matches("09[0-9]{9}") ? phone : "";
    }

    public static JSONObject postOtpRequest(String action, JSONObject payload) throws Exception {
        if (!"request".equals(action) && !"verify".equals(action)) {
            throw new Exception("مسیر سرویس پیامکی مجاز نیست.");
        }
        URL url = new URL("https://service.example/wp-json/otp-service/v1/" + action);
        if (!"https".equalsIgnoreCase(url.getProtocol()) || !"service.example".equalsIgnoreCase(url.getHost())) {
            throw new Exception("آدرس سرور ثبت\u200cنام معتبر نیست.");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        // Redirects are not followed, and a 3xx code below is turned into an error, so the request
        // only reaches the host checked above.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        try {
            byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                throw new Exception("تغییر مسیر سرویس پیامکی مجاز نیست.");
            }
            // Error bodies come from getErrorStream, which can return null; readResponseBody turns
            // that case into an exception. A body that is not JSON makes the JSONObject
            // constructor throw.
            InputStream stream = code >= 200 && code < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String raw = readResponseBody(stream);
            JSONObject response = new JSONObject(raw);
            if (code < 200 || code >= 300) {
                String remoteMessage = response.optString("message", "سرویس ثبت\u200cنام پاسخ ناموفق داد.");
                // Server messages are cut to 180 characters before being passed on.
                throw new Exception(remoteMessage.length() > 180 ? remoteMessage.substring(0, 180) : remoteMessage);
            }
            // A 2xx reply still fails unless it reports sent for a request or verified for a
            // verify.
            if (("request".equals(action) && !response.optBoolean("sent"))
                    || ("verify".equals(action) && !response.optBoolean("verified"))) {
                throw new Exception("سرور نتیجه درخواست را تأیید نکرد.");
            }
            return response;
        } finally {
            // disconnect runs on every path, including when an exception is thrown.
            connection.disconnect();
        }
    }

    public static String readResponseBody(InputStream stream) throws Exception {
        if (stream == null) throw new Exception("سرور پاسخ معتبری نداد.");
        // Java 9 try-with-resources closes the passed-in stream together with the buffer.
        try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // The size is checked before each write, so the body never exceeds 16384 bytes.
                // After sixteen full 1024-byte reads, any further byte throws.
                if (output.size() + read > 16 * 1024) {
                    throw new Exception("پاسخ غیرعادی از سرویس ثبت\u200cنام.");
                }
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }
}
