package se.garleza.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Helpers for driving the app as a user does: the server stand-in, waiting for answers, dialogs.
 */
public final class TestSupport {
	private static final String SERVER_KEY = "garleza.stub.running";

	private TestSupport() {
	}

	/**
	 * Starts the server stand-in with fresh data, stopping the one an earlier test started.
	 */
	public static void restartServer() throws Exception {
		stopServer();
		// put is used because the handle is not a String; getProperty would return null for it.
		System.getProperties().put(SERVER_KEY, se.garleza.stub.GarlezaStubServer.start());
	}

	public static void stopServer() throws Exception {
		// Removing the handle makes a second stop do nothing.
		Object running = System.getProperties().remove(SERVER_KEY);
		if (running != null) {
			// The handle is held as an Object, so its public no-argument stop method is called by
			// reflection.
			running.getClass().getMethod("stop").invoke(running);
		}
	}

	/**
	 * Starts the app at StartActivity, waits for the association list and picks the association
	 * in the picker, as a user does.
	 */
	public static ActivityController<se.garleza.client.activities.StartActivity> startWith(String association)
			throws InterruptedException {
		ActivityController<se.garleza.client.activities.StartActivity> controller =
				Robolectric.buildActivity(se.garleza.client.activities.StartActivity.class).setup();
		Activity start = controller.get();
		waitUntil(() -> !start.getSharedPreferences("GARLEZA", 0).getString("associations_cache", "").isEmpty());
		click(start, R.id.spinner_association_pick);
		AlertDialog picker = waitForDialog();
		for (int i = 0; i < picker.getListView().getCount(); i++) {
			// Names must match exactly. With no match, nothing is picked and the dialog stays
			// open.
			if (association.equals(picker.getListView().getItemAtPosition(i))) pick(picker, i);
		}
		controller.pause().resume();
		// Screens started on the way, such as a first-launch screen, are dropped so that follow
		// only sees later starts.
		shadowOf(start).clearNextStartedActivities();
		return controller;
	}

	/**
	 * Runs the main looper until the condition holds; fails after ten seconds.
	 */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round advances the main looper's clock by 100 ms, so delayed posts run as well.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			// The condition is checked before the deadline, so one that holds on the last round
			// still passes.
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Whether the progress dialog shows. */
	public static boolean isLoading() {
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) return true;
		}
		return false;
	}

	/** The latest alert dialog, other than the progress dialog, that shows; or null. */
	public static AlertDialog waitForDialogQuietly() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert dialog may already be closed, so only one that still shows counts.
		return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog) ? dialog : null;
	}

	/**
	 * Waits until an alert dialog other than the progress dialog shows, and returns it.
	 */
	public static AlertDialog waitForDialog() throws InterruptedException {
		waitUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(AlertDialog dialog) {
		// A dialog with no message gives the text "null".
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Picks an item of a dialog's list. */
	public static void pick(AlertDialog dialog, int index) {
		shadowOf(dialog).clickOnItem(index);
		// Runs what the pick posted to the main looper, without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the activity that the given one started last, as the system would.
	 */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		// The intent is taken out of the started list, so each start can be followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Opens the login screen that the activity started for a result, fills it in and confirms.
	 */
	public static se.garleza.client.activities.CredentialsActivity submitLogin(Activity from, String user, String password) {
		Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
		se.garleza.client.activities.CredentialsActivity login =
				Robolectric.buildActivity(se.garleza.client.activities.CredentialsActivity.class, request).setup().get();
		((android.widget.EditText) login.findViewById(R.id.username)).setText(user);
		((android.widget.EditText) login.findViewById(R.id.password)).setText(password);
		click(login, R.id.confirm);
		return login;
	}

	/** Logs in as submitLogin does, waits for the login screen to close and hands its result back. */
	public static void logIn(Activity from, String user, String password) throws InterruptedException {
		se.garleza.client.activities.CredentialsActivity login = submitLogin(from, user, password);
		waitUntil(login::isFinishing);
		shadowOf(from).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	/** The text of a screen's text view. */
	public static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	/** The rows of a sticky-headers list, laid out. */
	public static ListView list(Activity activity, int id) {
		// The sticky-headers view wraps a plain ListView, whose rows are the ones checked.
		ListView list = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) activity.findViewById(id)).getWrappedList();
		layout(list);
		return list;
	}

	/** The row of a list whose texts contain the given text. */
	public static View row(ListView list, String text) {
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder texts = new StringBuilder();
			appendTexts(list.getChildAt(i), texts);
			if (texts.toString().contains(text)) return list.getChildAt(i);
		}
		// The failure lists every row's texts.
		throw new AssertionError("no row with " + text + " in\n" + texts(list));
	}

	/** Lays a list out so that its rows exist as views. */
	public static void layout(View view) {
		// An exact 480 by 4000 pixel size gives every row of these short lists a view. Rows beyond
		// 4000 pixels would get none.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 4000);
	}

	/** The texts a list shows, row by row. */
	public static String texts(ListView list) {
		layout(list);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			appendTexts(list.getChildAt(i), text);
			text.append('\n');
		}
		return text.toString();
	}

	public static void appendTexts(View view, StringBuilder text) {
		// Hidden and gone views are skipped, together with everything inside them.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof android.widget.TextView) {
			// Every text, including button labels, is followed by " | ". The tests' expected
			// strings are built on this separator.
			text.append(((android.widget.TextView) view).getText()).append(" | ");
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) appendTexts(group.getChildAt(i), text);
		}
	}
}
