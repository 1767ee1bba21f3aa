package model;

/**
 * Payload wrapping a raw string value.
 */
public final class StringPayload implements PayloadValue {

    /**
     * Fixed type id that getTypeId reports for every StringPayload.
     */
    private static final int TYPE = 1852994675;

    /** The string value. */
    public final String text;

    public StringPayload(final String text) {
        this.text = text;
    }

    @Override
    public int getTypeId() {
        return TYPE;
    }
}
