package app.ledger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/** Exact money math and the offline store that holds the business document. */
public abstract class MoneyMath {

    /**
     * The store: the live document {@code data}, kept in a JSON file. A change is applied to a copy,
     * checked, written, and only then swapped in, so a failed change leaves data and file as they
     * were.
     */
    public static final class ConverterUnit {
        public final File file;
        public JSONObject data;

        public ConverterUnit(File file) throws Exception {
            this.file = file;
            JSONObject d = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
            for (String key : site.raymand.nativeapp.MainActivity.COLLECTIONS) if (d.optJSONArray(key) == null) d.put(key, new JSONArray());
            // The sales invoice counter: SaleRecorder and ProductTransaction number invoices from it.
            if (!d.has("sequence")) d.put("sequence", 1L);
            Ledger.ensureLedgerInitialized(d);
            ModuleRegistry.ensureModuleData(d);
            AppSettings.ensureWarehouses(d);
            check(d);
            write(d);
            data = d;
        }

        /** Quantity times price, throwing on overflow. */
        public static long multiply(long a, long b) {
            return Math.multiplyExact(a, b);
        }

        /** A whole number in Latin, Persian or Arabic-Indic digits; anything else gives -1. */
        public static long parseNumber(String text) {
            String s = Ledger.normalizeDigits(text);
            if (!s.matches("[0-9]{1,18}")) return -1;
            return Long.parseLong(s);
        }

        public synchronized void submit(String title, JsonHandler handler) throws Exception {
            JSONObject copy = readData();
            handler.handleJson(copy);
            check(copy);
            write(copy);
            data = copy;
        }

        public synchronized JSONObject readData() throws Exception {
            return new JSONObject(data.toString());
        }

        /** The checks every stored document passes: a sound ledger and valid module records. */
        public static void check(JSONObject d) throws Exception {
            Ledger.computeBalances(d);
            ModuleRegistry.validateData(d);
        }

        void write(JSONObject d) throws Exception {
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(d.toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            if (!tmp.renameTo(file)) throw new Exception("ذخیره دفتر ممکن نشد.");
        }
    }
}
