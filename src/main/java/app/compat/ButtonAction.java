package app.compat;

public enum ButtonAction {
    DOWN,
    TOGGLE,
    UP
}
