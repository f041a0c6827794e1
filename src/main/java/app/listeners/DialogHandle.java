package app.listeners;

/**
 * Lets a dialog callback record completion and dismiss its dialog.
 */
public interface DialogHandle {
    void markDone();
    void close();
    /** Settings changed: the host re-applies them. */
    void refresh();
    void onSignedIn();
}
