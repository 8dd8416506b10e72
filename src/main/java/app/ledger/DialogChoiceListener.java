/*
 * Handles a dialog list click by kind, and data, extra and context are cast differently for each
 * kind. Kind 0 saves the chosen print template for an invoice. Kind 1 copies a picked team's name
 * into a field and its id into a one-slot array. Kind 2 closes a dialog and opens the invoice or
 * purchase screen according to a spinner. Other kinds navigate to a screen.
 */
package app.ledger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/** Dialog list option selection. */
public final class DialogChoiceListener implements DialogInterface.OnClickListener { public final int kind; public final Object data, extra, context;
  public DialogChoiceListener(Object data, Object extra, Object context, int kind) {
    this.kind = kind;
    this.data = data;
    this.extra = extra;
    this.context = context;
  }
@Override public final void onClick(DialogInterface dialog, int which){switch(kind){
 case 0: { JSONObject fact = (JSONObject) extra;
    String[] templates = (String[]) context;
    MainActivity activity = (MainActivity) data;
    // The dialog is dismissed only after saveEntry returns. If saveEntry throws, the error is
    // shown and the dialog stays open.
    try{activity.saveEntry("تغییر قالب این فاکتور",new PrintTemplateStep(activity,fact,templates,which));dialog.dismiss();}
    catch (Exception e) {activity.showError(e); } return; }
 case 1: {
    JSONObject team = ((ArrayList<JSONObject>) data).get(which);
    String name=team.optString("name");((EditText) extra).setText(name);
    // The caller's one-slot array receives the id, and a team without an id stores an empty
    // string.
    String id=team.optString("id","");((String[]) context)[0]=id;  return; }
 case 2: {
    MainActivity activity = (MainActivity) data;
    ((AlertDialog[]) extra)[0].dismiss();  if (((Spinner) context).getSelectedItemPosition() == 0) { activity.showScreen(3); activity.buildInvoiceScreen(); } else { activity.showScreen(4); activity.showPurchaseForm(); } return; }
   default: {
    MainActivity activity = (MainActivity) data;
    // Indexes below screens.length map straight to screen numbers. Later indexes read a module id
    // from context at which - 6 and then open screen 9; for example, which 7 uses context[1].
    int[] screens = (int[]) extra; if (which < screens.length) activity.showScreen(screens[which]); else {activity.moduleId =((int[]) context)[which - 6];activity.showScreen(9);} return; } }} }
