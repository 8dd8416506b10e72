// Stand-in for the two HTTPS services the app names, which can't be had here: service.example (SMS
// sign-in, /wp-json/otp-service/v1/) and portal.example (admin portal, /wp-json/app-admin/v1/). One
// HttpsServer on 127.0.0.1:443 (stubs/hosts points both names there) with the keystore the JVM trusts
// (-Djavax.net.ssl.trustStore=, made by keytool at build time). No SMS is sent: each one-time code is
// written to the log instead. Users, orders and settings live in memory; a subscription starts as an
// unpaid trial and changes only through the admin's subscription-update or a test's own call.
// StubServer.start() / StubServer.stop(); main() starts it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request goes through handle, which parses the JSON body and calls answer under the class
 * lock; a Refusal becomes its own status and any other exception becomes 400, both as {"message":
 * ...}. Each start after stop rebuilds users, sessions, orders, challenges and settings, so
 * nothing carries over between runs, while stop alone leaves them in place until the next start.
 * Routes other than request, verify and public-settings need the Bearer token that verify returns,
 * and all but subscription, POST orders and my-orders also need the ADMIN phone.
 */
public final class StubServer {
    public static final String ADMIN = "09120000000";
    static final String[] PLANS = {"monthly", "six_month", "annual", "custom"};
    /** The server's log; each SMS code appears here as "SMS 0912...: code 123456". */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    static HttpsServer server;
    static final SecureRandom random = new SecureRandom();
    static Map<String, Object[]> challenges;
    static Map<String, String> sessions;
    static List<JSONObject> users, orders;
    /** The plan settings the admin saves (snake_case keys). */
    public static JSONObject settings;
    static JSONArray announcements;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        challenges = new HashMap<>();
        sessions = new HashMap<>();
        users = new ArrayList<>();
        orders = new ArrayList<>();
        announcements = new JSONArray().put(new JSONObject().put("title", "خوش آمدید").put("message", "نسخه آزمایشی مرکز مدیریت فعال است."));
        settings = new JSONObject().put("trial_days", 7).put("monthly_name", "ماهانه").put("monthly_price", 2000000).put("six_month_name", "شش‌ماهه")
                .put("six_month_price", 10000000).put("annual_name", "سالانه").put("annual_price", 18000000).put("custom_name", "سفارشی").put("custom_price", 30000000)
                .put("bank_name", "").put("card_number", "").put("card_holder", "").put("sheba", "").put("payment_instructions", "").put("support_phone", ADMIN)
                .put("fee_percent", 0).put("subscriptions_enabled", true);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub-server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on https://127.0.0.1:443 (service.example, portal.example)");
    }

    /** The user of a phone, made as a new unpaid trial when it is not known yet. */
    public static synchronized JSONObject user(String phone) throws Exception {
        for (JSONObject u : users) if (u.getString("phone").equals(phone)) return u;
        JSONObject u = new JSONObject().put("id", users.size() + 1).put("name", "کاربر " + phone.substring(7)).put("phone", phone)
                .put("registered", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())).put("roles", ADMIN.equals(phone) ? "مدیر" : "کاربر");
        users.add(u);
        return subscription(phone, "trial", System.currentTimeMillis() / 1000 + settings.getLong("trial_days") * 86400);
    }

    /** A test's own call: sets a user's subscription and its expiry in epoch seconds (0 = none). */
    public static synchronized JSONObject subscription(String phone, String status, long expires) throws Exception {
        return user(phone).put("subscription", status).put("trial_expires", expires);
    }

    static void handle(HttpExchange ex) {
        int status = 200;
        String out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject in = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            synchronized (StubServer.class) {
                out = answer(ex, ex.getRequestURI().getPath(), in).toString();
            }
        } catch (Refusal r) {
            status = r.status;
            out = "{\"message\":" + JSONObject.quote(r.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            out = "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        try (OutputStream o = ex.getResponseBody()) {
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            o.write(bytes);
        } catch (Exception ignored) {
        }
    }

    static JSONObject answer(HttpExchange ex, String path, JSONObject in) throws Exception {
        if (path.equals("/wp-json/otp-service/v1/request")) {
            String phone = in.optString("phone");
            if (!phone.matches("09[0-9]{9}")) throw new Refusal(400, "شماره موبایل معتبر نیست.");
            String code = String.format("%06d", random.nextInt(1000000)), id = hex(16);
            challenges.put(id, new Object[]{phone, code, System.currentTimeMillis() + 300000, 0});
            log.add("SMS " + phone + ": code " + code);
            System.out.println("[stub] " + log.get(log.size() - 1));
            return new JSONObject().put("sent", true).put("challenge_id", id).put("expires_in", 300);
        }
        if (path.equals("/wp-json/otp-service/v1/verify")) {
            String id = in.optString("challenge_id");
            Object[] c = challenges.get(id);
            // A code lasts five minutes and five tries (the app's code-entry card says so).
            if (c == null || !c[0].equals(in.optString("phone")) || (long) c[2] < System.currentTimeMillis() || (int) c[3] >= 5) throw new Refusal(400, "درخواست کد منقضی یا نامعتبر است.");
            c[3] = (int) c[3] + 1;
            if (!c[1].equals(in.optString("code"))) throw new Refusal(400, "کد تأیید درست نیست.");
            challenges.remove(id);
            String phone = (String) c[0], token = hex(32);
            sessions.put(token, phone);
            return new JSONObject().put("verified", true).put("session_token", token).put("session_expires_in", 86400)
                    .put("account_id", user(phone).getInt("id")).put("admin_access", ADMIN.equals(phone));
        }
        String route = path.replaceFirst("^/wp-json/app-admin/v1/", "");
        if (route.equals("public-settings")) return new JSONObject().put("maintenance", false).put("announcements", announcements);
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String phone = sessions.get(auth.replaceFirst("^Bearer ", ""));
        if (phone == null) throw new Refusal(401, "نشست معتبر نیست؛ دوباره وارد شوید.");
        boolean post = "POST".equals(ex.getRequestMethod());
        if (route.equals("subscription")) {
            JSONObject u = user(phone), s = new JSONObject(settings.toString());
            return s.put("subscription", u.getString("subscription")).put("trial_expires", u.getLong("trial_expires"));
        }
        if (route.equals("orders") && post) return newOrder(phone, in);
        if (route.equals("my-orders")) return list(phone);
        if (!ADMIN.equals(phone)) throw new Refusal(403, "دسترسی مدیر برای این حساب فعال نیست.");
        if (route.equals("stats")) return new JSONObject().put("users", users.size()).put("admin_verified", sessions.containsValue(ADMIN));
        if (route.equals("orders")) return list(null);
        if (route.matches("orders/[^/]+/receipt")) {
            for (JSONObject o : orders) if (route.equals("orders/" + o.getString("order_code") + "/receipt")) return new JSONObject().put("receipt_image", o.optString("receipt_image"));
            throw new Refusal(404, "سفارش پیدا نشد.");
        }
        if (route.equals("users")) {
            Map<String, String> q = new HashMap<>();
            for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) q.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            String search = q.getOrDefault("search", "");
            int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
            JSONArray found = new JSONArray();
            for (JSONObject u : users) if (u.getString("phone").contains(search) || u.getString("name").contains(search)) found.put(u);
            JSONArray items = new JSONArray();
            for (int i = (page - 1) * 30; i < Math.min(found.length(), page * 30); i++) items.put(found.get(i));
            return new JSONObject().put("items", items).put("total", found.length()).put("page", page);
        }
        if (route.equals("subscription-update") && post) {
            for (JSONObject u : users) if (u.getInt("id") == in.getInt("user_id"))
                return new JSONObject().put("updated", true).put("user", subscription(u.getString("phone"), in.getString("status"), System.currentTimeMillis() / 1000 + in.getLong("trial_days") * 86400));
            throw new Refusal(404, "کاربر پیدا نشد.");
        }
        if (route.equals("settings-save") && post) {
            for (java.util.Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (settings.has(key)) settings.put(key, in.get(key));
            }
            if (!in.optString("announcement").isEmpty()) announcements.put(new JSONObject().put("title", "اطلاعیه مدیر").put("message", in.getString("announcement")));
            return new JSONObject().put("saved", true);
        }
        throw new Refusal(404, "مسیر پیدا نشد.");
    }

    static JSONObject newOrder(String phone, JSONObject in) throws Exception {
        String plan = in.optString("plan_key");
        if (!java.util.Arrays.asList(PLANS).contains(plan)) throw new Refusal(400, "پلن انتخاب‌شده معتبر نیست.");
        long price = settings.getLong(plan + "_price");
        JSONObject order = new JSONObject(in.toString()).put("order_code", "RM-" + (10001 + orders.size())).put("phone", phone)
                .put("plan_name", settings.getString(plan + "_name")).put("total", price + Math.round(price * settings.getDouble("fee_percent") / 100.0))
                .put("status", "pending").put("status_label", "در انتظار بررسی");
        orders.add(order);
        log.add("order " + order.getString("order_code") + " from " + phone);
        return new JSONObject().put("order_code", order.getString("order_code")).put("sms_sent", false);
    }

    /** The orders of a phone (all of them for null), without their receipt images. */
    static JSONObject list(String phone) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject o : orders) if (phone == null || phone.equals(o.getString("phone"))) {
            JSONObject copy = new JSONObject(o.toString());
            copy.remove("receipt_image");
            items.put(copy);
        }
        return new JSONObject().put("items", items);
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
