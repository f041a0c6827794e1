package app.dialogs;

import android.app.Activity;

import app.listeners.DialogHandle;

/**
 * Carries a dialog's target through its callbacks: kind 10 hosts the settings panel in
 * SettingsActivity (closing finishes the screen), kinds 11 and 12 carry the settings row that opened
 * the file picker or the URL import.
 */
public final class DialogHolder implements DialogHandle {
    public final int kind;
    public final Object target;

    public DialogHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void markDone() {
    }

    @Override
    public void close() {
        if (kind == 10) ((Activity) target).finish();
    }

    /** The player re-applies the settings when it comes back to the front. */
    @Override
    public void refresh() {
    }

    @Override
    public void onSignedIn() {
    }
}
