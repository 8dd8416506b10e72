package app.ledger;

import android.widget.LinearLayout;

import site.raymand.nativeapp.MainActivity;

/** Loads the next page of the admin's user search into the same list. */
public final class NextPageAction implements Runnable {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final String query;
    public final int page;

    public NextPageAction(MainActivity activity, LinearLayout layout, String query, int page) {
        this.activity = activity;
        this.layout = layout;
        this.query = query;
        this.page = page;
    }

    @Override
    public final void run() {
        activity.loadUsers(layout, query, page + 1);
    }
}
