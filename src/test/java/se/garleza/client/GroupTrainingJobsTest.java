/*
 * Robolectric tests that drive the group-training and My page screens, starting from StartActivity
 * against a test server. They check the rows each list shows, the dialogs that appear, and what
 * lands in the "GARLEZA" preferences. Two helpers step from the start screen to the trainings list
 * and then to one training's sessions, each waiting until the list is shown or filled. Several
 * tests stop the server midway, to show that answers fetched earlier are shown again. The
 * association picked at start changes the data: with Stockholm there are several trainings and
 * bookings, with Göteborg one training and no booking.
 */
package se.garleza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.garleza.client.activities.CredentialsActivity;
import se.garleza.client.activities.MypageActivity;
import se.garleza.client.activities.SelectGroupTrainingActivity;
import se.garleza.client.activities.StartActivity;
import se.garleza.client.activities.ViewGroupTrainingActivity;

/**
 * Group training, booking, login and My page's bookings, from the start screen against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTrainingJobsTest {
	/**
	 * Runs before each test, so each test starts against a freshly restarted server.
	 */
	@Before
	public void server() throws Exception {
		TestSupport.restartServer();
	}


	/**
	 * Returns only once group_list is visible, so callers can read its rows straight away.
	 */
	private static SelectGroupTrainingActivity openGroupTraining(StartActivity start) throws Exception {
		TestSupport.click(start, R.id.group_button);
		SelectGroupTrainingActivity select = TestSupport.follow(start, SelectGroupTrainingActivity.class).get();
		TestSupport.waitUntil(() -> select.findViewById(R.id.group_list).getVisibility() == View.VISIBLE);
		return select;
	}

	private static ViewGroupTrainingActivity openSessions(SelectGroupTrainingActivity select, String training) throws Exception {
		ListView list = select.findViewById(R.id.group_list);
		View row = TestSupport.row(list, training);
		// indexOfChild counts only the rows on screen, but performItemClick wants the adapter
		// position, so the first visible position is added. For example, child 2 with first
		// visible position 5 is item 7.
		int position = list.indexOfChild(row) + list.getFirstVisiblePosition();
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		ViewGroupTrainingActivity sessions = TestSupport.follow(select, ViewGroupTrainingActivity.class).get();
		// Waits for more than one item, because one item in the adapter is not a session; the
		// sessions test below takes count minus one as the number of sessions.
		TestSupport.waitUntil(() -> TestSupport.list(sessions, R.id.list).getAdapter().getCount() > 1);
		return sessions;
	}

	@Test
	public void groupTrainingListsTheTrainingsAndKeepsThem() throws Exception {
		StartActivity start = TestSupport.startWith("Stockholm").get();
		SelectGroupTrainingActivity select = openGroupTraining(start);
		String rows = TestSupport.texts(select.findViewById(R.id.group_list));
		// texts joins a row's fields with " | " and ends each row with a newline. The trainings
		// must appear in this order.
		assertTrue(rows, rows.startsWith("Gruppträning | \nSpinning | \nYoga | \nPilates"));
		assertEquals(View.VISIBLE, select.findViewById(R.id.layout_log_info).getVisibility());

		TestSupport.stopServer();
		// The screen is opened again with the server stopped and without waiting, so its rows must
		// come straight from what the first visit kept.
		TestSupport.click(start, R.id.group_button);
		SelectGroupTrainingActivity again = TestSupport.follow(start, SelectGroupTrainingActivity.class).get();
		assertTrue(TestSupport.texts(again.findViewById(R.id.group_list)).contains("Yoga"));
	}

	@Test
	public void aSingleTrainingOpensItsSessionsAtOnce() throws Exception {
		StartActivity start = TestSupport.startWith("Göteborg").get();
		TestSupport.click(start, R.id.group_button);
		SelectGroupTrainingActivity select = TestSupport.follow(start, SelectGroupTrainingActivity.class).get();
		// With a single training, the select screen finishes itself and starts the sessions
		// screen. It passes the training's id "3" as the "id" extra, and the booking info bar
		// stays hidden.
		TestSupport.waitUntil(select::isFinishing);
		Intent sessions = shadowOf(select).getNextStartedActivity();
		assertEquals(ViewGroupTrainingActivity.class.getName(), sessions.getComponent().getClassName());
		assertEquals("3", sessions.getStringExtra("id"));
		assertEquals(View.GONE, select.findViewById(R.id.layout_log_info).getVisibility());
	}

	@Test
	public void sessionsShowTheirStatusAndBookingResumesAfterTheLogin() throws Exception {
		StartActivity start = TestSupport.startWith("Stockholm").get();
		ViewGroupTrainingActivity sessions = openSessions(openGroupTraining(start), "Spinning");
		ListView list = TestSupport.list(sessions, R.id.list);
		String rows = TestSupport.texts(list);
		// Times appear as a range with no-break spaces around an en dash. A session with free
		// places offers Boka, and the info line shows the server's text.
		assertTrue(rows, rows.contains("Spinning 45 18:00\u00a0\u2013\u00a018:45 | Plats: Eriksdalshallen, Sal 2 | Ledare: Lena Ek | Övrigt: Ta med vattenflaska. | Lediga platser: 10 | Boka"));
		// A full session shows its queue length, here 0, and offers Reservboka instead of Boka.
		assertTrue(rows, rows.contains("Spinning 60 07:00\u00a0\u2013\u00a008:00 | Plats: Eriksdalshallen, Sal 2 | Ledare: Lena Ek | Fullbokat, 0 i kö | Reservboka"));
		// The ended session is not listed, and a session without a leader hides that line.
		assertEquals(3, list.getAdapter().getCount() - 1);
		assertFalse(TestSupport.texts(list).contains("Ledare: -"));

		// Boka without a login: the login screen first, then the booking goes on.
		TestSupport.row(list, "Spinning 45 18:00").findViewById(R.id.booking).performClick();
		TestSupport.logIn(sessions, "anna", "anna123");
		// The first dialog after logging in asks for confirmation; its positive button sends the
		// booking.
		TestSupport.click(TestSupport.waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog booked = TestSupport.waitForDialog();
		assertEquals("Du är bokad på Spinning 45.", TestSupport.message(booked));
		TestSupport.click(booked, DialogInterface.BUTTON_POSITIVE);
		// After the receipt is dismissed the list reloads. The booked row no longer shows free
		// places and offers Avboka instead.
		TestSupport.waitUntil(() -> TestSupport.texts(TestSupport.list(sessions, R.id.list)).contains("Ta med vattenflaska. | Avboka"));

		// Reservboka the full session: asks, then the queue place.
		TestSupport.row(TestSupport.list(sessions, R.id.list), "Spinning 60").findViewById(R.id.booking).performClick();
		TestSupport.click(TestSupport.waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog queued = TestSupport.waitForDialog();
		// Queue place 1, because the queue held 0 before.
		assertEquals("Du står på plats 1 i kön.", TestSupport.message(queued));
		TestSupport.click(queued, DialogInterface.BUTTON_POSITIVE);
		// The booked queue row shows place over queue length, here 1/1, and offers Avboka.
		TestSupport.waitUntil(() -> TestSupport.texts(TestSupport.list(sessions, R.id.list)).contains("Din plats i kön: 1/1 | Avboka"));

		// Avboka asks, cancels and reloads.
		TestSupport.row(TestSupport.list(sessions, R.id.list), "Spinning 45 18:00").findViewById(R.id.booking).performClick();
		TestSupport.click(TestSupport.waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		// Back to 10 free places, the same count as before booking, which shows the reload picked
		// up the cancel.
		TestSupport.waitUntil(() -> TestSupport.texts(TestSupport.list(sessions, R.id.list)).contains("Lediga platser: 10 | Boka"));
	}

	@Test
	public void aTrainingWithOnlyEndedSessionsShowsTheEmptyScheduleMessage() throws Exception {
		StartActivity start = TestSupport.startWith("Stockholm").get();
		SelectGroupTrainingActivity select = openGroupTraining(start);
		ListView list = select.findViewById(R.id.group_list);
		View row = TestSupport.row(list, "Pilates");
		// Here the position passed is the child index alone, which equals the adapter position
		// only while the list is scrolled to its first row.
		list.performItemClick(row, list.indexOfChild(row), list.getItemIdAtPosition(list.indexOfChild(row)));
		ViewGroupTrainingActivity sessions = TestSupport.follow(select, ViewGroupTrainingActivity.class).get();
		AlertDialog empty = TestSupport.waitForDialog();
		assertEquals(sessions.getString(R.string.empty_schedule), TestSupport.message(empty));
		TestSupport.click(empty, DialogInterface.BUTTON_POSITIVE);
		// Dismissing the empty_schedule dialog finishes the sessions screen.
		assertTrue(sessions.isFinishing());
	}

	@Test
	public void loginChecksTheCredentialsAndTheHeaderLogsOut() throws Exception {
		StartActivity start = TestSupport.startWith("Stockholm").get();
		SelectGroupTrainingActivity select = openGroupTraining(start);
		// Before any login the header reads "Bokningsinfo", and tapping it shows the booking
		// rules.
		assertEquals("Bokningsinfo", TestSupport.text(select, R.id.location));
		TestSupport.click(select, R.id.info_wrapper);
		assertTrue(TestSupport.message(TestSupport.waitForDialog()).startsWith("Avboka senast två timmar"));

		// Empty fields and wrong credentials each give their message.
		TestSupport.click(select, R.id.login_or_out);
		CredentialsActivity login = TestSupport.submitLogin(select, "", "");
		// The login screen names the association in its mode text.
		assertEquals("Stockholm Login", TestSupport.text(login, R.id.login_mode_text));
		// Empty fields give the invalid_username_or_password text, while the wrong password below
		// gives a different, literal message.
		assertEquals(login.getString(R.string.invalid_username_or_password), TestSupport.message(TestSupport.waitForDialog()));
		TestSupport.click(select, R.id.login_or_out);
		CredentialsActivity wrong = TestSupport.submitLogin(select, "anna", "fel");
		assertEquals("Fel användarnamn eller lösenord.", TestSupport.message(TestSupport.waitForDialog()));
		// A failed login stores no username.
		assertNull(wrong.getSharedPreferences("GARLEZA", 0).getString("username", null));

		TestSupport.click(select, R.id.login_or_out);
		TestSupport.logIn(select, "anna", "anna123");
		// A good login stores the username under "username" in the "GARLEZA" preferences.
		assertEquals("anna", select.getSharedPreferences("GARLEZA", 0).getString("username", null));

		// My page's header shows the user and logs out after asking.
		TestSupport.click(select, R.id.mypage_button);
		MypageActivity mypage = TestSupport.follow(select, MypageActivity.class).get();
		assertEquals("anna", TestSupport.text(mypage, R.id.location));
		assertEquals(mypage.getString(R.string.logout), TestSupport.text(mypage, R.id.login_or_out));
		TestSupport.click(mypage, R.id.login_or_out);
		TestSupport.click(TestSupport.waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		// Confirming the logout dialog clears the stored username, and the header button turns
		// back to login.
		assertNull(mypage.getSharedPreferences("GARLEZA", 0).getString("username", null));
		assertEquals(mypage.getString(R.string.login), TestSupport.text(mypage, R.id.login_or_out));
	}

	/** The unbooking goes through the login screen, which hands a stored login straight back. */
	private static void handBackStoredLogin(MypageActivity mypage) {
		// Takes the Intent that My page started for a result and checks that it targets
		// CredentialsActivity.
		Intent request = shadowOf(mypage).getNextStartedActivityForResult().intent;
		assertEquals(new android.content.ComponentName(mypage, CredentialsActivity.class), request.getComponent());
		// Builds the login screen from that same Intent. With a stored login it finishes during
		// setup. Robolectric does not pass results between activities on its own, so receiveResult
		// hands its result code and data back to My page.
		CredentialsActivity stored = Robolectric.buildActivity(CredentialsActivity.class, request).setup().get();
		assertTrue(stored.isFinishing());
		shadowOf(mypage).receiveResult(request, shadowOf(stored).getResultCode(), shadowOf(stored).getResultIntent());
	}

	@Test
	public void myPageLogsInListsBookingsUnbooksAndKeepsThem() throws Exception {
		StartActivity start = TestSupport.startWith("Stockholm").get();
		TestSupport.click(start, R.id.mypage_button);
		ActivityController<MypageActivity> controller = Robolectric.buildActivity(MypageActivity.class,
				shadowOf(start).getNextStartedActivity()).setup();
		MypageActivity mypage = controller.get();
		// Logged out, the form is the one way in.
		assertFalse(mypage.findViewById(R.id.login_or_out).isShown());
		// Confirming the empty form gives the invalid_username_or_password text.
		TestSupport.click(mypage, R.id.confirm);
		assertEquals(mypage.getString(R.string.invalid_username_or_password), TestSupport.message(TestSupport.waitForDialog()));

		((EditText) mypage.findViewById(R.id.username)).setText("bertil");
		((EditText) mypage.findViewById(R.id.password)).setText("bertil123");
		TestSupport.click(mypage, R.id.confirm);
		// Waits until the bookings header reads "Bokningar:", which marks the list as filled after
		// the form login.
		TestSupport.waitUntil(() -> TestSupport.text(mypage, R.id.empty_list).equals("Bokningar:"));
		assertEquals("bertil", TestSupport.text(mypage, R.id.location));
		assertTrue(mypage.findViewById(R.id.login_or_out).isShown());
		ListView list = TestSupport.list(mypage, R.id.list);
		String rows = TestSupport.texts(list);
		assertTrue(rows, rows.contains("Spinning 60 07:00\u00a0\u2013\u00a008:00 | Plats: Eriksdalshallen, Sal 2 | Ledare: Lena Ek"));
		// A booking with no leader shows no Ledare line.
		assertTrue(rows, rows.contains("Spinning 45 12:00\u00a0\u2013\u00a012:45 | Plats: Eriksdalshallen, Sal 2 | Avboka"));
		// A queued booking shows its place in the queue and can still be cancelled.
		assertTrue(rows, rows.contains("Yoga djup 19:00\u00a0\u2013\u00a020:00 | Plats: Kansliet | Ledare: Mira Lind | Reservebokat: Plats i kön 1 | Avboka"));

		TestSupport.row(list, "Spinning 60").findViewById(R.id.calendar_bookings).performClick();
		Intent calendar = shadowOf(mypage).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, calendar.getAction());
		assertEquals("Spinning 60", calendar.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Eriksdalshallen", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		// End minus begin is 3600000 ms, the one hour from 07:00 to 08:00. The location is the
		// facility name alone, without "Sal 2".
		assertEquals(3600000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
				- calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

		// Unbooking asks first, then goes through the login round trip, and then the row
		// disappears.
		TestSupport.row(list, "Spinning 60").findViewById(R.id.unbook).performClick();
		TestSupport.click(TestSupport.waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		handBackStoredLogin(mypage);
		TestSupport.waitUntil(() -> !TestSupport.texts(TestSupport.list(mypage, R.id.list)).contains("Spinning 60"));

		// A stored login that the server no longer takes: after the error the login screen asks.
		mypage.getSharedPreferences("GARLEZA", 0).edit().putString("password", "gammalt").commit();
		TestSupport.row(TestSupport.list(mypage, R.id.list), "Yoga djup").findViewById(R.id.unbook).performClick();
		TestSupport.click(TestSupport.waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		handBackStoredLogin(mypage);
		// Dismisses the error dialog. The login screen that follows takes the right password, and
		// the cancel then goes through.
		TestSupport.click(TestSupport.waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.logIn(mypage, "bertil", "bertil123");
		TestSupport.waitUntil(() -> !TestSupport.texts(TestSupport.list(mypage, R.id.list)).contains("Yoga djup"));

		// The next visit shows the stored bookings at once.
		TestSupport.stopServer();
		// Built without the start screen's Intent and with the server stopped. "Spinning 45 12:00"
		// was never unbooked, so its row must come from storage.
		MypageActivity again = Robolectric.buildActivity(MypageActivity.class).setup().get();
		assertTrue(TestSupport.texts(TestSupport.list(again, R.id.list)).contains("Spinning 45 12:00"));

		// Logging out returns to the form.
		TestSupport.click(again, R.id.login_or_out);
		TestSupport.click(TestSupport.waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		android.widget.ViewFlipper flipper = again.findViewById(R.id.booked);
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void myPageLoginForAnAssociationWithoutBookingSaysSo() throws Exception {
		StartActivity start = TestSupport.startWith("Göteborg").get();
		TestSupport.click(start, R.id.mypage_button);
		MypageActivity mypage = TestSupport.follow(start, MypageActivity.class).get();
		TestSupport.click(mypage, R.id.booked_button);
		((EditText) mypage.findViewById(R.id.username)).setText("anna");
		((EditText) mypage.findViewById(R.id.password)).setText("anna123");
		TestSupport.click(mypage, R.id.confirm);
		// The same credentials that log in for Stockholm give association_no_booking here, because
		// this association has no booking.
		assertEquals(mypage.getString(R.string.association_no_booking), TestSupport.message(TestSupport.waitForDialog()));
	}
}
