package app.ledger;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/** Accounts, sales lookups, templates, reports and app settings. */
public abstract class ExportUtils {
    public static final String[] accountIds = {"1000", "1010"};
    /** Industry codes; "retail" is the default and "custom" asks for its own name. INDUSTRY_UNITS holds each one's default unit. */
    public static final String[] INDUSTRIES = {"retail", "supermarket", "clothing", "restaurant", "salon", "car-repair", "mobile-computer", "gold", "workshop", "construction", "real-estate", "education", "gym", "health", "services", "distribution", "hotel", "custom"};
    /** The Persian name of each industry, shown in its place. */
    public static final String[] INDUSTRY_TITLES = {"فروشگاه و خرده‌فروشی", "سوپرمارکت و خواربارفروشی", "فروشگاه پوشاک و کفش", "کافه و رستوران", "آرایشگاه و سالن زیبایی", "تعمیرگاه خودرو", "موبایل و کامپیوتر",
            "طلافروشی و جواهرفروشی", "تولیدی و کارگاه", "پیمانکاری و ساختمان", "املاک و مشاوران", "آموزشگاه و مراکز آموزشی", "باشگاه و مراکز ورزشی", "خدمات پزشکی و سلامت", "شرکت‌های خدماتی",
            "پخش و توزیع", "هتل و مراکز اقامتی", "سایر (نام دلخواه)"};
    public static final String[] INDUSTRY_UNITS = {"عدد", "عدد", "عدد", "پرس", "خدمت", "خدمت", "دستگاه", "گرم", "عدد", "متر مربع", "فقره", "جلسه", "جلسه", "خدمت", "خدمت", "کارتن", "شب", "عدد"};
    /** Labels of AppSettings.templateKeys, in the same order. */
    public static final String[] baseTemplates = {"فروشگاهی", "جدول کلاسیک", "پیش‌نویس سامانه مؤدیان"};

    /** Debit minus credit of an account over the whole journal. */
    public static long balanceOf(String account, JSONObject data) throws Exception {
        long[] b = (long[]) Ledger.computeBalances(data).get(account);
        return b == null ? 0 : Math.subtractExact(b[0], b[1]);
    }

    /** Makes sure the sales-return list exists. */
    public static void checkInvoiceFields(JSONObject data) throws Exception {
        AppSettings.ensureTable(data, "salesReturns");
    }

    /** Makes sure the sales list exists. */
    public static void checkSaleFields(JSONObject data) throws Exception {
        AppSettings.ensureTable(data, "sales");
    }

    /** The ledger is initialised and the treasury transactions list exists. */
    public static void checkTreasuryState(JSONObject data) throws Exception {
        Ledger.ensureLedgerInitialized(data);
        AppSettings.ensureTable(data, "treasuryTransactions");
    }

    /** Base64 without line breaks, as images are stored in the document. */
    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** The product whose barcode or code equals the scanned or typed code after normalizeCode, or null. */
    public static JSONObject findItemByCode(JSONArray items, String code) {
        String wanted = normalizeCode(code);
        for (int i = 0; !wanted.isEmpty() && items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && (wanted.equals(normalizeCode(item.optString("barcode"))) || wanted.equals(normalizeCode(item.optString("sku"))))) return item;
        }
        return null;
    }

    public static JSONObject findSale(String id, JSONObject data) throws Exception {
        JSONArray sales = data.optJSONArray("sales");
        for (int i = 0; sales != null && i < sales.length(); i++) {
            JSONObject sale = sales.optJSONObject(i);
            if (sale != null && sale.optString("id").equals(id)) return sale;
        }
        throw new Exception("فاکتور یافت نشد.");
    }

    /** The industry's position in INDUSTRIES; an unknown one counts as retail (0). */
    public static int industryIndex(String industry) {
        return Math.max(java.util.Arrays.asList(INDUSTRIES).indexOf(industry), 0);
    }

    /**
     * A sale returns automatically when it is new (paid and due kept, posted as a SALE entry), every
     * line has its price and historical unit cost, and it has no discount or tax.
     */
    public static boolean isInvoiceReturnable(JSONObject data, JSONObject sale) {
        if (!sale.has("paid") || !sale.has("due") || sale.optLong("discount") != 0 || sale.optLong("tax") != 0) return false;
        JSONArray items = sale.optJSONArray("items");
        if (items == null || items.length() == 0) return false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !item.has("price") || !item.has("unitCost")) return false;
        }
        return hasEntry(data, "SALE", sale.optString("id"));
    }

    static boolean hasEntry(JSONObject data, String type, String sourceId) {
        JSONArray journal = data.optJSONArray("journal");
        for (int i = 0; journal != null && i < journal.length(); i++) {
            JSONObject e = journal.optJSONObject(i);
            if (e != null && type.equals(e.optString("type")) && sourceId.equals(e.optString("sourceId"))) return true;
        }
        return false;
    }

    /** One of the treasury accounts in accountIds (cash, bank). */
    public static boolean isValidAccount(String account) {
        return java.util.Arrays.asList(accountIds).contains(account);
    }

    /** The app settings (plans, payment details, subscription state), kept as one JSON text; a missing or unreadable one gives an empty object. */
    public static JSONObject loadSettings(MainActivity activity) {
        try {
            return new JSONObject(activity.getApplicationContext().getSharedPreferences("raymand_settings", 0).getString("settings", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static void saveSettings(MainActivity activity, JSONObject settings) throws Exception {
        if (!activity.getApplicationContext().getSharedPreferences("raymand_settings", 0).edit().putString("settings", settings.toString()).commit()) throw new Exception("ذخیره تنظیمات انجام نشد.");
    }

    /** Saves the session token of a role, valid for expiresIn seconds, encrypted with an AndroidKeyStore key. */
    public static synchronized void saveSession(MainActivity activity, String role, String token, long expiresIn) throws Exception {
        android.content.SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("raymand_secure_session", android.content.Context.MODE_PRIVATE);
        JSONObject sessions = new JSONObject(prefs.getString("encrypted_sessions", "{}"));
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, sessionKey());
        JSONObject plain = new JSONObject().put("token", token).put("expires_at", System.currentTimeMillis() + expiresIn * 1000L);
        byte[] sealed = cipher.doFinal(plain.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        sessions.put(role, new JSONObject().put("iv", android.util.Base64.encodeToString(cipher.getIV(), android.util.Base64.NO_WRAP)).put("data", android.util.Base64.encodeToString(sealed, android.util.Base64.NO_WRAP)));
        prefs.edit().putString("encrypted_sessions", sessions.toString()).apply();
    }

    /** The saved session token of a role, or null when none is saved, it has expired or it can't be read. */
    public static synchronized String loadSession(MainActivity activity, String role) {
        try {
            JSONObject sessions = new JSONObject(activity.getApplicationContext().getSharedPreferences("raymand_secure_session", android.content.Context.MODE_PRIVATE).getString("encrypted_sessions", "{}"));
            JSONObject saved = sessions.optJSONObject(role);
            if (saved == null) return null;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, sessionKey(), new javax.crypto.spec.GCMParameterSpec(128, android.util.Base64.decode(saved.getString("iv"), android.util.Base64.NO_WRAP)));
            JSONObject plain = new JSONObject(new String(cipher.doFinal(android.util.Base64.decode(saved.getString("data"), android.util.Base64.NO_WRAP)), java.nio.charset.StandardCharsets.UTF_8));
            String token = plain.optString("token", "");
            return token.isEmpty() || System.currentTimeMillis() >= plain.optLong("expires_at", 0L) ? null : token;
        } catch (Exception e) {
            return null;
        }
    }

    /** The AndroidKeyStore key that seals saved sessions; made on first use. */
    static javax.crypto.SecretKey sessionKey() throws Exception {
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias("raymand_session_key")) return (javax.crypto.SecretKey) store.getKey("raymand_session_key", null);
        javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new android.security.keystore.KeyGenParameterSpec.Builder("raymand_session_key", android.security.keystore.KeyProperties.PURPOSE_ENCRYPT | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256).build());
        return generator.generateKey();
    }

    /** A code as stored and compared: Persian and Arabic-Indic digits made ASCII, all spaces removed. */
    public static String normalizeCode(String code) {
        return Ledger.normalizeDigits(code).replaceAll("[\\s\\u200c\\u200f\\u200e]", "");
    }

    /**
     * The form of one module record: one field per FieldSpec (a Spinner for a choice, a date picker on
     * a date), filled from the record when recordId names one; SaveButtonBinder binds the save.
     */
    public static void openRecordForm(MainActivity activity, MoneyMath.ConverterUnit store, LevelInfo module, String recordId, BarcodeHandler refresher) {
        try {
            JSONObject values = new JSONObject();
            if (recordId != null) {
                JSONObject record = MainActivity.findById(ModuleRegistry.getRecords(store.data, module.index), recordId);
                if (record.optBoolean("archived")) throw new Exception("رکورد بایگانی‌شده قابل ویرایش نیست.");
                if (record.optJSONObject("values") != null) values = record.getJSONObject("values");
            }
            android.widget.LinearLayout layout = activity.createLayout();
            activity.applyPadding(layout, 12);
            java.util.HashMap<String, android.view.View> inputs = new java.util.HashMap<>();
            for (FieldSpec field : module.rows) {
                String value = values.optString(field.key, "");
                if ("choice".equals(field.type)) {
                    // An optional choice may stay empty, so it starts with an empty entry.
                    java.util.ArrayList<String> options = new java.util.ArrayList<>(java.util.Arrays.asList(field.options));
                    if (!field.required) options.add(0, "");
                    layout.addView(activity.createLabel(field.label, 12, MainActivity.NAVY, true));
                    android.widget.Spinner spinner = new android.widget.Spinner(activity);
                    spinner.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, options));
                    if (options.indexOf(value) >= 0) spinner.setSelection(options.indexOf(value));
                    layout.addView(spinner, activity.createLayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 50));
                    inputs.put(field.key, spinner);
                } else {
                    android.widget.EditText input = activity.addEditField(layout, field.label, value, "amount".equals(field.type) || "number".equals(field.type));
                    if ("multiline".equals(field.type)) {
                        input.setSingleLine(false);
                        input.setMinLines(2);
                    } else if ("phone".equals(field.type)) {
                        input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
                    } else if ("date".equals(field.type)) {
                        input.setFocusable(false);
                        input.setOnClickListener(new MultiActionClickListener(activity, input, 2));
                    }
                    inputs.put(field.key, input);
                }
            }
            android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
            scroll.addView(layout);
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                    .setTitle((recordId == null ? "رکورد جدید · " : "ویرایش رکورد · ") + module.label).setView(scroll)
                    .setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create();
            dialog.setOnShowListener(new SaveButtonBinder(store, refresher, module, dialog, recordId, inputs, activity));
            dialog.show();
        } catch (Exception e) {
            activity.showError(e);
        }
    }

    /** A copy of the business profile, kept on each invoice so a later profile change doesn't alter printed invoices. */
    public static JSONObject sellerProfile(JSONObject data) throws Exception {
        JSONObject profile = data.optJSONObject("businessProfile");
        return profile == null ? new JSONObject().put("legalName", data.optString("businessName")) : new JSONObject(profile.toString());
    }

    /**
     * The style a printed invoice keeps: layout, footer and showSignatures (what InvoicePrintAdapter
     * reads) of a base or custom template. An empty footer takes the business's sellerFooter.
     */
    public static JSONObject templateStyle(String key, JSONObject data) throws Exception {
        JSONObject style = new JSONObject(template(key, data).toString());
        if (style.optString("footer").isEmpty()) {
            JSONObject profile = data.optJSONObject("businessProfile");
            style.put("footer", profile == null || profile.optString("sellerFooter").isEmpty() ? "از خرید شما سپاسگزاریم" : profile.optString("sellerFooter"));
        }
        return style;
    }

    /** The stored custom template with this id, else the base template of this key; an unknown key is the first base template, as in indexOfTemplate. */
    static JSONObject template(String key, JSONObject data) throws Exception {
        JSONArray custom = data.optJSONArray("invoiceTemplates");
        for (int i = 0; custom != null && i < custom.length(); i++) {
            if (custom.getJSONObject(i).optString("id").equals(key)) return custom.getJSONObject(i);
        }
        return AppSettings.templateFor(AppSettings.templateKeys[AppSettings.indexOfTemplate(key, data)]);
    }

    /** The stored industry invoice settings, else the suggested ones for the business's industry. */
    public static JSONObject getInvoiceSettings(JSONObject data) throws Exception {
        JSONObject saved = data.optJSONObject("industryInvoiceSettings");
        if (saved != null) return new JSONObject(saved.toString());
        JSONObject profile = data.optJSONObject("businessProfile");
        return AppSettings.loadIndustrySettings(INDUSTRIES[industryIndex(profile == null ? "retail" : profile.optString("industry"))]);
    }

    /** The template as the JSON file that SettingsApplier imports (type raymand.invoice.template, version 1). */
    public static String exportInvoiceTemplate(String key, JSONObject data) throws Exception {
        JSONObject t = template(key, data);
        return new JSONObject().put("type", "raymand.invoice.template").put("version", 1).put("name", t.optString("name"))
                .put("layout", t.optString("layout")).put("footer", t.optString("footer")).put("showSignatures", t.optBoolean("showSignatures", true))
                .put("accent", t.optString("accent", "blue")).put("paper", t.optString("paper", "A4")).toString(2);
    }

    /** Revenue and expense accounts of the chart with their balances, and the net profit or loss. */
    public static String formatProfitAndLoss(JSONObject data) throws Exception {
        StringBuilder s = new StringBuilder("صورت سود و زیان (از زمان فعال‌سازی دفتر)\n");
        long revenue = section(data, "درآمد", -1, "درآمدها", "جمع درآمد", s);
        long expense = section(data, "هزینه", 1, "هزینه‌ها و بهای تمام‌شده", "جمع هزینه", s);
        long net = Math.subtractExact(revenue, expense);
        return s.append("\n").append(net >= 0 ? "سود خالص: " : "زیان خالص: ").append(Math.abs(net)).toString();
    }

    /** Assets against liabilities, equity and the period's profit; the two sides must agree. */
    public static String formatBalanceSheet(JSONObject data) throws Exception {
        StringBuilder s = new StringBuilder("ترازنامه (از زمان فعال‌سازی دفتر)\n");
        long assets = section(data, "دارایی", 1, "دارایی‌ها", "جمع دارایی‌ها", s);
        long liabilities = section(data, "بدهی", -1, "بدهی‌ها", "جمع بدهی‌ها", s);
        long equity = section(data, "سرمایه", -1, "سرمایه", "جمع سرمایه", s);
        long profit = Math.subtractExact(section(data, "درآمد", -1, null, null, null), section(data, "هزینه", 1, null, null, null));
        long right = Math.addExact(Math.addExact(liabilities, equity), profit);
        s.append("\nسود (زیان) دوره: ").append(profit).append("\nجمع بدهی‌ها و سرمایه: ").append(right);
        if (assets != right) throw new Exception("ترازنامه نامتوازن است.");
        return s.toString();
    }

    /** Sums the postable accounts of a category (sign 1 for debit-side, -1 for credit-side balances), listing the non-zero ones under a title when s is given. */
    static long section(JSONObject data, String category, int sign, String title, String totalLabel, StringBuilder s) throws Exception {
        java.util.LinkedHashMap balances = Ledger.computeBalances(data);
        JSONArray chart = data.getJSONArray("chartOfAccounts");
        if (s != null) s.append("\n").append(title).append("\n");
        long total = 0;
        for (int i = 0; i < chart.length(); i++) {
            JSONObject a = chart.getJSONObject(i);
            long[] b = (long[]) balances.get(a.getString("code"));
            if (!a.optBoolean("postable") || !category.equals(a.optString("category")) || b == null) continue;
            long value = sign * Math.subtractExact(b[0], b[1]);
            total = Math.addExact(total, value);
            if (s != null && value != 0) s.append(a.getString("code")).append(" · ").append(a.optString("title")).append(": ").append(value).append("\n");
        }
        if (s != null) s.append(totalLabel).append(": ").append(total).append("\n");
        return total;
    }
}
