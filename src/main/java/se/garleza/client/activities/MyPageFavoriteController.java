/*
 * Shows the upcoming matches of each stored favorite competition in a list with sticky headers,
 * one header per competition. refresh asks the service for upcoming matches for every favorite.
 * Each answer replaces that favorite's entries in the shared FavoriteModel and then rebuilds the
 * flat favoriteItems list that the inner adapter reads. A delayed rebuild also runs after five
 * seconds. Tapping a row opens the schedule screen, the header button opens the choices screen,
 * and the row button opens a calendar intent; in edit mode that button is swapped for a radio
 * button that records positions in selectedItems.
 */
package se.garleza.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.garleza.client.R;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.service.helpers.CompetitionEntry;
import se.garleza.client.service.helpers.CompetitionEntryBuilder;
import se.garleza.client.service.helpers.FavoriteModel;
import se.garleza.client.service.helpers.FavoriteModel.Favorite;
import se.garleza.client.utils.GarlezaTools;

/**
 * Serves as the row click listener for the list and as the click listener for every header button,
 * so both paths end in start with an Item.
 */
public class MyPageFavoriteController implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * The injected context is used to build the inflater and the intents, while parent, taken from
	 * the constructor, starts activities and must be an Activity because updateItemList casts it
	 * to one.
	 */
	@Inject
	Context context;
	@Inject
	FavoriteModel model;
	@Inject
	GarlezaService service;

	private LayoutInflater inflater;
	private final StickyListHeadersListView favoriteListView;
	private boolean editMode = false;
	private final FavoriteAdapter adapter;
	/**
	 * Backs the adapter: a list position is an index here, and the list is cleared and refilled on
	 * every rebuild.
	 */
	private final ArrayList<Item> favoriteItems = Lists.newArrayList();
	private Context parent;
	/**
	 * Stays null until resetSelectionList runs, and getView reads it in edit mode, so it must be
	 * reset before edit mode rows are drawn.
	 */
	private ArrayList<Integer> selectedItems;

	/**
	 * Only wires the adapter and listener; rows can't be inflated until initialize has set
	 * inflater.
	 */
	public MyPageFavoriteController(Context context,
			StickyListHeadersListView listView) {
		parent = context;
		favoriteListView = listView;
		adapter = new FavoriteAdapter();
		favoriteListView.setAdapter(adapter);
		favoriteListView.setDrawingListUnderStickyHeader(true);
		favoriteListView.setOnItemClickListener(this);
	}

	public void updateAdapter() {
		adapter.notifyDataSetChanged();
	}

	public void setEditMode(boolean edit) {
		this.editMode = edit;

	}

	public boolean getEditMode() {
		return editMode;
	}

	public void resetSelectionList() {
		selectedItems = new ArrayList<Integer>();
	}

	/**
	 * Must run after injection, because context is an injected field, and before the list draws
	 * any view.
	 */
	public void initialize() {
		Log.i("MyPageFavoriteController.initialize");
		this.inflater = LayoutInflater.from(context);
	}

	public void refresh() {
		updateItemList(true);
	}

	public boolean isFavoriteEmpty() {
		return favoriteItems.size() == 0;
	}

	/**
	 * Pairs one match entry with the favorite it came from; first is true for the first item of
	 * each run of equal competition ids.
	 */
	private class Item {
		private final CompetitionEntry entry;
		private final Favorite favorite;
		private boolean first = false;

		public Item(CompetitionEntry entry, Favorite favorite) {
			this.entry = entry;
			this.favorite = favorite;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("entry", entry)
					.add("favorite", favorite).toString();
		}

	}

	/**
	 * With refresh true, this only starts the network requests; the list is rebuilt later with
	 * refresh false, as each answer arrives and by the delayed call in updateFavorites.
	 */
	private void updateItemList(boolean refresh) {
		if (refresh) {
			updateFavorites();
		} else {
			Log.i("MyPageFavoriteController.createItemListArray");

			// Rebuilds from scratch from the model, so entries that are no longer in the model
			// disappear.
			favoriteItems.clear();
			ArrayList<Item> itemList = Lists.newArrayList();

			for (Favorite favorite : model.getFavorites()) {
				final String favTeam = favorite.getSelectedTeam();

				for (CompetitionEntry entry : favorite.getCompetitions()) {
					// An empty selected team keeps every entry; otherwise an entry stays if either
					// team name equals it, e.g. team "A" keeps B–A and drops B–C.
					if (TextUtils.isEmpty(favTeam)
							|| entry.getTeam1Name().equals(favTeam)
							|| entry.getTeam2Name().equals(favTeam)) {

						itemList.add(new Item(entry, favorite));
					}
				}
			}

			// Starting at -1 marks the first item as first; e.g. competition ids 7, 7, 9 give
			// first = true, false, true.
			long lastId = -1;
			for (Item item : itemList) {
				favoriteItems.add(item);

				item.first = lastId != item.favorite.getCompetitionId();
				lastId = item.favorite.getCompetitionId();
			}
			// Invalidating the options menu lets the activity update its menu for the new list
			// contents.
			adapter.notifyDataSetChanged();
			((Activity) parent).invalidateOptionsMenu();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		Log.i("MyPageFavoriteController.onItemClick");
		Log.d("position = " + position);
		Log.d("id = " + id);

		// The position is taken as a direct index into favoriteItems, the same list getItem uses.
		start(favoriteItems.get(position), ViewCompetitionScheduleActivity.class);
	}

	public void onClick(View v) {
		Log.i("MyPageFavoriteController.onClick");

		// The tag is the Item that getHeaderView stored on the header button.
		Item item = (Item) v.getTag();
		Log.d("item = " + item);

		start(item, ViewCompetitionChoicesActivity.class);
	}

	/**
	 * Both target activities receive the same extras copied from the item's favorite, and
	 * fetchteams is always true.
	 */
	private void start(final Item item, Class<? extends BaseActivity> klazz) {
		Intent intent = new Intent(context, klazz);

		intent.putExtra("sport", item.favorite.getSelectedSport()).putExtra(
				"gameform", item.favorite.getSelectedGameForm()).putExtra(
				"competition", item.favorite.getSelectedCompetition()).putExtra(
				"division", item.favorite.getSelectedDivision()).putExtra("id",
				item.favorite.getCompetitionIdAsString()).putExtra(
				"association", item.favorite.getSelectedAssociation()).putExtra(
				"fetchteams", true).putExtra("isCups", item.favorite.isCups());

		parent.startActivity(intent);
	}

	/**
	 * Sends one request per favorite. Each answer rebuilds the whole list from the model, so the
	 * list fills in as answers arrive, in whatever order they come.
	 */
	private void updateFavorites() {
		for (final Favorite favorite : model.getFavorites()) {
			service.getUpcomingMatches(favorite.getSelectedAssociation(),
					favorite.getCompetitionIdAsString()).onResult(
					new Call<GarlezaValue>() {
						public void call(GarlezaValue result) {
							Log
									.i("FavouritableActivity.getUpcompingMatches.onResult.call");
							Log.d("result = " + result);

							// Expects an array result; the array is passed straight on to
							// handlerResult, and the list is rebuilt with it.
							result.requireArray();
							handlerResult(favorite, result.getArray());
							updateItemList(false);
						}
					});
		}

		// rebuild the list after a fixed delay too, so it also shows when no request answers
		new Handler(Looper.getMainLooper()).postDelayed(
				new Runnable() {
					public void run() {
						updateItemList(false);
					}
				}, 5000);

	}

	/**
	 * Runs under the model's lock. It removes the favorite, replaces its entries with the parsed
	 * listings and adds it back. An entry that fails to parse is logged and skipped while the
	 * others are kept. An empty array leaves the favorite with no entries, so its rows vanish on
	 * the next rebuild.
	 */
	private void handlerResult(Favorite favorite, JSONArray listings) {
		synchronized (model) {
			model.removeFavorite(favorite);
			favorite.clearCompetitionEntries();

			for (int i = 0; i < listings.length(); i++) {
				try {
					final JSONObject obj = listings.getJSONObject(i);
					final CompetitionEntry entry = new CompetitionEntryBuilder()
							.fromJSONObject(obj).build();

					favorite.addCompetitionEntry(entry);
				} catch (JSONException e) {
					Log.e(this, "error", e);
				}
			}

			model.addFavorite(favorite);
		}
	}

	/**
	 * Caches the header's child views in the recycled view's tag so findViewById runs only when a
	 * header is first inflated.
	 */
	private static class HeaderHolder {
		private TextView text = null;
		private Button button = null;

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("text", text).add("button",
					button).toString();
		}
	}

	/**
	 * Row counterpart of HeaderHolder, holding both buttons so that edit mode can toggle which one
	 * is visible.
	 */
	private static class ViewHolder {
		private TextView line1 = null;
		private TextView line2 = null;
		private Button calendar = null;
		private RadioButton rowSelect = null;

	}

	private class FavoriteAdapter extends BaseAdapter implements
			StickyListHeadersAdapter {

		/**
		 * The header for a position shows its item's favorite. The button's tag is set to that
		 * item so onClick can open the matching choices screen.
		 */
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			HeaderHolder holder;
			if (convertView == null) {
				holder = new HeaderHolder();
				convertView = inflater.inflate(R.layout.small_stickyheader,
						parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.button = (Button) convertView.findViewById(R.id.other);
				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}

			if (!favoriteItems.isEmpty()) {
				convertView.setVisibility(View.VISIBLE);

				final Item item = favoriteItems.get(position);
				holder.text.setText(item.favorite.buildString());

				holder.button.setTag(item);
				holder.button.setOnClickListener(MyPageFavoriteController.this);
			} else {
				// Hides the header when there are no items, since there is no favorite to
				// describe.
				convertView.setVisibility(View.GONE);
			}

			return convertView;

		}

		/**
		 * Rows next to each other that share a competition id get the same header id and so are
		 * grouped under one header.
		 */
		public long getHeaderId(int position) {
			return favoriteItems.isEmpty() ? -1 : favoriteItems.get(position)
					.favorite.getCompetitionId();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parentView) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.favorite_row,
						parentView, false);
				holder.line1 = (TextView) convertView.findViewById(R.id.line1);
				holder.line2 = (TextView) convertView.findViewById(R.id.line2);
				holder.calendar = (Button) convertView.findViewById(R.id.other);
				holder.rowSelect = (RadioButton) convertView
						.findViewById(R.id.radio_select);
				holder.rowSelect.setTag(position);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (!favoriteItems.isEmpty()) {
				convertView.setVisibility(View.VISIBLE);

				final Item item = favoriteItems.get(position);

				// A line1 that is blank after trimming hides the view instead of leaving an empty
				// gap.
				if (item.entry.getLine1().trim().isEmpty()) {
					holder.line1.setVisibility(View.GONE);
				} else {
					holder.line1.setVisibility(View.VISIBLE);
					holder.line1.setText(item.entry.getLine1());
				}
				holder.line2.setText(item.entry.getLine2());

				// show either the calendar button or the selection radio button
				if (!editMode) {
					holder.rowSelect.setVisibility(View.GONE);
					holder.calendar.setVisibility(View.VISIBLE);
					holder.calendar.setClickable(true);
					// Opens the calendar with the match and favorite captured when this row was
					// bound.
					holder.calendar.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							Intent i = GarlezaTools.openInCalendarView(
									item.entry, item.favorite);
							parent.startActivity(i);

						}

					});
				} else {
					holder.calendar.setVisibility(View.GONE);
					holder.rowSelect.setVisibility(View.VISIBLE);
					// check if the item is part of a selection or not
					if (selectedItems.contains(position))
						holder.rowSelect.setChecked(true);
					else
						holder.rowSelect.setChecked(false);
					// Records the position at most once, then also opens the calendar for this
					// row's match.
					holder.rowSelect.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!selectedItems.contains(position))
								selectedItems.add(position);
							Intent i = GarlezaTools.openInCalendarView(
									item.entry, item.favorite);
							parent.startActivity(i);

						}

					});
				}

			}
			return convertView;

		}

		@Override
		public Object getItem(int position) {
			return favoriteItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, so it changes whenever the list is rebuilt.
			return position;
		}

		@Override
		public int getCount() {
			return favoriteItems.size();
		}
	}

}
