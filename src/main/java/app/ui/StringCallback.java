package app.ui;

/** Receives a single text value. */
public interface StringCallback {
    /**
     * Invoked with the resulting text value.
     */
    void onResult(String value);
}
