package ui;

/**
 * Marks the screen that printer reads report their progress to.
 */
public interface UiContext {
}
