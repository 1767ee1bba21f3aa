/*
 * Single-method callback for key-down handling; the boolean result reports whether the key was
 * consumed.
 */
package app.ui;

/** Handles a key-down; true when the key is consumed. */
public interface KeyFilter {
    boolean onKey(int keyCode);
}
