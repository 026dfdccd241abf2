/*
 * Estimates and downloads offline map tiles for a mission area, for two tile sources:
 * OpenStreetMap PNG tiles and Bing aerial JPEG tiles. DownloadOfflineHolder builds the dialog view
 * and re-estimates the download size from tile counts whenever the source, polygon or zoom depth
 * changes. createAndShowDownloadDialog ties that view to the mission's monitored area and target
 * polygon. On confirmation it builds the tile list and runs DownloadTileTask. The task fetches
 * each missing tile with downloadTile, reports progress in a notification, and refreshes the
 * mission's downloaded-map view when it finishes.
 */
package fr.galvirio.flegtWatch.app.utils;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MapLayerManager;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.MonitoredAreaManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.MonitoredArea;
import fr.galvirio.flegtWatch.app.view.fragment.MissionTabDetailFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Methods to compute number of tiles to download according to polygon and level number, and methods to download these tiles and create the right
 * directory structure
 */
public class DownloadOffline {

    /**
     * Multiplied by a tile count in getEstimatedSize, so 100 OSM tiles are estimated at 100 * 4352
     * = 435200 bytes.
     */
    public static final long OSM_TILE_MEAN_SIZE = 4352; // mean size in bytes of an OSM tile
    public static final long BING_TILE_MEAN_SIZE = 14659; // mean size in bytes of a Bing tile

    /**
     * Projects every polygon vertex to Web Mercator and keeps only the bounding box, so every tile
     * that box touches is listed, even tiles outside the polygon itself. Levels run from 0 to
     * levelNumber - 1, and each level doubles the tiles per axis.
     */
    public static List<TileUrl> getOSMTileList(List<LonLat> polygon, int levelNumber, File dir) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (LonLat lonLat : polygon) {
            Point p = Point.fromGeo(lonLat.getLongitude(), lonLat.getLatitude());
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
        }
        List<TileUrl> tiles = new LinkedList<>();
        // The loop bound is exclusive, so the slider default of levelNumber 10 produces zoom
        // levels 0 through 9.
        for (int level = 0; level < levelNumber; level++) {
            int numTiles = 1 << level;

            double numTilesDouble = numTiles;
            // Maps a projected x to a column by its fraction of the Mercator width times the tile
            // count. For example, longitude 10 gives x ≈ 1113195, and at level 2 that is
            // floor(0.5278 * 4) = column 2.
            int minTileX = (int) Math.floor((minX - mercatorMinX) / (mercatorMaxX - mercatorMinX) * numTilesDouble);
            int maxTileX = (int) Math.floor((maxX - mercatorMinX) / (mercatorMaxX - mercatorMinX) * numTilesDouble);
            // Mercator y grows northward but tile rows grow southward, so the row index is flipped
            // with numTiles - 1 - row. The larger y (maxY) therefore gives the smaller row
            // (minTileY).
            int minTileY = (numTiles - 1) - (int) Math.floor((maxY - mercatorMinY) / (mercatorMaxY - mercatorMinY) * numTilesDouble);
            int maxTileY = (numTiles - 1) - (int) Math.floor((minY - mercatorMinY) / (mercatorMaxY - mercatorMinY) * numTilesDouble);

            for (int j = minTileY; j <= maxTileY; j++) {
                for (int i = minTileX; i <= maxTileX; i++) {
                    // Tile URL and local path share the level/x/y layout, so the stored tree
                    // mirrors the server's addressing.
                    String url = "https://a.tile.openstreetmap.org/" + level + "/" + i + "/" + j + ".png";
                    String path = dir.getAbsolutePath() + File.separator + level + File.separator + i + File.separator + j + ".png";
                    tiles.add(new TileUrl(url, path));
                }
            }
        }
        return tiles;
    }

    // Web Mercator bounds
    public static final double mercatorMinX = -20037508.3427892;
    /**
     * 20037508.3427892 is pi times Point.earthRadius (6378137), the projected x or y at longitude
     * 180 or latitude about 85.05.
     */
    public static final double mercatorMinY = -20037508.3427892;
    public static final double mercatorMaxX = 20037508.3427892;
    public static final double mercatorMaxY = 20037508.3427892;

    /**
     * Runs the same bounding-box and tile-range steps as getOSMTileList without building URLs.
     * Keep the two methods in step, or the size estimate shown in the dialog will not match what
     * is downloaded.
     */
    public static int getOSMTileCount(List<LonLat> polygon, int levelNumber) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (LonLat lonLat : polygon) {
            Point p = Point.fromGeo(lonLat.getLongitude(), lonLat.getLatitude());
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
        }
        int count = 0;
        for (int level = 0; level < levelNumber; level++) {
            int numTiles = 1 << level;

            double numTilesDouble = numTiles;
            int minTileX = (int) Math.floor((minX - mercatorMinX) / (mercatorMaxX - mercatorMinX) * numTilesDouble);
            int maxTileX = (int) Math.floor((maxX - mercatorMinX) / (mercatorMaxX - mercatorMinX) * numTilesDouble);
            int minTileY = (numTiles - 1) - (int) Math.floor((maxY - mercatorMinY) / (mercatorMaxY - mercatorMinY) * numTilesDouble);
            int maxTileY = (numTiles - 1) - (int) Math.floor((minY - mercatorMinY) / (mercatorMaxY - mercatorMinY) * numTilesDouble);

            // Inclusive ranges, hence the +1: a box within a single tile gives 1 * 1 = 1 tile for
            // that level.
            int tilePerRow = maxTileX - minTileX + 1;
            int tilePerCol = maxTileY - minTileY + 1;

            count += tilePerRow * tilePerCol;
        }
        return count;
    }

    /**
     * Uses the same bounding-box tile ranges as the OSM list but starts at level 1. Each tile is
     * addressed by a quadkey, and all files go flat into dir as a<quadkey>.jpeg.
     */
    public static List<TileUrl> getBingTileList(List<LonLat> polygon, int levelNumber, File dir) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (LonLat lonLat : polygon) {
            Point p = Point.fromGeo(lonLat.getLongitude(), lonLat.getLatitude());
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
        }
        List<TileUrl> tiles = new LinkedList<>();
        // Level 0 is skipped because tileXYToQuadKey would return an empty key for it.
        // getBingTileCount starts at 1 for the same reason.
        for (int level = 1; level < levelNumber; level++) {
            int numTiles = 1 << level;

            double numTilesDouble = numTiles;
            int minTileX = (int) Math.floor((minX - mercatorMinX) / (mercatorMaxX - mercatorMinX) * numTilesDouble);
            int maxTileX = (int) Math.floor((maxX - mercatorMinX) / (mercatorMaxX - mercatorMinX) * numTilesDouble);
            int minTileY = (numTiles - 1) - (int) Math.floor((maxY - mercatorMinY) / (mercatorMaxY - mercatorMinY) * numTilesDouble);
            int maxTileY = (numTiles - 1) - (int) Math.floor((minY - mercatorMinY) / (mercatorMaxY - mercatorMinY) * numTilesDouble);

            for (int j = minTileY; j <= maxTileY; j++) {
                for (int i = minTileX; i <= maxTileX; i++) {
                    // The quadkey has one digit per level, so keys from different levels never
                    // collide even though the files share one directory.
                    String quadKey = tileXYToQuadKey(i ,j, level);
                    String url = "https://tiles.virtualearth.net/tiles/a" + quadKey + ".jpeg?g=2732";
                    String path = dir.getAbsolutePath() + File.separator + "a" + quadKey + ".jpeg";
                    tiles.add(new TileUrl(url, path));
                }
            }
        }
        return tiles;
    }

    // Converts tile coordinates into a Bing quadkey
    public static String tileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
        // Builds one base-4 digit per level, from the highest bit down, adding 1 for the x bit and
        // 2 for the y bit. For example, x=3, y=5, level 3 gives digits 2, 1, 3, so the key is
        // "213".
        StringBuilder quadKey = new StringBuilder();
        for (int i = levelOfDetail; i > 0; i--) {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((tileX & mask) != 0) digit++;
            if ((tileY & mask) != 0) { digit++; digit++; }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }

    /**
     * Counts the same level 1 to levelNumber - 1 range as getBingTileList, so the estimate covers
     * exactly the tiles that list would produce.
     */
    public static int getBingTileCount(List<LonLat> polygon, int levelNumber) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (LonLat lonLat : polygon) {
            Point p = Point.fromGeo(lonLat.getLongitude(), lonLat.getLatitude());
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
        }
        int count = 0;
        for (int level = 1; level < levelNumber; level++) {
            int numTiles = 1 << level;

            double numTilesDouble = numTiles;
            int minTileX = (int) Math.floor((minX - mercatorMinX) / (mercatorMaxX - mercatorMinX) * numTilesDouble);
            int maxTileX = (int) Math.floor((maxX - mercatorMinX) / (mercatorMaxX - mercatorMinX) * numTilesDouble);
            int minTileY = (numTiles - 1) - (int) Math.floor((maxY - mercatorMinY) / (mercatorMaxY - mercatorMinY) * numTilesDouble);
            int maxTileY = (numTiles - 1) - (int) Math.floor((minY - mercatorMinY) / (mercatorMaxY - mercatorMinY) * numTilesDouble);

            int tilePerRow = maxTileX - minTileX + 1;
            int tilePerCol = maxTileY - minTileY + 1;

            count += tilePerRow * tilePerCol;
        }
        return count;
    }

    /**
     * Installs a process-wide default socket factory for every later HttpsURLConnection, not just
     * the tile downloads. Passing null key and trust managers makes the context use the platform
     * defaults.
     */
    public static void configHttps() throws Exception {
        SSLContext sc = SSLContext.getInstance("SSL");

        // default trust managers: server certificates are checked against the system trust store
        sc.init(null, null, new SecureRandom());

        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * Opens the connection and reads the whole body into "<path>.tmp". The temp file is renamed to
     * the final path only on HTTP 200. Because DownloadTileTask skips tiles whose final file
     * already exists, an interrupted or rejected download leaves no final file and is retried on
     * the next run.
     */
    public static void downloadTile(TileUrl tileUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(tileUrl.getUrl()).openConnection();
        InputStream inputStream = connection.getInputStream();
        try {
            File f = new File(tileUrl.getPath());
            // Creates the level/x directories on first use; OSM paths nest per level and column,
            // so most tiles need this.
            if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
            File temp = new File(f + ".tmp");
            FileOutputStream outputStream = new FileOutputStream(temp);
            try {
                // Copies in 128 KiB chunks until read returns -1 at end of stream. A read of 0
                // bytes writes nothing and loops again.
                byte[] buffer = new byte[128 * 1024];
                int read = inputStream.read(buffer);
                while (read >= 0) {
                    outputStream.write(buffer, 0, read);
                    read = inputStream.read(buffer);
                }
            } finally {
                outputStream.close();
            }
            // The response code is checked after the body is fully written, so a non-200 body is
            // written to the temp file and then deleted.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                temp.renameTo(f);
            } else {
                temp.delete();
            }
        } finally {
            if (inputStream != null) inputStream.close();
        }
    }

    /**
     * Runs the tile downloads off the UI thread. Progress is a Double tile count that drives the
     * notification, and the Boolean result chooses between the completion and error paths in
     * onPostExecute.
     */
    public static class DownloadTileTask extends AsyncTask<Void, Double, Boolean> {

        private final WeakReference<Context> mContext;
        private final int mId;
        private NotificationManager mNotifyManager;
        private final List<TileUrl> tilesToDownload;
        private NotificationCompat.Builder mBuilder;
        private final WeakReference<Application> application;
        private final Fragment fragment;

        private final Mission mMission;

        public DownloadTileTask(Context context, Mission mission, List<TileUrl> tileUrls, Application application, Fragment fragment) {
            mContext = new WeakReference<>(context);
            mMission = mission;
            // Derived from the mission id, so every run for the same mission posts, updates and
            // cancels the same notification slot instead of stacking new ones.
            mId = (("TD_" + mission.getMissionId()).hashCode());
            tilesToDownload = new ArrayList<>();
            // Copies the caller's list into an ArrayList, so later changes to that list do not
            // affect the running task and get(i) in doInBackground is indexed access.
            tilesToDownload.addAll(tileUrls);
            this.application = new WeakReference<>(application);
            this.fragment = fragment;
        }


        /**
         * Only needed on API 26 and later, where a notification must name an existing channel. The
         * builder in initNotification uses the same "default" id.
         */
        @TargetApi(26)
        public void initChannels() {
            if (Build.VERSION.SDK_INT < 26) {
                return;
            }

            CharSequence name =  mContext.get().getString(R.string.download_offline_notif_name);
            String description = mContext.get().getString(R.string.download_offline_notif_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("default", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = mContext.get().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }


        /**
         * Must run before any other notification helper, because those helpers use mBuilder and
         * mNotifyManager, which are set here.
         */
        private void initNotification() {
            initChannels();
            mNotifyManager = (NotificationManager) mContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(mContext.get(),"default")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.mipmap.ic_logo_flegt_watch)
                    .setContentTitle(mContext.get().getString(R.string.app_name))
                    .setContentText(mContext.get().getString(R.string.download_tiles))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // Clears any notification left under this mission's id by an earlier run before the
            // new progress notification is posted.
            mNotifyManager.cancel(mId);
        }

        private void setStartedNotification() {
            mBuilder.setProgress(tilesToDownload.size(), 0, false);
            mNotifyManager.notify(mId, mBuilder.build());
        }

        /**
         * Only changes the builder's text. The next updateProgressNotification call posts it.
         */
        private void setProgressNotification() {
            mBuilder.setContentText(mContext.get().getString(R.string.upload_progress));
        }

        private void updateProgressNotification(int curPosition) {
            int max = tilesToDownload.size();
            mBuilder.setProgress(max, curPosition, false);
            // At position 0 the text set by setProgressNotification stays. From the first tile on,
            // the text shows "current of max", for example 3 of 120.
            if (curPosition != 0){
                mBuilder.setContentText(mContext.get().getString(R.string.download_tile, curPosition, max));
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.get().getString(R.string.download_tile, curPosition, max)));
            }
            mNotifyManager.notify(mId, mBuilder.build());
        }

        /**
         * Turns the notification into a dismissable, alerting final state with the progress bar
         * removed. setProgress(0, 0, false) hides the bar.
         */
        private void setCompletedNotification() {
            mBuilder.setContentText(mContext.get().getString(R.string.download_offline_completed, mMission.getTitle()))
                    .setOngoing(false)
                    .setOnlyAlertOnce(false)
                    .setProgress(0, 0, false);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.get().getString(R.string.download_offline_completed, mMission.getTitle())));
            // Cancels first so the final message is posted as a new notification rather than an
            // update to the ongoing progress one.
            mNotifyManager.cancel(mId);
            mNotifyManager.notify(mId, mBuilder.build());
        }

        private void setErrorNotification() {
            mBuilder.setContentText(mContext.get().getString(R.string.error_upload))
                    .setOngoing(false)
                    .setOnlyAlertOnce(false)
                    .setProgress(0, 0, false);
            // Clears the big-text style that progress updates may have set, so the expanded view
            // shows the error text rather than the last progress line.
            mBuilder.setStyle(null);
            mNotifyManager.cancel(mId);
            mNotifyManager.notify(mId, mBuilder.build());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            initNotification();
            setStartedNotification();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The initial 0 makes onProgressUpdate swap in the progress text before the first tile
            // arrives.
            publishProgress(0d);
            try {
                // HTTPS setup failure aborts the task before any tile is fetched, which leads to
                // the error notification.
                configHttps();
            } catch (Exception e) {
                Log.e("MainActivity", "An error occurred during configuration of https", e);
                return false;
            }
            // Tiles are fetched one at a time in list order. The first failing tile stops the loop
            // and returns false, so the tiles after it stay missing until a later run.
            for (int i = 0; i < tilesToDownload.size(); i++) {
                TileUrl url = tilesToDownload.get(i);
                try {
                    // Already-present files are skipped but still counted in the progress, so a
                    // rerun quickly advances past what an earlier run saved.
                    if (!new File(url.getPath()).exists()) downloadTile(url);
                    publishProgress((double) (i + 1));
                } catch (Exception e) {
                    Log.e("MainActivity", "An error occurred during the download of tile " + url.path + " " + e.getMessage(), e);
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            // The value is the number of tiles handled so far, and 0 only comes from the first
            // publishProgress call.
            int position = values[0].intValue();
            if (position == 0) setProgressNotification();
            updateProgressNotification(position);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The result is a Boolean object, so it is null-checked before unboxing.
            if (aBoolean != null && aBoolean) {
                setCompletedNotification();
                // The fragment may have lost its view or activity while the download ran. The size
                // view is rebuilt only when both are still present.
                View view = fragment.getView();
                if (view != null && fragment.getActivity() != null) {
                    LinearLayout downloadedMapView = view.findViewById(R.id.mission_detail_downloaded_map);
                    downloadedMapView.removeAllViews();
                    new MissionTabDetailFragment.ComputeLayerSize(downloadedMapView, fragment.getActivity().getApplication(), mContext.get(), fragment).execute(mMission.getMissionId());
                }
            } else {
                Toast.makeText(mContext.get(), R.string.error_download, Toast.LENGTH_LONG).show();
                setErrorNotification();
            }
            // Runs on success and on failure alike, because a failed run may still have saved some
            // tiles.
            MissionManager.getInstance(application.get()).notifyVolumeChanged(mMission.getMissionId());
        }
    }

    /**
     * Needs a monitored area on the mission and shows a toast and returns if the id is missing or
     * unknown. The OSM and Bing directories are created before the dialog opens so the tile paths
     * exist as roots.
     */
    public static void createAndShowDownloadDialog(final Fragment fragment, Application application, Context context, Mission mission) {
        if (mission.getMonitoredAreaId() == null) {
            Toast.makeText(context, R.string.no_ma_associated, Toast.LENGTH_SHORT).show();
            return;
        }
        MonitoredArea monitoredArea = MonitoredAreaManager.getInstance(application).getMonitoredArea(mission.getMonitoredAreaId());
        if (monitoredArea == null) {
            Toast.makeText(context, R.string.unknown_ma, Toast.LENGTH_SHORT).show();
            return;
        }
        MapLayerManager.getInstance(application).createOSMDir(mission.getMissionId());
        MapLayerManager.getInstance(application).createBingDir(mission.getMissionId());

        final File osmDirectory = MapLayerManager.getInstance(application).getOSMDirectory(mission.getMissionId());
        final File bingDirectory = MapLayerManager.getInstance(application).getBingDirectory(mission.getMissionId());

        List<LonLat> targetArea = mission.getTargetPolygon();
        List<LonLat> missionArea = monitoredArea.getPolygonLonLat();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The holder computes its first size estimate in its constructor, so the dialog opens with
        // a figure already shown.
        final DownloadOfflineHolder holder = new DownloadOfflineHolder(context, missionArea, targetArea);
        builder.setView(holder.getView());
        // A null listener here, plus a listener attached after show(), keeps the dialog open when
        // the space check fails. A builder listener would dismiss the dialog on every click.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {

        });
        builder.setTitle(R.string.download_tiles);
        AlertDialog dialog = builder.show();
        // Reads the selected polygon, sources and depth only at click time. When there is enough
        // space it queues both sources' tiles into one task; otherwise it shows a toast and the
        // dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (holder.hasSpace()) {
                List<LonLat> polygon = holder.getSelectedPolygon();
                List<TileUrl> tileUrls = new ArrayList<>();
                if (holder.isOSMSelected()) {
                    // Both sources use the same depth value, but Bing lists one level fewer
                    // because it starts at level 1.
                    tileUrls.addAll(getOSMTileList(polygon, holder.getMaxLevelNumber(), osmDirectory));
                }
                if (holder.isBingSelected()) {
                    tileUrls.addAll(getBingTileList(polygon, holder.getMaxLevelNumber(), bingDirectory));
                }
                DownloadTileTask downloadTileTask = new DownloadTileTask(context, mission, tileUrls, application, fragment);
                downloadTileTask.execute();
                dialog.dismiss();
            } else {
                Toast.makeText(context, R.string.error_space, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Pairs a remote tile URL with the local file path it is saved to.
     */
    private static class TileUrl {
        private final String url;
        private final String path;

        public TileUrl(String url, String path) {
            this.url = url;
            this.path = path;
        }

        public String getUrl() {
            return url;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Holds a point in spherical Web Mercator metres. Only fromGeo creates instances here.
     */
    private static class Point {

        private static final double earthRadius = 6378137;

        private final double x;
        private final double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        /**
         * Uses the spherical Mercator formulas: x = R * lon and y = R * ln(tan(pi/4 + lat/2)),
         * with angles in radians. Longitude 180 gives x = 20037508.34, the bound used by the tile
         * math.
         */
        public static Point fromGeo(double lg, double lt) {
            double x = earthRadius * Math.toRadians(lg);
            double y = earthRadius * Math.log(Math.tan((Math.PI / 4) + (Math.toRadians(lt) / 2)));
            return new Point(x, y);
        }
    }

    /**
     * Inflates the download dialog layout and keeps its widgets. Every source, polygon or slider
     * change recomputes the estimated size and the displayed metres-per-pixel. The getters are
     * read when OK is pressed.
     */
    public static class DownloadOfflineHolder {

        private final View view;
        private final List<LonLat> mMaPolygon;
        private final List<LonLat> mTargetPolygon;
        private final CheckBox mDownloadTileOsm;
        private final RadioGroup mDownloadTilePolygonView;
        private final RadioButton mDownloadTileMaView;
        private final RadioButton mDownloadTileTargetView;
        private final TextView mLevelNumberView;
        private final TextView mEstimatedSizeView;
        private final TextView mAvailableSizeView;
        private final SeekBar mSeekBar;
        /**
         * Free space in the app's internal files directory, measured once when the dialog is
         * built.
         */
        private final long bytesAvailable;
        private final CheckBox mDownloadTileBing;
        private final int defaultTextColor;

        public DownloadOfflineHolder(Context context, List<LonLat> maPolygon, List<LonLat> targetPolygon) {
            view = View.inflate(context, R.layout.download_tile_view, null);

            mMaPolygon = maPolygon;
            mTargetPolygon = targetPolygon;

            mDownloadTileOsm = view.findViewById(R.id.download_tile_osm);
            mDownloadTileBing = view.findViewById(R.id.download_tile_bing);
            mDownloadTilePolygonView = view.findViewById(R.id.download_tile_polygon);
            mDownloadTileMaView = view.findViewById(R.id.download_tile_ma);
            mDownloadTileTargetView = view.findViewById(R.id.download_tile_target);
            mSeekBar = view.findViewById(R.id.level_number_seekbar);
            mLevelNumberView = view.findViewById(R.id.max_level_number);
            mEstimatedSizeView = view.findViewById(R.id.estimated_size);
            mAvailableSizeView = view.findViewById(R.id.available_size);
            defaultTextColor = mEstimatedSizeView.getCurrentTextColor();

            // Without a target polygon, the target option is disabled and the monitored-area
            // option is forced on, so getSelectedPolygon returns the monitored-area polygon.
            if (mTargetPolygon == null) {
                mDownloadTileTargetView.setEnabled(false);
                mDownloadTileTargetView.setChecked(false);
                mDownloadTileMaView.setChecked(true);
            }

            File path = context.getFilesDir();
            StatFs fileStat = new StatFs(path.getPath());

            long bytesAvailableTmp;
            // Before API 18 the block getters return int; both are cast to long before multiplying
            // so large volumes do not overflow int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bytesAvailableTmp = (fileStat.getBlockSizeLong() *
                        fileStat.getAvailableBlocksLong());
            } else {
                bytesAvailableTmp = ((long) fileStat.getBlockSize() *
                        (long) fileStat.getAvailableBlocks());
            }

            bytesAvailable = bytesAvailableTmp;
            mAvailableSizeView.setText(Tools.stringifyVolume(view.getContext(), bytesAvailable));

            // Slider progress is zero-based and the level count is progress + 1, so this default
            // means 10 levels.
            mSeekBar.setProgress(9);
            // Each listener passes progress + 1, the same level count that getMaxLevelNumber
            // returns.
            mDownloadTileOsm.setOnCheckedChangeListener((buttonView, isChecked) -> updateView(mSeekBar.getProgress() + 1, bytesAvailable));
            mDownloadTileBing.setOnCheckedChangeListener((buttonView, isChecked) -> updateView(mSeekBar.getProgress() + 1, bytesAvailable));
            mDownloadTilePolygonView.setOnCheckedChangeListener((group, checkedId) -> updateView(mSeekBar.getProgress() + 1, bytesAvailable));
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateView(progress + 1, bytesAvailable);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Initial estimate for the default selection, before any listener fires.
            updateView(mSeekBar.getProgress() + 1, bytesAvailable);
        }

        /**
         * progressValue is the level count passed to the tile counters. The size text turns red
         * when the estimate exceeds the free space.
         */
        private void updateView(int progressValue, long bytesAvailable) {
            List<LonLat> polygon = mDownloadTilePolygonView.getCheckedRadioButtonId() == R.id.download_tile_ma ? mMaPolygon : mTargetPolygon;
            long size = getEstimatedSize(polygon,progressValue);
            // Divides 40,000,000 m by 256 * 2^(progressValue+1). For example, progressValue 10
            // gives 40000000 / 524288 ≈ 76.29 m.
            double mPerPx = 40000000/(256*Math.pow(2, progressValue+1));
            mLevelNumberView.setText(String.format("%.2f", mPerPx) + "m");
            mEstimatedSizeView.setText(Tools.stringifyVolume(view.getContext(), size));
            mEstimatedSizeView.setHintTextColor(Color.RED);
            mEstimatedSizeView.setTextColor(size <= bytesAvailable ? defaultTextColor : Color.RED);
        }

        /**
         * Adds the per-source tile count times that source's mean tile size. It returns 0 when
         * neither source is checked.
         */
        private long getEstimatedSize(List<LonLat> polygon, int progressValue) {
            long size = 0;
            if (isOSMSelected()) size += getOSMTileCount(polygon, progressValue) * OSM_TILE_MEAN_SIZE;
            if (isBingSelected()) size += getBingTileCount(polygon, progressValue) * BING_TILE_MEAN_SIZE;
            return size;
        }

        public View getView() {
            return view;
        }

        public List<LonLat> getSelectedPolygon() {
            if (mDownloadTilePolygonView.getCheckedRadioButtonId() == R.id.download_tile_ma) {
                return mMaPolygon;
            } else {
                return mTargetPolygon;
            }
        }

        /**
         * The number of levels to fetch, used as the exclusive bound of the level loops, not as a
         * zoom level itself.
         */
        public int getMaxLevelNumber() {
            return mSeekBar.getProgress()+1;
        }

        public boolean isOSMSelected() {
            return mDownloadTileOsm.isChecked();
        }

        public boolean isBingSelected() {
            return mDownloadTileBing.isChecked();
        }

        /**
         * Recomputes the estimate from the current selection rather than the last displayed
         * figure.
         */
        public boolean hasSpace() {
            List<LonLat> polygon = getSelectedPolygon();
            int levelNumber = getMaxLevelNumber();
            // Requires the estimate to be strictly below the free space, so an estimate exactly
            // equal to it is refused here.
            return getEstimatedSize(polygon, levelNumber) < bytesAvailable;
        }
    }
}
