/*
 * Collects a username and password and hands the outcome back to the launching activity as an
 * activity result. onCreate resolves the account mode from the "Mode" extra. If credentials are
 * already saved, user mode returns RESULT_OK at once and referee mode fetches matches with the
 * saved credentials; in both cases the form is never shown. Otherwise the confirm button sends
 * input to validateUserCredentials (user) or stores it and calls fetchRefereeMatches (referee).
 * Both async paths dismiss the progress dialog before finishing, and their error paths show a
 * message that finishes the screen when dismissed.
 */
package se.garleza.client.activities;

import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.service.helpers.GarlezaPromise;

public class CredentialsActivity extends AccountBaseActivity
{
	@InjectView(R.id.password)         private EditText passwordText;
	@InjectView(R.id.username)         private EditText usernameText;
	@InjectView(R.id.confirm)          private Button   confirmButton;
	@InjectView(R.id.login_mode_text)  private TextView associationView;
	@InjectView(R.id.login_web_url)    private TextView loginWebLink;
	@InjectView(R.id.rules_info)       private ImageButton rulesInfo;
	
	@Inject private GarlezaService service;
	
	private String selectedAssociation;
	private String title;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		Log.i( "CredentialsActivity.onCreate" );
		if( getIntent().getSerializableExtra( "Mode" ) != null ) {
			
			// The "Mode" extra is read twice here and also in getScreenAccountMode(); the cast fails
			// if the extra holds another Serializable type.
			setAccountMode( ( AccountMode ) getIntent().getSerializableExtra( "Mode" ) );
		}
		// Captured once for the header text; the service calls below read getSelectedAssociation()
		// again when they run.
		selectedAssociation = getSelectedAssociation();
		title = getIntent().getStringExtra( "title" );
		
		// Hide the title bar
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		// First start by checking if we have credentials saved,
		// if we do skip this activity:
		if( hasCredentials() ) {
			// Both cases return before setContentView, so on this path the credentials layout is
			// never set and no view is touched.
			switch( getAccountMode() ) {
				
				case USER:
					// The result reuses the launching intent, as after a login.
					setResult( RESULT_OK, new Intent( getIntent() ) );
					finish();
					return;
					
				case REFEREE:
					fetchRefereeMatches( getCredentials() );
					return;
			}
		}
		
		setContentView( R.layout.credentials );
		
		switch( getAccountMode() ) {
			
			case USER:
				associationView.setText( selectedAssociation + " Login" );
				break;
				
			case REFEREE:
				associationView.setText( "Domarinloggning" );
				break;
		}
		
		// Fails fast with a NullPointerException if injection left the service unset, before any
		// listener can use it.
		Preconditions.checkNotNull( service );
		
		usernameText.requestFocus();
		
		updateVisibility();
		
		confirmButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// Trimming makes whitespace-only input count as empty in the check below.
				final String username = usernameText.getText().toString().trim();
				final String password = passwordText.getText().toString().trim();
				
				InputMethodManager imm = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow( usernameText.getWindowToken(), 0 );
				
				// Empty input does not allow a retry: closing the message finishes the screen
				// without RESULT_OK.
				if( username.isEmpty() || password.isEmpty() ) {
					
					showErrorMessage( getResources().getString( R.string.invalid_username_or_password ), new Runnable()
					{
						public void run()
						{
							finish();
						}
					} );
				}
				else {
					showLoadingProgressDialog();
					
					switch( getAccountMode() ) {
						
						case USER:
							validateUserCredentials( username, password );
							break;
							
						case REFEREE:
							//Skip validation for referee, just store it.
							storeAccountCredentials( new String[]{ username, password }, null );
							fetchRefereeMatches( buildCredentials( username, password ) );
							break;
					}
				}
			}
		} );
	}
	
	/**
	 * Hides the web-login link when no login URL is available; otherwise the link opens that URL
	 * in a browsable activity. The info button is wired in either case and shows the login_info
	 * text.
	 */
	private void updateVisibility()
	{
		String loginUrl = getLoginUrl();
		
		if( TextUtils.isEmpty( loginUrl ) ) {
			loginWebLink.setVisibility( View.GONE );
		}
		else {
			loginWebLink.setOnClickListener( new View.OnClickListener()
			{
				
				@Override
				public void onClick( View v )
				{
					Intent intent = new Intent();
					
					intent.setAction( Intent.ACTION_VIEW );
					intent.addCategory( Intent.CATEGORY_BROWSABLE );
					intent.setData( Uri.parse( loginUrl ) );
					
					startActivity( intent );
					
				}
			} );
		}
		final String infoKonto = getResources().getString( R.string.login_info );
		rulesInfo.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				showMessage( "Loggningsinfo", infoKonto );
			}
		} );

	}
	
	/**
	 * Fills both fields from shared preferences, each defaulting to an empty string when nothing
	 * is stored.
	 */
	private void loadCredential()
	{
		usernameText.setText( getSharedPreferences().getString( "username", "" ) );
		passwordText.setText( getSharedPreferences().getString( "password", "" ) );
	}
	
	@Override
	AccountMode getScreenAccountMode()
	{
		AccountMode authMethod = ( AccountMode ) getIntent().getSerializableExtra( "Mode" );
		
		if( authMethod == null ) {
			authMethod = AccountMode.USER; //Default.
		}
		
		return authMethod;
	}
	
	/**
	 * Asks the service to validate the credentials. Only on success are they stored along with the
	 * association and backup notified, and the result then reuses a copy of the launching intent.
	 * On error nothing is stored, and the screen finishes once the message is dismissed.
	 */
	private void validateUserCredentials( final String username, final String password )
	{
		service.validateCredentials( getSelectedAssociation(), buildCredentials( username, password ) )
			.onResult( new Call<GarlezaValue>()
			{
				@Override
				public void call( GarlezaValue result )
				{
					dismissProgressDialog();
					storeAccountCredentials( new String[]{ username, password }, getSelectedAssociation() );
					// Tells the backup service that this package's data changed, so a backup can
					// be scheduled that includes the newly stored credentials.
					BackupManager.dataChanged( "se.garleza.client" );
					
					Intent intent = new Intent( getIntent() );
					setResult( RESULT_OK, intent );
					
					finish();
				}
			} )
			.onError( new Call<Throwable>()
			{
				@Override
				public void call( Throwable result )
				{
					dismissProgressDialog();
					showGenericErrorMessage( result, new Runnable()
					{
						@Override
						public void run()
						{
							finish();
						}
					} );
				}
			} );
	}
	
	/**
	 * The callbacks are attached before the progress dialog is shown. Cancelling the dialog
	 * cancels the promise and returns RESULT_CANCELED. A failure calls clearRefereeLoginCache
	 * before the error message is shown.
	 */
	private void fetchRefereeMatches( String credentials )
	{
		GarlezaPromise promise = service.getRefereeMatches( getSelectedAssociation(), credentials );
		
		promise.onResult( new Call<GarlezaValue>()
		{
			@Override
			public void call( GarlezaValue result )
			{
				dismissProgressDialog();
				Intent intent = new Intent( getIntent() );
				// The matches travel as JSON text under "matchesinfoextra", so the receiver must
				// parse them back into an array.
				intent.putExtra( "matchesinfoextra", result.getArray().toString() );
				setResult( RESULT_OK, intent );
				
				finish();
				
			}
		} ).onError( new Call<Throwable>()
		{
			public void call( Throwable result )
			{
				dismissProgressDialog();
				clearRefereeLoginCache();
				showGenericErrorMessage( result, new Runnable()
				{
					@Override
					public void run()
					{
						finish();
					}
				} );
			}
		} );
		
		showLoadingProgressDialog( new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				promise.cancel();
				dismissProgressDialog();
				setResult( RESULT_CANCELED );
				finish();
			}
		} );
	}
}
