/*
 * Checks that AppConfig.fromJson reads alternative keys, trims and lowercases strings, and fills
 * in defaults, using a single JSON object whose expected values are traced below.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void fallbackKeysTrimmingAndDefaults() throws Exception {
        AppConfig config = AppConfig.fromJson(new JSONObject("{"
                + "\"generated_at\":77,\"api_base\":\"http://h/api//\",\"web_url\":\"http://h/web/\","
                + "\"notice\":\"  \",\"announcement\":\" hello \",\"crash_sign_base\":\" AB12 \","
                + "\"splash\":{\"url\":\"http://h/s.png\"},"
                + "\"plugin\":{\"ver\":3,\"version\":9,\"md5\":\"ABC\"}}"));
        assertEquals(77, config.channelsVersion);
        assertEquals("http://h/api", config.apiUrl);
        assertEquals("http://h/web/user/login", config.loginUrl);
        // The blank notice gives way to the trimmed announcement. splashDuration defaults to 5
        // because the splash object has only a url. Plugin ver 3 wins over version 9, and the md5
        // is lowercased just as crashSignBase is.
        assertEquals("hello", config.noticeText);
        assertEquals("ab12", config.crashSignBase);
        assertEquals(5, config.splashDuration);
        assertEquals(3, config.pluginVersion);
        assertEquals("abc", config.pluginMd5);
    }
}
