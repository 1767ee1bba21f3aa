/*
 * Handles confirmation of the portal dialog by validating whichever address field the radio choice
 * selects. A direct portal URL is reduced to a lowercase origin, then either saved straight to
 * settings when no account is given or checked in the background against a copy of the account. A
 * panel URL must use https and gets an api.php path before a background check. Invalid input shows
 * a toast and returns without calling the callback.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Locale;

import app.audio.BackgroundTask;
import app.player2.UiTask2;

public final class PortalDialogListener implements DialogInterface.OnClickListener {
    public final RadioButton directRadio;
    public final Activity activity;
    public final PlaylistStore settings;
    public final Account playlist;
    public final EditText directUrlField;
    public final PortalConnectionListener callback;
    public final EditText panelUrlField;

    public PortalDialogListener(RadioButton directRadio, Activity activity, PlaylistStore settings, Account playlist, EditText directUrlField, PortalConnectionListener callback, EditText panelUrlField) {
        this.directRadio = directRadio;
        this.activity = activity;
        this.settings = settings;
        this.playlist = playlist;
        this.directUrlField = directUrlField;
        this.callback = callback;
        this.panelUrlField = panelUrlField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final RadioButton choiceDirect = directRadio;
        String choiceDirectorUrl = "";
        if (choiceDirect.isChecked()) {
            final EditText fieldAddress = directUrlField;
            String candidate = fieldAddress.getText().toString();
            // Trailing slashes are stripped, so an address ending in // loses both.
            String trimmed = candidate == null ? "" : candidate.trim().replaceAll("/+$", "");
            // Input without a scheme is treated as https, so a bare host with a port still parses
            // with a host.
            final Uri parsed = Uri.parse(!trimmed.contains("://") ? "https://".concat(trimmed) : trimmed);
            String scheme = parsed.getScheme();
            String host = parsed.getHost();
            // Only http or https with a host passes, and anything carrying user info, a query or a
            // fragment is rejected.
            if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && host != null && !host.isEmpty()
                    && parsed.getUserInfo() == null && parsed.getQuery() == null && parsed.getFragment() == null) {
                String path = parsed.getPath();
                // Only a bare origin is accepted: scheme, host and an optional port
                if (path == null || path.isEmpty() || "/".equals(path)) {
                    // Scheme and host are lowercased, and the port is appended only when one was
                    // given, since getPort returns -1 otherwise.
                    StringBuilder builder = new StringBuilder()
                            .append(scheme.toLowerCase(Locale.ROOT))
                            .append("://")
                            .append(host.toLowerCase(Locale.ROOT));
                    if (parsed.getPort() > 0) {
                        builder.append(":").append(parsed.getPort());
                    }
                    choiceDirectorUrl = builder.toString();
                }
            }
            if (choiceDirectorUrl.isEmpty()) {
                AppUi.showToast(activity, "Enter a valid direct portal URL.");
                return;
            }
            final Account chosenAccount = playlist;
            if (chosenAccount == null) {
                // With no account the URL is only stored; connection_mode and settings switch to
                // direct only when no playlists exist, so an existing playlist setup stays in
                // place.
                settings.putPref("direct_portal_url", choiceDirectorUrl);
                if (settings.getPlaylists().isEmpty()) {
                    settings.putPref("connection_mode", "direct");
                    settings.settings = settings.buildDirectPortalJson();
                }
                AppUi.showToast(activity, "Direct portal saved.");
                // Success is reported at once because no server was contacted.
                callback.onResult(true);
                return;
            }
            AppUi.showToast(activity, "Checking direct portal\u2026");
            // Verify a copy of the account that points at the entered portal
            Account directAccount = new Account(chosenAccount.id, chosenAccount.title, choiceDirectorUrl, chosenAccount.username, chosenAccount.password);
            directAccount.direct = true;
            // The check runs on Background.executor rather than in this click handler, with the
            // callback passed along.
            Background.executor.execute(new BackgroundTask(directAccount, settings, choiceDirectorUrl, activity, callback, 5));
        } else {
            final EditText panelField = panelUrlField;
            String panelInput = panelField.getText().toString();
            // Trailing slashes are stripped here too, so a plain host ends with an empty path.
            String panelUrl = panelInput == null ? "" : panelInput.trim().replaceAll("/+$", "");
            Uri panelUri = Uri.parse(panelUrl);
            // Unlike the direct field, no scheme is added, so a bare host fails this test.
            if ("https".equalsIgnoreCase(panelUri.getScheme()) && panelUri.getHost() != null && !panelUri.getHost().isEmpty()) {
                String path = panelUri.getPath();
                // A path ending in .php is kept, any other path gets /api.php, and no path gets
                // the default api path; a host with path /panel becomes /panel/api.php.
                if (path != null && !path.isEmpty()) {
                    if (!path.endsWith(".php")) {
                        panelUrl = panelUrl + "/api.php";
                    }
                } else {
                    panelUrl = panelUrl + "/panels/tide/water/v1/api.php";
                }
            } else {
                panelUrl = "";
            }
            if (panelUrl.isEmpty()) {
                AppUi.showToast(activity, "Enter a valid HTTPS panel URL.");
                return;
            }
            AppUi.showToast(activity, "Checking panel\u2026");
            // The panel check runs on Background.executor as UiTask2 mode 6 with the callback.
            Background.executor.execute(new UiTask2(panelUrl, settings, activity, callback, 6));
        }
    }
}
