package app.control;

/**
 * Controller whose role is chosen by type; target is the object it acts for.
 */
public final class ChannelController {
    public final int type;
    public final Object target;

    public ChannelController(int type, Object target) {
        this.type = type;
        this.target = target;
    }
}
