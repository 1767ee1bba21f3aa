/*
 * Lets the user choose which categories of live, movie and series content are shown. onCreate
 * builds a header with a back button and a row of three equal panels, one per type. A panel is
 * filled by buildGroupSection straight from cached categories; otherwise it shows a loading card,
 * and a UiTask2 is queued on the background executor with that type, the active playlist and the
 * panel. Each category becomes a checkbox that is ticked when the store does not mark it hidden,
 * and PreferenceToggleListener receives the type and category id on every toggle.
 */
package uk.syrizo.tv;

import app.player2.UiTask2;

import app.ui.ActionClickListener2;
import app.ui.AppUi;
import app.ui.BaseActivity;
import app.ui.Background;
import app.ui.PlaylistStore;
import app.ui.PreferenceToggleListener;
import app.ui.SettlingScrollView;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CategorySettingsActivity extends BaseActivity {
    public PlaylistStore settings;
    public LinearLayout groupRow;

    /**
     * Clears the panel first, so it can be rebuilt over a loading card. Any type other than series
     * or movie is headed Live.
     */
    public final void buildGroupSection(LinearLayout groupLayout, String typeKey, JSONArray categoryArray) {
        groupLayout.removeAllViews();
        String typeName = "series".equals(typeKey) ? "Shows" : "movie".equals(typeKey) ? "Movies" : "Live";
        TextView headingView = AppUi.createTitleText(this, typeName, 20);
        groupLayout.addView(headingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 48)));

        ScrollView scrollView = new SettlingScrollView(this);
        LinearLayout itemLayout = AppUi.createCardLayout(this);
        
        for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject catItem = categoryArray.optJSONObject(i);
            if (catItem == null) continue;
            String catId = catItem.optString("category_id");
            String catName = catItem.optString("category_name");
            
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(catName);
            checkBox.setTextColor(ColorStateList.valueOf(AppUi.textColor));
            checkBox.setTextSize(14.0f);
            checkBox.setGravity(Gravity.CENTER_VERTICAL);
            checkBox.setPadding(AppUi.dpToPx(this, 12), 0, AppUi.dpToPx(this, 12), 0);
            checkBox.setBackground(AppUi.makeFocusBackground(this, false));
            // Ticked means visible: the box reflects the inverse of the stored hidden state.
            checkBox.setChecked(!settings.isHidden(typeKey, catId));
            
            // State lists match in order, and the empty state set matches anything, so the checked
            // entry must come first. Checked boxes tint with colorSurface and unchecked ones with
            // textSecondaryColor.
            int[][] states = { new int[]{android.R.attr.state_checked}, new int[0] };
            int[] colors = { AppUi.colorSurface, AppUi.textSecondaryColor };
            checkBox.setButtonTintList(new ColorStateList(states, colors));
            checkBox.setOnCheckedChangeListener(new PreferenceToggleListener(this, typeKey, catId));
            AppUi.addRowWithDivider(this, itemLayout, checkBox, 52);
        }
        
        scrollView.addView(itemLayout);
        groupLayout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Focus is requested after every section is built, including sections filled later from
        // the loading path.
        AppUi.requestFocusDeferred(getWindow().getDecorView());
    }

    public static final int defaultFlag = 0;

    @Override
    public final void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        settings = PlaylistStore.getInstance(this);
        
        ViewGroup rootScreen = AppUi.createHeroScreen(this, "ORGANISE", "Category visibility");

        ViewGroup headerRow = AppUi.createHorizontalLayout(this);
        headerRow.addView(AppUi.createLabel(this, "Hidden groups disappear from their library until you show them again.", 14.0f, AppUi.textSecondaryColor), new LinearLayout.LayoutParams(0, AppUi.dpToPx(this, 55), 1.0f));
        View backButton = AppUi.createIconButton(this, 20, "Settings", false);
        // defaultFlag is the mode value handed to ActionClickListener2 for the back button.
        backButton.setOnClickListener(new ActionClickListener2(defaultFlag, this));
        headerRow.addView(backButton, new LinearLayout.LayoutParams(AppUi.dpToPx(this, 145), AppUi.dpToPx(this, 50)));
        rootScreen.addView(headerRow, AppUi.buildRowParams(this));

        groupRow = AppUi.createHorizontalLayout(this);
        rootScreen.addView(groupRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(rootScreen);

        String[] typeKeys = {"live", "movie", "series"};
        for (int j = 0; j < typeKeys.length; j++) {
            String activeType = typeKeys[j];
            LinearLayout sectionBox = AppUi.createVerticalLayout(this);
            sectionBox.setPadding(AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18));
            sectionBox.setBackground(AppUi.panelDrawable(this));
            
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            // Only panels after the first get a 12dp start margin, leaving gaps between panels but
            // none before the first.
            if (groupRow.getChildCount() > 0) boxParams.setMarginStart(AppUi.dpToPx(this, 12));
            groupRow.addView(sectionBox, boxParams);
            
            JSONArray cachedData = settings.getCachedCategories(activeType);
            if (cachedData != null) {
                buildGroupSection(sectionBox, activeType, cachedData);
            } else {
                LinearLayout infoCard = AppUi.createInfoCard(this, "Loading groups…");
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 135));
                cardParams.setMargins(0, AppUi.dpToPx(this, 10), 0, 0);
                sectionBox.addView(infoCard, cardParams);
                // No cached categories: the panel keeps its loading card, and a UiTask2 with mode
                // 2 is queued on the background executor with the type, active playlist and panel.
                Background.executor.execute(new UiTask2(this, activeType, settings.activePlaylist, sectionBox, 2));
            }
        }
    }
}
