/*
 * Immutable holder for the current title, the following title and a progress percentage.
 */
package app.util;

/**
 * Now-playing information.
 */
public final class ProgramInfo {
    public final String  title;
    public final String  nextTitle;
    public final int     progress;

    public ProgramInfo(String t, String n, int p) {
        title     = t; nextTitle = n; progress  = p;
    }
}
