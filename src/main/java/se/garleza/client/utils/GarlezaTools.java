package se.garleza.client.utils;

import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Base64;

import com.google.common.base.Charsets;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import se.garleza.client.service.helpers.CompetitionEntry;
import se.garleza.client.service.helpers.FavoriteModel.Favorite;
import se.garleza.client.service.helpers.TrainingEntry;

public class GarlezaTools {
	/**
	 * A match has no end time from the server; its calendar event lasts this long.
	 */
	private static final long MATCH_LENGTH = TimeUnit.HOURS.toMillis(1);

	/**
	 * Base64 of "username:password", the token of Basic authentication.
	 */
	public static String makeHash(String username, String password) {
		// NO_WRAP keeps the result on one line, because the default adds line breaks. Example:
		// "a:b" gives "YTpi".
		return Base64.encodeToString((username + ":" + password).getBytes(Charsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * An intent that inserts the match into the calendar, with the favourite's competition as its
	 * description.
	 */
	public static Intent openInCalendarView(CompetitionEntry entry, Favorite favorite) {
		// Without a time the event starts now instead of failing.
		Date time = entry.getMatchTime() == null ? new Date() : entry.getMatchTime();
		// The location is the arena and the field. trim drops the edge space when one of them is
		// empty.
		return calendarIntent(entry.getTeam1Name() + " - " + entry.getTeam2Name(),
				(entry.getArena() + " " + entry.getField()).trim(), time.getTime(),
				time.getTime() + MATCH_LENGTH).putExtra(CalendarContract.Events.DESCRIPTION, favorite.buildString());
	}

	public static Intent openInCalendarView(TrainingEntry entry, String association) {
		// Both dates have to be set, as TrainingEntryBuilder.build makes them.
		return calendarIntent(entry.getName(), entry.getFacilityName(), entry.getStartDate().getTime(),
				entry.getEndDate().getTime()).putExtra(CalendarContract.Events.DESCRIPTION, association);
	}

	private static Intent calendarIntent(String title, String place, long begin, long end) {
		return new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.Events.TITLE, title)
				.putExtra(CalendarContract.Events.EVENT_LOCATION, place)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
	}

	/**
	 * The same id for every time of one day, for example 20261214.
	 */
	public static long convertDateToId(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// MONTH counts from 0, hence the + 1. Example: 2026-12-14 gives 2026*10000 + 12*100 + 14 =
		// 20261214. The day is taken in the default time zone.
		return calendar.get(Calendar.YEAR) * 10000L + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static String capitalize(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		// The default locale decides the upper case. Example: "måndag 14 december" gives "Måndag
		// 14 december".
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}
}
