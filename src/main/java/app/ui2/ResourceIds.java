package app.ui2;

/**
 * Resource ID values: three framework attributes followed by app resources.
 */
public abstract class ResourceIds {
    /**
     * Resource ID values
     */
    public static final int[] resourceIds = {
            0x10100c4,
            0x10100eb,
            0x10100f1,
            0x7f02000c,
            0x7f02000d,
            0x7f02000e,
            0x7f02000f,
            0x7f020010,
            0x7f020020,
            0x7f020029,
            0x7f02003a,
            0x7f02003b,
    };
}
