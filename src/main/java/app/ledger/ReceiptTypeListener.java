/*
 * Switches the receipt form between text and image modes whenever the radio group's selection
 * changes. The text field shows only when the stored radio button is checked. The activity's
 * status view and the image-picker label show only in image mode.
 */
package app.ledger;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import site.raymand.nativeapp.MainActivity;

public final class ReceiptTypeListener implements RadioGroup.OnCheckedChangeListener
{
    public final MainActivity activity;
    public final RadioButton radioButton;
    public final EditText editText;
    public final LinearLayout container;

    public ReceiptTypeListener(MainActivity activity, RadioButton radioButton, EditText editText, LinearLayout container)
    {
        this.activity = activity;
        this.radioButton = radioButton;
        this.editText = editText;
        this.container = container;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Visibility 0 is VISIBLE and 8 is GONE, so each view is removed from the layout in the
        // other mode.
        boolean isText = checkedId == this.radioButton.getId();
        this.editText.setVisibility(isText ? 0 : 8);
        this.activity.statusView.setVisibility(isText ? 8 : 0);

        // Hide the image-picker label while the text receipt option is selected.
        for (int index = 0; index < this.container.getChildCount(); ++index)
        {
            View child = this.container.getChildAt(index);
            // Children are matched by their exact label text, so renaming that label would stop it
            // being toggled.
            if (child instanceof TextView && "انتخاب تصویر رسید".contentEquals(((TextView)child).getText()))
            {
                child.setVisibility(isText ? 8 : 0);
            }
        }
    }
}
