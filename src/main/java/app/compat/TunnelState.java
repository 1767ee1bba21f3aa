/*
 * Three tunnel states, declared in the order DOWN, TOGGLE, UP.
 */
package app.compat;

public enum TunnelState {
    DOWN,
    TOGGLE,
    UP
}
