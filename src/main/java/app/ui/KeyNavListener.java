package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public final class KeyNavListener implements android.view.View.OnKeyListener{

    public final int mode;
    

    public final Object target;

    public KeyNavListener(int mode, Object target){
        this.mode = mode;
        this.target = target;
    }
    @Override
    public boolean onKey(View chip, int keyCode, KeyEvent event) {
        
        // Mode 0 expects target to be a Button, and any other mode expects an KeyFilter. The
        // cast fails if the target has the wrong type.
        switch(mode){
            //para nao perder foco
            case 0: boolean handled = false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                Button addBtn = (Button) target;
                // The key press is consumed only when focus actually moves to the visible button.
                // Otherwise false lets default D-pad navigation run.
                if (addBtn.getVisibility() == View.VISIBLE) {
                    addBtn.requestFocus();
                    handled = true;
                }
            }
                return handled;

            // Key-up and repeat actions are ignored here, so each press reaches onKey only once.
            default: if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                return ((KeyFilter) target).onKey(keyCode);

        }



    }
        
}
