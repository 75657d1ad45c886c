/*
 * Start screen where the user picks an association and then opens upcoming activities, group
 * training, team sports or the info pages. onCreate may launch the intro, then fills the
 * association names from a persisted JSON string and refreshes them from the service. Both sources
 * pass through updateNames, which rebuilds the shared associationNames and per-name association
 * data, then runs a callback that refreshes the spinner. The server reply is written back to the
 * cache as text. The buttons that need an association are enabled in updateViewState according to
 * flags in the selected association's data.
 */
package se.garleza.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.google_analytics.KPGoogleAnalyticsConstant;
import se.garleza.client.google_analytics.KPGoogleAnalyticsManager;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaValue;

public class StartActivity extends BaseActivity {
    @Inject
    Context context;
    @Inject
    private GarlezaService service;

    @InjectView(R.id.future_button)
    private Button futureButton;

    @InjectView(R.id.group_button)
    private Button groupButton;

    @InjectView(R.id.team_button)
    private Button teamButton;
    @InjectView(R.id.info_button_association)
    private Button infoAssociation;
    @InjectView(R.id.info_button_garleza)
    private Button infoGarleza;
    TextView locationText;
    /**
     * Errors from the association request are shown only while this is true; loadServerData sets
     * it false whenever cached names exist, and nothing here sets it back.
     */
    private boolean displayError = true;
    @Inject
    private Injector injector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails immediately if injection did not supply the service, before any request relies on
        // it.
        Preconditions.checkNotNull(service);

        Log.i("StartActivity.onCreate");
        // Stays "UNK" when the package lookup fails; the value is only logged.
        String versionName = "UNK";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        Log.d("versionName = " + versionName);

        // Runs before setContentView; the intro starts on top while this activity finishes its own
        // setup beneath it.
        showIntro();

        setContentView(R.layout.start);
        locationText = (TextView) findViewById(R.id.garleza_location);
        setSelectedTab(TabId.HOME);
        // Cached names are applied before the network request so the spinner has content at once;
        // the server reply later overwrites them.
        loadAssociationsCache();
        bindButtons();
        loadServerData(new Runnable() {
            @Override
            public void run() {
                updateAssociationSpinner();
            }
        });

    }

    private void loadServerData(final Runnable callback) {
        // The progress dialog is shown only when there is no cache; with a cache the refresh runs
        // quietly and its errors are not reported.
        if (getAssociationCache().isEmpty()) {
            showLoadingProgressDialog();
        } else {
            displayError = false;
        }
        service.getAssociations()
                .onError(getHandlerErrorCallback()).onResult(getHandleResultCallback(callback));

    }

    private Call<GarlezaValue> getHandleResultCallback(final Runnable callback) {
        return new Call<GarlezaValue>() {

            @Override
            public void call(GarlezaValue result) {
                Log.i("StartActivity.getAssociations.onResult.call");
                Log.d("result = " + result);
                dismissProgressDialog();
                result.requireArray();
                updateNames(result.getArray(), callback);
                // Stored as the array's JSON text, which loadAssociationsCache parses back with
                // new JSONArray on the next start.
                updateAssociationCache(result.getArray().toString());
            }

        };
    }

    private Call<Throwable> getHandlerErrorCallback() {
        return new Call<Throwable>() {
            @Override
            public void call(Throwable result) {
                // The dialog is closed on failure as well, so a failed request does not leave it
                // blocking the screen.
                dismissProgressDialog();
                if (displayError) {
                    showGenericErrorMessage(result);
                }
            }
        };
    }

    private void showIntro() {
        // The flag is saved right after the intro starts, so the intro appears only once for these
        // stored preferences, even if it is left early.
        if (!getSharedPreferences().getBoolean("intro_shown", false)) {
            Intent introIntent = new Intent(this, IntroActivity.class);
            startActivity(introIntent);
            getSharedPreferences().edit().putBoolean("intro_shown", true).commit();
        }
    }

    private void loadAssociationsCache() {
        String oldAssociations = getAssociationCache();
        if (!oldAssociations.isEmpty()) {
            try {
                JSONArray json = new JSONArray(oldAssociations);
                updateNames(json, new Runnable() {
                    @Override
                    public void run() {
                        updateAssociationSpinner();
                    }
                });
            } catch (JSONException e) {
                // ignore an unreadable cache
            }
        }
    }

    @Override
    protected void onStart() {
        // Refreshes the spinner each time the screen becomes visible, using whichever names are
        // loaded at that point.
        super.onStart();
        updateAssociationSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Button states are recomputed on every resume because the selected association may have
        // changed while another screen was open.
        updateViewState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cache.saveToDisk();
    }

    private void updateNames(JSONArray result, Runnable callback) {

        // Entries with an empty or missing name are skipped. Others are stored by name in
        // assosiationDatas, so a later entry with the same name replaces the earlier data while
        // the name appears twice in the list.
        ArrayList<String> names = Lists.newArrayList();
        boolean selectedAssociationFound = false;
        for (int i = 0; i < result.length(); ++i) {
            try {
                JSONObject object = result.getJSONObject(i);
                String name = object.optString("name", "");
                if (!name.isEmpty()) {
                    assosiationDatas.put(name, object);
                    // Case-insensitive match: a selection of "Lund" is found when the list
                    // contains "LUND".
                    if (name.toLowerCase().equals(getSelectedAssociation().toLowerCase())){
                        selectedAssociationFound = true;
                    }
                    names.add(name);
                }
            } catch (JSONException e) {
                Log.e(this, "error", e);
            }
        }
        // When the current selection is absent from this list, it is reset to the empty string.
        if (!selectedAssociationFound) setAssociation("");
        // Assigned once after the loop instead of being filled in place, so the old array stays in
        // use until the new one is complete.
        associationNames = names.toArray(new String[0]);
        // Both callers here pass a callback; a null callback is simply skipped.
        if (callback != null) {
            callback.run();
        }

    }

    private void bindButtons() {

        futureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_START_PAGE, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_SELECT_UPCOMING_ACTIVITY );
                startActivity(new Intent(StartActivity.this, NewsActivity.class));
            }
        });
        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_START_PAGE, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_SELECT_GROUP_TRAINING );
                startGroupTraining();
            }
        });
        teamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_START_PAGE, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_SELECT_TEAM_SPORTS );
                startTeamSport();
            }
        });
        infoGarleza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_START_PAGE, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_SELECT_ABOUT_GARLEZA);
                startActivity(new Intent(StartActivity.this, AboutGarlezaActivity.class));
            }
        });
        infoAssociation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_START_PAGE, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_SELECT_ABOUT_ASSOCIATION);
                startActivity(new Intent(StartActivity.this, AboutAssociationActivity.class));
            }
        });
        // The spinner gets the throttled listener below, which also retries loading when no names
        // are available.
        associationSpinner.setOnClickListener(new SelectAssociationClickListener());

    }

    private class SelectAssociationClickListener implements View.OnClickListener {
        /**
         * Time of the last accepted click in milliseconds; starting at 0 lets the first click
         * through.
         */
        final AtomicLong lastClick = new AtomicLong(0);

        public void onClick(View v) {
            long time = System.currentTimeMillis();
            // Clicks less than one second after the last accepted one are ignored: after a click
            // accepted at 5000 ms, one at 5600 ms is dropped and one at 6000 ms is accepted.
            if (time - lastClick.get() >= 1000) {
                lastClick.set(time);
                // With no names loaded, for example after an empty cache and a failed first
                // request, a click repeats the request and refreshes the spinner when the reply
                // arrives.
                if (BaseActivity.associationNames.length == 0) {
                    loadServerData(new Runnable() {
                        @Override
                        public void run() {
                            updateAssociationSpinner();
                        }
                    });
                } else {
                    updateAssociationSpinner();
                }
            }
        }

    }


    private void updateViewState() {
        // Without a selection, the buttons that depend on an association are disabled and the
        // location shows only a placeholder.
        if (!hasSelectedAssociation()) {
            locationText.setText("Garleza ...");
            groupButton.setEnabled(false);
            teamButton.setEnabled(false);
            infoAssociation.setEnabled(false);
        } else {
            locationText.setText("Garleza " + getSelectedAssociation());

            // optBoolean yields false for a missing key, so an association whose data lacks
            // "hasGroupTraining" keeps the group button disabled.
            JSONObject jsonObject = getAssociationData();
            boolean hasGroupTraining = jsonObject.optBoolean("hasGroupTraining");
            boolean hasTeamSport = jsonObject.optBoolean("hasTeamSport");
            groupButton.setEnabled(hasGroupTraining);
            teamButton.setEnabled(hasTeamSport);
            infoAssociation.setEnabled(true);
        }
    }

    private void startMainSelector() {
        Intent intent = new Intent(this, MainSelectActivity.class);
        Log.i("StartActivity.onClick");
        Log.d("selectedAssociation = " + getSelectedAssociation());
        // Sends the selection as the "association" extra and starts the selector with
        // FLAG_ACTIVITY_NEW_TASK.
        intent.putExtra("association", getSelectedAssociation()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startGroupTraining() {
        Log.i("MainSelectActivity.startGroupTraining");
        // No extras are attached: SelectGroupTrainingActivity reads the selected association
        // itself through getSelectedAssociation.
        Intent intent = new Intent(this, SelectGroupTrainingActivity.class);
        startActivity(intent);
    }

    private void startTeamSport() {
        Intent intent = new Intent(this, SelectTeamSportActivity.class);
        startActivity(intent);
    }
}
