/*
 * Reacts to text changes for three targets chosen by mode: the catalogue search box, a clear
 * button visible only while its field has text, and the live channel search box. Only
 * onTextChanged does any work; the other two TextWatcher callbacks are empty. target must be the
 * type its mode expects, or the cast fails on the first change.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.util.Locale;

import uk.syrizo.tv.CatalogueActivity;
import uk.syrizo.tv.LiveActivity;

/**
 * TextWatcher for the CatalogueActivity and LiveActivity search boxes and for showing
 * a clear button only while there is text.
 */
public final class TextChangeHandler implements TextWatcher {
    public final KeyEvent.Callback target;
    public final int mode;

    public TextChangeHandler(KeyEvent.Callback target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable edit) {}

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        switch (mode) {
            case 0: {
                CatalogueActivity a = (CatalogueActivity) target;
                // Skipped while the flag is set, so text set by CatalogueActivity itself does not
                // start a search.
                if (a.ignoreSearchChange) return;
                // The query is trimmed and lowercased with Locale.ROOT, so matching does not
                // depend on the device language; "  News " becomes "news".
                a.searchQuery = text.toString().trim()
                        .toLowerCase(Locale.ROOT);
                a.refreshTitles();
                ScrollableRecycler list = a.titleList;
                if (list != null) {
                    // After the refresh, the selection is cleared and the list returns to the top,
                    // since the old position may not exist among the filtered titles.
                    list.selectedIndex = -1;
                    list.scrollToPosition(0);
                }
                break;
            }
            case 1: {
                Button button = (Button) target;
                // GONE rather than INVISIBLE, so the hidden button takes no space.
                button.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
                break;
            }
            default: {
                LiveActivity a = (LiveActivity) target;
                // Uses the same guard and query normalisation as the catalogue case, but here the
                // list is scrolled to the selected channel instead of reset.
                if (a.suppressSearchCallback) return;
                a.searchQuery = text.toString().trim()
                        .toLowerCase(Locale.ROOT);
                a.refreshChannelList();
                a.scrollToSelected();
                break;
            }
        }
    }
}
