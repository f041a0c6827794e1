package app.util;

/**
 * One programme of a channel's guide; times in epoch seconds.
 */
public final class ProgramEntry {
    public final long startTime;
    public final long endTime;
    public final String title;

    public ProgramEntry(long startTime, long endTime, String title) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
    }
}
