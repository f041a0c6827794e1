/*
 * A DecoderBuffer subclass that adds a public, mutable long count.
 */
package app.state;

import app.decoder.DecoderBuffer;

public final class CounterState extends DecoderBuffer {
    public long count;

    public CounterState() {
        super(1, 0);
    }
}
