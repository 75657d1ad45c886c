/*
 * Loads a competition's upcoming matches into a sticky-header list grouped by match date, and lets
 * the user open any match in a calendar. onCreate wires up the list and requests the matches. The
 * result callback closes the progress dialog, stores the raw result in the persistent cache under
 * "schedule:" plus the competition id, and passes the array to handleResult, which fills
 * competitionEntries and refreshes the adapter. The calendar menu item switches to edit mode and
 * the done button switches back. Each switch flips the visibility of the footer and the button,
 * then redraws the rows so getView can swap the calendar button for a radio button.
 */
package se.garleza.client.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import se.garleza.client.Constants;
import se.garleza.client.R;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.service.helpers.CompetitionEntry;
import se.garleza.client.service.helpers.CompetitionEntryBuilder;
import se.garleza.client.utils.GarlezaTools;

public class ViewCompetitionScheduleActivity extends FavouritableActivity {
	

    @Inject
	private Context context;
    
	@InjectView(R.id.list)
	private StickyListHeadersListView listView;
	
	@InjectView(R.id.footer)
	private View footerView;
	
	@InjectView(R.id.done_edit)
	private Button editView;
	

	@Inject
	GarlezaService service;
	
	private View listHeader;
	private TextView titleText;
	/**
	 * Filled only by handleResult and read by the adapter by position. It is cleared and refilled
	 * in place so the adapter keeps the same list.
	 */
	private ArrayList<CompetitionEntry> competitionEntries = Lists.newArrayList();
	private CompetitionAdapter adapter = null;
	
	/**
	 * Created fresh each time edit mode is entered, so it is non-null whenever editMode is true.
	 * It holds the list positions whose radio button was tapped.
	 */
	private ArrayList<Integer> selectedItems;
	/**
	 * Read by getView on every redraw. Both places that change it call notifyDataSetChanged
	 * afterwards, so the visible rows follow the new mode.
	 */
	private boolean editMode = false;
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_competitions);
        setSelectedTab(TabId.HOME);
        
        adapter = new CompetitionAdapter();
        listHeader = getLayoutInflater().inflate(R.layout.competition_header, null);
        // Added as a non-selectable header before setAdapter, the order plain ListView requires on
        // older Android releases.
        listView.addHeaderView(listHeader, null, false);
		listView.setAdapter(adapter);
		listView.setDrawingListUnderStickyHeader(true);

		initializeFavorite(listHeader);
        titleText = (TextView)listHeader.findViewById(R.id.title);
		titleText.setText(R.string.match_schedule_it);

		
    	showLoadingProgressDialog(defaultFinishOnCancelHandler());

    	service.getUpcomingMatches(getSelectedAssociation(), getCompetitionId()).onError(getDefaultErrorHandlerWithFinish()).onResult(new Call<GarlezaValue>() {
                @Override
                public void call(GarlezaValue result) {
                        dismissProgressDialog();
                        // The value is cached before parsing, so it is stored even when
                        // handleResult later finds no usable entries.
                        cache.putPersistent("schedule:" + getCompetitionId(), result);
                        handleResult(result.requireArray().getArray());
                }
        });
    	
    	
    	// The done button leaves edit mode: it shows the footer again, hides itself and redraws
    	// the rows with their calendar buttons. The selected positions are kept until the menu
    	// item starts edit mode again.
    	editView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				footerView.setVisibility(View.VISIBLE);
				editView.setVisibility(View.GONE);
				editMode = false;
				adapter.notifyDataSetChanged();
			}
		});
    }
    
	
	/**
	 * Turns the array into CompetitionEntry objects and installs them only when at least one
	 * parsed. An element that throws JSONException is logged and skipped.
	 */
	private void handleResult(JSONArray array) {
		Log.i("ViewCompetitionScheduleActivity.handleResult");
		Log.d("array = " + array);
		
		ArrayList<CompetitionEntry> newEntries = Lists.newArrayList();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				Log.d("obj = " + obj);
				CompetitionEntry entry = new CompetitionEntryBuilder().fromJSONObject(obj).build();
				newEntries.add(entry);
			} catch (JSONException e) {
				Log.e(this, "error", e);
			}
		}
		
		// An empty array, or one where every element failed, shows a message and closes the
		// activity once it is handled. The list stays as it was.
		if (newEntries.isEmpty()) {
			showErrorMessage("Spelschema saknas", new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		} else {
			competitionEntries.clear();
			competitionEntries.addAll(newEntries);

			// The redraw is posted to the UI thread, since the adapter may only be notified from
			// there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.schedule_menu, menu);
        return true;
    }

    
    /**
     * Only the calendar item is handled. Choosing it while already in edit mode does nothing, so
     * the current selection is not reset. The method returns true for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.calendar_option:
                    if (!editMode) {
                    		footerView.setVisibility(View.GONE);
                    		editView.setVisibility(View.VISIBLE);
                            editMode = true;
                            selectedItems = new ArrayList<Integer>();
                            adapter.notifyDataSetChanged();
                    }
                    break;
                    
            default:
            		break;
    	}
    	return true;
    }
    

    private static class HeaderHolder {
        private TextView text = null;
        
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("text", text).toString();
        }    	
    }
    
    
    /**
     * Caches the row's views in its tag. lineEnd is the calendar button shown in normal mode, and
     * rowSelect is the radio button shown in edit mode.
     */
    private static class ViewHolder {
    	private TextView line1 = null;
    	private TextView line2 = null;
    	private ImageButton lineEnd = null;
    	
    	private RadioButton rowSelect = null;
    }
    

	private class CompetitionAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		final LayoutInflater inflater = LayoutInflater.from(context);

		@Override
		public View getHeaderView(final int position, View convertView,
				ViewGroup parent) {
            final HeaderHolder holder;
            if (convertView == null) {
                    holder = new HeaderHolder();
                    convertView = inflater.inflate(R.layout.basic_stickyheader, parent, false);
                    holder.text = (TextView)convertView.findViewById(R.id.text);
                    convertView.setTag(holder);
            } else {
                    holder = (HeaderHolder)convertView.getTag();
            }
            // Guards the get(position) call and hides the header until data exists.
            if (!competitionEntries.isEmpty()) {
                    convertView.setVisibility(View.VISIBLE);
                    CompetitionEntry entry = competitionEntries.get(position);
                    holder.text.setText(entry.getGroupMatchDateWeekText());
            } else {
                    convertView.setVisibility(View.GONE);
            }
            return convertView;			
		}

		@Override
		public long getHeaderId(int position) {
			// Rows with the same group match date share one header, so entries must arrive sorted
			// by date for each date to form one section.
			return competitionEntries.get(position).getGroupMatchDateLong();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.competition_row, parent, false);
				holder.line1 = (TextView)convertView.findViewById(R.id.line1);
				holder.line2 = (TextView)convertView.findViewById(R.id.line2);
				holder.line2.setSelected(true);
				holder.lineEnd = (ImageButton)convertView.findViewById(R.id.line_end);
				holder.rowSelect = (RadioButton)convertView.findViewById(R.id.radio_select);
				// The tag is set only when the row is first inflated, so a recycled row keeps the
				// position it was created for.
				holder.rowSelect.setTag(position);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (!competitionEntries.isEmpty()) {
				convertView.setVisibility(View.VISIBLE);
				final CompetitionEntry entry = competitionEntries.get(position);
				Date matchTime = entry.getMatchTime();
				// Without a match time the first line is hidden entirely, and the second shows
				// only the team names. A recycled row gets its first line made visible again in
				// the other branch.
				if (matchTime != null) {
					holder.line1.setVisibility(View.VISIBLE);
					holder.line1.setText(String.format("%s %s %s", GarlezaTools.capitalize(Constants.SHORT_DATE_FORMAT.format(matchTime)), entry.getArena(), entry.getField()));
					holder.line2.setText(String.format("%s %s - %s", Constants.HOUR_FORMAT.format(matchTime), entry.getTeam1Name(), entry.getTeam2Name()));
				} else {
					holder.line1.setVisibility(View.GONE);
					holder.line2.setText(String.format("%s - %s", entry.getTeam1Name(), entry.getTeam2Name()));
				}

				// Both branches set both controls' visibility and replace the click listener,
				// because a recycled row may have been drawn in the other mode.
				if (!editMode) {
					holder.rowSelect.setVisibility(View.GONE);
					holder.lineEnd.setVisibility(View.VISIBLE);
					holder.lineEnd.setClickable(true);
					holder.lineEnd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Builds the calendar intent from this row's entry and the favourite
							// returned by makeFavorite("").
							Intent addToCalendar = GarlezaTools.openInCalendarView(entry, makeFavorite(""));
							startActivity(addToCalendar);
						}
					});
				} else {
					holder.lineEnd.setVisibility(View.GONE);
					holder.rowSelect.setVisibility(View.VISIBLE);
					// The checked state is set from selectedItems on every bind, so a recycled row
					// does not show another row's tick.
					holder.rowSelect.setChecked(selectedItems.contains(position));
					holder.rowSelect.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The contains check keeps each position in the list only once,
							// however often it is tapped.
							if (!selectedItems.contains(position))
								selectedItems.add(position);
							
							Intent addToCalendar = GarlezaTools.openInCalendarView(entry, makeFavorite(""));
							startActivity(addToCalendar);
						}
					});
				}
			}
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return competitionEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, which is also what selectedItems stores. A reload that
			// reorders the entries therefore changes which matches those positions point to.
			return position;
		}

		@Override
		public int getCount() {
			return competitionEntries.size();
		}
	}
}
