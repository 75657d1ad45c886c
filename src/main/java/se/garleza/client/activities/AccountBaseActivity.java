/*
 * Base for screens that act under one of three account modes, each with its own username, password
 * and data-cache keys in shared preferences. On every onResume the mode is refreshed from the
 * subclass and the header is rebuilt. The header shows the booking-rules label, or the logged-in
 * username with a logout action, or a login action. Login goes through CredentialsActivity for a
 * result, logout goes through a confirmation dialog, and both outcomes are announced with a
 * permission-guarded account broadcast. Credential checks, storage and cache reads all switch on
 * the current mode, so they act on whichever mode was last set.
 */
package se.garleza.client.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import roboguice.inject.InjectView;

import se.garleza.client.AccountStatusListener;
import se.garleza.client.R;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.utils.GarlezaTools;

public abstract class AccountBaseActivity extends BaseActivity implements AccountStatusListener {

	/**
	 * Request code that matches the CredentialsActivity result in onActivityResult.
	 */
	private static final int LOGIN_REQUEST = 5;

	/**
	 * Header views are optional injections; updateHeaderAccountView does nothing when the username
	 * view or the action view is absent.
	 */
	@Nullable
	@InjectView(R.id.location)
	TextView usernameView;
	@Nullable
	@InjectView(R.id.info_wrapper)
	View infoBookingLayout;
	@Nullable
	@InjectView(R.id.info_booking)
	ImageView infoBookingView;
	@Nullable
	@InjectView(R.id.login_or_out)
	TextView accountActionView;

	/**
	 * Current mode, which selects the preference keys the credential and cache methods use; it is
	 * replaced from getScreenAccountMode on each resume.
	 */
	private AccountMode account = AccountMode.USER;

	@Override
	protected void onResume() {
		super.onResume();
		account = getScreenAccountMode();
		updateHeaderAccountView();
	}

	protected AccountMode getAccountMode() {
		return account;
	}

	protected void setAccountMode(AccountMode mode) {
		this.account = mode;
	}

	protected enum AccountMode { USER, LEADER, REFEREE }
	abstract AccountMode getScreenAccountMode();

	protected String getLoginUrl() {
		return this.getAssociationResource(BaseActivity.AssociationResources.LOGIN_URL);
	}

	protected String getRulesInfo() {
		return this.getAssociationResource(AssociationResources.BOOKING_RULES);
	}

	protected void updateHeaderAccountView() {
		if (usernameView == null || accountActionView == null) return;
		final String bookningsRules = getRulesInfo();
		// Rules text that is empty or the literal "null" hides the info icon and leaves the label
		// as it was.
		if (!TextUtils.isEmpty(bookningsRules) && !bookningsRules.equals("null")) {
			infoBookingView.setVisibility(View.VISIBLE);
			usernameView.setText("Bokningsinfo");
			infoBookingLayout.setClickable(true);
			infoBookingLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showMessage("Bokningsregler", bookningsRules);
				}
			});
		} else {
			infoBookingView.setVisibility(View.GONE);
		}
		// Runs after the rules branch, so when credentials exist the "Bokningsinfo" label is
		// replaced by the underlined username of the current mode.
		if (hasCredentials()) {
			switch (account) {
				case USER:
					usernameView.setText(Html.fromHtml("<u>" + getSharedPreferences().getString("username", null) + "</u>"));
					break;
				case LEADER:
					usernameView.setText(Html.fromHtml("<u>" + getSharedPreferences().getString("username_leader", null) + "</u>"));
					break;
				case REFEREE:
					usernameView.setText(Html.fromHtml("<u>" + getSharedPreferences().getString("username_referee", null) + "</u>"));
					break;
			}
			accountActionView.setText(getText(R.string.logout));
			accountActionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmAction("Logout", getResources().getString(R.string.confirm_logout_body), new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Only the current mode's login data is cleared; the header is then
							// redrawn and other components are told the account logged out.
							onAccountLogout(false);
							updateHeaderAccountView();
							sendBroadcast(new Intent("se.garleza.android.account").putExtra("loggedIn", false), BROADCAST_PERMISSION);
							return null;
						}
					});
				}
			});
		} else {
			accountActionView.setText(getText(R.string.login));

			accountActionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// onAccountLogin is a subclass hook that runs before the login screen opens,
					// not after a successful login.
					onAccountLogin();
					startActivityForResult(new Intent(AccountBaseActivity.this, CredentialsActivity.class), LOGIN_REQUEST);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("ViewGroupTrainingActivity.onActivityResult");
		Log.d(String.format("resultCode = %d", resultCode));

		switch (requestCode) {
			case LOGIN_REQUEST:
				switch (resultCode) {
					// Only a successful login is broadcast; cancelled or failed attempts leave the
					// state unchanged.
					case Activity.RESULT_OK:
						sendBroadcast(new Intent("se.garleza.android.account").putExtra("loggedIn", true), BROADCAST_PERMISSION);
						break;
				}

				break;
		}
	}

	/**
	 * creds holds the username at index 0 and the password at index 1. For USER the association is
	 * recorded as well, and getCredentials later compares it with the selected one. Returns the
	 * commit result, which is false if the write failed.
	 */
	protected boolean storeAccountCredentials(String[] creds, String association) {
		boolean saved = false;
		switch (account) {
			case USER:
				saved = getSharedPreferences().edit().putString("username", creds[0]).putString("password", creds[1])
						.putString("last_logged_association", association)
						.commit();
				break;
			case LEADER:
				saved = getSharedPreferences().edit().putString("username_leader", creds[0]).putString("password_leader", creds[1])
						.commit();
				break;
			case REFEREE:
				saved = getSharedPreferences().edit().putString("username_referee", creds[0]).putString("password_referee", creds[1])
						.commit();
				break;
		}
		return saved;
	}

	/**
	 * Stores the result's array as JSON text under the mode's own key, so each mode keeps a
	 * separate cache that loadAccountCache reads back, empty when nothing was stored.
	 */
	protected void storeAccountCache(GarlezaValue result) {
		switch (account) {
			case USER:
				getSharedPreferences().edit().putString("booking_cache", result.getArray().toString()).commit();
				break;
			case LEADER:
				getSharedPreferences().edit().putString("leader_cache", result.getArray().toString()).commit();
				break;
			case REFEREE:
				getSharedPreferences().edit().putString("referee_cache", result.getArray().toString()).commit();
				break;
		}
	}

	protected String loadAccountCache() {
		String data = "";
		switch (account) {
			case USER:
				data = getSharedPreferences().getString("booking_cache", "");
				break;
			case LEADER:
				data = getSharedPreferences().getString("leader_cache", "");
				break;
			case REFEREE:
				data = getSharedPreferences().getString("referee_cache", "");
				break;
		}
		return data;
	}

	@Override
	public void onAccountLogin() {}

	@Override
	public void onAccountLogout(boolean full) {
		// A full logout clears every mode through clearAllLoginSettings; otherwise only the
		// current mode is cleared.
		if (full) clearAllLoginSettings();
		else clearLoginSettings();
	}

	void clearLoginSettings() {
		switch (account) {
			case USER:
				clearUserLoginCache();
				break;
			case LEADER:
				clearLeaderLoginCache();
				break;
			case REFEREE:
				clearRefereeLoginCache();
				break;
		}
	}

	/**
	 * Returns a hash of the stored username and password for the current mode, or null when either
	 * is empty. USER credentials count only for the association they were saved under: after
	 * logging in under one association and then viewing another, this returns null and the header
	 * offers login.
	 */
	String getCredentials() {
		String credentials = null;
		String username = "";
		String password = "";

		switch (account) {
			case USER:
				if (getSelectedAssociation().equals(getSharedPreferences().getString("last_logged_association", ""))) {
					username = getSharedPreferences().getString("username", "");
					password = getSharedPreferences().getString("password", "");
				} else {
					return credentials;
				}
				break;
			case LEADER:
				username = getSharedPreferences().getString("username_leader", "");
				password = getSharedPreferences().getString("password_leader", "");
				break;
			case REFEREE:
				username = getSharedPreferences().getString("username_referee", "");
				password = getSharedPreferences().getString("password_referee", "");
				break;
		}

		if (!username.isEmpty() && !password.isEmpty()) {
			credentials = GarlezaTools.makeHash(username, password);
		}

		return credentials;
	}

	String buildCredentials(String username, String password) {
		return GarlezaTools.makeHash(username, password);
	}

	/**
	 * The answer depends on the mode and, for USER, on the selected association, so it can change
	 * between screens.
	 */
	boolean hasCredentials() {
		return getCredentials() != null;
	}

	protected String getRefereeName() {
		return getSharedPreferences().getString("username_referee", "");
	}

	protected String getRefereePass() {
		return getSharedPreferences().getString("password_referee", "");
	}

	/**
	 * Shows a cancellable yes/no dialog. Yes runs the action, printing and swallowing any
	 * exception it throws, and a null action is allowed. No and cancel do nothing.
	 */
	protected void confirmAction(String title, String msg, final Callable<Void> action) {
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme))
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (action != null)
								action.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				}).create();

		dialog.show();
	}
}
