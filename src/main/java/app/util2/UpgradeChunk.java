package app.util2;

/**
 * One part of a chunked APK download.
 */
public final class UpgradeChunk
{
    public int index;
    public String name = "";
    public long size;
    public String md5 = "";
    public String url = "";
    public String urlBackup = "";
}
