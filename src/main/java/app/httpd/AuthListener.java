package app.httpd;

/**
 * Told when the account signs in or out from the LAN page.
 */
public interface AuthListener {
}
