/*
 * Exercises the box's LAN HTTP server, UserHttpd, by posting forms from a background thread and
 * checking what they change in the player, the user store and the app settings. Before each test,
 * reflection closes any socket left in UserHttpd's static server field and stores a newly found
 * free port as lan_port, which post() then starts the server on. Requests run off the main thread
 * while the test keeps the main looper running, because answers come only while that looper runs.
 * Tests that need a player build one through host.Player, and stop() tears it down before
 * resetting app state.
 */
package app.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.cache.UserStore;
import app.config.ChannelCategory;
import app.util2.AppUtils;

import com.galnotor.live.App;
import com.galnotor.live.ui.PlayerActivity;

import host.Player;
import host.Steps;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = host.HostSurfaceView.class)
public class LanServerTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private Player player;

    /**
     * Each Robolectric sandbox has its own server, and an earlier one may hold the default port:
     * this test's server gets a free port of its own.
     */
    @Before
    public void ownPort() throws Exception {
        java.lang.reflect.Field server = UserHttpd.class.getDeclaredField("server");
        server.setAccessible(true);
        // Binding port 0 lets the system pick a free port; the probe socket closes when the try
        // ends, leaving that number for UserHttpd to bind.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            // Closing the old socket and writing the new port happen under the UserHttpd class
            // lock, as one step for any code that locks on the same class.
            synchronized (UserHttpd.class) {
                if (server.get(null) != null) ((java.net.ServerSocket) server.get(null)).close();
                app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putInt("lan_port", free.getLocalPort()).commit();
            }
        }
    }

    @After
    public void stop() {
        if (player != null) player.stop();
        Steps.resetApp();
    }

    /** A form POST to the box's server, answered while the main looper runs. */
    private String post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // form holds alternating name and value pairs, and only the values are URL-encoded;
        // ("code", "20") becomes code=20. A trailing name without a value is ignored.
        for (int i = 0; i + 1 < form.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // A one-element array lets the lambda hand back the answer body, or the exception text if
        // the request fails.
        String[] answer = new String[1];
        Thread t = new Thread(() -> {
            try {
                // Each request calls start() first, so the first post brings the server up on the
                // port chosen in ownPort.
                UserHttpd.start();
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + UserHttpd.port() + path).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Status 400 and above is read from the error stream, so failing requests still
                // return their body.
                try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                    answer[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                answer[0] = e.toString();
            }
        });
        t.start();
        // Waits up to 5 seconds for the request thread to end, then runs the looper a further 200
        // ms so main-thread work the request queued finishes before the caller asserts.
        Steps.until(5000, () -> !t.isAlive());
        Steps.run(200);
        return answer[0];
    }

    @Test
    public void thePageAndAnUnknownPathAnswer() throws Exception {
        assertTrue(post("/").contains("<h2>Push play</h2>"));
        assertEquals("{\"ok\":false}", post("/api/nothing"));
    }

    @Test
    public void keysChannelTapsAndPushPlayReachThePlayer() throws Exception {
        player = new Player(app);
        PlayerActivity p = player.activity;
        // Key code 20 is KEYCODE_DPAD_DOWN; it moves the player to channel 102.
        assertEquals("{\"ok\":true}", post("/api/key", "code", "20"));
        assertEquals(102L, p.currentChannel.channelId);
        post("/api/channel", "id", "201");
        assertEquals(201L, p.currentChannel.channelId);
        // A pushed URL plays as a temporary channel with id -90001, whose first URL is the one
        // that was pushed.
        post("/api/play", "url", player.server.base() + "/live/9.ts", "vod", "0");
        assertEquals(-90001L, p.currentChannel.channelId);
        assertEquals(player.server.base() + "/live/9.ts", p.currentChannel.urls.get(0));
        assertEquals(4, p.categories.size());
        post("/api/settings", "hide_builtin", "1");
        assertEquals("only All and Favorites are left", 2, p.categories.size());
    }

    @Test
    public void aKeyWhileAnotherScreenIsInFrontOpensThePlayerWithIt() throws Exception {
        player = new Player(app);
        PlayerActivity p = player.activity;
        // Pausing and stopping puts the player behind another screen, so the key has to start the
        // player activity instead of acting on it directly.
        player.controller.pause().stop();
        assertEquals("{\"ok\":true}", post("/api/key", "code", "20"));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        // The start intent is delivered to the same activity through newIntent, resume and window
        // focus, after which the key has moved it to channel 102.
        player.controller.restart().start().newIntent(open).resume().windowFocusChanged(true);
        Steps.run(200);
        assertEquals(102L, p.currentChannel.channelId);
    }

    @Test
    public void anUploadedListIsImportedAndCanBeEdited() throws Exception {
        // Each #genre# line opens a category, so Home gets two channels and Films gets one.
        String list = "Home,#genre#\nHome One,http://h/1.ts\nHome Two,http://h/2.ts\nFilms,#genre#\nFilm,http://h/3.ts\n";
        assertEquals("{\"ok\":true}", post("/api/upload", "list", list));
        JSONArray cats = new JSONArray(post("/api/categories"));
        assertEquals(2, cats.length());
        // Category and channel ids are read from the server's answers instead of being assumed.
        long home = cats.getJSONObject(0).getLong("id");
        long films = cats.getJSONObject(1).getLong("id");
        JSONArray chans = new JSONArray(post("/api/channels", "cat", String.valueOf(home)));
        assertEquals(2, chans.length());
        post("/api/category/rename", "id", String.valueOf(home), "name", "Family");
        assertEquals("Family", ((ChannelCategory) UserStore.getCategories().get(0)).categoryName);
        // The ids are applied in the order given, so Films becomes the first category.
        post("/api/categories/order", "ids", films + "," + home);
        assertEquals(films, ((ChannelCategory) UserStore.getCategories().get(0)).categoryId);
        // Moving Home's first channel into Films brings Films to two channels.
        post("/api/channels/move", "cat", String.valueOf(films), "ids", String.valueOf(chans.getJSONObject(0).getLong("id")));
        assertEquals(2, UserStore.getCategoryChannels(films).size());
        long two = chans.getJSONObject(1).getLong("id");
        // One update call sets the category, the name and the URL list of the second channel.
        post("/api/channel/update", "id", String.valueOf(two), "cat", String.valueOf(home), "name", "Two HD", "urls", "http://h/2hd.ts");
        assertEquals("Two HD", UserStore.getChannel(two).name);
        assertEquals("http://h/2hd.ts", UserStore.getChannel(two).urls.get(0));
    }

    @Test
    public void settingsAndSignInFromThePhone() throws Exception {
        post("/api/settings", "zap_invert", "1", "aspect", "4:3", "lang", "zh-CN");
        assertTrue(app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getBoolean("zap_invert", false));
        assertEquals("4:3", AppUtils.getAspectRatio(app));
        assertEquals("zh-CN", AppUtils.language);
        // An unknown account is refused with ok false; a known one signs in, and logout signs it
        // out again.
        assertEquals("{\"ok\":false}", post("/api/login", "email", "nobody", "password", "x"));
        assertEquals("{\"ok\":true}", post("/api/login", "email", "viewer@example.com", "password", "x"));
        assertTrue(AppUtils.isLoggedIn());
        post("/api/logout");
        assertFalse(AppUtils.isLoggedIn());
        post("/api/settings", "server", "tv.example.com");
        assertEquals("tv.example.com", AppUtils.getServerAddress(app));
    }
}
