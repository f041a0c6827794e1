/*
 * Builds one flat, mutable settings object from a JSON document through the static fromJson, which
 * reads top-level keys and the nested sections splash, upgrade, p2p and plugin. Missing keys leave
 * empty strings or zeros, and several settings accept alternative key names in a fixed order of
 * precedence. URL bases lose their trailing slashes, and the login address is derived from the web
 * base.
 */
package app.config;

import org.json.JSONObject;

public final class AppConfig {
   public String channelsUrl = "";
   public String channelsJsonUrl = "";
   public long channelsVersion;
   public String epgUrl = "";
   public long epgVersion;
   public String apiUrl = "";
   public String webUrl = "";
   public String loginUrl = "";
   public String iconSignBase = "";
   public String splashUrl = "";
   public String splashBackupUrl = "";
   public int splashDuration = 5;
   public long splashStartTime;
   public long splashEndTime;
   public long upgradeVersionCode;
   public String upgradeVersionName = "";
   public String apkUrl = "";
   public String apkBackupUrl = "";
   public String apkMd5 = "";
   public String upgradeNote = "";
   public String noticeText = "";
   public String noticeTitle = "";
   public long noticeVersion;
   public int liveDelaySec;
   public int bufferTargetSec;
   public String crashReportUrl = "";
   public String crashSignBase = "";
   public String pluginUrl = "";
   public String pluginMd5 = "";
   public int pluginVersion;

   /**
    * Every lookup uses the opt methods, so absent keys or sections never throw. An absent section
    * leaves that group at its field defaults, so splashDuration stays 5.
    */
   public static AppConfig fromJson(JSONObject json) {
      AppConfig config = new AppConfig();
      config.channelsUrl = json.optString("channels_url");
      config.channelsJsonUrl = json.optString("channels_json_url");
      // Falls back to generated_at when channels_version is missing, and to 0 when both are
      // missing.
      config.channelsVersion = json.optLong("channels_version", json.optLong("generated_at"));
      config.epgUrl = json.optString("epg_url");
      config.epgVersion = json.optLong("epg_version");
      // The api_base fallback is always looked up, but it is used only when api_url is absent.
      config.apiUrl = json.optString("api_url", json.optString("api_base"));
      if (config.apiUrl == null) {
         config.apiUrl = "";
      } else {
         config.apiUrl = config.apiUrl.replaceAll("/+$", "");
      }

      config.webUrl = json.optString("web_url", json.optString("web_base"));
      if (config.webUrl == null) {
         config.webUrl = "";
      } else {
         config.webUrl = config.webUrl.replaceAll("/+$", "");
      }

      // With no web base, loginUrl keeps its empty default rather than becoming a bare
      // "/user/login".
      if (!config.webUrl.isEmpty()) {
         config.loginUrl = config.webUrl + "/user/login";
      }

      config.iconSignBase = json.optString("icon_sign_base", "");
      // Read but not stored
      json.optLong("server_time");
      JSONObject section = json.optJSONObject("tracker");
      if (section != null) {
         section.optString("public_url");
      }

      section = json.optJSONObject("splash");
      if (section != null) {
         config.splashUrl = section.optString("url");
         section.optString("url_portrait", section.optString("portrait_url"));
         config.splashBackupUrl = section.optString("url_backup");
         section.optLong("version");
         // A splash section without a duration also gives 5, matching the field default.
         config.splashDuration = section.optInt("duration", 5);
         config.splashStartTime = section.optLong("start_time");
         config.splashEndTime = section.optLong("end_time");
      }

      section = json.optJSONObject("upgrade");
      if (section != null) {
         config.upgradeVersionCode = section.optLong("version_code");
         config.upgradeVersionName = section.optString("version_name");
         config.apkUrl = section.optString("apk_url");
         config.apkBackupUrl = section.optString("apk_url_backup");
         config.apkMd5 = section.optString("apk_md5");
         config.upgradeNote = section.optString("note");
      }

      // The first non-blank of several alternative keys wins
      String[] noticeCandidates = new String[]{json.optString("notice"), json.optString("announcement"), json.optString("announce"), json.optString("bulletin")};
      int count = noticeCandidates.length;

      int index;
      String candidate;
      // Missing keys come back as empty strings, so the blank check skips them along with
      // whitespace-only values. For example, notice "  " and announcement " News " give "News". If
      // every candidate is blank, noticeText stays empty. Titles below follow the same rule.
      for(index = 0; index < count; ++index) {
         candidate = noticeCandidates[index];
         if (candidate != null && !candidate.trim().isEmpty()) {
            config.noticeText = candidate.trim();
            break;
         }
      }

      String[] titleCandidates = new String[]{json.optString("notice_title"), json.optString("announcement_title"), json.optString("bulletin_title")};
      count = titleCandidates.length;

      for(index = 0; index < count; ++index) {
         candidate = titleCandidates[index];
         if (candidate != null && !candidate.trim().isEmpty()) {
            config.noticeTitle = candidate.trim();
            break;
         }
      }

      // notice_version wins over announcement_version, and 0 is used when neither is present.
      config.noticeVersion = json.optLong("notice_version", json.optLong("announcement_version"));
      section = json.optJSONObject("p2p");
      if (section != null) {
         config.liveDelaySec = section.optInt("live_delay_sec", 0);
         config.bufferTargetSec = section.optInt("buffer_target_sec", 0);
      }

      config.crashReportUrl = json.optString("crash_report_url", "").trim();
      // Trimmed and lowercased, so " ABC " is stored as "abc". The plugin MD5 is normalised the
      // same way.
      config.crashSignBase = json.optString("crash_sign_base", "").trim().toLowerCase();
      section = json.optJSONObject("plugin");
      if (section != null) {
         config.pluginUrl = section.optString("url", "").trim();
         config.pluginMd5 = section.optString("md5", "").trim().toLowerCase();
         // "ver" wins over "version", and the version is 0 without either.
         config.pluginVersion = section.optInt("ver", section.optInt("version", 0));
      }

      return config;
   }
}
