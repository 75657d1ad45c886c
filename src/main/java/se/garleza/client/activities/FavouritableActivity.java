/*
 * Base for screens that show one sport/game form/competition/division selection and let the user
 * star it as a favourite. onCreate reads the selection and the cup flag from intent extras and can
 * load a league table into a static team-name cache. The favourite views are either injected, in
 * which case they are wired in onContentChanged, or bound from a holder by initializeFavorite. A
 * click flips the star through highlightButton, and saveStatus then adds or removes the favourite
 * in FavoriteModel. Adding first fetches play-off or upcoming matches, attaches them as
 * competition entries, and only then stores the favourite.
 */
package se.garleza.client.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.google_analytics.KPGoogleAnalyticsConstant;
import se.garleza.client.google_analytics.KPGoogleAnalyticsManager;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.service.helpers.CompetitionEntry;
import se.garleza.client.service.helpers.CompetitionEntryBuilder;
import se.garleza.client.service.helpers.FavoriteModel;

public class FavouritableActivity extends BaseActivity
{
	@Inject GarlezaService service;
	@Inject FavoriteModel model;
	
	/**
	 * Nullable because a layout may lack these views; every method that uses them checks for null
	 * first or is only reached after such a check.
	 */
	@Nullable
	@InjectView( R.id.favorite_text ) TextView favoriteText;
	
	@Nullable
	@InjectView( R.id.favorite_image ) ImageView favoriteImage;
	
	@Nullable
	@InjectView( R.id.location ) TextView locationText;
	
	/**
	 * Mirrors the star currently shown; only highlightButton writes it, and saveStatus reads it to
	 * decide between adding and removing.
	 */
	private boolean highlighted = false;
	private String selectedSport = null;
	private String selectedGameForm = null;
	private String selectedCompetition = null;
	private String selectedDivision = null;
	
	private String competitionId = null;
	
	/**
	 * Static, so it is shared by every instance. Index 0 holds the "no team" label and the team
	 * names follow it.
	 */
	private static String[] teamsListCached = null;
	
	private boolean mIsCups = false;
	
	/**
	 * Used when the favourite views live inside another view rather than in the activity's own
	 * layout; binds them and wires them as setupFavoriteButton does.
	 */
	void initializeFavorite( View holder )
	{
		favoriteText = ( TextView ) holder.findViewById( R.id.favorite_text );
		favoriteImage = ( ImageView ) holder.findViewById( R.id.favorite_image );
		
		setupFavoriteButton();
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Intent
		this.selectedSport          = getIntent().getStringExtra( "sport" );
		this.selectedGameForm       = getIntent().getStringExtra( "gameform" );
		this.selectedCompetition    = getIntent().getStringExtra( "competition" );
		this.selectedDivision       = getIntent().getStringExtra( "division" );
		this.competitionId          = getIntent().getStringExtra( "id" );
		this.mIsCups                = getIntent().getBooleanExtra( "isCups", false );
		
		// The league table is fetched only when the "fetchteams" extra is true.
		loadTeamList( getIntent().getBooleanExtra( "fetchteams", false ) );
	}
	
	private void loadTeamList( boolean loadRequired )
	{
		// When no load is required, nothing happens and the static cache keeps whatever an earlier
		// screen left in it.
		if( loadRequired ) {
			showLoadingProgressDialog();
			// Cleared before the request, so a failed or empty response leaves the cache null
			// rather than holding a stale list.
			teamsListCached = null;
			
			String association = getIntent().getStringExtra( "association" );
			
			if( TextUtils.isEmpty( association ) ) {
				// An association given in the intent is saved and becomes the selected one, its
				// data with it; without it the saved selection is used.
				association = getSelectedAssociation();
			}
			else {
				saveSelectedAssociation( association );
				// An association with no entry in the map saves an empty JSON object as its data.
				JSONObject associationData = assosiationDatas.get( association );
				saveAssociationData( associationData == null ? new JSONObject() : associationData );
			}
			
			service.getLeagueTable( association, competitionId )
				.onError( getDefaultErrorHandlerWithFinish() )
				.onResult( new Call<GarlezaValue>()
				{
					@Override
					public void call( GarlezaValue result )
					{
						dismissProgressDialog();
						
						Log.i( "FavouriteActivity.getLeagueTable.onResult.call" );
						Log.d( "result = " + result );
						
						// requireArray is called before getArray, so the result handler only
						// proceeds with an array result.
						result.requireArray();
						handlerResult( result.getArray() );
					}
				} );
		}
	}
	
	@Override
	public void onContentChanged()
	{
		// setContentView ends up here, so the favourite wiring and the header are applied each
		// time a layout is set.
		super.onContentChanged();
		setupFavoriteButton();
		updateLocationHeader();
	}
	
	/**
	 * Builds the header from the four selection parts, leaving out placeholder values. A part is a
	 * placeholder if, case-insensitively, it starts with "utan " or contains "klicka". For
	 * example, the parts "A", "Utan B", "C", "Klicka D" give "A ➞ C".
	 */
	private void updateLocationHeader()
	{
		if( locationText != null ) {
			Log.i( "FavouritableActivity.updateLocationHeader" );
			
			ArrayList< String > inputList = Lists.newArrayList( new String[] { this.selectedSport,
				this.selectedGameForm,
				this.selectedCompetition,
				this.selectedDivision } );
			ArrayList< String > finalList = Lists.newArrayList();
			
			for( String s : inputList ) {
				boolean isPlaceholder = s.toLowerCase().startsWith( "utan " ) || s.toLowerCase().contains( "klicka" );
				
				if( !isPlaceholder ) {
					finalList.add( s );
				}
			}
			
			locationText.setText( Joiner.on( " \u279e " ).join( finalList ) );
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshes the star on return, since the favourite may have been changed on another
		// screen; a layout without the favourite views has no star.
		if( this.favoriteText != null && this.favoriteImage != null ) {
			highlightButton( isFavorited() );
		}
	}
	
	/**
	 * Returns early unless both favourite views are bound. Both views get the same click handler,
	 * and the initial star comes from the model.
	 */
	private void setupFavoriteButton()
	{
		if( this.favoriteText == null || this.favoriteImage == null ) {
			return;
		}
		
		this.favoriteText.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				Log.i( "FavouritableActivity.favoriteText.onClick" );

				// The toggle must come first, because saveStatus reads the new value of
				// highlighted.
				highlightButton( !highlighted );
				saveStatus();
			}
		} );
		
		this.favoriteImage.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				Log.i( "FavouritableActivity.favoriteImage.onClick" );

				highlightButton( !highlighted );
				saveStatus();
			}
		} );
		
		highlightButton( isFavorited() );
	}
	
	public String getSelectedSport()
	{
		return this.selectedSport;
	}
	
	public String getSelectedGameForm()
	{
		return this.selectedGameForm;
	}
	
	public String getSelectedCompetition()
	{
		return this.selectedCompetition;
	}
	
	public String getSelectedDivision()
	{
		return this.selectedDivision;
	}
	
	public String getCompetitionId()
	{
		return this.competitionId;
	}
	
	public boolean isCups()
	{
		return mIsCups;
	}
	
	/**
	 * The analytics event is sent only when a favourite is added, not when one is removed.
	 */
	private void saveStatus()
	{
		if( highlighted ) {
			KPGoogleAnalyticsManager.getInstance().sendAppEvent( KPGoogleAnalyticsConstant.EVENT_CATEGORY_TEAM_SPORTS, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_TEAM_ADD_TO_FAVORITE );
			
			addFavorite();
			
		}
		else {
			removeFavorite();
		}
	}
	
	private void highlightButton( boolean highlight )
	{
		// Assumes both favourite views exist; its callers check for them first.
		if( highlight ) {
			this.favoriteText.setText( R.string.remove_from_favorites );
			favoriteImage.setBackgroundDrawable( getResources().getDrawable( R.drawable.star_yellow ) );
		}
		else {
			this.favoriteText.setText( R.string.add_to_favorites );
			favoriteImage.setBackgroundDrawable( getResources().getDrawable( R.drawable.star ) );
		}
		this.highlighted = highlight;
	}
	
	/**
	 * Builds a favourite from the current selection, the selected association and the cup flag.
	 * Every call in this class passes an empty team.
	 */
	public FavoriteModel.Favorite makeFavorite( String teamSelect )
	{
		return new FavoriteModel.FavoriteBuilder()
			.setSelectedAssociation( getSelectedAssociation() )
			.setCompetitionId( this.competitionId )
			.setSelectedCompetition( this.selectedCompetition )
			.setSelectedDivision( this.selectedDivision )
			.setSelectedGameForm( this.selectedGameForm )
			.setSelectedSport( this.selectedSport )
			.setSelectedTeam( teamSelect )
			.setCups( this.isCups() )
			.build();
	}
	
	private void addFavorite()
	{
		buildFavorite( "" );
	}
	
	/**
	 * Cup competitions fetch play-off matches and other competitions fetch upcoming ones. Both
	 * results go to the same handler, which stores the favourite. If the request fails, the star
	 * stays highlighted and nothing is stored here.
	 */
	private void buildFavorite( final String favoriteTeam )
	{
		final FavoriteModel.Favorite favorite = makeFavorite( favoriteTeam );
		
		if( isCups() ) {
			service.getPlayOffMatches( favorite.getSelectedAssociation(), favorite.getCompetitionIdAsString() )
				.onError( getDefaultErrorHandler() )
				.onResult( new Call<GarlezaValue>()
				{
					@Override
					public void call( GarlezaValue result )
					{
						Log.i( "FavouritableActivity.getPlayOffMatches.onResult.call" );
						Log.d( "result = " + result );
						
						result.requireArray();
						handlerResult( favorite, result.getArray() );
					}
				} );
		}
		else {
			service.getUpcomingMatches( favorite.getSelectedAssociation(), favorite.getCompetitionIdAsString() )
				.onError( getDefaultErrorHandler() )
				.onResult( new Call<GarlezaValue>()
				{
					@Override
					public void call( GarlezaValue result )
					{
						Log.i( "FavouritableActivity.getUpcompingMatches.onResult.call" );
						Log.d( "result = " + result );
						
						result.requireArray();
						handlerResult( favorite, result.getArray() );
					}
				} );
		}
	}
	
	/**
	 * An empty schedule shows a message, but the favourite is still added with no entries. A row
	 * that fails to parse is logged and skipped.
	 */
	private void handlerResult( final FavoriteModel.Favorite favorite, JSONArray array )
	{
		if( array.length() == 0 ) {
			showErrorMessage( "Spelschema saknas" );
		}
		
		for( int i = 0; i < array.length(); i++ ) {
			try {
				JSONObject obj = array.getJSONObject( i );
				
				CompetitionEntry entry = new CompetitionEntryBuilder().fromJSONObject( obj ).build();
				
				favorite.addCompetitionEntry( entry );
			}
			catch( JSONException e ) {
				Log.e( this, "error", e );
			}
		}
		
		model.addFavorite( favorite );
	}
	
	/**
	 * Fills the static cache with team names. An empty response returns before the cache is
	 * allocated, and a row without "teamName" leaves its slot null.
	 */
	private void handlerResult( JSONArray array )
	{
		Log.i( "FavouritableActivity.handlerResult" );
		
		if( array.length() == 0 ) {
			return;
		}
		
		// One extra slot is allocated for the "none" choice; for example, 3 teams give an array of
		// length 4.
		teamsListCached = new String[ array.length() + 1  ];
		teamsListCached[ 0 ] = getString( R.string.choose_team_none );
		
		for( int i = 0; i < array.length(); i++ ) {
			
			try {
				JSONObject obj = array.getJSONObject( i );
				Log.d( "obj = " + obj );
				
				final String name = obj.getString( "teamName" );
				
				teamsListCached[ i + 1 ] = name;
			}
			catch( JSONException e ) {
				Log.e( this, "error", e );
			}
		}
	}
	
	private void removeFavorite()
	{
		model.removeFavorite( makeFavorite( "" ) );
	}
	
	private boolean isFavorited()
	{
		return model.isFavorited( makeFavorite( "" ) );
	}
}
