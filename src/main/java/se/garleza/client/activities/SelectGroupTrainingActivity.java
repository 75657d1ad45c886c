/*
 * Lists the group trainings of the selected association and opens the chosen one in
 * ViewGroupTrainingActivity. onCreate sets up the list, asks the service for fresh data and, while
 * that request runs, renders any copy persisted under "sg:" plus the association. The list can
 * therefore fill twice: first from the cache, then from the server. Both paths go through
 * handleResult, which refills items in place so the adapter built over that list sees the change.
 * When a result holds exactly one training, that training opens directly and this screen finishes,
 * but only the first time.
 */
package se.garleza.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.utils.GenericCache;

public class SelectGroupTrainingActivity extends AccountBaseActivity {
    /**
     * Built over items itself, so updating the list means clearing and refilling items and then
     * notifying this adapter.
     */
    private ArrayAdapter<TrainingActivity> adapter;
    private ArrayList<TrainingActivity> items = Lists.newArrayList();

    @Inject
    GarlezaService service;

    @Inject
    GenericCache cache;

    private String selectedAssociation;
    @InjectView(R.id.layout_log_info)
    View accountBarView;

    @InjectView(R.id.login_or_out)
    TextView accountActionView;

    @InjectView(R.id.group_list)
    ListView groupListView;
    @InjectView(R.id.location)
    TextView locationText;
    /**
     * Lets the single-entry shortcut in handleResult fire once; once it is cleared, later
     * one-entry results are shown as a list instead.
     */
    private AtomicBoolean autoLaunch = new AtomicBoolean(true); // allow only once

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_group_training);
        setSelectedTab(TabId.HOME);
        selectedAssociation = getSelectedAssociation();

        locationText.setText("");

        adapter = new ArrayAdapter<TrainingActivity>(this, R.layout.group_row, items);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("SelectGroupTrainingActivity.onItemClick");
                Log.d("position = " + position);
                Log.d("id = " + id);
                // Uses the item id rather than the position because the header occupies position
                // 0, while ArrayAdapter reports each item's index in items as its id. The first
                // training therefore has position 1 and id 0.
                String actId = items.get((int) id).id;
                Log.d("actId = " + actId);
                showActivity(selectedAssociation, actId);
            }
        });
        // Kept hidden until updateAdapter has entries to show, so an empty list is not displayed
        // while loading.
        groupListView.setVisibility(View.INVISIBLE);
        groupListView.clearChoices();
        // The header is added as not selectable, so tapping it does not reach the click listener.
        groupListView.addHeaderView(getLayoutInflater().inflate(R.layout.select_group_header, null, false), null, false);
        groupListView.setAdapter(adapter);

        service.getGroupTrainings(selectedAssociation)
                .onError(new Call<Throwable>() {
                    @Override
                    public void call(Throwable result) {
                        dismissProgressDialog();
                        // Once the message is dismissed, the screen closes only if neither the
                        // cache nor the server supplied entries; cached entries stay on screen.
                        showErrorMessage(new Runnable() {
                            @Override
                            public void run() {
                                if (items.isEmpty())
                                    finish();
                            }
                        });
                    }

                }).onResult(new Call<GarlezaValue>() {

            @Override
            public void call(GarlezaValue result) {
                dismissProgressDialog();
                result.requireArray();
                handleResult(result.getArray());
                // Persisted after it has been shown, so the next visit for this association can
                // render straight from the cache.
                cache.putPersistent("sg:" + selectedAssociation, result);
            }
        });
        // Read after the request is issued; a hit fills items at once and, with a single entry,
        // may already open that training.
        Optional<GarlezaValue> cacheData = cache.getPersistent("sg:" + selectedAssociation);
        if (cacheData.isPresent()) {
            handleResult(cacheData.get().getArray());
        }

        // The loading dialog appears only when the cache supplied nothing to show.
        if (items.isEmpty()) {
            showLoadingProgressDialog(defaultFinishOnCancelHandler());
        }
        if (hasAssociationBooking()) {
            accountBarView.setVisibility(View.VISIBLE);
        } else {
            accountBarView.setVisibility(View.GONE);
        }
    }

    @Override
    AccountMode getScreenAccountMode() {
        return AccountMode.USER;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.hasCredentials()) {
            this.accountActionView.setVisibility(View.INVISIBLE);
        }
        else {
            this.accountActionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row model; toString returns the name because ArrayAdapter puts each item's toString into the
     * row's text view.
     */
    private class TrainingActivity {
        final String id;
        final String name;

        private TrainingActivity(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private void showActivity(String selectedAssociation, String groupActivityId) {
        Log.i("SelectGroupTrainingActivity.showActivity");
        Intent intent = new Intent(this, ViewGroupTrainingActivity.class);
        intent.putExtra("association", selectedAssociation);
        intent.putExtra("id", groupActivityId);
        Log.d("intent = " + intent);
        startActivity(intent);
    }

    private void handleResult(JSONArray result) {
        Log.i("SelectGroupTrainingActivity.handleResult");
        Log.d("result = " + result);
        ArrayList<TrainingActivity> newItems = Lists.newArrayList();
        for (int i = 0; i < result.length(); ++i) {
            try {
                // Missing fields become empty strings and do not drop the entry; only an element
                // that is not a JSON object is logged and skipped.
                String id = result.getJSONObject(i).optString("id", "");
                String name = result.getJSONObject(i).optString("name", "");
                newItems.add(new TrainingActivity(id, name));
            } catch (JSONException e) {
                Log.e(this, "error", e);
            }
        }
        // With one entry in the first result, e.g. [{"id":"7","name":"Yoga"}], training "7" opens
        // and this activity finishes; the flag is then cleared, so a later one-entry refresh only
        // fills the list.
        if (newItems.size() == 1 && autoLaunch.get()) {
            showActivity(selectedAssociation, newItems.get(0).id);
            finish();
            autoLaunch.set(false);
        }else {
            // Replaces the contents, not the list object, because the adapter holds this same
            // list.
            items.clear();
            items.addAll(newItems);
            // runOnUiThread runs the update at once when already on the UI thread and posts it
            // otherwise, so the views change on the UI thread either way.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateAdapter();
                }
            });
        }
    }

    private void updateAdapter() {
        groupListView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }
}
