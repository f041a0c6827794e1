/*
 * Routes each request by path in handle(), building the config, channel JSON, gzip'd catalog and
 * EPG database anew each time; the catalog database is filled from channelsJson() so both agree,
 * and each SQLite file is written under the work directory and deleted once read.
 */
package catalog;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * STAND-IN for the catalog server that the app is set up against, which can't be had here. It runs
 * on 127.0.0.1 (port given, 0 for any free one) and serves what the app asks of such a server: the
 * config JSON, the channel list as JSON and as a gzip'd SQLite catalog, an EPG database whose
 * programmes span the time it was started, a splash image, channel lists as M3U and TXT, an
 * MPEG-TS stream (H.264 + AAC) sent on without end as a live channel (under /vod/ once, as a
 * video), update info with its APK (whole and in chunks), a plugin file when one is set, and a crash-report endpoint that keeps what it receives. A
 * missing path answers 404, which is how a broken line looks. Its SQLite files are made with
 * Android's SQLite, so it runs inside the Robolectric host (Launch and the tests).
 */
public final class CatalogServer {
    /** {id, name, English name, number, level, category bit, epg id, lines...} */
    static final Object[][] CHANNELS = {
            {101L, "新闻一台", "News One", 1L, 0, 1, "news1", "/live/1.ts", "/missing/1.ts"},
            {102L, "新闻二台", "News Two", 2L, 0, 1, "news2", "/missing/2.ts", "/live/2.ts"},
            {201L, "体育台", "Sports", 3L, 0, 2, "sport", "/live/3.ts"},
            {202L, "会员影院", "VIP Movies", 4L, 1, 2, "movie", "/live/4.ts"},
    };
    static final String[][] CATEGORIES = {{"1", "新闻", "News"}, {"2", "体育", "Sports"}};

    public final long startedSec = System.currentTimeMillis() / 1000L;
    public final List<byte[]> crashUploads = new CopyOnWriteArrayList<>();
    public final List<String> crashQueries = new CopyOnWriteArrayList<>();
    /** Newer version offered by /update.json and the config's upgrade block; 0 offers none. */
    public volatile long upgradeVersion;
    /** The APK the update points at. */
    public volatile byte[] apk = "not really an apk".getBytes(StandardCharsets.UTF_8);
    /** The plugin file that /plugin.jar serves; null serves none. */
    public volatile byte[] plugin;
    /** Config JSON keys added or replaced, e.g. plugin or notice. */
    public final JSONObject configExtra = new JSONObject();
    private final HttpServer server;
    private final File dir;
    private final byte[] stream;

    public CatalogServer(int port, File workDir) throws IOException {
        dir = workDir;
        dir.mkdirs();
        stream = Files.readAllBytes(new File(dataDir(), "live.ts").toPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** stubs/data, found from the working directory (the project's root under Maven). */
    static File dataDir() {
        return new File(System.getProperty("catalog.data", "stubs/data"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/config.json")) {
                send(ex, 200, "application/json", config().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/channels.json")) {
                send(ex, 200, "application/json", channelsJson().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/channels.db.gz")) {
                send(ex, 200, "application/octet-stream", gzip(catalogDb()));
            } else if (path.equals("/epg.db")) {
                send(ex, 200, "application/octet-stream", epgDb());
            } else if (path.equals("/splash.png")) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(dataDir(), "splash.png").toPath()));
            } else if (path.equals("/lists/tv.m3u")) {
                send(ex, 200, "audio/x-mpegurl", m3u().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/lists/tv.txt")) {
                send(ex, 200, "text/plain", txt().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/live/")) {
                live(ex);
            } else if (path.startsWith("/vod/")) {
                send(ex, 200, "video/mp2t", stream);
            } else if (path.equals("/update.json") && upgradeVersion > 0) {
                send(ex, 200, "application/json", update().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app.apk") && upgradeVersion > 0) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (path.matches("/parts(-backup)?/part-000[01]\\.png") && upgradeVersion > 0) {
                send(ex, 200, "image/png", part(path.charAt(path.length() - 5) - '0'));
            } else if (path.equals("/plugin.jar") && plugin != null) {
                send(ex, 200, "application/java-archive", plugin);
            } else if (path.equals("/crash") && "POST".equals(ex.getRequestMethod())) {
                crashQueries.add(ex.getRequestURI().getRawQuery());
                crashUploads.add(gunzip(readAll(ex.getRequestBody())));
                send(ex, 200, "application/json", "{\"code\":200}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    public JSONObject config() throws Exception {
        JSONObject c = new JSONObject()
                .put("channels_url", base() + "/channels.db.gz")
                .put("channels_json_url", base() + "/channels.json")
                .put("channels_version", startedSec)
                .put("epg_url", base() + "/epg.db")
                .put("epg_version", startedSec)
                .put("api_url", base() + "/api")
                .put("web_url", base() + "/web")
                .put("splash", new JSONObject().put("url", base() + "/splash.png").put("duration", 5))
                .put("crash_report_url", base() + "/crash")
                .put("crash_sign_base", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
        if (upgradeVersion > 0) c.put("upgrade", update());
        for (java.util.Iterator<String> it = configExtra.keys(); it.hasNext(); ) {
            String k = it.next();
            c.put(k, configExtra.get(k));
        }
        return c;
    }

    public JSONObject channelsJson() throws Exception {
        JSONArray cats = new JSONArray();
        for (int i = 0; i < CATEGORIES.length; i++) {
            cats.put(new JSONObject().put("id", Long.parseLong(CATEGORIES[i][0])).put("name", CATEGORIES[i][1])
                    .put("en_name", CATEGORIES[i][2]).put("sort", i));
        }
        JSONArray chans = new JSONArray();
        for (Object[] c : CHANNELS) {
            JSONArray urls = new JSONArray();
            for (int i = 7; i < c.length; i++) urls.put(base() + c[i]);
            chans.put(new JSONObject().put("id", c[0]).put("name", c[1]).put("en_name", c[2]).put("channel_code", c[3])
                    .put("level", c[4]).put("category_bits", 1L << (Integer) c[5]).put("epg_id", c[6]).put("urls", urls));
        }
        return new JSONObject().put("categories", cats).put("channels", chans);
    }

    private byte[] catalogDb() throws Exception {
        File f = new File(dir, "channels-" + System.nanoTime() + ".db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, name TEXT, en_name TEXT, logo TEXT, sort INTEGER)");
        db.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY, name TEXT, en_name TEXT, pinyin TEXT, channel_code INTEGER,"
                + " logo TEXT, level INTEGER, category_bits INTEGER, epg_id TEXT, region_id INTEGER, urls TEXT, sort INTEGER)");
        JSONObject all = channelsJson();
        JSONArray cats = all.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            ContentValues cv = new ContentValues();
            cv.put("id", c.getLong("id"));
            cv.put("name", c.getString("name"));
            cv.put("en_name", c.getString("en_name"));
            cv.put("sort", c.getInt("sort"));
            db.insert("categories", null, cv);
        }
        JSONArray chans = all.getJSONArray("channels");
        for (int i = 0; i < chans.length(); i++) {
            JSONObject c = chans.getJSONObject(i);
            JSONArray urls = c.getJSONArray("urls");
            StringBuilder joined = new StringBuilder();
            for (int u = 0; u < urls.length(); u++) joined.append(u > 0 ? "#" : "").append(urls.getString(u));
            ContentValues cv = new ContentValues();
            cv.put("id", c.getLong("id"));
            cv.put("name", c.getString("name"));
            cv.put("en_name", c.getString("en_name"));
            cv.put("channel_code", c.getLong("channel_code"));
            cv.put("level", c.getInt("level"));
            cv.put("category_bits", c.getLong("category_bits"));
            cv.put("epg_id", c.getString("epg_id"));
            cv.put("urls", joined.toString());
            cv.put("sort", i);
            db.insert("channels", null, cv);
        }
        db.close();
        byte[] bytes = Files.readAllBytes(f.toPath());
        f.delete();
        return bytes;
    }

    /** Half-hour programmes from seventy minutes before the start, the third one on air at the start. */
    private byte[] epgDb() throws IOException {
        File f = new File(dir, "epg-" + System.nanoTime() + ".db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE epg_programs (epg_id TEXT, title TEXT, start INTEGER, \"end\" INTEGER)");
        long first = startedSec - 3600L - 600L;
        for (Object[] c : CHANNELS) {
            for (int i = 0; i < 8; i++) {
                ContentValues cv = new ContentValues();
                cv.put("epg_id", (String) c[6]);
                cv.put("title", c[2] + " programme " + (i + 1));
                cv.put("start", first + i * 1800L);
                cv.put("end", first + (i + 1) * 1800L);
                db.insert("epg_programs", null, cv);
            }
        }
        db.close();
        byte[] bytes = Files.readAllBytes(f.toPath());
        f.delete();
        return bytes;
    }

    public String m3u() {
        return "#EXTM3U\n#EXTINF:-1 tvg-id=\"lan1\" group-title=\"Lan\",Lan One\n" + base() + "/live/11.ts\n"
                + "#EXTINF:-1 tvg-id=\"lan2\" group-title=\"Lan\",Lan Two\n" + base() + "/live/12.ts\n";
    }

    public String txt() {
        return "Home,#genre#\nHome One," + base() + "/live/21.ts\nHome One," + base() + "/missing/21.ts\n"
                + "Home Two," + base() + "/live/22.ts\n";
    }

    /** The update info; the APK is also offered in two chunks (under /parts/ and /parts-backup/). */
    public JSONObject update() throws Exception {
        JSONArray chunks = new JSONArray();
        for (int i = 0; i < 2; i++) chunks.put(new JSONObject().put("i", i).put("size", part(i).length).put("md5", md5(part(i))));
        return new JSONObject().put("package", "com.hd.zhibo").put("version_code", upgradeVersion)
                .put("version_name", "9.9." + upgradeVersion).put("note", "Faster zapping")
                .put("apk_url", base() + "/app.apk").put("apk_md5", md5(apk)).put("apk_size", apk.length)
                .put("chunks", chunks).put("base_url", base() + "/parts").put("base_url_backup", base() + "/parts-backup");
    }

    /** Chunk 0 or 1 of the APK: its first half, or the rest. */
    private byte[] part(int i) {
        int half = apk.length / 2;
        return java.util.Arrays.copyOfRange(apk, i == 0 ? 0 : half, i == 0 ? half : apk.length);
    }

    /** The stream, sent again and again until the client goes away. */
    private void live(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                out.write(stream);
                out.flush();
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } catch (IOException gone) {
            // the player closed the connection
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    static byte[] gunzip(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(data)));
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
