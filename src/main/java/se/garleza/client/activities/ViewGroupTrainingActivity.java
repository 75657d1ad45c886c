/*
 * Shows the upcoming group training sessions of one association and group training, and lets the
 * user book or cancel them. onCreate reads the two ids from the intent, fills the list from the
 * persistent cache, then asks the service for fresh sessions. handlerResult parses each JSON
 * object into a TrainingEntry and keeps only those not yet ended in latestSyncEntries. updateView
 * then copies that list into entries, which TrainingAdapter reads. Row buttons reach onClick,
 * which leads through confirmation dialogs to bookActivity or startUnbooking; after either
 * succeeds, and on the account broadcast received between onStart and onStop, the sessions are
 * reloaded without touching the cache.
 */
package se.garleza.client.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.google_analytics.KPGoogleAnalyticsConstant;
import se.garleza.client.google_analytics.KPGoogleAnalyticsManager;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaServiceException;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.service.helpers.GarlezaPromise;
import se.garleza.client.service.helpers.TrainingEntry;
import se.garleza.client.service.helpers.TrainingEntryBuilder;
import se.garleza.client.utils.GenericCache;

public class ViewGroupTrainingActivity extends AccountBaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Request code for CredentialsActivity started by startBooking; onActivityResult continues to
     * confirmBooking only for this code with RESULT_OK, taking the entry back from the
     * "trainingentry" extra.
     */
    private static final int BOOK_REQUEST = 44;

    @Inject
    private GarlezaService service;
    @Inject
    private GenericCache cache;
    @Inject
    private Context context;

    /**
     * Rows the adapter displays; they are replaced only inside the task that updateView posts to
     * the list, never directly by handlerResult.
     */
    private ArrayList<TrainingEntry> entries = Lists.newArrayList();
    /**
     * Set from the "association" intent extra in onCreate and used in the cache key and the
     * sessions request.
     */
    @Nonnull
    private String selectedAssociation = "";
    @Nonnull
    private String selectedGroupTrainingId = "";
    @InjectView(R.id.list)
    private StickyListHeadersListView listView;
    private TrainingAdapter adapter = null;
    /**
     * Set by handlerResult when new results arrive during a scroll; the scroll listener runs
     * updateView on reaching idle, and updateView clears it.
     */
    private boolean updateUiFlag = false;
    /**
     * True in any non-idle scroll state; handlerResult checks it to decide whether the refresh
     * must wait.
     */
    private boolean onScrollFlag = false;
    @InjectView(R.id.location)
    private TextView locationText;
    /**
     * Latest parsed sessions from cache or server; null until the first handlerResult, which
     * replaces it with a new list on every call.
     */
    private ArrayList<TrainingEntry> latestSyncEntries;

    @InjectView(R.id.layout_log_info)
    View accountBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ViewGroupTrainingActivity.onCreate");
        setContentView(R.layout.view_group_training);
        setSelectedTab(TabId.HOME);

        adapter = new TrainingAdapter();
        listView.setOnItemClickListener(this);
        // The header row is added before setAdapter, and passing false for isSelectable keeps it
        // from taking clicks.
        listView.addHeaderView(getLayoutInflater().inflate(R.layout.traininglist_header, null), null, false);
        listView.setAdapter(adapter);
        listView.setDrawingListUnderStickyHeader(true);

        selectedAssociation = getIntent().getStringExtra("association");
        selectedGroupTrainingId = getIntent().getStringExtra("id");
        Log.d(String.format("selectedAssociation = %s", selectedAssociation));
        Log.d(String.format("selectedGroupTrainingId = %s", selectedGroupTrainingId));
        locationText.setText("");
        // For association "abc" and id "7" the key is "vg:abc:7", so each group training has its
        // own cache entry.
        String cacheKey = String.format("vg:%s:%s", selectedAssociation, selectedGroupTrainingId);
        Optional<GarlezaValue> cacheData = cache.getPersistent(cacheKey);

        // Cached data fills the list before the network request, so the spinner below is shown
        // only when nothing was cached. The list takes the cached sessions in a posted task, so
        // the check reads the parsed sessions.
        if (cacheData.isPresent()) {
            // Passing false means an empty cached schedule neither shows the empty-schedule
            // message nor closes the screen, and updateView posts the copy with no delay.
            handlerResult(cacheData.get().requireArray().getArray(), false);
        }
        if (latestSyncEntries == null || latestSyncEntries.isEmpty()) {
            showLoadingProgressDialog(defaultFinishOnCancelHandler());
        }
        // Always called, even after a cache hit, so cached rows are replaced by fresh data and the
        // cache entry under the same key is rewritten.
        loadServerData(cacheKey);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Apply an update deferred while scrolling once the list comes to rest
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (updateUiFlag) {
                        updateView(true);
                    }
                    onScrollFlag = false;
                } else {
                    onScrollFlag = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The account bar is shown only when hasAssociationBooking returns true.
        if (hasAssociationBooking()) {
            accountBarView.setVisibility(View.VISIBLE);
        } else {
            accountBarView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a login made on another screen updates the account action
        // view when this one returns; INVISIBLE keeps its space in the layout.
        if (hasCredentials()) {
            accountActionView.setVisibility(View.INVISIBLE);
        } else {
            accountActionView.setVisibility(View.VISIBLE);
        }
    }

    private void loadServerData(String cacheKey) {
        GarlezaPromise request;
        // Without credentials the same request is sent with null credentials.
        if (hasCredentials()) {
            request = service
                    .getTrainingSessions(selectedAssociation, selectedGroupTrainingId, getCredentials());
        } else {
            request = service.getTrainingSessions(selectedAssociation, selectedGroupTrainingId, null);
        }
        // On failure the screen closes after the error message only if no rows are shown yet, so a
        // failed refresh keeps cached or earlier rows on screen.
        request.onError(new Call<Throwable>() {

            @Override
            public void call(Throwable result) {
                dismissProgressDialog();
                showErrorMessage(new Runnable() {

                    @Override
                    public void run() {
                        if (entries.isEmpty()) {
                            finish();
                        }
                    }
                });
            }
        }).onResult(new Call<GarlezaValue>() {

            @Override
            public void call(GarlezaValue result) {
                dismissProgressDialog();
                result.requireArray();
                handlerResult(result.getArray(), true);
                // The cache is written only after handlerResult has parsed the array; reloads pass
                // a null key, which TextUtils.isEmpty treats as empty, so they leave the cache
                // unchanged.
                if (!TextUtils.isEmpty(cacheKey)) {
                    cache.putPersistent(cacheKey, result);
                }
            }
        });
    }

    @Override
    AccountMode getScreenAccountMode() {
        return AccountMode.USER;
    }

    /**
     * Registered with BROADCAST_PERMISSION in onStart and unregistered in onStop, so account
     * events reload the sessions only while the screen is started.
     */
    BroadcastReceiver accountEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadServerData(null);
        }
    };

    /**
     * Clears updateUiFlag, shows the spinner on the UI thread unless one is already shown, then
     * posts the copy of latestSyncEntries into entries; the copy reads the list when the task
     * runs, so a result parsed in between is the one displayed. Nothing happens while finishing,
     * and an AndroidRuntimeException is only printed.
     */
    private synchronized void updateView(final boolean updateFromServer) {
        try {
            updateUiFlag = false;
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!isProgressDialogShown()) {
                            showLoadingProgressDialog();
                        }
                    }
                });
                // Server data waits 300 ms before the swap, cached data is applied at once;
                // posting on the list view runs the swap and notifyDataSetChanged on the UI
                // thread.
                listView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        entries.clear();
                        entries.addAll(latestSyncEntries);
                        adapter.notifyDataSetChanged();
                        dismissProgressDialog();
                    }
                }, updateFromServer ? 300 : 0);
            }
        } catch (AndroidRuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: three objects, one ended yesterday, one lacking "facilityName", one tomorrow; the
     * missing key makes getString throw JSONException, which is logged and that object skipped, so
     * only the third entry is kept. The three optString fields give an empty string when absent
     * instead of throwing.
     */
    private void handlerResult(JSONArray result, final boolean showError) {
        Log.i("ViewGroupTrainingActivity.handlerResult");
        Log.d(String.format("result = %s", result));
        latestSyncEntries = Lists.newArrayList();

        for (int i = 0; i < result.length(); i++) {
            try {
                JSONObject obj = result.getJSONObject(i);
                TrainingEntry entry = new TrainingEntryBuilder().setId(obj.getString("id"))
                        .setOptionalId(obj.optString("bookingid"))
                        .setFacilityName(obj.getString("facilityName"))
                        .setFacilityInfo(obj.getString("facilityInfo"))
                        .setInstructor(obj.getString("instructor")).setInfo(obj.getString("info"))
                        .setStart(obj.getString("start")).setEnd(obj.getString("end"))
                        .setName(obj.getString("name"))
                        .setBookingInfo(obj.getString("bookingInfo"))
                        .setBookingStatus(obj.getString("bookingStatus"))
                        .setWeekDay(obj.getString("weekDay"))
                        .setWaitingPosition(obj.optString("waitingListPosition"))
                        .setWaitingLength(obj.optString("waitingListSize")).build(this);
                if (isInFuture(entry)) {
                    latestSyncEntries.add(entry);
                }
            } catch (JSONException e) {
                Log.e(this, "error", e);
            }
        }
        // Only a server result with no future sessions shows the empty-schedule message and closes
        // the screen; an empty cache result falls through and displays an empty list.
        if (latestSyncEntries.isEmpty() && showError) {
            showErrorMessage(getString(R.string.empty_schedule), new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            // A refresh during scrolling is deferred rather than swapping rows under the user's
            // finger.
            if (onScrollFlag) {
                updateUiFlag = true;
            } else {
                updateView(showError);
            }
        }
    }

    /**
     * The end time is compared, not the start, so a session that has begun but not finished stays
     * listed: an 18:00–19:00 session is still shown at 18:30.
     */
    private boolean isInFuture(TrainingEntry entry) {
        Date now = new Date();
        return entry.getEndDate().after(now);
    }

    @Override
    public void onClick(View v) {
        Log.i("ViewGroupTrainingActivity.onClick");
        // getView sets this tag on every bind, so a recycled button always refers to the entry of
        // the row it currently shows.
        final TrainingEntry entry = (TrainingEntry) v.getTag();
        Log.d(String.format("entry = %s", entry));
        Preconditions.checkNotNull(entry, "Buttons tag is null");
        String status = entry.getBookingStatus();
        String name = entry.getName();
        // Statuses are matched case-insensitively; any other status does nothing, and getView
        // hides the button for those rows.
        if (status.equalsIgnoreCase("bookable") || status.equalsIgnoreCase("reservebookable")) {
            startBooking(entry);
        } else if (status.equalsIgnoreCase("booked") || status.equalsIgnoreCase("reservebooked")) {
            // Cancelling always asks first, with the session name as the dialog title.
            confirmAction(name, getText(R.string.confirm_unbooking_body).toString(), new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    startUnbooking(entry, v);
                    return null;
                }
            });
        }
    }

    /**
     * With credentials the booking goes straight to confirmation after an analytics event; without
     * them the prepared intent opens CredentialsActivity, which must return the entry in the same
     * extra for onActivityResult to continue.
     */
    private void startBooking(TrainingEntry entry) {
        Intent intent = new Intent(this, CredentialsActivity.class);
        intent.putExtra("trainingentry", entry);
        if (hasCredentials()) {
            KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_GROUP_TRAINING, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_GROUP_BOOK);
            confirmBooking(entry);
        } else {
            startActivityForResult(intent, BOOK_REQUEST);
        }
    }

    private void startUnbooking(final TrainingEntry entry, final View button) {
        // The id comes from the "bookingid" field read with optString in handlerResult.
        String bookingId = entry.getOptionalId();
        Log.d("bookingId = " + bookingId);
        showLoadingProgressDialog();
        service.cancelBooking(getSelectedAssociation(), getCredentials(), bookingId)
                .onError(new Call<Throwable>() {

                    @Override
                    public void call(Throwable result) {
                        dismissProgressDialog();
                        showGenericErrorMessage(result);
                    }
                }).onResult(new Call<GarlezaValue>() {

                    @Override
                    public void call(GarlezaValue result) {
                        KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_GROUP_TRAINING, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_GROUP_CANCEL);
                        dismissProgressDialog();
                        // Reload passes a null key, so the cache is not rewritten after a
                        // cancellation.
                        loadServerData(null);
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i("ViewGroupTrainingActivity.onItemClick");
        Log.d(String.format("position = %d", position));
        Log.d(String.format("id = %d", id));

        TrainingEntry entry = entries.get((int) id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("ViewGroupTrainingActivity.onActivityResult");
        Log.d(String.format("resultCode = %d", resultCode));

        // Any other result, such as a cancelled login, leaves the screen unchanged.
        if (requestCode == BOOK_REQUEST && resultCode == RESULT_OK) {
            confirmBooking((TrainingEntry) data.getSerializableExtra("trainingentry"));
        }
    }

    /**
     * Association and credentials are read when the dialog opens and captured for bookActivity, so
     * the booking uses these values even if they change before the user confirms.
     */
    private void confirmBooking(final TrainingEntry entry) {
        final String association = getSelectedAssociation();
        final String credentials = getCredentials();
        Log.d(String.format("id = %s", entry.getId()));
        Log.d(String.format("association = %s", association));
        Log.d("credentials = <...>");
        // The dialog title joins the session name, a line break, the weekday and the start time.
        confirmAction(
                entry.getName() + "\n" + entry.getWeekday() + " " + entry.getStartHourMinStr(),
                getText(R.string.confirm_booking_body).toString(), new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        bookActivity(association, credentials, entry);
                        return null;
                    }
                });
    }

    /**
     * The reserve flag sent to addBooking is true only for status "reservebookable"; success and
     * failure are handled by the two callback factories below.
     */
    private void bookActivity(final String association, final String credentials, final TrainingEntry entry) {
        Log.i("ViewGroupTrainingActivity.bookActivity");
        Log.d(String.format("association = %s", association));
        Log.d(String.format("id = %s", entry.getId()));
        showProgressDialog("Booking");
        boolean reserveBookable = entry.getBookingStatus().equalsIgnoreCase("reservebookable");
        service.addBooking(association, credentials, reserveBookable, entry.getId()).onError(getHandleErrorCallback(entry))
                .onResult(getHandleResultCallback());
    }

    private Call<GarlezaValue> getHandleResultCallback() {
        return new Call<GarlezaValue>() {

            // Shows the response's "message" field, empty if absent, in a dialog titled "Boka";
            // the callable given to showMessage reloads the sessions without writing the cache.
            @Override
            public void call(final GarlezaValue result) {
                Log.i("ViewGroupTrainingActivity.bookActivity.onResult.call");
                dismissProgressDialog();
                result.requireObject();
                JSONObject obj = result.getObject();
                Log.d(String.format("obj = %s", obj));
                String message = obj.optString("message");
                showMessage("Boka", message, new Callable<Object>() {

                    @Override
                    public Object call() throws Exception {
                        loadServerData(null);
                        return null;
                    }
                });
            }
        };
    }

    /**
     * Takes the entry so the retry in showBookingError can start the booking again for the same
     * session.
     */
    private Call<Throwable> getHandleErrorCallback(final TrainingEntry entry) {
        return new Call<Throwable>() {

            @Override
            public void call(Throwable result) {
                dismissProgressDialog();
                showBookingError(result, entry);
            }
        };
    }

    private void showBookingError(final Throwable result, final TrainingEntry entry) {
        // Only a GarlezaServiceException with code 401 gets a retry: its error dialog runs
        // startBooking again for the same entry. Every other failure shows the plain error
        // message.
        if (result instanceof GarlezaServiceException) {
            GarlezaServiceException ex = (GarlezaServiceException) result;
            if (ex.getCode() == 401) {
                showGenericErrorMessage(result, new Runnable() {

                    @Override
                    public void run() {
                        startBooking(entry);
                    }
                });
                return;
            }
        }
        showGenericErrorMessage(result);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("service", service).add("cache", cache)
                .add("selectedAssociation", selectedAssociation).toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver only gets the "se.garleza.android.account" action from senders holding
        // BROADCAST_PERMISSION.
        registerReceiver(accountEvent, new IntentFilter("se.garleza.android.account"), BROADCAST_PERMISSION, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(accountEvent);
    }

    /**
     * Keeps a row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private static class ViewHolder {

        private TextView header = null;
        private TextView facility = null;
        private TextView leader = null;
        private TextView other = null;
        private TextView bookingInfo = null;
        private Button bookingButton = null;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("header", header).add("facility", facility)
                    .add("leader", leader).add("other", other).add("bookingInfo", bookingInfo)
                    .add("bookingButton", bookingButton).toString();
        }
    }

    private static class HeaderHolder {

        private TextView text = null;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("text", text).toString();
        }
    }

    /**
     * Reads entries directly, so it must only change together with notifyDataSetChanged, as
     * updateView does. Rows with the same getDateAsId share one sticky header showing the weekday.
     */
    private class TrainingAdapter extends BaseAdapter implements StickyListHeadersAdapter {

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
            // The empty check keeps header and row binding from indexing into an empty list.
            if (!entries.isEmpty()) {
                convertView.setVisibility(View.VISIBLE);
                TrainingEntry entry = entries.get(position);
                holder.text.setText(entry.getWeekday());
            } else {
                convertView.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Consecutive rows with equal ids fall under one header; 0 is returned when there are
            // no entries.
            return entries.isEmpty() ? 0 : entries.get(position).getDateAsId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View returnView = convertView;
            ViewHolder holder;
            if (returnView == null) {
                holder = new ViewHolder();
                returnView = inflater.inflate(R.layout.traininglist_row, parent, false);
                holder.header = (TextView) returnView.findViewById(R.id.header);
                holder.facility = (TextView) returnView.findViewById(R.id.facility);
                holder.leader = (TextView) returnView.findViewById(R.id.leader);
                holder.other = (TextView) returnView.findViewById(R.id.other);
                holder.bookingInfo = (TextView) returnView.findViewById(R.id.booking_info);
                holder.bookingButton = (Button) returnView.findViewById(R.id.booking);
                // The click listener is set once per inflated row; only the tag changes on later
                // binds.
                holder.bookingButton.setOnClickListener(ViewGroupTrainingActivity.this);
                returnView.setTag(holder);
            } else {
                holder = (ViewHolder) returnView.getTag();
            }

            if (!entries.isEmpty()) {
                TrainingEntry entry = entries.get(position);

                // Non-breaking spaces around the en dash keep the time range together when it
                // wraps, as in "Yoga 18:00 – 19:00".
                holder.header.setText(String.format("%s %s\u00a0\u2013\u00a0%s", entry.getName(),
                        entry.getStartHourMinStr(), entry.getEndHourMinStr()));
                holder.header.setSelected(true);
                holder.facility.setText(entry.getFacilitySpan());
                holder.bookingButton.setTag(entry);

                CharSequence leaderText = entry.getLeaderSpan();
                // The leader line is hidden when empty or equal to the text "Ledare: -".
                if (TextUtils.isEmpty(leaderText) || leaderText.equals("Ledare: -")) {
                    holder.leader.setVisibility(View.GONE);
                } else {
                    holder.leader.setVisibility(View.VISIBLE);
                    holder.leader.setText(leaderText);
                }
                if (entry.getInfo().trim().isEmpty()) {
                    holder.other.setVisibility(View.GONE);
                } else {
                    holder.other.setVisibility(View.VISIBLE);
                    holder.other.setText(entry.getOtherSpan());
                }
                holder.bookingInfo.setText(entry.getBookingInfo());

                // Status sets the button text: "Boka" for bookable, "Avboka" for booked and
                // reservebooked, "Reservboka" for reservebookable; any other status hides the
                // button. Booking info is hidden for booked rows, and for reservebooked rows it is
                // replaced by the queue place, for example "3/10".
                String statusText = entry.getBookingStatus().toLowerCase();
                if (statusText.equals("bookable")) {
                    holder.bookingButton.setVisibility(View.VISIBLE);
                    holder.bookingButton.setText("Boka");
                    holder.bookingInfo.setVisibility(View.VISIBLE);
                } else if (statusText.equals("booked")) {
                    holder.bookingButton.setVisibility(View.VISIBLE);
                    holder.bookingButton.setText("Avboka");
                    holder.bookingInfo.setVisibility(View.GONE);
                } else if (statusText.equals("reservebookable")) {
                    holder.bookingButton.setVisibility(View.VISIBLE);
                    holder.bookingButton.setText("Reservboka");
                    holder.bookingInfo.setVisibility(View.VISIBLE);
                } else if (statusText.equals("reservebooked")) {
                    holder.bookingButton.setVisibility(View.VISIBLE);
                    holder.bookingButton.setText("Avboka");
                    holder.bookingInfo.setVisibility(View.VISIBLE);
                    holder.bookingInfo.setText(String.format("Din plats i k\u00f6n: %s/%s", entry.getWaitingPosition(),
                            entry.getWaitingLength()));
                } else {
                    holder.bookingButton.setVisibility(View.GONE);
                }
                // Runs after the status branches, so empty booking info hides the line for every
                // status, including the reservebooked queue text.
                if (TextUtils.isEmpty(entry.getBookingInfo())) {
                    holder.bookingInfo.setVisibility(View.GONE);
                }
            }
            return returnView;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a position past the end instead of throwing.
            return entries.size() > position ? entries.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, and onItemClick uses that id as an index into entries.
            return position;
        }

        @Override
        public int getCount() {
            return entries.size();
        }
    }
}
