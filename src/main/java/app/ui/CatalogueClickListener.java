/*
 * Click handler for catalogue screen buttons, its action picked by value: 0 shows a loading screen
 * and reloads titles, 1 closes the activity, and any other value advances the sort order and
 * refreshes the list.
 */
package app.ui;

import android.view.View;

import uk.syrizo.tv.CatalogueActivity;

public final class CatalogueClickListener implements View.OnClickListener {
    public final int value;
    public final CatalogueActivity activity;

    public CatalogueClickListener(CatalogueActivity activity, int value) {
        this.value = value;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (value) {
            case 0:
                // The loading screen replaces the content first, so it is in place when loadTitles
                // starts.
                activity.setContentView(AppUi.createLoadingScreen(activity, "LIBRARY", activity.screenTitle, "Loading categories and titles\u2026"));
                activity.loadTitles();
                return;
            case 1:
                activity.finish();
                return;
            default:
                // Cycle through the three sort orders
                int sortMode = (activity.sortMode + 1) % 3;
                // The new mode is stored before refreshTitles, which runs after it; mode 2 wraps
                // to 0 and the button reads Newest first.
                activity.sortMode = sortMode;
                activity.sortButton.setText(sortMode == 0 ? "Newest first" : sortMode == 1 ? "A \u2013 Z" : "Z \u2013 A");
                AppUi.setButtonIcon(activity, activity.sortButton, 18, AppUi.iconColor);
                activity.refreshTitles();
                return;
        }
    }
}
