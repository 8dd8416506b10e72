/*
 * Handles a tap on one option in a picker dialog. It records the chosen option index at the owning
 * adapter's current position and shows that product's description in the row's view. It then
 * closes the dialog, which it reaches through a one-element array so the dialog can be set after
 * this listener is built.
 */
package app.ledger;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;

import site.raymand.nativeapp.MainActivity;

public final class ChoiceClickListener implements View.OnClickListener {
  public final OptionsAdapter owner;
  public final int choice;
  public final AlertDialog[] dialogHolder;

  public ChoiceClickListener(OptionsAdapter owner, int choice, AlertDialog[] dialogHolder) {
    this.owner = owner;
    this.choice = choice;
    this.dialogHolder = dialogHolder;
  }

  @Override
  public final void onClick(View view) {
    OptionsAdapter owner = this.owner;
    MainActivity activity = owner.activity;
    int selected = choice;
    activity.getClass();
    int cartPosition = owner.position;
    Integer selectedChoice = selected;
    JSONArray options = owner.options;
    owner.selections.set(cartPosition, selectedChoice);
    ((TextView) owner.views.get(cartPosition)).setText(activity.describeProduct(options.optJSONObject(selected)));
    dialogHolder[0].dismiss();
  }
}
