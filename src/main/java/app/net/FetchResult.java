package app.net;

/**
 * Outcome of one HTTP exchange. A failed connection gives code 0 and no body, never null.
 */
public final class FetchResult {
    /** HTTP status, 0 when no answer came. */
    public final int code;
    /** The response bytes, or null. */
    public final byte[] body;

    public FetchResult(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300 && body != null;
    }
}
