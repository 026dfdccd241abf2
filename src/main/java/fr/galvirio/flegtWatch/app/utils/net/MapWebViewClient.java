/*
 * Serves map tiles to a WebView from the MapLayerManager for one mission rather than from the
 * network. A URL containing OpenStreetMap in any case gets a PNG tile, and one containing
 * virtualearth gets a JPEG tile. Every other URL, any exception while fetching, and any client
 * built without a mission fall back to the WebView's default handling.
 */
package fr.galvirio.flegtWatch.app.utils.net;

import android.app.Application;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.galvirio.flegtWatch.app.controller.MapLayerManager;

import java.io.InputStream;

public class MapWebViewClient extends WebViewClient {
    private final MapLayerManager mapLayerManager;
    private final String missionId;

    public MapWebViewClient(Application app, String missionId) {
        super();
        mapLayerManager = MapLayerManager.getInstance(app);
        this.missionId = missionId;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        // With no mission id, no tile lookup is attempted.
        if (missionId == null) {
            return super.shouldInterceptRequest(webView, url);
        }
        try {
            // Both sides are lowercased, so the match ignores case; the URL itself goes to the
            // manager unchanged.
            if (url.toLowerCase().contains("OpenStreetMap".toLowerCase())) {
                InputStream inputStream = mapLayerManager.getOSMTile(url, missionId);
                return new WebResourceResponse("image/png", "UTF-8", inputStream);
            } else if (url.toLowerCase().contains("virtualearth")) {
                InputStream inputStream = mapLayerManager.getBingTile(url, missionId);
                return new WebResourceResponse("image/jpeg", "UTF-8", inputStream);
            }
        } catch (Exception e) {
            return super.shouldInterceptRequest(webView, url);
        }
        return super.shouldInterceptRequest(webView, url);
    }
}
