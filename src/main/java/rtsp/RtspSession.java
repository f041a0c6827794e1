package rtsp;

/**
 * The rtsp:// stream being played, null when the player is on anything else.
 */
public final class RtspSession {
    public static volatile String current;
}
