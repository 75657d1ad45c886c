/*
 * Shows a two-tab "my page" screen: one tab holds favorites run by a MyPageFavoriteController, and
 * the other logs into the selected association's booking service and lists the user's upcoming
 * bookings. The account tab is a ViewFlipper whose child 0 is the login form and child 1 the
 * booking list. On resume, loadCachedData first fills the list from the stored account cache. Then
 * loadServerData fetches fresh bookings, stores any typed-in credentials once a fetch succeeds,
 * and rewrites the cache. handleResult turns the JSON array into sorted future TrainingEntry
 * objects, which BookingAdapter renders under sticky weekday headers. Unbooking goes through
 * CredentialsActivity for a result, then cancelBooking and a reload.
 */
package se.garleza.client.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaServiceException;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.service.helpers.TrainingEntry;
import se.garleza.client.service.helpers.TrainingEntryBuilder;
import se.garleza.client.utils.GarlezaTools;

public class MypageActivity extends AccountBaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult dispatches on them and acts
	 * only on RESULT_OK.
	 */
	public static final int ID_UNBOOK = 0;
	public static final int ID_CHANGE_USER = 1;

	@Inject
	private GarlezaService service;

	@InjectView(R.id.list)
	private StickyListHeadersListView listView;

	@InjectView(R.id.favorite_list)
	private StickyListHeadersListView favoriteListView;

	@InjectView(R.id.tagged)
	View taggedView;
	@InjectView(R.id.tagged_button)
	Button taggedButton;

	@InjectView(R.id.booked)
	ViewFlipper accountView;
	@InjectView(R.id.booked_button)
	Button accountButton;

	@InjectView(R.id.footer)
	private View footerView;

	@InjectView(R.id.done_edit)
	private Button editView;

	@InjectView(R.id.empty_list)
	private TextView noDataText;

	@InjectView(R.id.username)
	private EditText usernameText;

	@InjectView(R.id.password)
	private EditText passwordText;

	@InjectView(R.id.confirm)
	private Button loginButton;

	@InjectView(R.id.rules_info)
	private ImageButton rulesInfo;

	@InjectView(R.id.login_mode_text)
	private TextView loginModeText;
	
	@InjectView(R.id.login_web_url)
	private TextView loginWebLink;

	@Inject
	private Context context;

	/**
	 * Reads the entries field of the enclosing activity directly, so notifyDataSetChanged must
	 * follow any change to that list.
	 */
	private BookingAdapter adapter;

	@Inject
	private Injector injector;
	private MyPageFavoriteController favoriteController;

	/**
	 * Holds only bookings that have not yet ended, sorted by start date; handleResult clears and
	 * refills it on every cached or server result.
	 */
	private ArrayList<TrainingEntry> entries = Lists.newArrayList();

	/**
	 * True while the favorites tab is shown; it decides whether the calendar menu option appears
	 * and whether onResume fetches bookings.
	 */
	private boolean taggedShown = false;
	/**
	 * True while no booking data has been shown yet, so the next server fetch opens a progress
	 * dialog. It is cleared once cached or server data is displayed, and set again on logout or
	 * when credentials are missing.
	 */
	private boolean showLoadingDialog = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MypageActivity.onCreate");

		setContentView(R.layout.mypage);
		setSelectedTab(TabId.MYPAGE);

		taggedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTagged();
			}
		});

		accountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBooked();
			}
		});

		adapter = new BookingAdapter();
		// The header row is added with selectable set to false, so it cannot be clicked.
		listView.addHeaderView(new View(this), null, false);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.setDrawingListUnderStickyHeader(true);

		favoriteController = new MyPageFavoriteController(this, favoriteListView);
		// Members must be injected before initialize, because the controller's injected fields are
		// filled only by this call.
		injector.injectMembers(favoriteController);
		favoriteController.initialize();

		// The favorites tab is the starting tab when the selected association has no booking
		// support.
		if (!hasAssociationBooking()) {
			showTagged();
		} else {
			showBooked();
		}
		
		// Installs the login button listener and makes sure the flipper starts on the login form;
		// loadCachedData in onResume flips to the booking list if a cache exists.
		moveToAccountLoginView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		favoriteController.refresh();

		// Cached data is shown first so the list appears at once; the server refresh below runs
		// only when the account tab is the visible one.
		loadCachedData();
		updateView();

		if (!taggedShown) {
			loadServerData(null);

			if (!hasAssociationBooking()) {
				// INVISIBLE hides the account view but keeps its layout space, unlike the GONE
				// used when switching tabs.
				accountView.setVisibility(View.INVISIBLE);
			} else {
				accountView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	AccountMode getScreenAccountMode() {
		return AccountMode.USER;
	}

	void updateView() {
		accountButton.setText(getString(R.string.user_account));

		loginModeText.setText(getSelectedAssociation() + " Login");
		
		final String loginUrl = getLoginUrl();
		// The link is hidden both for an empty URL and for the literal text "null".
		if(TextUtils.isEmpty(loginUrl) || loginUrl.equals("null")) {
			loginWebLink.setVisibility(View.GONE);
		} else {
			loginWebLink.setVisibility(View.VISIBLE);
			loginWebLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					   i.setAction(Intent.ACTION_VIEW);
					   i.addCategory(Intent.CATEGORY_BROWSABLE);
					   i.setData(Uri.parse(loginUrl));
					   startActivity(i);
				}
			});
		}
		final String infoKonto = getResources().getString(R.string.login_info);
		
		// The listener is reinstalled on every call, so it always shows the current text.
		rulesInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessage("Loggningsinfo", infoKonto);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.schedule_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.calendar_option);
		// The option shows only on the favorites tab with at least one favorite. On Honeycomb and
		// later, showTagged and showBooked call invalidateOptionsMenu so this check runs again
		// after a tab switch.
		if (taggedShown && !favoriteController.isFavoriteEmpty()) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.calendar_option:
			// Entering edit mode hides the footer, shows the done button and clears the selection.
			// The done button's listener, set in showTagged, reverses these steps; a second tap
			// while already editing does nothing.
			if (!favoriteController.getEditMode()) {
				footerView.setVisibility(View.GONE);
				editView.setVisibility(View.VISIBLE);
				favoriteController.setEditMode(true);
				favoriteController.resetSelectionList();
				favoriteController.updateAdapter();
			}

			break;
		}

		return true;
	}

	@SuppressWarnings("unused")
	private void setupRelease1() {
		taggedButton.setVisibility(View.GONE);
		showBooked();
	}

	private void loadCachedData() {
		// Without stored credentials the login form is shown. With an empty cache, the flag stays
		// set so the server fetch shows progress. With a non-empty cache, the list is shown at
		// once and the dialog is suppressed.
		if (!hasCredentials()) {
			showLoadingDialog = true;
			moveToAccountLoginView();
		} else {

			String data = loadAccountCache();
			if (data.isEmpty()) {
				showLoadingDialog = true;
			} else {
				showLoadingDialog = false;
				dismissProgressDialog();
				moveToAccountDetailView();

				try {
					final JSONArray array = new JSONArray(data);
					handleResult(array);
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * A null argument means the stored credentials are used; otherwise the array holds the typed
	 * username at index 0 and password at index 1. Nothing happens unless the association supports
	 * booking and some credentials are available.
	 */
	private void loadServerData(final String[] inputCredentials) {
		Log.i("MypageActivity.loadData");

		if (hasAssociationBooking() && (inputCredentials != null || hasCredentials())) {
			if (showLoadingDialog) {
				showLoadingProgressDialog();
			}

			String s = null;
			if (inputCredentials == null) {
				s = getCredentials();
			} else {
				s = buildCredentials(inputCredentials[0], inputCredentials[1]);
			}

			service.getBookings(getSelectedAssociation(), s)
					.onError(new Call<Throwable>() {
						@Override
						public void call(Throwable result) {
							showgetBookingError(result);
						}
					}).onResult(new Call<GarlezaValue>() {
				public void call(GarlezaValue result) {
					// Typed credentials are saved only here, after the service accepts them, so a
					// failed login stores nothing.
					if (inputCredentials != null) {
						storeAccountCredentials(inputCredentials, getSelectedAssociation());
					}
					dismissProgressDialog();
					moveToAccountDetailView();

					result.requireArray();
					showLoadingDialog = false;
					handleResult(result.getArray());
					storeAccountCache(result);
				}
			});
		} 
	}

	private void moveToAccountLoginView() {
		// The flipper steps back and the fields are cleared only when it is not already on the
		// login form. Repeated calls therefore leave typed text alone.
		if (accountView.getCurrentView() != accountView.getChildAt(0)) {
			accountView.showPrevious();
			usernameText.setText("");
			passwordText.setText("");
		}
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    // The keyboard is hidden before validation, so error dialogs are not covered by
			    // it.
			    imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);
				
				if (!hasSelectedAssociation()) {
					showErrorMessage(getString(R.string.need_to_select_association));
				} else {
					onAccountLogin();
				}
			}
		});
	}

	private void moveToAccountDetailView() {
		// The account header is updated before the flip, so the list view shows current account
		// details when it appears.
		updateHeaderAccountView();
		if (accountView.getCurrentView() != accountView.getChildAt(1)) {
			accountView.showNext();
		}
	}

	/**
	 * Each object must carry every field read with getString; an object that lacks one is logged
	 * and skipped while the rest are still processed. waitingListPosition is optional, and
	 * optString gives an empty string when it is absent, which the adapter treats as not queued.
	 */
	private void handleResult(final JSONArray result) {
		entries.clear();
		for (int i = 0; i < result.length(); i++) {
			try {
				final JSONObject obj = result.getJSONObject(i);

				final TrainingEntry entry = new TrainingEntryBuilder()
						.setName(obj.getString("activityName"))
						.setId(obj.getString("bookingId"))
						.setStart(obj.getString("start"))
						.setEnd(obj.getString("end"))
						.setFacilityName(obj.getString("facilityName"))
						.setFacilityInfo(obj.getString("facilityInfo"))
						.setWeekDay(obj.getString("weekDay"))
						.setInstructor(obj.getString("instructor"))
						.setWaitingPosition(
								obj.optString("waitingListPosition"))
						.build(this);
				// The filter compares the end time, not the start, so a booking already under way
				// stays listed. For example, a class ending at 10:00 is kept at 9:30 and dropped
				// at 10:30.
				if (isInFuture(entry)) {
					entries.add(entry);
				}
			} catch (JSONException e) {
				Log.e(this, "error", e);
			}
		}

		// Ascending start order also keeps same-day entries next to each other, which the sticky
		// headers rely on to group them under one weekday.
		Collections.sort(entries, new Comparator<TrainingEntry>() {
			public int compare(final TrainingEntry object1, final TrainingEntry object2) {
				return object1.getStartDate().compareTo(object2.getStartDate());
			}
		});

		// The text view is always visible: it holds either the no-bookings message or the
		// "Bokningar:" heading above the list.
		if (entries.isEmpty()) {
			noDataText.setVisibility(View.VISIBLE);
			noDataText.setTextColor(Color.parseColor("#0A6430"));
			noDataText.setText(getText(R.string.no_booking_user));
			noDataText.setTextSize(13);
			noDataText.setSelected(false);
		} else {
			noDataText.setVisibility(View.VISIBLE);
			noDataText.setTextColor(Color.parseColor("#0A6430"));
			noDataText.setText("Bokningar:");
			noDataText.setTextSize(14);
			noDataText.setSelected(true);
		}

		adapter.notifyDataSetChanged();
	}

	private void showgetBookingError(Throwable result) {
		if (result instanceof GarlezaServiceException) {
			GarlezaServiceException ex = (GarlezaServiceException) result;
			// A 401 uses the overload that takes a callback, here a no-op, while every other error
			// uses the plain overload below.
			if (ex.getCode() == 401) {
				showGenericErrorMessage(result, new Runnable() {
					@Override
					public void run() {
					}
				});
				return;
			}
		}

		showGenericErrorMessage(result);
	}

	private boolean isInFuture(final TrainingEntry entry) {
		final Date now = new Date();
		return entry.getEndDate().after(now);
	}

	private void handleLoginUser() {
		// Both values are trimmed, so input made only of spaces counts as empty and is rejected.
		final String username = usernameText.getText().toString().trim();
		final String password = passwordText.getText().toString().trim();

		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			showErrorMessage(
					getString(R.string.invalid_username_or_password),
					new Runnable() {
						@Override
						public void run() {
						}
					});
		} else if (!hasAssociationBooking()) {
			showErrorMessage(getString(R.string.association_no_booking), null);
		} else {
			// A progress dialog opens before the fetch, whatever the state of showLoadingDialog.
			showLoadingProgressDialog(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
				}
			});

			loadServerData(new String[] { username, password });
		}
	}

	private void startChangeUser() {
		Intent intent = new Intent(this, CredentialsActivity.class);
		startActivityForResult(intent, ID_CHANGE_USER);
	}

	@SuppressLint("NewApi")
	private void showTagged() {
		// Switching tabs sets this flag, refreshes the menu, swaps the tab styling and hides the
		// account view. It also wires the done button that leaves favorite edit mode and hides the
		// keyboard.
		taggedShown = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}

		taggedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected));
		accountButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.tabs_bg_selector));
		taggedView.setVisibility(View.VISIBLE);
		accountView.setVisibility(View.GONE);
		taggedButton.setTextColor(Color.WHITE);
		accountButton.setTextColor(Color.GRAY);

		editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				footerView.setVisibility(View.VISIBLE);
				editView.setVisibility(View.GONE);
				favoriteController.setEditMode(false);
				favoriteController.updateAdapter();
			}
		});
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(taggedView.getWindowToken(), 0);
	}

	@SuppressLint("NewApi")
	private void showBooked() {
		taggedShown = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}

		// Bookings are fetched each time this tab is chosen, and also once from onCreate when
		// booking support exists. Edit mode on the favorites list is then turned off, so the
		// favorites tab opens in normal mode next time.
		loadServerData(null);

		accountButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected));
		taggedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.tabs_bg_selector));
		accountView.setVisibility(View.VISIBLE);
		taggedView.setVisibility(View.GONE);
		taggedButton.setTextColor(Color.GRAY);
		accountButton.setTextColor(Color.WHITE);

		footerView.setVisibility(View.VISIBLE);
		editView.setVisibility(View.GONE);
		favoriteController.setEditMode(false);
		favoriteController.updateAdapter();

		// As in onResume, an association without booking support leaves the account area hidden
		// but keeping its space.
		if (!hasAssociationBooking()) {
			accountView.setVisibility(View.INVISIBLE);
		} else {
			accountView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(android.view.View view) {
		Log.i("MypageActivity.onClick");

		// Only the unbook buttons register this listener, in getView, and each carries its row's
		// TrainingEntry as its tag. A null tag fails the precondition check.
		final TrainingEntry entry = (TrainingEntry) view.getTag();
		Log.d(String.format("entry = %s", entry));
		Preconditions.checkNotNull(entry, "Buttons tag is null");

		// The id is read before the confirmation dialog, so the callback uses the booking that was
		// tapped even if the row is later rebound.
		final String id = entry.getId();
		confirmAction(entry.getName(), getText(R.string.confirm_unbooking_body).toString(),
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						startUnbooking(id);
						return null;
					}
				});
	}

	private void startUnbooking(final String id) {
		Intent intent = new Intent(this, CredentialsActivity.class);
		// The booking id travels as the "id" extra; unbookActivity reads it back from the result
		// data.
		intent.putExtra("id", id);
		startActivityForResult(intent, ID_UNBOOK);
	}

	/**
	 * Both the row and header views reuse their child lookups through holder objects stored as
	 * view tags.
	 */
	private class BookingAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		final LayoutInflater inflater = LayoutInflater.from(context);

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderHolder holder;
			if (convertView == null) {
				holder = new HeaderHolder();
				convertView = inflater.inflate(R.layout.basic_stickyheader, parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}

			if (!entries.isEmpty()) {
				holder.text.setVisibility(View.VISIBLE);
				final TrainingEntry entry = entries.get(position);
				holder.text.setText(entry.getWeekday());
			} else {
				holder.text.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Entries on the same date share an id and so share one sticky header; an empty list
			// yields 0.
			return entries.isEmpty() ? 0 : entries.get(position).getDateAsId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View returnView = convertView;
			ViewHolder holder;
			if (returnView == null) {
				holder = new ViewHolder();
				returnView = inflater.inflate(R.layout.bookings_row, parent, false);
				holder.header = (TextView) returnView.findViewById(R.id.header);
				holder.facility = (TextView) returnView.findViewById(R.id.facility);
				holder.leader = (TextView) returnView.findViewById(R.id.leader);
				holder.other = (TextView) returnView.findViewById(R.id.other);
				holder.calendar = (ImageButton) returnView.findViewById(R.id.calendar_bookings);
				holder.unBookingButton = (Button) returnView.findViewById(R.id.unbook);
				// The click listener is set only when a row is first inflated; on reuse only the
				// button's tag changes.
				holder.unBookingButton.setOnClickListener(MypageActivity.this);
				returnView.setTag(holder);
			} else {
				holder = (ViewHolder) returnView.getTag();
			}

			if (!entries.isEmpty()) {
				final TrainingEntry entry = entries.get(position);
				// Non-breaking spaces around the en dash keep the start and end times on one line
				// with the dash between them.
				holder.header.setText(String.format("%s %s\u00a0\u2013\u00a0%s", entry.getName(),
						entry.getStartHourMinStr(), entry.getEndHourMinStr()));
				holder.header.setSelected(true);
				holder.facility.setText(entry.getFacilitySpan());

				final CharSequence leaderText = entry.getLeaderSpan();
				// The leader line is hidden when the text is empty or equals the placeholder
				// "Ledare: -".
				if (TextUtils.isEmpty(leaderText) || leaderText.equals("Ledare: -")) {
					holder.leader.setVisibility(View.GONE);
				} else {
					holder.leader.setVisibility(View.VISIBLE);
					holder.leader.setText(leaderText);
				}

				holder.unBookingButton.setTag(entry);

				// A waiting-list position takes precedence over the info text, so a queued booking
				// shows its queue place and not its info.
				if (!TextUtils.isEmpty(entry.getWaitingPosition())) {
					holder.other.setVisibility(View.VISIBLE);
					holder.other.setText("Reservebokat: Plats i k\u00f6n " + entry.getWaitingPosition());
				} else if (entry.getInfo() != null && !entry.getInfo().trim().isEmpty()) {
					holder.other.setVisibility(View.VISIBLE);
					holder.other.setText(entry.getOtherSpan());
				} else {
					holder.other.setVisibility(View.GONE);
				}

				holder.calendar.setClickable(true);
				// A new listener is made on each bind so it captures this row's entry, not the
				// entry the recycled row first showed.
				holder.calendar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent addToCalendar = GarlezaTools.openInCalendarView(entry,
								getSelectedAssociation());
						startActivity(addToCalendar);
					}
				});
			}

			return returnView;

		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row positions serve as ids, so ids are not stable across reloads.
			return position;
		}

		@Override
		public int getCount() {
			return entries.size();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The dialog is dismissed for every result, including cancelled ones, which otherwise
		// trigger nothing.
		dismissProgressDialog();

		Log.i("MypageActivity.onActivityResult");
		Log.d("requestCode = " + requestCode);
		Log.d("resultCode = " + resultCode);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ID_CHANGE_USER:
				handleChangeUser();
				break;
			case ID_UNBOOK:
				unbookActivity(data);
				break;
			}
		}
	}

	private void handleChangeUser() {
		// The login screen may return OK without storing credentials. In that case the error's
		// callback reopens the login screen.
		if (!hasCredentials()) {
			showErrorMessage(getString(R.string.invalid_username_or_password), new Runnable() {
				@Override
				public void run() {
					startChangeUser();
				}
			});
		} else {
			showLoadingProgressDialog(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
				}
			});

			loadServerData(null);
		}
	}

	private void unbookActivity(Intent data) {
		// The cancel request uses the stored credentials. On success the bookings are fetched
		// again, so the removed booking disappears from the list.
		final String bookingId = data.getStringExtra("id");
		Log.d("bookingId = " + bookingId);

		showLoadingProgressDialog();
		service.cancelBooking(getSelectedAssociation(), getCredentials(), bookingId)
				.onError(new Call<Throwable>() {
					public void call(Throwable result) {
						showUnbookingError(result, bookingId);
					}
				}).onResult(new Call<GarlezaValue>() {
			public void call(GarlezaValue result) {
				loadServerData(null);
			}
		});
	}

	private void showUnbookingError(Throwable result, final String id) {
		if (result instanceof GarlezaServiceException) {
			GarlezaServiceException ex = (GarlezaServiceException) result;
			// On 401, dismissing the error drops the rejected login and starts the unbooking flow
			// again for the same id through CredentialsActivity, which then asks for a new login.
			if (ex.getCode() == 401) {
				showGenericErrorMessage(result, new Runnable() {
					@Override
					public void run() {
						onAccountLogout(false);
						startUnbooking(id);
					}
				});
				return;
			}
		}

		showGenericErrorMessage(result);
	}

	@Override
	public void onAccountLogin() {
		super.onAccountLogin();
		handleLoginUser();
	}

	@Override
	public void onAccountLogout(boolean allModes) {
		super.onAccountLogout(allModes);
		// The flag is reset so the next login's fetch shows a progress dialog before the list
		// appears.
		showLoadingDialog = true;
		moveToAccountLoginView();
	}

	/**
	 * Caches one booking row's child views so getView avoids repeated findViewById calls; toString
	 * exists only for log output.
	 */
	private static class ViewHolder {
		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("header", header).add("facility", facility)
					.add("leader", leader).add("other", other).add("bookingButton", unBookingButton)
					.toString();
		}

		private TextView header = null;
		private TextView facility = null;
		private TextView leader = null;
		private TextView other = null;
		private ImageButton calendar = null;
		private Button unBookingButton = null;
	}

	/**
	 * Caches a sticky header's text view for reuse across header bindings.
	 */
	private static class HeaderHolder {
		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("text", text).toString();
		}

		private TextView text = null;
	}
}
