/*
 * Robolectric tests of the start screen against the stub server that TestSupport restarts before
 * each test. Picking an association in the picker dialog changes the title, the picker's label and
 * which feature buttons are enabled. A server error and an unreachable server each end in an alert
 * dialog whose message is checked.
 */
package se.garleza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.garleza.client.activities.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Before
	public void server() throws Exception {
		// Restarting before each test gives every test fresh server data, so one test's changes or
		// stopped server cannot carry into the next.
		TestSupport.restartServer();
	}

	@Test
	public void pickingAnAssociationEnablesItsButtons() throws Exception {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity start = controller.get();
		// The association list arrives asynchronously; its cached copy in the GARLEZA preferences
		// turning non-empty is the sign that the picker can be filled.
		TestSupport.waitUntil(() -> !start.getSharedPreferences("GARLEZA", 0).getString("associations_cache", "").isEmpty());
		assertEquals("Garleza ...", ((TextView) start.findViewById(R.id.garleza_location)).getText().toString());
		assertFalse(start.findViewById(R.id.group_button).isEnabled());
		assertTrue(start.findViewById(R.id.home_button).isSelected());
		assertFalse(start.findViewById(R.id.mypage_button).isSelected());

		TestSupport.click(start, R.id.spinner_association_pick);
		AlertDialog picker = TestSupport.waitForDialog();
		assertEquals(3, picker.getListView().getCount());
		TestSupport.pick(picker, 1); // Göteborg: group training and team sport, no booking
		// A pause and resume cycle runs before the assertions, so the screen is checked as it
		// stands after resuming with the new pick.
		controller.pause().resume();

		assertEquals("Garleza Göteborg", ((TextView) start.findViewById(R.id.garleza_location)).getText().toString());
		assertEquals("Göteborg", ((Button) start.findViewById(R.id.spinner_association_pick)).getText().toString());
		assertTrue(start.findViewById(R.id.group_button).isEnabled());
		assertTrue(start.findViewById(R.id.team_button).isEnabled());
		assertTrue(start.findViewById(R.id.info_button_association).isEnabled());

		TestSupport.click(start, R.id.spinner_association_pick);
		TestSupport.pick(TestSupport.waitForDialog(), 2); // Malmö: neither
		controller.pause().resume();
		assertFalse(start.findViewById(R.id.group_button).isEnabled());
		assertFalse(start.findViewById(R.id.team_button).isEnabled());
	}

	@Test
	public void serverErrorShowsTheServersMessage() throws Exception {
		java.io.File data = java.io.File.createTempFile("garleza", ".json");
		// The server data holds only empty users and group trainings lists; with it the test
		// expects the first request to end in a dialog beginning with Serverfel.
		java.nio.file.Files.write(data.toPath(), "{\"users\": [], \"groupTrainings\": []}".getBytes("UTF-8"));
		System.setProperty("garleza.stub.data", data.getPath());
		try {
			TestSupport.restartServer();
		} finally {
			// Cleared right after the restart so that restarts in later tests do not pick up this
			// file.
			System.clearProperty("garleza.stub.data");
		}
		Robolectric.buildActivity(StartActivity.class).setup();
		assertTrue(TestSupport.message(TestSupport.waitForDialog()).startsWith("Serverfel"));
	}

	@Test
	public void unreachableServerShowsTheErrorMessage() throws Exception {
		// With the server stopped and not restarted there is nothing to connect to, and the app's
		// default error string is expected.
		TestSupport.stopServer();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		AlertDialog error = TestSupport.waitForDialog();
		assertEquals(start.getString(R.string.default_error_msg), TestSupport.message(error));
	}
}
