/*
 * Appends the number straight after the prefix, so any separating space has to be part of the
 * prefix.
 */
package text;

/** Builds numbered names such as "Lumen Playlist 2". */
public final class NumberedNames {
    /** The prefix followed by the number. */
    public static String concat(int number, String prefix) {
        return prefix + number;
    }
}
