/*
 * Runs off the UI thread and hands its results back to the main thread. Kind 0 passes the server
 * address and QR bitmap to a kind-1 UiTask on the activity's UI thread. The image path tries the
 * disk cache and then the network, first for the main URL and then for the fallback URL. It posts
 * the bitmap it gets through ImageLoader.mainHandler.
 */
package app.listeners;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import app.net.HttpClient;
import app.httpd.UserHttpd;
import app.net.FetchResult;
import app.tasks.BackgroundTask;
import app.util2.ImageLoader;
import app.util2.QrCodeRenderer;

// 按 kind 分支的后台任务：
//   kind 0 = 启动本机服务并生成其地址的二维码，回到 UI 线程更新（first=Dialog, second=TextView, third=ImageView）
//   其余   = 按 URL 加载图片，失败再试备用 URL，成功后写入缓存并回传（first=URL, second=备用 URL）
public final class ImageLoadTask2 implements Runnable {
    public final int kind;
    public final Context context;
    public final Object first;
    public final Object second;
    public final ImageView third;

    public ImageLoadTask2(Context host, Object imageUrl, Object fallbackUrl, ImageView container, int kind) {
        this.kind = kind;
        this.context = host;
        this.first = imageUrl;
        this.second = fallbackUrl;
        this.third = container;
    }

    public final void run() {
        Bitmap bitmap = null;
        Context host = this.context;
        switch(kind) {
        case 0:
            // The server is started before its base URL is read. A null or empty URL skips
            // rendering, so the UI task gets a null bitmap, which it shows as a waiting state.
            UserHttpd.start();
            String url = UserHttpd.baseUrl();
            if(url != null && url.length() > 0) {
                bitmap = QrCodeRenderer.render(640, url);
            }
            ((Activity)host).runOnUiThread(new UiTask(this, url, bitmap, 1));
            break;
        default:
            String loadUrl = (String) first;
            // The disk cache is checked first and the network is fetched only on a miss. Bytes are
            // saved to disk only after they decode, so bytes that fail to decode are never written
            // to the disk cache.
            Bitmap cached = ImageLoader.loadFromDisk(host, loadUrl);
            if(cached == null) {
                FetchResult res = HttpClient.fetch(loadUrl);
                if(res.isSuccess()) {
                    byte[] body = res.body;
                    if(body != null && body.length > 0) {
                        cached = ImageLoader.decodeSampled(null, body, body.length);
                        if(cached != null) ImageLoader.saveToDisk(host, loadUrl, res.body);
                    }
                }
            }
            String usedUrl = loadUrl;
            // The fallback is tried only when the main URL gave no bitmap, and only if the
            // fallback is non-empty and differs from the main URL, so the same address is never
            // fetched twice.
            if(cached == null && !TextUtils.isEmpty((String) second) && !((String) second).equals(loadUrl)) {
                usedUrl = (String) second;
                cached = ImageLoader.loadFromDisk(host, usedUrl);
                if(cached == null) {
                    FetchResult res = HttpClient.fetch(usedUrl);
                    if(res.isSuccess()) {
                        byte[] body = res.body;
                        if(body != null && body.length > 0) {
                            cached = ImageLoader.decodeSampled(null, body, body.length);
                            if(cached != null) ImageLoader.saveToDisk(host, usedUrl, res.body);
                        }
                    }
                }
            }
            if(cached != null) {
                // The memory cache is keyed by the URL that worked, but the posted task receives
                // the requested loadUrl. Nothing is posted when both attempts fail.
                ImageLoader.memoryCache.put(usedUrl, cached);
                ImageLoader.mainHandler.post(new BackgroundTask(this, loadUrl, cached));
            }
        }
    }
}
