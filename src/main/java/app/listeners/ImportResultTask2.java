package app.listeners;

import app.util2.AppUtils;

import com.galnotor.live.ui.PlayerActivity;

/** Results posted to the UI thread: kinds 0 and 1 go to the player, other kinds report a channel list import. */
public final class ImportResultTask2 implements Runnable {
    public final int kind;
    public final Object payload;
    public final int code;
    /**
     * Argument order is code first, then kind, then payload.
     */
    public ImportResultTask2(int code, int kind, Object payload) {
        this.kind = kind; this.payload = payload; this.code = code;
    }
    @Override public void run() {
        // Kinds 0 and 1 both forward code to the player, so payload must be a PlayerActivity.
        switch (kind) {
            case 0: {
                ((PlayerActivity)payload).onRemoteKey(code); break; }
            case 1: {
                ((PlayerActivity)payload).onRemoteKey(code); break; }
            // Here payload must be a BackgroundTask. Code 1 means imported, 0 means not a list, and
            // any other value means a download failure.
            default: BackgroundTask t = (BackgroundTask)payload;
              String key;
              String en;
              String zh;
              if (code == 1) {
                  key = "localimport.ok";
                  en = "Imported";
                  zh = "\u5df2\u5bfc\u5165\u81ea\u5b9a\u4e49\u9891\u9053";
              } else if (code == 0) {
                  key = "urlimport.notlist";
                  en = "Not a channel list (M3U / txt only)";
                  zh = "\u4e0d\u662f\u9891\u9053\u5217\u8868\uff08\u4ec5\u652f\u6301 M3U / txt \u5217\u8868\uff09";
              } else {
                  key = "urlimport.neterr";
                  en = "Download failed";
                  zh = "\u4e0b\u8f7d\u5931\u8d25\uff0c\u68c0\u67e5\u94fe\u63a5\u6216\u7f51\u7edc";
              }
              t.host.showToast(AppUtils.localize(key, en, zh)); return;
        }
    }
}
