/*
 * Uploads one mission, its observations with their resource files, and its GPS tracks to the
 * server on a background thread, and shows progress in a notification that has a cancel action.
 * doInBackground posts the mission first, and goes on to the observations and then the tracks only
 * if that request succeeds or the mission was already uploaded. Each later step's failure message
 * is collected instead of stopping the loop. Progress strings carry a label and a step index
 * joined by a delimiter, and the UI thread splits them to move a bar of total + 1 steps. The stop
 * receiver registered in the constructor is unregistered in onPostExecute or onCancelled, which
 * also post the final notification.
 */
package fr.galvirio.flegtWatch.app.service;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.model.Track;
import fr.galvirio.flegtWatch.app.utils.Tools;
import fr.galvirio.flegtWatch.app.utils.io.IOTools;
import fr.galvirio.flegtWatch.app.utils.net.MyRetrofit;
import fr.galvirio.flegtWatch.app.utils.net.URLConnectionWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload mission and observations as a background job
 */
public class UploadService extends AsyncTask<Void, String, List<String>> {
    /**
     * Joins a label and a step index in each publishProgress string; String.split treats it as a
     * regex, and none of these characters is special there, so it matches literally.
     */
    private static final String delimiter = "<&>";
    /**
     * Observation count plus track count; the progress bar maximum is total + 1, so one extra step
     * is reserved for the mission request.
     */
    private final int total;
    /**
     * Notification id taken from the mission id's hash, so every notification posted for the same
     * mission replaces the previous one instead of stacking.
     */
    private final int mId;

    /**
     * Weak references do not keep the context or view alive; every appContext.get() call assumes
     * the referent is still there.
     */
    private final WeakReference<Context> appContext;
    private final WeakReference<View> currentView;
    private final Fragment mFragment;
    private final Application application;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;

    private final List<Observation> mObservations;
    private final List<Track> mTracks;
    private final Mission mMission;

    /**
     * Must be the same id for the channel created in initChannels and for every builder, or on API
     * 26+ the notifications have no channel to post to.
     */
    private final String CHANNEL_ID = "flegtwatch_channel_id";
    /**
     * The same action string is used by the receiver's filter and by the pending intent behind the
     * notification's cancel button.
     */
    private final String actionStop = "fr.galvirio.flegtWatch.app.service.UploadService.STOP";

    // cancels the upload when the notification's cancel action is triggered
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Runs on the main thread; cancel(true) interrupts the worker and makes isCancelled()
        // true, so the upload loops stop at their next check and onCancelled runs instead of
        // onPostExecute.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(actionStop)) {
                UploadService.this.cancel(true);
            }
        }
    };

    /**
     * The fragment must be attached to an activity here, since getActivity() is dereferenced. The
     * receiver is registered right away and stays registered until the task completes or is
     * cancelled.
     */
    public UploadService(Fragment
                                 fragmentMissionDisplay, Mission mission,
                         List<Observation> obsToUpload, List<Track> trackToUpload, String maId, String maTitle) {
        mFragment = fragmentMissionDisplay;
        currentView = new WeakReference<>(mFragment.getView());
        mMission = mission;
        mObservations = obsToUpload;
        mTracks = trackToUpload;
        // total number of steps
        total = mObservations.size() + mTracks.size();
        // Example: a mission id "M1" always yields the same hash, so repeated uploads of that
        // mission reuse one notification slot.
        mId = mMission.getMissionId().hashCode();

        // Uses the application context so that registering and unregistering the receiver do not
        // depend on the fragment's activity staying alive.
        appContext = new WeakReference<>(mFragment.getActivity().getApplicationContext());
        application = mFragment.getActivity().getApplication();

        IntentFilter filter = new IntentFilter();
        filter.addAction(actionStop);
        appContext.get().registerReceiver(receiver, filter);
    }

    /**
     * Notification channels exist only from API 26 (O); on older versions the builder's channel id
     * is ignored, so returning early is enough.
     */
    private void initChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = appContext.get().getString(R.string.upload_channel_name);
        String description = appContext.get().getString(R.string.upload_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.setDescription(description);

        NotificationManager notificationManager =
                appContext.get().getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Builds the ongoing progress notification. Its cancel action fires an implicit broadcast with
     * actionStop, which the receiver registered in the constructor catches. Cancelling mId first
     * clears a finished, error or cancelled notification left from an earlier upload of the same
     * mission.
     */
    private void initNotification() {
        initChannels();
        Intent intent = new Intent();
        intent.setAction(actionStop);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext.get(), 0, intent, 0);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, appContext.get().getString(R.string.cancel), pendingIntent).build();
        mNotifyManager = (NotificationManager) appContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(appContext.get(), CHANNEL_ID)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.mipmap.ic_logo_flegt_watch)
                .setContentTitle(appContext.get().getString(R.string.upload_ongoing))
                .setContentText(appContext.get().getString(R.string.upload_mission))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(action);
        mNotifyManager.cancel(mId);
    }

    /**
     * Starts the bar at 0 of total + 1; this needs initNotification to have set mBuilder and
     * mNotifyManager.
     */
    private void setStartedNotification() {
        // Set up a progress bar that will be incremented
        mBuilder.setProgress(total + 1, 0, false);
        // Issues the notification
        mNotifyManager.notify(mId, mBuilder.build());
    }

    private void setProgressNotification() {
        // Changes only the builder; the new text becomes visible at the next notify, in
        // updateProgressNotification.
        mBuilder.setContentText(appContext.get().getString(R.string.upload_progress));
    }

    /**
     * The index i is 0 when the mission request starts, 1 when it succeeds, k + 2 for observation
     * k, and observations + k + 2 for track k. Example: 3 observations and 2 tracks give a maximum
     * of 6, and the last track reaches 3 + 1 + 2 = 6, a full bar.
     */
    private void updateProgressNotification(int i, String msg) {
        // Sets the progress indicator to a max value, the
        // current completion percentage, and "determinate" state
        mBuilder.setProgress(total + 1, i, false);
        // At step 0 the title and text set in initNotification are kept; later steps switch the
        // title and name the item in the expanded text.
        if (i != 0) {
            mBuilder.setContentTitle(appContext.get().getString(R.string.upload_progress));
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(appContext.get().getResources().getString(R.string.upload_resource_name, msg)));
        }

        // Displays the progress bar
        mNotifyManager.notify(mId, mBuilder.build());
    }

    /**
     * Replaces the builder rather than editing it, so the ongoing flag, the cancel action and the
     * progress bar of the old one are all dropped. The old notification is cancelled, then the
     * completed one is posted under the same id.
     */
    private void setCompletedNotification() {
        // copy title
        String title = mMission.getTitle();

        mBuilder = new NotificationCompat.Builder(appContext.get(), CHANNEL_ID);
        // When the loop is finished, updates the notification
        mBuilder.setContentTitle(appContext.get().getString(R.string.upload_mission_completed, title))
                // Removes the progress bar
                .setSmallIcon(R.mipmap.ic_logo_flegt_watch)
                .setContentText(null)
                .setOngoing(false)
                .setStyle(null)
                .setAutoCancel(true)
                .setProgress(0, 0, false);
        mNotifyManager.cancel(mId);
        mNotifyManager.notify(mId, mBuilder.build());
    }

    /**
     * Same replacement as the completed notification, with the error title and no item name.
     */
    private void setErrorNotification() {
        // When the loop is finished, updates the notification
        mBuilder = new NotificationCompat.Builder(appContext.get(), CHANNEL_ID);
        mBuilder.setContentTitle(appContext.get().getString(R.string.error_upload))
                // Removes the progress bar
                .setSmallIcon(R.mipmap.ic_logo_flegt_watch)
                .setContentText(null)
                .setOngoing(false)
                .setStyle(null)
                .setAutoCancel(true)
                .setProgress(0, 0, false);
        mNotifyManager.cancel(mId);
        mNotifyManager.notify(mId, mBuilder.build());
    }

    /**
     * Same replacement, reached from onCancelled after the cancel action or any other
     * cancel(true).
     */
    private void setCancelledNotification() {
        // When the loop is finished, updates the notification
        mBuilder = new NotificationCompat.Builder(appContext.get(), CHANNEL_ID);
        mBuilder.setContentTitle(appContext.get().getString(R.string.upload_cancelled))
                // Removes the progress bar
                .setSmallIcon(R.mipmap.ic_logo_flegt_watch)
                .setContentText(null)
                .setOngoing(false)
                .setStyle(null)
                .setAutoCancel(true)
                .setProgress(0, 0, false);
        mNotifyManager.cancel(mId);
        mNotifyManager.notify(mId, mBuilder.build());
    }

    /**
     * Tracks with no points, or already flagged as uploaded, are skipped silently and publish no
     * progress. Returning early on cancellation leaves the track unflagged, so a later run sends
     * it again.
     */
    private void uploadTrack(Track currentTrack, GPSTrackManager gpsTrackManager, int k) throws IOException, JSONException {
        if (currentTrack.getTrackPoints().isEmpty() || currentTrack.isUploaded()) {
            // nothing to upload
            return;
        }

        // check if cancelled
        if (isCancelled()) {
            return;
        }

        // All three upload kinds post to the same path; the "type" field in the JSON tells them
        // apart.
        HttpURLConnection conn = URLConnectionWrapper.getURLConnection(appContext.get(), "mission/create");
        if (conn == null) {
            // A null connection is reported with the not-logged-in message; the caller adds it to
            // the error list.
            throw new IOException(appContext.get().getResources().getString(R.string.user_not_logged));
        }
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        JSONObject trackJSONObject = currentTrack.toJSONObject(true, true);
        trackJSONObject.put("type", "track");

        // check if cancelled
        if (isCancelled()) {
            return;
        }

        // Closing the writers flushes the buffered form body into the connection, which must
        // happen before getResponseCode sends the request.
        OutputStream os = conn.getOutputStream();
        try (OutputStreamWriter writer = new OutputStreamWriter(os)) {
            try (BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                bufferedWriter.write("data=" + URLEncoder.encode(trackJSONObject.toString(), "UTF-8"));
            }
        } finally {
            if (os != null) {
                os.close();
            }
        }

        // get if response
        int code = conn.getResponseCode();
        if (!MyRetrofit.isResponseOk(code)) {
            // connection error
            String date = Tools.getDateAsString(appContext.get(), currentTrack.getDateStart()) + " - " + Tools.getDateAsString(appContext.get(), currentTrack.getDateStop());
            String msg = appContext.get().getString(R.string.upload_error, appContext.get().getString(R.string.the_track), date);
            throw new IOException(msg + " (" + conn.getResponseMessage() + ", status: " + code + ")");
        }

        // set as uploaded
        currentTrack.setUploaded(true);
        gpsTrackManager.edit(currentTrack, mMission);

        String msg = Tools.getDateAsString(appContext.get(), currentTrack.getDateStart()) + " - " + Tools.getDateAsString(appContext.get(), currentTrack.getDateStop()) + " publiée";
        // k already includes the observation offset, so this repeats the index the caller
        // published before the request.
        publishProgress(msg + delimiter + (k + 2)); // progression
    }

    /**
     * Sends the mission's descriptive fields as form-encoded JSON in one "data" parameter.
     * Returning early on cancellation leaves the mission unflagged.
     */
    private void uploadMission(MissionManager missionManager) throws IOException, JSONException {
        // open connection to the server
        HttpURLConnection conn = URLConnectionWrapper.getURLConnection(appContext.get(), "mission/create");
        if (conn == null) {
            throw new IOException(appContext.get().getResources().getString(R.string.user_not_logged));
        }
        // check if cancelled
        if (isCancelled()) {
            return;
        }

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setDoOutput(true);

        JSONObject missionJSONObject = new JSONObject();
        missionJSONObject.put("type", "mission"); //JSONType
        missionJSONObject.put("missionId", mMission.getMissionId());  // missionId
        // The creation timestamp is sent as a string, not as a JSON number.
        missionJSONObject.put("creationDate", Long.toString(mMission.getCreationDate())); // creationDate
        missionJSONObject.put("checkList", mMission.getCheckList()); // checkList
        missionJSONObject.put("title", mMission.getTitle()); // title

        missionJSONObject.put("maId", mMission.getMonitoredAreaId()); // MA Id
        missionJSONObject.put("targetId", mMission.getTargetId()); // target Id
        missionJSONObject.put("targetPolygon", Tools.stringifyPolygon(mMission.getTargetPolygon())); // target polygon

        // check if cancelled
        if (isCancelled()) {
            return;
        }

        OutputStream os = conn.getOutputStream();
        try (OutputStreamWriter writer = new OutputStreamWriter(os)) {
            try (BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                bufferedWriter.write("data=" + URLEncoder.encode(missionJSONObject.toString(), "UTF-8"));
            }
        } finally {
            if (os != null) {
                os.close();
            }
        }

        // get if response
        int code = conn.getResponseCode();
        // A non-OK status is thrown with the mission title; doInBackground then stops without
        // sending observations or tracks.
        if (!MyRetrofit.isResponseOk(code)) {
            // connection error
            String title = mMission.getTitle();
            String msg = appContext.get().getString(R.string.upload_error, appContext.get().getString(R.string.the_mission), title);
            throw new IOException(msg + " (" + conn.getResponseMessage() + ", status: " + code + ")");
        }

        // store uploaded state, set only after an OK response
        mMission.setUploaded(true);
        // The mission moves to PERFORM status together with the uploaded flag, and both are saved
        // through the manager.
        mMission.setStatus(Mission.ProgressStatus.PERFORM);
        missionManager.edit(mMission);
        // Index 1 marks the mission step as done on the progress bar.
        publishProgress("Fichier de la mission publié" + delimiter + 1);
    }

    /**
     * Posts the observation's metadata only. It never sets the uploaded flag; doInBackground does
     * that after the resource upload, or directly when there is no resource.
     */
    private void uploadObservation(Observation currentObservation) throws IOException, JSONException {
        // open connection to the server
        HttpURLConnection conn = URLConnectionWrapper.getURLConnection(appContext.get(), "mission/create");
        if (conn == null) {
            throw new IOException(appContext.get().getResources().getString(R.string.user_not_logged));
        }
        // check if cancelled
        if (isCancelled()) {
            return;
        }

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setDoOutput(true);

        JSONObject oi = new JSONObject();
        oi.put("type", "observation");      // JSON type
        oi.put("obsId", currentObservation.getObsId()); // obsId
        oi.put("missionId", currentObservation.getMissionId()); // missionId
        oi.put("title", currentObservation.getTitle()); // title
        oi.put("comment", currentObservation.getComment()); // comment
        oi.put("mimeType", currentObservation.getResource().getMimeType()); // resource type
        // resourceName is sent only when a resource path exists, the same condition under which
        // doInBackground uploads the file.
        if (currentObservation.getResource().getPath() != null) {
            oi.put("resourceName", currentObservation.getResource().getPath().getLastPathSegment()); // resource name
        }
        oi.put("longitude", currentObservation.getLongitude());
        oi.put("latitude", currentObservation.getLatitude());
        oi.put("date", currentObservation.getDate());

        // check if cancelled
        if (isCancelled()) {
            return;
        }

        OutputStream os = conn.getOutputStream();
        try (OutputStreamWriter writer = new OutputStreamWriter(os)) {
            try (BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                bufferedWriter.write("data=" + URLEncoder.encode(oi.toString(), "UTF-8"));
            }
        } finally {
            if (os != null) {
                os.close();
            }
        }

        // get if response
        int code = conn.getResponseCode();
        if (!MyRetrofit.isResponseOk(code)) {
            // connection error
            String title = currentObservation.getTitle();
            String msg = appContext.get().getString(R.string.upload_error, appContext.get().getString(R.string.the_obs), title);
            throw new IOException(msg + " (" + conn.getResponseMessage() + ", status: " + code + ")");
        }
    }

    /**
     * Posts the file to mission/upload/<obsId>, named after its last path segment. The observation
     * is flagged and saved only after finish() returns, which happens only on HTTP 200; any other
     * status throws first.
     */
    private void uploadResource(Observation currentObservation, ObservationManager observationManager, int obsIdx) throws IOException {
        // check if cancelled
        if (isCancelled()) {
            return;
        }
        // send resource
        MultipartUtility multipart = new MultipartUtility(appContext.get(), "mission/upload/" + currentObservation.getObsId());
        multipart.addFilePart(currentObservation.getResource().getPath().getLastPathSegment(), currentObservation.getResource().getPath());
        multipart.finish();

        // set as uploaded
        currentObservation.setUploaded(true);
        observationManager.edit(currentObservation);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        initNotification();
        setStartedNotification();
    }

    @Override
    protected List<String> doInBackground(Void... unusedParams) {
        List<String> errorList = new ArrayList<>();
        MissionManager missionManager = MissionManager.getInstance(application);
        ObservationManager observationManager = ObservationManager.getInstance(application);
        GPSTrackManager gpsTrackManager = GPSTrackManager.getInstance(application);

        // send mission information to the server (first request)
        publishProgress(mMission.getTitle() + delimiter + 0);
        // An already uploaded mission sends no request, so step 1 is never published and the bar
        // jumps from 0 to the first observation's index.
        if (!mMission.isUploaded()) {
            try {
                // When the mission request fails, observations and tracks are not sent.
                uploadMission(missionManager);
            } catch (JSONException | IOException e1) {
                // if the first request failed, stop
                errorList.add(e1.getMessage());
                // Returns after a single error without a cancellation check, so onPostExecute
                // shows this as a failed upload.
                return errorList;
            }
        }
        // check if cancelled
        if (isCancelled()) {
            return null;
        }

        // send each observation individually and then upload resources
        for (int k = 0; k < mObservations.size(); k++) {
            Observation currentObservation = mObservations.get(k);

            try {
                publishProgress(currentObservation.getTitle() + delimiter + (k + 2)); // progression
                uploadObservation(currentObservation);
            } catch (JSONException | IOException e) {
                // the server did not get the observation: neither its resource nor its flag is sent
                errorList.add(e.getMessage());
                // The server did not accept the observation, so its resource is not sent and it
                // stays unflagged for a later run.
                continue;
            }
            // check if cancelled
            if (isCancelled()) {
                break;
            }

            // A failed resource upload records its error but does not stop the remaining
            // observations or the tracks.
            if (currentObservation.getResource().getPath() != null) {
                try {
                    uploadResource(currentObservation, observationManager, k);
                } catch (IOException e) {
                    errorList.add(e.getMessage());
                }
            } else {
                // set as uploaded
                currentObservation.setUploaded(true);
                observationManager.edit(currentObservation);
            }
            // check if cancelled
            if (isCancelled()) {
                break;
            }
        }
        // check if cancelled
        if (isCancelled()) {
            return null;
        }

        // while there is remaining track to upload
        for (int k = 0; k < mTracks.size(); k++) {
            Track currentTrack = mTracks.get(k);

            try {
                // Track indices follow the observations' ones.
                publishProgress(currentTrack.getTitle(appContext.get()) + delimiter + (mObservations.size() + k + 2));
                uploadTrack(currentTrack, gpsTrackManager, mObservations.size() + k);
            } catch (JSONException | IOException e) {
                errorList.add(e.getMessage());
            }
            // check if cancelled
            if (isCancelled()) {
                break;
            }
        }

        return errorList;
    }

    @Override
    protected void onProgressUpdate(String... strings) {
        super.onProgressUpdate(strings);
        String[] parsed = strings[0].split(delimiter);
        String msg = parsed[0];
        int i = Integer.parseInt(parsed[1]);

        if (i == 0) {
            setProgressNotification();
        }
        updateProgressNotification(i, msg);
    }

    @Override
    protected void onPostExecute(List<String> errorList) {
        super.onPostExecute(errorList);
        appContext.get().unregisterReceiver(receiver);
        if (errorList != null && !errorList.isEmpty()) {
            alertDialogError(errorList);
            Toast.makeText(appContext.get(), R.string.error_upload, Toast.LENGTH_LONG).show();
            setErrorNotification();
        } else {
            setCompletedNotification();
            Toast.makeText(appContext.get(), R.string.mission_uploaded, Toast.LENGTH_LONG).show();
        }
        // update fragment
        if (mFragment != null && mFragment.isVisible() && mFragment.getFragmentManager() != null) {
            // Detaching and reattaching the fragment rebuilds its view, so the displayed data
            // reflects the uploaded flags saved above; it is skipped when the fragment is not
            // visible.
            mFragment.getFragmentManager().beginTransaction().detach(mFragment).attach(mFragment).commit();
        }
    }

    @Override
    protected void onCancelled(List<String> errorList) {
        super.onCancelled(errorList);
        appContext.get().unregisterReceiver(receiver);
        setCancelledNotification();
        if (errorList != null && !errorList.isEmpty()) {
            alertDialogError(errorList);
        }
    }

    /**
     * Lists each error message on its own line after a dash, then shows them in one dialog.
     */
    private void alertDialogError(List<String> errorList) {
        if (errorList == null) {
            return;
        }

        StringBuilder msg = new StringBuilder();
        for (String e : errorList) {
            msg.append(" - ").append(e).append("\n");
        }
        // Needs the view still alive; the dialog uses its context. Once the user has left it, the
        // toast and the notification alone report the errors.
        View view = currentView.get();
        if (view == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(R.string.error)
                .setMessage(msg.toString())
                .setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * This class performs file upload with POST METHOD
     */
    public static class MultipartUtility {
        private final HttpURLConnection httpConn;
        private final String boundary;
        private final String crlf;
        private final String twoHyphens;
        private final DataOutputStream request;
        private final Context mContext;

        public MultipartUtility(Context context, String requestURL) throws IOException {
            // Fixed boundary placed in the Content-Type header and written around the file part.
            this.boundary = "*****";
            this.crlf = "\r\n";
            this.twoHyphens = "--";
            mContext = context;

            httpConn = URLConnectionWrapper.getURLConnection(context, requestURL);
            if (httpConn == null) {
                throw new IOException(context.getResources().getString(R.string.user_not_logged));
            }
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);

            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            httpConn.setRequestProperty("Cache-Control", "no-cache");
            httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);

            // Getting the output stream starts the request, so every header above must already be
            // set.
            request = new DataOutputStream(httpConn.getOutputStream());
        }


        /**
         * Writes the part header, a blank line, then the file bytes. content: URIs are read
         * through the ContentResolver and file: URIs from the file system. Any other scheme writes
         * the header with an empty body.
         */
        public void addFilePart(String fileName, Uri uri) throws IOException {
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"" + crlf);
            request.writeBytes(crlf);

            if ("content".equals(uri.getScheme())) {
                try (InputStream is = mContext.getContentResolver().openInputStream(uri)) {
                    IOTools.copy(is, request);
                }
            } else if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                try (FileInputStream is = new FileInputStream(file)) {
                    IOTools.copy(is, request);
                }
            }
        }

        /**
         * Ends the part with CRLF and the closing boundary "--*****--", then flushes and closes
         * the stream before asking for the status. Only HTTP 200 counts as success. The response
         * body is read line by line and returned with a newline after each line.
         */
        public String finish() throws IOException {
            request.writeBytes(crlf);
            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
            request.flush();
            request.close();

            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedInputStream inputStream = new BufferedInputStream(
                     httpConn.getInputStream())) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line).append("\n");
                    }
                    reader.close();
                    httpConn.disconnect();

                    return response.toString();
                }
            } else {
                throw new IOException("Server returned non-OK status: " + responseCode);
            }
        }
    }
}
