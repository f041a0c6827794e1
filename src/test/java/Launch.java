import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

/**
 * The host's part of starting the app, as Android does it: Robolectric has created App from the
 * manifest; this starts the launcher activity, follows every activity the app starts, lets the main
 * looper run in real time, sends the remote keys given in -Dlaunch.keys, and prints and saves each
 * screen. Run it with: mvn -q test -Dtest=Launch [-Dlaunch.seconds=N] [-Dlaunch.keys=MENU,wait:2,BACK]
 * [-Dlaunch.catalog=true] (starts the catalog stand-in and sets it as the app's server)
 * [-Dlaunch.log=true] (prints the device log) [-Dlaunch.files=DIR] (copied into the app's files)
 * [-Dlaunch.activity=CLASS] (an exported activity started instead of the launcher one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = host.HostSurfaceView.class)
public class Launch {

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private int shots;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("launch.log")) ShadowLog.stream = System.out;
        host.Host.registerDecoders();
        if (Boolean.getBoolean("launch.catalog")) {
            System.out.println(">>> catalog stand-in at " + host.Host.catalog(app).base());
        }
        String files = System.getProperty("launch.files");
        if (files != null) copy(new File(files), app.getFilesDir());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("no launcher activity in the manifest");
        main.setComponent(new ComponentName(app, System.getProperty("launch.activity", found.get(0).activityInfo.name)));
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
    }

    private void start(Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            System.out.println(">>> started outside the app: " + intent);
            return;
        }
        System.out.println(">>> start " + cn.getClassName() + " " + intent.getExtras());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(cn.getClassName());
        started.add(Robolectric.buildActivity(type, intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
        show("started " + cn.getShortClassName());
    }

    private Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    private void press(int code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Activity activity = top();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, code);
            if (dialog != null && dialog.isShowing()) dialog.dispatchKeyEvent(event);
            else if (activity != null) activity.dispatchKeyEvent(event);
        }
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogRoot = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogRoot != null) {
            System.out.println("--- dialog");
            print(dialogRoot);
        }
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
