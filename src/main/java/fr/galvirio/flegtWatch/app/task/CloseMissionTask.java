/*
 * Asks the server, in an AsyncTask background thread, to close a mission by connecting to the
 * relative path "mission/close/" plus the mission id. The result is true when MyRetrofit accepts
 * the response code, false on an IO error or when no connection is obtained, and null when no
 * mission is given.
 */
package fr.galvirio.flegtWatch.app.task;

import android.content.Context;
import android.os.AsyncTask;

import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.utils.net.MyRetrofit;
import fr.galvirio.flegtWatch.app.utils.net.URLConnectionWrapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * Background connexion task, to close a mission on the server
 */
public class CloseMissionTask extends AsyncTask<Mission, Void, Boolean> {
    /**
     * Held weakly, so get() can return null once the context is collected, and that null is what
     * the connection helper then receives.
     */
    private WeakReference<Context> context;

    protected CloseMissionTask(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Override
    protected Boolean doInBackground(Mission[] missions) {
        Mission mission = missions[0];

        if (mission == null){
            // null, unlike false, lets the caller tell a missing mission apart from a failed
            // request.
            return null;
        }

        try {
            HttpURLConnection httpURLConnection = URLConnectionWrapper.getURLConnection(this.context.get(),
                    "mission/close/" + mission.getMissionId());
            if (httpURLConnection != null) {
                httpURLConnection.connect();

                int responseCode = httpURLConnection.getResponseCode();

                // Only the status code is used; no response body is read before disconnecting.
                httpURLConnection.disconnect();

                return MyRetrofit.isResponseOk(responseCode);
            }
        } catch (IOException e) {
            // Errors while connecting or reading the status code end in false below.
            e.printStackTrace();
        }

        return false;
    }
}
