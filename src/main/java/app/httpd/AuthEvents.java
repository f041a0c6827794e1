/*
 * Holds one volatile AuthListener, shared across threads without locking.
 */
package app.httpd;

public final class AuthEvents {
    public static volatile AuthListener listener;
}
