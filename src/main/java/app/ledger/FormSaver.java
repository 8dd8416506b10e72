/*
 * Validates form input and either hands it to MainActivity.saveEntry or edits a settings
 * JSONObject in place, depending on kind and on which interface method is called. execute covers
 * kind 0 (a default unit name plus a custom units list) and every other kind (an SMS template and
 * a CheckBox). handleJson covers kind 2 (adding a child account to chartOfAccounts) and every
 * other kind (creating or editing a record under moduleData). The Object fields are cast to
 * different types on each path, so the constructor arguments must match the kind and the method
 * the caller will use, or a ClassCastException is thrown.
 */
package app.ledger;

import android.widget.CheckBox;
import android.widget.EditText;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/**
 * Task / JsonHandler for form-style saves selected by kind: measurement units
 * and SMS settings (as a Task), a new chart-of-accounts entry and module record
 * upserts (as a JsonHandler).
 */
public final class FormSaver implements Task, JsonHandler {

    /**
     * The fields mean different things per path: EditTexts and a CheckBox for execute; code, name
     * and parent code Strings for handleJson kind 2; otherwise a LevelInfo, the id of the
     * record being edited, and the values JSONObject.
     */
    private final int kind;
    private final Object owner;
    private final Object field1;
    private final Object field2;

    public FormSaver(Object owner, Object field1, Object field2, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.field1 = field1;
        this.field2 = field2;
    }

    @Override
    public void execute() throws Exception {
        switch (kind) {
            case 0: {
                final String name = MainActivity.readRequiredText((EditText) field1, "واحد پیش‌فرض");
                // The name is capped at 35 UTF-16 chars, as returned by readRequiredText and not
                // trimmed again here.
                if (name.length() > 35) {
                    throw new Exception("نام واحد حداکثر ۳۵ کاراکتر است.");
                }
                // The custom units list may be empty after trimming; only its length, at most 500
                // chars, is checked.
                final String units = FieldText.trimmedText((EditText) field2);
                if (units.length() > 500) {
                    throw new Exception("فهرست واحدهای اختصاصی طولانی است.");
                }
                ((MainActivity) owner).saveEntry(
                        "تنظیم واحدهای اندازه‌گیری",
                        new JsonFieldWriter(0, name, units));
                break;
            }
            default: {
                // Any kind other than 0 takes this path, with field1 as the template EditText and
                // field2 as the CheckBox passed on to ProcessStep.
                final String template = MainActivity.readRequiredText((EditText) field1, "متن پیامک");
                if (template.length() > 500) {
                    throw new Exception("متن پیامک طولانی است.");
                }
                ((MainActivity) owner).saveEntry(
                        "تنظیمات پیامک",
                        new ProcessStep((CheckBox) field2, template, 0));
                break;
            }
        }
    }

    @Override
    public void handleJson(JSONObject settings) throws Exception {
        switch (kind) {
            case 2: {
                // Runs before chartOfAccounts is read, because getJSONArray throws JSONException
                // when the key is absent.
                Ledger.seedChartOfAccounts(settings);
                final String code = Ledger.normalizeDigits((String) owner);
                final String name = ((String) field1).trim();
                final String parentCode = Ledger.normalizeDigits((String) field2);
                // The code check runs on the normalized code, and the name is checked after
                // trimming: 2 to 80 chars.
                if (!code.matches("[0-9]{2,10}") || name.length() < 2 || name.length() > 80) {
                    throw new Exception("کد ۲ تا ۱۰ رقمی و نام حساب معتبر وارد کنید.");
                }
                final JSONArray accounts = settings.getJSONArray("chartOfAccounts");
                // Rejects a code that is already in the chart before the parent is looked up, so a
                // duplicate reports the duplicate error, not a parent error.
                if (Ledger.findAccount(accounts, code) != null) {
                    throw new Exception("کد حساب تکراری است.");
                }
                final JSONObject parent = Ledger.findAccount(accounts, parentCode);
                if (parent == null) {
                    throw new Exception("حساب مادر پیدا نشد.");
                }
                // optInt yields 0 when the parent has no depth, so such a parent's child gets
                // depth 1. Example: parent "11" at depth 1 accepts "1101" at depth 2. "12" fails
                // because it lacks the prefix, and a parent at depth 6 accepts no child.
                final int depth = parent.optInt("depth") + 1;
                if (depth > 6 || !code.startsWith(parentCode) || code.length() <= parentCode.length()) {
                    throw new Exception("کد باید زیرمجموعه حساب مادر باشد و بیش از ۶ سطح نشود.");
                }
                accounts.put(Ledger.createAccount(code, name, parentCode, parent.optString("category"), depth, true, false));
                // Validates the whole chart after the new account has been appended to the live
                // array.
                Ledger.validateChart(settings);
                break;
            }
            default: {
                final LevelInfo owner = (LevelInfo) this.owner;
                final int module = owner.index;
                final LevelInfo definition = ModuleRegistry.getModule(module);
                final JSONObject values = ModuleRegistry.validateValues(definition, (JSONObject) field2);
                // Must come before getJSONObject("moduleData"), which throws if the key is
                // missing.
                ModuleRegistry.ensureModuleData(settings);
                final JSONObject moduleData = settings.getJSONObject("moduleData");
                // Each module's records live in their own array under moduleData, keyed by the
                // definition's keyName. A missing array is created and attached so that later puts
                // reach settings.
                JSONArray records = moduleData.optJSONArray(definition.keyName());
                if (records == null) {
                    records = new JSONArray();
                    moduleData.put(definition.keyName(), records);
                }
                // One timestamp is shared, so a new record gets equal createdAt and updatedAt.
                final long now = System.currentTimeMillis();
                final String editingId = (String) field1;
                JSONObject record = null;
                // A null or whitespace-only id means create. Otherwise the id must exactly match
                // an existing record's id, found by a linear scan.
                if (editingId != null && !editingId.trim().isEmpty()) {
                    for (int i = 0; i < records.length(); i++) {
                        final JSONObject candidate = records.getJSONObject(i);
                        if (editingId.equals(candidate.optString("id"))) {
                            record = candidate;
                            break;
                        }
                    }
                    if (record == null) {
                        throw new Exception("رکورد برای ویرایش پیدا نشد.");
                    }
                    if (record.optBoolean("archived")) {
                        throw new Exception("رکورد بایگانی‌شده قابل ویرایش نیست.");
                    }
                } else {
                    // The cap counts every stored record, archived ones included, so at most 10000
                    // can be created through this path.
                    if (records.length() >= 10000) {
                        throw new Exception("سقف تعداد رکوردهای این دفتر تکمیل شده است.");
                    }
                    record = new JSONObject()
                            .put("id", UUID.randomUUID().toString())
                            .put("module", module)
                            .put("createdAt", now)
                            .put("archived", false);
                    records.put(record);
                }
                // On both edit and create, values is replaced as a whole by the validated object,
                // not merged.
                record.put("updatedAt", now)
                        .put("values", values);
            }
        }
    }
}
