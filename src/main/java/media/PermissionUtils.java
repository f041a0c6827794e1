package media;

import android.Manifest;
import android.content.Context;

/**
 * Runtime permission checks (API 23 and later).
 */
public final class PermissionUtils {
    /** PackageManager.PERMISSION_GRANTED (0) when the app may read shared storage. */
    public static int checkStorage(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
