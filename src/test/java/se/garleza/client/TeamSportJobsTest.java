/*
 * End-to-end Robolectric tests of the team-sport screens, each starting from the start screen with
 * an association picked and the stub server restarted. The helpers chain a user's steps:
 * openTeamSport opens the sport picker, choose answers one picker dialog, openDivisionOne walks
 * the picker tree to one competition's choices screen, and open follows a button and waits for
 * loading to end. Robolectric does not launch started activities, so each step reads the intent
 * the last screen started and builds that activity itself. Results of screens started for a result
 * are handed back by hand.
 */
package se.garleza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import se.garleza.client.activities.CompetitionTableActivity;
import se.garleza.client.activities.CredentialsActivity;
import se.garleza.client.activities.MypageActivity;
import se.garleza.client.activities.ReportResultActivity;
import se.garleza.client.activities.SelectTeamSportActivity;
import se.garleza.client.activities.StartActivity;
import se.garleza.client.activities.TopScoreActivity;
import se.garleza.client.activities.ViewCompetitionChoicesActivity;
import se.garleza.client.activities.ViewCompetitionResultActivity;
import se.garleza.client.activities.ViewCompetitionScheduleActivity;
import se.garleza.client.service.helpers.FavoriteModel;

/**
 * Team sports, favourites and referee reporting, from the start screen against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamSportJobsTest {
	@Before
	public void server() throws Exception {
		// Reports change the server's data, so each test restarts it to begin from the same scores
		// and tables.
		TestSupport.restartServer();
	}


	/**
	 * Returns once the sport button is enabled, the sign that the sports for the picked
	 * association have arrived; follow fails the test if the team button started another activity.
	 */
	private static SelectTeamSportActivity openTeamSport(String association) throws Exception {
		StartActivity start = TestSupport.startWith(association).get();
		TestSupport.click(start, R.id.team_button);
		SelectTeamSportActivity select = TestSupport.follow(start, SelectTeamSportActivity.class).get();
		TestSupport.waitUntil(() -> select.findViewById(R.id.sport_button).isEnabled());
		return select;
	}

	/** Picks in each dialog that the button opens, in turn. */
	private static void choose(SelectTeamSportActivity select, int button, int item) throws Exception {
		// pick idles the main looper after the click, so a dialog that the pick opens is already
		// showing for the next choose.
		TestSupport.click(select, button);
		TestSupport.pick(TestSupport.waitForDialog(), item);
	}

	/** Team sports to the choices screen of Fotboll, 7-manna, Herrar, Division 1. */
	private static ViewCompetitionChoicesActivity openDivisionOne() throws Exception {
		// The sport's single game form is picked by itself, so the walk has no game-form step.
		SelectTeamSportActivity select = openTeamSport("Stockholm");
		choose(select, R.id.sport_button, 0);
		// The competition button is enabled only after the answer to the sport pick; choosing
		// before this wait would click a disabled button.
		TestSupport.waitUntil(() -> select.findViewById(R.id.competition_button).isEnabled());
		choose(select, R.id.competition_button, 0);
		choose(select, R.id.division_button, 0);
		ViewCompetitionChoicesActivity choices = TestSupport.follow(select, ViewCompetitionChoicesActivity.class).get();
		// The choices screen loads behind a progress dialog; waiting for it to close keeps later
		// reads from seeing an empty screen.
		TestSupport.waitUntil(() -> !TestSupport.isLoading());
		return choices;
	}

	/**
	 * Clicks a button, builds the activity it started and waits until its progress dialog closes;
	 * the started class must equal type or follow fails.
	 */
	private static <T extends Activity> T open(Activity from, int button, Class<T> type) throws Exception {
		TestSupport.click(from, button);
		T activity = TestSupport.follow(from, type).get();
		TestSupport.waitUntil(() -> !TestSupport.isLoading());
		return activity;
	}

	@Test
	public void pickersWalkTheCompetitionTreeAndPickSingleChoicesByThemselves() throws Exception {
		SelectTeamSportActivity select = openTeamSport("Stockholm");
		// The game-form button starts disabled, and with a single game form it stays disabled
		// after it is filled in.
		assertFalse(select.findViewById(R.id.game_form_button).isEnabled());
		choose(select, R.id.sport_button, 0);
		// One game form: picked by itself.
		TestSupport.waitUntil(() -> select.findViewById(R.id.competition_button).isEnabled());
		assertEquals("7-manna", TestSupport.text(select, R.id.game_form_button));
		assertFalse(select.findViewById(R.id.game_form_button).isEnabled());
		choose(select, R.id.competition_button, 0);
		assertEquals("Fotboll \u279e 7-manna \u279e Herrar", TestSupport.text(select, R.id.location));
		// Picking a division starts the choices screen at once; its extras carry the division's
		// name, the competition id and whether it is a cup.
		choose(select, R.id.division_button, 1);
		// getNextStartedActivity also removes the intent, so later reads in this test see only
		// what starts after this point.
		Intent choices = shadowOf(select).getNextStartedActivity();
		assertEquals(ViewCompetitionChoicesActivity.class.getName(), choices.getComponent().getClassName());
		assertEquals("Division 2", choices.getStringExtra("division"));
		assertEquals("1002", choices.getStringExtra("id"));
		assertFalse(choices.getBooleanExtra("isCups", true));

		// The cup: its division and competition are single choices, and it opens as a cup.
		choose(select, R.id.competition_button, 1);
		// The cup has a single division, so no division dialog opens and picking the competition
		// starts the choices screen straight away.
		Intent cup = shadowOf(select).getNextStartedActivity();
		assertEquals("1003", cup.getStringExtra("id"));
		assertTrue(cup.getBooleanExtra("isCups", false));

		// Innebandy: everything down to the division is single; the active competitions are picked.
		choose(select, R.id.sport_button, 1);
		// For Innebandy the first dialog that shows is the list of active competitions, two of
		// them, not a division picker.
		AlertDialog active = TestSupport.waitForDialog();
		assertEquals(2, active.getListView().getCount());
		TestSupport.pick(active, 1);
		Intent playoff = shadowOf(select).getNextStartedActivity();
		assertEquals("2002", playoff.getStringExtra("id"));
		assertTrue(playoff.getBooleanExtra("isCups", false));

		// Another game form whose single competition has one division: picked anew, its active
		// competitions are offered.
		SelectTeamSportActivity other = openTeamSport("Göteborg");
		choose(other, R.id.sport_button, 1);
		TestSupport.waitUntil(() -> other.findViewById(R.id.game_form_button).isEnabled());
		choose(other, R.id.game_form_button, 0);
		choose(other, R.id.division_button, 1);
		assertEquals("3102", shadowOf(other).getNextStartedActivity().getStringExtra("id"));
		choose(other, R.id.game_form_button, 1);
		assertEquals("Utan division", TestSupport.text(other, R.id.division_button));
		assertEquals(2, TestSupport.waitForDialog().getListView().getCount());
	}

	@Test
	public void favouriteStarAddsAndRemovesTheCompetitionAndItSurvivesARestart() throws Exception {
		ViewCompetitionChoicesActivity choices = openDivisionOne();
		assertEquals("Fotboll \u279e 7-manna \u279e Herrar \u279e Division 1", TestSupport.text(choices, R.id.location));
		// The star's text flips at once on the click, while the stored list is written later;
		// hence the wait on the preferences before reading them back.
		assertEquals(choices.getString(R.string.add_to_favorites), TestSupport.text(choices, R.id.favorite_text));
		TestSupport.click(choices, R.id.favorite_image);
		assertEquals(choices.getString(R.string.remove_from_favorites), TestSupport.text(choices, R.id.favorite_text));
		TestSupport.waitUntil(() -> !choices.getSharedPreferences("GARLEZA", 0).getString("favorites", "[]").equals("[]"));
		// A FavoriteModel built anew reads only what was stored, as a restarted app would; the one
		// entry is competition 1001, the Division 1 picked above.
		FavoriteModel afterRestart = new FavoriteModel(choices.getApplication());
		assertEquals(1, afterRestart.getFavorites().size());
		assertEquals(1001, afterRestart.getFavorites().get(0).getCompetitionId());

		// The schedule screen knows it, and its star removes it.
		ViewCompetitionScheduleActivity schedule = open(choices, R.id.match_schedule_button, ViewCompetitionScheduleActivity.class);
		// The schedule's star sits inside its list, so it is looked up through the list view, not
		// the activity.
		TextView star = ((View) schedule.findViewById(R.id.list)).findViewById(R.id.favorite_text);
		assertEquals(choices.getString(R.string.remove_from_favorites), star.getText().toString());
		star.performClick();
		assertEquals(choices.getString(R.string.add_to_favorites), star.getText().toString());
		// Zero stored favourites shows that this star removes the entry from storage, not only
		// from the label.
		assertEquals(0, new FavoriteModel(choices.getApplication()).getFavorites().size());
	}

	@Test
	public void leagueTableShowsNumbersForReportedTeamsAndTheStatusOtherwise() throws Exception {
		CompetitionTableActivity table = open(openDivisionOne(), R.id.competition_table_button, CompetitionTableActivity.class);
		StringBuilder texts = new StringBuilder();
		TestSupport.appendTexts(table.findViewById(R.id.table), texts);
		String rows = texts.toString();
		// FC Väst 1 win; Östra IF 2 draws; IK Söder 1 draw, but withdrawn; Norra BK 1 loss, 1 draw.
		assertTrue(rows, rows.contains("1.\u00a0FC Väst | 1 | 1/0/0 | 1 | 3 | "));
		assertTrue(rows, rows.contains("2.\u00a0Östra IF | 2 | 0/2/0 | 0 | 2 | "));
		// A withdrawn team shows the status text Utgått in place of its numbers, so its row holds
		// no games, record or points.
		assertTrue(rows, rows.contains("3.\u00a0IK Söder | Utgått | "));
		assertTrue(rows, rows.contains("4.\u00a0Norra BK | 2 | 0/1/1 | -1 | 1 | "));
	}

	@Test
	public void scheduleListsUpcomingMatchesByDayWithCalendarAndSelectionMode() throws Exception {
		ActivityController<ViewCompetitionScheduleActivity> controller;
		ViewCompetitionChoicesActivity choices = openDivisionOne();
		TestSupport.click(choices, R.id.match_schedule_button);
		controller = Robolectric.buildActivity(ViewCompetitionScheduleActivity.class, shadowOf(choices).getNextStartedActivity()).setup();
		ViewCompetitionScheduleActivity schedule = controller.get();
		// Waiting for more than one entry means rows have arrived; the test counts one entry as
		// not a match, so the count minus one gives the 3 matches.
		TestSupport.waitUntil(() -> TestSupport.list(schedule, R.id.list).getAdapter().getCount() > 1);
		ListView list = TestSupport.list(schedule, R.id.list);
		String rows = TestSupport.texts(list);
		assertTrue(rows, rows.contains("Zinkensdamms IP Plan 1 | 19:00 Norra BK - FC Väst"));
		assertTrue(rows, rows.contains("Tantolunden Plan A | 19:00 FC Väst - IK Söder"));
		// Only upcoming matches are listed, so this pairing followed by a score must not appear.
		assertFalse(rows, rows.contains("Östra IF - IK Söder 0"));
		assertEquals(3, list.getAdapter().getCount() - 1);

		// line_end is the row's calendar button. Its click starts an ACTION_INSERT intent with the
		// match as event title and the field as location.
		TestSupport.row(list, "Norra BK - FC Väst").findViewById(R.id.line_end).performClick();
		Intent calendar = shadowOf(schedule).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, calendar.getAction());
		assertEquals("Norra BK - FC Väst", calendar.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Zinkensdamms IP Plan 1", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

		// Selecting the calendar option through a RoboMenuItem turns on selection mode. The done
		// button shows, the footer hides and each row shows a radio button in place of its
		// calendar button.
		schedule.onOptionsItemSelected(new RoboMenuItem(R.id.calendar_option));
		assertEquals(View.VISIBLE, schedule.findViewById(R.id.done_edit).getVisibility());
		assertEquals(View.GONE, schedule.findViewById(R.id.footer).getVisibility());
		// The row is looked up afresh in the laid-out list so that the view checked shows the
		// current mode.
		View row = TestSupport.row(TestSupport.list(schedule, R.id.list), "Norra BK - FC Väst");
		assertEquals(View.VISIBLE, row.findViewById(R.id.radio_select).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.line_end).getVisibility());
		// Done ends selection mode and brings back the footer and each row's calendar button.
		TestSupport.click(schedule, R.id.done_edit);
		assertEquals(View.VISIBLE, schedule.findViewById(R.id.footer).getVisibility());
		row = TestSupport.row(TestSupport.list(schedule, R.id.list), "Norra BK - FC Väst");
		assertEquals(View.VISIBLE, row.findViewById(R.id.line_end).getVisibility());
	}

	@Test
	public void resultsListPlayedMatchesAndACupsRounds() throws Exception {
		ViewCompetitionResultActivity results = open(openDivisionOne(), R.id.result_button, ViewCompetitionResultActivity.class);
		String rows = TestSupport.texts(TestSupport.list(results, R.id.list));
		// Played matches show time, teams and score; Norra BK - FC Väst is not among them, as the
		// next check asserts.
		assertTrue(rows, rows.contains("19:00 FC Väst - Norra BK | 2 - 1"));
		assertTrue(rows, rows.contains("19:00 Norra BK - Östra IF | 3 - 3"));
		assertFalse(rows, rows.contains("Norra BK - FC Väst"));

		SelectTeamSportActivity select = openTeamSport("Stockholm");
		choose(select, R.id.sport_button, 0);
		TestSupport.waitUntil(() -> select.findViewById(R.id.competition_button).isEnabled());
		choose(select, R.id.competition_button, 1);
		ViewCompetitionChoicesActivity cup = TestSupport.follow(select, ViewCompetitionChoicesActivity.class).get();
		TestSupport.waitUntil(() -> !TestSupport.isLoading());
		// A cup has no results button; its schedule button opens the results screen, which lists
		// the rounds.
		assertEquals(View.GONE, cup.findViewById(R.id.result_button).getVisibility());
		ViewCompetitionResultActivity rounds = open(cup, R.id.match_schedule_button, ViewCompetitionResultActivity.class);
		String cupRows = TestSupport.texts(TestSupport.list(rounds, R.id.list));
		// Round headings come in order, the semifinal before the final.
		assertTrue(cupRows, cupRows.indexOf("Semifinal") < cupRows.indexOf("Final |"));
		assertTrue(cupRows, cupRows.contains("FC Väst - Norra BK | 2 - 0 | Semifinal"));
		// Only the final's teams are matched, not a score.
		assertTrue(cupRows, cupRows.contains("FC Väst - Hornstull FF | "));
	}

	@Test
	public void topScorersShowTwoRowsAPlayerOrAreHiddenWhenTheAssociationHasNone() throws Exception {
		TopScoreActivity scorers = open(openDivisionOne(), R.id.top_scores_button, TopScoreActivity.class);
		StringBuilder texts = new StringBuilder();
		TestSupport.appendTexts(scorers.findViewById(R.id.table), texts);
		// Each player takes two rows: place and name, then team, matches, goals, assists and
		// points under Lag, M, Mål, Ass and P. Sara Holm: 2 goals + 2 assists = 4 points; Ali
		// Demir: 3 + 0 = 3.
		assertTrue(texts.toString(), texts.toString().contains("1.\u00a0Sara Holm | Norra BK | 2 | 2 | 2 | 4 | 2.\u00a0Ali Demir | Östra IF | 2 | 3 | 0 | 3 |"));
		// With one heading row and two rows a player, 9 children means 4 players.
		assertEquals(9, ((TableLayout) scorers.findViewById(R.id.table)).getChildCount());
		// A heading over each column of the players' second rows.
		assertTrue(texts.toString(), texts.toString().startsWith("Lag | M | Mål | Ass | P | 1.\u00a0Sara Holm"));

		SelectTeamSportActivity select = openTeamSport("Göteborg");
		choose(select, R.id.sport_button, 0);
		// Göteborg's first sport has single choices all the way down, so the choices screen starts
		// without a dialog; peek leaves the intent in place for follow to take.
		TestSupport.waitUntil(() -> shadowOf(select).peekNextStartedActivity() != null);
		ViewCompetitionChoicesActivity choices = TestSupport.follow(select, ViewCompetitionChoicesActivity.class).get();
		assertEquals(View.GONE, choices.findViewById(R.id.top_scores_button).getVisibility());
		// The top scorers button is hidden, so the screen is built directly from the choices
		// screen's extras plus fetchteams false; for this association it shows
		// point_leaders_missing.
		TopScoreActivity none = Robolectric.buildActivity(TopScoreActivity.class,
				new Intent().putExtras(choices.getIntent()).putExtra("fetchteams", false)).setup().get();
		assertEquals(none.getString(R.string.point_leaders_missing), TestSupport.message(TestSupport.waitForDialog()));
	}

	/** Fills in the form and answers Ja; returns the message that follows. */
	private static String report(ReportResultActivity form, String score1, String score2) throws Exception {
		((EditText) form.findViewById(R.id.score1)).setText(score1);
		((EditText) form.findViewById(R.id.score2)).setText(score2);
		// Confirming first asks for confirmation; BUTTON_POSITIVE is the Ja answer that sends the
		// report.
		TestSupport.click(form, R.id.confirm);
		AlertDialog confirm = TestSupport.waitForDialog();
		TestSupport.click(confirm, DialogInterface.BUTTON_POSITIVE);
		// The wait ends only when loading is over and the showing alert is not the confirmation,
		// so the message read next answers the report rather than repeating the question.
		TestSupport.waitUntil(() -> !TestSupport.isLoading() && TestSupport.waitForDialogQuietly() != confirm);
		return TestSupport.message(TestSupport.waitForDialog());
	}

	@Test
	public void reportingOutsideStockholmFetchesTheMatchByCodeAndSendsTheScore() throws Exception {
		SelectTeamSportActivity select = openTeamSport("Göteborg");
		TestSupport.click(select, R.id.report_results);
		// The report screen is started for a result, so its request comes from the for-result list
		// and the activity is built by hand.
		Intent request = shadowOf(select).getNextStartedActivityForResult().intent;
		// Taken for a result, the start still stands in the started list; cleared so that no later wait sees it.
		shadowOf(select).clearNextStartedActivities();
		ReportResultActivity code = Robolectric.buildActivity(ReportResultActivity.class, request).setup().get();
		((EditText) code.findViewById(R.id.code_edit)).setText("7002");
		TestSupport.click(code, R.id.confirm);
		// The code 7002 is refused with wrong_code_body while no sport is picked; after the first
		// sport is picked, 9999 gives the load error and 7002 is accepted.
		assertEquals(code.getString(R.string.wrong_code_body), TestSupport.message(TestSupport.waitForDialog()));

		TestSupport.click(code, R.id.sport_button);
		TestSupport.pick(TestSupport.waitForDialog(), 0);
		((EditText) code.findViewById(R.id.code_edit)).setText("9999");
		TestSupport.click(code, R.id.confirm);
		assertEquals(code.getString(R.string.load_matches_error_msg), TestSupport.message(TestSupport.waitForDialog()));

		((EditText) code.findViewById(R.id.code_edit)).setText("7002");
		TestSupport.click(code, R.id.confirm);
		// On success the code screen finishes with a result; receiveResult hands it to the
		// team-sport screen, which then starts the report form for match 7002.
		TestSupport.waitUntil(code::isFinishing);
		shadowOf(select).receiveResult(request, shadowOf(code).getResultCode(), shadowOf(code).getResultIntent());
		ReportResultActivity form = TestSupport.follow(select, ReportResultActivity.class).get();
		assertEquals("Match ID: 7002", TestSupport.text(form, R.id.match_id));
		assertEquals("Valhalla IP Plan 3", TestSupport.text(form, R.id.match_place));
		assertEquals("Hisingen FF:", TestSupport.text(form, R.id.team_1));
		// This flow offers four result types; the referee flow in Stockholm offers two.
		assertEquals(4, ((Spinner) form.findViewById(R.id.result_type)).getAdapter().getCount());

		((EditText) form.findViewById(R.id.score1)).setText("123456");
		TestSupport.click(form, R.id.confirm);
		// A six-digit score is rejected with wrong_score_body; the alert is closed with its
		// positive button before the valid report.
		assertEquals(form.getString(R.string.wrong_score_body), TestSupport.message(TestSupport.waitForDialog()));
		TestSupport.click(TestSupport.waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(form.getString(R.string.report_result_success_msg), report(form, "4", "2"));

		// The new score shows in the results and the table.
		choose(select, R.id.sport_button, 0);
		TestSupport.waitUntil(() -> shadowOf(select).peekNextStartedActivity() != null);
		ViewCompetitionChoicesActivity choices = TestSupport.follow(select, ViewCompetitionChoicesActivity.class).get();
		TestSupport.waitUntil(() -> !TestSupport.isLoading());
		ViewCompetitionResultActivity results = open(choices, R.id.result_button, ViewCompetitionResultActivity.class);
		assertTrue(TestSupport.texts(TestSupport.list(results, R.id.list)).contains("Hisingen FF - Gårda IK | 4 - 2"));
		CompetitionTableActivity table = open(choices, R.id.competition_table_button, CompetitionTableActivity.class);
		StringBuilder texts = new StringBuilder();
		TestSupport.appendTexts(table.findViewById(R.id.table), texts);
		assertTrue(texts.toString(), texts.toString().contains("1.\u00a0Hisingen FF | 2 | 1/1/0 | 2 | 4 | "));
	}

	@Test
	public void refereeInStockholmLogsInPicksAMatchReportsAndLogsOut() throws Exception {
		SelectTeamSportActivity select = openTeamSport("Stockholm");
		// Domare shows while no referee is logged in; after login the field shows the user name
		// and the logout button appears.
		assertEquals("Domare", TestSupport.text(select, R.id.referee_section));
		TestSupport.click(select, R.id.report_results);
		// submitLogin only fills in and confirms the form; the result is handed back by hand
		// below, as logIn does, so the login mode text can be checked first.
		CredentialsActivity login = TestSupport.submitLogin(select, "domare1", "visselpipa");
		assertEquals("Domarinloggning", TestSupport.text(login, R.id.login_mode_text));
		TestSupport.waitUntil(login::isFinishing);
		shadowOf(select).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("domare1", TestSupport.text(select, R.id.referee_section));
		assertEquals(View.VISIBLE, select.findViewById(R.id.extra_btn).getVisibility());

		// After login the screen offers the referee's 7 matches, each text the teams, then a
		// newline and a parenthesis.
		AlertDialog matches = TestSupport.waitForDialog();
		assertEquals(7, matches.getListView().getCount());
		assertTrue(String.valueOf(matches.getListView().getItemAtPosition(3)).startsWith("FC Väst - Östra IF\n("));
		TestSupport.pick(matches, 3);
		ReportResultActivity form = TestSupport.follow(select, ReportResultActivity.class).get();
		assertEquals("Match ID: 5004", TestSupport.text(form, R.id.match_id));
		assertEquals(2, ((Spinner) form.findViewById(R.id.result_type)).getAdapter().getCount());
		assertEquals(form.getString(R.string.report_result_success_msg), report(form, "1", "0"));

		// extra_btn logs out after a confirmation, and the stored referee name becomes the empty
		// string.
		TestSupport.click(select, R.id.extra_btn);
		TestSupport.click(TestSupport.waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Domare", TestSupport.text(select, R.id.referee_section));
		assertEquals("", select.getSharedPreferences("GARLEZA", 0).getString("username_referee", ""));
	}

	@Test
	public void aWrongRefereeLoginShowsTheServersMessageAndIsForgotten() throws Exception {
		SelectTeamSportActivity select = openTeamSport("Stockholm");
		TestSupport.click(select, R.id.report_results);
		// With a wrong password the server's own message shows and no referee name is stored.
		CredentialsActivity login = TestSupport.submitLogin(select, "domare1", "fel");
		assertEquals("Fel användarnamn eller lösenord.", TestSupport.message(TestSupport.waitForDialog()));
		assertEquals("", login.getSharedPreferences("GARLEZA", 0).getString("username_referee", ""));
	}

	@Test
	public void myPageFavouritesListTheMatchesOfEachFavouriteCompetition() throws Exception {
		ViewCompetitionChoicesActivity choices = openDivisionOne();
		// Clicking favorite_text adds the competition just as favorite_image does in the earlier
		// test, as the wait on the stored list shows.
		TestSupport.click(choices, R.id.favorite_text);
		TestSupport.waitUntil(() -> !choices.getSharedPreferences("GARLEZA", 0).getString("favorites", "[]").equals("[]"));
		TestSupport.click(choices, R.id.mypage_button);
		ActivityController<MypageActivity> controller = Robolectric.buildActivity(MypageActivity.class,
				shadowOf(choices).getNextStartedActivity()).setup();
		MypageActivity mypage = controller.get();
		TestSupport.click(mypage, R.id.tagged_button);
		ListView list = TestSupport.list(mypage, R.id.favorite_list);
		// The list follows the answers, with no time passing on the main looper's clock.
		long end = System.currentTimeMillis() + 10000;
		while (TestSupport.list(mypage, R.id.favorite_list).getAdapter().getCount() != 3) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(shadowOf(mypage).getOptionsMenu().findItem(R.id.calendar_option).isVisible());
		String rows = TestSupport.texts(list);
		assertTrue(rows, rows.contains("19:00 Norra BK - FC Väst"));
		// Each favourite's header names its path without the game form: Fotboll, Herrar, Division
		// 1.
		assertTrue(rows, rows.contains("Fotboll \u279e Herrar \u279e Division 1"));

		// A row opens the schedule, the header's button the choices screen.
		View row = TestSupport.row(list, "19:00 FC Väst - IK Söder");
		// performItemClick takes an adapter position, so the child index is offset by the first
		// visible position.
		int position = list.indexOfChild(row) + list.getFirstVisiblePosition();
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Intent schedule = shadowOf(mypage).getNextStartedActivity();
		assertEquals(ViewCompetitionScheduleActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals("1001", schedule.getStringExtra("id"));
		java.util.ArrayList<View> more = new java.util.ArrayList<>();
		// The header's button is found by its text, the more string; the first match belongs to
		// the only favourite.
		mypage.findViewById(R.id.favorite_list).findViewsWithText(more, mypage.getString(R.string.more), View.FIND_VIEWS_WITH_TEXT);
		more.get(0).performClick();
		assertEquals(ViewCompetitionChoicesActivity.class.getName(), shadowOf(mypage).getNextStartedActivity().getComponent().getClassName());

		// In this list the row's calendar button is other, not line_end as on the schedule screen.
		TestSupport.row(list, "19:00 Norra BK - FC Väst").findViewById(R.id.other).performClick();
		assertEquals("Norra BK - FC Väst", shadowOf(mypage).getNextStartedActivity().getStringExtra(CalendarContract.Events.TITLE));

		mypage.onOptionsItemSelected(new RoboMenuItem(R.id.calendar_option));
		assertEquals(View.VISIBLE, mypage.findViewById(R.id.done_edit).getVisibility());
		row = TestSupport.row(TestSupport.list(mypage, R.id.favorite_list), "19:00 Norra BK - FC Väst");
		assertEquals(View.VISIBLE, row.findViewById(R.id.radio_select).getVisibility());

		// With Göteborg picked (no top scorers), Stockholm's favourite opens with Stockholm's data.
		StartActivity start = TestSupport.startWith("Göteborg").get();
		TestSupport.click(start, R.id.mypage_button);
		MypageActivity other = TestSupport.follow(start, MypageActivity.class).get();
		TestSupport.waitUntil(() -> TestSupport.list(other, R.id.favorite_list).getAdapter().getCount() == 3);
		more.clear();
		other.findViewById(R.id.favorite_list).findViewsWithText(more, other.getString(R.string.more), View.FIND_VIEWS_WITH_TEXT);
		more.get(0).performClick();
		ViewCompetitionChoicesActivity stockholm = TestSupport.follow(other, ViewCompetitionChoicesActivity.class).get();
		TestSupport.waitUntil(() -> !TestSupport.isLoading());
		assertEquals(View.VISIBLE, stockholm.findViewById(R.id.top_scores_button).getVisibility());
	}
}
