package app.player;

import android.view.KeyEvent;
import app.ui.AppUi;
import app.ui.KeyFilter;
import app.ui.StringCallback;
import uk.syrizo.tv.LiveActivity;
import uk.syrizo.tv.SettingsActivity;

/**
 * Callback whose meaning is chosen by kind; activity and value are cast per case.
 */
public final class PinConfirmAction implements StringCallback, KeyFilter {
    public final int kind;
    public final Object activity;
    public final Object value;

    public PinConfirmAction(Object activity, Object value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onResult(String pin) {
        switch (this.kind) {
            case 9: {
                // The confirmation must repeat the new adult PIN held in value.
                SettingsActivity a = (SettingsActivity) activity;
                if (value.equals(pin)) {
                    a.settings.putPref("parent_pin", pin);
                    AppUi.showToast(a, "Adult PIN changed.");
                } else {
                    AppUi.showToast(a, "The PINs did not match. The adult PIN was not changed.");
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final boolean onKey(int keyCode) {
        switch (this.kind) {
            case 7:
                // A live channel row: D-pad left jumps back to the selected row of the category list.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    AppUi.scrollToSelected(((LiveActivity) activity).categoryList);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
