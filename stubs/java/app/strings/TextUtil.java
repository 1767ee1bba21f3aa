// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.strings;

public class TextUtil {
    public static String prefixed(int value, String prefix) {
        return null;
    }
}
