package fr.galvirio.flegtWatch.app;

import static fr.galvirio.flegtWatch.app.AppTestCase.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.MonitoredAreaManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.MonitoredArea;
import fr.galvirio.flegtWatch.app.utils.LonLat;
import fr.galvirio.flegtWatch.app.utils.net.URLConnectionWrapper;
import fr.galvirio.flegtWatch.app.view.activity.MainActivity;
import fr.galvirio.flegtWatch.app.view.activity.MissionDetailActivity;

/** Shared steps of the map tests: what the app draws, a saved mission with its area, opening it. */
public final class MapTestSupport {

    /** Keeps every URL the app loads into a WebView (the map's javascript: calls), in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            scripts.add(url);
            super.loadUrl(url);
        }
    }

    /** The scripts the app has run on the page so far; cleared by the caller when needed. */
    public static List<String> scripts(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    public static boolean ran(WebView webView, String script) {
        return scripts(webView).contains("javascript:" + script);
    }

    /** The intent as another activity gets it: once through a Parcel, as between processes. */
    public static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Runs the main looper for 100 ms of its clock (frames too, when the Choreographer is paused). */
    public static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A session on the server stand-in, as the login screen leaves it (names and cookie stored). */
    public static void logIn() throws Exception {
        storeLogin();
        URLConnectionWrapper.login(app(), EMAIL, PASSWORD);
    }

    /** The stand-in's "Boumba Bek" area, stored as the mission form stores areas. */
    public static final String MA_ID = "ma-boumba";

    public static void storeArea() {
        List<List<Double>> polygon = new ArrayList<>();
        for (double[] p : new double[][] {{14.8, 2.2}, {15.4, 2.2}, {15.4, 2.8}, {14.8, 2.8}, {14.8, 2.2}})
            polygon.add(Arrays.asList(p[0], p[1]));
        MonitoredAreaManager.getInstance(app()).write(new MonitoredArea(MA_ID, "Boumba Bek", polygon));
    }

    /** A local mission over the area with a drawn target, saved by MissionManager. */
    public static Mission saveMission() {
        storeArea();
        Mission mission = new Mission("Field trip", null, 1700000000000L);
        mission.setMonitoredAreaId(MA_ID);
        mission.setMonitoredAreaTitle("Boumba Bek");
        mission.setTargetId("-1");
        mission.setTargetTitle("Custom polygon");
        mission.setTargetPolygon(Arrays.asList(new LonLat(15.0, 2.4), new LonLat(15.1, 2.4), new LonLat(15.1, 2.5), new LonLat(15.0, 2.4)));
        MissionManager.getInstance(app()).save(mission);
        return mission;
    }

    /** From the launcher, taps the first row of My missions and builds the detail screen it opens. */
    public static ActivityController<MissionDetailActivity> openFirstMission() {
        MainActivity main = startMain();
        RecyclerView list = main.findViewById(R.id.mission_list);
        waitFor(() -> list.getChildCount() > 0);
        tap(list, 0);
        return Robolectric.buildActivity(MissionDetailActivity.class, parcelled(shadowOf(main).getNextStartedActivity())).setup();
    }

    private MapTestSupport() {
    }
}
