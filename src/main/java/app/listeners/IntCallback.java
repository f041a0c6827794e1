package app.listeners;

/** 接收一个 int 值的回调。 */
public interface IntCallback {
    /**
     * Returns nothing; what the int means is up to each caller.
     */
    void accept(int value);
}
