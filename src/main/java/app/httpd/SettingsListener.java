package app.httpd;

/**
 * Told when settings are changed from the LAN page.
 */
public interface SettingsListener {
}
