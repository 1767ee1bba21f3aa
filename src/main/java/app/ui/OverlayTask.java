/*
 * Runs one of two tasks that ChannelOverlay posts on its main-thread handler, chosen by the action
 * number. The digit task hides the number badge, then turns the typed digits into a channel
 * number. It searches only the controller's current channel list for that number. It plays the
 * first match and shows the info bar without the menu; if there is no match, it shows a toast.
 */
package app.ui;

import app.control.ChannelController;

/** Timed tasks of a {@link ChannelOverlay}: action 0 hides the info bar, any other action tunes to the typed channel number. */
public final class OverlayTask implements Runnable {
    public final ChannelOverlay overlay;
    public final int action;

    public OverlayTask(ChannelOverlay overlay, int action) {
        this.action = action;
        this.overlay = overlay;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                this.overlay.hide();
                return;
            default:
                ChannelOverlay overlay = this.overlay;
                overlay.nameBadge.setVisibility(android.view.View.GONE);
                StringBuilder digitBuffer = overlay.digitBuffer;
                // With no digits typed, the task only hides the badge.
                if (digitBuffer.length() == 0)
                    return;
                // Leading zeros are dropped, so "042" matches num 42. A digit string too long for
                // an int makes parseInt throw NumberFormatException.
                int number = Integer.parseInt(digitBuffer.toString());
                digitBuffer.setLength(0);
                ChannelController controller = overlay.controller;
                java.util.ArrayList<org.json.JSONObject> channels = controller.getChannels();
                for (int i = 0; i < channels.size(); i++) {
                    org.json.JSONObject stream = channels.get(i);
                    // The default of -1 means a stream without "num" never matches, because a
                    // number parsed from digits is at least 0.
                    if (stream.optInt("num", -1) == number) {
                        controller.playChannel(stream);
                        overlay.show(false);
                        return;
                    }
                }
                AppUi.showToast(overlay.activity, "Channel not in this group");
                return;
        }
    }
}
