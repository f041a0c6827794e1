package app.listeners;

import android.graphics.Bitmap;

import com.galnotor.live.pcdn.Pcdn;

import org.json.JSONObject;

import app.httpd.UserHttpd;
import app.util2.AppUtils;
import app.util2.QrCodeRenderer;

/**
 * QR jobs for the panel, chosen by mode. The sizing modes do nothing once the panel is no longer
 * showing.
 */
public final class QrLoginTask implements Runnable {
    public final int mode;
    public final MainPanel host;

    public QrLoginTask(MainPanel host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    public final void run() {
        switch (mode) {
            case 0: {
                // Start the local HTTP server and render its base URL as the LAN QR off the UI thread.
                UserHttpd.start();
                final String uri = UserHttpd.baseUrl();
                // A null or empty base URL gives no bitmap, and the UI task receives null.
                final Bitmap bmp = (uri != null && uri.length() > 0) ? QrCodeRenderer.render(640, uri) : null;
                host.hostActivity.runOnUiThread(new UiTask(this, uri, bmp, 3));
                break;
            }
            case 1:
                if (host.isShowing()) host.layoutLanQr();
                break;
            case 2: {
                // Blocking wait (up to 180 s) for the QR login; the result is handled on the UI thread.
                final JSONObject qj = AppUtils.parseJson(Pcdn.awaitQrLogin(180));
                // Cleared whatever the result, including a timeout, before the result is handed to
                // the UI thread.
                host.qrPolling = false;
                host.hostActivity.runOnUiThread(new UiUpdateTask(this, qj, 6));
                break;
            }
            case 3:
                if (host.isShowing()) host.layoutLanQr();
                break;
            case 4:
                if (host.isShowing()) host.layoutAccountQr();
                break;
            default:
                // Render the login QR URL while the panel and its QR image exist.
                if (host.isShowing() && host.qrImage != null) {
                    String qu = Pcdn.qrLogin();
                    if (qu != null && !qu.isEmpty()) MainPanel.renderQr(host, qu);
                }
                break;
        }
    }
}
