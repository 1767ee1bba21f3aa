/*
 * Checked exception that exposes its constructor's varargs as a public array.
 */
package app.compat;

/**
 * Exception that carries the arguments it was created with.
 */
public final class ArgumentsException extends Exception {
    public final Object[] arguments;

    public ArgumentsException(Object... arguments) {
        this.arguments = arguments;
    }
}
