package fr.galvirio.flegtWatch.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MapLayerManager;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.MonitoredAreaManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.utils.net.MyRetrofit;
import fr.galvirio.flegtWatch.app.utils.net.SharedPreferencesManager;
import fr.galvirio.flegtWatch.app.view.activity.MainActivity;
import fr.galvirio.flegtWatch.app.view.activity.MissionDetailActivity;

/**
 * Base of the app's tests: each test gets a new application, so the app's singletons, which keep
 * the first application they are given, are cleared first. Its helpers are static, for the
 * tests' support classes too.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String EMAIL = "alice.martin@example.org";
    public static final String PASSWORD = "alice-pass-1";

    @Before
    public void clearSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {MissionManager.class, ObservationManager.class, GPSTrackManager.class,
                MapLayerManager.class, MonitoredAreaManager.class, SharedPreferencesManager.class, MyRetrofit.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a login as the app does after a successful one. */
    public static void storeLogin() {
        SharedPreferencesManager.getInstance(app()).userLogin(EMAIL, PASSWORD, "Martin", "Alice", EMAIL);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper and its clock in short slices until the condition holds (network
     * callbacks, background tasks, frames when the Choreographer is paused), at most 30 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static ActivityController<MainActivity> main;

    public static MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    /** The main screen from startMain stopped while another screen was open, then shown again. */
    public static void backToMain() {
        main.pause().stop().restart().resume();
        idle();
    }

    /** Builds and shows the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** From the launcher, taps that row of My missions and builds the detail screen it opens. */
    public static MissionDetailActivity openMission(int position) {
        MainActivity main = startMain();
        tap(main.findViewById(R.id.mission_list), position);
        MissionDetailActivity detail = next(main, MissionDetailActivity.class);
        idle();
        return detail;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row as a finger would: the app's RecyclerTouchListener reacts to touch events, not to clicks. */
    public static void tap(RecyclerView list, int position) {
        touch(list, position, 0);
    }

    /** Holds the finger on the row past the long-press timeout. */
    public static void longPress(RecyclerView list, int position) {
        touch(list, position, 1000);
    }

    private static void touch(RecyclerView list, int position, long hold) {
        idle();
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The text of that view in each row shown, top to bottom. */
    public static List<String> rowTexts(RecyclerView list, int id) {
        idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    /** The alert dialog shown last. */
    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses that button of the alert dialog shown last. */
    public static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }
}
