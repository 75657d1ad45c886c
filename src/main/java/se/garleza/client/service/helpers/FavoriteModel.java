/*
 * Keeps the user's favourite competitions in a map in insertion order, and after every add or
 * remove writes the whole list to the "favorites" preference as a JSON array. The constructor
 * reads that array back. Favorite.key() decides identity, so adding a favourite whose key already
 * exists replaces the old one but keeps its place in the order. The matches a Favorite holds are
 * not part of its JSON, so they are not saved. The public methods that touch the map all lock the
 * model.
 */
package se.garleza.client.service.helpers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's favourite competitions, one model per app. A favourite is found by association,
 * competition id and team; the list is kept in the preferences, so it survives a restart.
 */
@Singleton
public class FavoriteModel {
	/**
	 * The "GARLEZA" preferences file is shared with GenericCache, which uses its own key, so only
	 * this key holds the favourites.
	 */
	private static final String PREFERENCE_KEY = "favorites";

	/**
	 * Keyed by Favorite.key(). LinkedHashMap keeps the order in which favourites were first added,
	 * and both getFavorites and the saved array follow that order.
	 */
	private final Map<String, Favorite> favorites = new LinkedHashMap<String, Favorite>();
	private final SharedPreferences preferences;

	@Inject
	public FavoriteModel(Application application) {
		preferences = application.getSharedPreferences("GARLEZA", Context.MODE_PRIVATE);
		// If the stored text does not parse, the model starts empty. If an element is not an
		// object, the loop stops there, because the catch is outside it, and the favourites read
		// before it stay.
		try {
			JSONArray array = new JSONArray(preferences.getString(PREFERENCE_KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				Favorite favorite = Favorite.fromJSONObject(array.getJSONObject(i));
				favorites.put(favorite.key(), favorite);
			}
		} catch (JSONException e) {
			Log.e(this, "unreadable favourites", e);
		}
	}

	public synchronized void addFavorite(Favorite favorite) {
		favorites.put(favorite.key(), favorite);
		save();
	}

	public synchronized void removeFavorite(Favorite favorite) {
		favorites.remove(favorite.key());
		save();
	}

	public synchronized boolean isFavorited(Favorite favorite) {
		return favorites.containsKey(favorite.key());
	}

	public synchronized List<Favorite> getFavorites() {
		// Returns a new list, so callers can walk it while the map is changed.
		return new ArrayList<Favorite>(favorites.values());
	}

	private void save() {
		JSONArray array = new JSONArray();
		for (Favorite favorite : favorites.values()) {
			array.put(favorite.toJSONObject());
		}
		// commit writes synchronously, so the favourites are on disk before addFavorite or
		// removeFavorite returns.
		preferences.edit().putString(PREFERENCE_KEY, array.toString()).commit();
	}

	/**
	 * One favourite competition, with the matches last fetched for it.
	 */
	public static class Favorite {
		private String selectedAssociation;
		private String competitionId;
		private String selectedSport;
		private String selectedGameForm;
		private String selectedCompetition;
		private String selectedDivision;
		private String selectedTeam;
		private boolean cups;
		/**
		 * Filled by callers after a fetch. The list is left out of key(), the saved JSON and
		 * toString, so it is empty again after a restart.
		 */
		private final List<CompetitionEntry> competitions = Lists.newArrayList();

		private String key() {
			// Only association, competition id and team decide identity; sport, game form,
			// division and cups do not. A null team counts as "", so a new favourite without a
			// team matches one read back from the preferences, where optString gives "". For
			// example, association Stockholm, id 42 and no team give "Stockholm:42:".
			return selectedAssociation + ":" + competitionId + ":" + Strings.nullToEmpty(selectedTeam);
		}

		public String getSelectedAssociation() {
			return selectedAssociation;
		}

		/**
		 * The server's id, a number in a string; 0 when it is not a number.
		 */
		public long getCompetitionId() {
			try {
				// A null or empty id, or any text that is not a number, throws
				// NumberFormatException, which is caught here and turned into 0.
				return Long.parseLong(competitionId);
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public String getCompetitionIdAsString() {
			return competitionId;
		}

		public String getSelectedSport() {
			return selectedSport;
		}

		public String getSelectedGameForm() {
			return selectedGameForm;
		}

		public String getSelectedCompetition() {
			return selectedCompetition;
		}

		public String getSelectedDivision() {
			return selectedDivision;
		}

		public String getSelectedTeam() {
			return selectedTeam;
		}

		public boolean isCups() {
			return cups;
		}

		public List<CompetitionEntry> getCompetitions() {
			return competitions;
		}

		public void addCompetitionEntry(CompetitionEntry entry) {
			competitions.add(entry);
		}

		public void clearCompetitionEntries() {
			competitions.clear();
		}

		/**
		 * The competition's path, for example "Fotboll ➞ 7-manna ➞ Division 1".
		 */
		public String buildString() {
			// Only null parts are dropped. An empty string, which is what a favourite read back
			// from the preferences has for a missing field, still gets its separator. The game
			// form is not part of the path.
			return Joiner.on(" \u279e ").skipNulls().join(selectedSport, selectedCompetition, selectedDivision);
		}

		private JSONObject toJSONObject() {
			JSONObject json = new JSONObject();
			try {
				// These keys must match the ones fromJSONObject reads, or the field is lost for
				// favourites already stored. A null value removes its key from a JSONObject, so a
				// null field is not stored and reads back as "".
				json.put("association", selectedAssociation).put("id", competitionId)
						.put("sport", selectedSport).put("gameform", selectedGameForm)
						.put("competition", selectedCompetition).put("division", selectedDivision)
						.put("team", selectedTeam).put("isCups", cups);
			} catch (JSONException e) {
				Log.e(this, "error", e);
			}
			return json;
		}

		private static Favorite fromJSONObject(JSONObject json) {
			// optString turns each missing key into "", so a favourite read back has empty strings
			// where the saved one had nulls.
			return new FavoriteBuilder().setSelectedAssociation(json.optString("association"))
					.setCompetitionId(json.optString("id")).setSelectedSport(json.optString("sport"))
					.setSelectedGameForm(json.optString("gameform"))
					.setSelectedCompetition(json.optString("competition"))
					.setSelectedDivision(json.optString("division")).setSelectedTeam(json.optString("team"))
					.setCups(json.optBoolean("isCups")).build();
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("association", selectedAssociation)
					.add("competitionId", competitionId).add("team", selectedTeam).toString();
		}
	}

	public static class FavoriteBuilder {
		/**
		 * The builder fills one Favorite directly, and build returns that same object. A setter
		 * called after build therefore still changes the favourite already handed out.
		 */
		private final Favorite favorite = new Favorite();

		public FavoriteBuilder setSelectedAssociation(String association) {
			favorite.selectedAssociation = association;
			return this;
		}

		public FavoriteBuilder setCompetitionId(String competitionId) {
			favorite.competitionId = competitionId;
			return this;
		}

		public FavoriteBuilder setSelectedSport(String sport) {
			favorite.selectedSport = sport;
			return this;
		}

		public FavoriteBuilder setSelectedGameForm(String gameForm) {
			favorite.selectedGameForm = gameForm;
			return this;
		}

		public FavoriteBuilder setSelectedCompetition(String competition) {
			favorite.selectedCompetition = competition;
			return this;
		}

		public FavoriteBuilder setSelectedDivision(String division) {
			favorite.selectedDivision = division;
			return this;
		}

		public FavoriteBuilder setSelectedTeam(String team) {
			favorite.selectedTeam = team;
			return this;
		}

		public FavoriteBuilder setCups(boolean cups) {
			favorite.cups = cups;
			return this;
		}

		public Favorite build() {
			return favorite;
		}
	}
}
