// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.util;

public class Checks {
    public static void check(boolean condition) {
    }

    public static void logError(String tag, String message, Throwable t) {
    }
}
