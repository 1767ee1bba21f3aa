/*
 * Handles one keypad press against a shared StringBuilder: "Clear" empties it, "Delete" drops the
 * last character if there is one, and any other key is appended while the length is below
 * maxLength. The display then shows AppUi.dotsString of the new length.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

public final class KeypadClickListener implements View.OnClickListener {
    public final String key; public final StringBuilder buffer; public final int maxLength; public final TextView display;
    public KeypadClickListener(String key, StringBuilder buffer, int maxLength, TextView display) {
        this.key=key; this.buffer=buffer; this.maxLength=maxLength; this.display=display;
    }
    @Override
public void onClick(View v) {
    if      ("Clear" .equals(key)) buffer.setLength(0);
    else if ("Delete".equals(key)) { if (buffer.length()>0) buffer.deleteCharAt(buffer.length()-1); }
    else if (buffer.length() < maxLength) buffer.append(key);
    this.display.setText(AppUi.dotsString(buffer.length(), maxLength));
}
}
