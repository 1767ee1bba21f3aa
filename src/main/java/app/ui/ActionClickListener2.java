/*
 * Dispatches one click to one of eight behaviours chosen by action, and each casts target to the
 * type it needs. The behaviours are: finishing an activity, clearing and focusing a text field,
 * closing a browse fragment, rewriting the player's track parameters, opening a panel from a list
 * row, or running a panel's show or hide animator. The pair is fixed at construction, so one
 * instance serves one button. A target of the wrong type for its action fails with a
 * ClassCastException on the first click.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import app.controls.ActionViewHolder;
import app.controls.AnimatedPanel;
import app.controls.BrowseFragment;
import app.controls.FragmentHost;
import app.engine.PlayerHandle;
import app.media.PlayerBase;
import app.playback.FeatureCheck;
import app.tracks.TrackParams;
import app.tracks.TrackParamsBuilder;
import uk.syrizo.tv.CategorySettingsActivity;
import uk.syrizo.tv.R;
import uk.syrizo.tv.SourcesActivity;

/** OnClickListener whose action picks the target's type and what a click does. */
public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0 to 6 falls to the AnimatedPanel
     * branch.
     */
    public final int action;
    public final Object target;

    public ActionClickListener2(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        final Object o = target;
        switch (action) {
            case 0: ((CategorySettingsActivity) o).finish(); break;
            case 1: {
                ((EditText) o).requestFocus();
                ((EditText) o).setText("");
                break;
            }
            case 2: ((SourcesActivity) o).finish(); break;
            case 3: BrowseFragment.closeFragment((BrowseFragment) o); break;
            case 4:
                BrowseFragment b = ((FragmentHost) o).browseFragment;
                // When there is no player or supports(29) is false, nothing is changed and the
                // dialog stays open.
                if ((b.player != null) && ((FeatureCheck) b.player).supports(29)) {
                    TrackParams g = ((PlayerHandle) b.player).getTrackParams();
                    // The current parameters are copied into a builder, edited, and rebuilt into a
                    // new object that replaces the player's one; only the mode and flag 1 differ
                    // from what the player had.
                    TrackParamsBuilder d = new TrackParamsBuilder(g);
                    d.setMode(1);
                    d.setFlag(1, false);
                    g = new TrackParams(d);
                    ((PlayerHandle) b.player).setTrackParams(g);
                    // Label 1 of the header list is overwritten in place with the pause_item
                    // string before the dialog closes.
                    String p = b.getResources().getString(R.string.pause_item);
                    String[] strings = b.headers.labels;
                    strings[1] = p;
                    b.dialog.dismiss();
                }
                break;
            case 5:
                ActionViewHolder actionViewHolder = (ActionViewHolder) o;
                int b2 = actionViewHolder.getPosition();
                BrowseFragment browseFragment = actionViewHolder.browse;
                View view2 = browseFragment.anchorView;
                // Row 0 opens firstOption and row 1 opens secondOption next to anchorView; any
                // other row only dismisses the dialog.
                if (b2 == 0) {
                    browseFragment.showPanel(browseFragment.firstOption, view2);
                } else if (b2 == 1) {
                    browseFragment.showPanel(browseFragment.secondOption, view2);
                } else {
                    browseFragment.dialog.dismiss();
                }
                break;
            case 6:
                BrowseFragment browseFragment2 = ((FragmentHost) o).browseFragment;
                PlayerBase player = browseFragment2.player;
                // This is the same guard as case 4: without a player that passes supports(29), the
                // click does nothing and the dialog stays open.
                if (player == null || !((FeatureCheck) player).supports(29)) break;
                TrackParams d2 = ((PlayerHandle) browseFragment2.player).getTrackParams();
                TrackParamsBuilder builder = new TrackParamsBuilder(d2);
                builder.setMode(3);
                // This branch differs from case 4 by using mode 3 and setting maxSubtitle to -3
                // instead of clearing flag 1.
                builder.maxSubtitle = -3;
                TrackParams g2 = new TrackParams(builder);
                ((PlayerHandle) browseFragment2.player).setTrackParams(g2);
                browseFragment2.dialog.dismiss();
                break;
            default: {
                AnimatedPanel animatedPanel = (AnimatedPanel) o;
                // The state is reset on every click, so a view other than button1 or button0 only
                // resets the panel.
                animatedPanel.resetState();
                if (view.getId() == R.id.button1) {
                    animatedPanel.showAnimator.start();
                } else if (view.getId() == R.id.button0) {
                    animatedPanel.hideAnimator.start();
                }
                break;
            }
        }
    }

}
