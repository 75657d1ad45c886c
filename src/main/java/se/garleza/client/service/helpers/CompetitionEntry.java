package se.garleza.client.service.helpers;

import com.google.common.base.MoreObjects;

import java.util.Date;

import se.garleza.client.Constants;
import se.garleza.client.utils.GarlezaTools;

/**
 * One match of a competition, as the server sends it.
 */
public class CompetitionEntry {
	private String matchId;
	private String sportId;
	private Date matchTime;
	private String arena;
	private String field;
	private String team1Name;
	private String team2Name;
	/**
	 * Scores are text as the server sends them, and "" when missing. They are not numbers.
	 */
	private String team1Score;
	private String team2Score;
	/**
	 * 0 when the server sent no round.
	 */
	private int gameRound;
	private boolean finalResult;
	private String comment;

	/**
	 * Package private, so entries come from CompetitionEntryBuilder. The comment is never set
	 * here, only through setComment.
	 */
	CompetitionEntry(String matchId, String sportId, Date matchTime, String arena, String field,
			String team1Name, String team2Name, String team1Score, String team2Score, int gameRound,
			boolean finalResult) {
		this.matchId = matchId;
		this.sportId = sportId;
		this.matchTime = matchTime;
		this.arena = arena;
		this.field = field;
		this.team1Name = team1Name;
		this.team2Name = team2Name;
		this.team1Score = team1Score;
		this.team2Score = team2Score;
		this.gameRound = gameRound;
		this.finalResult = finalResult;
	}

	public String getMatchId() {
		return matchId;
	}

	public void setMatchId(String matchId) {
		this.matchId = matchId;
	}

	public String getSportId() {
		return sportId;
	}

	public void setSportId(String sportId) {
		this.sportId = sportId;
	}

	/**
	 * Null when the match has no time.
	 */
	public Date getMatchTime() {
		return matchTime;
	}

	public String getArena() {
		return arena;
	}

	public String getField() {
		return field;
	}

	public String getTeam1Name() {
		return team1Name;
	}

	public String getTeam2Name() {
		return team2Name;
	}

	public String getTeam1Score() {
		return team1Score;
	}

	public void setTeam1Score(String team1Score) {
		this.team1Score = team1Score;
	}

	public String getTeam2Score() {
		return team2Score;
	}

	public void setTeam2Score(String team2Score) {
		this.team2Score = team2Score;
	}

	/**
	 * Counts back from the final: 1 is the final, 2 the semifinal, and so on.
	 */
	public int getGameRound() {
		return gameRound;
	}

	public boolean isFinalResult() {
		return finalResult;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * The same for every match on one day; 0 without a time.
	 */
	public long getGroupMatchDateLong() {
		// Example: a match at 2026-12-14 18:30 gives 20261214. Undated matches share the group 0,
		// which is below every dated day.
		return matchTime == null ? 0 : GarlezaTools.convertDateToId(matchTime);
	}

	/**
	 * Names the match's day, for example "Måndag 14 december".
	 */
	public String getGroupMatchDateWeekText() {
		// Swedish day names are lower case; capitalize raises the first letter.
		return matchTime == null ? "" : GarlezaTools.capitalize(Constants.WEEK_DATE_FORMAT.format(matchTime));
	}

	/**
	 * The first line of a favourites row: day, arena and field.
	 */
	public String getLine1() {
		if (matchTime == null) {
			// Without a time the day is left out rather than printed as a placeholder.
			return String.format("%s %s", arena, field);
		}
		return String.format("%s %s %s", GarlezaTools.capitalize(Constants.SHORT_DATE_FORMAT.format(matchTime)), arena, field);
	}

	/**
	 * The second line of a favourites row: time and teams.
	 */
	public String getLine2() {
		if (matchTime == null) {
			return String.format("%s - %s", team1Name, team2Name);
		}
		// Example: "18:30 Lag 1 - Lag 2".
		return String.format("%s %s - %s", Constants.HOUR_FORMAT.format(matchTime), team1Name, team2Name);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("matchId", matchId).add("matchTime", matchTime)
				.add("team1Name", team1Name).add("team2Name", team2Name).toString();
	}
}
