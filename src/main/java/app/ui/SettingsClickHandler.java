/*
 * Runs the click for one SettingsActivity row or button, with action choosing the body: finishing,
 * opening other screens, toggling flags, or opening choice, PIN and input dialogs. Choice and PIN
 * dialogs get a SettingsCallbacks whose mode matches the preference being edited, and that
 * callback writes the answer and rebuilds the screen. The TMDB key dialog gets its buttons wired
 * by DialogShowListener once shown. Any action above 14 opens the player choice.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.syrizo.tv.CategorySettingsActivity;
import uk.syrizo.tv.PlaylistActivity;
import uk.syrizo.tv.SettingsActivity;
import uk.syrizo.tv.SourcesActivity;
import uk.syrizo.tv.vpn.VpnActivity;

/**
 * OnClickListener for the rows and buttons of SettingsActivity; the action picks which body runs.
 */
public final class SettingsClickHandler implements View.OnClickListener {
    public final SettingsActivity activity;
    public final int action;

    public SettingsClickHandler(SettingsActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        final SettingsActivity a = activity;
        switch (action) {
            case 0:
                a.finish();
                break;
            case 1: {
                final String[] formats = new String[]{"MPEG-TS (.ts)", "HLS (.m3u8)"};
                // An unset format counts as m3u8, so the HLS entry at index 1 is preselected by
                // default.
                int selected = "m3u8".equals(a.settings.prefs.getString("live_format", "m3u8")) ? 1 : 0;
                AppUi.showChoiceDialog(a, "Live stream format",
                        formats, selected, new SettingsCallbacks(a, 0), null);
                break;
            }
            case 2:
                a.toggle("subtitles", true);
                break;
            case 3:
                a.toggle("compact_grid", false);
                break;
            case 4:
                a.showThemePicker();
                break;
            case 5:
                // Starts the PIN change chain; SettingsCallbacks mode 1 checks the entered PIN
                // against the current one.
                AppUi.showPinDialog(a, "Change adult PIN",
                        "Adult protection is always on. Enter the current four-digit PIN.",
                        "Continue", 4, new SettingsCallbacks(a, 1));
                break;
            case 6: {
                Intent vpn = new Intent(a, VpnActivity.class);
                // The VPN screen is opened only on Android 8 (API 26) or newer; older versions
                // just get a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try { a.startActivity(vpn); }
                    catch (Exception e) {
                        AlertDialog  dialog;
                        dialog = AppUi.newDialogBuilder(a)
                                .setTitle("VPN connection")
                                .setMessage("The VPN module is not available in this build.")
                                .setPositiveButton("OK", null).create();
                        AppUi.styleDialog(dialog);
                     }
                } else AppUi.showToast(a, "The VPN module needs Android 8 or newer.");
                break;
            }
            case 7:
                a.startActivity(new Intent(a, CategorySettingsActivity.class));
                break;
            case 8: {
                String message = "Cast photographs are fetched from TMDB. Leave this empty to use the key built into the app, or paste your own free TMDB v3 key.";

                ViewGroup group = AppUi.createVerticalLayout(a);
                EditText input = AppUi.createInputField(a, "TMDB API key", false);
                // The stored key is trimmed before it is shown, and an unset key gives an empty
                // field.
                String saved = a.settings.prefs.getString("tmdb_key", "").trim();
                input.setText(saved);
                group.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(a, 56)));
                TextView note = AppUi.createLabel(a, message, 13, AppUi.textSecondaryColor);
                note.setMaxLines(4);
                note.setLineSpacing((float) AppUi.dpToPx(a, 2), 1f);
                LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                noteLp.topMargin = AppUi.dpToPx(a, 12);
                group.addView(note, noteLp);
                // All three buttons get null listeners here. The neutral and positive ones are
                // wired by DialogShowListener once the dialog is shown, which lets them keep the
                // dialog open. Cancel keeps its default close.
                AlertDialog dialog = AppUi.newDialogBuilder(a)
                        .setTitle("Cast artwork")
                        .setView(group)
                        .setNeutralButton("Use built-in", null)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Save", null)
                        .create();
                // Set before styleDialog runs, so the listener is in place whenever the dialog is
                // shown.
                dialog.setOnShowListener(new DialogShowListener(a, dialog, input));
                AppUi.styleDialog(dialog);
            }
            break;
            case 9:
                a.startActivity(new Intent(a, SourcesActivity.class));
                break;
            case 10:
                a.toggle("hide_live", false);
                break;
            case 11: {
                final AlertDialog dialog1=  AppUi.newDialogBuilder(a)
                        .setTitle("Clear viewing history?")
                        .setMessage("Recently watched titles and saved playback positions on this device will be removed.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Clear", new DialogClickListener2(1, a))
                        .create();
                AppUi.styleDialog(dialog1);
                break;
            }
            case 12:
                AppUi.checkForUpdates(a);
                break;
            case 13:
                a.startActivity(new Intent(a, PlaylistActivity.class)
                        .putExtra("from_settings", true));
                break;
            case 14: {
                // The index order here must match the SettingsCallbacks mapping for mode 3: glass
                // for 0, an empty string for 1 and a named mode for 2 to 6. The second label also
                // shows the mode currently in effect, via movieAdMode.
                final String[] labels = new String[] {
                        "Euro Glass image",
                        "Follow panel · ".concat(SettingsActivity.adModeLabel(a.settings.movieAdMode())),
                        "New movies",
                        "Popular movies",
                        "Trending movies",
                        "Indian movies",
                        "Kids movies"
                };
                String mode = a.settings.prefs.getString("ad_mode_override", "");
                int selected;
                // A stored value maps back to its index, and an empty or unknown value selects
                // Follow panel; for example "trending" gives 4 and "abc" gives 1.
                if ("glass".equals(mode)) selected = 0;
                else if (mode == null || mode.isEmpty()) selected = 1;
                else if ("new".equals(mode)) selected = 2;
                else if ("popular".equals(mode)) selected = 3;
                else if ("trending".equals(mode)) selected = 4;
                else if ("indian".equals(mode)) selected = 5;
                else if ("kids".equals(mode)) selected = 6;
                else selected = 1;
                AppUi.showChoiceDialog(a, "Home adverts", labels,
                        selected, new SettingsCallbacks(a, 3), null);
                break;
            }
            default: {
                final String[] modes = new String[]{"Internal player", "External app (VLC, MX Player…)"};
                // The current player setting is read through AppUi.usesExternalPlayer so the right
                // entry is preselected, and SettingsCallbacks mode 2 stores the answer.
                int selected = AppUi.usesExternalPlayer(a.settings) ? 1 : 0;
                AppUi.showChoiceDialog(a, "Player", modes,
                        selected, new SettingsCallbacks(a, 2), null);
                break;
            }
        }
    }
}
