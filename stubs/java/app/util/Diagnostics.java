// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.util;

public class Diagnostics {
    public static void checkNotNull(Object o) {
    }

    public static void checkState(boolean condition) {
    }

    public static void warn(String tag, String message) {
    }
}
