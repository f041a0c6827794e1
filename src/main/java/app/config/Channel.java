/*
 * Turns one JSON channel record into a Channel with an ordered list of playback URLs. It also
 * tests the channel's category bit mask against a category filter.
 */
package app.config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Channel {
   public long channelId;
   public String name = "";
   public String englishName = "";
   public String pinyin = "";
   public long channelCode;
   public String logoUrl = "";
   public int level;
   public long categoryBits;
   public String epgId = "";
   public long regionId;
   public final ArrayList<String> urls = new ArrayList<>();

   /**
    * Absent scalar keys give empty strings or 0, and an absent urls array gives an empty list.
    */
   public static Channel fromJson(JSONObject json) {
      Channel channel = new Channel();
      channel.channelId = json.optLong("id");
      channel.name = json.optString("name");
      channel.englishName = json.optString("en_name");
      channel.pinyin = json.optString("pinyin");
      channel.channelCode = json.optLong("channel_code");
      channel.logoUrl = json.optString("logo");
      channel.level = json.optInt("level");
      channel.categoryBits = json.optLong("category_bits");
      channel.epgId = json.optString("epg_id");
      channel.regionId = json.optLong("region_id");
      JSONArray urlArray = json.optJSONArray("urls");
      ArrayList<String> urlList = channel.urls;
      int index;
      if (urlArray != null) {
         for(index = 0; index < urlArray.length(); ++index) {
            // Each entry is trimmed and empty ones are dropped, but duplicates within the array
            // are kept.
            String url = urlArray.optString(index, "").trim();
            if (!url.isEmpty()) {
               urlList.add(url);
            }
         }
      }

      // The P2P address, if present, goes first
      String p2pUrl = json.optString("p2p_url", "").trim();
      // If the P2P URL already appears among urls, it keeps its existing position and is not added
      // a second time.
      if (!p2pUrl.isEmpty() && !urlList.contains(p2pUrl)) {
         urlList.add(0, p2pUrl);
      }

      return channel;
   }

   // 0 matches every channel, a negative value must equal the bits exactly,
   // any other value is the index of the bit to test
   public final boolean matchesCategory(long category) {
      boolean matches = true;
      boolean equalsBits = true;
      if (category == 0L) {
         matches = true;
      } else if (category < 0L) {
         if (this.categoryBits != category) {
            equalsBits = false;
         }

         matches = equalsBits;
      } else if ((this.categoryBits & 1L << (int)category) == 0L) {
         matches = false;
      }

      return matches;
   }
}
