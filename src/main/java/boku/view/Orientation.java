package boku.view;

/**
 * Orientation the panels are laid out for.
 */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
