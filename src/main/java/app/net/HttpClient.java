/*
 * Sends one blocking request through HttpURLConnection and returns its status and whole body.
 * request applies timeouts, redirects and header pairs, and writes an optional body with a fixed
 * length. It then reads the success or error stream into memory, unzipping gzip. fetch is the GET
 * form with no headers or body. Any thrown failure is logged and becomes FetchResult(0, null).
 */
package app.net;

import app.util2.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Plain blocking HTTP on HttpURLConnection; redirects are followed and a gzip content encoding is
 * undone.
 */
public final class HttpClient {

    public static FetchResult fetch(String url) {
        return request("GET", url, null, null);
    }

    /** headers holds name/value pairs one after another. */
    public static FetchResult request(String method, String url, String[] headers, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod(method);
            // A trailing name with no value is skipped: {"A","1","B"} sets only A.
            for (int i = 0; headers != null && i + 1 < headers.length; i += 2) {
                conn.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (body != null) {
                conn.setDoOutput(true);
                // Fixed-length mode streams the body without buffering it and sends it with a
                // Content-Length.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            // Status 400 and above reads the error stream, which can be null; that leaves an empty
            // body, not null.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null && "gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buf = new byte[16384];
                    for (int n; (n = stream.read(buf)) > 0; ) data.write(buf, 0, n);
                }
            }
            return new FetchResult(code, data.toByteArray());
        } catch (Throwable t) {
            AppUtils.logWarn("http " + method + " " + url + " failed: " + t);
            return new FetchResult(0, null);
        } finally {
            // Runs on success and failure alike.
            if (conn != null) conn.disconnect();
        }
    }
}
