/*
 * Turns each public request method into a Task holding a command name, an optional JSON payload
 * and the secure flag, then runs it on a thread pool through the injected GarlezaServiceConnector.
 * Every request method creates a GarlezaPromise first and returns it at once. If building the
 * payload throws JSONException, the error is set on that promise and nothing is sent. Otherwise
 * execute wraps the connector call in a FutureTask, registers the future on the promise and
 * submits it, so the promise later receives either the connector's GarlezaValue or whatever the
 * call threw. Every task built here has secure set to true.
 */
package se.garleza.client.service;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.akquinet.android.androlog.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

import se.garleza.client.service.helpers.CompetitionEntry;
import se.garleza.client.service.helpers.GarlezaPromise;

/**
 * Garleza service executes Garleza commands asynchronously.
 */
@Singleton
public class GarlezaService {

	/**
	 * One command to send: the command name, an optional JSON payload and the secure flag. Only
	 * GarlezaService can fill it, through the private setters, and the promise it carries is never
	 * null.
	 */
	public static class Task {
		/**
		 * Every request method sets this before execute, and the HTTP connector appends it
		 * verbatim to the base URL.
		 */
		private String command = null;
		/**
		 * Stays null for commands without a payload. The HTTP connector reads hasJson to choose
		 * POST with a body over GET.
		 */
		private JSONObject json = null;
		/**
		 * Defaults to false, but every request method in this class switches it on.
		 */
		private boolean secure = false;

		/**
		 * The same object the request method returns to its caller; execute stores the future on
		 * it and the worker thread later sets the result or error on it.
		 */
		private final GarlezaPromise promise;

		/**
		 * checkNotNull throws NullPointerException for a null promise, so execute can use
		 * task.promise without a null check.
		 */
		private Task(GarlezaPromise promise) {
			this.promise = Preconditions.checkNotNull(promise);
		}

		/**
		 * Command specification constant.
		 */
		public String getCommand() {
			return command;
		}

		private void setCommandString(String command) {
			this.command = command;
		}

		/**
		 * Payload of command execution.
		 */
		public JSONObject getJson() {
			return json;
		}

		/**
		 * A false result makes the HTTP connector send a bodiless GET with no output stream.
		 */
		public boolean hasJson() {
			return json != null;
		}

		private void setJson(JSONObject json) {
			this.json = json;
		}

		/**
		 * True if task should be executed with SSL protocol.
		 */
		public boolean isSecure() {
			return secure;
		}

		private void setSecure(boolean secure) {
			this.secure = secure;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("command", command)
					.add("json", json)
					.add("secure", secure)
					.toString();
		}
	}


	/**
	 * A cached pool starts a new thread whenever no idle one is free, so each request still in
	 * flight occupies its own thread.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * send is called on pool threads, so it may run concurrently for several tasks.
	 */
	private final GarlezaServiceConnector connector;

	/**
	 * Used only to read the device's ANDROID_ID for log.
	 */
	private final Context context;

	@Inject
	public GarlezaService(Context context, GarlezaServiceConnector connector) {
		this.context = context;
		this.connector = connector;
		Log.i("GarlezaService.GarlezaService");
		Log.d(String.format("id = %d", System.identityHashCode(this)));
	}

	/**
	 * Sends the given text together with the device's ANDROID_ID under the command clientlog.
	 */
	public GarlezaPromise log(String text) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		boolean success = true;
		// With Android's org.json, put throws only for a null key or a non-finite number. A null
		// value removes the key instead, so a null deviceId or text just leaves that key out.
		try {
			json.put("id", deviceId).put("message", text);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			// The caller still receives this promise, already failed, and no task is created.
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("clientlog");
			task.setJson(json);
			task.setSecure(true);
			// Returns without waiting; the result arrives later on a pool thread.
			execute(task);
		}

		return promise;
	}

	/**
	 * Get information about Garleza.
	 */
	public GarlezaPromise getAboutGarleza() {

		GarlezaPromise promise = new GarlezaPromise();

		Task task = new Task(promise);
		// Without a payload the connector sends this command as a GET.
		task.setCommandString("getaboutkorpen");
		task.setSecure(true);
		execute(task);

		return promise;
	}

	/**
	 * Get information about association.
	 */
	public GarlezaPromise getAboutAssociation(String association) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("getaboutassociation");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * Get a list of available associations.
	 */
	public GarlezaPromise getAssociations() {

		GarlezaPromise promise = new GarlezaPromise();

		Task task = new Task(promise);
		task.setCommandString("getassociationsV3");
		task.setSecure(true);
		execute(task);

		return promise;
	}

	/**
	 * A rejected login arrives as the promise's error, for example a GarlezaServiceException with
	 * the server's status code.
	 */
	public GarlezaPromise validateCredentials(String association,
			String credentials) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association);
			json.put("credentials", credentials);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("validatecredentials");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * Uses the generic getmatchesbyuser command and fixes role to referee.
	 */
	public GarlezaPromise getRefereeMatches(String association,
			String credentials) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association);
			json.put("credentials", credentials);
			json.put("role", "referee");
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("getmatchesbyuser");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * Get a single match by its id.
	 */
	public GarlezaPromise getMatchById(String association, String sportId,
			String matchId) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association);
			json.put("sportId", sportId);
			json.put("matchId", matchId);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("getmatchbymatchid");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * A null match throws NullPointerException from getMatchId. The catch below handles only
	 * JSONException, so that exception reaches the caller directly instead of the promise.
	 */
	public GarlezaPromise reportMatchResult(String association,
			CompetitionEntry match,
			String credentials) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association);
			json.put("matchId", match.getMatchId());
			json.put("sportId", match.getSportId());
			// role and winner are always sent as empty strings. Team 1 maps to homeGoals and team
			// 2 to awayGoals.
			json.put("role", "");
			json.put("homeGoals", match.getTeam1Score());
			json.put("awayGoals", match.getTeam2Score());
			json.put("winner", "");
			// Both reason and comment carry the same getComment value.
			json.put("reason", match.getComment());
			json.put("comment", match.getComment());
			json.put("credentials", credentials);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("ReportResults");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}


	/**
	 * Get all group trainings.
	 */
	public GarlezaPromise getGroupTrainings() {

		// Of the two getGroupTrainings overloads, only this one logs.
		Log.i("GarlezaService.getGroupTrainings");

		GarlezaPromise promise = new GarlezaPromise();

		Task task = new Task(promise);
		task.setCommandString("getgrouptrainings");
		task.setSecure(true);
		execute(task);

		return promise;
	}

	public GarlezaPromise getUpcomingEvents() {

		GarlezaPromise promise = new GarlezaPromise();

		Task task = new Task(promise);
		task.setCommandString("getupcomingevents");
		task.setSecure(true);
		execute(task);

		return promise;
	}

	/**
	 * Get all group trainings for an association.
	 */
	public GarlezaPromise getGroupTrainings(String association) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("getgrouptrainings");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * TextUtils.isEmpty is true for null and "", so for example credentials "" give a payload
	 * holding only association and activityId.
	 */
	public GarlezaPromise getTrainingSessions(String association,
			String activityId,
			String credentials) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association)
					.put("activityId", activityId);
			if (!TextUtils.isEmpty(credentials))
				json.put("credentials", credentials);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("gettrainingsessionsV2");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * Same command as the two-argument overload, with an added bookingId key.
	 */
	public GarlezaPromise getBookings(String association,
			String credentials,
			String bookingId) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association)
					.put("credentials", credentials)
					.put("bookingId", bookingId);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("getbookings");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	public GarlezaPromise getBookings(String association,
			String credentials) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association)
					.put("credentials", credentials);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("getbookings");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * reserveBooking goes into the payload as a JSON boolean, not a string.
	 */
	public GarlezaPromise addBooking(String association,
									String credentials,
									boolean reserveBooking,
									String trainingSessionId) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association)
					.put("credentials", credentials)
					.put("reserveBooking", reserveBooking)
					.put("trainingSessionId", trainingSessionId);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("addbooking");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	public GarlezaPromise cancelBooking(String association,
			String credentials,
			String bookingId) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association)
					.put("credentials", credentials)
					.put("bookingId", bookingId);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			// cancelBooking and getBookings take the same three arguments and build the same keys;
			// only the command name differs.
			Task task = new Task(promise);
			task.setCommandString("cancelbooking");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * Get a list of available team sports.
	 */
	public GarlezaPromise getTeamSports() {

		GarlezaPromise promise = new GarlezaPromise();

		Task task = new Task(promise);
		task.setCommandString("getteamsports");
		task.setSecure(true);
		execute(task);

		return promise;
	}

	/**
	 * Get a list of available team sports for an association.
	 */
	public GarlezaPromise getTeamSports(String association) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("getteamsports");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * Get all competitions related to a specific sport and association.
	 */
	public GarlezaPromise getCompetitions(String association, String sport) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association)
					.put("sport", sport);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("getcompetitions");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * Get the league table of a competition.
	 */
	public GarlezaPromise getLeagueTable(String association, String competitionId) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association).put("competitionId", competitionId);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("getleaguetable");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * Get upcoming matches of a competition.
	 */
	public GarlezaPromise getUpcomingMatches(String association, String competitionId) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association).put("competitionId", competitionId);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("getupcomingmatches");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * Get played matches of a competition.
	 */
	public GarlezaPromise getPlayedMatches(String association, String competitionId) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association).put("competitionId", competitionId);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("getplayedmatches");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	/**
	 * Get play-off matches of a competition.
	 */
	public GarlezaPromise getPlayOffMatches(String association, String competitionId) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association).put("competitionId", competitionId);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			// The command keeps this mixed case in the request path, unlike the lower-case names
			// used elsewhere.
			task.setCommandString("GetPlayoffMatches");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}

	public GarlezaPromise getTopScorers(String association, String competitionId) {

		GarlezaPromise promise = new GarlezaPromise();

		JSONObject json = new JSONObject();

		boolean success = true;
		try {
			json.put("association", association).put("competitionId", competitionId);
		} catch (JSONException e) {
			success = false;
			Log.e(e.toString());
			promise.setError(e);
		}

		if (success) {
			Task task = new Task(promise);
			task.setCommandString("gettopscorers");
			task.setJson(json);
			task.setSecure(true);
			execute(task);
		}

		return promise;
	}




	/**
	 * Catching Throwable routes every failure, including runtime exceptions and errors, into the
	 * promise. The FutureTask itself therefore always ends normally with a null result.
	 */
	private void execute(final Task task) {
		Log.i("GarlezaService.execute");
		Log.d("task = " + task.getCommand());
		FutureTask<Void> future = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				try {
					// Blocks this pool thread for the whole network exchange, up to the
					// connector's timeouts.
					GarlezaValue response = connector.send(task);
					task.promise.setResult(response);
				} catch (Throwable e) {
					task.promise.setError(e);
				}
			}
		}, null);
		// The future is stored on the promise before submission, so the promise holds it before
		// any worker thread can run the task.
		task.promise.setFuture(future);
		executor.execute(future);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("executor", executor)
				.add("connector", connector)
				.add("context", context)
				.toString();
	}
}
