package model;

import s.r_2;

/**
 * Payload wrapping a reference object.
 */
public final class ObjectPayload implements PayloadValue {

    /**
     * Fixed type id that getTypeId reports for every ObjectPayload.
     */
    private static final int TYPE = 1718776947;

    public final r_2 reference;

    public ObjectPayload(final r_2 reference) {
        this.reference = reference;
    }

    @Override
    public int getTypeId() {
        return TYPE;
    }
}
