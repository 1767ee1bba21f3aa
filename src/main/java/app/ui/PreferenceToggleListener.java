/*
 * Keeps a string set in SharedPreferences of the entries the user switched off for one category:
 * unchecking adds the entry and checking removes it. The set is stored under a key scoped by the
 * category, so each category has its own hidden list.
 */
package app.ui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import uk.syrizo.tv.CategorySettingsActivity;

/** Hides a category entry when its switch is turned off and shows it again when turned on. */
public final class PreferenceToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final CategorySettingsActivity activity;
    public final String prefKey;
    public final String value;

    public PreferenceToggleListener(CategorySettingsActivity activity, String prefKey, String value) {
        this.activity = activity;
        this.prefKey = prefKey;
        this.value = value;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        PlaylistStore playlistStore = activity.settings;
        String category = prefKey;
        String scoped = playlistStore.scopedKey("hidden", category);
        SharedPreferences prefs = playlistStore.prefs;
        // The stored set is copied before editing, because SharedPreferences does not allow
        // changing the instance it returns; an absent key gives an empty set.
        Set<String> old = prefs.getStringSet(scoped, Collections.emptySet());
        HashSet<String> updated = new HashSet<>(old);
        String entry = value;
        // Because this is a HashSet, adding an entry already hidden or removing one not hidden
        // leaves the set unchanged.
        if (!isChecked) {
            updated.add(entry);
        } else {
            updated.remove(entry);
        }
        // apply writes asynchronously, so the call returns before the change reaches disk.
        prefs.edit().putStringSet(scoped, updated).apply();
    }
}
