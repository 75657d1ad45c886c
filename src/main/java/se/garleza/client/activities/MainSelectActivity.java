/*
 * Home screen offering group training, team sport, association info and news. updateView hides
 * every button, wires their clicks, and then applies the selected association's data: its flags
 * show the group and team buttons, while info and news always show. onNewIntent swaps in the new
 * intent and runs updateView again, so the same instance can be refreshed.
 */
package se.garleza.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;

import de.akquinet.android.androlog.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.service.GarlezaService;

public class MainSelectActivity extends BaseActivity
{
	@InjectView( R.id.team_button )                   Button teamButton;
	@InjectView( R.id.group_button )                  Button groupButton;
	@InjectView( R.id.info_button )                   Button infoButton;
	@InjectView( R.id.incoming_activities_button )    Button futureButton;
	@InjectView( R.id.location )                      TextView locationText;
	
	@Inject private GarlezaService service;
	
	/**
	 * Starts true and is set to false by handleResult once association data has been applied.
	 */
	private boolean autoExit = true;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		Log.i( "MainSelectActivity.onCreate" );
		
		setContentView( R.layout.main_select );
		setSelectedTab( TabId.HOME );
		
		Log.i( "MainSelectActivity.onCreate" );
		
		updateView();
	}
	
	/**
	 * Parses the cached association list and applies every entry whose name matches the selected
	 * association case-insensitively. A malformed cache is ignored, and an empty cache is never
	 * parsed.
	 */
	private void loadFromCache()
	{
		String oldAssociations = getAssociationCache();
		
		if( !oldAssociations.isEmpty() ) {
			try {
				JSONArray json = new JSONArray( oldAssociations );
				handleResultArray( json );
			}
			catch( JSONException e ) {
				// Do nothing, continue.
			}
		}
	}
	
	/**
	 * Opens group training and closes this screen, so pressing back from there skips the home
	 * screen.
	 */
	private void setupForRelease1()
	{
		startGroupTraining();
		finish();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		Log.i( "MainSelectActivity.onResume" );
	}
	
	private void updateView()
	{
		Log.i( "MainSelectActivity.updateView" );
		Log.d( "association = " + getSelectedAssociation() );
		
		// All buttons start hidden, so a button whose flag is false stays hidden even when
		// updateView runs again from onNewIntent.
		groupButton.setVisibility( View.GONE );
		teamButton.setVisibility( View.GONE );
		infoButton.setVisibility( View.GONE );
		futureButton.setVisibility( View.GONE );
		
		groupButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				startGroupTraining();
			}
		} );
		
		teamButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				startTeamSport();
			}
		} );
		
		infoButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				startActivity( new Intent( MainSelectActivity.this, AboutAssociationActivity.class ) );
			}
		} );
		
		futureButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				startActivity( new Intent( MainSelectActivity.this, NewsActivity.class ) );
			}
		} );
		
		locationText.setText( getSelectedAssociation() );
		
		final Runnable handleIsEmpty = new Runnable()
		{
			public void run()
			{
				if( autoExit ) {
					finish();
				}
			}
		};
		
		// Applies the stored data of the selected association; its flags decide which buttons
		// handleResult reveals.
		handleResult( getAssociationData() );
	}

	private void startGroupTraining()
	{
		Log.i( "MainSelectActivity.startGroupTraining" );
		
		Intent intent = new Intent( this, SelectGroupTrainingActivity.class );
		startActivity( intent );

	}
	
	private void startTeamSport()
	{
		Intent intent = new Intent( this, SelectTeamSportActivity.class );
		startActivity( intent );
	}
	
	private void handleResultArray( JSONArray result )
	{
		for( int i = 0; i < result.length(); i++ ) {
			try {
				JSONObject jsonObject = result.getJSONObject( i );
				
				// Entries without a name fall back to "Unknown" before the lowercase comparison.
				String name = jsonObject.optString( "name", "Unknown" );
				
				if( name.toLowerCase().equals( getSelectedAssociation().toLowerCase() ) ) {
					handleResult( jsonObject );
				}
			}
			catch( JSONException e ) {
				Log.e( this, "error", e );
			}
		}
	}
	
	private void handleResult( JSONObject jsonObject )
	{
		Log.i( "MainSelectActivity.handleResult" );
		Log.d( "jsonObject = " + jsonObject.toString() );
		
		// optBoolean gives false when a flag is missing, so the matching button stays hidden.
		final boolean hasGroupTraining = jsonObject.optBoolean( "hasGroupTraining" );
		final boolean hasTeamSport = jsonObject.optBoolean( "hasTeamSport" );
		
		autoExit = false;
		
		if( hasGroupTraining ) {
			groupButton.setVisibility( View.VISIBLE );
		}
		if( hasTeamSport ) {
			teamButton.setVisibility( View.VISIBLE );
		}
		
		// Info and upcoming buttons show for any association.
		infoButton.setVisibility( View.VISIBLE );
		futureButton.setVisibility( View.VISIBLE );
	}
	
	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		Log.i("MainSelectActivity.onNewIntent");
		
		// setIntent makes later getIntent() calls return the new intent rather than the one that
		// created the activity.
		setIntent( intent );
		updateView();
	}
}
