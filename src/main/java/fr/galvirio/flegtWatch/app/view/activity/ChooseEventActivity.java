/*
 * Shows a list of event titles fetched once from the server and hands the tapped event back to the
 * caller. onCreate wires the list, then getEvents sends one asynchronous Retrofit request. A
 * successful reply refills both the events list and the adapter's titles in the same order, so row
 * i always stands for events.get(i). The progress view is shown before the request and hidden on
 * every outcome. A message view reports an empty reply or a failure.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.model.Event;
import fr.galvirio.flegtWatch.app.utils.net.MyRetrofit;
import fr.galvirio.flegtWatch.app.utils.net.RequestService;
import fr.galvirio.flegtWatch.app.utils.net.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the events of the monitored area given under the "maId" extra, as the server returns them.
 * A tap returns the event to the caller with RESULT_OK under Event.sharedName.
 */
public class ChooseEventActivity extends AppCompatActivity {

    /**
     * Holds the Event objects in the same order as the adapter's titles, and is replaced only by a
     * successful response.
     */
    private final List<Event> events = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_event);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.choose_event);
        }

        // The list shows the titles; the row position indexes events.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView eventList = findViewById(R.id.event_list);
        eventList.setAdapter(adapter);
        eventList.setOnItemClickListener((parent, view, position, id) -> {
            // Until a response arrives, events is empty, so a position with no matching event is
            // ignored.
            if (position < events.size()) {
                Intent result = new Intent();
                result.putExtra(Event.sharedName, events.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // getStringExtra gives null when the caller set no "maId", and the value reaches the
        // request unchanged.
        getEvents(getIntent().getStringExtra("maId"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { //Cancel and leave
            setResult(RESULT_CANCELED);
            finish();
            // Returning true consumes the up item, so the superclass does not handle it a second
            // time.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server for the first EVENT_LIMIT events of the area, newest first, and lists them.
     */
    private void getEvents(String maId) {
        showProgress(true);
        RequestService apiManager = MyRetrofit.getInstance(this, SharedPreferencesManager.getInstance(this)).create(RequestService.class);
        Call<List<Event>> call = apiManager.listEventsPaginated(maId, null, RequestService.EVENT_LIMIT, RequestService.EVENT_ORDER_DESC);

        // Retrofit on Android runs these callbacks on the main thread, which lets them touch the
        // views directly.
        call.enqueue(new Callback<List<Event>>() {
            @Override
            public void onResponse(Call<List<Event>> call, Response<List<Event>> response) {
                showProgress(false);
                List<Event> body = response.body();
                // A non-OK code and a null body both count as a failure. An OK reply with an empty
                // list fills nothing and shows the "no event" message instead.
                if (MyRetrofit.isResponseOk(response.code()) && body != null) {
                    events.clear();
                    events.addAll(body);
                    adapter.clear();
                    for (Event e : events) {
                        adapter.add(e.getTitle(ChooseEventActivity.this));
                    }
                    adapter.notifyDataSetChanged();
                    if (events.isEmpty()) {
                        showMessage(R.string.no_event_found);
                    }
                } else {
                    showMessage(R.string.retrieve_events_failed);
                }
            }

            @Override
            public void onFailure(Call<List<Event>> call, Throwable t) {
                showProgress(false);
                // Reached when the request could not complete or its reply could not be converted,
                // rather than on an error status code.
                showMessage(R.string.retrieve_events_failed);
            }
        });
    }

    private void showProgress(boolean show) {
        findViewById(R.id.event_progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Once shown, the message stays visible, because nothing in this class hides it again.
     */
    private void showMessage(int messageId) {
        TextView message = findViewById(R.id.event_message);
        message.setText(messageId);
        message.setVisibility(View.VISIBLE);
    }
}
