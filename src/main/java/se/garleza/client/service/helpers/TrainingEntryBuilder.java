/*
 * Collects one training session's fields into a single TrainingEntry. Most setters write straight
 * into the entry's package-private fields, while start and end are held as text until build. build
 * parses the two dates and adds the three localized labels that the entry's span getters print, so
 * it needs a Context. Each call to build returns the same entry object, so one builder makes one
 * entry.
 */
package se.garleza.client.service.helpers;

import android.content.Context;

import java.text.ParseException;
import java.util.Date;

import se.garleza.client.Constants;
import se.garleza.client.R;

/**
 * Builds a TrainingEntry from the server's fields; start and end are in Constants.DATE_HOUR_FORMAT.
 */
public class TrainingEntryBuilder {
	private final TrainingEntry entry = new TrainingEntry();
	/**
	 * Kept as text so that parsing waits until build, where a failure in either date is handled
	 * once for both.
	 */
	private String start;
	private String end;

	public TrainingEntryBuilder setId(String id) {
		entry.id = id;
		return this;
	}

	public TrainingEntryBuilder setOptionalId(String optionalId) {
		entry.optionalId = optionalId;
		return this;
	}

	public TrainingEntryBuilder setName(String name) {
		entry.name = name;
		return this;
	}

	public TrainingEntryBuilder setFacilityName(String facilityName) {
		entry.facilityName = facilityName;
		return this;
	}

	public TrainingEntryBuilder setFacilityInfo(String facilityInfo) {
		entry.facilityInfo = facilityInfo;
		return this;
	}

	public TrainingEntryBuilder setInstructor(String instructor) {
		entry.instructor = instructor;
		return this;
	}

	public TrainingEntryBuilder setInfo(String info) {
		entry.info = info;
		return this;
	}

	public TrainingEntryBuilder setWeekDay(String weekDay) {
		entry.weekDay = weekDay;
		return this;
	}

	public TrainingEntryBuilder setBookingInfo(String bookingInfo) {
		entry.bookingInfo = bookingInfo;
		return this;
	}

	public TrainingEntryBuilder setBookingStatus(String bookingStatus) {
		entry.bookingStatus = bookingStatus;
		return this;
	}

	public TrainingEntryBuilder setWaitingPosition(String waitingPosition) {
		entry.waitingPosition = waitingPosition;
		return this;
	}

	public TrainingEntryBuilder setWaitingLength(String waitingLength) {
		entry.waitingLength = waitingLength;
		return this;
	}

	public TrainingEntryBuilder setStart(String start) {
		this.start = start;
		return this;
	}

	public TrainingEntryBuilder setEnd(String end) {
		this.end = end;
		return this;
	}

	/**
	 * A start or end that does not parse gives the current time for both, so the entry counts as
	 * ended and the screens drop it.
	 */
	public TrainingEntry build(Context context) {
		try {
			entry.startDate = Constants.DATE_HOUR_FORMAT.parse(start);
			entry.endDate = Constants.DATE_HOUR_FORMAT.parse(end);
		} catch (ParseException e) {
			entry.startDate = new Date();
			entry.endDate = entry.startDate;
		}
		// The labels are looked up in the Context's current language and stored as plain strings
		// in the entry. Because TrainingEntry is Serializable, they travel with it in an Intent.
		entry.placeLabel = context.getString(R.string.label_place);
		entry.leaderLabel = context.getString(R.string.label_leader);
		entry.otherLabel = context.getString(R.string.label_other);
		// A later setter call still changes this returned entry, but a new start or end takes
		// effect only when build runs again.
		return entry;
	}
}
