// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.controls;

import android.content.res.Resources;
import android.view.View;
import android.widget.PopupWindow;

import app.media.PlayerBase;

/**
 * getResources returns null; closeFragment and showPanel do nothing.
 */
public class BrowseFragment {
    public PlayerBase player;
    public Headers headers;
    public PopupWindow dialog;
    public View anchorView;
    public Object firstOption;
    public Object secondOption;

    public static void closeFragment(BrowseFragment fragment) {
    }

    public Resources getResources() {
        return null;
    }

    public void showPanel(Object option, View anchor) {
    }

    public static class Headers {
        public String[] labels;
    }
}
