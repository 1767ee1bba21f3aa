/*
 * Dialog click handler whose action code picks both the effect and the type target is cast to.
 * Action 0 calls finishAffinity on a BaseActivity, 1 clears viewing history from a
 * SettingsActivity's preferences, and any other code sets an AtomicBoolean to true.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

import uk.syrizo.tv.SettingsActivity;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogClickListener2(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                ((BaseActivity) this.target).finishAffinity();
                return;
            case 1:
                SettingsActivity settingsActivity = (SettingsActivity) this.target;
                SharedPreferences.Editor edit = settingsActivity.settings.prefs.edit();
                // Removals are staged in the editor, so iterating getAll's keys is unaffected;
                // apply then writes every resume_, recent_ and watched_ removal together.
                for (String str : settingsActivity.settings.prefs.getAll().keySet()) {
                    if (str.startsWith("resume_") || str.startsWith("recent_") || str.startsWith("watched_")) {
                        edit.remove(str);
                    }
                }
                edit.apply();
                AppUi.showToast(settingsActivity, "Viewing history cleared.");
                return;
            default:
                ((AtomicBoolean) this.target).set(true);
                return;
        }
    }
}
