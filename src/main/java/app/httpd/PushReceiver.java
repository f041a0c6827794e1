package app.httpd;

/**
 * Where LAN remote keys go while the player is open.
 */
public final class PushReceiver {
    public static volatile RemoteKeyHandler target;
}
