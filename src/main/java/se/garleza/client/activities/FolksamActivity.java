/*
 * Shows a promotional screen whose start button opens the external app with package "se.rf.sisu",
 * or its store page when the app is not installed. Double-tapping the image toggles a version
 * label.
 */
package se.garleza.client.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.utils.KPDoubleTapListener;

public class FolksamActivity extends BaseActivity
{
	@InjectView( R.id.start ) private Button startButton;
	
	@InjectView( R.id.folksam_imageview )
	private ImageView mFolksamImageview;
	
	@InjectView( R.id.version_textview )
	private TextView mVersionTextview;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.folksam );
		setSelectedTab( TabId.PRESSBYRAN );
		
		startButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				launchPressbyran();
			}
		} );
		
		KPDoubleTapListener doubleTap = new KPDoubleTapListener()
		{
			@Override
			public void onDoubleTap()
			{
				// Toggles between VISIBLE and INVISIBLE, so the label keeps its layout space while
				// it is hidden.
				if( mVersionTextview.getVisibility() != View.VISIBLE ) {
					String versionType = "Prod v";
					mVersionTextview.setText( versionType + "1.5.0" );
					mVersionTextview.setVisibility( View.VISIBLE );
				} else
					mVersionTextview.setVisibility( View.INVISIBLE );
			}
		};
		mFolksamImageview.setOnTouchListener( doubleTap );
	}
	
	/**
	 * Launches the installed app through its launch intent. Otherwise it opens the market: URI,
	 * falling back to the web store URL when no activity handles that scheme.
	 */
	private void launchPressbyran()
	{
		if( appInstalledOrNot( "se.rf.sisu" ) ) {
			final Intent launchIntent = getPackageManager().getLaunchIntentForPackage( "se.rf.sisu" );
			startActivity( launchIntent );
		}
		else {
			try {
				startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=se.rf.sisu" ) ) );
			}
			catch( ActivityNotFoundException e ) {
				startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://play.google.com/store/apps/details?id=se.rf.sisu" ) ) );
			}
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is not installed, and the catch
	 * turns that into false.
	 */
	private boolean appInstalledOrNot( String uri )
	{
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo( uri, PackageManager.GET_ACTIVITIES );
			app_installed = true;
		}
		catch( PackageManager.NameNotFoundException e ) {
			app_installed = false;
		}
		return app_installed;
	}
}
