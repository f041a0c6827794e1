package app.httpd;

/**
 * The player registered for LAN requests while it is open.
 */
public final class RemoteSession {
    public static volatile RemotePlayer player;
}
