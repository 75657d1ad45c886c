package se.garleza.client;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats shared by the screens. The formats are not thread safe; the screens use them on the
 * main thread only.
 */
public class Constants {
	/**
	 * The Swedish locale makes the EEE and MMMM patterns give Swedish day and month names,
	 * whatever the device locale is.
	 */
	public static final Locale SWEDISH = new Locale("sv", "SE");

	/**
	 * The server's text for start, end and matchTime, for example "2026-12-14 18:30".
	 */
	public static final SimpleDateFormat DATE_HOUR_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", SWEDISH);
	/**
	 * Like every format here, this parses and formats in the device's default time zone.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", SWEDISH);
	public static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("HH:mm", SWEDISH);
	/**
	 * Day and month names in Swedish, for example "mån 14 dec".
	 */
	public static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("EEE d MMM", SWEDISH);
	/**
	 * A whole day in Swedish, for example "måndag 14 december"; the header over a day's matches.
	 */
	public static final SimpleDateFormat WEEK_DATE_FORMAT = new SimpleDateFormat("EEEE d MMMM", SWEDISH);
}
