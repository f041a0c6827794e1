package app.cache;

/**
 * Told (through ActivationRunnable 3) when the channel lists change.
 */
public interface ChannelListener {
}
