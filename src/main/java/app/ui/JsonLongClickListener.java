package app.ui;

import android.view.View;

import org.json.JSONObject;

import uk.syrizo.tv.LiveActivity;

/** Long press on an item hands its JSON to the activity. */
public final class JsonLongClickListener implements View.OnLongClickListener {
    public final JSONObject item;
    public final LiveActivity activity;
    public JsonLongClickListener(LiveActivity activity, JSONObject item) {
        this.activity = activity; this.item = item;
    }
    @Override
public boolean onLongClick(View v) {
    // The long press is always consumed, so no click or other long-press handling follows it.
    activity.toggleFavourite(item);
    return true;
}
}
