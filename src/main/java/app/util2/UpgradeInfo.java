package app.util2;

import java.util.ArrayList;

/**
 * 远端升级元数据。
 */
public final class UpgradeInfo
{
    public long versionCode = 0L;
    public String versionName = "";
    public String note = "";
    public String apkMd5 = "";
    public long apkSize = 0L;
    public String apkUrl = "";
    public String apkUrlBackup = "";
    public final ArrayList<UpgradeChunk> chunks = new ArrayList<>();
    /** Set on the info read from update.json, the fallback source. */
    public boolean fromBackup;
}
