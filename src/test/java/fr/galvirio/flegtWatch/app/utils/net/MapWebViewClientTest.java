/*
 * Checks that MapWebViewClient answers a WebView's tile requests from the files MapLayerManager
 * stores for its own mission. For anything else it returns null, which leaves the request to the
 * network. The test stores one OSM and one Bing tile for mission m1, then probes both matching
 * URLs and near misses.
 */
package fr.galvirio.flegtWatch.app.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.controller.MapLayerManager;

public class MapWebViewClientTest extends AppTestCase {

    private static final String OSM = "https://a.tile.openstreetmap.org/5/17/15.png";

    @Test
    public void answersOnlyTheTilesStoredForItsMission() throws Exception {
        Application app = app();
        MapLayerManager layers = MapLayerManager.getInstance(app);
        layers.createOSMDir("m1");
        layers.createBingDir("m1");
        store(new File(layers.getOSMDirectory("m1"), "5/17/15.png"), "osm");
        store(new File(layers.getBingDirectory("m1"), "a12203.jpeg"), "bing");
        MapWebViewClient client = new MapWebViewClient(app, "m1");

        // The z/x/y.png path after the host maps onto the mission's OSM directory, for both the a
        // and the c host.
        assertEquals("osm", body(client.shouldInterceptRequest(null, OSM)));
        assertEquals("osm", body(client.shouldInterceptRequest(null, "https://c.tile.openstreetmap.org/5/17/15.png")));
        assertEquals("bing", body(client.shouldInterceptRequest(null, "https://tiles.virtualearth.net/tiles/a/a12203.jpeg?g=2732")));
        // tiles not stored, other URL forms and other pages go to the network
        for (String url : new String[] {"https://a.tile.openstreetmap.org/5/17/16.png", "https://d.tile.openstreetmap.org/5/17/15.png",
                "https://tiles.virtualearth.net/tiles/a/a1220.jpeg?g=2732", "https://tiles.virtualearth.net/tiles/a/a12203.jpeg?g=1",
                "file:///android_asset/ol.js"})
            assertNull(url, client.shouldInterceptRequest(null, url));
        // another mission, or none, has no stored tiles
        assertNull(new MapWebViewClient(app, "m2").shouldInterceptRequest(null, OSM));
        // A null mission id is accepted and simply finds no tiles.
        assertNull(new MapWebViewClient(app, null).shouldInterceptRequest(null, OSM));
    }

    private static void store(File file, String content) throws Exception {
        // Tiles sit in z/x subfolders, so the parent folders are created before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Reads the whole response stream, which needs a non-null response from the client.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }
}
