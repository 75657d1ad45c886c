/*
 * Turns one match object from the server's JSON into a CompetitionEntry in two steps:
 * fromJSONObject checks the object and holds it, then build reads every field. build must come
 * after fromJSONObject, because until then json is null.
 */
package se.garleza.client.service.helpers;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import se.garleza.client.Constants;

/**
 * Reads a match from the server's JSON.
 */
public class CompetitionEntryBuilder {
	private JSONObject json;

	/**
	 * Throws when the match has no team names; every other field may be missing.
	 */
	public CompetitionEntryBuilder fromJSONObject(JSONObject json) throws JSONException {
		json.getString("team1Name");
		json.getString("team2Name");
		this.json = json;
		return this;
	}

	public CompetitionEntry build() {
		Date matchTime = null;
		String time = json.optString("matchTime");
		// A missing or unparseable matchTime leaves the time null. The entry's date methods then
		// give day id 0, an empty day header and rows without a day or hour.
		if (!time.isEmpty()) {
			try {
				matchTime = Constants.DATE_HOUR_FORMAT.parse(time);
			} catch (ParseException e) {
				matchTime = null;
			}
		}
		return new CompetitionEntry(json.optString("matchId"), json.optString("sportId"), matchTime,
				json.optString("arena"), json.optString("field"), json.optString("team1Name"),
				json.optString("team2Name"), json.optString("team1Score"), json.optString("team2Score"),
				json.optInt("gameRound"), json.optBoolean("finalResult"));
	}
}
