/*
 * Runs one of six activity actions chosen by the kind number, and reads input and payload
 * differently for each kind: as views, dialogs, handlers or callbacks. Kinds 0 to 4 cast the host
 * to MainActivity and work on its views, preferences and helpers. Any other kind fetches a JSON
 * settings object over HTTPS. It then hands back either the parsed object or an error message
 * through runOnUiThread. Each instance runs its one action and keeps no state between runs.
 */
package app.ledger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.UiRunnable;
import site.raymand.nativeapp.MainActivity;

/**
 * Runs one of several activity actions, selected by {@code kind}.
 */
public final class ActionRunnable2 implements Runnable
{
    /**
     * Selects the branch in run: values 0 to 4 have their own cases, and every other value falls
     * through to the settings fetch.
     */
    public final int kind;
    public final Object input;
    public final Activity activity;
    public final Object payload;
    public ActionRunnable2(Activity activity , Object payload , Object input , int kind)
    {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.input = input;
    }

    /**
     * Sets the same fields as the other constructor, but takes input and payload in the opposite
     * parameter order.
     */
    public ActionRunnable2(MainActivity mainActivity , EditText input , Object payload, int kind)
    {
        this.kind = kind;
        this.activity = mainActivity;
        this.input = input;
        this.payload = payload;
    }

    @Override
    public final void run()
    {
        Object input = this.input;
        Object payload = this.payload;
        Activity host = this.activity;
        switch (this.kind)
        {
            case 0:
            {
                MainActivity owner = (MainActivity)host;
                // Kind 0 reads the query from the EditText and asks the activity to reload users
                // into the LinearLayout payload, passing 1 as the last argument.
                String query = ((EditText) input).getText().toString();
                owner.loadUsers((LinearLayout)payload, query, 1);
                break;
            }
            case 1:
            {
                MainActivity owner = (MainActivity)host;
                JSONArray suppliers = owner.getJsonArray("suppliers");
                // With no suppliers stored, only a toast is shown and no dialog opens.
                if (suppliers.length() == 0)
                {
                    owner.showToast("ابتدا تأمین‌کننده را از بخش مدیریت تأمین‌کنندگان ثبت کن.");
                    return;
                }
                ArrayList supplierList = new ArrayList();
                ArrayList labels = new ArrayList();

                for (int index = 0; index < suppliers.length(); ++index)
                {
                    JSONObject supplier = suppliers.optJSONObject(index);
                    // Each non-null entry is added to both lists together, so a label's index
                    // matches its supplier's index even when some array slots are not objects.
                    if (supplier != null)
                    {
                        supplierList.add(supplier);
                        // The separator is added only when a phone exists: name "A" with phone ""
                        // gives "A", while phone "0912" gives "A  ·  0912".
                        labels.add(supplier.optString("name") + (supplier.optString("phone").isEmpty() ? "" : "  ·  ") + supplier.optString("phone")
                        );
                    }
                }

                (new AlertDialog.Builder(owner)).setTitle("انتخاب تأمین‌کننده").setItems((CharSequence[]) labels.toArray(new String[0]),
                        new DialogChoiceListener(supplierList, (EditText)input, (String[])payload, 1))
                        .setNegativeButton("انصراف", null).show();
                break;
            }
            case 2:
            {
                PurchaseHandler handler = (PurchaseHandler)payload;
                EditText field = (EditText)input;
                MainActivity owner = (MainActivity)host;

                // Any exception from reading the field or from the handler is reported through
                // showError instead of escaping run.
                try {
                    String value = field.getText().toString();
                    handler.accept(value);
                } catch (Exception failure){
                    owner.showError(failure);
                }
                break;
            }
            case 3:
            {
                MainActivity owner = (MainActivity)host;
                String pin = ((EditText) input).getText().toString();
                String pinRepeat = ((EditText) payload).getText().toString();
                // Both entries must be 6 to 16 digits and equal. "123456" twice passes, while
                // "12345" or two different entries only show a toast and nothing is stored.
                if (pin.matches("[0-9]{6,16}") && pin.equals(pinRepeat))
                {
                    // Store a fresh random salt together with the derived PIN hash.
                    byte[] salt = new byte[16];
                    // Each PIN set gets a new 16-byte salt, so setting the same PIN twice yields
                    // different stored hashes.
                    owner.random.nextBytes(salt);

                    try
                    {
                        char[] pinChars = pin.toCharArray();
                        byte[] hash = MainActivity.deriveKey(salt, pinChars);
                        // Salt and hash are saved as Base64 without line wraps in the activity's
                        // private preferences, and apply writes them asynchronously.
                        owner.getPreferences(0).edit().putString("pin_salt", Base64.encodeToString(salt, 2))
                                .putString("pin_hash", Base64.encodeToString(hash, 2)).apply();
                        // The hash array is zeroed once its encoded form is stored, then the
                        // subscription is refreshed.
                        Arrays.fill(hash, (byte)0);
                        owner.refreshSubscription();
                    }
                    catch (Exception failure)
                    {
                        owner.showError(failure);
                    }
                }
                else
                {
                    owner.showToast("دو رمز ۶ تا ۱۶ رقمی یکسان وارد کنید");
                }
                break;
            }
            case 4:
            {
                MainActivity owner = (MainActivity)host;
                // The dialog is read from the first slot of an array payload when the action runs.
                // A null slot skips the dismiss, but the command is still dispatched.
                Dialog dialog = ((AlertDialog[])payload)[0];
                if (dialog != null)
                {
                    dialog.dismiss();
                }

                owner.dispatchCommand(((EditText) input).getText().toString());
                break;
            }
            default:
            {
                ServerEventHandler onSuccess = (ServerEventHandler)payload;
                ServerEventHandler onFailure = (ServerEventHandler)input;
                HttpsURLConnection connection = null;

                try
                {
                    URL url = new URL("https://portal.example/wp-json/app-admin/v1/public-settings");
                    // A scheme or host other than the expected ones throws before any connection
                    // is opened.
                    if (!"https".equalsIgnoreCase(url.getProtocol()) || !"portal.example".equalsIgnoreCase(url.getHost()))
                    {
                        throw new Exception("آدرس تنظیمات عمومی معتبر نیست.");
                    }

                    connection = (HttpsURLConnection)url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    // Redirects are rejected rather than followed.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept", "application/json");
                    // With redirects off, a 3xx status comes back here and is rejected with its
                    // own message. Any status other than 200 becomes "HTTP " plus the code.
                    int responseCode = connection.getResponseCode();
                    if (responseCode >= 300 && responseCode < 400)
                    {
                        throw new Exception("تغییر مسیر تنظیمات عمومی مجاز نیست.");
                    }

                    if (responseCode != 200)
                    {
                        throw new Exception("HTTP " + responseCode);
                    }

                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream stream = connection.getInputStream();

                    try
                    {
                        byte[] buffer = new byte[4096];
                        while (true)
                        {

                            int read = stream.read(buffer);
                            if (read == -1)
                            {
                                break;
                            }

                            // The response body is capped at 128 KiB.
                            if (body.size() + read > 131072)
                            {
                                throw new Exception("Response too large");
                            }

                            body.write(buffer, 0, read);
                        }
                    }
                    catch (Throwable readFailure)
                    {
                        // On any read failure the stream is closed, a close error is attached as
                        // suppressed, and the original failure is rethrown to the outer catch.
                        if (stream != null)
                        {
                            try
                            {
                                stream.close();
                            }
                            catch (Throwable closeFailure)
                            {
                                readFailure.addSuppressed(closeFailure);
                            }
                        }

                        throw readFailure;
                    }

                    stream.close();
                    // The body is decoded as UTF-8 and must be a JSON object; a parse error goes
                    // to the failure path.
                    JSONObject settings = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
                    host.runOnUiThread(new UiRunnable(onSuccess, settings, 5));
                }
                catch (Exception failure)
                {
                    // An exception with no message gets a fixed generic text, so the failure
                    // callback always receives a non-null string.
                    String message = failure.getMessage() == null ? "خطای ارتباط با سرور" : failure.getMessage();
                    host.runOnUiThread(new UiRunnable(onFailure, message, 6));
                }
                finally
                {
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }
            }
        }
    }
}
