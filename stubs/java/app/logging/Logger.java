// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.logging;

public class Logger {
    public static void i(String message, int value, String tag) {
    }
}
