/*
 * Lets the user draw or preview one target polygon on a map page shown in an OLWebView, and
 * returns the result to the calling activity. The polygon is first taken from the mission in the
 * intent, and saved state overrides it. The mission's monitored area is loaded by a background
 * task and drawn in orange once both the area and the map are ready, whichever comes last. The
 * draw buttons call into OLWebView, and the map reports each drawn feature back through the
 * listener, which keeps lonLats in step with the map. With ACTION_VIEW the screen is read-only:
 * the buttons and the title are disabled, and the polygon is shown without the modify interaction.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MonitoredAreaManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.MonitoredArea;
import fr.galvirio.flegtWatch.app.utils.LonLat;
import fr.galvirio.flegtWatch.app.utils.OLWebView;
import fr.galvirio.flegtWatch.app.utils.Tools;
import fr.galvirio.flegtWatch.app.utils.net.MapWebViewClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity to interactively draw a polygon on a map.
 */
public class DrawPolygonActivity extends AppCompatActivity {

    /**
     * The key used to return the title of the polygon.
     */
    public final static String targetTitleSharedName = "targetTitle";

    /**
     * The key used to return the original id of the polygon.
     */
    public static final String targetIdSharedName = "targetId";

    /**
     * The key used to return the coordinates of the polygon.
     */
    public static final String targetPolygonSharedName = "targetPolygon";

    /**
     * The application callback identifier to this activity.
     */
    public static final int REQUEST_DRAW_POLYGON = 226;

    private OLWebView olWebView;
    private ImageButton drawPolygon;
    private ImageButton drawBox;
    private ImageButton deleteDrawing;

    /**
     * Feature id handed to every OLWebView call for the target polygon; it stays null unless the
     * mission or the saved state supplies one.
     */
    private String targetPolygonId;
    private String targetTitle;
    /**
     * Intent action read in onCreate; ACTION_VIEW selects the read-only preview everywhere in this
     * class.
     */
    private String action;
    /**
     * Receives callbacks from the map page and turns them into changes to lonLats, the drawing
     * flag and the buttons.
     */
    final OLWebView.OLWebViewListener listener = new OLWebView.OLWebViewListener() {

        @Override
        public void notifyDrawnFeature(String geoJson) {
            try {
                // A null feature empties the list, so valid() then returns no coordinates.
                if(geoJson == null) {
                    lonLats.clear();
                }
                else {
                    lonLats.clear();
                    // parseGeoJSON returns null for a feature without geometry, which makes addAll
                    // throw; the catch below then clears the list, as it does for malformed JSON.
                    lonLats.addAll(parseGeoJSON(geoJson));
                    // The first feature reported during a drawing ends it. The flag is reset and
                    // drawing stops, so each button press yields at most one feature.
                    if(DrawPolygonActivity.this.isDrawing) {
                        DrawPolygonActivity.this.isDrawing = false;
                        olWebView.stopDrawing();
                        // The button changes are posted with runOnUiThread so they run on the UI
                        // thread wherever the callback is delivered from.
                        runOnUiThread(() -> {
                            if(!drawBox.isEnabled()) {
                                enableButton(drawBox);
                            }
                            if(!drawPolygon.isEnabled()) {
                                enableButton(drawPolygon);
                            }
                            enableButton(deleteDrawing);
                        });
                    }
                }
            }
            catch(Exception e) {
                lonLats.clear();
            }
        }

        @Override
        public void notifyMapIsReady() {
            DrawPolygonActivity.this.isOlWebViewReady = true;
            // maPolygon is already set here only if the area-loading task finished before the map
            // was ready; otherwise the task draws the area itself.
            if(maPolygon != null) {
                olWebView.addMAPolygonFeatureWithStyle(maPolygon, "monitoredArea", OLWebView.Style.LINE_ORANGE);
            }
            // A preview shows the target polygon but adds no modify interaction, so the shape
            // cannot be edited.
            if(action != null && action.equals(Intent.ACTION_VIEW)) {
                try {
                    String geoJson = Tools.stringifyPolygon(lonLats);
                    olWebView.addTargetPolygonFeature(geoJson, targetPolygonId);
                    olWebView.setOnFeatureChangeListener(targetPolygonId);
                } catch (JSONException e) {
                    // Cannot serialize lonLats
                }
            }
            // A drawing restored after a recreation is shown again, even without a target id or
            // title.
            else if((targetPolygonId != null && targetTitle != null && lonLats != null) || !lonLats.isEmpty()) {
                try {
                    String geoJson = Tools.stringifyPolygon(lonLats);
                    olWebView.addTargetPolygonFeature(geoJson, targetPolygonId);
                    olWebView.setOnFeatureChangeListener(targetPolygonId);
                    // Only this branch makes the drawn polygon selectable and editable on the map.
                    olWebView.addModifySelectInteraction();
                } catch (JSONException e) {
                    // Cannot serialize lonLats
                }
            }
            else {
                // Without a complete target or a restored drawing, the list is left empty, so
                // valid() returns no coordinates.
                lonLats.clear();
            }
        }

        @Override
        public void notifyUserEndMove() {
    /* Nothing to do */
        }

    };

    /**
     * Monitored-area polygon as a string, filled by ReadMonitoredAreaFileTask or by the saved
     * state, and drawn with the orange line style.
     */
    private String maPolygon;
    /**
     * Vertices of the target polygon, shared by setFromArgs, onRestoreInstance, the map listener,
     * onSaveInstanceState and valid(). The field is final and only ever cleared and refilled, so
     * every reader sees the same list.
     */
    private final ArrayList<LonLat> lonLats = new ArrayList<>();

    /**
     * Set by either notifyMapIsReady or onPageFinished. ReadMonitoredAreaFileTask checks it to
     * decide whether it can draw the area at once.
     */
    private boolean isOlWebViewReady = false;
    /**
     * Toggled by the polygon and box buttons and cleared when a drawn feature arrives. While it is
     * true, the other two buttons are disabled.
     */
    private boolean isDrawing = false;
    /**
     * Alpha values that grey out disabled buttons (20% opacity) and restore them to full opacity.
     */
    private float disabledAlpha = 0.2f;
    private float enabledAlpha = 1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_polygon);
        action = getIntent().getAction();
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            if(action != null && action.equals(Intent.ACTION_VIEW)) {
                ab.setTitle(R.string.preview);
            }
            else {
                ab.setTitle(R.string.draw_polygon);
            }
        }
        // The intent is read before the saved state, so values restored after a recreation replace
        // those of the launching mission.
        setFromArgs(getIntent().getExtras());
        onRestoreInstance(savedInstanceState);
        EditText titleData = findViewById(R.id.custom_polygon_title);
        titleData.setText(targetTitle);
        // Keeps targetTitle in step with the field, so valid() and onSaveInstanceState always use
        // the latest text.
        titleData.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                targetTitle = s.toString();
            }
        });

        olWebView = new OLWebView(this, R.id.draw_polygon_map, listener);
        olWebView.setWebViewClient(new MapWebViewClient(getApplication(), null) {

            @Override
            public void onPageFinished(WebView view, String url) {
                isOlWebViewReady = true;
                super.onPageFinished(view, url);
            }

        });
        olWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                result.confirm();
                return true;
            }
        });
        olWebView.loadOLPage();

        drawBox = findViewById(R.id.draw_box_btn);
        drawPolygon = findViewById(R.id.draw_polygon_btn);
        deleteDrawing = findViewById(R.id.delete_polygon_btn);
        // In preview mode no click listeners are attached, and the buttons are only dimmed and
        // disabled.
        if(action != null && action.equals(Intent.ACTION_VIEW)) {
            disableButton(drawBox);
            disableButton(drawPolygon);
            disableButton(deleteDrawing);
            disableTitleTextView();
        }
        else {
            drawPolygon.setOnClickListener(v -> {
                // One press starts a drawing and the next press cancels it. Starting a drawing
                // first removes any existing feature with the target id, so the new shape replaces
                // it.
                DrawPolygonActivity.this.isDrawing = !DrawPolygonActivity.this.isDrawing;
                if (DrawPolygonActivity.this.isDrawing) {
                    if (DrawPolygonActivity.this.targetPolygonId != null) {
                        DrawPolygonActivity.this.olWebView.removeDrawing(DrawPolygonActivity.this.targetPolygonId);
                    }
                    DrawPolygonActivity.this.olWebView.drawPolygon(DrawPolygonActivity.this.targetPolygonId);
                    DrawPolygonActivity.this.disableButton(drawBox);
                    DrawPolygonActivity.this.disableButton(deleteDrawing);
                } else {
                    DrawPolygonActivity.this.olWebView.stopDrawing();
                    DrawPolygonActivity.this.enableButton(drawBox);
                    DrawPolygonActivity.this.enableButton(deleteDrawing);
                }
            });
            // Same toggle as the polygon button, but it starts a box drawing and locks the polygon
            // button instead.
            drawBox.setOnClickListener(v -> {
                DrawPolygonActivity.this.isDrawing = !DrawPolygonActivity.this.isDrawing;
                if (DrawPolygonActivity.this.isDrawing) {
                    if (DrawPolygonActivity.this.targetPolygonId != null) {
                        DrawPolygonActivity.this.olWebView.removeDrawing(DrawPolygonActivity.this.targetPolygonId);
                    }
                    DrawPolygonActivity.this.olWebView.drawBox(DrawPolygonActivity.this.targetPolygonId);
                    DrawPolygonActivity.this.disableButton(drawPolygon);
                    DrawPolygonActivity.this.disableButton(deleteDrawing);
                } else {
                    DrawPolygonActivity.this.olWebView.stopDrawing();
                    DrawPolygonActivity.this.enableButton(drawPolygon);
                    DrawPolygonActivity.this.enableButton(deleteDrawing);
                }
            });
            // Removes the feature with the target id from the map; the enabled state of the
            // buttons does not change.
            deleteDrawing.setOnClickListener(v -> DrawPolygonActivity.this.olWebView.removeDrawing(DrawPolygonActivity.this.targetPolygonId));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Coordinates are saved only when there are some. Because onRestoreInstance requires all
        // four keys, a state saved without a drawing restores nothing, not even the title.
        if(lonLats != null && !lonLats.isEmpty()) {
            try {
                outState.putString("lonLats", Tools.stringifyPolygon(lonLats));
            } catch (JSONException e) {
                // Cannot serialize lonLats
            }
        }
        outState.putString("targetPolygonId", targetPolygonId);
        outState.putString("maPolygon", maPolygon);
        outState.putString("targetTitle",  targetTitle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the web view when the activity is destroyed, whatever the route to it.
        olWebView.destroy();
    }


    @Override
    public void onBackPressed() {
        // Back behaves like the up button: it ends with RESULT_CANCELED and returns no data.
        cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.valid_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                cancel();
                return true;
            case R.id.validate_creation:
                valid();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setFromArgs(Bundle args){
        if(args != null && args.containsKey("mission")) {
            Mission m = args.getParcelable("mission");
            if(m != null) {
                if(m.getMonitoredAreaId() != null) {
                    MonitoredAreaManager model = MonitoredAreaManager.getInstance(getApplication());
                    // The area is loaded off the UI thread. Its polygon reaches the map later
                    // through onPostExecute or notifyMapIsReady.
                    new ReadMonitoredAreaFileTask(model, this).execute(m.getMonitoredAreaId());
                }
                // The target is taken only when title, id and polygon are all present; otherwise
                // the list stays empty and the id stays null.
                if(m.getTargetTitle() != null && m.getTargetId() != null && m.getTargetPolygon() != null) {
                    targetTitle = m.getTargetTitle();
                    targetPolygonId = m.getTargetId();
                    lonLats.clear();
                    lonLats.addAll(m.getTargetPolygon());
                }
            }
        }
    }

    private void onRestoreInstance(Bundle savedState) {
        if(savedState != null) {
            // All four keys must be present, and "lonLats" exists only when a non-empty drawing
            // was saved.
            if (savedState.containsKey("targetTitle") && savedState.containsKey("maPolygon") && savedState.containsKey("targetPolygonId") && savedState.containsKey("lonLats")) {
                targetTitle = savedState.getString("targetTitle");
                maPolygon = savedState.getString("maPolygon");
                targetPolygonId = savedState.getString("targetPolygonId");
                String lonLatsString = savedState.getString("lonLats");
                lonLats.clear();
                lonLats.addAll(Tools.parsePolygon(lonLatsString));
            }
        }
    }

    private void disableTitleTextView() {
        EditText customPolygon = findViewById(R.id.custom_polygon_title);
        customPolygon.setEnabled(false);
        customPolygon.setClickable(false);
    }

    private void disableButton(ImageButton button) {
        if(button != null) {
            button.setEnabled(false);
            button.setAlpha(disabledAlpha);
        }
    }

    private void enableButton(ImageButton button) {
        if(button != null) {
            button.setEnabled(true);
            button.setAlpha(enabledAlpha);
        }
    }

    /**
     * Destroys the web view before finishing, so the map stops immediately, and returns
     * RESULT_CANCELED with no extras.
     */
    private void cancel() {
        olWebView.destroy();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void valid() {
        // A drawing that is still open blocks validation. The dialog only warns, and the user must
        // finish or cancel the shape first.
        if(olWebView.isDrawing()) {
            final AlertDialog alert = new AlertDialog.Builder(this)
                    .setMessage(R.string.warning_polygon_not_closed)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            alert.show();
        }
        else {
            if (targetTitle == null || targetTitle.isEmpty()) {
                // An empty title falls back to the default custom polygon name before any result
                // is built.
                targetTitle = getString(R.string.custom_polygon);
            }
            if (lonLats != null && !lonLats.isEmpty()) {
                Intent i = new Intent();
                i.putExtra(targetTitleSharedName, targetTitle);
                // A returned polygon is always marked with id "-1", even when it started from the
                // mission's target.
                i.putExtra(targetIdSharedName, "-1"); // No target.
                i.putExtra(targetPolygonSharedName, lonLats);
                setResult(RESULT_OK, i);
                finish();

            } else {
                // A preview with no coordinates returns only the title.
                if (action != null && action.equals(Intent.ACTION_VIEW)) {
                    Intent i = new Intent();
                    i.putExtra(targetTitleSharedName, targetTitle);
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    // In draw mode with no coordinates, all three extras are returned as null so
                    // the caller can clear its target.
                    Intent i = new Intent();
                    i.putExtra(targetTitleSharedName, (String) null);
                    i.putExtra(targetIdSharedName, (String) null);
                    i.putExtra(targetPolygonSharedName, (String) null);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        }
    }

    /**
     * Extracts the coordinates of the feature geometry from a GeoJSON string.
     * @param geoJSONRaw The GeoJSON string.
     * @return The ArrayList with the vertices of every ring as LonLat objects, or null if the feature has no geometry.
     * @throws JSONException If the string is not valid GeoJSON.
     */
    private ArrayList<LonLat> parseGeoJSON(String geoJSONRaw) throws JSONException {
        // The input is expected to be one Feature whose geometry holds an array of rings, each
        // ring being an array of [lon, lat] positions.
        JSONObject geoJSON = new JSONObject(geoJSONRaw);
        ArrayList<LonLat> lonLatList = null;
        if(geoJSON.has("geometry")) {
            lonLatList = new ArrayList<>();
            JSONObject geometry = geoJSON.getJSONObject("geometry");
            JSONArray coordinates = geometry.getJSONArray("coordinates");
            // Rings are concatenated with no separator. For example, an outer ring of 5 positions
            // plus a hole of 4 gives one list of 9 LonLat values.
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray ring = coordinates.getJSONArray(i);
                for (int j = 0; j < ring.length(); j++) {
                    JSONArray vertices = ring.getJSONArray(j);
                    lonLatList.add(new LonLat(vertices.getDouble(0), vertices.getDouble(1)));
                }
            }
        }
        return lonLatList;
    }

    /**
     * Background task to parse the monitored area file.
     */
    public static class ReadMonitoredAreaFileTask extends AsyncTask<String, Void, MonitoredArea> {
        /**
         * Manager used to look up the monitored area on the background thread.
         */
        private MonitoredAreaManager model;
        /**
         * Held weakly so a pending task does not keep a finished activity in memory.
         */
        private WeakReference<DrawPolygonActivity> activity;

        ReadMonitoredAreaFileTask(MonitoredAreaManager model, DrawPolygonActivity context) {
            this.model = model;
            this.activity = new  WeakReference<>(context);
        }

        @Override
        protected MonitoredArea doInBackground(String... strings) {
            // Only the first argument is used; a null id yields a null result, which onPostExecute
            // ignores.
            String monitoredAreaId = strings[0];
            if(monitoredAreaId == null) {
                return null;
            }
            return model.getMonitoredArea(monitoredAreaId);
        }

        @Override
        protected void onPostExecute(MonitoredArea result) {
            // The activity may be gone and the area may not have been found
            if(activity.get() == null || result == null) {
                return;
            }
            // The polygon is stored even when the map is not ready yet, so notifyMapIsReady can
            // draw it later.
            activity.get().maPolygon = result.getPolygonAsString();
            if(activity.get().maPolygon != null && activity.get().isOlWebViewReady) {
                activity.get().olWebView.addMAPolygonFeatureWithStyle(activity.get().maPolygon, "monitoredArea", OLWebView.Style.LINE_ORANGE);
            }
        }
    }

}
