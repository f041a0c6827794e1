package app.httpd;

/**
 * The player screen as the LAN server sees it: push play and channel taps go to the registered one.
 */
public interface RemotePlayer {
    void playPushUrl(String url, boolean vod);

    void playChannelById(long channelId);
}
