/*
 * Callback that receives a single int value.
 */
package app.ui;

public interface IntCallback {
    void onValue(int value);
}
