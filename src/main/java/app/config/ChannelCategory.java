/*
 * Builds a ChannelCategory from a JSON record with opt lookups, so missing keys yield empty
 * strings or 0 instead of throwing.
 */
package app.config;

import org.json.JSONObject;

public final class ChannelCategory {
   public long categoryId;
   public String categoryName = "";
   public String englishName = "";
   public String logoUrl = "";
   public int sortOrder;

   public static ChannelCategory fromJson(JSONObject json) {
      ChannelCategory category = new ChannelCategory();
      category.categoryId = json.optLong("id");
      category.categoryName = json.optString("name");
      category.englishName = json.optString("en_name");
      category.logoUrl = json.optString("logo");
      category.sortOrder = json.optInt("sort");
      return category;
   }
}
