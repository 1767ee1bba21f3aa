/*
 * Turns the answers of settings dialogs into stored preferences and next steps, with mode choosing
 * the meaning. In onValue, mode 0 is the live format, 2 is the player and any other mode is home
 * adverts. In onResult, mode 1 checks the current adult PIN and any other mode confirms a new one.
 * The PIN change runs as a chain: mode 1 opens a dialog answered by mode 4, which opens a confirm
 * dialog answered by PinConfirmAction.
 */
package app.ui;

import app.player.PinConfirmAction;
import uk.syrizo.tv.SettingsActivity;

/** The result callbacks SettingsActivity passes to AppUi.showPinDialog/showChoiceDialog. */
public final class SettingsCallbacks implements StringCallback, IntCallback {
    public final SettingsActivity activity;
    public final int mode;

    public SettingsCallbacks(SettingsActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onValue(int index) {
        switch (mode) {
            case 0: {
                final SettingsActivity a = activity;
                // Index 1 stores m3u8 and any other index stores ts, matching the order of the
                // format list shown in SettingsClickHandler.
                a.settings.putPref("live_format", index == 1 ? "m3u8" : "ts");
                a.buildUi();
                break;
            }
            case 2: {
                final SettingsActivity a = activity;
                a.settings.putPref("player", index == 1 ? "external" : "internal");
                a.buildUi();
                break;
            }
            default: {
                final SettingsActivity a = activity;
                // Index 1 stores an empty string, the Follow panel entry, and indexes 2 to 6 store
                // named modes; index 0 or anything out of range stores glass. SettingsClickHandler
                // maps the stored value back to the same index when it opens the dialog.
                a.settings.putPref("ad_mode_override", index == 1 ? ""
                        : index == 2 ? "new"
                        : index == 3 ? "popular"
                        : index == 4 ? "trending"
                        : index == 5 ? "indian"
                        : index == 6 ? "kids" : "glass");
                a.buildUi();
                break;
            }
        }
    }

    @Override
    public void onResult(String value) {
        switch (mode) {
            case 1: {
                final SettingsActivity a = activity;
                // The entry is compared with parentPin; only a match leads on to choosing a new
                // PIN, otherwise a toast reports the error and the chain stops.
                if (a.settings.parentPin().equals(value)) {
                    AppUi.showPinDialog(a, "Set a new adult PIN",
                            "Choose a new four-digit PIN. Adult protection cannot be disabled.",
                            "Continue", 4, new SettingsCallbacks(a, 4));
                } else {
                    AppUi.showToast(a, "Incorrect PIN.");
                }
                break;
            }
            default: {
                final SettingsActivity a = activity;
                // Reached with mode 4: value is the first entry of the new PIN, and it is handed
                // to PinConfirmAction along with the confirm dialog.
                AppUi.showPinDialog(a, "Confirm adult PIN",
                        "Enter the same four digits again.", "Save", 4,
                        new PinConfirmAction(a, value, 9));
                break;
            }
        }
    }
}
