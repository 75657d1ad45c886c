/*
 * Shows the selected association's description text and a link to its home page. onCreate first
 * looks in shared preferences for a cached description, stored with the association's name, and
 * shows it at once. It then always asks the service for fresh text, and the reply overwrites both
 * the view and the cache. A progress dialog appears, and network errors are reported, only when
 * nothing was shown from the cache. linkify makes phone numbers and other links in the text
 * clickable, and startActivity checks mailto intents for a handler before starting them.
 */
package se.garleza.client.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.MoreObjects;
import com.google.inject.Inject;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.service.helpers.GarlezaPromise;
import se.garleza.client.utils.GenericCache;

public class AboutAssociationActivity extends BaseActivity {

	/**
	 * Matches phone numbers such as "+46 8 12 34 56" (plus sign, two digits, area code, then three
	 * pairs) or "08-123 45 67" (zero, area digits and dash, then a group of three and pairs), or
	 * any bare run of 8 to 10 digits.
	 */
	private static final String phoneRegex = "((([+]\\d{2}[ ][1-9]\\d{0,2}[ ])|([0]\\d{1,3}[-]))((\\d{2}([ ]\\d{2}){2})|(\\d{3}([ ]\\d{3})*([ ]\\d{2})+)))|(\\d{8,10})";
	private static final Pattern phoneMatcher = Pattern.compile(phoneRegex);
	
	@Inject
	private GarlezaService service;

	@InjectView(R.id.about_info_text)
	private TextView introText;

	@InjectView(R.id.about_info_url)
	private TextView urlText;

	@Inject
	private GenericCache cache;

	@InjectView(R.id.continue_)
	private Button continueButton;

	/**
	 * Cleared once cached text is on screen, so a failed refresh then stays silent instead of
	 * showing an error and closing the screen.
	 */
	private boolean displayError = true;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("IntroActivity.onCreate");

		setContentView(R.layout.intro);

		setSelectedTab(TabId.HOME);

		continueButton.setVisibility(View.GONE);
		String aboutText = "";

		String aboutCache = getSharedPreferences().getString("last_association_about_cache", "");
		
		final String urlHomeCache = getAssociationResource(AssociationResources.HOME_URL);
		
		if (!TextUtils.isEmpty(aboutCache)) {
			try {
				JSONObject jsonAboutCache = new JSONObject(aboutCache);
				String cachedAssociation = jsonAboutCache.getString("cachedAssociationName");
				// The cache holds only one association's text; a cache written for another
				// association is ignored and the screen waits for the service.
				if (cachedAssociation.equals(getSelectedAssociation())) {
					aboutText = jsonAboutCache.getString("cachedAssociationInfo");
					if (!isEmpty(aboutText)) {
						introText.setText(aboutText);
						linkify(introText);
						setUrl(urlHomeCache);
						displayError = false;
					}
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}

		final GarlezaPromise promise = service.getAboutAssociation(getSelectedAssociation())
				.onResult(new Call<GarlezaValue>() {
					@Override
					public void call(GarlezaValue result) {
						try {
							dismissProgressDialog();

							result.requireObject();
							Log.d("get about result = " + result);

							String text = result.requireObject().getObject().optString("text");

							// optString gives the literal "null" when the JSON value is null, so
							// that case and empty text both fall back to a fixed message, which is
							// then shown and cached like any other text.
							if (isEmpty(text) || text.equals("null")) {
								text = "Information saknas f\u00f6r denna f\u00f6rening.";
							}

							introText.setText(text);
							linkify(introText);

							setUrl(urlHomeCache);

							JSONObject json = new JSONObject();
							json.put("cachedAssociationName", getSelectedAssociation());
							json.put("cachedAssociationInfo", text);

							// Stored with the association name so the next onCreate for the same
							// association can show this text before the request returns.
							getSharedPreferences().edit().putString("last_association_about_cache", json.toString()).commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				})
				.onError(new Call<Throwable>() {
					@Override
					public void call(Throwable result) {
						dismissProgressDialog();
						if (displayError) {
							// The runnable handed over finishes the activity, since without cached
							// text the screen has nothing to show.
							showErrorMessage(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						}
					}
				});

		// aboutText stays empty unless the cache matched, so the blocking dialog appears only when
		// nothing is on screen yet; cancelling it cancels the pending request and leaves.
		if (isEmpty(aboutText)) {
			showLoadingProgressDialog(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					promise.cancel();
					finish();
				}
			});
		}

	}

	private static void linkify(TextView textView) {
		Linkify.addLinks(textView, Linkify.ALL);
		// Text matched by phoneMatcher becomes a link whose target is the matched text prefixed
		// with the given scheme string.
		Linkify.addLinks(textView, phoneMatcher, "tel: ");
	}



	/**
	 * Counts null, empty and any casing of "null" as missing, so a JSON null that arrives as text
	 * is treated as no value.
	 */
	private boolean isEmpty(String txt) {
		return TextUtils.isEmpty(txt) || txt.equalsIgnoreCase("null");
	}

	private void setUrl(final String url) {
		// Without a usable URL the link view is left untouched and keeps its layout visibility.
		if (!isEmpty(url)) {
			urlText.setText(Html.fromHtml("<u>Garleza " + getSelectedAssociation() + " Webb</u>"));
			urlText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			});
			urlText.setVisibility(View.VISIBLE);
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
