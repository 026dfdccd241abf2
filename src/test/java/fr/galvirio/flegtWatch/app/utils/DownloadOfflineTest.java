/*
 * Exercises offline map tiles for a mission: the download dialog's size estimate and free-space
 * check, the files written under LAYERS/<mission id>, the per-provider sizes shown on the detail
 * screen, and the detail map's web client serving those files. The other two tests check
 * DownloadOffline's tile counts against its tile lists and its Bing quadkey encoding. In the
 * dialog test the estimate is tile counts times 4352 bytes for each OSM tile and 14659 for each
 * Bing tile. That estimate is compared with the free space registered for the files directory.
 */
package fr.galvirio.flegtWatch.app.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.MapTestSupport;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.view.activity.MissionDetailActivity;

@Config(shadows = MapTestSupport.RecordingWebView.class)
public class DownloadOfflineTest extends AppTestCase {

    @Test
    public void tilesOfTheAreaAreStoredListedAndServedOffline() throws Exception {
        storeLogin();
        String id = MapTestSupport.saveMission().getMissionId();
        Application app = app();
        ShadowStatFs.registerStats(app.getFilesDir(), 100, 10, 10); // 10 free blocks of 4096 bytes
        MissionDetailActivity detail = MapTestSupport.openFirstMission().get();
        shadowOf(detail).clickMenuItem(R.id.mission_download_tile);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView estimate = dialog.findViewById(R.id.estimated_size);
        SeekBar levels = dialog.findViewById(R.id.level_number_seekbar);

        // OSM over the target, 10 levels: one tile per level
        assertEquals(Tools.stringifyVolume(app, 10 * 4352), estimate.getText().toString());
        // with Bing (levels 1 to 11), over the monitored area, 12 levels
        dialog.findViewById(R.id.download_tile_bing).performClick();
        dialog.findViewById(R.id.download_tile_ma).performClick();
        levels.setProgress(11);
        // Twelve levels over the area give 30 OSM tiles; Bing starts at level 1, so it has one
        // tile fewer, 29.
        assertEquals(Tools.stringifyVolume(app, 30 * 4352 + 29 * 14659), estimate.getText().toString());
        // 3 levels need 42374 bytes, more than the 40960 free
        levels.setProgress(2);
        // The 42374 bytes are 3 × 4352 for OSM plus 2 × 14659 for Bing; over the limit, the text
        // turns red and the positive button only shows a toast, leaving the dialog open.
        assertEquals(Color.RED, estimate.getCurrentTextColor());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.error_space), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Two levels need 2 × 4352 + 14659 = 23363 bytes, which fit in 40960, so the download
        // starts and the dialog closes.
        levels.setProgress(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        ViewGroup sizes = detail.findViewById(R.id.mission_detail_downloaded_map);
        // The download finishes off the test thread; the detail screen then lists one size row per
        // provider.
        waitFor(() -> sizes.getChildCount() == 2);
        File layers = new File(app.getFilesDir(), "LAYERS/" + id);
        // At level 1 this area lies in OSM tile z=1, x=1, y=0, whose Bing quadkey is "1", hence
        // a1.jpeg.
        File osm0 = new File(layers, "OSM/0/0/0.png"), osm1 = new File(layers, "OSM/1/1/0.png"), bing = new File(layers, "BING/a1.jpeg");
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(new File(layers, "OSM").list()).stream().sorted().toList());
        assertArrayEquals(new String[] {"a1.jpeg"}, new File(layers, "BING").list());
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            ViewGroup row = (ViewGroup) sizes.getChildAt(i);
            shown.put(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(1)).getText().toString());
        }
        // Each row pairs a provider name with the summed size of that provider's stored files.
        assertEquals(Map.of("OpenStreetMap", Tools.stringifyVolume(app, osm0.length() + osm1.length()),
                "Bing", Tools.stringifyVolume(app, bing.length())), shown);

        // the detail map's client answers tile requests from the stored files
        WebView map = detail.findViewById(R.id.webview);
        WebResourceResponse tile = shadowOf(map).getWebViewClient().shouldInterceptRequest(map, "https://c.tile.openstreetmap.org/1/1/0.png");
        assertEquals("image/png", tile.getMimeType());
        assertArrayEquals(Files.readAllBytes(osm1.toPath()), tile.getData().readAllBytes());
        // A Bing URL whose file name matches a stored quadkey tile is answered with the stored
        // JPEG bytes.
        tile = shadowOf(map).getWebViewClient().shouldInterceptRequest(map, "https://tiles.virtualearth.net/tiles/a/a1.jpeg?g=2732");
        assertEquals("image/jpeg", tile.getMimeType());
        assertArrayEquals(Files.readAllBytes(bing.toPath()), tile.getData().readAllBytes());
    }

    @Test
    public void tileListsMatchTheirCountsLevelByLevel() {
        List<LonLat> world = Arrays.asList(new LonLat(-179, -80), new LonLat(179, 80));
        int[] osm = new int[5], bing = new int[5];
        // n is a number of levels, so each count is cumulative from level 0, and the list built
        // for the same n must hold exactly that many entries.
        for (int n = 1; n <= 4; n++) {
            osm[n] = DownloadOffline.getOSMTileCount(world, n);
            bing[n] = DownloadOffline.getBingTileCount(world, n);
            assertEquals(osm[n], DownloadOffline.getOSMTileList(world, n, new File("osm")).size());
            assertEquals(bing[n], DownloadOffline.getBingTileList(world, n, new File("bing")).size());
        }
        // 1, 4, 16, 64 tiles per level; Bing has no level 0
        assertArrayEquals(new int[] {0, 1, 5, 21, 85}, osm);
        // Each Bing total is the OSM total minus the single level-0 tile.
        assertArrayEquals(new int[] {0, 0, 4, 20, 84}, bing);
        // a small area keeps one tile per level until it straddles a tile border
        List<LonLat> area = Arrays.asList(new LonLat(14.8, 2.2), new LonLat(15.4, 2.8));
        assertEquals(10, DownloadOffline.getOSMTileCount(area, 10));
        // Levels 0 to 9 add one tile each; levels 10 and 11 add 20 between them as the area
        // crosses tile borders.
        assertEquals(30, DownloadOffline.getOSMTileCount(area, 12));
    }

    @Test
    public void quadKeysFollowTheBingScheme() {
        // Level 0 has no digits; each further level adds one digit, the x bit plus twice the y
        // bit, read from the highest bit down.
        assertEquals("", DownloadOffline.tileXYToQuadKey(0, 0, 0));
        assertEquals("3", DownloadOffline.tileXYToQuadKey(1, 1, 1));
        assertEquals("13", DownloadOffline.tileXYToQuadKey(3, 1, 2));
        // x = 3 (011), y = 5 (101): from the top bit, 0 + 2·1 = 2, then 1 + 0 = 1, then 1 + 2·1 =
        // 3, giving "213".
        assertEquals("213", DownloadOffline.tileXYToQuadKey(3, 5, 3));
        assertEquals("12", DownloadOffline.tileXYToQuadKey(2, 1, 2));
    }
}
