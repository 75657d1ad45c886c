/*
 * Shows a general about text fetched from the service and keeps the last received text cached in
 * shared preferences. A cached text is shown at once and suppresses both the progress dialog and
 * the error handling. The request is still sent, and a non-empty reply replaces the text and the
 * cache. With no cache, a failed request falls back to the bundled intro string and an error
 * message.
 */
package se.garleza.client.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.MoreObjects;
import com.google.inject.Inject;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.List;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.service.helpers.GarlezaPromise;
import se.garleza.client.utils.GenericCache;

public class AboutGarlezaActivity extends BaseActivity {

	@Inject
	private GarlezaService service;

	@InjectView(R.id.about_info_text)
	private TextView introText;

	@Inject
	private GenericCache cache;

	@InjectView(R.id.continue_)
	private Button continueButton;

	/**
	 * Turned off when a cached text is displayed, so a failed refresh leaves that text in place.
	 */
	private boolean displayError = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("IntroActivity.onCreate");
		
		setContentView(R.layout.intro);

		setSelectedTab(TabId.HOME);

		continueButton.setVisibility(View.GONE);
		String about = getSharedPreferences().getString("about_garleza_cache", "");

		final GarlezaPromise promise = service.getAboutGarleza()
				.onResult(new Call<GarlezaValue>() {
					@Override
					public void call(GarlezaValue result) {
						dismissProgressDialog();

						result.requireObject();
						Log.d("get about result = " + result);

						String text = result.requireObject().getObject().optString("text");

						// optString returns an empty string when the key is absent, and in that
						// case the screen and the cache keep what they already have.
						if (!text.isEmpty()) {
							introText.setText(text);
							getSharedPreferences().edit().putString("about_garleza_cache", text).commit();
						}
					}
				})
				.onError(new Call<Throwable>() {
					@Override
					public void call(Throwable result) {
						dismissProgressDialog();
						if (displayError) {
							introText.setText(getString(R.string.intro));
							showErrorMessage();
						}
					}
				});

		// An empty cache means nothing is on screen yet, so the user waits behind a cancellable
		// dialog; cancelling aborts the request and closes the activity.
		if (about.isEmpty()) {
			showLoadingProgressDialog(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					promise.cancel();
					finish();
				}
			});
		} else {
			introText.setText(about);
			displayError = false;
		}
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("service", service)
				.add("cache", cache)
				.add("continueButton", continueButton)
				.add("introText", introText)
				.add("displayError", displayError)
				.toString();
	}

	@Override
	public void startActivity(Intent intent) {
		String intentString = intent.toString();
		int pos = intentString.indexOf("mailto");
		if (pos != -1) {
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
			if (activities == null || activities.size() == 0) {
				Toast.makeText(getApplicationContext(), R.string.error_email_not_found, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		super.startActivity(intent);
	}

}
