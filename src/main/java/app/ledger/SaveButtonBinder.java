package app.ledger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.HashMap;

import site.raymand.nativeapp.MainActivity;

/** Binds the save handler to the positive button once the alert dialog is displayed. */
public final class SaveButtonBinder implements DialogInterface.OnShowListener { public final MoneyMath.ConverterUnit callback;
  public final LevelInfo def;
  public final String title;
  public final AlertDialog dialog;
  public final MainActivity activity;
  public final HashMap inputs;
  public final BarcodeHandler treeRefresher;

  public SaveButtonBinder(
      MoneyMath.ConverterUnit callback,
      BarcodeHandler treeRefresher,
      LevelInfo def,
      AlertDialog dialog,
      String title,
      HashMap inputs,
      MainActivity activity) {
    this.dialog = dialog;
    this.def = def;
    this.inputs = inputs;
    this.callback = callback;
    this.title = title;
    this.activity = activity;
    this.treeRefresher = treeRefresher;
  }

  @Override
  public final void onShow(DialogInterface shownDialog) {
    View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(
            new SaveLedgerClickListener(
                callback, treeRefresher, def, dialog, title, inputs, activity));}

}
