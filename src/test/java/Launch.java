import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's part of starting the app, as Android does it: Robolectric has created App from the
 * manifest; this starts the launcher activity, follows every activity the app starts, lets the main
 * looper run in real time, sends the remote keys given in -Dlaunch.keys, and prints and saves each
 * screen. Run it with: mvn -q test -Dtest=Launch [-Dlaunch.seconds=N] [-Dlaunch.keys=MENU,wait:2,BACK]
 * [-Dlaunch.catalog=true] (starts the catalog stand-in and sets it as the app's server)
 * [-Dcatalog.upgrade=N] (the version code that the stand-in offers as an update; 0 offers none)
 * [-Dlaunch.log=true] (prints the device log) [-Dlaunch.files=DIR] (copied into the app's files)
 * [-Dlaunch.activity=CLASS] (an exported activity started instead of the launcher one)
 * [-Dlaunch.extra.NAME=VALUE] (a string extra for it). The host is a TV box: the television UI mode,
 * the leanback feature, no touch mode, and keys sent through the top window's view root.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = host.HostSurfaceView.class)
public class Launch {

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private int shots;
    private ViewRootImpl focused;
    private ActivityController<? extends Activity> resumed;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("launch.log")) ShadowLog.stream = System.out;
        // The host is a TV box: the television UI mode, the leanback feature, and no touch mode.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        host.Host.registerDecoders();
        if (Boolean.getBoolean("launch.catalog")) {
            catalog.CatalogServer server = host.Host.catalog(app);
            server.upgradeVersion = Long.getLong("catalog.upgrade", 0L);
            System.out.println(">>> catalog stand-in at " + server.base());
        }
        String files = System.getProperty("launch.files");
        if (files != null) copy(new File(files), app.getFilesDir());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("no launcher activity in the manifest");
        main.setComponent(new ComponentName(app, System.getProperty("launch.activity", found.get(0).activityInfo.name)));
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("launch.extra.")) main.putExtra(name.substring(13), System.getProperty(name));
        }
        start(main);

        long seconds = Long.getLong("launch.seconds", 10);
        String keys = System.getProperty("launch.keys", "");
        for (String step : keys.isEmpty() ? new String[0] : keys.split(",")) {
            step = step.trim();
            if (step.startsWith("wait:")) {
                run(Duration.ofMillis((long) (Double.parseDouble(step.substring(5)) * 1000)));
            } else {
                run(Duration.ofMillis(1500));
                int code = KeyEvent.keyCodeFromString(step.startsWith("KEYCODE_") ? step : "KEYCODE_" + step);
                System.out.println(">>> key " + step);
                press(code);
                run(Duration.ofMillis(500));
                show("after " + step);
            }
        }
        run(Duration.ofSeconds(seconds));
        show("end");
    }

    /** Copies a folder into the app's storage, as adb push does. */
    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
        } else {
            java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Runs the main looper in step with the wall clock, following each started activity. */
    private void run(Duration span) throws Exception {
        long end = System.currentTimeMillis() + span.toMillis();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
        }
    }

    private void follow() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        for (int i = started.size() - 1; next == null && i >= 0; i--) {
            next = shadowOf(started.get(i).get()).getNextStartedActivity();
        }
        if (next != null) start(next);
        settle();
        Dialog dialog = dialog();
        Activity activity = top();
        if (dialog != null || activity != null) focus(dialog != null ? dialog.getWindow() : activity.getWindow());
    }

    /**
     * Starts an activity as Android does: the one in front pauses, and stops once the new one shows;
     * a running singleTask activity gets the intent instead, and what stands above it finishes; with
     * CLEAR_TOP a running instance and what stands above it finish.
     */
    private void start(Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            System.out.println(">>> started outside the app: " + intent);
            return;
        }
        System.out.println(">>> start " + cn.getClassName() + " " + intent.getExtras());
        ActivityController<? extends Activity> old = null;
        for (ActivityController<? extends Activity> c : started) {
            if (!c.get().isFinishing() && c.get().getClass().getName().equals(cn.getClassName())) old = c;
        }
        boolean reuse = old != null && RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(cn, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        if (old != null && (reuse || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            for (int i = started.indexOf(old) + (reuse ? 1 : 0); i < started.size(); i++) started.get(i).get().finish();
        }
        ActivityController<? extends Activity> covered = resumed;
        if (covered != null) covered.pause();
        if (reuse) {
            if (old != covered) old.restart().start();
            resumed = old.newIntent(intent).resume();
        } else {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(cn.getClassName());
            resumed = Robolectric.buildActivity(type, intent).setup();
            started.add(resumed);
        }
        if (covered != null && covered != resumed) covered.stop();
        settle();
        shadowOf(Looper.getMainLooper()).idle();
        show("started " + cn.getShortClassName());
    }

    /** Finished activities are destroyed; when the one in front finished, the one below it resumes. */
    private void settle() {
        for (ActivityController<? extends Activity> c : started) {
            if (!c.get().isFinishing() || c.get().isDestroyed()) continue;
            if (c == resumed) {
                c.pause().stop();
                resumed = null;
            }
            c.destroy();
        }
        for (int i = started.size() - 1; resumed == null && i >= 0; i--) {
            if (!started.get(i).get().isFinishing()) resumed = started.get(i).restart().start().resume();
        }
    }

    /** The window manager gives input focus to the top window and takes it from the one before. */
    private void focus(Window window) {
        ViewRootImpl root = window.getDecorView().getViewRootImpl();
        if (root == null || root == focused) return;
        if (focused != null && focused.getView() != null) ((ShadowViewRootImpl) Shadow.extract(focused)).callWindowFocusChanged(false);
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        focused = root;
    }

    private Activity top() {
        return resumed == null ? null : resumed.get();
    }

    /** The top dialog still showing, else null. */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** A key goes to the top window's view root, as the system sends it; its UP goes where its DOWN went. */
    private void press(int code) {
        Dialog dialog = dialog();
        Activity activity = top();
        Window window = dialog != null ? dialog.getWindow() : activity != null ? activity.getWindow() : null;
        if (window == null) return;
        focus(window);
        ViewRootImpl root = window.getDecorView().getViewRootImpl();
        long now = SystemClock.uptimeMillis();
        root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD));
        root.dispatchInputEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_UP, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD));
    }

    /** Prints the visible text of the top screen and of a showing dialog, and saves a PNG. */
    private void show(String label) throws Exception {
        Activity activity = top();
        if (activity == null) {
            System.out.println("=== " + label + ": no activity left");
            return;
        }
        System.out.println("=== " + label + ": " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root);
        Dialog dialog = dialog();
        View dialogRoot = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogRoot != null) {
            System.out.println("--- dialog");
            print(dialogRoot);
        }
        View focus = (dialogRoot != null ? dialogRoot : root).findFocus();
        if (focus instanceof TextView) System.out.println("--- focus " + ((TextView) focus).getText());
        else if (focus != null) System.out.println("--- focus " + focus.getClass().getSimpleName());
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        root.draw(canvas);
        if (dialogRoot != null) {
            // A dialog window wraps its content and sits in the middle of the screen.
            canvas.drawARGB(150, 0, 0, 0);
            dialogRoot.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST));
            int w = dialogRoot.getMeasuredWidth();
            int h = dialogRoot.getMeasuredHeight();
            dialogRoot.layout((1280 - w) / 2, (720 - h) / 2, (1280 + w) / 2, (720 + h) / 2);
            canvas.save();
            canvas.translate((1280 - w) / 2f, (720 - h) / 2f);
            dialogRoot.draw(canvas);
            canvas.restore();
        }
        File file = new File(dir, String.format("%02d-%s.png", ++shots, label.replaceAll("\\W+", "_")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- saved " + file);
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
