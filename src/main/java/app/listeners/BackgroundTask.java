package app.listeners;

import app.cache.TvList;

/**
 * Runs off the UI thread. Mode 0 imports a channel list from url; any other mode renders url as a
 * QR.
 */
public final class BackgroundTask implements Runnable {
    public final int mode;
    public final MainPanel host;
    public final String url;

    public BackgroundTask(MainPanel host, String url, int mode) {
        this.mode = mode;
        this.host = host;
        this.url = url;
    }

    public final void run() {
        switch (mode) {
            case 0: {
                // Import the channel list from url off the UI thread; -1 on failure.
                int n = -1;
                // Any exception becomes -1, so the UI callback always runs with a count.
                try { n = TvList.importUrl(url); } catch (Throwable ignore) { n = -1; }
                final int count = n;
                host.hostActivity.runOnUiThread(new ImportResultTask2(count, 2, this));
                break;
            }
            default:
                // Render the QR for url while the panel is still showing.
                if (host.isShowing()) MainPanel.renderQr(host, url);
                break;
        }
    }
}
