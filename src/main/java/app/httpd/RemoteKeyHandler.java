package app.httpd;

/**
 * Takes a remote-control key sent from the LAN page.
 */
public interface RemoteKeyHandler {
    boolean onRemoteKey(int keyCode);
}
