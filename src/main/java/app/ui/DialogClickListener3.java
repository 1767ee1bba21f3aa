/*
 * Runs one of three dialog-button actions chosen by kind, casting data to the type that action
 * needs. Kind 0 takes a File and kind 1 an Intent. Any other kind takes an EditText and needs the
 * activity to be a VpnActivity.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;

import app.vpn.VpnClient;
import uk.syrizo.tv.vpn.VpnActivity;

/** Dialog button handler: installs an APK file, opens a settings intent (with a
 *  fallback message when it can't be opened), or passes the entered text to the
 *  VPN client. */
public final class DialogClickListener3 implements DialogInterface.OnClickListener {
   public final int kind;
   public final Activity activity;
   public final Object data;

   public DialogClickListener3(Activity activity, Object data, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.data = data;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      switch (kind) {
         case 0:
            AppUi.installApk((BaseActivity) this.activity, (File)this.data);
            return;
         case 1:
            Activity activity = this.activity;
            Intent intent = (Intent)this.data;

            try {
               activity.startActivity(intent);
               return;
            } catch (ActivityNotFoundException | SecurityException e) {
               AppUi.showInfoDialog(activity, "Open settings manually", "Allow installation from unknown sources for Lumen TV in the system settings, then press Update again.");
               return;
            }

         default:
            VpnClient vpnClient = ((VpnActivity) this.activity).controller;
            EditText input = (EditText)this.data;
            vpnClient.importProfile(input.getText().toString());
            // Clears the entered text after it has been passed to importProfile.
            input.setText("");
      }
   }
}
