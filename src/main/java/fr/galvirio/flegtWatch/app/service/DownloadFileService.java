/*
 * Downloads a URI through the system DownloadManager, shows a toast when it finishes and can then
 * open the system downloads screen. downloadFile registers the completion receiver and stores the
 * id of the queued download; the receiver reacts only to that id and unregisters itself after it.
 */
package fr.galvirio.flegtWatch.app.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.Toast;

import fr.galvirio.flegtWatch.app.R;

public class DownloadFileService {
    private boolean openDownloadsAfter;
    /**
     * Id of the latest queued download; a second downloadFile call replaces it, so only the last
     * one is matched.
     */
    private long downloadId;

    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the broadcast has no id extra, which matches no queued download.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (downloadId == id) {
                Toast.makeText(context, context.getString(R.string.download_completed), Toast.LENGTH_SHORT).show();

                if (openDownloadsAfter)
                    openDownloads(context);

                // Unregisters once this download has completed; other downloads' broadcasts leave
                // it registered.
                context.unregisterReceiver(this);
            }
        }
    };

    public DownloadFileService(boolean openDownloadsAfter) {
        this.openDownloadsAfter = openDownloadsAfter;
    }

    public void downloadFile(Context context, Uri uri, String description) {
        // Returns before registering, so a null URI leaves no receiver behind.
        if (uri == null)
            return;

        // Registered before the download is queued, so its completion broadcast can't arrive
        // unheard.
        context.registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription(description);
        // The system notification stays visible after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        downloadId = downloadManager.enqueue(request);
    }

    private void openDownloads(Context context) {
        Intent intent = new Intent();
        intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        context.startActivity(intent);
    }
}
