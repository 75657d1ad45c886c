/*
 * Robolectric tests of the layers below the screens: the promise type's callback rules, the
 * service taken from RoboGuice and its cache, server error codes, match-entry day grouping and
 * text lines, favourites and the persistent cache. Service calls go through await, which puts
 * result and error callbacks into the shared outcomes list and polls until something arrives. Each
 * test restarts the server first and stops it partway through to reach the error paths.
 */
package se.garleza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaServiceException;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.service.helpers.CompetitionEntry;
import se.garleza.client.service.helpers.CompetitionEntryBuilder;
import se.garleza.client.service.helpers.FavoriteModel;
import se.garleza.client.service.helpers.GarlezaPromise;
import se.garleza.client.utils.GarlezaTools;
import se.garleza.client.utils.GenericCache;

/**
 * The rules that the screens rest on: promises, the cached service and the connector's errors, and
 * the models' grouping and keys.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
	/**
	 * Holds whatever the callbacks deliver, whether values or throwables. It is cleared before
	 * each use so an earlier outcome is never read.
	 */
	private final List<Object> outcomes = new ArrayList<>();

	@Before
	public void server() throws Exception {
		TestSupport.restartServer();
	}

	/**
	 * The instance comes from the application's injector on every call. The cache test checks that
	 * two calls return equal instances.
	 */
	private GarlezaService service() {
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(GarlezaService.class);
	}

	/**
	 * Returns only the first outcome. The callbacks are added after the call has started, so this
	 * relies on the promise delivering to callbacks that register late.
	 */
	private Object await(GarlezaPromise promise) throws Exception {
		outcomes.clear();
		promise.onResult(outcomes::add).onError(outcomes::add);
		TestSupport.waitUntil(() -> !outcomes.isEmpty());
		return outcomes.get(0);
	}

	@Test
	public void promiseRunsLateCallbacksTurnsAThrowingResultCallbackIntoAnErrorAndStopsWhenCancelled() throws Exception {
		GarlezaPromise promise = new GarlezaPromise();
		// The result is set before any callback is registered, yet both callbacks must still run,
		// in the order they were added.
		promise.setResult(new GarlezaValue(new JSONObject()));
		promise.onResult(value -> outcomes.add("first")).onResult(value -> outcomes.add("second"));
		assertTrue("callbacks run later, on the main looper", outcomes.isEmpty());
		TestSupport.waitUntil(() -> outcomes.size() == 2);
		assertEquals("first", outcomes.get(0));

		GarlezaPromise failing = new GarlezaPromise();
		// Calling requireArray on an object value throws IllegalStateException. That skips the
		// second result callback and hands the exception to onError, so exactly one outcome is
		// recorded.
		failing.onResult(value -> value.requireArray()).onResult(value -> outcomes.add("not reached")).onError(outcomes::add);
		outcomes.clear();
		failing.setResult(new GarlezaValue(new JSONObject()));
		TestSupport.waitUntil(() -> !outcomes.isEmpty());
		assertTrue(outcomes.get(0) instanceof IllegalStateException);
		assertEquals(1, outcomes.size());

		GarlezaPromise cancelled = new GarlezaPromise();
		cancelled.onResult(outcomes::add).onError(outcomes::add);
		outcomes.clear();
		// Cancelling before the error arrives must suppress every callback, so outcomes stays
		// empty.
		cancelled.cancel();
		cancelled.setError(new Exception());
		TestSupport.waitUntil(() -> true);
		assertTrue(outcomes.isEmpty());
	}

	@Test
	public void serverErrorsCarryTheirCodeAndMessage() throws Exception {
		// The credentials are hashed with makeHash from a user name and a wrong password. The
		// server answers 401, and its message is carried in the exception's value.
		Object wrong = await(service().validateCredentials("Stockholm", GarlezaTools.makeHash("anna", "fel")));
		assertEquals(401, ((GarlezaServiceException) wrong).getCode());
		assertEquals("Fel användarnamn eller lösenord.", ((GarlezaServiceException) wrong).getValue().getObject().optString("message"));

		Object unknown = await(service().getMatchById("Göteborg", "1", "5001"));
		assertEquals(404, ((GarlezaServiceException) unknown).getCode());

		TestSupport.stopServer();
		// An unreachable server gives code 0 and an exception with no value.
		Object unreachable = await(service().getTeamSports("Stockholm"));
		assertEquals(0, ((GarlezaServiceException) unreachable).getCode());
		assertFalse(((GarlezaServiceException) unreachable).hasValue());
	}

	@Test
	public void cachedServiceKeepsAnswersButNotErrors() throws Exception {
		GarlezaService service = service();
		assertEquals(service, service());
		TestSupport.stopServer();
		// The failed first call must not be cached. After the restart, the same call reaches the
		// server and returns a value.
		assertTrue(await(service.getAboutGarleza()) instanceof Throwable);
		TestSupport.restartServer();
		GarlezaValue about = (GarlezaValue) await(service.getAboutGarleza());
		assertTrue(await(service.getAssociations()) instanceof GarlezaValue);
		TestSupport.stopServer();
		// With the server down, the cached service returns the value it kept earlier and the three
		// stored associations.
		assertEquals(about, await(service.getAboutGarleza()));
		assertEquals(3, ((GarlezaValue) await(service.getAssociations())).getArray().length());
		assertTrue("other keys still ask the server", await(service.getGroupTrainings("Stockholm")) instanceof Throwable);
	}

	@Test
	public void matchesGroupByDayAndCountRoundsBackFromTheFinal() throws Exception {
		JSONObject json = new JSONObject().put("matchId", "1").put("team1Name", "A").put("team2Name", "B")
				.put("matchTime", "2026-12-14 18:00").put("arena", "Valhalla IP").put("field", "Plan 3").put("gameRound", 1);
		CompetitionEntry evening = new CompetitionEntryBuilder().fromJSONObject(json).build();
		// put changes the same JSONObject, so each build keeps the other fields and replaces only
		// the time.
		CompetitionEntry morning = new CompetitionEntryBuilder().fromJSONObject(json.put("matchTime", "2026-12-14 09:30")).build();
		// Midnight of the next day must fall into a separate group from both times on the 14th.
		CompetitionEntry nextDay = new CompetitionEntryBuilder().fromJSONObject(json.put("matchTime", "2026-12-15 00:00")).build();
		assertEquals(evening.getGroupMatchDateLong(), morning.getGroupMatchDateLong());
		assertFalse(evening.getGroupMatchDateLong() == nextDay.getGroupMatchDateLong());
		// 14 December 2026 is a Monday, and the day and month names are Swedish.
		assertEquals("Måndag 14 december", evening.getGroupMatchDateWeekText());
		assertEquals(1, evening.getGameRound());
		assertEquals("Mån 14 dec. Valhalla IP Plan 3", evening.getLine1());
		assertEquals("18:00 A - B", evening.getLine2());

		// An empty time gives a null match time, and the second line drops the time prefix.
		CompetitionEntry untimed = new CompetitionEntryBuilder().fromJSONObject(json.put("matchTime", "")).build();
		assertNull(untimed.getMatchTime());
		assertEquals("A - B", untimed.getLine2());
		try {
			// A JSON object with only team1Name is refused by fromJSONObject itself with a
			// JSONException.
			new CompetitionEntryBuilder().fromJSONObject(new JSONObject().put("team1Name", "A"));
			throw new AssertionError("a match without its teams is refused");
		} catch (org.json.JSONException expected) {
		}
		// The makeHash output for one user name and password is pinned to a fixed string.
		assertEquals("YW5uYTphbm5hMTIz", GarlezaTools.makeHash("anna", "anna123"));
		// The day id is the date written as yyyyMMdd and read as a number: 2026-12-14 gives
		// 20261214.
		assertEquals(20261214L, GarlezaTools.convertDateToId(evening.getMatchTime()));
	}

	@Test
	public void favouritesAreFoundByAssociationAndCompetitionAndCacheValuesSurviveASave() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FavoriteModel model = new FavoriteModel(app);
		model.addFavorite(new FavoriteModel.FavoriteBuilder().setSelectedAssociation("Stockholm").setCompetitionId("1001")
				.setSelectedSport("Fotboll").setSelectedTeam("").setCups(true).build());
		// This key lacks the sport and cups fields yet still counts as the same favourite. A
		// different association with the same competition does not match.
		FavoriteModel.Favorite sameCompetition = new FavoriteModel.FavoriteBuilder().setSelectedAssociation("Stockholm")
				.setCompetitionId("1001").setSelectedTeam("").build();
		assertTrue(model.isFavorited(sameCompetition));
		assertFalse(model.isFavorited(new FavoriteModel.FavoriteBuilder().setSelectedAssociation("Göteborg")
				.setCompetitionId("1001").setSelectedTeam("").build()));
		// A new model reads what the first one stored. The cups flag survives the round trip, and
		// the removal is visible to a third instance.
		FavoriteModel reread = new FavoriteModel(app);
		assertTrue(reread.getFavorites().get(0).isCups());
		reread.removeFavorite(sameCompetition);
		assertTrue(new FavoriteModel(app).getFavorites().isEmpty());

		GenericCache cache = new GenericCache(app);
		cache.putPersistent("list", new GarlezaValue(new JSONArray().put(1)));
		cache.putPersistent("object", new GarlezaValue(new JSONObject().put("a", "b")));
		// putPersistent alone writes nothing, so a new cache finds nothing until saveToDisk runs.
		assertFalse(new GenericCache(app).getPersistent("list").isPresent());
		cache.saveToDisk();
		GenericCache restarted = new GenericCache(app);
		assertEquals(1, restarted.getPersistent("list").get().requireArray().getArray().length());
		assertEquals("b", restarted.getPersistent("object").get().requireObject().getObject().optString("a"));
		// A value holding an array returns null from getObject.
		assertNull(restarted.getPersistent("list").get().getObject());
	}
}
