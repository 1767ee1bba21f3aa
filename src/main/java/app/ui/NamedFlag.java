/*
 * Immutable pair of a name and a boolean flag; the constructor takes the name first.
 */
package app.ui;

/** A name paired with a flag. */
public final class NamedFlag {
    public final boolean enabled;
    public final String name;

    public NamedFlag(String name, boolean enabled) {
        this.enabled = enabled;
        this.name = name;
    }
}
