/*
 * Callback with two hooks: one action without arguments and one text message.
 */
package app.host;

public interface ActionCallback {
    void onAction();

    void onMessage(String message);
}
