package com.brirotro.edu.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import com.brirotro.edu.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Run by AppStart through JUnitCore (not a test: the name keeps surefire off it). Launches the start
 * activity on a 360x640 dp xhdpi screen, lets its calls to the backend replacement finish, follows
 * the activities the app starts next as a phone would, then prints the visible screen (view tree
 * with ids and texts, a showing dialog, the latest Toast) and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    private static final int MAX_SCREENS = 8;
    private static final long WAIT_MS = 10_000;
    private static final long MAX_DELAY_MS = 5_000;

    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ActivityController<? extends Activity> resumed;
    private int toasts;

    @Test
    public void launch() throws Exception {
        // started here, in the sandbox, as the tests do: a server started in AppStart, outside it,
        // reset the app's first connection (most likely Robolectric's security provider at work)
        BackendServer server = TestServer.start();
        System.out.println("-- backend replacement on https://localhost:" + server.port());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(
                RuntimeEnvironment.getApplication(),
                System.getProperty("start.activity", "com.brirotro.edu.activity.LauncherActivity"));
        for (int i = 0; intent != null; i++) {
            if (intent.getComponent() == null || i == MAX_SCREENS) {
                System.out.println("-- not followed (outside the app, or screen " + (i + 1) + "): " + intent);
                break;
            }
            System.out.println("-- starts " + intent.getComponent().getClassName());
            open(intent);
            intent = settle();
        }
        if (stack.isEmpty()) {
            throw new AssertionError("no activity left on the screen");
        }
        Activity top = stack.get(stack.size() - 1).get();
        System.out.println("== screen: " + top.getClass().getName());
        print(top.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog:");
            print(dialog.getWindow().getDecorView(), "");
        } else {
            dialog = null;
        }
        screenshot(top.getWindow().getDecorView(), dialog, new File("target/screenshots/start.png"));
    }

    /** Builds the activity the intent names; the one it covers is paused and stopped, as on a phone. */
    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = resumed;
        if (below != null) {
            below.pause();
        }
        resumed = Robolectric.buildActivity(type, intent);
        stack.add(resumed);
        resumed.setup();
        if (below != null) {
            below.stop();
        }
    }

    /**
     * Idles the main looper until the app's calls are done and its delayed steps have run (at most
     * 5 s of app time, 10 s in all), or until the app starts another activity, which it returns.
     */
    private Intent settle() throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        long delayed = 0;
        int quiet = 0;
        while (System.currentTimeMillis() < end && app.peekNextStartedActivity() == null) {
            looper.idle();
            if (callRunning()) {
                quiet = 0;
            } else if (++quiet >= 5) {
                if (delayed >= MAX_DELAY_MS || looper.getNextScheduledTaskTime().isZero()) {
                    break;
                }
                looper.idleFor(Duration.ofMillis(500));
                delayed += 500;
                quiet = 0;
            }
            Thread.sleep(20);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("-- Toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                if (controller == resumed) {
                    controller.pause().stop();
                    resumed = null;
                }
                stack.remove(i).destroy();
            }
        }
        Intent next = app.getNextStartedActivity();
        if (next == null && resumed == null && !stack.isEmpty()) {
            // the top one finished without opening another: the one below comes back
            resumed = stack.get(stack.size() - 1).restart().resume();
        }
        return next;
    }

    /** An OkHttp dispatcher thread is at work (it bears the URL while a call runs) rather than waiting in its pool. */
    private static boolean callRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.startsWith("OkHttp http") || name.equals("OkHttp Dispatcher") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** One line per view on the screen (a pager's page beside it is not): class, #id, "text" (or the hint of an empty field). */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String name = view.getClass().getSimpleName();
        StringBuilder line = new StringBuilder(indent).append(name.isEmpty() ? view.getClass().getName() : name);
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(idName(view));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                line.append(" \"").append(text.getText()).append('"');
            } else if (text.getHint() != null) {
                line.append(" hint=\"").append(text.getHint()).append('"');
            }
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "0x" + Integer.toHexString(view.getId());
        }
    }

    /** Draws the screen, and a showing dialog dimmed over it in the middle, into a PNG. */
    private static void screenshot(View root, Dialog dialog, File out) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot: " + out + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
