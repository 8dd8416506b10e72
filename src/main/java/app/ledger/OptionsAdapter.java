package app.ledger;

import java.util.ArrayList;

import org.json.JSONArray;

import site.raymand.nativeapp.MainActivity;

/** The state of one product pick: the invoice row at position, its chosen product indexes and the row labels. */
public final class OptionsAdapter {
    public final MainActivity activity;
    public final ArrayList selections;
    public final int position;
    public final ArrayList views;
    public final JSONArray options;

    public OptionsAdapter(MainActivity activity, ArrayList selections, int position, ArrayList views, JSONArray options) {
        this.activity = activity;
        this.selections = selections;
        this.position = position;
        this.views = views;
        this.options = options;
    }
}
