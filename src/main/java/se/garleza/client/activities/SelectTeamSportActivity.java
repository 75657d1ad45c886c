/*
 * Walks the user down a team-sport hierarchy (sport, game form, competition, division, then a
 * concrete competition) and opens ViewCompetitionChoicesActivity with the chosen names and
 * competition id. Sports are fetched from GarlezaService when the screen is created, and the
 * game-form tree is fetched each time a new sport is picked. The selected* fields hold the current
 * choice at each level, and each level's button is enabled only once its parent level is settled.
 * automateSelections fills in any level that has exactly one entry. A separate referee button
 * leads, through a login screen or directly, to ReportResultActivity, and onActivityResult then
 * lets the user pick which match to report.
 */
package se.garleza.client.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.google_analytics.KPGoogleAnalyticsConstant;
import se.garleza.client.google_analytics.KPGoogleAnalyticsManager;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.utils.GenericCache;

/**
 * The activity for selecting UI team sport part of application.
 * <p>
 * Manages the selection of the complete competition hierarchy and then launches {@link ViewCompetitionChoicesActivity}
 * to present a list of all competitions available within the selected hierarchy. Presents the complete title
 * hierarchy when selecting a specific competition.
 * <p>
 */
public class SelectTeamSportActivity extends AccountBaseActivity {
    /**
     * Both launches from the referee button use this request code, so onActivityResult treats an
     * OK result from either screen the same way and hands it to pickMatchToReport.
     */
    private static final int REQUEST_REFEREE = 10;

    private static final int REQUEST_REFEREE_STKHLM = 11;
    
    private static final int REQUEST_REFEREE_ANY = 12;

    @InjectView(R.id.sport_button)
    Button sportButton;

    @InjectView(R.id.game_form_button)
    Button gameFormButton;
    @InjectView(R.id.competition_button)

    Button competitionButton;
    @InjectView(R.id.division_button)

    Button divisionButton;

    /**
     * The sports response is stored here persistently under "sport:<association>"; this class
     * writes the entry but never reads it back.
     */
    @Inject
    GenericCache cache;
    
    /**
     * Game-form list for the selected sport. Each entry holds "gameformName" and a
     * "competitionNames" array, each competition holds "competitionName" and "divisionNames", and
     * each division holds "divisionName" and a "competitions" array.
     */
    private JSONArray competitionArray;

    @InjectView(R.id.location)
    TextView locationText;

    /**
     * This generic extra button serves as the logout control; updateRefereeBar shows and wires it
     * only while a Stockholm referee name is stored.
     */
    @InjectView(R.id.extra_btn)
    Button logout;

    /**
     * True when the chosen concrete competition has competitionType "Playoff"; it is sent to the
     * choices screen as the "isCups" extra.
     */
    private boolean mIsCups;
    
    @InjectView(R.id.report_results)
    Button refereeButton;
    
    @InjectView(R.id.referee_section)
    TextView refereeHeader;
    
    /**
     * This is the leaf of the hierarchy, an entry of the division's "competitions" array, and its
     * "id" identifies what the choices screen should show.
     */
    private JSONObject selectedActiveCompetition;
    /**
     * A null value means the level is not chosen yet. An empty JSONObject, set by
     * automateSelections when a level has no entries, means the level is settled with nothing in
     * it.
     */
    private JSONObject selectedCompetition;

    private JSONObject selectedDivision;
    private JSONObject selectedGameForm;
    private JSONObject selectedSport;

    @Inject
    GarlezaService service;

    /**
     * Sports from getTeamSports; each entry has a display "sportName" and a "sport" key that
     * loadCompetitionData sends to the service.
     */
    private JSONArray sportArray;

    /**
     * Initialization of the activity and some minor UI setup
     * <p>
     * Selects the {@link se.garleza.client.activities.BaseActivity.TabId#HOME} tab and uses the selected association
     * for querying for team sport competition data
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.select_team_sport );
        setSelectedTab( TabId.HOME );

        setupButtons();
        updateTitle();

        // The cache key is built up front so the asynchronous callback below can capture it; it is
        // computed from the same association the request uses.
        final String key = String.format( "sport:%s", getSelectedAssociation() );

        // The progress dialog covers the request and is dismissed in the result callback; failures
        // go to the base class's default error handler instead.
        showLoadingProgressDialog();
        service
                .getTeamSports( getSelectedAssociation() )
                .onError( getDefaultErrorHandler() )
                .onResult( new Call< GarlezaValue >() {
                    @Override
                    public void call( GarlezaValue result ) {
                        // The result must be an array before it is dismissed, cached and handed to
                        // handleSportResults, which reads it as a JSONArray.
                        result.requireArray();
                        dismissProgressDialog();
                        cache.putPersistent( key, result );
                        handleSportResults( result.getArray() );
                    }
                } );
        // This runs right after updateTitle, so the "select sport" prompt replaces the
        // association-only title until the first selection calls updateTitle again.
        locationText.setText(getResources().getText(R.string.select_sport));
    }

    @Override
    protected void onStart() {
        super.onStart();
    
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The referee header and logout button are recomputed every time the screen comes back to
        // the foreground, so they follow the current stored login state.
        updateRefereeBar();
    }

    private void handleSportResults( JSONArray array ) {
        Log.i( "SelectTeamSportActivity.handleSportResults" );
        Log.d( "array = " + array );
        // An empty list shows an error whose Runnable finishes the activity; execution still
        // continues below, so the sport button is enabled with nothing to choose.
        if (array.length() == 0) {
            showErrorMessage("empty team sport result", new Runnable() { @Override public void run() { finish(); }}); 
            
        }
        sportButton.setEnabled( true );
        // sportArray is what displaySportDialog lists and what the non-Stockholm referee path
        // serialises into its intent.
        sportArray = Preconditions.checkNotNull( array );
    }

    private void loadCompetitionData() {
        showLoadingProgressDialog();
        // The service is queried with the machine key "sport", not the display name, so
        // selectedSport must already be set; only the sport dialog calls this, after making a
        // selection.
        service
                .getCompetitions( getSelectedAssociation(), selectedSport.optString( "sport" ) )
                .onError( getDefaultErrorHandler() )
                .onResult( new Call< GarlezaValue >() {
                    @Override
                    public void call( GarlezaValue result ) {
                        dismissProgressDialog();
                        Log.i( "SelectTeamSportActivity.loadSport.getCompetition.call" );
                        Log.d( "result = " + result );
                        result.requireArray();
                        handleCompetitionResult( result.getArray() );
                    }

                } );

    }

    private void handleCompetitionResult(JSONArray array) {
        // Storing the game forms and enabling their button comes before automateSelections,
        // because its first step reads competitionArray.
        competitionArray = array;
        gameFormButton.setEnabled( true );
        automateSelections();
    }

    /**
     * Three cascading steps run in order, and each acts only when its parent is set and its own
     * level is still null. One entry is picked and its button locked; zero entries become an empty
     * placeholder. For example, one game form holding one competition with two divisions gets the
     * first two levels filled automatically, and the division button is left enabled for the user.
     */
    private void automateSelections() {
        // Select game form
        if( competitionArray != null && selectedGameForm == null ) {
            JSONArray array = competitionArray;
            if( array.length() == 1 ) {
                try {
                    selectedGameForm = array.getJSONObject( 0 );
                    gameFormButton.setText( selectedGameForm.optString( "gameformName" ) );
                    gameFormButton.setEnabled( false );
                    competitionButton.setEnabled( true );
                }
                catch( JSONException e ) {
                    Log.e( this, "error", e );
                }
            }
            else if( array.length() == 0 ) {
                // The empty placeholder has no "competitionNames", so the next step's getJSONArray
                // throws and the user sees content_missing with all lower buttons disabled.
                selectedGameForm = new JSONObject();
                gameFormButton.setText(R.string.choose_game_form);
                gameFormButton.setEnabled( false );
                competitionButton.setEnabled( true );
            }
        }

        // Select competition
        if( selectedGameForm != null && selectedCompetition == null ) {
            JSONArray array;
            try {
                array = selectedGameForm.getJSONArray( "competitionNames" );
            }
            catch( JSONException e ) {
                Log.e( this, "error", e );
                showErrorMessage(getString(R.string.content_missing));
                // disableButtons also calls resetButtons, which clears the game form, competition
                // and division selections whose buttons are now disabled.
                disableButtons();
                return;
            }
            if( array.length() == 1 ) {
                try {
                    selectedCompetition = array.getJSONObject( 0 );
                    competitionButton.setText( getCompetitionName() );
                    competitionButton.setEnabled( false );
                    divisionButton.setEnabled( true );
                }
                catch( JSONException e ) {
                    Log.e( this, "error", e );
                }
            }
            else if( array.length() == 0 ) {
                selectedCompetition = new JSONObject();
                competitionButton.setText( R.string.choose_competition );
                competitionButton.setEnabled( false );
                divisionButton.setEnabled( true );
            }
        }

        // Select division
        if( selectedCompetition != null && selectedDivision == null ) {
            JSONArray array;
            try {
                array = selectedCompetition.getJSONArray( "divisionNames" );
            }
            catch( JSONException e ) {
                // Unlike the competition step, a missing division list only shows the message and
                // leaves the buttons and selections as they are.
                Log.e( this, "error", e );
                showErrorMessage(getString(R.string.content_missing));
                return;
            }
            if( array.length() == 1 ) {
                try {
                    selectedDivision = array.getJSONObject( 0 );
                    divisionButton.setText( getDivisionName() );
                    // With a single division, control goes straight to the concrete-competition
                    // step. That step may itself launch the choices screen at once if the division
                    // holds exactly one competition.
                    displayActiveCompetitionsDialog();

                }
                catch( JSONException e ) {
                    Log.e( this, "error", e );
                }
            }
            else if( array.length() == 0 ) {
                // With no divisions, the button is disabled and selectedDivision stays null, so
                // the hierarchy stops here.
                divisionButton.setEnabled( false );
            }
        }
    }

    /**
     * Helper method that displays the complete selected hierarchy along with arrows in the {@link #locationText}
     * <p>
     * This method uses the String getters to find out the correct selected value for each level of the
     * hierarchy with fallback to the selected association and uses the unicode arrow character
     * to separate the different levels of the hierarchy
     */
    private void updateTitle() {
        // Divisions and the concrete competition never appear in the title. With sport "A" and
        // game form "B" the title is "A ➞ B". A game form that is an empty placeholder still adds
        // the arrow, giving "A ➞ ".
        String title = "";

        if( selectedSport != null ) {
            title += getSportName();
        }

        if( selectedGameForm != null ) {
            title += " \u279e " + getGameFormName();
        }

        if( selectedCompetition != null ) {
            title += " \u279e " + getCompetitionName();
        }

        if( TextUtils.isEmpty( title ) ) {
            title = getSelectedAssociation();
        }

        locationText.setText( title );
    }

    

    /**
     * Each getter returns "" when its level is unset, and org.json's optString also returns "" for
     * a missing key. Dialog preselection and the choices-screen extras therefore never receive
     * null.
     */
    private String getCompetitionName() {
        return selectedCompetition == null ? "" : selectedCompetition.optString( "competitionName" );
    }

    private String getGameFormName() {
        return selectedGameForm == null ? "" : selectedGameForm.optString( "gameformName" );
    }

    private String getSportName() {
        return selectedSport == null ? "" : selectedSport.optString( "sportName" );
    }

    private String getDivisionName() {
        return selectedDivision == null ? "" : selectedDivision.optString( "divisionName" );
    }
    
    /**
     * Buttons must be disabled before resetButtons runs, because resetButtons clears only the
     * levels whose buttons are disabled.
     */
    private void disableButtons() {
        gameFormButton.setEnabled( false );
        competitionButton.setEnabled( false );
        divisionButton.setEnabled( false );
        resetButtons();
    }
    
    /**
     * A button's enabled state doubles as the "keep this selection" flag. The sport level is never
     * touched here, because disableButtons and resetButtons leave its button as it is.
     */
    private void resetButtons() {
        if( !gameFormButton.isEnabled() ) {
            selectedGameForm = null;
            gameFormButton.setText( R.string.choose_game_form );
        }

        if( !competitionButton.isEnabled() ) {
            selectedCompetition = null;
            competitionButton.setText( R.string.choose_competition );
        }

        if( !divisionButton.isEnabled() ) {
            selectedDivision = null;
            divisionButton.setText( R.string.choose_division );
        }
        
        updateTitle();
    }
    
    private void setupButtons() {
        // Every level starts locked. The sport button is unlocked in handleSportResults, the game
        // form button in handleCompetitionResult, and the deeper buttons by automateSelections or
        // by the dialogs above them.
        sportButton.setEnabled( false );
        gameFormButton.setEnabled( false );
        competitionButton.setEnabled( false );
        divisionButton.setEnabled( false );

        sportButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                displaySportDialog();
            }
        } );

        gameFormButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                displayGameFormDialog();
            }
        });

        competitionButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                displayCompetitionDialog();
            }
        } );

        divisionButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                displayDivisonDialog();
            }
        } );
        
        updateRefereeBar();
        
        refereeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_TEAM_SPORTS, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_TEAM_REPORT_RESULTS);

                // The Stockholm association first goes through CredentialsActivity in referee
                // mode. Every other association opens ReportResultActivity directly, with the
                // loaded sports passed as a JSON string.
                if (getSelectedAssociation().equalsIgnoreCase("stockholm")) {
                    Intent i = new Intent( SelectTeamSportActivity.this, CredentialsActivity.class );
                    i.putExtra( "Mode", AccountMode.REFEREE);
                    startActivityForResult( i, REQUEST_REFEREE );
                } else {
                    Intent i = new Intent(SelectTeamSportActivity.this, ReportResultActivity.class);
                    i.putExtra("SportArrayJson", sportArray.toString());
                    startActivityForResult(i, REQUEST_REFEREE);
                }
            }
        });
        
    }
    
    private void updateRefereeBar() {
        // The name and logout button appear only when the association is exactly "Stockholm" and a
        // referee name is stored. Otherwise the header falls back to the fixed "Domare" label and
        // logout is hidden.
        if (getSelectedAssociation().equals("Stockholm") 
                && !TextUtils.isEmpty(getRefereeName())) {
            refereeHeader.setText(getRefereeName());
            logout.setVisibility(View.VISIBLE);

            logout
            .setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Confirming logout clears the stored login and re-runs this method, which
                    // then takes the else branch and hides the button.
                    confirmAction( "Logout", getResources().getString( R.string.confirm_logout_body ), new Callable< Void >() {
    
                        @Override
                        public Void call() throws Exception {
                            clearLoginSettings();
                            updateRefereeBar();
                            return null;
                        }
                    } );
    
                }
    
            } );
        } else {
            refereeHeader.setText("Domare");
            logout.setVisibility(View.GONE);
            
        }
    }
    
    /**
     * resultInfo carries a "matchesinfoextra" JSON string. For non-Stockholm associations it is
     * forwarded unchanged under the singular key "matchinfoextra". For Stockholm it is parsed as
     * an array and the user picks one match, whose object alone is forwarded. Any JSON error
     * aborts with a stack trace and no dialog.
     */
    private void pickMatchToReport(final Intent resultInfo)
    {
        try
        {
            if( !getSelectedAssociation().equals( "Stockholm" ) )
            {
                // Report the match directly
                Intent i = new Intent( SelectTeamSportActivity.this, ReportResultActivity.class );
                i.putExtras( resultInfo );
                i.putExtra( "matchinfoextra", resultInfo.getStringExtra( "matchesinfoextra" ) );
                startActivity( i );
            }
            else
            {
                // Store JSON array
                final JSONArray matches = new JSONArray( resultInfo.getStringExtra( "matchesinfoextra" ) );
                
                // Check if array is empty
                if( matches.length() == 0 )
                {
                    // With no matches, only this message is shown and nothing is launched.
                    showErrorMessage( "Ingen match hittas" );
                }
                else
                {
                    // Save match descriptions here
                    List< String > elements = new ArrayList< String >();
        
                    // Loop through matches
                    for( int j = 0; j < matches.length(); j++ )
                    {
                        // Extract match
                        final JSONObject match = matches.getJSONObject( j );
        
                        // Get team names
                        final String team1 = match.getString( "team1Name" );
                        // getString throws on a missing team name or time, which drops to the
                        // outer catch, so no dialog is shown.
                        final String team2 = match.getString( "team2Name" );
        
                        // Get date
                        final String date = match.getString( "matchTime" );
        
                        // Add match description
                        elements.add( team1 + " - " + team2 + "\n(" + date + ")" );
                    }
        
                    // Start building dialog
                    final AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper( this, R.style.DialogTheme ) );
        
                    // Create a new character sequence
                    CharSequence[] cs = new CharSequence[ elements.size() ];
        
                    // Build character sequence
                    elements.toArray( cs );
        
                    // Set dialog title
                    builder.setTitle( "V\u00e4lj Match..." );
        
                    // Add the list items
                    builder.setSingleChoiceItems( cs, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            try
                            {
                                // Close dialog
                                dialog.dismiss();
                                
                                // Report the chosen match
                                Intent i = new Intent( SelectTeamSportActivity.this, ReportResultActivity.class );
                                i.putExtras( resultInfo );
                                i.putExtra( "matchinfoextra", matches.getJSONObject( which ).toString() );
                                startActivity( i );
                            }
                            catch( JSONException e )
                            {
                                e.printStackTrace();
                            }
                        }
                    } );

        
                    // Cancelable
                    builder.setCancelable( false );
        
                    // Set neutral button
                    builder.setNeutralButton( getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // Close dialog
                            dialog.dismiss();
                        }
                    } );
        
                    
        
                    // Create dialog
                    final AlertDialog dlg = builder.create();
        
                    // Show list dialog
                    dlg.show();
                }
            }
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        
        // Only a successful referee request is handled, and the returned intent's extras are what
        // pickMatchToReport forwards.
        if( requestCode == REQUEST_REFEREE && resultCode == RESULT_OK ) {
            pickMatchToReport(data);
            
            // The bar is refreshed after the match flow starts, so it reflects any referee name
            // now stored.
            updateRefereeBar();
        }
    }

    private void displaySportDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
        // The sports must be loaded first; the sport button becomes clickable only after
        // handleSportResults has stored them.
        Preconditions.checkNotNull( sportArray );

        ArrayList< String > nameList = Lists.newArrayList();
        for( int i = 0; i < sportArray.length(); i++ ) {
            try {
                nameList.add( sportArray.getJSONObject( i ).getString( "sportName" ) );
            }
            catch( JSONException e ) {
                Log.e( this, "error", e );
            }
        }

        final String[] sportNames = nameList.toArray( new String[ 0 ] );
        // AtomicInteger serves as a mutable holder that the anonymous listener can capture.
        // oldItem stays -1 when no current sport matches a listed name, so any pick then counts as
        // a change.
        final AtomicInteger selectedItem = new AtomicInteger( 0 );
        final AtomicInteger oldItem = new AtomicInteger( -1 );

        Log.d( "selectedSport = " + getSportName() );

        for( int i = 0; i < sportNames.length; i++ ) {
            String sportName = sportNames[ i ];
            if( sportName.equals( getSportName() ) ) {
                selectedItem.set( i );
                oldItem.set( i );
            }
        }

        builder.setTitle( R.string.choose_sport );
        builder.setSingleChoiceItems( sportNames, selectedItem.get(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int which ) {
                selectedItem.set( which );
                Log.d( "which = " + selectedItem.get() );
                dialogInterface.dismiss();

                // Avoid reloading the same data
                if( oldItem.get() != selectedItem.get() ) {
                    disableButtons();
                    sportButton.setText( sportNames[ selectedItem.get() ] );
                    try {
                        selectedSport = sportArray.getJSONObject( selectedItem.get() );
                    }
                    catch( JSONException e ) {
                        Log.e( this, "error", e );
                    }
                    Log.d( "selectedSport = " + selectedSport );
                    updateTitle();
                    loadCompetitionData();
                }
            }
        } );
        builder.create().show();
    }

    private void displayGameFormDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
        // The game forms must already be loaded; the button is enabled only in
        // handleCompetitionResult or by automateSelections.
        Preconditions.checkNotNull( competitionArray );

        ArrayList< String > nameList = Lists.newArrayList();
        for( int i = 0; i < competitionArray.length(); i++ ) {
            try {
                nameList.add( competitionArray.getJSONObject( i ).getString( "gameformName" ) );
            }
            catch( JSONException e ) {
                Log.e( this, "error", e );
            }
        }

        final AtomicInteger selectedItem = new AtomicInteger( 0 );
        final String[] gameFormNames = nameList.toArray( new String[ 0 ] );

        // The current game form is preselected by matching its display name; without a match, the
        // first row is preselected.
        for( int i = 0; i < gameFormNames.length; i++ ) {
            String name = gameFormNames[ i ];
            if( name.equals( getGameFormName() ) ) {
                selectedItem.set( i );
            }
        }

        builder.setTitle( R.string.choose_game_form );
        builder.setSingleChoiceItems( gameFormNames, selectedItem.get(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int which ) {
                selectedItem.set( which );
                Log.d( "which = " + selectedItem.get() );
                dialogInterface.dismiss();
                gameFormButton.setText( gameFormNames[ selectedItem.get() ] );
                try {
                    selectedGameForm = competitionArray.getJSONObject( selectedItem.get() );
                }
                catch( JSONException e ) {
                    Log.e( this, "error", e );
                }

                Log.d( "selectedGameForm = " + selectedGameForm );
                updateTitle();

                // The competition level is reopened for the new game form and the division level
                // locked, so the user cannot pick a division from the previous tree.
                competitionButton.setEnabled( true );
                competitionButton.setText( R.string.choose_competition );
                divisionButton.setEnabled( false );
                divisionButton.setText( R.string.choose_division );
                // Cleared so automateSelections can pick again for the new game form; the old
                // competition and division would not belong to it.
                selectedCompetition = null;
                selectedDivision = null;

                // With the lower selections cleared, automateSelections can fill in the
                // competition, and then the division, if the new game form has only one of each.
                automateSelections();
            }
        } );

        builder.create().show();
    }

    private void displayCompetitionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
        Preconditions.checkNotNull( selectedGameForm );
        JSONArray tmpArray;
        try {
            // The competitions come from the selected game form. If the array is missing, a
            // generic error is shown and no selection changes.
            tmpArray = selectedGameForm.getJSONArray( "competitionNames" );
        }
        catch( JSONException e ) {
            Log.e( this, "error", e );
            showErrorMessage( "Error occurred" );
            return;
        }

        final JSONArray competitions = tmpArray;

        ArrayList< String > nameList = Lists.newArrayList();
        for( int i = 0; i < competitions.length(); i++ ) {
            try {
                nameList.add( competitions.getJSONObject( i ).getString( "competitionName" ) );
            }
            catch( JSONException e ) {
                Log.e( this, "error", e );
            }
        }

        final AtomicInteger selectedItem = new AtomicInteger( 0 );
        final String[] competitionNames = nameList.toArray( new String[ 0 ] );

        for( int i = 0; i < competitionNames.length; i++ ) {
            String name = competitionNames[ i ];
            // The current competition is preselected by display name so that reopening the dialog
            // shows the existing choice.
            if( name.equals( getCompetitionName() ) ) {
                selectedItem.set( i );
            }
        }

        builder.setTitle( R.string.choose_competition );
        builder.setSingleChoiceItems( competitionNames, selectedItem.get(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int which ) {
                selectedItem.set( which );
                Log.d( "which = " + selectedItem.get() );
                dialogInterface.dismiss();
                competitionButton.setText( competitionNames[ selectedItem.get() ] );
                try {
                    selectedCompetition = competitions.getJSONObject( selectedItem.get() );
                }
                catch( JSONException e ) {
                    Log.e( this, "error", e );
                }

                Log.d( "selectedCompetition = " + selectedCompetition );
                updateTitle();

                // A new competition invalidates the division, so the division is reopened and
                // cleared before automateSelections looks for a single division.
                divisionButton.setEnabled( true );
                divisionButton.setText( R.string.choose_division );
                selectedDivision = null;

                automateSelections();
            }
        } );

        builder.create().show();
    }

    private void displayDivisonDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
        Preconditions.checkNotNull( selectedCompetition );
        JSONArray tmpArray;
        try {
            // The divisions come from the selected competition. If the array is missing, a generic
            // error is shown and no selection changes.
            tmpArray = selectedCompetition.getJSONArray( "divisionNames" );
        }
        catch( JSONException e ) {
            Log.e( this, "error", e );
            showErrorMessage( "Error occurred" );
            return;
        }

        final JSONArray divisions = tmpArray;

        // Try to automate competition
        if( divisions.length() == 1 ) {
            try {
                selectedDivision = divisions.getJSONObject( 0 );
                displayActiveCompetitionsDialog();
                // selectedDivision is already set at this point, so automateSelections skips the
                // division step and only re-checks the levels above it.
                automateSelections();
                return;
            }
            catch( JSONException e ) {
                Log.e( this, "error", e );
            }
        }

        ArrayList< String > nameList = Lists.newArrayList();
        for( int i = 0; i < divisions.length(); i++ ) {
            try {
                nameList.add( divisions.getJSONObject( i ).getString( "divisionName" ) );
            }
            catch( JSONException e ) {
                Log.e( this, "error", e );
            }
        }

        final AtomicInteger selectedItem = new AtomicInteger( 0 );
        final String[] divisionNames = nameList.toArray( new String[ 0 ] );

        for( int i = 0; i < divisionNames.length; i++ ) {
            String name = divisionNames[ i ];
            // The current division is preselected by display name when the dialog is reopened.
            if( name.equals( getDivisionName() ) ) {
                selectedItem.set( i );
            }
        }

        builder.setTitle( R.string.choose_division );
        builder.setSingleChoiceItems( divisionNames, selectedItem.get(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int which ) {
                selectedItem.set( which );
                Log.d( "which = " + selectedItem.get() );
                dialogInterface.dismiss();
                divisionButton.setText( divisionNames[ selectedItem.get() ] );
                try {
                    selectedDivision = divisions.getJSONObject( selectedItem.get() );
                }
                catch( JSONException e ) {
                    Log.e( this, "error", e );
                }
                Log.d( "selectedDivision = " + selectedDivision );
                updateTitle();

                // now display the list of competitions
                displayActiveCompetitionsDialog();
                automateSelections();

            }
        } );

        builder.create().show();
    }

    private void displayActiveCompetitionsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
        Preconditions.checkNotNull( selectedDivision );
        JSONArray tmpArray;
        ArrayList< String > nameList = Lists.newArrayList();
        try {
            tmpArray = selectedDivision.getJSONArray( "competitions" );
        }
        catch( JSONException e ) {
            Log.e( this, "error", e );
            showErrorMessage( "Error occurred" );
            return;
        }

        final JSONArray competitions = tmpArray;
        // A single competition launches the choices screen straight away. getString throws when
        // "competitionType" is missing, and in that case control falls through to the list dialog
        // even though selectedActiveCompetition is already set.
        if( competitions.length() == 1 ) {
            try {
                selectedActiveCompetition = competitions.getJSONObject( 0 );
                mIsCups = selectedActiveCompetition.getString( "competitionType" ).equals( "Playoff" );
                startChoiceActivity();
                return;
            }
            catch( JSONException e ) {
                Log.e( this, "error", e );
            }

        }

        for( int i = 0; i < competitions.length(); i++ ) {
            try {
                nameList.add( competitions.getJSONObject( i ).getString( "name" ) );
            }
            catch( JSONException e ) {
                Log.e( this, "error", e );
            }
        }

        final AtomicInteger selectedItem = new AtomicInteger( 0 );
        final String[] competitionNames = nameList.toArray( new String[ 0 ] );

        builder.setTitle( R.string.choose_competition );
        // The first row is always preselected, since no earlier concrete-competition choice is
        // restored. An empty "competitions" array opens the dialog with no rows.
        builder.setSingleChoiceItems( competitionNames, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int which ) {
                selectedItem.set( which );
                Log.d( "which = " + selectedItem.get() );
                dialogInterface.dismiss();
                try {
                    selectedActiveCompetition = competitions.getJSONObject( selectedItem.get() );
                    // Here optString is used, so a missing type just means the competition is not
                    // treated as a playoff.
                    mIsCups = "Playoff".equals( selectedActiveCompetition.optString( "competitionType" ) );
                }
                catch( JSONException e ) {
                    Log.e( this, "error", e );
                }

                Log.d( "selectedActiveCompetition = " + selectedActiveCompetition );
                updateTitle();
                startChoiceActivity();
            }
        } );

        builder.create().show();
    }

    private void startChoiceActivity() {

        // The hierarchy is sent as display names taken from the getters, with "" for any unset
        // level. The concrete competition travels as its "id", alongside "fetchteams" set to true
        // and the playoff flag.
        Intent intent = new Intent( this, ViewCompetitionChoicesActivity.class )
                .putExtra( "sport", getSportName() )
                .putExtra( "gameform", getGameFormName() )
                .putExtra( "competition", getCompetitionName() )
                .putExtra( "division", getDivisionName() )
                .putExtra( "id", selectedActiveCompetition.optString( "id" ) )
                .putExtra( "fetchteams", true )
                .putExtra("isCups", mIsCups);

        Log.i( "SelectTeamSportActivity.startChoiceActivity" );
        Log.d( "intent = " + intent );

        startActivity( intent );
    }

    /**
     * This screen uses the referee account mode
     *
     */
    @Override
    AccountMode getScreenAccountMode()
    {
        return AccountMode.REFEREE;
    }
}
