/*
 * Checks the data page's encrypted backup, restore and CSV export against files chosen through a
 * simulated document picker. backup walks from the data page through the password dialog, and pick
 * answers the picker the app started. sell records sales through saveEntry so there is data to
 * back up. The tests check what a restore brings back and which inputs are refused without
 * changing the in-memory business or the stored file. They also check the shape of each CSV file.
 */
package site.raymand.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static site.raymand.nativeapp.TestApp.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ledger.*;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    static final String PASSWORD_HINT = "رمز پشتیبان";

    /** Answers the request the app just started with the given file, as the document picker would. */
    static void pick(MainActivity a, File file) {
        // Answers the latest activity-for-result with OK and the file's URI; if the app started
        // none, reading intent throws, so callers pick only after a step that opens the picker.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** From the data page: the backup or restore button, the password, confirm, then the picked file. */
    static void backup(MainActivity a, String button, String password, File file) {
        // Screen 13 holds the backup, restore and export buttons; a null file stops after the
        // password dialog, for cases where no picker should open or the test picks later.
        a.showScreen(13);
        click(a.getWindow().getDecorView(), button);
        type(dialogView(dialog()), PASSWORD_HINT, password);
        confirm(dialog());
        if (file != null) pick(a, file);
    }

    static void sell(MainActivity a, String productCode, long quantity) throws Exception {
        JSONObject product = null;
        // Finds the product by sku; an unknown code leaves product null and getString below
        // throws. The same list is passed for both quantity arguments.
        for (int i = 0; i < a.business.getJSONArray("products").length(); i++)
            if (a.business.getJSONArray("products").getJSONObject(i).getString("sku").equals(productCode)) product = a.business.getJSONArray("products").getJSONObject(i);
        ArrayList<Object> ids = new ArrayList<>(Arrays.asList(product.getString("id"))), qty = new ArrayList<>(Arrays.asList(quantity));
        a.saveEntry("فروش", new SaleRecorder(a, ids, qty, qty, 0, 0, 0, "main", "مشتری نقدی", "classic", "", "", new String[]{""}, "", "", new String[]{"نقد"}, 0, ""));
    }

    @Test
    public void backupMadeAfterSalesIsRestoredOverChangedData() throws Exception {
        MainActivity a = start();
        a.saveEntry("کالا", new ProductSaver(a, "", "P1", null, 10, "چای", 5000, 3000, "عدد", "عدد", 1));
        // Stock 10 minus sales of 2 and 3 leaves 5 in the backup; the later sale of 4 adds a third
        // sale that the restore must undo.
        sell(a, "P1", 2);
        sell(a, "P1", 3);
        File file = File.createTempFile("backup", ".rmbak");
        backup(a, "پشتیبان‌گیری رمزدار", "long-secret-1", file);
        // Once the file is written, the in-memory backup bytes and password are null.
        assertNull(a.backupBytes);
        assertNull(a.backupPassword);

        sell(a, "P1", 4);
        assertEquals(3, a.business.getJSONArray("sales").length());
        backup(a, "بازیابی از پشتیبان", "long-secret-1", file);

        assertEquals("پشتیبان بازیابی شد.", toast());
        assertEquals(2, a.business.getJSONArray("sales").length());
        assertEquals(5, a.business.getJSONArray("products").getJSONObject(0).getLong("stock"));
        assertNull(a.backupPassword);
        // The restored document is what the store wrote: a new start reads it back.
        assertEquals(2, new MoneyMath.ConverterUnit(a.dataStore.file).data.getJSONArray("sales").length());
    }

    @Test
    public void shortWrongPasswordAndDamagedFileAreRefusedAndChangeNothing() throws Exception {
        MainActivity a = start();
        a.saveEntry("مشتری", new PartySaver(a, null, "علی", "", "", "", "", "", 0));
        // "short" has 5 characters, under the 8 the message asks for, so no picker is started.
        backup(a, "پشتیبان‌گیری رمزدار", "short", null);
        assertEquals("رمز پشتیبان حداقل ۸ نویسه باشد.", toast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        File file = File.createTempFile("backup", ".rmbak");
        dialog().dismiss();
        // The backup holds only the first customer; the second is added afterwards, so the
        // snapshot differs from the backup's contents.
        backup(a, "پشتیبان‌گیری رمزدار", "long-secret-1", file);
        a.saveEntry("مشتری", new PartySaver(a, null, "رضا", "", "", "", "", "", 0));
        String before = a.business.toString();

        // With no file the picker is left open; backupPassword is read before picking so the test
        // can see that the failed 12-character password's array is left as zeros.
        backup(a, "بازیابی از پشتیبان", "other-secret", null);
        char[] typed = a.backupPassword;
        pick(a, file);
        assertEquals("رمز پشتیبان اشتباه است یا فایل آسیب دیده است.", toast());
        assertArrayEquals(new char[12], typed);

        byte[] damaged = Files.readAllBytes(file.toPath());
        // Flipping one bit mid-file fails like a wrong password, while a 10-byte zero file fails
        // earlier with a message about the file itself.
        damaged[damaged.length / 2] ^= 1;
        Files.write(file.toPath(), damaged);
        backup(a, "بازیابی از پشتیبان", "long-secret-1", file);
        assertEquals("رمز پشتیبان اشتباه است یا فایل آسیب دیده است.", toast());

        Files.write(file.toPath(), new byte[10]);
        backup(a, "بازیابی از پشتیبان", "long-secret-1", file);
        assertEquals("فایل پشتیبان معتبر نیست یا آسیب دیده است.", toast());

        // A properly encrypted document whose only journal entry lacks an id and time decrypts but
        // is refused by validation; after all four refusals both the business and the stored file
        // equal the snapshot.
        Files.write(file.toPath(), BackupCrypto.encrypt("{\"journal\":[{\"lines\":[{\"account\":\"1000\",\"debit\":5,\"credit\":0}]}]}".getBytes(StandardCharsets.UTF_8), "long-secret-1".toCharArray()));
        backup(a, "بازیابی از پشتیبان", "long-secret-1", file);
        assertEquals("فایل پشتیبان معتبر نیست: شناسه یا زمان سند حسابداری خراب یا تکراری است.", toast());
        assertEquals(before, a.business.toString());
        assertEquals(before, new MoneyMath.ConverterUnit(a.dataStore.file).data.toString());
    }

    @Test
    public void eachCsvHasHeaderAndOneRowPerRecordInUtf8() throws Exception {
        MainActivity a = start();
        // This name holds a comma and double quotes; in the customers file the field is wrapped in
        // quotes with each inner quote doubled.
        a.saveEntry("مشتری", new PartySaver(a, null, "علی، \"رضایی\"", "0912", "", "", "", "", 0));
        a.saveEntry("مشتری", new PartySaver(a, null, "مریم", "", "", "", "", "", 0));
        for (int which = 0; which < AppSettings.csvExportNames.length; which++) {
            a.showScreen(13);
            click(a.getWindow().getDecorView(), "خروجی CSV");
            assertEquals("دفتر روزنامه", dialog().getListView().getItemAtPosition(6));
            // Chooses each export in turn and answers the picker, after which pendingExport must
            // be cleared.
            dialog().getListView().performItemClick(null, which, which);
            idle();
            File file = File.createTempFile("export", ".csv");
            pick(a, file);
            assertNull(a.pendingExport);
            String name = AppSettings.csvExportNames[which];
            // Lines end in CRLF: one header, starting "no," for journal and "id," otherwise, plus
            // one line per record of the array named in csvExportNames.
            String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r\n");
            assertTrue(name, lines[0].startsWith(name.equals("journal") ? "no," : "id,"));
            assertEquals(name, a.business.getJSONArray(name).length() + 1, lines.length);
            if (name.equals("customers")) assertTrue(lines[1], lines[1].contains(",\"علی، \"\"رضایی\"\"\",0912,"));
        }
    }
}
