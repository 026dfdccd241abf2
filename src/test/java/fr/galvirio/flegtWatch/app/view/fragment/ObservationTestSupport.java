package fr.galvirio.flegtWatch.app.view.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.view.activity.MainActivity;

/** Observations and missions saved through the app's managers, and gestures on the lists. */
public final class ObservationTestSupport {

    public static final long DAY = 86_400_000L;
    public static final long T0 = 1_600_000_000_000L;

    private ObservationTestSupport() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves an observation; with content, its resource is a file of those bytes. */
    public static Observation saveObservation(String title, long date, String mime, String content, String missionId)
            throws Exception {
        String path = null;
        if (content != null) {
            File file = new File(app().getFilesDir(), "res" + date);
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            path = Uri.fromFile(file).toString();
        }
        Observation obs = new Observation(title, date, 2.5, 48.1, path, 0, mime, "comment of " + title, false);
        obs.setMissionId(missionId);
        ObservationManager.getInstance(app()).save(obs);
        return obs;
    }

    public static Mission saveMission(String title, long date) {
        Mission mission = new Mission(title, null, date);
        MissionManager.getInstance(app()).save(mission);
        return mission;
    }

    public static File observationFile(long date) {
        return new File(app().getFilesDir(), "OBSERVATION/OBS_" + date);
    }

    public static JSONObject observationJson(long date) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(observationFile(date).toPath()), StandardCharsets.UTF_8));
    }

    /** Starts the app and shows My observations from the drawer. */
    public static MyObservationsFragment openMyObservations() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_my_observations, 0);
        idle();
        return (MyObservationsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, five seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) return;
            Thread.sleep(5);
        }
    }

    public static List<String> shownTitles(RecyclerView rv) {
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.obs_title)).getText().toString());
        return titles;
    }

    public static void tap(RecyclerView rv, int position) {
        touch(rv, position, MotionEvent.ACTION_DOWN);
        touch(rv, position, MotionEvent.ACTION_UP);
        pause();
    }

    public static void longPress(RecyclerView rv, int position) {
        touch(rv, position, MotionEvent.ACTION_DOWN);
        pause();
        touch(rv, position, MotionEvent.ACTION_UP);
        pause();
    }

    private static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static void touch(RecyclerView rv, int position, int action) {
        idle();
        View row = rv.getChildAt(position);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, row.getLeft() + 10, row.getTop() + row.getHeight() / 2f, 0);
        rv.dispatchTouchEvent(e);
        e.recycle();
    }
}
