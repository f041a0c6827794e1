package app.httpd;

import android.content.Context;

import app.util2.AppUtils;

import com.galnotor.live.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

/**
 * The box's own HTTP server for phones on the same network (the LAN QR points at it). The port is
 * the ms_cfg setting "lan_port", 9978 unless set.
 */
public final class UserHttpd implements Runnable {
    private static ServerSocket server;

    /** Starts the server once; later calls do nothing while it runs. */
    public static synchronized void start() {
        if (server != null && !server.isClosed()) return;
        try {
            server = new ServerSocket(port());
            Thread t = new Thread(new UserHttpd(), "lan-httpd-accept");
            t.setDaemon(true);
            t.start();
            AppUtils.logInfo("lan httpd on port " + server.getLocalPort());
        } catch (IOException e) {
            AppUtils.logError("lan httpd start", e);
        }
    }

    public static void startServer() {
        start();
    }

    public static int port() {
        return App.instance.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getInt("lan_port", 9978);
    }

    /** "http://<LAN IPv4>:<port>/", or "" without a LAN address. */
    public static String baseUrl() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isLoopback() || !nif.isUp()) continue;
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return "http://" + addr.getHostAddress() + ":" + port() + "/";
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    @Override
    public void run() {
        ServerSocket s = server;
        while (s != null && !s.isClosed()) {
            try {
                final Socket socket = s.accept();
                new Thread(() -> serve(socket), "lan-httpd").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket sock = socket) {
            sock.setSoTimeout(15000);
            InputStream in = sock.getInputStream();
            String head = readHead(in);
            String[] first = head.split("\r\n", 2)[0].split(" ");
            if (first.length < 2) return;
            int length = 0;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            for (int got = 0, n; got < length && (n = in.read(body, got, length - got)) > 0; ) got += n;
            String[] answer = handle(first[0], first[1], body);
            byte[] bytes = answer[2].getBytes(StandardCharsets.UTF_8);
            OutputStream out = sock.getOutputStream();
            out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: " + answer[1] + "; charset=utf-8\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Throwable t) {
            AppUtils.logWarn("lan httpd request failed: " + t);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        for (int c; state < 4 && (c = in.read()) >= 0; ) {
            head.write(c);
            state = (c == '\r' && state % 2 == 0) || (c == '\n' && state % 2 == 1) ? state + 1 : 0;
        }
        return head.toString("UTF-8");
    }

    /** Returns status, content type and body. */
    static String[] handle(String method, String target, byte[] body) {
        String path = target.split("\\?", 2)[0];
        if ("/".equals(path)) {
            return new String[] {"200 OK", "text/html", "<!doctype html><meta charset=utf-8><title>Live TV</title><h1>Live TV</h1>"};
        }
        return new String[] {"404 Not Found", "application/json", "{\"ok\":false}"};
    }
}
