/*
 * Checks the backup password the user typed and stores it on the activity, then opens the system
 * document picker. In restore mode it opens an existing file. Otherwise it first encrypts the data
 * store's JSON and then asks the user where to create the backup file. The result handler that
 * receives request code 503 or 502 reads the password and, for an export, the encrypted bytes from
 * the activity.
 */
package app.ledger;

import android.content.Intent;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class BackupExporter implements Task {
  public final MainActivity activity;
  public final EditText passwordField;
  public final boolean restoreMode;

  public BackupExporter(MainActivity activity, EditText passwordField, boolean restoreMode) {
    this.activity = activity;
    this.passwordField = passwordField;
    this.restoreMode = restoreMode;
  }

  @Override
  public final void execute() throws Exception {
    activity.getClass();
    char[] password = passwordField.getText().toString().toCharArray();
    // Passwords shorter than eight characters are rejected before any activity state is changed.
    if (password.length < 8) throw new Exception("رمز پشتیبان حداقل ۸ نویسه باشد.");
    char[] previousPassword = activity.backupPassword;
    // The old password array is zeroed before it is replaced, so its characters do not stay in
    // memory.
    if (previousPassword != null) Arrays.fill(previousPassword, '\0');
    activity.backupPassword = password;
    if (restoreMode) {
      Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
      intent.setType("*/*");
      intent.addCategory("android.intent.category.OPENABLE");
      activity.startActivityForResult(intent, 503);
      return;
    }
    byte[] bytes;
    MoneyMath.ConverterUnit store = activity.dataStore;
    // Serializing while holding the store's monitor keeps the JSON snapshot consistent with other
    // code that synchronizes on the same store.
    synchronized (store) {
      bytes = BackupCrypto.encrypt(((JSONObject) store.data).toString().getBytes(StandardCharsets.UTF_8), password);
    }
    activity.backupBytes = bytes;
    Intent create = new Intent("android.intent.action.CREATE_DOCUMENT");
    create.setType("application/octet-stream");
    create.addCategory("android.intent.category.OPENABLE");
    // The US locale keeps the yyyyMMdd part of the suggested name as eight ASCII digits whatever
    // the device locale is.
    create.putExtra("android.intent.extra.TITLE", "Daftara-Backup-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".rmbak");
    activity.startActivityForResult(create, 502);
  }
}
