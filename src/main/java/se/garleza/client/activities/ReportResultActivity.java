/*
 * Lets a referee report a match score in two steps that share this activity class. Started without
 * the "matchinfoextra" extra, it shows a code screen. There the user picks a sport from the
 * "SportArrayJson" list and enters a match code, and fetchMatchInfo loads the match and hands it
 * back to the caller as an activity result. Started with that extra, it shows a form filled from
 * the match JSON. Confirming checks the scores, fills a CompetitionEntry, asks for a yes/no
 * confirmation and then sendMatchResult posts it. Both network calls run through GarlezaPromise
 * with a progress dialog that the user can cancel.
 */
package se.garleza.client.activities;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.service.helpers.CompetitionEntry;
import se.garleza.client.service.helpers.CompetitionEntryBuilder;
import se.garleza.client.service.helpers.GarlezaPromise;

/**
 * Activity for reporting results.
 */
public class ReportResultActivity extends AccountBaseActivity
{
    @Inject
    private GarlezaService service = null;
    /**
     * Each of these views is used in only one of the two layouts this activity may load, so the
     * ones from the other layout can stay null.
     */
    @Nullable @InjectView(R.id.sport_button) Button sportButton;
    @Nullable @InjectView(R.id.match_id) TextView matchIdDisplay;
    @Nullable @InjectView(R.id.match_place) TextView matchPlace;
    @Nullable @InjectView(R.id.match_time) TextView matchTime;
    @Nullable @InjectView(R.id.team_1) TextView team1;
    @Nullable @InjectView(R.id.team_2) TextView team2;
    @Nullable @InjectView(R.id.score1) EditText score1;
    @Nullable @InjectView(R.id.score2) EditText score2;
    /**
     * Used by both layouts, with a different click action set in each branch of onCreate.
     */
    @InjectView(R.id.confirm) private Button confirmButton;

    // Spinner options for result types
    private static final List<String> resultType = new ArrayList<>();
    private static final List<String> resultTypeStock = new ArrayList<>();
    
    /**
     * Index 0 is "Normalt" in both lists, and the confirm handler treats it as no comment; any
     * later index is sent as the comment text.
     */
    static
    {
        resultType.add("Normalt");
        resultType.add("WO");
        resultType.add("OW");
        resultType.add("WW");
        
        // The Stockholm association only gets these options
        resultTypeStock.add("Normalt");
        resultTypeStock.add("WO");
    }

    /**
     * "-1" means no sport has been chosen yet, and fetchMatchInfo refuses to run while it holds
     * this value.
     */
    private String selectedSportId = "-1";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // See if we have match info yet
        String matchInfo = getIntent().getStringExtra("matchinfoextra");
        
        // Empty or absent match info selects the code-entry screen; otherwise the JSON string
        // drives the report form.
        if (TextUtils.isEmpty(matchInfo))
        {
            setContentView(R.layout.report_results);
            final EditText codeText = (EditText) findViewById(R.id.code_edit);
            codeText.requestFocus();
            sportButton.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    displaySportDialog();
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    fetchMatchInfo(codeText.getText().toString());
                }
            });
        }
        else
        {
            JSONObject jsonInfo;
            try
            {
                jsonInfo = new JSONObject(matchInfo);
                setContentView(R.layout.report_results_form);

                // optString gives an empty string for a missing matchId. The getString calls below
                // throw for a missing matchTime or team name, which closes the activity through
                // the catch at the end.
                String id = jsonInfo.optString("matchId");
                matchIdDisplay.setText("Match ID: " + id);
                matchTime.setText(jsonInfo.getString ("matchTime"));
                
                String arena = jsonInfo.optString("arena");
                String field = jsonInfo.optString("field");
                
                // Example: arena "Hallen" with no field gives "Hallen " trimmed to "Hallen". With
                // both missing, the place view is left unchanged.
                String place = (arena + " " + field).trim();
                if (!TextUtils.isEmpty(place))
                {
                    matchPlace.setVisibility(TextView.VISIBLE);
                    matchPlace.setText(place);
                }
                
                team1.setText(jsonInfo.getString("team1Name") + ":");
                team2.setText(jsonInfo.getString("team2Name") + ":");

                // The stored scores become hints, and an untouched field later falls back to its
                // hint, so leaving a score blank resubmits the stored score.
                score1.setHint(jsonInfo.optString("team1Score"));
                score2.setHint(jsonInfo.optString("team2Score"));
                // Select old score to replace it quickly
                score1.setSelectAllOnFocus(true);
                score2.setSelectAllOnFocus(true);
                
                /**
                 * Result type spinner
                 */
                Spinner picker = (Spinner) findViewById(R.id.result_type);
                // The options depend on the association: Stockholm shows two result types and the
                // others show four.
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<>(
                                this,
                                android.R.layout.simple_spinner_item,
                                getResultType());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                picker.setAdapter(adapter);

                // Built once when the form opens; each confirm press overwrites its id, sport,
                // scores and comment before the dialog appears.
                final CompetitionEntry matchEntry = new CompetitionEntryBuilder().fromJSONObject(jsonInfo).build();

                confirmButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Rejects any score longer than five characters, such as "123456", and
                        // keeps the form open without sending.
                        if (score1.getText() != null && score1.getText().length() > 5 ||
                                score2.getText() != null && score2.getText().length() > 5 )
                            {
                            showErrorMessage(getString(R.string.wrong_score_body), new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    
                                }
                            });
                            return;
                        }
                        String sc1 = score1.getText().toString();
                        if (TextUtils.isEmpty(sc1))
                        {
                            sc1 = score1.getHint().toString();
                        }
                        String sc2 = score2.getText().toString();
                        if (TextUtils.isEmpty(sc2))
                        {
                            sc2 = score2.getHint().toString();
                        }
                        
                        // The match id from the JSON takes precedence; the "matchIdExtra" extra
                        // fills in only when it is empty.
                        matchEntry.setMatchId(jsonInfo.optString("matchId"));
                        if (TextUtils.isEmpty(matchEntry.getMatchId()))
                        {
                            matchEntry.setMatchId(getIntent().getStringExtra("matchIdExtra"));
                        }
                        matchEntry.setSportId(getIntent().getStringExtra("sportIdExtra"));
                        
                        matchEntry.setTeam1Score(sc1);
                        matchEntry.setTeam2Score(sc2);
                        // Example: for an association other than Stockholm, choosing "OW" at
                        // position 2 sends the comment "OW", while position 0 ("Normalt") sends an
                        // empty comment.
                        if (picker.getSelectedItemPosition() > 0)
                        {
                            matchEntry.setComment(getResultType().get(picker.getSelectedItemPosition()));
                        }
                        else
                        {
                            matchEntry.setComment("");
                        }

                        String confirmation = matchEntry.getTeam1Name() + ": " + matchEntry.getTeam1Score() + "\n"
                            + matchEntry.getTeam2Name() + ": " + matchEntry.getTeam2Score();
                        
                        // Not cancelable, so the user must answer. Only "Ja" sends the result;
                        // "Nej" returns to the form for edits.
                        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(ReportResultActivity.this ,R.style.DialogTheme))
                                .setMessage(confirmation)
                                .setTitle(getString(R.string.report_result_confirm_msg))
                                .setCancelable(false)
                                .setNegativeButton("Nej",
                                        new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("Ja",
                                        new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                        // Report result to server
                                        sendMatchResult(matchEntry);
                                    }
                                }).create();

                        dialog.show();
                    }
                });

            }
            catch (JSONException e)
            {
                // Any parse failure during form setup closes the activity rather than leaving a
                // partly filled form.
                e.printStackTrace();
                finish();
            }

        }
    }

    private List<String> getResultType() {
        // The match ignores case, so "Stockholm" and "STOCKHOLM" both select the short list.
        return getSelectedAssociation().equalsIgnoreCase("stockholm") ? resultTypeStock : resultType;
    }

    @Override
    AccountMode getScreenAccountMode()
    {
        return AccountMode.REFEREE;
    }

   
    /**
     * Shows a final message whose OK button closes the activity; sendMatchResult uses it after a
     * successful report.
     */
    private void displayResultEntry(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper (ReportResultActivity.this,R.style.DialogTheme));

        AlertDialog dialog = builder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).create();

        dialog.show();
    }

    private void displaySportDialog()
    {
        try
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ReportResultActivity.this, R.style.DialogTheme));
            // The sport list comes from the launching intent as a JSON array of objects read for
            // their "sportName" and "sport" keys.
            String sportJson = getIntent().getStringExtra("SportArrayJson");
            // The dialog index below is used for both sportNames and sportArray. An element
            // without a sportName gets an empty name, so the names stay aligned with the ids.
            final JSONArray sportArray = new JSONArray(sportJson);
            Preconditions.checkNotNull(sportArray);

            ArrayList<String> names = Lists.newArrayList();
            for (int i = 0; i < sportArray.length(); ++i)
            {
                try
                {
                    names.add(sportArray.getJSONObject(i).optString("sportName"));
                }
                catch (final JSONException e)
                {
                    Log.e(this, "error", e);
                }
            }
            
            final String[] sportNames = names.toArray(new String[0]);
            // The AtomicInteger is a mutable holder that the anonymous listener can write to; the
            // checked item starts at 0.
            final AtomicInteger selectedItem = new AtomicInteger(0);
            builder.setTitle(R.string.choose_sport);
            builder.setSingleChoiceItems(sportNames, selectedItem.get(),
                            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int item)
                {
                    selectedItem.set(item);
                    dialogInterface.dismiss();
                    // Example: tapping the second entry sets the button text to its name and
                    // selectedSportId to its "sport" value. If that key is missing, the error is
                    // logged and the previous id is kept.
                    sportButton.setText(sportNames[selectedItem.get()]);
                    // Keep hold of selected sport id
                    try
                    {
                        selectedSportId = sportArray.getJSONObject(selectedItem.get()).getString("sport");
                    }
                    catch (JSONException e)
                    {
                        Log.e(this, "error", e);
                    }
                    Log.d("selectedSport id= " + selectedSportId);
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch (JSONException e)
        {
            // Malformed sport JSON skips the dialog, leaving the previous selection in place.
            e.printStackTrace();
        }

    }

    // Fetches match info for a given match id/code
    private void fetchMatchInfo(final String matchId)
    {
        // Both a code and a chosen sport are required; if either is missing, an error is shown and
        // no request is sent.
        if (TextUtils.isEmpty(matchId) || selectedSportId.equals("-1"))
        {
            showErrorMessage(getString(R.string.wrong_code_body), new Runnable()
            {
                @Override
                public void run()
                {
                    
                }
            });
        }
        else
        {
            final GarlezaPromise promise = service.getMatchById(getSelectedAssociation(), selectedSportId, matchId);
            promise.onResult(new Call<GarlezaValue>()
            {
                @Override
                public void call(final GarlezaValue result)
                {
                    dismissProgressDialog ();
                    // Tells the Android backup service that this package's data changed, so the
                    // service can schedule a backup.
                    BackupManager.dataChanged ("se.garleza.client");

                    // Copies the incoming intent so its extras go back to the caller together with
                    // the match JSON, the code and the sport id.
                    Intent intent = new Intent(getIntent());
                    intent.putExtra("matchesinfoextra", result.getObject().toString());
                    intent.putExtra("matchIdExtra", matchId);
                    intent.putExtra("sportIdExtra", selectedSportId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }).onError(new Call<Throwable>()
            {
                @Override
                public void call(final Throwable result)
                {
                    // On error the screen stays open, so the user can correct the code or sport
                    // and try again.
                    dismissProgressDialog();
                    showErrorMessage(getString(R.string.load_matches_error_msg),
                            new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            
                        }
                    });
                }
            });

            // Add progress spinner
            showLoadingProgressDialog(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog aborts the lookup and returns RESULT_CANCELED
                    // to the caller.
                    promise.cancel();
                    dismissProgressDialog();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    // Start asynchronous task to post result info to server
    private void sendMatchResult(final CompetitionEntry match)
    {
        // Set when the user cancels, so a result or error that still arrives afterwards does not
        // show a second dialog over the interrupt message.
        final AtomicBoolean isCancelled = new AtomicBoolean(false);

        // Sends the report for the selected association, with the credentials from getCredentials.
        final GarlezaPromise promise = service.reportMatchResult(getSelectedAssociation(), match, getCredentials());
        promise.onResult(new Call<GarlezaValue>()
        {

            @Override
            public void call(final GarlezaValue result)
            {
                dismissProgressDialog();
                if (!isCancelled.get())
                {
                    displayResultEntry("Resultatrapportering", getString(R.string.report_result_success_msg));
                }
            }
        }).onError(new Call<Throwable>()
        {
            @Override
            public void call(final Throwable result)
            {
                dismissProgressDialog();
                if (!isCancelled.get())
                {
                    showErrorMessage(getString(R.string.report_result_error_msg),
                            new Runnable() {
                        @Override
                        public void run()
                        {
                            
                        }
                    });
                }
            }
        });

        showLoadingProgressDialog(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // The flag is set before the promise is cancelled, so a callback that arrives
                // during the cancel already sees it.
                isCancelled.set(true);
                promise.cancel();
                dismissProgressDialog();
                showErrorMessage(getString(R.string.report_result_interrupt_msg),
                        new Runnable() {
                    @Override
                    public void run()
                    {
                        
                    }
                });
            }
        });
    }
}
