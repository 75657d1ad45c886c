// Stand-in for the Garleza server, which can't be had here: a small HTTPS server written from the
// app's calls (shared/NOTES.md, "The server contract"). It serves its own data (stubs/server-data.json,
// or the file named by -Dgarleza.stub.data), keeps bookings and reported results in memory, listens on
// the port of the app's settings (src/main/res/values/settings.xml) and uses the build's localhost key
// store (-Djavax.net.ssl.trustStore).
package se.garleza.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GarlezaStubServer {
	private static final DateTimeFormatter DATE_HOUR = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final Locale SWEDISH = new Locale("sv", "SE");

	/** Thrown by a command to answer with a status and a message. */
	static class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final JSONObject data;
	private final String apiAuthorization;
	private final HttpsServer server;
	/** Per session: who has a place, and the queue, in order (from the data's "booked" and "queue"). */
	private final Map<String, List<String>> booked = new HashMap<>();
	private final Map<String, List<String>> queued = new HashMap<>();

	public GarlezaStubServer(JSONObject data, Map<String, String> settings, File keyStore, char[] password) throws Exception {
		this.data = data;
		this.apiAuthorization = "Basic " + hash(settings.get("api_username"), settings.get("api_password"));
		for (JSONObject session : sessions(null)) {
			List<String> users = new ArrayList<>();
			JSONArray names = session.optJSONArray("booked");
			for (int i = 0; names != null && i < names.length(); i++) users.add(names.getString(i));
			booked.put(session.getString("id"), users);
			List<String> queue = new ArrayList<>();
			names = session.optJSONArray("queue");
			for (int i = 0; names != null && i < names.length(); i++) queue.add(names.getString(i));
			queued.put(session.getString("id"), queue);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		URI url = URI.create(settings.get("api_https_url"));
		server = HttpsServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext(url.getPath() + "/", this::handle);
	}

	/**
	 * Starts a server from the app's settings, the data file and the key store named by the system
	 * properties (defaults: the files of this project).
	 */
	public static GarlezaStubServer start() throws Exception {
		String dataFile = System.getProperty("garleza.stub.data", "stubs/server-data.json");
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dataFile).toPath()), StandardCharsets.UTF_8));
		GarlezaStubServer stub = new GarlezaStubServer(data, readSettings(new File("src/main/res/values/settings.xml")),
				new File(System.getProperty("javax.net.ssl.trustStore")),
				System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	static Map<String, String> readSettings(File file) throws Exception {
		Map<String, String> settings = new HashMap<>();
		NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("string");
		for (int i = 0; i < strings.getLength(); i++) {
			Element string = (Element) strings.item(i);
			settings.put(string.getAttribute("name"), string.getTextContent());
		}
		return settings;
	}

	private void handle(HttpExchange exchange) {
		int code = 200;
		String answer;
		try {
			String command = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
			if (!apiAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				throw new Failure(401, "Appen saknar behörighet.");
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
			synchronized (this) {
				answer = answer(command, request).toString();
			}
		} catch (Failure failure) {
			code = failure.code;
			answer = message(failure.getMessage()).toString();
		} catch (Exception e) {
			code = 500;
			answer = message("Serverfel: " + e).toString();
		}
		try {
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			exchange.close();
		}
	}

	Object answer(String command, JSONObject request) throws Exception {
		String association = request.optString("association", null);
		switch (command) {
			case "getassociationsV3":
				return data.getJSONArray("associations");
			case "getaboutkorpen":
				return new JSONObject().put("text", data.getString("aboutGarleza"));
			case "getaboutassociation":
				return new JSONObject().put("text", data.getJSONObject("aboutAssociation").optString(association, ""));
			case "getupcomingevents":
				return upcomingEvents();
			case "getgrouptrainings":
				return groupTrainings(association);
			case "gettrainingsessionsV2":
				return trainingSessions(association, request);
			case "validatecredentials":
				user(association, request.optString("credentials"), "user");
				return new JSONObject();
			case "getbookings":
				return bookings(user(association, request.optString("credentials"), "user"));
			case "addbooking":
				return addBooking(user(association, request.optString("credentials"), "user"), request);
			case "cancelbooking":
				return cancelBooking(user(association, request.optString("credentials"), "user"), request.optString("bookingId"));
			case "getteamsports":
				return teamSports(association);
			case "getcompetitions":
				return competitions(association, request.optString("sport"));
			case "getleaguetable":
				return leagueTable(request.optString("competitionId"));
			case "getupcomingmatches":
				return matches(request.optString("competitionId"), false);
			case "getplayedmatches":
				return matches(request.optString("competitionId"), true);
			case "GetPlayoffMatches":
				return playoffMatches(request.optString("competitionId"));
			case "gettopscorers":
				return topScorers(request.optString("competitionId"));
			case "getmatchesbyuser":
				return refereeMatches(association, user(association, request.optString("credentials"), request.optString("role")));
			case "getmatchbymatchid":
				return matchJson(findMatch(association, request.optString("matchId"), request.optString("sportId")));
			case "ReportResults":
				return reportResult(association, request);
			case "clientlog":
				return new JSONObject();
			default:
				throw new Failure(404, "Okänt kommando: " + command);
		}
	}

	// ------------------------------------------------------------------ users

	static String hash(String user, String password) {
		return Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** The user of the association and role whose credentials these are, else 401. */
	private String user(String association, String credentials, String role) throws Exception {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.getString("association").equals(association) && user.getString("role").equals(role)
					&& hash(user.getString("username"), user.getString("password")).equals(credentials)) {
				return user.getString("username");
			}
		}
		throw new Failure(401, "Fel användarnamn eller lösenord.");
	}

	// ------------------------------------------------------------------ dates

	private static LocalDateTime at(JSONObject item, String time) {
		return LocalDate.now().plusDays(item.optInt("day")).atTime(java.time.LocalTime.parse(time));
	}

	private static String weekDay(LocalDateTime time) {
		String day = time.getDayOfWeek().getDisplayName(TextStyle.FULL, SWEDISH) + " " + time.getDayOfMonth() + " "
				+ time.getMonth().getDisplayName(TextStyle.FULL, SWEDISH);
		return day.substring(0, 1).toUpperCase(SWEDISH) + day.substring(1);
	}

	private JSONArray upcomingEvents() throws Exception {
		JSONArray events = new JSONArray();
		JSONArray all = data.getJSONArray("events");
		for (int i = 0; i < all.length(); i++) {
			JSONObject event = all.getJSONObject(i);
			LocalDateTime start = at(event, event.getString("start"));
			events.put(new JSONObject().put("name", event.getString("name")).put("description", event.getString("description"))
					.put("facility", event.getString("facility")).put("start", start.format(DATE_HOUR))
					.put("end", at(event, event.getString("end")).format(DATE_HOUR)).put("weekDay", weekDay(start)));
		}
		return events;
	}

	// ------------------------------------------------------------------ group training

	private List<JSONObject> trainings(String association) throws Exception {
		List<JSONObject> trainings = new ArrayList<>();
		JSONArray all = data.getJSONArray("groupTrainings");
		for (int i = 0; i < all.length(); i++) {
			JSONObject training = all.getJSONObject(i);
			if (association == null || training.getString("association").equals(association)) trainings.add(training);
		}
		return trainings;
	}

	private List<JSONObject> sessions(String association) throws Exception {
		List<JSONObject> sessions = new ArrayList<>();
		for (JSONObject training : trainings(association)) {
			JSONArray all = training.getJSONArray("sessions");
			for (int i = 0; i < all.length(); i++) sessions.add(all.getJSONObject(i));
		}
		return sessions;
	}

	private JSONObject session(String association, String id) throws Exception {
		for (JSONObject session : sessions(association)) {
			if (session.getString("id").equals(id)) return session;
		}
		throw new Failure(404, "Passet finns inte.");
	}

	private JSONArray groupTrainings(String association) throws Exception {
		JSONArray answer = new JSONArray();
		for (JSONObject training : trainings(association)) {
			answer.put(new JSONObject().put("id", training.getString("id")).put("name", training.getString("name")));
		}
		return answer;
	}

	private JSONArray trainingSessions(String association, JSONObject request) throws Exception {
		String user = request.has("credentials") ? user(association, request.getString("credentials"), "user") : null;
		boolean booking = false;
		JSONArray associations = data.getJSONArray("associations");
		for (int i = 0; i < associations.length(); i++) {
			if (associations.getJSONObject(i).getString("name").equals(association)) booking = associations.getJSONObject(i).optBoolean("hasBooking");
		}
		JSONArray answer = new JSONArray();
		for (JSONObject training : trainings(association)) {
			if (!training.getString("id").equals(request.optString("activityId"))) continue;
			JSONArray all = training.getJSONArray("sessions");
			for (int i = 0; i < all.length(); i++) {
				JSONObject session = all.getJSONObject(i);
				String id = session.getString("id");
				List<String> places = booked.get(id);
				List<String> queue = queued.get(id);
				int free = session.getInt("places") - places.size();
				String status = places.contains(user) ? "booked" : queue.contains(user) ? "reservebooked"
						: free > 0 ? "bookable" : "reservebookable";
				// An association without booking answers no status and no booking info.
				JSONObject answerSession = sessionJson(session).put("id", id).put("name", session.getString("name"))
						.put("info", session.getString("info")).put("bookingStatus", booking ? status : "")
						.put("bookingInfo", !booking ? "" : free > 0 ? "Lediga platser: " + free : "Fullbokat, " + queue.size() + " i kö")
						.put("waitingListSize", String.valueOf(queue.size()))
						.put("bookingid", status.endsWith("booked") ? id + "-" + user : "")
						.put("waitingListPosition", queue.contains(user) ? String.valueOf(queue.indexOf(user) + 1) : "");
				answer.put(answerSession);
			}
		}
		return answer;
	}

	private static JSONObject sessionJson(JSONObject session) throws Exception {
		LocalDateTime start = at(session, session.getString("start"));
		return new JSONObject().put("facilityName", session.getString("facilityName"))
				.put("facilityInfo", session.getString("facilityInfo")).put("instructor", session.getString("instructor"))
				.put("start", start.format(DATE_HOUR)).put("end", at(session, session.getString("end")).format(DATE_HOUR))
				.put("weekDay", weekDay(start));
	}

	private JSONArray bookings(String user) throws Exception {
		JSONArray answer = new JSONArray();
		for (JSONObject session : sessions(null)) {
			String id = session.getString("id");
			List<String> queue = queued.get(id);
			if (booked.get(id).contains(user) || queue.contains(user)) {
				answer.put(sessionJson(session).put("bookingId", id + "-" + user).put("activityName", session.getString("name"))
						.put("waitingListPosition", queue.contains(user) ? String.valueOf(queue.indexOf(user) + 1) : ""));
			}
		}
		return answer;
	}

	private JSONObject addBooking(String user, JSONObject request) throws Exception {
		JSONObject session = session(request.optString("association"), request.optString("trainingSessionId"));
		String id = session.getString("id");
		List<String> places = booked.get(id);
		List<String> queue = queued.get(id);
		if (places.contains(user) || queue.contains(user)) throw new Failure(409, "Du är redan bokad på passet.");
		if (places.size() < session.getInt("places")) {
			places.add(user);
			return new JSONObject().put("message", "Du är bokad på " + session.getString("name") + ".").put("registered", true);
		}
		if (!request.optBoolean("reserveBooking")) throw new Failure(409, "Passet är fullbokat.");
		queue.add(user);
		return new JSONObject().put("message", "Du står på plats " + queue.size() + " i kön.").put("registered", true);
	}

	private JSONObject cancelBooking(String user, String bookingId) throws Exception {
		String id = bookingId.endsWith("-" + user) ? bookingId.substring(0, bookingId.length() - user.length() - 1) : "";
		List<String> places = booked.get(id);
		List<String> queue = queued.get(id);
		if (places != null && places.remove(user)) {
			if (!queue.isEmpty()) places.add(queue.remove(0));
		} else if (queue == null || !queue.remove(user)) {
			throw new Failure(404, "Bokningen finns inte.");
		}
		return new JSONObject();
	}

	// ------------------------------------------------------------------ team sports

	private JSONArray teamSports(String association) throws Exception {
		JSONArray answer = new JSONArray();
		JSONArray all = data.getJSONArray("teamSports");
		for (int i = 0; i < all.length(); i++) {
			JSONObject sport = all.getJSONObject(i);
			if (association == null || sport.getString("association").equals(association)) {
				answer.put(new JSONObject().put("sport", sport.getString("sport")).put("sportName", sport.getString("sportName")));
			}
		}
		return answer;
	}

	private JSONArray competitions(String association, String sport) throws Exception {
		JSONArray all = data.getJSONArray("teamSports");
		for (int i = 0; i < all.length(); i++) {
			JSONObject entry = all.getJSONObject(i);
			if (entry.getString("association").equals(association) && entry.getString("sport").equals(sport)) {
				return entry.getJSONArray("gameforms");
			}
		}
		throw new Failure(404, "Sporten finns inte.");
	}

	private List<JSONObject> competitionMatches(String competitionId) throws Exception {
		List<JSONObject> matches = new ArrayList<>();
		JSONArray all = data.getJSONArray("matches");
		for (int i = 0; i < all.length(); i++) {
			JSONObject match = all.getJSONObject(i);
			if (match.getString("competitionId").equals(competitionId)) matches.add(match);
		}
		matches.sort(Comparator.comparing(match -> at(match, match.optString("time"))));
		return matches;
	}

	private static boolean played(JSONObject match) throws Exception {
		return !at(match, match.getString("time")).isAfter(LocalDateTime.now());
	}

	private static JSONObject matchJson(JSONObject match) throws Exception {
		boolean reported = match.has("team1Score") && match.has("team2Score");
		return new JSONObject().put("matchId", match.getString("matchId")).put("sportId", match.getString("sportId"))
				.put("matchTime", at(match, match.getString("time")).format(DATE_HOUR))
				.put("arena", match.getString("arena")).put("field", match.getString("field"))
				.put("team1Name", match.getString("team1Name")).put("team2Name", match.getString("team2Name"))
				.put("team1Score", reported ? String.valueOf(match.getInt("team1Score")) : "")
				.put("team2Score", reported ? String.valueOf(match.getInt("team2Score")) : "")
				.put("gameRound", match.optInt("gameRound")).put("finalResult", reported);
	}

	private JSONArray matches(String competitionId, boolean played) throws Exception {
		JSONArray answer = new JSONArray();
		for (JSONObject match : competitionMatches(competitionId)) {
			if (played(match) == played) answer.put(matchJson(match));
		}
		return answer;
	}

	/** Early rounds first, so each round's matches stand together. */
	private JSONArray playoffMatches(String competitionId) throws Exception {
		List<JSONObject> matches = competitionMatches(competitionId);
		matches.sort(Comparator.comparing((JSONObject match) -> -match.optInt("gameRound")));
		JSONArray answer = new JSONArray();
		for (JSONObject match : matches) answer.put(matchJson(match));
		return answer;
	}

	private JSONArray leagueTable(String competitionId) throws Exception {
		Map<String, int[]> table = new LinkedHashMap<>(); // played, won, drawn, lost, goals for, goals against
		for (JSONObject match : competitionMatches(competitionId)) {
			int[] home = table.computeIfAbsent(match.getString("team1Name"), team -> new int[6]);
			int[] away = table.computeIfAbsent(match.getString("team2Name"), team -> new int[6]);
			if (!played(match) || !match.has("team1Score")) continue;
			int goals1 = match.getInt("team1Score");
			int goals2 = match.getInt("team2Score");
			count(home, goals1, goals2);
			count(away, goals2, goals1);
		}
		List<Map.Entry<String, int[]>> rows = new ArrayList<>(table.entrySet());
		rows.sort(Comparator.comparing((Map.Entry<String, int[]> row) -> -points(row.getValue()))
				.thenComparing(row -> -(row.getValue()[4] - row.getValue()[5])).thenComparing(Map.Entry::getKey));
		JSONObject status = data.optJSONObject("teamStatus");
		JSONArray answer = new JSONArray();
		for (Map.Entry<String, int[]> row : rows) {
			int[] counts = row.getValue();
			answer.put(new JSONObject().put("teamName", row.getKey()).put("playedMatches", String.valueOf(counts[0]))
					.put("wonCount", String.valueOf(counts[1])).put("drawCount", String.valueOf(counts[2]))
					.put("lostCount", String.valueOf(counts[3])).put("goalDifference", String.valueOf(counts[4] - counts[5]))
					.put("points", String.valueOf(points(counts)))
					.put("status", status == null ? "Rapporterad" : status.optString(competitionId + ":" + row.getKey(), "Rapporterad")));
		}
		return answer;
	}

	private static void count(int[] counts, int goalsFor, int goalsAgainst) {
		counts[0]++;
		counts[goalsFor > goalsAgainst ? 1 : goalsFor == goalsAgainst ? 2 : 3]++;
		counts[4] += goalsFor;
		counts[5] += goalsAgainst;
	}

	private static int points(int[] counts) {
		return counts[1] * 3 + counts[2];
	}

	private JSONArray topScorers(String competitionId) throws Exception {
		List<JSONObject> players = new ArrayList<>();
		JSONArray all = data.getJSONArray("players");
		for (int i = 0; i < all.length(); i++) {
			JSONObject player = all.getJSONObject(i);
			if (player.getString("competitionId").equals(competitionId)) players.add(player);
		}
		players.sort(Comparator.comparing((JSONObject player) -> -(player.optInt("goals") + player.optInt("assist")))
				.thenComparing(player -> -player.optInt("goals")));
		JSONArray answer = new JSONArray();
		for (JSONObject player : players) {
			answer.put(new JSONObject().put("playerName", player.getString("playerName")).put("teamName", player.getString("teamName"))
					.put("played", String.valueOf(player.getInt("played"))).put("goals", String.valueOf(player.getInt("goals")))
					.put("assist", String.valueOf(player.getInt("assist")))
					.put("points", String.valueOf(player.getInt("goals") + player.getInt("assist"))));
		}
		return answer;
	}

	// ------------------------------------------------------------------ referees

	private JSONArray refereeMatches(String association, String referee) throws Exception {
		JSONArray answer = new JSONArray();
		JSONArray all = data.getJSONArray("matches");
		for (int i = 0; i < all.length(); i++) {
			JSONObject match = all.getJSONObject(i);
			if (match.getString("association").equals(association) && referee.equals(match.optString("referee"))) {
				answer.put(matchJson(match));
			}
		}
		return answer;
	}

	/** The match of the association with this code; a sport, when given, must be the match's. */
	private JSONObject findMatch(String association, String matchId, String sportId) throws Exception {
		JSONArray all = data.getJSONArray("matches");
		for (int i = 0; i < all.length(); i++) {
			JSONObject match = all.getJSONObject(i);
			if (match.getString("association").equals(association) && match.getString("matchId").equals(matchId)
					&& (sportId.isEmpty() || match.getString("sportId").equals(sportId))) {
				return match;
			}
		}
		throw new Failure(404, "Matchen hittades inte.");
	}

	/** In Stockholm only the match's referee may report it; elsewhere the match code is the key. */
	private JSONObject reportResult(String association, JSONObject request) throws Exception {
		JSONObject match = findMatch(association, request.optString("matchId"), request.optString("sportId"));
		if ("Stockholm".equals(association)
				&& !user(association, request.optString("credentials"), "referee").equals(match.optString("referee"))) {
			throw new Failure(401, "Du är inte domare för matchen.");
		}
		try {
			int home = Integer.parseInt(request.optString("homeGoals").trim());
			int away = Integer.parseInt(request.optString("awayGoals").trim());
			if (home < 0 || away < 0) throw new NumberFormatException();
			match.put("team1Score", home).put("team2Score", away).put("comment", request.optString("comment"));
		} catch (NumberFormatException e) {
			throw new Failure(400, "Resultatet måste vara två heltal.");
		}
		return new JSONObject();
	}

	private static JSONObject message(String text) {
		try {
			return new JSONObject().put("message", text);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
