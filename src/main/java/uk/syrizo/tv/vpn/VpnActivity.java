/*
 * Builds the VPN screen and mirrors the state of a shared VpnClient. onCreate obtains or lazily
 * creates the process-wide VpnClient under a class lock. It lays out a status panel and two
 * side-by-side button panels whose clicks go to VpnClickListener codes 0 to 5, then updateButtons
 * derives enabled states from the client's flags. onResume attaches this activity to the client,
 * binds it and posts refreshTask; onPause undoes these steps. onActivityResult continues the
 * system VPN consent flow or reads a chosen profile file on a background executor.
 */
package uk.syrizo.tv.vpn;

import app.lifecycle.LifecycleTask;

import app.player2.UiTask;

import app.ui.AppUi;
import app.ui.BaseActivity;
import app.ui.ApiCompat;

import app.vpn.VpnClickListener;
import app.vpn.VpnClient;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Lets the user import one WireGuard profile and connect or disconnect the VPN.
 */
public final class VpnActivity extends BaseActivity {
    /**
     * The two request codes let onActivityResult tell the profile file picker's result apart from
     * the VpnService consent result.
     */
    public static final int REQUEST_IMPORT_PROFILE = 51;
    public static final int REQUEST_PREPARE_VPN = 52;

    public TextView statusView;
    public Button importButton;
    public Button pasteButton;
    public Button forgetButton;
    public Button connectButton;
    public Button disconnectButton;
    /**
     * Shared by every instance of this screen through VpnClient.instance and assigned in onCreate.
     */
    public VpnClient controller;
    /**
     * With no looper given, the handler uses the looper of the thread that creates the activity.
     */
    public final Handler handler = new Handler();
    public final LifecycleTask refreshTask = new LifecycleTask(8, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots, screen recording and the recents
        // thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        VpnClient instance;
        // Locking on the class means two activities created at the same moment still share one
        // client.
        synchronized (VpnClient.class) {
            if (VpnClient.instance == null) {
                VpnClient.instance = new VpnClient(this);
            }
            instance = VpnClient.instance;
        }
        controller = instance;

        ViewGroup root = AppUi.createHeroScreen(this, "PRIVACY", "VPN connection");

        LinearLayout header = AppUi.createHorizontalLayout(this);
        TextView intro = AppUi.createLabel(this,
                "Route Euro Glass through one private WireGuard profile. The profile stays encrypted on this device.",
                14f,
                AppUi.textSecondaryColor);
        // Width 0 with weight 1 lets the intro text take all the width left beside the fixed 145
        // dp back button.
        header.addView(intro, new LinearLayout.LayoutParams(0, AppUi.dpToPx(this, 55), 1f));
        View backButton = AppUi.createIconButton(this, 20, "Settings", false);
        backButton.setOnClickListener(new VpnClickListener(this, 0));
        header.addView(backButton, new LinearLayout.LayoutParams(
                AppUi.dpToPx(this, 145), AppUi.dpToPx(this, 50)));
        root.addView(header, AppUi.buildRowParams(this));

        statusView = AppUi.createLabel(this, "", 17f, AppUi.textColor);
        statusView.setPadding(AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18),
                AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18));
        statusView.setBackground(AppUi.panelDrawable(this));
        root.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUi.dpToPx(this, 92)));

        LinearLayout body = AppUi.createHorizontalLayout(this);
        body.setPadding(0, AppUi.dpToPx(this, 12), 0, 0);
        // Height 0 with weight 1 fills the space left below the header and the status panel.
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Passing true gives only the left panel a 12 dp end margin, so the two equal-weight
        // panels split the width with a gap between them.
        LinearLayout profilePanel = addSection(body, "PROFILE", true);
        LinearLayout connectionPanel = addSection(body, "CONNECTION", false);

        importButton = addButton(profilePanel,
                "Import WireGuard .conf", new VpnClickListener(this, 1));

        pasteButton = addButton(profilePanel,
                "Paste configuration", new VpnClickListener(this, 2));

        forgetButton = addButton(profilePanel,
                "Forget saved profile", new VpnClickListener(this, 3));

        connectButton = addButton(connectionPanel,
                "Connect VPN", new VpnClickListener(this, 4));

        disconnectButton = addButton(connectionPanel,
                "Disconnect VPN", new VpnClickListener(this, 5));

        TextView disclosure = AppUi.createLabel(this,
                "The VPN is scoped to Euro Glass. External players are outside the tunnel. Android force-stop, revoked VPN permission, or another VPN can interrupt it; this build does not claim a kill switch.",
                13f, AppUi.textSecondaryColor);
        disclosure.setPadding(AppUi.dpToPx(this, 16), AppUi.dpToPx(this, 18),
                AppUi.dpToPx(this, 16), 0);
        connectionPanel.addView(disclosure, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
        // Sets the initial button states from the client before onResume binds it.
        updateButtons();
    }

    @Override
    public final void onResume() {
        super.onResume();
        controller.activity = this;
        controller.bind();
        // Posted instead of run inline, so the first refresh happens after onResume returns.
        handler.post(refreshTask);
    }

    @Override
    public final void onPause() {
        // Removed first so no queued refresh runs while the activity is detached from the client.
        handler.removeCallbacks(refreshTask);
        controller.activity = null;
        controller.unbind();
        super.onPause();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREPARE_VPN && resultCode == RESULT_OK) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). The request
            // does not wait for an answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ApiCompat.checkNotificationPermission(this) != PackageManager.PERMISSION_GRANTED) {
                ApiCompat.requestNotificationPermission(this, new String[]{Manifest.permission.POST_NOTIFICATIONS});
            }
            // The connection proceeds whether or not the notification permission is granted.
            controller.connectIfIdle();
        } else if (requestCode == REQUEST_IMPORT_PROFILE && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            // A new single-thread executor is made for each import and handed to the UiTask along
            // with the file uri.
            final Executor importExecutor = Executors.newSingleThreadExecutor();
            importExecutor.execute(new UiTask(this, uri, importExecutor, 15));
        }
    }

    public final void updateButtons() {
        // A null statusView means the layout has not been built yet, so there are no buttons to
        // update.
        if (statusView == null) return;

        statusView.setText(controller.status);

        boolean idle = !controller.busy;
        // For example, while connecting (up false, wanted true) disconnectedState is false. That
        // disables import, paste, forget and connect, and only disconnect stays enabled.
        boolean disconnectedState = !controller.up && !controller.wanted;
        boolean actionsAllowed = idle && disconnectedState;

        importButton.setEnabled(actionsAllowed);
        pasteButton.setEnabled(actionsAllowed);
        // Forget and connect also need a loaded profile. With no profile, only import and paste
        // can be used.
        forgetButton.setEnabled(idle && controller.loaded && disconnectedState);
        connectButton.setEnabled(idle && controller.loaded && disconnectedState);
        // Busy is not checked here, so disconnect stays usable during an operation in progress.
        disconnectButton.setEnabled(controller.wanted || controller.up);

        Button[] buttons = {
                importButton,
                pasteButton,
                forgetButton,
                connectButton,
                disconnectButton
        };
        for (Button button : buttons) {
            // Disabled buttons are dimmed to 42 % opacity. Enabled ones are restored to full
            // opacity.
            button.setAlpha(button.isEnabled() ? 1.0f : 0.42f);
        }
    }

    public final LinearLayout addSection(LinearLayout parent, String title, boolean leftSide) {
        LinearLayout section = AppUi.createVerticalLayout(this);
        section.setPadding(AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18),
                AppUi.dpToPx(this, 18), AppUi.dpToPx(this, 18));
        section.setBackground(AppUi.panelDrawable(this));
        section.addView(AppUi.createCategoryLabel(this, title),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 36)));
        // Width 0 with weight 1 gives each section an equal share of the parent's width.
        android.widget.LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        if (leftSide) parentParams.setMarginEnd(AppUi.dpToPx(this, 12));
        parent.addView(section, parentParams);
        return section;
    }

    public final Button addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = AppUi.createButton(this, text, false);
        button.setOnClickListener(listener);
        button.setGravity(Gravity.CENTER);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setPadding(AppUi.dpToPx(this, 18), 0, AppUi.dpToPx(this, 18), 0);
        // Full width, a fixed 62 dp tall, with a 10 dp bottom margin separating stacked buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dpToPx(this, 62));
        params.setMargins(0, 0, 0, AppUi.dpToPx(this, 10));
        parent.addView(button, params);
        return button;
    }
}
