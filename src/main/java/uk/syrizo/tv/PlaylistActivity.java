/*
 * Builds and runs the screen that lists saved playlist accounts and the dialog that adds or edits
 * one. onCreate takes the shared PlaylistStore, and buildContent lays out an intro panel beside or
 * above a scrolling list, which refreshPlaylists then fills with one card per account.
 * showPlaylistDialog merges remote or cached connection settings with direct-portal and existing
 * addresses into one connection list, then hands that list and the form fields to the save, remove
 * and portal listeners. Several public fields are one-shot flags or pending values that other code
 * sets before a rebuild or dialog and that these methods read and then clear.
 */
package uk.syrizo.tv;

import app.player.UiRunnable;

import text.NumberedNames;

import app.ui.AppUi;
import app.ui.Account;
import app.ui.BaseActivity;
import app.ui.CheckableSpinnerAdapter;
import app.ui.ClickAction;
import app.ui.DismissClickListener;
import app.ui.PlaylistClickListener;
import app.ui.PlaylistSaveListener;
import app.ui.PlaylistStore;
import app.ui.ActionClickListener;
import app.ui.PortalClickListener;
import app.ui.ViewClickListener;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaylistActivity extends BaseActivity {

    /**
     * Created in buildContent; focused once after the build when focusAddButton is set.
     */
    public Button addButton;
    /**
     * List panel inside the scroll view; refreshPlaylists empties and rebuilds it, so it must be
     * created by buildContent first.
     */
    public LinearLayout playlistContainer;
    /**
     * Must be assigned in onCreate before buildContent, because refreshPlaylists and suggestName
     * read it during the first build.
     */
    public PlaylistStore repository;
    /**
     * One-shot flag: buildContent clears it as soon as it schedules the focus request on the add
     * button.
     */
    public boolean focusAddButton;
    /**
     * Open button of the account whose id matches pendingOpenId; reset to null at the start of
     * every refreshPlaylists.
     */
    public Button connectedButton;
    /**
     * Account id whose open button should get follow-up handling after the next list rebuild;
     * cleared once that button is found.
     */
    public String pendingOpenId;
    /**
     * Values carried into the next add dialog; they are applied only when pendingUsername is
     * non-null, and all three are cleared whenever the dialog is built.
     */
    public String pendingName;
    public String pendingUsername;
    public String pendingPassword;
    /**
     * Set by showPlaylistDialog from the screen height and read by addFormRow, so it has to be
     * updated before any form row is added.
     */
    public boolean compact;
    public LinearLayout profileRows;
    /**
     * One-shot request to open the add dialog in direct-portal mode; showPlaylistDialog copies it
     * and resets it to false at once.
     */
    public boolean addingDirect;

    /**
     * Applies the shared button look, the text color and 8 dp of horizontal padding, and leaves
     * vertical padding at zero.
     */
    public final void styleButton(Button button, int background) {
        AppUi.setButtonStyle(this, button, background);
        button.setTextColor(AppUi.textColor);
        button.setPadding(AppUi.dpToPx(this, 8), 0, AppUi.dpToPx(this, 8), 0);
    }

    public final void showPlaylistDialog(Account existing) {
        // Below 520 dp of screen height the form uses smaller text, rows and margins.
        compact = getResources().getConfiguration().screenHeightDp < 520;
        LinearLayout form = AppUi.createVerticalLayout(this);
        boolean directAdd = addingDirect;
        // Reset here so that a later call for a normal add doesn't inherit direct mode.
        addingDirect = false;

        // Connections come from the remote configuration unless it is missing or marks a
        // direct portal; then the cached configuration is used.
        List<JSONObject> connections = new ArrayList<>();
        JSONObject remote = repository.settings;
        // The settings object is used only when it exists and direct_portal is false; otherwise
        // the cached panel configuration is read, and if that is null too the list stays empty.
        JSONObject config = remote != null && !remote.optBoolean("direct_portal")
                ? repository.settings
                : repository.loadPanelCache();
        JSONArray configured = config == null ? null : config.optJSONArray("connections");
        if (configured != null) {
            for (int index = 0; index < configured.length(); index++) {
                JSONObject connection = configured.optJSONObject(index);
                // Non-object entries are skipped, so every element of connections is non-null,
                // which the later optString calls rely on.
                if (connection != null) {
                    connections.add(connection);
                }
            }
        }

        String directUrl;
        if (existing == null) {
            // For a new playlist the saved direct URL is offered only in direct mode or when no
            // configured connection exists; an existing panel account gets no direct entry here.
            directUrl = directAdd || connections.isEmpty()
                    ? repository.prefs.getString("direct_portal_url", "")
                    : "";
        } else if (existing.direct && existing.url != null) {
            directUrl = existing.url;
        } else {
            directUrl = "";
        }

        if (!directUrl.isEmpty()) {
            try {
                JSONObject directEntry = new JSONObject()
                        .put("id", -1)
                        .put("title", "Direct portal")
                        .put("url", directUrl)
                        .put("direct", true);
                // In direct-add mode the direct entry goes first, so the spinner's default first
                // position preselects it; in all other cases it is appended after the configured
                // connections.
                if (existing == null && directAdd) {
                    connections.add(0, directEntry);
                } else {
                    connections.add(directEntry);
                }
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }

        // Make sure the edited playlist's own address can be selected.
        if (existing != null) {
            try {
                String connectionUrl = existing.url;
                if (connectionUrl != null && !connectionUrl.isEmpty()) {
                    boolean found = false;
                    Iterator<JSONObject> iterator = connections.iterator();

                    // Scans every connection for the edited account's URL and, only after the
                    // iterator is exhausted, appends a fallback entry with id -2 if none matched.
                    // The break right after the add keeps the exhausted iterator from being used
                    // on the modified list.
                    do {
                        if (!iterator.hasNext()) {
                            if (!found) {
                                // The fallback keeps the account's direct flag, so the selection
                                // loop below can still match both URL and flag.
                                connections.add(new JSONObject().put("id", -2).put("title", existing.direct ? "Direct portal" : "Panel connection").put("url", connectionUrl).put("direct", existing.direct));
                            }
                            break;
                        }
                        if (connectionUrl.equals(iterator.next().optString("url"))) {
                            found = true;
                        }
                    } while (true);
                }
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }

        JSONArray availableConnections = new JSONArray();
        for (JSONObject connection : connections) {
            availableConnections.put(connection);
        }
        Spinner selector = null;
        // The selector is omitted only for a new playlist with zero or one connection; when
        // editing it is always created, which is what the setSelection call below depends on.
        if (existing != null || availableConnections.length() >= 2) {
            selector = new Spinner(this);
            selector.setPadding(
                    AppUi.dpToPx(this, 4), 0,
                    AppUi.dpToPx(this, 4), 0
            );
            selector.setBackground(AppUi.buildInputBackground(this));
            selector.setPopupBackgroundDrawable(AppUi.panelDrawable(this));
            ArrayList<String> sources = new ArrayList<>();

            // Titles are collected in the same order as availableConnections, and no element is
            // null, so spinner position i maps to connection i.
            for (int index = 0; index < availableConnections.length(); ++index) {
                JSONObject value = availableConnections.optJSONObject(index);
                if (value != null) {
                    sources.add(value.optString("title", "Lumen Playlist"));
                }
            }

            selector.setAdapter(
                    new CheckableSpinnerAdapter(
                            selector.getContext(),
                            sources,
                            selector.getContext(),
                            selector
                    )
            );
        }

        if (selector != null) {
            this.addFormRow(form, "Connection URL", selector, false);
        }

        EditText nameEdit = AppUi.createTextField(this, "Playlist name", false);
        EditText usernameEdit = AppUi.createTextField(this, "Username", false);
        EditText passwordEdit = AppUi.createTextField(this, "Password", true);
        // A new playlist starts with the first unused default name; the pending name below
        // overrides it only if it has non-blank text.
        nameEdit.setText(existing == null ? this.suggestName() : existing.title);
        if (existing == null && this.pendingUsername != null) {
            String savedName = this.pendingName;
            if (savedName != null && !savedName.trim().isEmpty()) {
                nameEdit.setText(this.pendingName);
            }

            usernameEdit.setText(this.pendingUsername);
            passwordEdit.setText(this.pendingPassword);
        }

        this.pendingName = null;
        this.pendingUsername = null;
        this.pendingPassword = null;
        if (existing != null) {
            usernameEdit.setText(existing.username);
            passwordEdit.setText(existing.password);

            // Selects the first connection whose URL and direct flag both equal the account's. For
            // example, a direct account with URL X matches the appended direct entry rather than a
            // panel connection with the same URL, whose direct flag reads false.
            for (int index = 0; index < availableConnections.length(); ++index) {
                JSONObject connection = availableConnections.optJSONObject(index);
                if (connection.optString("url").equals(existing.url) && connection.optBoolean("direct") == existing.direct) {
                    selector.setSelection(index);
                    break;
                }
            }
        }

        // The name row needs a top margin only when a connection row sits above it.
        this.addFormRow(form, "Playlist name", nameEdit, selector != null);
        this.addFormRow(form, "Username", usernameEdit, true);
        this.addFormRow(form, "Password", passwordEdit, true);
        // Hidden error label that is passed to the save listener and stays out of the layout until
        // shown.
        TextView message = AppUi.createLabel(this, "", this.compact ? 12.0F : 13.0F, AppUi.dangerColor);
        message.setVisibility(View.GONE);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = AppUi.dpToPx(this, this.compact ? 5 : 9);
        form.addView(message, messageParams);
        // The button row and the portal button share this height, 46 dp when compact and 52 dp
        // otherwise.
        final int rowHeight = AppUi.dpToPx(this, this.compact ? 46 : 52);
        int buttonWidth = AppUi.dpToPx(this, this.compact ? 112 : 132);
        int buttonGap = AppUi.dpToPx(this, 8);
        LinearLayout buttonRow = AppUi.createHorizontalLayout(this);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);

        Button remove = null;
        if (existing != null) {
            remove = AppUi.createTintedIconButton(this, 26, "Remove", false, AppUi.dangerColor);
            this.styleButton(remove, AppUi.dangerColor);
            remove.setContentDescription("Remove this playlist from the device");
            // The remove button exists only when editing, so it sits at the start of the row and
            // the weighted space pushes cancel and save to the end.
            buttonRow.addView(remove, new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        View space = new Space(this);
        buttonRow.addView(space, new LinearLayout.LayoutParams(0, 1, 1.0F));
        Button cancel = AppUi.createTintedIconButton(this, 20, "Cancel", false, AppUi.iconColor);
        this.styleButton(cancel, AppUi.iconColor);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        cancelParams.setMarginStart(buttonGap);
        buttonRow.addView(cancel, cancelParams);
        Button save = AppUi.createTintedIconButton(this, 33, "Save", false, AppUi.focusColor);
        this.styleButton(save, AppUi.focusColor);
        // Save needs a generated id so the password field's focus-down navigation can point at it.
        save.setId(View.generateViewId());
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        saveParams.setMarginStart(buttonGap);
        buttonRow.addView(save, saveParams);
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        buttonRowParams.topMargin = AppUi.dpToPx(this, this.compact ? 8 : 14);
        form.addView(buttonRow, buttonRowParams);
        Button portalButton = AppUi.createTintedIconButton(this, 11, "Portal connection", false, AppUi.iconColor);
        this.styleButton(portalButton, AppUi.iconColor);
        portalButton.setContentDescription("Set the addresses Lumen View may use");
        LinearLayout.LayoutParams portalButtonParams;
        portalButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        portalButtonParams.topMargin = AppUi.dpToPx(this, this.compact ? 6 : 10);
        form.addView(portalButton, portalButtonParams);
        // The title reflects the three modes: direct add, normal add, or edit.
        AlertDialog dialog = AppUi.newDialogBuilder(this).setTitle(existing == null ? (directAdd ? "Add direct playlist" : "Add playlist") : "Edit playlist").setView(form).create();
        passwordEdit.setNextFocusDownId(save.getId());
        cancel.setOnClickListener(new DismissClickListener(dialog, 1));
        if (remove != null) {
            remove.setOnClickListener(new ActionClickListener(this, existing, dialog, 0));
        }

        portalButton.setOnClickListener(new PortalClickListener(this, existing, nameEdit, usernameEdit, passwordEdit, dialog));
        // The save listener gets the full connection array along with the selector, which may be
        // null for a new playlist with one connection or none, so it can turn the spinner position
        // back into a connection object.
        save.setOnClickListener(new PlaylistSaveListener(this, usernameEdit, passwordEdit, nameEdit, message, existing, selector, availableConnections, save, dialog));
        AppUi.styleDialog(dialog);
    }

    /**
     * Lays out one labeled form row: a fixed-width label column of 125 or 145 dp, with the field
     * filling the remaining width through weight 1, in a row 46 or 56 dp tall.
     */
    public final void addFormRow(LinearLayout form, String label, View field, boolean topSpacing) {
        LinearLayout row = AppUi.createHorizontalLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(AppUi.createLabel(this, label, this.compact ? 12.0F : 14.0F, AppUi.textSecondaryColor), new LinearLayout.LayoutParams(AppUi.dpToPx(this, this.compact ? 125 : 145), ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, this.compact ? 46 : 56));
        if (topSpacing) {
            params.topMargin = AppUi.dpToPx(this, this.compact ? 5 : 10);
        }

        form.addView(row, params);
    }

    public final void refreshPlaylists() {
        playlistContainer.removeAllViews();
        // Cleared before the rebuild so a button from the previous list can't receive the pending
        // handling.
        connectedButton = null;
        playlistContainer.addView(AppUi.createCategoryLabel(this, "CONNECTED PROFILES"), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 34)));
        List<Account> existing = repository.getPlaylists();
        if (existing.isEmpty()) {
            String message;
            // The locked flag is read while holding the store's monitor, and the message tells a
            // locked store apart from a store that simply has no playlists.
            synchronized (repository) {
                message = repository.locked ? "Saved playlists could not be unlocked. Existing data is preserved; try again after restarting the app." : "No playlist has been added yet.";
            }
            TextView empty = AppUi.createLabel(this, message, 16.0F, AppUi.textSecondaryColor);
            empty.setGravity(Gravity.CENTER);
            playlistContainer.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 150)));
            AppUi.requestFocusDeferred(this.getWindow().getDecorView());
        } else {
            LinearLayout cards = AppUi.createCardLayout(this);
            this.profileRows = cards;
            playlistContainer.addView(cards, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Each account becomes a row with title, username, a DIRECT or PANEL badge, an extra
            // CONNECTED badge for the active account, and open and edit buttons; the active row
            // also gets the highlighted background.
            for (Account playlist : existing) {
                boolean narrow = AppUi.screenWidthDp(this) < 1000;
                LinearLayout row = AppUi.createHorizontalLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 12), AppUi.dpToPx(this, 12), AppUi.dpToPx(this, 12));
                row.setBackground(AppUi.makeFocusBackground(this, this.repository.activePlaylist != null && this.repository.activePlaylist.id.equals(playlist.id)));
                row.setFocusable(false);
                // Active status is a comparison of the account id with the store's active
                // playlist, and it is null-guarded because no playlist may be active.
                boolean connected = this.repository.activePlaylist != null && this.repository.activePlaylist.id.equals(playlist.id);
                LinearLayout details = AppUi.createVerticalLayout(this);
                LinearLayout titleRow = AppUi.createHorizontalLayout(this);
                titleRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView title = AppUi.createTitleText(this, playlist.title, narrow ? 16.0F : 18.0F);
                title.setMaxLines(1);
                title.setEllipsize(TextUtils.TruncateAt.END);
                titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                details.addView(titleRow);
                TextView username = AppUi.createLabel(this, playlist.username, narrow ? 12.0F : 13.0F, AppUi.textSecondaryColor);
                username.setMaxLines(1);
                username.setEllipsize(TextUtils.TruncateAt.END);
                details.addView(username);
                int badgeColor = playlist.direct ? AppUi.colorSurface : AppUi.focusColor;
                TextView badge = AppUi.createBadge(this, playlist.direct ? "DIRECT" : "PANEL", AppUi.withAlpha(badgeColor, 51), badgeColor);
                badge.setContentDescription(playlist.direct ? "Connects straight to its own portal" : "Connects through the managed panel");
                LinearLayout badgeRow = AppUi.createHorizontalLayout(this);
                badgeRow.setGravity(Gravity.CENTER_VERTICAL);
                badgeRow.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (connected) {
                    TextView connectedBadge = AppUi.createBadge(this, "CONNECTED", AppUi.withAlpha(AppUi.colorPrimary, 51), AppUi.colorPrimary);
                    LinearLayout.LayoutParams connectedParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    connectedParams.setMarginStart(AppUi.dpToPx(this, 8));
                    badgeRow.addView(connectedBadge, connectedParams);
                }

                LinearLayout.LayoutParams badgeRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeRowParams.topMargin = AppUi.dpToPx(this, 4);
                details.addView(badgeRow, badgeRowParams);
                row.addView(details, new LinearLayout.LayoutParams(0, AppUi.dpToPx(this, narrow ? 84 : 92), 1.0F));
                int buttonHeight = AppUi.dpToPx(this, narrow ? 48 : 50);
                int buttonGap = AppUi.dpToPx(this, narrow ? 7 : 9);
                Account active = this.repository.activePlaylist;
                String id = playlist.id;
                boolean isActive = active != null && active.id.equals(id);
                // The active account's button reads Open and uses the icon color; every other
                // account's reads Connect and uses the focus color, and the click action gets the
                // same flag.
                Button openButton = AppUi.createTintedIconButton(this, 21, isActive ? "Open" : "Connect", false, isActive ? AppUi.iconColor : AppUi.focusColor);
                this.styleButton(openButton, isActive ? AppUi.iconColor : AppUi.focusColor);
                openButton.setContentDescription(isActive ? "Open connected playlist" : "Connect playlist");
                openButton.setOnClickListener(new ClickAction(this, playlist, isActive));
                // Only the row whose id equals pendingOpenId is remembered; if no row matches,
                // pendingOpenId is left set for a later rebuild.
                if (id.equals(this.pendingOpenId)) {
                    this.connectedButton = openButton;
                }

                row.addView(openButton, new LinearLayout.LayoutParams(AppUi.dpToPx(this, narrow ? 110 : 125), buttonHeight));
                Button editButton = AppUi.createTintedIconButton(this, 6, "Edit", false, AppUi.colorPrimary);
                this.styleButton(editButton, AppUi.colorPrimary);
                editButton.setOnClickListener(new ViewClickListener(this, playlist, 8));
                LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(AppUi.dpToPx(this, narrow ? 110 : 125), buttonHeight);
                editParams.setMarginStart(buttonGap);
                row.addView(editButton, editParams);
                // Rows are added through profileRows, the card layout created just above for this
                // rebuild.
                AppUi.addRowWithDivider(this, this.profileRows, row, narrow ? 106 : 118);
            }

            AppUi.requestFocusDeferred(this.getWindow().getDecorView());
            View target = this.connectedButton;
            if (target != null) {
                // The pending id is cleared so that the post below happens once per request, and
                // the post runs after the current layout pass on the UI thread.
                this.pendingOpenId = null;
                target.post(new UiRunnable(6, target));
            }
        }
    }

    /**
     * Returns the first default name not already used as a title, compared without case. Titles
     * are trimmed and lowercased, the plain name is tried first, and then numbered variants from
     * NumberedNames.concat are tried with indexes 2, 3 and upward.
     */
    public final String suggestName() {
        HashSet<String> existing = new HashSet<>();

        for (Account account : repository.getPlaylists()) {
            existing.add(account.title.trim().toLowerCase(Locale.ROOT));
        }

        for (int index = 1; ; ++index) {
            String candidate;
            if (index == 1) {
                candidate = "Lumen Playlist";
            } else {
                candidate = NumberedNames.concat(index, "Lumen Playlist ");
            }

            if (!existing.contains(candidate.toLowerCase(Locale.ROOT))) {
                return candidate;
            }
        }
    }

    /**
     * Width below 1000 dp selects narrow sizes, width below 720 dp stacks the intro above the
     * list, and height below 520 dp selects the short-screen sizes.
     */
    public final void buildContent() {
        boolean narrow = AppUi.screenWidthDp(this) < 1000;
        boolean stacked = AppUi.screenWidthDp(this) < 720;
        boolean shortScreen = getResources().getConfiguration().screenHeightDp < 520;
        ViewGroup hero = AppUi.createHeroScreen(this, "ACCESS", "Playlists");

        // Only a launch carrying the from_settings extra gets a settings button, which is inserted
        // at child index 2 of the hero's header.
        if (getIntent().getBooleanExtra("from_settings", false)) {
            LinearLayout header = (LinearLayout) hero.getChildAt(0);
            Button settingsButton = AppUi.createTintedIconButton(this, 20, "Settings", false, AppUi.iconColor);
            AppUi.setButtonStyle(this, settingsButton, AppUi.iconColor);
            settingsButton.setOnClickListener(new PlaylistClickListener(this, 0));
            header.addView(settingsButton, 2, new LinearLayout.LayoutParams(AppUi.dpToPx(this, narrow ? 132 : 145), AppUi.dpToPx(this, 50)));
        }

        LinearLayout content = stacked ? AppUi.createVerticalLayout(this) : AppUi.createHorizontalLayout(this);
        content.setPadding(0, AppUi.dpToPx(this, shortScreen ? 6 : narrow ? 10 : 16), 0, AppUi.dpToPx(this, 8));
        hero.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        int padding = AppUi.dpToPx(this, shortScreen ? 12 : 18);
        LinearLayout intro = AppUi.createVerticalLayout(this);
        intro.setPadding(padding, padding, padding, padding);
        intro.setBackground(AppUi.panelDrawable(this));
        intro.addView(AppUi.createCategoryLabel(this, "YOUR SERVICES"));
        intro.addView(AppUi.createTitleText(this, "Choose once.\nWatch anywhere.", shortScreen ? 20 : narrow ? 26 : 31), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView description = AppUi.createLabel(this, "Each playlist connects either through your private panel or straight to its own portal. Add, edit, switch or remove playlists here.", shortScreen ? 12 : narrow ? 14 : 15, AppUi.textSecondaryColor);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descriptionParams.topMargin = AppUi.dpToPx(this, 12);
        descriptionParams.bottomMargin = AppUi.dpToPx(this, shortScreen ? 12 : 18);
        intro.addView(description, descriptionParams);
        this.addButton = AppUi.createTintedIconButton(this, 8, "Add playlist", false, AppUi.focusColor);
        Button add = this.addButton;
        AppUi.setButtonStyle(this, add, AppUi.focusColor);
        add.setTextColor(AppUi.textColor);
        add.setOnClickListener(new PlaylistClickListener(this, 1));
        intro.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, shortScreen ? 44 : narrow ? 50 : 58)));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        this.playlistContainer = AppUi.createVerticalLayout(this);
        this.playlistContainer.setPadding(padding, padding, padding, padding);
        this.playlistContainer.setBackground(AppUi.panelDrawable(this));
        scroll.addView(this.playlistContainer);
        LinearLayout.LayoutParams listParams;
        // Stacked mode gives the intro a fixed height of 300 or 330 dp and lets the list take the
        // remaining height. Side-by-side mode splits the width by weights, so a wide screen's 0.65
        // against 1.0 gives the intro about 39% of the space and a narrow one's 0.6 gives 37.5%.
        if (stacked) {
            LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, narrow ? 300 : 330));
            introParams.bottomMargin = AppUi.dpToPx(this, 12);
            content.addView(intro, introParams);
            listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
        } else {
            LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, narrow ? 0.6F : 0.65F);
            introParams.setMarginEnd(AppUi.dpToPx(this, 16));
            content.addView(intro, introParams);
            listParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        }

        content.addView(scroll, listParams);
        // The view tree is attached before refreshPlaylists runs, so its deferred focus requests
        // act on the visible window.
        this.setContentView(hero);
        this.refreshPlaylists();
        if (this.focusAddButton) {
            this.focusAddButton = false;
            Button focusTarget = this.addButton;
            // The check never fails on this path because addButton was assigned earlier in this
            // method.
            Objects.requireNonNull(focusTarget);
            focusTarget.post(new UiRunnable(6, focusTarget));
        }
    }

    @Override
    public final void onBackPressed() {
        // With an active playlist, back closes this screen; without one, back falls through to the
        // inherited handling.
        if (this.repository.activePlaylist != null) {
            this.finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The store must be set before buildContent, whose list rebuild reads it straight away.
        this.repository = PlaylistStore.getInstance(this);
        this.buildContent();
    }
}
