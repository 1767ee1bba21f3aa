package app.player;

import android.view.KeyEvent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import app.ui.AppUi;
import app.ui.CategoryItem;
import app.ui.KeyFilter;
import app.ui.IntCallback;
import app.ui.LabelValue;
import app.ui.StringCallback;
import app.ui.ThemePalette;

import uk.syrizo.tv.CatalogueActivity;
import uk.syrizo.tv.LiveActivity;
import uk.syrizo.tv.SettingsActivity;

/**
 * Callback whose meaning is chosen by kind; activity and value are cast per case.
 */
public final class PinCallback implements IntCallback, StringCallback, KeyFilter {
    public final int kind;
    public final Object activity;
    public final Object value;
    /** Kind 3: the theme in use when the picker opened. */
    public final ThemePalette current;

    public PinCallback(Object activity, Object value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
        this.current = null;
    }

    /** Kind 3: the theme picker; value holds the offered themes. */
    public PinCallback(SettingsActivity activity, ThemePalette[] themes, ThemePalette current) {
        this.kind = 3;
        this.activity = activity;
        this.value = themes;
        this.current = current;
    }

    @Override
    public final void onValue(int index) {
        switch (this.kind) {
            case 3: {
                // The picked theme is saved and applied at once; picking the current one changes
                // nothing.
                SettingsActivity a = (SettingsActivity) activity;
                ThemePalette picked = ((ThemePalette[]) value)[index];
                if (picked.id.equals(current.id)) return;
                a.settings.putPref("theme", picked.id);
                AppUi.applyThemeFrom(picked);
                a.getWindow().setBackgroundDrawable(new ColorDrawable(AppUi.backgroundColor));
                AppUi.applySystemBarColors(a);
                a.buildUi();
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final void onResult(String pin) {
        switch (this.kind) {
            case 5: {
                // The catalogue's adult category: the right PIN unlocks it for this screen and
                // opens it.
                CatalogueActivity a = (CatalogueActivity) activity;
                LabelValue item = (LabelValue) value;
                if (!a.store.parentPin().equals(pin)) {
                    AppUi.showToast(a, "Incorrect PIN.");
                    return;
                }
                a.unlockedCategoryIds.add(item.value);
                a.reloadCounts();
                a.categoryAdapter.notifyDataSetChanged();
                a.selectCategory(item);
                return;
            }
            case 6: {
                // The same for a live category.
                LiveActivity a = (LiveActivity) activity;
                CategoryItem item = (CategoryItem) value;
                if (!a.appStore.parentPin().equals(pin)) {
                    AppUi.showToast(a, "Incorrect PIN.");
                    return;
                }
                a.unlockedCategoryIds.add(item.id);
                a.selectCategory(item.id);
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final boolean onKey(int keyCode) {
        switch (this.kind) {
            case 4: {
                // D-pad left on a title card in the grid's first column goes back to the selected
                // category.
                CatalogueActivity a = (CatalogueActivity) activity;
                int position = a.titleList.getChildAdapterPosition((View) value);
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT || position < 0 || position % Math.max(1, a.columnCount) != 0) return false;
                AppUi.scrollToSelected(a.categoryList);
                return true;
            }
            default:
                return false;
        }
    }
}
