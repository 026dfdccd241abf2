package fr.galvirio.flegtWatch.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.robolectric.shadows.ShadowToast;

import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.utils.net.URLConnectionWrapper;

/** Helpers of the tests that talk to the server stand-in. */
public abstract class ServerTestCase extends AppTestCase {

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a dialog with that title or message, shown after the one given. */
    protected static AlertDialog waitForDialog(AlertDialog previous, int text) {
        String wanted = app().getString(text);
        waitFor(() -> {
            AlertDialog d = dialog();
            return d != previous && d != null && d.isShowing()
                    && (wanted.equals(String.valueOf(shadowOf(d).getTitle())) || wanted.equals(String.valueOf(shadowOf(d).getMessage())));
        });
        return dialog();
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
}
