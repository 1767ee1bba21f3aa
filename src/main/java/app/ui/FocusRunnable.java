/*
 * When run, moves focus to the given view: mode 0 calls requestFocus directly, and any other mode
 * passes the view to AppUi.assignFocusOrder.
 */
package app.ui;

import android.view.View;

public final  class  FocusRunnable implements Runnable{
    public final View view;
    public final int mode;
    public FocusRunnable(View view, int mode){
        this.mode = mode;
        this.view = view;
    }

    @Override
    public void run() {
         switch(mode){
            case 0: view.requestFocus(); break;
            default: AppUi.assignFocusOrder(view);
        }
    }
}
