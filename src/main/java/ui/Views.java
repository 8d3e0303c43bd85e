package ui;

/**
 * PlayerActivity's name for app.updater.ViewFactory: the members all live there; this name only
 * lets the player's calls (Views.dp, Views.margins, ...) reach them unchanged.
 */
public final class Views extends app.updater.ViewFactory {
    private Views() {
    }
}
