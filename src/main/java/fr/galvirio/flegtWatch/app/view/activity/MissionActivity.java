package fr.galvirio.flegtWatch.app.view.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MonitoredAreaManager;
import fr.galvirio.flegtWatch.app.model.Event;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.MonitoredArea;
import fr.galvirio.flegtWatch.app.utils.LonLat;
import fr.galvirio.flegtWatch.app.utils.Tools;
import fr.galvirio.flegtWatch.app.utils.net.MyRetrofit;
import fr.galvirio.flegtWatch.app.utils.net.RequestService;
import fr.galvirio.flegtWatch.app.utils.net.SharedPreferencesManager;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Abstract class MissionActivity
 * <p>
 * <p>Used to edit or create a mission.
 * <p>It displays some cold data and allows user to enter a target polygon : either from an event, or from a self designed polygon.
 */

public abstract class MissionActivity extends AppCompatActivity {

    /**
     * Request code passed by the subclasses that open this screen; results from this screen carry
     * the mission under the "mission" extra.
     */
    public static final int EDIT_MISSION = 357;
    /**
     * Request code for ChooseEventActivity, matched in onActivityResult. The draw-polygon flow
     * uses DrawPolygonActivity.REQUEST_DRAW_POLYGON.
     */
    public static final int CHOOSE_EVENT = 501;

    /**
     * Set either from the saved state or by setCurrentMission(). The text watchers null-check it,
     * but most handlers assume it is set.
     */
    protected Mission mission;

    /**
     * Initially displays the create form : mission title and creation date with a button to validate and another one to cancel creation/update
     *
     * @param savedInstanceState : The data bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_create_mission);      //View
        //Action bar
        setActionBar();

        // The key "mission" must match the one written in onSaveInstanceState, or a rotation would
        // rebuild the mission from scratch.
        if (savedInstanceState != null) { //there is a saved state, retrieve the current mission
            mission = savedInstanceState.getParcelable("mission");
        } else {
            setCurrentMission();
        }

        //Title
        TextView missionTitle = findViewById(R.id.mission_title);
        // The title is filled before the watcher is attached, so the initial text is not written
        // back into the mission.
        setTitle();
        missionTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mission != null) {
                    mission.setTitle(editable.toString());
                }
            }
        });
        //Date
        ((TextView) findViewById(R.id.mission_label_date)).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_date), null, null, null);
        setDate();
        //Monitored Area
        ((TextView) findViewById(R.id.mission_label_ma)).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_public), null, null, null);
        // Shows a placeholder at once; the real list arrives later from the server callback.
        initMASpinner(findViewById(R.id.rootView));
        //Radiogroup---------------------------------------------------------------------------------
        ((TextView) findViewById(R.id.mission_label_target)).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_target), null, null, null);
        RadioGroup targetRadioGroup = findViewById(R.id.target_radiogroup);
        // radiobutton settings (from existing mission, or blank, depending on mission's status :
        if (mission != null && mission.getTargetId() == null) { // there's an existing not started mission with no target, empties the layout and results
            targetRadioGroup.check(R.id.radio_btn_none);    // no target selected yet
            hideResultDrawnPolygonLayout();
            hideResultEventPolygonLayout();
        } else if (mission != null && mission.getTargetId().equals("-1")) { // there's an existing not started mission with a drawn polygon
            targetRadioGroup.check(R.id.radio_btn_draw);        // radiobutton for a drawn polygon is selected
            fillResultDrawnPolygon(mission.getTargetTitle());   // filling the mission name layout
            hideResultEventPolygonLayout();
            showResultDrawnPolygonLayout();
        } else if (mission != null) { //Checked event
            targetRadioGroup.check(R.id.radio_btn_event);
            String targetTitle = mission.getTargetTitle();
            hideResultDrawnPolygonLayout();
            fillResultEventPolygon(targetTitle);
            showResultEventPolygonLayout();
        }
        // Attached only after the initial check() calls, so restoring the saved radio state does
        // not run resetMissionTarget() and wipe the restored target.
        targetRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.radio_btn_draw:  // draw polygon option
                        // Every option clears the target first, so the mission never keeps a
                        // target from the other option.
                        resetMissionTarget();
                        hideResultEventPolygonLayout();
                        showResultDrawnPolygonLayout();
                        break;
                    case R.id.radio_btn_event: // list event option
                        resetMissionTarget();
                        hideResultDrawnPolygonLayout();
                        showResultEventPolygonLayout();
                        break;
                    case R.id.radio_btn_none:
                        resetMissionTarget();
                        hideResultDrawnPolygonLayout();
                        hideResultEventPolygonLayout();
                        break;
                }
            }
        });
        //Draw Polygon Button
        ImageButton drawPolygonBtn = findViewById(R.id.draw_polygon_btn);
        drawPolygonBtn.setOnClickListener((View button) -> {
            Intent drawPolygonIntent = new Intent(MissionActivity.this, DrawPolygonActivity.class);
            drawPolygonIntent.putExtra("mission", mission);
            MissionActivity.this.startActivityForResult(drawPolygonIntent, DrawPolygonActivity.REQUEST_DRAW_POLYGON);
        });
        //Target event polygon button
        ImageButton missionTargetEventPolygonBtn = findViewById(R.id.mission_target_polygon_btn);
        missionTargetEventPolygonBtn.setOnClickListener((View button) -> {

            // Events are listed per monitored area, so a monitored area has to be selected before
            // choosing an event.
            if (mission.getMonitoredAreaId() != null) {
                Intent chooseEventIntent = new Intent(MissionActivity.this, ChooseEventActivity.class);
                chooseEventIntent.putExtra("maId", mission.getMonitoredAreaId());
                startActivityForResult(chooseEventIntent, CHOOSE_EVENT);
            } else {
                Toast.makeText(MissionActivity.this, R.string.no_ma_selected, Toast.LENGTH_SHORT).show();
            }
        });

        //Checklist ------------------------------------------------------------------------------
        ((TextView) findViewById(R.id.mission_label_checklist)).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_checklist), null, null, null);
        TextView checklistText = findViewById(R.id.mission_checklist);
        // Filled before the watcher is attached, for the same reason as the title.
        setCheckList();
        checklistText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mission != null) {
                    mission.setCheckList(editable.toString());
                }
            }
        });
    }

    /**
     * Sets the menu bar with a validate button
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.valid_menu, menu);
        return true;
    }

    /**
     * Action bar reaction for button touches
     *
     * @param item : the touched menu item (validate)
     * @return an error if the mission's title is empty, or validates the creation
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: { //Cancel and leave
                cancel();
                return true;
            }
            case R.id.validate_creation: { //Check if mission title is set and then exit
                // An empty or null title keeps the user on the form with an error on the field;
                // nothing is returned to the caller.
                String title = mission.getTitle();
                if (title == null || title.isEmpty()) {
                    TextView missionTitle = findViewById(R.id.mission_title);
                    missionTitle.setError(this.getString(R.string.title_required));
                    missionTitle.requestFocus();
                    return true;
                } else {
                    valid();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
    Called when DrawPolygonActivity or ChooseEventActivity finished, retrieves the returned target and fills the mission target layout
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == DrawPolygonActivity.REQUEST_DRAW_POLYGON) {
            if (data.getExtras() != null) {
                // Cast is unchecked; DrawPolygonActivity has to put a List of LonLat under
                // "targetPolygon".
                List<LonLat> drawnPolygon = (List<LonLat>) data.getExtras().get("targetPolygon");
                String targetId = data.getExtras().getString("targetId");
                String targetTitle = data.getExtras().getString("targetTitle");
                fillResultDrawnPolygon(targetTitle);
                mission.setTargetId(targetId);
                mission.setTargetTitle(targetTitle);
                mission.setTargetPolygon(drawnPolygon);
            }
        } else if (resultCode == RESULT_OK && requestCode == CHOOSE_EVENT) { //retrieve the event chosen in ChooseEventActivity
            if (data.getExtras() != null) {
                Event e = data.getExtras().getParcelable("event");
                if (e != null) {
                    String eventTitle = e.getTitle(this);
                    mission.setTargetId(e.getEventId());
                    mission.setTargetTitle(eventTitle);
                    List<LonLat> coordinates = Tools.convertListDoubleToLonLat(e.getPolygon());
                    mission.setTargetPolygon(coordinates);
                    fillResultEventPolygon(eventTitle);
                }
            }
        }
    }

    /**
     * Saves current mission on screen (in case of a screen rotation, for example).
     *
     * @param outState : The data bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Storing the whole parcelable mission keeps edits that were typed but not validated
        // across a rotation.
        super.onSaveInstanceState(outState);
        //onSaveInstanceState is called by Android framework as a result of rotating the screen. At this point, mission contain
        //currentMission if not null, or a new mission with currently updated informations (through EditText).

        outState.putParcelable("mission", mission);
    }

    /**
     * Reaction if user hits the back button : cancel the creation
     */
    @Override
    public void onBackPressed() { //If user hits the back button : cancel the creation
        cancel();
    }

    /**
     * Fills the spinner with a placeholder, and gets the monitored areas from server
     *
     * @param currentView the current view
     */
    public void initMASpinner(View currentView) {
        // "---" occupies index 0 until the server list replaces the adapter.
        fillSpinner(new String[]{"---"}, R.id.ma_spinner);
        getMonitoredAreas(currentView, mission);

    }

    public void setOnItemSelectedListenerMA(String[] titles, String[] ids) {
        Spinner spinnerMA = findViewById(R.id.ma_spinner);
        spinnerMA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // titles and ids are parallel arrays indexed like the adapter. Index 0 has a null
                // id, so choosing the placeholder clears the monitored area.
                if (ids[i] != null) {
                    mission.setMonitoredAreaId(ids[i]);
                    mission.setMonitoredAreaTitle(titles[i]);
                } else {
                    mission.setMonitoredAreaId(null);
                    mission.setMonitoredAreaTitle(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void resetMissionTarget() {
        mission.setTargetId(null);
        mission.setTargetTitle(null);
        mission.setTargetPolygon(null);
    }

    private void hideResultDrawnPolygonLayout() {
        TextView drawnPolygonTitle = findViewById(R.id.drawn_polygon_title);
        drawnPolygonTitle.setText("");
        LinearLayout resultDrawnPolygon = findViewById(R.id.result_drawn_polygon);
        resultDrawnPolygon.setVisibility(View.GONE);
    }

    private void hideResultEventPolygonLayout() {
        emptyResultPolygonLayout();
        LinearLayout resultEventPolygon = findViewById(R.id.result_event_polygon);
        resultEventPolygon.setVisibility(View.GONE);
    }

    /**
     * Clears the event title and removes the web link handler, so a stale event id cannot be
     * opened.
     */
    private void emptyResultPolygonLayout() {
        ((TextView) findViewById(R.id.event_title)).setText("");

        //weblink (clear)
        ImageButton webLink = findViewById(R.id.mission_target_polygon_weblink);
        webLink.setOnClickListener(null);
    }

    private void showResultDrawnPolygonLayout() {
        LinearLayout resultDrawnPolygon = findViewById(R.id.result_drawn_polygon);
        resultDrawnPolygon.setVisibility(View.VISIBLE);
    }

    private void showResultEventPolygonLayout() {
        LinearLayout resultEventPolygon = findViewById(R.id.result_event_polygon);
        resultEventPolygon.setVisibility(View.VISIBLE);
    }


    private void fillResultDrawnPolygon(String drawnPolygonTitle) {
        TextView tvDrawnPolygonTitle = findViewById(R.id.drawn_polygon_title);
        tvDrawnPolygonTitle.setText(drawnPolygonTitle);
    }

    /**
     * Displays the target polygon on the layout, from a choice in listEvent. It contains the event title, and clicking on the web link button
     * links the browser to the briefing.
     *
     * @param eventTitle : The event's title
     */
    private void fillResultEventPolygon(String eventTitle) {
        //Filling event title
        ((TextView) findViewById(R.id.event_title)).setText(eventTitle);

        //weblink
        ImageButton webLink = findViewById(R.id.mission_target_polygon_weblink);
        // With no target id the web link does nothing. Otherwise the button is made visible and
        // each tap opens the briefing page.
        if (mission.getTargetId() == null) {
            webLink.setOnClickListener(null);
        } else {
            webLink.setVisibility(View.VISIBLE);
            webLink.setOnClickListener((View v) -> { // click on briefing icon to launch browser
                Locale currentLocale; //Currently selected locale by the user
                // getLocales() exists only from API 24; older devices use the deprecated
                // single locale field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    currentLocale = getResources().getConfiguration().getLocales().get(0);
                else
                    currentLocale = getResources().getConfiguration().locale;
                // The briefing page URL carries the mission's target id and the lowercased
                // language code, for example "fr".
                Uri uri = Uri.parse("https://webapp.example/?sidePanel=false&eventId=" + mission.getTargetId() + "&locale=" + currentLocale.getLanguage().toLowerCase());
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(launchBrowser);
            });
        }
    }

    /**
     * The same layout is used for the closed item and the drop-down rows.
     */
    protected void fillSpinner(final String[] arrayTitles, int spinnerId) {
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, R.layout.my_spinner_item, R.id.spinner_item_text_view, arrayTitles);
        listAdapter.setDropDownViewResource(R.layout.my_spinner_item);
        Spinner spinner = findViewById(spinnerId);
        spinner.setAdapter(listAdapter);
    }

    /**
     * Validates the mission and returns it to the calling activity. If a monitored area is selected without any target polygon,
     * the monitored area's polygon becomes the mission target.
     */
    private void valid() {
        //Checks if a MA is selected with no polygon and set its polygon as the mission target
        Intent intent = new Intent();
        // Fallback target: with a monitored area selected but no polygon, the area's outline
        // becomes the target. Id and title are cleared so it is read as neither "-1" (drawn) nor
        // an event. The area is looked up in the local store filled by getMonitoredAreas; if it is
        // not found there, the mission is returned with no target polygon.
        if (mission.getTargetPolygon() == null && mission.getMonitoredAreaId() != null) {
            MonitoredAreaManager maManager = MonitoredAreaManager.getInstance(getApplication());
            MonitoredArea ma = maManager.getMonitoredArea(mission.getMonitoredAreaId());
            if (ma != null) {
                String polygonString = ma.getPolygonAsString();
                mission.setTargetId(null);
                mission.setTargetTitle(null);
                mission.setTargetPolygon(Tools.parsePolygon(polygonString));
            }
        }
        // Returned to the caller under "mission" with RESULT_OK; cancel() is the subclasses' path
        // for leaving without a result.
        intent.putExtra("mission", mission);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Makes the call to get all available monitored areas from server and displays them in the spinner
     *
     * @param currentView the current view
     */
    private void getMonitoredAreas(final View currentView, Mission mission) {
        final MonitoredAreaManager maManager = MonitoredAreaManager.getInstance(getApplication());
        RequestService apiManager = MyRetrofit.getInstance(this, SharedPreferencesManager.getInstance(this)).create(RequestService.class);
        Call<List<MonitoredArea>> call = apiManager.listMonitoredAreas();

        // TODO : ACTIVITY IN THE ABSTRACT CLASS : ROTATION PROBLEMATIC REQUEST !!!
        Snackbar.make(currentView, R.string.retrieve_ma_progress, Snackbar.LENGTH_LONG).show();

        // Retrofit on Android delivers these callbacks on the main thread, so views can be touched
        // directly.
        call.enqueue(new Callback<List<MonitoredArea>>() {
            @Override
            public void onResponse(Call<List<MonitoredArea>> call, Response<List<MonitoredArea>> response) {
                if (MyRetrofit.isResponseOk(response.code())) {
                    List<MonitoredArea> monitoredAreas = response.body();
                    if (monitoredAreas != null) {
                        // An empty list leaves only the placeholder, and no selection listener is
                        // attached.
                        if (monitoredAreas.isEmpty()) {
                            Snackbar.make(currentView, R.string.no_ma_retrieved, Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        monitoredAreas = MonitoredAreaManager.sortByName(monitoredAreas);
                        Snackbar.make(currentView, R.string.retrieve_ma_success, Snackbar.LENGTH_LONG).show();
                        // One extra slot for the placeholder. For example, 3 areas give 4 entries,
                        // and the area at sorted position k sits at index k+1.
                        String[] arrayTitles = new String[monitoredAreas.size() + 1];
                        String[] arrayId = new String[monitoredAreas.size() + 1];
                        arrayTitles[0] = "---";
                        arrayId[0] = null;
                        // The local store is emptied and then rewritten with the server list, so
                        // valid() only finds areas from the latest successful fetch.
                        maManager.removeAll();

                        int i = 1;
                        for (MonitoredArea ma : monitoredAreas) {
                            arrayTitles[i] = ma.getName();
                            arrayId[i] = ma.getId();
                            i++;
                            maManager.write(ma);
                        }
                        fillSpinner(arrayTitles, R.id.ma_spinner);

                        // Preselects the mission's current area in the new adapter. Without this
                        // the spinner would show "---" for an existing mission.
                        if (mission.getMonitoredAreaId() != null) {
                            Spinner spinnerMA = findViewById(R.id.ma_spinner);
                            String missionMonitoredAreaId = mission.getMonitoredAreaId();
                            for (int j = 0; j < arrayId.length; j++) {
                                if (arrayId[j] != null && arrayId[j].equals(missionMonitoredAreaId)) {
                                    spinnerMA.setSelected(false);
                                    // false skips the selection animation.
                                    spinnerMA.setSelection(j, false);
                                    break;
                                }
                            }
                        }

                        //Listener
                        setOnItemSelectedListenerMA(arrayTitles, arrayId);

                    } else {
                        onError();
                    }
                } else {
                    onError();
                }
            }

            @Override
            public void onFailure(Call<List<MonitoredArea>> call, Throwable t) {
                onError();
            }

            private void onError() {
                Snackbar.make(currentView, R.string.retrieve_ma_failed, Snackbar.LENGTH_LONG).show();

                // On failure the mission's own area is kept as a two-entry list so it remains
                // shown and selected. With no area set, only the placeholder stays.
                if (mission.getMonitoredAreaId() != null) { // Add current mission MA into the spinner to be able to rotate the screen
                    String[] arrayTitles = new String[2];
                    String[] arrayId = new String[2];
                    arrayTitles[0] = "---";
                    arrayId[0] = null;

                    arrayTitles[1] = mission.getMonitoredAreaTitle();
                    arrayId[1] = mission.getMonitoredAreaId();

                    fillSpinner(arrayTitles, R.id.ma_spinner);
                    Spinner spinnerMA = findViewById(R.id.ma_spinner);
                    String missionMonitoredAreaId = mission.getMonitoredAreaId();
                    for (int i = 0; i < arrayId.length; i++) {
                        if (arrayId[i] != null && arrayId[i].equals(missionMonitoredAreaId)) {
                            spinnerMA.setSelection(i);
                            break;
                        }
                    }
                    //Listener
                    setOnItemSelectedListenerMA(arrayTitles, arrayId);
                }
            }
        });
    }

    /**
     * Fades the progress view in or out over the platform's short animation time; visibility is
     * set again when the fade ends.
     */
    private void showProgressBar(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        final View progressView = findViewById(R.id.load_event_progressBar);

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Abstract method which is common to CreateMissionActivity and EditMissionActivity, and which allows to initiate the layout in a specific way
     * (in order to cancel the creation or updating )
     */
    public abstract void cancel();

    /**
     * Initialises the mission handled by the activity when there is no saved state
     */
    public abstract void setCurrentMission();

    /**
     * Sets the title in the action bar with different associated activity for user friendly experience
     */
    public abstract void setActionBar();

    /*
    Set the mission title on the view when the user open Update mission form
     */
    public abstract void setTitle();

    /*
    Set the mission date on the view when the user open Update mission form
     */
    public abstract void setDate();

    /*
    Set the checklist on the view when the user open Update mission form
     */
    public abstract void setCheckList();

}
