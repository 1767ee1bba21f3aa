/*
 * Provides an ArrayAdapter<String> whose collapsed view and drop-down rows both come from
 * buildItemView, which reuses the recycled view when it is a TextView. The collapsed view is plain
 * text on a transparent background. Drop-down rows get a minimum height of 50 dp and a background
 * that changes with their state. Which row counts as selected is read from the spinner each time a
 * row is built, so a reopened list marks the latest choice.
 */
package app.ui;

import android.view.Gravity;

/** Spinner adapter whose drop-down marks the selected entry with a check mark and a highlight. */
public final class CheckableSpinnerAdapter extends android.widget.ArrayAdapter<String> {
    /**
     * Used to create the views and to convert dp to pixels. It is separate from the context handed
     * to ArrayAdapter.
     */
    public final android.content.Context viewContext;
    public final android.widget.Spinner spinner;

    public CheckableSpinnerAdapter(android.content.Context context, java.util.ArrayList<String> items, android.content.Context viewContext,
                                   android.widget.Spinner spinner) {
        // getView and getDropDownView both build their own TextView, so these overrides never
        // inflate the layout given here.
        super(context, android.R.layout.simple_spinner_item, items);
        this.viewContext = viewContext;
        this.spinner = spinner;
    }

    @Override
    public android.view.View getView(int position, android.view.View convert, android.view.ViewGroup parent) {
        return buildItemView(position, convert, false);
    }

    @Override
    public android.view.View getDropDownView(int position, android.view.View convert, android.view.ViewGroup parent) {
        android.widget.TextView view = buildItemView(position, convert, true);
        view.setMinHeight(AppUi.dpToPx(this.viewContext, 50.0F));
        return view;
    }

    public android.widget.TextView buildItemView(int position, android.view.View convert, boolean dropdown) {
        android.widget.TextView view = convert instanceof android.widget.TextView
                ? (android.widget.TextView) convert
                : new android.widget.TextView(this.viewContext);
        // Only drop-down rows can be marked. For example, when the spinner's selection is 2, row 2
        // reads "✓  " plus its item and uses the icon colour, while the collapsed view stays
        // plain.
        boolean selected = dropdown && position == this.spinner.getSelectedItemPosition();
        view.setText(selected ? "✓  " + (CharSequence) getItem(position) : (CharSequence) getItem(position));
        view.setTextSize(15.0F);
        view.setTextColor(selected ? AppUi.iconColor : AppUi.textColor);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(AppUi.dpToPx(this.viewContext, 16.0F), 0, AppUi.dpToPx(this.viewContext, 16.0F), 0);
        view.setSingleLine(true);
        android.graphics.drawable.Drawable background;
        if (dropdown) {
            // A StateListDrawable uses the first state set that matches, in the order added. So
            // pressed wins over selected and focused, and the empty set added last is the resting
            // fallback.
            android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, AppUi.buildRoundedBackground(12.0F,
                    AppUi.secondaryColor, AppUi.iconColor, this.viewContext));
            states.addState(new int[]{android.R.attr.state_selected}, AppUi.buildBorderedBackground(12.0F,
                    AppUi.secondaryColor, AppUi.colorSurfaceAlt, this.viewContext));
            states.addState(new int[]{android.R.attr.state_focused}, AppUi.buildBorderedBackground(12.0F,
                    AppUi.secondaryColor, AppUi.colorSurfaceAlt, this.viewContext));
            android.graphics.drawable.Drawable resting;
            if (selected) {
                if (AppUi.isTelevision) {
                    // On television devices the selected resting row uses RoundedBlurDrawable
                    // instead of the rounded accent background.
                    resting = new RoundedBlurDrawable(12.0F, 2, this.viewContext);
                } else {
                    resting = AppUi.buildRoundedBackground(12.0F,
                            AppUi.secondaryColor, AppUi.accentColorAlt, this.viewContext);
                }
            } else {
                resting = AppUi.buildRaisedBackground(12.0F, AppUi.panelColorEnd, this.viewContext);
            }
            states.addState(new int[0], resting);
            background = states;
        } else {
            // ColorDrawable(0) is fully transparent, so the collapsed view shows whatever is
            // behind it.
            background = new android.graphics.drawable.ColorDrawable(0);
        }
        view.setBackground(background);
        return view;
    }
}
