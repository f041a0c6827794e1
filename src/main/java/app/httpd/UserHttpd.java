/*
 * Runs a small blocking HTTP/1.1 server for devices on the local network. start binds one
 * ServerSocket, run accepts connections and hands each to its own thread, and serve reads the
 * request head and body, passes them to handle and writes one response before closing. handle
 * merges query and form parameters and either returns the HTML page or dispatches to api, whose
 * JSON answers come from UserStore, TvList, preferences and the account calls. Work that touches
 * the player is posted to the main looper through MAIN, or PlayerActivity is started with extras
 * when no player is registered.
 */
package app.httpd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.cache.TvList;
import app.cache.UserStore;
import app.config.Channel;
import app.config.ChannelCategory;
import app.listeners.ImageLoadTask;
import app.listeners.ImportResultTask2;
import app.listeners.ResultDispatcher;
import app.net.ActivationRunnable;
import app.startup.ActivityTracker;

import app.util2.AppUtils;

import com.galnotor.live.App;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.user.LanInputService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The box's own HTTP server for phones on the same network (the LAN QR points at it): one page with
 * forms, and JSON answers for remote keys, push play, playing a channel, uploading a channel list,
 * editing the user's lists, settings and sign-in. The port is the ms_cfg setting "lan_port", 9978
 * unless set.
 */
public final class UserHttpd implements Runnable {
    /**
     * Shared between start, which replaces it, and the accept loop, which reads it once; null
     * until the first successful bind.
     */
    private static ServerSocket server;

    /** Starts the server once; later calls do nothing while it runs. */
    public static synchronized void start() {
        // Only an existing, open socket blocks a restart; a closed socket, or none yet, lets a
        // fresh bind happen.
        if (server != null && !server.isClosed()) return;
        try {
            // The port is read once here, so changing lan_port later does not move a running
            // server, though port() and baseUrl() report the new value at once. If the bind
            // throws, the field keeps its previous value and no thread starts.
            server = new ServerSocket(port());
            Thread t = new Thread(new UserHttpd(), "lan-httpd-accept");
            // Daemon, so the accept loop alone does not keep the process alive.
            t.setDaemon(true);
            t.start();
            AppUtils.logInfo("lan httpd on port " + server.getLocalPort());
        } catch (IOException e) {
            // A bind failure, such as the port already being in use, is only logged; a later start
            // call tries the bind again.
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
        String addr = lanAddress();
        return addr == null ? "" : "http://" + addr + ":" + port() + "/";
    }

    /** The box's LAN IPv4 address, or null without one. */
    public static String lanAddress() {
        try {
            // Interfaces are scanned in enumeration order, and the first up, non-loopback
            // interface with an IPv4 address wins; IPv6 addresses are skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isLoopback() || !nif.isUp()) continue;
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) return addr.getHostAddress();
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when no address matched or the enumeration threw, so baseUrl yields "".
        return null;
    }

    @Override
    public void run() {
        // Reads the static once; if start later replaces it, this loop keeps serving the socket it
        // began with.
        ServerSocket s = server;
        while (s != null && !s.isClosed()) {
            try {
                final Socket socket = s.accept();
                // One thread per connection, so a slow client sitting out its 15-second read
                // timeout does not hold up accepts.
                new Thread(() -> serve(socket), "lan-httpd").start();
            } catch (IOException e) {
                // accept throws once the socket is closed, which ends this thread.
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket sock = socket) {
            // Applies to every read below, so a client that stops sending mid-head or mid-body
            // frees its thread after 15 seconds through the catch.
            sock.setSoTimeout(15000);
            InputStream in = sock.getInputStream();
            String head = readHead(in);
            // The request line "POST /api/key HTTP/1.1" splits into method "POST" and target
            // "/api/key"; with fewer than two parts the socket closes with no reply.
            String[] first = head.split("\r\n", 2)[0].split(" ");
            if (first.length < 2) return;
            int length = 0;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                    // 15 is the length of "content-length:", matched case-insensitively. A later
                    // duplicate header overrides an earlier one, and a missing header leaves
                    // length 0, so no body is read. A non-numeric value throws, and the request
                    // ends without a response.
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            // Loops because read may return fewer bytes than asked; it stops early at end of
            // stream.
            for (int got = 0, n; got < length && (n = in.read(body, got, length - got)) > 0; ) got += n;
            String[] answer = handle(first[0], first[1], body);
            // Content-Length must count encoded bytes, not chars: a body holding "中文" is 2 chars
            // but 6 UTF-8 bytes.
            byte[] bytes = answer[2].getBytes(StandardCharsets.UTF_8);
            OutputStream out = sock.getOutputStream();
            // Connection: close tells the client that this socket carries one response;
            // try-with-resources closes it after the flush.
            out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: " + answer[1] + "; charset=utf-8\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Throwable t) {
            // Parse, IO and timeout failures are logged, and the client sees the connection drop.
            AppUtils.logWarn("lan httpd request failed: " + t);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        for (int c; state < 4 && (c = in.read()) >= 0; ) {
            head.write(c);
            // Counts consecutive CR LF CR LF. Even states wait for '\r' and odd states for '\n';
            // anything else resets to 0. For "Host: x\r\n\r\n", the last four bytes move the state
            // through 1, 2, 3 and 4. The loop stops right after the blank line and leaves the body
            // in the stream; end of stream also stops it.
            state = (c == '\r' && state % 2 == 0) || (c == '\n' && state % 2 == 1) ? state + 1 : 0;
        }
        return head.toString("UTF-8");
    }

    /** Returns status, content type and body. */
    static String[] handle(String method, String target, byte[] body) {
        // The query string is split off, so "/api/channels?cat=3" routes on "/api/channels".
        String path = target.split("\\?", 2)[0];
        Map<String, String> p = params(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
        // Form fields are put after query fields, so on a duplicate name the POST body wins;
        // bodies sent with other methods are ignored.
        if ("POST".equals(method)) p.putAll(params(new String(body, StandardCharsets.UTF_8)));
        try {
            // "/" returns the page for any method.
            if ("/".equals(path)) return new String[] {"200 OK", "text/html", PAGE};
            Object out = api(path, p);
            // api returns null only for an unknown path.
            if (out == null) return new String[] {"404 Not Found", "application/json", "{\"ok\":false}"};
            return new String[] {"200 OK", "application/json", out.toString()};
        } catch (Exception e) {
            // Missing parameters end up here too. p.get gives null, Long.parseLong(null) throws
            // NumberFormatException, and the request becomes a 400 with the exception text
            // JSON-quoted.
            return new String[] {"400 Bad Request", "application/json", "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}"};
        }
    }

    private static Object api(String path, Map<String, String> p) throws Exception {
        App app = App.instance;
        switch (path) {
            case "/api/key":
                return ok(sendKey(Integer.parseInt(p.get("code"))));
            case "/api/play": {
                String url = p.get("url");
                // vod is true for "1" (the page checkbox) or "true"; any other value, or none,
                // gives false.
                boolean vod = "1".equals(p.get("vod")) || "true".equals(p.get("vod"));
                // A registered player gets the URL on the main thread; otherwise PlayerActivity is
                // started with lan_url and lan_vod extras.
                if (RemoteSession.player != null) MAIN.post(new ResultDispatcher(1, url, vod));
                else openPlayer(new Intent().putExtra("lan_url", url).putExtra("lan_vod", vod));
                return ok(true);
            }
            case "/api/channel": {
                long id = Long.parseLong(p.get("id"));
                // Copied to a local, so the posted lambda calls the player seen here even if the
                // field is cleared before it runs.
                RemotePlayer player = RemoteSession.player;
                if (player != null) MAIN.post(() -> player.playChannelById(id));
                else openPlayer(new Intent().putExtra("lan_ch_id", id));
                return ok(true);
            }
            case "/api/upload": {
                File file = TvList.getCacheFile();
                // The list text overwrites the cache file, with an empty file when the field is
                // missing, and the import result becomes the ok flag.
                AppUtils.writeBytes(file, p.getOrDefault("list", "").getBytes(StandardCharsets.UTF_8));
                return ok(TvList.importFile(file, true));
            }
            case "/api/categories": {
                JSONArray out = new JSONArray();
                for (Object o : UserStore.getCategories()) {
                    ChannelCategory c = (ChannelCategory) o;
                    out.put(new JSONObject().put("id", c.categoryId).put("name", c.categoryName));
                }
                return out;
            }
            case "/api/channels": {
                JSONArray out = new JSONArray();
                for (Object o : UserStore.getCategoryChannels(Long.parseLong(p.get("cat")))) {
                    Channel c = (Channel) o;
                    out.put(new JSONObject().put("id", c.channelId).put("number", c.channelCode).put("name", c.name)
                            .put("epg_id", c.epgId).put("urls", AppUtils.joinUrls(c.urls)));
                }
                return out;
            }
            case "/api/favorites":
                return new JSONArray(UserStore.getFavoriteIds());
            case "/api/category/rename":
                return changed(UserStore.renameCategory(p.get("name"), Long.parseLong(p.get("id"))));
            case "/api/categories/order":
                return changed(UserStore.reorderCategories(ids(p.get("ids"))));
            case "/api/channels/order":
                return changed(UserStore.reorderChannels(Long.parseLong(p.get("cat")), ids(p.get("ids"))));
            case "/api/channel/update":
                return changed(UserStore.updateChannel(Long.parseLong(p.get("id")), Long.parseLong(p.get("cat")),
                        p.get("name"), p.get("urls"), p.getOrDefault("epg", "")));
            case "/api/channels/move":
                // moveChannels returns a count, and any moved channel counts as success.
                return changed(UserStore.moveChannels(Long.parseLong(p.get("cat")), ids(p.get("ids"))) > 0);
            case "/api/settings": {
                // One editor collects this form's preferences; the language is stored through
                // AppUtils instead, not through this editor.
                SharedPreferences.Editor e = app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit();
                if (p.containsKey("lang")) {
                    AppUtils.saveLanguage(app, p.get("lang"));
                    // Re-reads the saved value rather than using the raw parameter, then applies
                    // it at once.
                    AppUtils.applyLanguage(app, AppUtils.language = AppUtils.getSavedLanguage(app));
                }
                if (p.containsKey("zap_invert")) e.putBoolean("zap_invert", "1".equals(p.get("zap_invert")));
                if (p.containsKey("aspect")) e.putString("aspect", p.get("aspect"));
                if (p.containsKey("hide_builtin")) {
                    AppUtils.builtinHidden = "1".equals(p.get("hide_builtin"));
                    e.putBoolean("hide_builtin", AppUtils.builtinHidden);
                }
                // commit writes synchronously, so the values are stored before TvList.postUpdate
                // and the ActivationRunnable posts below run.
                e.commit();
                // The player rebuilds its categories, as after a change to the lists.
                if (p.containsKey("hide_builtin")) TvList.postUpdate();
                // The page's server form sends only server, so it posts ActivationRunnable(4); the
                // settings form has no server field and posts 7.
                if (p.containsKey("server")) {
                    AppUtils.saveServer(app, p.get("server"));
                    MAIN.post(new ActivationRunnable(4));
                } else {
                    MAIN.post(new ActivationRunnable(7));
                }
                return ok(true);
            }
            case "/api/login": {
                // Sign-in counts as successful when parseJson accepts the login reply; otherwise
                // the answer is ok:false and nothing is posted.
                boolean in = AppUtils.parseJson(Pcdn.accountLogin(p.get("email"), p.get("password"), "")) != null;
                if (in) MAIN.post(new ActivationRunnable(6));
                return ok(in);
            }
            case "/api/logout":
                // The account is cleared on this request thread before the main-thread notice is
                // posted.
                AppUtils.clearAccount();
                MAIN.post(new ActivationRunnable(5));
                return ok(true);
            default:
                return null;
        }
    }

    /**
     * Request threads are not the UI thread, so anything touching activities or listeners is
     * posted through this handler to the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static JSONObject ok(boolean ok) throws Exception {
        return new JSONObject().put("ok", ok);
    }

    /** A change to the user's lists; the player reloads them. */
    private static JSONObject changed(boolean ok) throws Exception {
        // TvList.postUpdate runs only on success, so a failed edit triggers no reload.
        if (ok) TvList.postUpdate();
        return ok(ok);
    }

    private static long[] ids(String text) {
        // "3, 1,2" gives [3, 1, 2]; an empty or null text throws, and the request answers 400.
        String[] parts = text.split(",");
        long[] ids = new long[parts.length];
        for (int i = 0; i < parts.length; i++) ids[i] = Long.parseLong(parts[i].trim());
        return ids;
    }

    /**
     * The player takes the key when it is in front; outside the app the desktop remote does, and
     * without it the player is opened with the key.
     */
    private static boolean sendKey(int code) throws InterruptedException {
        RemoteKeyHandler player = PushReceiver.target;
        WeakReference front = ActivityTracker.activityRef;
        // The key goes straight to the player only when the front activity is that same object,
        // compared by identity; a registered player in the background does not qualify.
        if (player != null && front != null && front.get() == player) {
            MAIN.post(new ImportResultTask2(code, 1, player));
            return true;
        }
        LanInputService service = LanInputService.instance;
        if (service == null) {
            // The player comes to the front and takes the key there.
            openPlayer(new Intent().putExtra("lan_key", code));
            return true;
        }
        // done lets the main-thread task report back through a one-element array, and latch,
        // handed to that task, lets this request thread wait for it.
        boolean[] done = {false};
        CountDownLatch latch = new CountDownLatch(1);
        MAIN.post(new ImageLoadTask(done, service, code, latch));
        // Waits at most 3 seconds; on timeout the result is whatever done[0] holds then, which is
        // false unless the task already set it.
        latch.await(3, TimeUnit.SECONDS);
        return done[0];
    }

    private static void openPlayer(Intent extras) {
        App app = App.instance;
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an activity,
        // starts it.
        app.startActivity(extras.setClass(app, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static Map<String, String> params(String text) {
        Map<String, String> out = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            // '+' becomes a space before percent-decoding, so an encoded "%2B" still decodes to
            // '+'. Pairs with no '=' or an empty name are dropped, and a repeated name keeps its
            // last value: "a=1+2&b&a=x" gives {a: "x"}.
            if (eq > 0) out.put(Uri.decode(pair.substring(0, eq).replace('+', ' ')), Uri.decode(pair.substring(eq + 1).replace('+', ' ')));
        }
        return out;
    }

    /**
     * Each form posts urlencoded fields to an api path handled above. The remote buttons send
     * Android KeyEvent codes: 19–22 for the D-pad, 23 for centre, 4 for back, 82 for menu and
     * 24/25 for volume. The settings form always sends all four selects, so every save rewrites
     * each of those settings and posts a list update.
     */
    private static final String PAGE = "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'>"
            + "<title>Live TV</title><h1>Live TV</h1>"
            + "<h2>Remote</h2><form method=post action=/api/key>"
            + "<button name=code value=19>Up</button><button name=code value=20>Down</button>"
            + "<button name=code value=21>Left</button><button name=code value=22>Right</button>"
            + "<button name=code value=23>OK</button><button name=code value=4>Back</button>"
            + "<button name=code value=82>Menu</button><button name=code value=24>Vol+</button>"
            + "<button name=code value=25>Vol-</button></form>"
            + "<h2>Push play</h2><form method=post action=/api/play><input name=url size=40>"
            + "<label><input type=checkbox name=vod value=1>VOD</label><button>Play</button></form>"
            + "<h2>Play channel</h2><form method=post action=/api/channel><input name=id><button>Play</button></form>"
            + "<h2>Upload a channel list (txt / M3U)</h2><form method=post action=/api/upload>"
            + "<textarea name=list rows=6 cols=50></textarea><button>Upload</button></form>"
            + "<h2>My lists</h2><a href=/api/categories>categories</a> <a href=/api/favorites>favourites</a>"
            + "<form method=post action=/api/category/rename>id <input name=id> name <input name=name><button>Rename</button></form>"
            + "<form method=post action=/api/categories/order>ids <input name=ids><button>Order categories</button></form>"
            + "<form method=post action=/api/channels/order>category <input name=cat> ids <input name=ids><button>Order channels</button></form>"
            + "<form method=post action=/api/channels/move>to category <input name=cat> ids <input name=ids><button>Move</button></form>"
            + "<form method=post action=/api/channel/update>id <input name=id> category <input name=cat> name <input name=name>"
            + " urls <input name=urls> epg <input name=epg><button>Save channel</button></form>"
            + "<h2>Settings</h2><form method=post action=/api/settings>"
            + "<select name=lang><option value=zh-CN>中文</option><option value=en>English</option></select>"
            + "<select name=zap_invert><option value=0>Up = previous</option><option value=1>Up = next</option></select>"
            + "<select name=aspect><option>16:9</option><option>4:3</option><option value=orig>Original</option></select>"
            + "<select name=hide_builtin><option value=0>Show built-in sources</option><option value=1>Hide built-in sources</option></select>"
            + "<button>Save</button></form><form method=post action=/api/settings>server <input name=server><button>Set server</button></form>"
            + "<h2>Account</h2><form method=post action=/api/login>email <input name=email> password <input type=password name=password>"
            + "<button>Sign in</button></form><form method=post action=/api/logout><button>Sign out</button></form>";
}
