/*
 * Shows the intro text with the association picker hidden; the continue button just finishes the
 * screen, returning to whatever launched it.
 */
package se.garleza.client.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;

import de.akquinet.android.androlog.Log;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.service.GarlezaService;

public class IntroActivity extends BaseActivity
{
	@InjectView( R.id.continue_ )             Button continueButton;
	@InjectView( R.id.about_info_text )       TextView introText;
	@InjectView( R.id.spinner_association_pick ) Button associationPicker;
	@Inject private GarlezaService service;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		Log.i( "IntroActivity.onCreate" );
		
		setContentView( R.layout.intro );

		continueButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				finish();
			}
		} );
		
		introText.setText( getText( R.string.intro ) );
		// The intro layout contains an association picker, but this screen always hides it.
		associationPicker.setVisibility( View.GONE );
	}
}
