/*
 * Callback with no arguments and no result; DismissOnBackListener runs one after a back-key
 * dismiss.
 */
package app.listeners;

public interface Task {
    void run();
}
