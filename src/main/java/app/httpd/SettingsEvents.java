/*
 * Holds one volatile SettingsListener slot, readable from any thread without locking.
 */
package app.httpd;

public final class SettingsEvents {
    public static volatile SettingsListener listener;
}
