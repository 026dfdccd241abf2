/*
 * Wraps an Android WebView that hosts an OpenLayers map page bundled in the app's assets, and
 * bridges it in both directions. Most Java calls become JavaScript snippets passed to loadUrl with
 * the javascript: scheme, each posted to the view's thread so callers may be on any thread; string
 * arguments that land inside quoted JS literals go through escapeJs first. In the other direction
 * the object itself is exposed to the page as "android", so the page calls the
 * @JavascriptInterface methods to report drawing state, drawn features, the end of user moves and
 * readiness, which are forwarded to the listener. loadOLPage must run before the page loads for
 * that bridge to exist.
 */
package fr.galvirio.flegtWatch.app.utils;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Locale;

public class OLWebView
{
    /**
     * Callbacks the page triggers through the bridge; they arrive on the thread the WebView uses
     * for JavaScript interface calls, not necessarily the UI thread.
     */
    public interface OLWebViewListener {
        void notifyUserEndMove();
        void notifyDrawnFeature(final String feature);
        void notifyMapIsReady();
    }


    /**
     * Looks up the WebView by id in the activity's current layout, so the content view must
     * already be set; it enables JavaScript, which the whole bridge depends on, prefers cached
     * content even when stale before going to the network, and lets the page use geolocation.
     */
    public OLWebView(final Activity activity, int webViewID,OLWebViewListener listener) {
        webView = activity.findViewById(webViewID);
        webView.getSettings ().setJavaScriptEnabled (true);
        webView.getSettings ().setCacheMode (WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings ().setGeolocationEnabled (true);
        this.listener = listener;
    }

    public void loadOLPage () {

        // Registered before loading because an added JavaScript interface only becomes visible to
        // pages loaded after the call.
        addJavascriptInterface ();

        webView.loadUrl ( "file:///android_asset/index.html" );
    }

    /**
     * Loads directly without posting, so it must be called on the view's thread.
     */
    public void loadUrl (String url) {
        webView.loadUrl (url);
    }
    public void setWebViewClient (WebViewClient webViewClient) {
        this.webView.setWebViewClient(webViewClient);
    }
    public void setWebChromeClient (WebChromeClient webChromeClient) {
        this.webView.setWebChromeClient (webChromeClient);
    }

    /**
     * Animates from the current alpha to endAlpha over the given duration.
     */
    public void setFade(int milliseconds, float endAlpha) {
        // No start() call is needed, because the animator begins by itself on the next frame.
        if ( null != webView ) {
            webView.animate ()
                    .alpha(endAlpha)
                    .setDuration(milliseconds);
        }
    }

    public void changeToOSM () {
        // Saves the current zoom in a page global, zooms out to 1 during the tile source swap,
        // then animates back to the saved zoom over 1000 ms; the third script reads the variable
        // the first one set, so the three must keep this order inside one posted runnable.
        webView.post (
                () -> {
                    webView.loadUrl ( "javascript:var currentZoom = map.getView().getZoom();" +
                            "map.getView().setZoom(1);" );
                    webView.loadUrl ( "javascript:changeToOSM('https://{a-c}.tile.openstreetmap.org');" );
                    webView.loadUrl ( "javascript:setMapCenterAnimation(currentZoom, 1000);" );
                }
        );
    }

    /**
     * Same sequence as changeToOSM, with a Bing tile URL and query suffix.
     */
    public void changeToBing () {
        webView.post (
                () -> {
                    webView.loadUrl ( "javascript:var currentZoom = map.getView().getZoom();" +
                            "map.getView().setZoom(1);" );
                    webView.loadUrl ( "javascript:changeToBing('https://tiles.virtualearth.net/tiles/a/a','?g=2732');" );
                    webView.loadUrl ( "javascript:setMapCenterAnimation(currentZoom, 1000);" );
                }
        );
    }

    /**
     * The int is written straight into the script as a number literal.
     */
    public void setMapMarginTop (int marginTop) {
        webView.post (
                () -> webView.loadUrl ( "javascript:setMapMarginTop(" + marginTop + ");" )
        );
    }

    /**
     * The type name is escaped because it lands inside a single-quoted JS string.
     */
    public void drawPolygon(String polygonType) {
        webView.post (
                () -> webView.loadUrl ( "javascript:drawGeometry('Polygon','" + escapeJs (polygonType) + "');" )
        );
    }

    public void drawBox(String boxType) {
        webView.post (
                () -> webView.loadUrl ( "javascript:drawGeometry('Box','" + escapeJs (boxType) + "');" )
        );
    }

    public void removeDrawing(String drawingType) {
        webView.post (
                () -> webView.loadUrl ( "javascript:removeLayerByName('" + escapeJs (drawingType) + "');" )
        );
    }

    private void addJavascriptInterface () {
        webView.addJavascriptInterface (this, "android");
    }

    private static String escapeJs (final String value) {
        final String text = String.valueOf (value);
        final StringBuilder sb = new StringBuilder (text.length ());
        for (int i = 0; i < text.length (); i++) {
            final char c = text.charAt (i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == ',' || c == '-' || c == '_' || c == '(' || c == ')') {
                sb.append (c);
            } else {
                sb.append (String.format (Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString ();
    }

    /**
     * Called by the page; the field is volatile because this runs on the bridge thread while
     * isDrawing() may be read on another.
     */
    @JavascriptInterface
    public void setIsDrawing(boolean drawnNow) {
        isDrawing = drawnNow;
    }

    @JavascriptInterface
    public void userEndMove () {
        // Listener exceptions are swallowed so they do not propagate back into the page's call.
        try {
            if ( null != this.listener )
                this.listener.notifyUserEndMove ();
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void getDrawnFeature (final String drawnFeatureJSON) {
        try {
            if ( null != this.listener ) {
                this.listener.notifyDrawnFeature (drawnFeatureJSON);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Unlike the two callbacks above, exceptions thrown by the listener are not caught here.
     */
    @JavascriptInterface
    public void mapIsReady () {
        if (null != this.listener)
            this.listener.notifyMapIsReady();
    }

    public boolean isDrawing () {
        return isDrawing;
    }

    /**
     * The flag is cleared only when the posted runnable runs, so isDrawing() can still return true
     * right after this call returns.
     */
    public void stopDrawing () {
        webView.post (
                () -> {
                    webView.loadUrl ( "javascript:map.removeInteraction(draw);" );
                    isDrawing = false;
                }
        );
    }

    public void addModifySelectInteraction () {
        webView.post (
                () -> webView.loadUrl ( "javascript:addModifySelectInteraction();" )
        );
    }

    /**
     * The layer name is inserted unquoted, so the caller must pass a valid JS expression, such as
     * a quoted name.
     */
    public void setOnFeatureChangeListener (String layerName) {
        webView.post (
                () -> webView.loadUrl ( "javascript:setOnFeatureChangeListener(" + layerName +");" )
        );
    }

    /**
     *
     * @param wkt : Strongly assume the wkt format is as follow: POLYGON((lon_a lat_a,lon_b lat_b,lon_c, lat_c ...))
     * */
    public void addMAPolygonFeature (final String geoJSON, final String wkt)
    {
        // geoJSON is inserted raw as a JS expression while wkt is escaped into a quoted string;
        // the feature is added without clearing others, in the unfilled default style, and the map
        // is then centred on the same geoJSON.
        webView.post (
                () -> {
                    webView.loadUrl ( "javascript:addFeatureWithStyle(" + geoJSON + ", '" + escapeJs (wkt) + "', false, " + Style.DEFAULT_NO_FILL.getStyle () + ");" );
                    webView.loadUrl ( "javascript:centreMapOn(" + geoJSON + ", false);" );
                }
        );
    }

    /**
     * Sends the same two scripts as addMAPolygonFeature.
     */
    public void addTargetPolygonFeature (final String geoJSON, final String wkt)
    {
        webView.post (
                () -> {
                    webView.loadUrl ( "javascript:addFeatureWithStyle(" + geoJSON + ", '" + escapeJs (wkt) + "', false, " + Style.DEFAULT_NO_FILL.getStyle () + ");" );
                    webView.loadUrl ( "javascript:centreMapOn(" + geoJSON + ", false);" );
                }
        );
    }

    /**
     * As addMAPolygonFeature, but the caller picks the style, whose getStyle() text is pasted in
     * as a JS constructor expression.
     */
    public void addMAPolygonFeatureWithStyle (final String geoJSON, final String wkt, final OLWebView.Style style )
    {
        webView.post (
                () -> {
                    webView.loadUrl ( "javascript:addFeatureWithStyle(" + geoJSON +", '" + escapeJs (wkt) + "', false, " + style.getStyle () + ");" );
                    webView.loadUrl ( "javascript:centreMapOn(" + geoJSON +", false);" );
                }
        );
    }

    /**
     *
     * @param lng : Longitude in WGS84 coordinate system
     * @param lat : Latitude in WGS84 coordinate system
     * */
    public void addPoint (final double lng, final double lat, String geoJSON) {
        // Doubles are concatenated through Double.toString, which always uses a dot separator, so
        // the array literal is valid JS in every locale; very small or large values come out in E
        // notation, which JS also accepts.
        webView.post (
                () -> webView.loadUrl ( "javascript:addPoint([" + lng + ", " + lat + " ], '" + escapeJs (geoJSON) + "');" )
        );
    }

    public void addPointWithLabel (double lng, double lat, String geoJSON, String label) {
        webView.post (
                () -> webView.loadUrl ( "javascript:addPointWithLabel([" + lng + ", " + lat + " ], '" + escapeJs (geoJSON) + "', '" + escapeJs (label) + "');" )
        );
    }

    public void addCurrentPosition (final double lng, final double lat, String geoJSON) {
        // Uses POINT_STYLE for the marker, unlike addPoint, which passes no style.
        webView.post (
                () -> webView.loadUrl ( "javascript:addCurrentPosition([" + lng + ", " + lat + " ], '" + escapeJs (geoJSON) + "', " + Style.POINT_STYLE.getStyle () + ");" )
        );
    }

    /**
     *
     * @param listPoints : list of LonLat
     * */
    public void addLines (final List<LonLat> listPoints) {
        // The early return matters: on an empty list the builder would hold only "[", deleteCharAt
        // would remove it and the script would receive just "]".
        if ( listPoints.isEmpty () )
            return;

        final StringBuilder stringBuilder = new StringBuilder ();
        stringBuilder.append ("[");

        // Builds a JS array of [lon,lat] pairs; for example, points (1.5, 2.0) and (3.0, 4.0) give
        // [[1.5,2.0],[3.0,4.0]] once the trailing comma is dropped.
        for (final LonLat point : listPoints) {
            stringBuilder.append ("[");
            stringBuilder.append (point.getLongitude ());
            stringBuilder.append (",");
            stringBuilder.append (point.getLatitude ());
            stringBuilder.append ("]");
            stringBuilder.append (",");
        }

        stringBuilder.deleteCharAt (stringBuilder.length () - 1); //Remove last comma
        stringBuilder.append ("]");

        // The builder is complete before posting, and the lambda only reads it.
        webView.post (
                () -> webView.loadUrl ( "javascript:addLines(" + stringBuilder.toString () + " );" )
        );
    }

    /**
     * Same encoding as addLines, drawn through addGPSTrack into the layer named 'currentTrack'.
     */
    public void addCurrentGPSTrack (final List<LonLat> listPoints) {
        if ( listPoints.isEmpty () )
            return;

        final StringBuilder stringBuilder = new StringBuilder ();
        stringBuilder.append ("[");

        for (final LonLat point : listPoints) {
            stringBuilder.append ("[");
            stringBuilder.append (point.getLongitude ());
            stringBuilder.append (",");
            stringBuilder.append (point.getLatitude ());
            stringBuilder.append ("]");
            stringBuilder.append (",");
        }

        stringBuilder.deleteCharAt (stringBuilder.length () - 1); //Remove last comma
        stringBuilder.append ("]");

        webView.post (
                () -> webView.loadUrl ( "javascript:addGPSTrack(" + stringBuilder.toString () + ", 'currentTrack' );" )
        );
    }

    /**
     * Same as addCurrentGPSTrack but targets the 'oldTrack' layer name.
     */
    public void addOldGPSTrack (final List<LonLat> listPoints) {
        if ( listPoints.isEmpty () )
            return;

        final StringBuilder stringBuilder = new StringBuilder ();
        stringBuilder.append ("[");

        for (final LonLat point : listPoints) {
            stringBuilder.append ("[");
            stringBuilder.append (point.getLongitude ());
            stringBuilder.append (",");
            stringBuilder.append (point.getLatitude ());
            stringBuilder.append ("]");
            stringBuilder.append (",");
        }

        stringBuilder.deleteCharAt (stringBuilder.length () - 1); //Remove last comma
        stringBuilder.append ("]");

        webView.post (
                () -> webView.loadUrl ( "javascript:addGPSTrack(" + stringBuilder.toString () + ", 'oldTrack' );" )
        );
    }

    public void renameCurrentTrackLayer () {
        webView.post (
                () -> webView.loadUrl ( "javascript:renameLayer('currentTrack', 'oldTrack');" )
        );
    }

    public void removeCurrentGPSTrack () {
        webView.post (
                () -> webView.loadUrl ( "javascript:removeLayerByName('currentTrack');" )
        );
    }

    public void removeOldGPSTrack () {
        webView.post (
                () -> webView.loadUrl ( "javascript:removeLayerByName('oldTrack');" )
        );
    }

    /**
     *
     * @param wkt : Strongly assume the wkt format is as follow: POLYGON((lng_a lat_a,lng_b lat_b,lng_c, lat_c ...))
     * */
    public void addFeature (final String featureName, final String wkt, boolean clearOtherFeatures) {
        // clearOtherFeatures is written as the literal true or false; featureName is inserted
        // unquoted as a JS expression.
        webView.post (
                () -> webView.loadUrl ( "javascript:addFeatureWithStyle(" + featureName + ", '" + escapeJs (wkt) + "', " + clearOtherFeatures + ", " + Style.DEFAULT_NO_FILL.getStyle () + ");" )
        );
    }

    /**
     *
     * @param wkt : Strongly assume the wkt format is as follow: POLYGON((lon_a lat_a,lon_b lat_b,lon_c, lat_c ...))
     * */
    public void addFeatureWithStyle (final String featureName, final String wkt, boolean clearOtherFeatures, final Style style) {
        webView.post (
                () -> webView.loadUrl ( "javascript:addFeatureWithStyle(" + featureName + ", '" + escapeJs (wkt) + "', " + clearOtherFeatures + ", " + style.getStyle () + ");" )
        );
    }

    public void centerMapOn (String extentAsJson) {
        webView.post (
                () -> webView.loadUrl ( "javascript:centreMapOn(" + extentAsJson + ", false);" )
        );
    }

    /**
     * Uses the caller's zoom; centerMapOnPolygon below passes the page's current zoom instead,
     * evaluated in the page when the script runs.
     */
    public void centreMapOnPolygon (String extentAsJson, int zoom) {
        webView.post (
                () -> webView.loadUrl ( "javascript:centreMapOnPolygon(" + extentAsJson + ", false, " + zoom + ");" )
        );
    }

    public void centerMapOnPolygon (String extentAsJson) {
        webView.post (
                () -> webView.loadUrl ( "javascript:centreMapOnPolygon(" + extentAsJson + ", false, map.getView().getZoom()" + ");" )
        );
    }

    public void setMapCenter (double lng, double lat, int zoom) {
        webView.post (
                () -> webView.loadUrl ( "javascript:centerMapOnPoint(" + lng +", " + lat +", " + zoom + ");" )
        );
    }

    /**
     * Without a zoom argument the page's current zoom is kept.
     */
    public void setMapCenter (double lng, double lat) {
        webView.post (
                () -> webView.loadUrl ( "javascript:centerMapOnPoint(" + lng + ", " + lat + ", map.getView().getZoom()" + ");" )
        );
    }

    public void fitToExtentWithAnimation (String extentAsJson, int duration) {
        webView.post (
                () -> webView.loadUrl ( "javascript:fitToExtentWithAnimation(" + extentAsJson + ", false, " + duration + ");" )
        );
    }

    public void flyToMapCenterAnimation (double lon, double lat, int zoom, int duration) {
        webView.post (
                () -> webView.loadUrl ( "javascript:flyTo(" + lon + "," + lat + "," + zoom + "," + duration + ")" )
        );
    }

    public void setMapCenterAnimation (int zoom, int duration) {
        webView.post (
                () -> webView.loadUrl ( "javascript:setMapCenterAnimation(" + zoom + ", " + duration + ");" )
        );
    }

    public void centerMapWithAnimation (int duration, double lng, double lat) {
        webView.post (
                () -> webView.loadUrl ( "javascript:centerMapWithAnimation(" + duration + ", " + lng + ", " + lat +");" )
        );
    }

    /**
     * Child views are removed before destroy; every other method goes through the view, so the
     * object must not be used afterwards.
     */
    public void destroy () {
        if ( null != webView ) {
            webView.removeAllViews();
        }

        webView.destroy();
    }

    /**
     * Each constant holds an OpenLayers style constructor as JS source, which getStyle() hands out
     * for pasting verbatim into scripts.
     */
    public enum Style {
        LINE_ORANGE ("new ol.style.Style( {stroke: new ol.style.Stroke( {color: 'orange', width: 3} )})"),
        DEFAULT_NO_FILL ("new ol.style.Style( {stroke: new ol.style.Stroke( {color: '#3399CC', width: 1.5} ), fill: new ol.style.Fill({color: [0,0,0,0]})})"),
        POINT_STYLE ("new ol.style.Style( { image: new ol.style.Circle( {radius: 7, fill: new ol.style.Fill({color: '#093CE1'}), stroke: new ol.style.Stroke( { color: 'white', width: 1.5 }) }) })")

        ;

        Style(String styleS) {
            style = styleS;
        }

        public String getStyle () { return style; }

        private String style;
    }

    private WebView webView;
    /**
     * Written from the bridge thread and from posted runnables, read by isDrawing().
     */
    private volatile boolean isDrawing = false;
    /**
     * May be null; every bridge callback checks it before use.
     */
    private OLWebViewListener listener = null;
}
