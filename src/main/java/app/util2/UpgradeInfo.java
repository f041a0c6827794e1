package app.util2;

/**
 * 远端升级元数据。
 */
public final class UpgradeInfo
{
    public String title = "";
    public String url = "";
    public String body = "";
    public String tag = "";
    public int versionCode = 0;
    public long time = 0L;
}
