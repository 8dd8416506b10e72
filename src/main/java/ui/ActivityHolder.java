package ui;

import android.app.Activity;

/** Holds the activity that DialogClickHandler's default kind closes. */
public final class ActivityHolder {
    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
