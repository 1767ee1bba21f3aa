/*
 * Closes the dialog it was built with when the view is clicked; the mode-0 case and the default
 * case both call dismiss, so mode does not change the result.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import uk.syrizo.tv.PlaylistActivity;

public final  class  DismissClickListener implements View.OnClickListener{

    public final int mode;
    public final AlertDialog dialog;
    public DismissClickListener(AlertDialog dialog, int mode){
        this.mode = mode;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        
        switch(mode){
            case 0: dialog.dismiss(); break;
            default: {

                 dialog.dismiss();
            }
        }
       
    }
    
}
