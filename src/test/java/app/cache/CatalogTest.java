/*
 * Drives the channel catalog through a local catalog server under Robolectric. The splash screen
 * loads the config, the SQLite or JSON channel list and the EPG database, and the tests then read
 * the result through ChannelCatalog, EpgStore and UserStore. The server field is shared by the
 * helper and the tests. It is started lazily, so a test can create it first and adjust configExtra
 * before loading. stop() runs Steps.resetApp and then stops any server a test started. Text and
 * M3U lists are parsed and imported into UserStore, whose categories ChannelCatalog can then
 * select like the built-in ones.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.config.Channel;
import app.model.ChannelData;
import app.util.EpgStore;

import catalog.CatalogServer;

import com.galnotor.live.App;
import com.galnotor.live.player.ChannelResumeStore;
import com.galnotor.live.ui.SetupActivity;
import com.galnotor.live.ui.SplashActivity;
import com.hd.zhibo.R;

import host.Host;
import host.Steps;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * The Robolectric application cast to App; the tests read config, catalogCategories and the
     * user lists through it after a load.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private CatalogServer server;

    @After
    public void stop() {
        // App state is reset first; the server stays null, and is not stopped, in tests that never
        // create one.
        Steps.resetApp();
        if (server != null) server.stop();
    }

    /**
     * Creates the server only if the test has not done so already, so configExtra changes made
     * beforehand survive. It then stores privacy_ver 2, the consent value the splash dialog saves,
     * and waits up to 10 seconds for splashReady.
     */
    private SplashActivity loadFromServer() throws Exception {
        if (server == null) server = Host.catalog(app);
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("privacy_ver", 2).commit();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(Steps.until(10000, () -> splash.splashReady));
        return splash;
    }

    @Test
    public void setupRefusesEmptyAndBadHostsAndSavesAGoodOne() {
        SetupActivity setup = Robolectric.setupActivity(SetupActivity.class);
        // Whitespace-only input counts as empty, so the message is the empty-address one rather
        // than the invalid-domain one.
        setup.urlField.setText("  ");
        setup.findViewById(R.id.setup_connect).performClick();
        assertEquals(View.VISIBLE, setup.errorView.getVisibility());
        assertEquals("Enter your server address.", setup.errorView.getText().toString());
        // A space and a '!' make the host invalid; the activity stays open so the address can be
        // corrected.
        setup.urlField.setText("bad host!");
        setup.findViewById(R.id.setup_connect).performClick();
        assertTrue(setup.errorView.getText().toString().startsWith("Invalid domain"));
        assertFalse(setup.isFinishing());
        // A host with a port is stored exactly as typed under server_host, then the splash is
        // started and setup finishes.
        setup.urlField.setText("tv.example.com:8080");
        setup.findViewById(R.id.setup_connect).performClick();
        assertEquals("tv.example.com:8080", app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("server_host", ""));
        Intent next = Steps.nextStarted(setup);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void configCatalogAndEpgLoadFromTheServer() throws Exception {
        server = Host.catalog(app);
        // Only the plain .gz file can give the catalog here.
        server.configExtra.put("channels_json_url", server.base() + "/gone/channels.json");
        loadFromServer();
        assertNotNull(app.config);
        // epgUrl is taken from the served config and is built on the server's own base address.
        assertEquals(server.base() + "/epg.db", app.config.epgUrl);
        assertEquals(4, ChannelCatalog.totalCount());
        assertEquals(2, app.catalogCategories.size());
        // The EPG database opens after the load and not during it, so the test polls for it before
        // asking what is on now.
        assertTrue(Steps.until(5000, EpgStore::isDatabaseOpen));
        assertEquals("News One programme 3", EpgStore.getNowPlaying("news1").title);
        assertEquals("News One programme 4", EpgStore.getNowPlaying("news1").nextTitle);
    }

    @Test
    public void jsonListIsUsedWhenTheSqliteCatalogCannotBeHad() throws Exception {
        server = Host.catalog(app);
        // Pointing channels_url at a missing path makes the SQLite catalog unobtainable, so the
        // same four channels must come from the JSON list.
        server.configExtra.put("channels_url", server.base() + "/gone/channels.db.gz");
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("privacy_ver", 2).commit();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(Steps.until(10000, () -> splash.splashReady));
        assertEquals(4, ChannelCatalog.totalCount());
    }

    @Test
    public void categoriesFavouritesAndLookupsFollowTheSelection() throws Exception {
        loadFromServer();
        // Category 2 holds two channels, and the first of them has channelId 201.
        ChannelCatalog.selectCategory(2L);
        assertEquals(2, ChannelCatalog.count());
        assertEquals(201L, ChannelCatalog.channelAt(0).channelId);
        assertTrue(ChannelCatalog.containsChannel(4L));
        assertEquals("VIP Movies", ChannelCatalog.current().englishName);
        // Channel 101 is not among category 2's channels, so findChannel reports false.
        assertFalse(ChannelCatalog.findChannel(101L));
        ChannelCatalog.selectCategory(0L);
        // With category 0, which lists all four channels, movePrevious lands on position 3.
        assertTrue(ChannelCatalog.hasIndex(0));
        assertTrue(ChannelCatalog.movePrevious());
        assertEquals(3, ChannelCatalog.currentPosition());
        // Marking 102 as a favorite and selecting category -1 shows the favorites list, which then
        // holds only that channel.
        UserStore.favorites.put(102L, 1);
        ChannelCatalog.selectCategory(-1L);
        assertEquals(1, ChannelCatalog.count());
        assertEquals(102L, ChannelCatalog.current().channelId);
        // A saved resume entry for channel 202 resolves to index 3 of the all-channels list, and
        // that channel becomes current.
        ChannelResumeStore.save(app, 202L, 4L, 0);
        ChannelCatalog.selectCategory(0L);
        assertEquals(3, ChannelResumeStore.resolveIndex(app));
        assertEquals(202L, ChannelCatalog.current().channelId);
    }

    @Test
    public void txtAndM3uListsMergeIntoTheUserLists() throws Exception {
        server = Host.catalog(app);
        // parse takes the raw list text; the served .txt list yields three channels.
        ChannelData txt = TvList.parse(server.txt());
        assertEquals(3, ((List) txt.channelList).size());
        // The first M3U entry carries its EPG id through to epgId.
        ChannelData m3u = TvList.parse(server.m3u());
        Channel lan = (Channel) ((List) m3u.channelList).get(0);
        assertEquals("lan1", lan.epgId);
        // importUrl gives 1 for the served list; for a missing list it gives -1, which the added 1
        // turns into 0.
        assertEquals(1, TvList.importUrl(server.base() + "/lists/tv.txt"));
        assertEquals(0, TvList.importUrl(server.base() + "/lists/none.txt") + 1);
        // After the import there are two user channels; the first has two URLs under one name and
        // channel code 501.
        assertEquals(2, UserStore.getChannelCount());
        Channel one = (Channel) UserStore.channels.get(0);
        assertEquals("Home One", one.name);
        assertEquals(2, one.urls.size());
        assertEquals(501L, one.channelCode);
        // An imported channel's categoryBits is a user category id, which ChannelCatalog selects
        // like a built-in category.
        assertTrue(UserStore.isCategoryId(one.categoryBits));
        ChannelCatalog.selectCategory(one.categoryBits);
        assertEquals(2, ChannelCatalog.count());
        assertTrue(TvList.contains(one.channelId));
        // Dropping ord and reopening the file through a new handle leaves a table in the older
        // shape for the rename below.
        UserStore.db.execSQL("ALTER TABLE tvch DROP COLUMN ord");
        String path = UserStore.db.getPath();
        UserStore.db.close();
        UserStore.db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, 0);
        assertFalse("an older table without ord refuses the write", UserStore.renameCategory("Renamed", one.categoryBits));
        assertEquals("and keeps its channels", 2, UserStore.getChannelCount());
    }
}
