package com.galnotor.live.pcdn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/*
 * STAND-IN for the native P2P CDN engine (JNI library with device registration and account
 * sign-in), which can't be had here. It reports itself loaded, stores what it is given, derives the
 * device uuid from the hardware id, and refuses device registration like a licence server that says
 * no, so work queued behind activation keeps waiting. P2P opens fail cleanly (the app moves on to
 * its next source). Sign-in answers like a plain sign-in service: a refused login for an empty field
 * or a malformed email, otherwise an unpaid account of the normal level; the QR wait times out.
 */
public final class Pcdn {

    /** Called back with the local URL of an opened P2P stream, or null when it failed. */
    public interface Ready {
        void onReady(String localUrl);
    }

    private static volatile String hwId = "";
    private static volatile String apiUrl = "";
    private static volatile String loginUrl = "";
    private static volatile String iconSignBase = "";
    private static volatile int bufferSec;
    private static volatile int liveDelaySec;
    private static volatile String[] playHeaders;
    private static volatile String account = "";

    public static boolean available() {
        return true;
    }

    public static Throwable loadError() {
        return null;
    }

    public static void installCrashHandler(String dir) {
    }

    public static void setDeviceHw(String hw, String name, String hwInfo, String pkg) {
        hwId = hw == null ? "" : hw;
    }

    /** 40 hex characters: the SHA-1 of the hardware id. */
    public static String deviceUuid() {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(hwId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Registration is a licence server's answer; this one always refuses. */
    public static boolean deviceActivate() {
        return false;
    }

    public static void onNetworkChanged() {
    }

    public static void init(String api, String login, String iconBase) {
        apiUrl = api == null ? "" : api;
        loginUrl = login == null ? "" : login;
        iconSignBase = iconBase == null ? "" : iconBase;
    }

    public static void setP2pTuning(int buffer, int liveDelay) {
        bufferSec = buffer;
        liveDelaySec = liveDelay;
    }

    public static void setPlayHeaders(String[] kv) {
        playHeaders = kv;
    }

    /** No P2P network here: the open fails at once and 0 is returned as the handle. */
    public static int openUrlAsync(String url, int mode, Ready cb) {
        cb.onReady(null);
        return 0;
    }

    public static void close(int handle) {
    }

    public static String openMshdLastLog() {
        return "p2p unavailable";
    }

    public static long ffLiveDurationMs() {
        return 0;
    }

    public static long ffLiveContentLength() {
        return 0;
    }

    public static String[] omxScanDecoders() {
        return null;
    }

    /** The sign-in page that the QR code points at. */
    public static String qrLogin() {
        return loginUrl.isEmpty() ? "" : loginUrl + "?device=" + deviceUuid();
    }

    /** Waits for a QR sign-in that never comes here; null after the wait. */
    public static String awaitQrLogin(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /** Null for a refused login; the account as JSON otherwise (normal level, unpaid), kept as signed in. */
    public static String accountLogin(String email, String password, String keep) {
        if (email == null || password == null || password.isEmpty()
                || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return null;
        }
        account = "{\"email\":\"" + email + "\",\"level\":\"normal\",\"vip_expire\":0,\"svip_expire\":0,"
                + "\"token\":\"" + Integer.toHexString((email + deviceUuid()).hashCode()) + "\"}";
        return account;
    }

    /** The signed-in account as JSON, or "" when signed out. */
    public static String account() {
        return account;
    }

    public static void accountLogout() {
        account = "";
    }
}
