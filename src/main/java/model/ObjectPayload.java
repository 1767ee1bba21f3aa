/*
 * Holds a Media3 Format as a PayloadValue; getTypeId always returns the constant TYPE, which
 * differs from the id StringPayload returns.
 */
package model;

import androidx.media3.common.Format;

/**
 * Payload wrapping a reference object.
 */
public final class ObjectPayload implements PayloadValue {

    private static final int TYPE = 1718776947;

    public final Format reference;

    public ObjectPayload(final Format reference) {
        this.reference = reference;
    }

    @Override
    public int getTypeId() {
        return TYPE;
    }
}
