/*
 * Once the dialog is shown, sets its positive button's click handler to a SaveLedgerClickListener.
 * That listener gets the same store, refresher, definition, dialog, record id and input map.
 */
package app.ledger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.HashMap;

import site.raymand.nativeapp.MainActivity;

/** Binds the save handler to the positive button once the alert dialog is displayed. */
public final class SaveButtonBinder implements DialogInterface.OnShowListener { public final MoneyMath.ConverterUnit store;
  public final LevelInfo def;
  public final String recordId;
  public final AlertDialog dialog;
  public final MainActivity activity;
  public final HashMap inputs;
  public final BarcodeHandler treeRefresher;

  public SaveButtonBinder(
      MoneyMath.ConverterUnit store,
      BarcodeHandler treeRefresher,
      LevelInfo def,
      AlertDialog dialog,
      String recordId,
      HashMap inputs,
      MainActivity activity) {
    this.dialog = dialog;
    this.def = def;
    this.inputs = inputs;
    this.store = store;
    this.recordId = recordId;
    this.activity = activity;
    this.treeRefresher = treeRefresher;
  }

  @Override
  public final void onShow(DialogInterface shownDialog) {
    // AlertDialog buttons can be fetched only after the dialog is shown, hence onShow. A listener
    // set on the button replaces the default one that dismisses the dialog.
    View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(
            new SaveLedgerClickListener(
                store, treeRefresher, def, dialog, recordId, inputs, activity));}

}
