/*
 * Loads a competition's finished matches and shows them in a list whose rows are grouped under
 * sticky headers. onCreate builds the list header and adapter, shows a progress dialog, then asks
 * the service for playoff matches when isCups() is true and for played matches otherwise. The
 * result callback closes the dialog and hands the JSON array to handleResult, which parses it into
 * competitionEntries and refreshes the adapter. The adapter reads that same list by position, and
 * it also branches on isCups() to pick the grouping: game round for cups, match date otherwise.
 */
package se.garleza.client.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class ViewCompetitionResultActivity extends FavouritableActivity {
	
    @Inject
	private Context context;
    
	@InjectView(R.id.list)
	private StickyListHeadersListView listView;

	@Inject
	GarlezaService service;
	
	private View listHeader;
	private TextView titleText;
	/**
	 * Shared by handleResult, which fills it, and the adapter, which reads it by position. It is
	 * only ever cleared and refilled, never reassigned, so the adapter always sees the current
	 * data.
	 */
	private ArrayList<CompetitionEntry> competitionEntries = Lists.newArrayList();
	private CompetitionAdapter adapter = null;
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_competitions);
        setSelectedTab(TabId.HOME);
        
        adapter = new CompetitionAdapter();
        listHeader = getLayoutInflater().inflate(R.layout.competition_header, null);
        // The competition header is added as a non-selectable row before setAdapter, the order
        // plain ListView requires on older Android releases.
        listView.addHeaderView(listHeader, null, false);
		listView.setAdapter(adapter);
		// Lets rows scroll beneath the pinned section header instead of stopping below it.
		listView.setDrawingListUnderStickyHeader(true);

		initializeFavorite(listHeader);
        titleText = (TextView)listHeader.findViewById(R.id.title);
		titleText.setText(R.string.result_it);

		
    	// Shown before the request starts and dismissed as the first step of whichever result
    	// callback runs.
    	showLoadingProgressDialog(defaultFinishOnCancelHandler());

    	// This choice has to agree with the one in getHeaderId and getHeaderView, which also
    	// switch on isCups() when grouping rows.
    	if (isCups()) {
    		service.getPlayOffMatches(getSelectedAssociation(), getCompetitionId()).onError(getDefaultErrorHandlerWithFinish()).onResult(new Call<GarlezaValue>() {
                    @Override
                    public void call(GarlezaValue result) {
                            dismissProgressDialog();
                            handleResult(result.requireArray().getArray());
                    }
            });    		
    	} else {
    		service.getPlayedMatches(getSelectedAssociation(), getCompetitionId()).onError(getDefaultErrorHandlerWithFinish()).onResult(new Call<GarlezaValue>() {
                    @Override
                    public void call(GarlezaValue result) {
                            dismissProgressDialog();
                            handleResult(result.requireArray().getArray());
                    }
            });    		
    	}
    }
    
	
	/**
	 * Parses each array element into a CompetitionEntry, then swaps the whole batch into
	 * competitionEntries and asks the adapter to redraw on the UI thread.
	 */
	private void handleResult(JSONArray array) {
		Log.i("ViewCompetitionScheduleActivity.handleResult");
		Log.d("array = " + array);
		
		ArrayList<CompetitionEntry> newEntries = Lists.newArrayList();
		// An element that throws JSONException is logged and skipped, so one bad match does not
		// drop the others.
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
		
		// This covers both an empty array and one where every element failed to parse. The old
		// list is left untouched, and the activity closes once the message is handled.
		if (newEntries.isEmpty()) {
			showErrorMessage("Resultat saknas", new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		} else {
			competitionEntries.clear();
			competitionEntries.addAll(newEntries);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * A match with no time counts as not in the future, so its score column stays visible.
	 */
	private boolean isInFuture(CompetitionEntry entry) {
		Date now = new Date();
		return entry.getMatchTime() != null && entry.getMatchTime().after(now);
	}
	
	
	/**
	 * Maps a game round, counted back from the final, to a localized stage name. For example, 1
	 * gives the final, 3 the playoff_kvartsfinal string and 6 the playoff_1_32_final string. Any
	 * other value, including 0, gives an empty header text.
	 */
	private String convertGameRoundToPlayoffType(int gameRound) {
		String playoffType = "";
		
		switch (gameRound) {
		case 1:
			playoffType = context.getResources().getString(R.string.playoff_final);
			break;
			
		case 2:
			playoffType = context.getResources().getString(R.string.playoff_semifinal);
			break;
			
		case 3:
			playoffType = context.getResources().getString(R.string.playoff_kvartsfinal);
			break;

		case 4:
			playoffType = context.getResources().getString(R.string.playoff_1_8_final);
			break;
			
		case 5:
			playoffType = context.getResources().getString(R.string.playoff_1_16_final);
			break;
			
		case 6:
			playoffType = context.getResources().getString(R.string.playoff_1_32_final);
			break;
		}
		
		return playoffType;
	}
	
	
    /**
     * Caches the header's TextView in the view's tag, so recycled header views skip findViewById.
     */
    private static class HeaderHolder {
        private TextView text = null;
        
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("text", text).toString();
        }    	
    }
    
    
    /**
     * Caches the row's three TextViews in the view's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
    	private TextView line1 = null;
    	private TextView line2 = null;
    	private TextView line2end = null;
    }
    

	/**
	 * Serves competitionEntries both as rows and as sticky headers. The header library starts a
	 * new section wherever getHeaderId changes between neighbouring positions.
	 */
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
            // Guards the get(position) call, and hides the header while no data has arrived.
            if (!competitionEntries.isEmpty()) {
                    convertView.setVisibility(View.VISIBLE);
                    CompetitionEntry entry = competitionEntries.get(position);
                    holder.text.setText(isCups() ? convertGameRoundToPlayoffType(entry.getGameRound()) : entry.getGroupMatchDateWeekText());
            } else {
                    convertView.setVisibility(View.GONE);
            }
            return convertView;			
		}

		@Override
		public long getHeaderId(int position) {
			// Rows with equal ids share one header, so the entries have to arrive ordered by round
			// or date. For example, rounds 3, 3, 2 give a quarter-final header over two rows and
			// then a semi-final header.
			return isCups() ?
					competitionEntries.get(position).getGameRound() :
						competitionEntries.get(position).getGroupMatchDateLong();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.competition_row_results, parent, false);
				holder.line1 = (TextView)convertView.findViewById(R.id.line1);
				holder.line2 = (TextView)convertView.findViewById(R.id.line2);
				holder.line2.setSelected(true);
				holder.line2end = (TextView)convertView.findViewById(R.id.line_end);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (!competitionEntries.isEmpty()) {
				convertView.setVisibility(View.VISIBLE);
				CompetitionEntry entry = competitionEntries.get(position);
				Date matchTime = entry.getMatchTime();
				if (matchTime != null) {
					holder.line1.setText(String.format("%s %s %s", GarlezaTools.capitalize(Constants.SHORT_DATE_FORMAT.format(matchTime)), entry.getArena(), entry.getField()));
					holder.line2.setText(Html.fromHtml(String.format("<b>%s</b> %s - %s", Constants.HOUR_FORMAT.format(matchTime), entry.getTeam1Name(), entry.getTeam2Name())));
				} else {
					holder.line1.setText(String.format("%s %s", entry.getArena(), entry.getField()));
					holder.line2.setText(Html.fromHtml(String.format("%s - %s", entry.getTeam1Name(), entry.getTeam2Name())));
				}
				// The score is written only for a final result. Otherwise the text is cleared,
				// because a recycled row may still hold an earlier score.
				if (!entry.isFinalResult()) {
					holder.line2end.setText("");
				} else {
					holder.line2end.setText(String.format("%s - %s", entry.getTeam1Score(), entry.getTeam2Score()));
				}
				// INVISIBLE rather than GONE keeps the column's space, so rows stay aligned.
				holder.line2end.setVisibility(isInFuture(entry) ? View.INVISIBLE : View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return competitionEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they are not stable across reloads.
			return position;
		}

		@Override
		public int getCount() {
			return competitionEntries.size();
		}
	}
}
