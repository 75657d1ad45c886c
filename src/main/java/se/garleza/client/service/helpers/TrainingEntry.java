package se.garleza.client.service.helpers;

import android.text.Html;
import android.text.TextUtils;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Date;

import se.garleza.client.Constants;
import se.garleza.client.utils.GarlezaTools;

/**
 * One training session or booking. Serializable, so it can travel in an Intent.
 */
public class TrainingEntry implements Serializable {
	/**
	 * If this changes, entries serialized with the old value fail to read back with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The fields are package private so TrainingEntryBuilder can fill them.
	 */
	String id;
	String optionalId;
	String name;
	String facilityName;
	String facilityInfo;
	String instructor;
	String info;
	String weekDay;
	String bookingInfo;
	String bookingStatus;
	String waitingPosition;
	String waitingLength;
	/**
	 * TrainingEntryBuilder.build always sets both dates.
	 */
	Date startDate;
	Date endDate;
	String placeLabel;
	String leaderLabel;
	String otherLabel;

	TrainingEntry() {
	}

	public String getId() {
		return id;
	}

	/**
	 * The booking id of a session that the user has booked.
	 */
	public String getOptionalId() {
		return optionalId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Null when the server sent no info.
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * The header over the day's sessions, as the server names it.
	 */
	public String getWeekday() {
		return weekDay;
	}

	public String getBookingInfo() {
		return bookingInfo;
	}

	public String getBookingStatus() {
		return bookingStatus;
	}

	public String getWaitingPosition() {
		return waitingPosition;
	}

	public String getWaitingLength() {
		return waitingLength;
	}

	public String getFacilityName() {
		return facilityName;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * The same for every session on one day.
	 */
	public long getDateAsId() {
		// Example: a start at 2026-12-14 18:00 gives 20261214.
		return GarlezaTools.convertDateToId(startDate);
	}

	public String getStartHourMinStr() {
		return Constants.HOUR_FORMAT.format(startDate);
	}

	public String getEndHourMinStr() {
		return Constants.HOUR_FORMAT.format(endDate);
	}

	public CharSequence getFacilitySpan() {
		// Example: "Eriksdalshallen, Sal 2". Without extra info it is only the name.
		String facility = TextUtils.isEmpty(facilityInfo) ? facilityName : facilityName + ", " + facilityInfo;
		return label(placeLabel, facility);
	}

	/**
	 * Without an instructor this is the plain text "Ledare: -", which the screens hide.
	 */
	public CharSequence getLeaderSpan() {
		// A "-" from the server, even with spaces around it, counts as no leader.
		if (TextUtils.isEmpty(instructor) || instructor.trim().equals("-")) {
			return leaderLabel + ": -";
		}
		return label(leaderLabel, instructor);
	}

	public CharSequence getOtherSpan() {
		return label(otherLabel, info);
	}

	private static CharSequence label(String label, String text) {
		// The text is HTML-escaped, so a < or & from the server shows literally. The label comes
		// from resources and is used as it is.
		return Html.fromHtml(String.format("<b>%s</b>: %s", label, TextUtils.htmlEncode(text)));
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("start", startDate)
				.add("bookingStatus", bookingStatus).toString();
	}
}
