package fr.galvirio.flegtWatch.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.utils.net.URLConnectionWrapper;
import fr.galvirio.flegtWatch.app.view.activity.MainActivity;
import fr.galvirio.flegtWatch.app.view.activity.MissionDetailActivity;

/** Helpers of the tests that talk to the server stand-in. */
public abstract class ServerTestCase extends AppTestCase {

    protected static final String EMAIL = "alice.martin@example.org";
    protected static final String PASSWORD = "alice-pass-1";

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until done, for at most 30 s (network callbacks, AsyncTasks). */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a dialog with that title or message, shown after the one given. */
    protected static AlertDialog waitForDialog(AlertDialog previous, int text) throws InterruptedException {
        String wanted = app().getString(text);
        waitFor(wanted, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != previous && d != null && d.isShowing()
                    && (wanted.equals(String.valueOf(shadowOf(d).getTitle())) || wanted.equals(String.valueOf(shadowOf(d).getMessage())));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Logs in against the stand-in through the app's own calls. */
    protected static void login() throws Exception {
        assertTrue(URLConnectionWrapper.login(app(), EMAIL, PASSWORD) && URLConnectionWrapper.describeUser(app()));
    }

    /** The HTTP status the stand-in answers to a GET with the stored session. */
    protected static int serverStatus(String path) throws Exception {
        HttpURLConnection c = URLConnectionWrapper.getURLConnection(app(), path);
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    /** Stores the mission on the stand-in as an earlier upload would have. */
    protected static void postMission(Mission mission) throws Exception {
        HttpURLConnection c = URLConnectionWrapper.getURLConnection(app(), "mission/create");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("data=" + URLEncoder.encode("{\"type\":\"mission\",\"missionId\":\"" + mission.getMissionId() + "\"}", "UTF-8")).getBytes("UTF-8"));
        }
        assertTrue(c.getResponseCode() == 200);
    }

    /** The stand-in's folder: the one of the trust store the build gives the test JVM. */
    protected static File stubDir() {
        return new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
    }

    protected static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Taps the row as a finger would: the list reacts to touch events, not to clicks. */
    protected static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** From the launcher, taps the mission in My missions and opens its detail screen. */
    protected static MissionDetailActivity openMission(Mission mission) {
        MainActivity main = startMain();
        RecyclerView list = main.findViewById(R.id.mission_list);
        tapRow(list, MissionManager.getInstance(app()).getMissions().indexOf(mission));
        MissionDetailActivity detail = next(main, MissionDetailActivity.class);
        idle();
        return detail;
    }
}
