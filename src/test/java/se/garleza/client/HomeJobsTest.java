/*
 * Robolectric tests that drive the home tab's screens from the start screen and check what each
 * one shows and where its buttons lead. A test usually picks an association through the support
 * helpers, clicks a view, then follows the next started activity to the screen it expects. Several
 * tests stop the server between two visits, so the second visit can only show what the first one
 * stored; the order of the first visit, the wait and the stop matters. The last tests build the
 * screen behind the pressbyran button directly and feed it package-manager entries and hand-made
 * touch events.
 */
package se.garleza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.garleza.client.activities.AboutAssociationActivity;
import se.garleza.client.activities.AboutGarlezaActivity;
import se.garleza.client.activities.FolksamActivity;
import se.garleza.client.activities.IntroActivity;
import se.garleza.client.activities.MainSelectActivity;
import se.garleza.client.activities.MypageActivity;
import se.garleza.client.activities.NewsActivity;
import se.garleza.client.activities.SelectGroupTrainingActivity;
import se.garleza.client.activities.SelectTeamSportActivity;
import se.garleza.client.activities.StartActivity;

/**
 * The home tab's jobs, started from the start screen against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * Restarting before every test undoes any stopServer call an earlier test left in effect.
	 */
	@Before
	public void server() throws Exception {
		TestSupport.restartServer();
	}


	/**
	 * Nothing is stored on the first launch, so that start screen opens the intro. The second
	 * start screen is built only after the intro was dismissed, and it must start nothing. This
	 * shows the first launch is remembered across activity instances.
	 */
	@Test
	public void introOpensOnTheFirstLaunchOnlyAndContinueClosesIt() throws Exception {
		StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
		IntroActivity intro = TestSupport.follow(first, IntroActivity.class).get();
		assertEquals(intro.getText(R.string.intro).toString(), TestSupport.text(intro, R.id.about_info_text));
		// The intro reuses the about layout but must hide the association picker.
		assertEquals(View.GONE, intro.findViewById(R.id.spinner_association_pick).getVisibility());
		TestSupport.click(intro, R.id.continue_);
		assertTrue(intro.isFinishing());

		StartActivity second = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void aboutGarlezaShowsTheServerTextAndKeepsIt() throws Exception {
		StartActivity start = TestSupport.startWith("Stockholm").get();
		TestSupport.click(start, R.id.info_button_garleza);
		AboutGarlezaActivity about = TestSupport.follow(start, AboutGarlezaActivity.class).get();
		// The text arrives asynchronously, so the test polls for its opening words instead of
		// reading the view at once.
		TestSupport.waitUntil(() -> TestSupport.text(about, R.id.about_info_text).startsWith("Garleza är en idrottsförening"));

		// The next visit shows the stored text at once; a server error then stays silent.
		TestSupport.stopServer();
		TestSupport.click(start, R.id.info_button_garleza);
		AboutGarlezaActivity again = TestSupport.follow(start, AboutGarlezaActivity.class).get();
		assertTrue(TestSupport.text(again, R.id.about_info_text).startsWith("Garleza är en idrottsförening"));
	}

	/**
	 * The server is stopped before the first visit, so there is no stored copy to fall back on.
	 * The screen then raises the default error dialog and keeps the intro string as its body.
	 */
	@Test
	public void aboutGarlezaWithNothingStoredShowsTheServerError() throws Exception {
		StartActivity start = TestSupport.startWith("Stockholm").get();
		TestSupport.stopServer();
		TestSupport.click(start, R.id.info_button_garleza);
		AboutGarlezaActivity about = TestSupport.follow(start, AboutGarlezaActivity.class).get();
		assertEquals(about.getString(R.string.default_error_msg), TestSupport.message(TestSupport.waitForDialog()));
		assertEquals(about.getText(R.string.intro).toString(), TestSupport.text(about, R.id.about_info_text));
	}

	@Test
	public void aboutAssociationLinksPhoneMailAndHomePage() throws Exception {
		StartActivity start = TestSupport.startWith("Stockholm").get();
		TestSupport.click(start, R.id.info_button_association);
		AboutAssociationActivity about = TestSupport.follow(start, AboutAssociationActivity.class).get();
		// Polls until the association's phone number is part of the text, which means the server
		// answer has been rendered.
		TestSupport.waitUntil(() -> TestSupport.text(about, R.id.about_info_text).contains("08-123 45 67"));
		Spanned text = (Spanned) ((TextView) about.findViewById(R.id.about_info_text)).getText();
		StringBuilder links = new StringBuilder();
		// Joins the URL of every URLSpan with spaces, so each contains check can match any span.
		// The joined string doubles as the failure message.
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) links.append(span.getURL()).append(' ');
		assertTrue(links.toString(), links.toString().contains("tel:"));
		assertTrue(links.toString(), links.toString().contains("mailto:kansli@stockholm.garleza.se"));
		assertTrue(links.toString(), links.toString().contains("http://www.stockholm.garleza.se"));

		// The separate home-page view is checked by its label and by the intent its click starts,
		// not by the spans in the body text.
		TextView home = about.findViewById(R.id.about_info_url);
		assertEquals(View.VISIBLE, home.getVisibility());
		assertEquals("Garleza Stockholm Webb", home.getText().toString());
		home.performClick();
		Intent browser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://stockholm.garleza.se/", browser.getDataString());
		// The preferences file is GARLEZA, and mode 0 is MODE_PRIVATE. The association's text must
		// also have been stored under last_association_about_cache.
		assertTrue(about.getSharedPreferences("GARLEZA", 0).getString("last_association_about_cache", "").contains("Stockholm"));
	}

	/**
	 * Malmö has no text on the server, so the screen shows a placeholder and hides the home-page
	 * link.
	 */
	@Test
	public void aboutAnAssociationWithoutTextSaysSo() throws Exception {
		StartActivity start = TestSupport.startWith("Malmö").get();
		TestSupport.click(start, R.id.info_button_association);
		AboutAssociationActivity about = TestSupport.follow(start, AboutAssociationActivity.class).get();
		TestSupport.waitUntil(() -> TestSupport.text(about, R.id.about_info_text).startsWith("Information saknas"));
		assertEquals(View.GONE, about.findViewById(R.id.about_info_url).getVisibility());
	}

	@Test
	public void upcomingActivitiesListsTheNext28DaysByDayAndKeepsThem() throws Exception {
		StartActivity start = TestSupport.startWith("Stockholm").get();
		TestSupport.click(start, R.id.future_button);
		NewsActivity news = TestSupport.follow(start, NewsActivity.class).get();
		// Waits until something has been written under news:cache, so the stored list exists
		// before the server is stopped below.
		TestSupport.waitUntil(() -> !news.getSharedPreferences("GARLEZA", 0).getString("news:cache", "").isEmpty());
		// The sticky-header view wraps a plain ListView, and the rows are read from that inner
		// list.
		ListView list = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) news.findViewById(R.id.list)).getWrappedList();
		String rows = TestSupport.texts(list);
		assertTrue(rows, rows.contains("Höstlöpning") && rows.contains("Innebandyturnering") && rows.contains("Årsmöte"));
		// The time range uses no-break spaces around an en dash, so the expected string spells
		// them out as escapes.
		assertTrue(rows, rows.contains("Plats: Årstaviken") && rows.contains("Tid: 10:00\u00a0\u2013\u00a012:00"));
		// These two events lie outside the window named in the test and must not be listed.
		assertFalse(rows, rows.contains("Julmarschen") || rows.contains("Vårcupen"));
		// Two days: the first two events share one day's header.
		assertEquals(2, countHeaders(list.getAdapter()));

		// With the server down, the second visit must still list the events from the stored copy.
		TestSupport.stopServer();
		TestSupport.click(start, R.id.future_button);
		NewsActivity again = TestSupport.follow(start, NewsActivity.class).get();
		ListView cached = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) again.findViewById(R.id.list)).getWrappedList();
		assertTrue(TestSupport.texts(cached).contains("Årsmöte"));
	}

	/**
	 * Counts the distinct header ids over all rows, because rows of the same day share one id. For
	 * example, ids {d1, d1, d2} give 2. The wrapped list's adapter is a HeaderViewListAdapter
	 * around the sticky adapter, and both casts fail with ClassCastException if that wrapping
	 * changes.
	 */
	private static int countHeaders(android.widget.ListAdapter adapter) {
		se.emilsjolander.stickylistheaders.StickyListHeadersAdapter sticky =
				(se.emilsjolander.stickylistheaders.StickyListHeadersAdapter) ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
		java.util.Set<Long> ids = new java.util.HashSet<>();
		for (int i = 0; i < ((android.widget.Adapter) sticky).getCount(); i++) ids.add(sticky.getHeaderId(i));
		return ids.size();
	}

	/**
	 * Walks the footer from home to my page, then to the pressbyran screen and back home. Each
	 * move must finish the screen it leaves.
	 */
	@Test
	public void footerOpensTheTabsAndClosesTheOtherTabsScreens() throws Exception {
		StartActivity start = TestSupport.startWith("Stockholm").get();
		TestSupport.click(start, R.id.future_button);
		NewsActivity news = TestSupport.follow(start, NewsActivity.class).get();
		// The footer marks the current tab by selecting its button, and the news screen counts as
		// home.
		assertTrue(news.findViewById(R.id.home_button).isSelected());

		// Another app's clear-history broadcast closes nothing.
		android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
		// The sending package must be installed in the shadow package manager, or
		// createPackageContext would throw NameNotFoundException.
		other.packageName = "com.example.other";
		other.applicationInfo = new android.content.pm.ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(news.getPackageManager()).installPackage(other);
		// Broadcasts the clear-history action from the other package's context, so the sender is
		// not this app.
		news.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("se.garleza.ACTION_CLEAR_ACTIVITY_HISTORY"));
		// Broadcast receivers run on the main looper, so it is idled before checking that the news
		// screen is still open.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(news.isFinishing());

		TestSupport.click(news, R.id.mypage_button);
		MypageActivity mypage = TestSupport.follow(news, MypageActivity.class).get();
		// Switching tabs must close both the news screen and the start screen beneath it.
		assertTrue(news.isFinishing());
		assertTrue(start.isFinishing());
		assertTrue(mypage.findViewById(R.id.mypage_button).isSelected());

		TestSupport.click(mypage, R.id.pressbyran_button);
		FolksamActivity folksam = TestSupport.follow(mypage, FolksamActivity.class).get();
		assertTrue(mypage.isFinishing());

		TestSupport.click(folksam, R.id.home_button);
		TestSupport.follow(folksam, StartActivity.class);
		assertTrue(folksam.isFinishing());
	}

	@Test
	public void pickingAnotherAssociationReopensTheTabsTopScreen() throws Exception {
		StartActivity start = TestSupport.startWith("Stockholm").get();
		TestSupport.click(start, R.id.mypage_button);
		MypageActivity mypage = TestSupport.follow(start, MypageActivity.class).get();
		TestSupport.click(mypage, R.id.spinner_association_pick);
		// Index 1 in the picker dialog is the second association, Göteborg according to the stored
		// value checked next.
		TestSupport.pick(TestSupport.waitForDialog(), 1);
		assertEquals("Göteborg", mypage.getSharedPreferences("GARLEZA", 0).getString("selected_association", ""));
		// The change of association must relaunch the same tab's screen.
		TestSupport.follow(mypage, MypageActivity.class);
	}

	@Test
	public void pressbyranOpensTheAppOrItsStorePage() throws Exception {
		FolksamActivity folksam = Robolectric.buildActivity(FolksamActivity.class).setup().get();
		TestSupport.click(folksam, R.id.start);
		// By default Robolectric records every started intent without resolving it, so the
		// store-app link is started as is.
		assertEquals("market://details?id=se.rf.sisu", shadowOf(folksam).getNextStartedActivity().getDataString());

		// Nothing handles market links: the web link.
		shadowOf(folksam.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=se.rf.sisu"));
		android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Registers a browser for exactly the web intent, so only the fallback resolves.
		shadowOf(folksam.getPackageManager()).addResolveInfoForIntent(web, browser);
		TestSupport.click(folksam, R.id.start);
		assertEquals(web.getDataString(), shadowOf(folksam).getNextStartedActivity().getDataString());

		// Installed: the app itself.
		shadowOf(folksam.getApplication()).checkActivities(false);
		// A launcher intent limited to the app's package; it is registered below together with an
		// installed package entry, so the screen finds the app and starts it.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("se.rf.sisu");
		android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
		app.activityInfo = new android.content.pm.ActivityInfo();
		app.activityInfo.packageName = "se.rf.sisu";
		app.activityInfo.name = "se.rf.sisu.Main";
		android.content.pm.PackageInfo sisu = new android.content.pm.PackageInfo();
		sisu.packageName = "se.rf.sisu";
		sisu.applicationInfo = new android.content.pm.ApplicationInfo();
		sisu.applicationInfo.packageName = "se.rf.sisu";
		shadowOf(folksam.getPackageManager()).installPackage(sisu);
		shadowOf(folksam.getPackageManager()).addResolveInfoForIntent(launcher, app);
		TestSupport.click(folksam, R.id.start);
		assertEquals("se.rf.sisu", shadowOf(folksam).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void doubleTapOnPressbyransImageTogglesTheVersion() throws Exception {
		FolksamActivity folksam = Robolectric.buildActivity(FolksamActivity.class).setup().get();
		View image = folksam.findViewById(R.id.folksam_imageview);
		View version = folksam.findViewById(R.id.version_textview);
		// Times are in milliseconds. The taps at 1000 and 1100 are 100 ms apart and show the
		// version. The taps at 3000 and 3100 hide it again. The taps at 6000 and 7000 are 1000 ms
		// apart and change nothing.
		tap(image, 1000);
		assertEquals(View.INVISIBLE, version.getVisibility());
		tap(image, 1100);
		assertEquals(View.VISIBLE, version.getVisibility());
		assertEquals("Prod v1.5.0", ((TextView) version).getText().toString());
		tap(image, 3000);
		tap(image, 3100);
		assertEquals(View.INVISIBLE, version.getVisibility());
		// Two taps far apart are no double tap.
		tap(image, 6000);
		tap(image, 7000);
		assertEquals(View.INVISIBLE, version.getVisibility());
	}

	/**
	 * Sends a down event and an up event 10 ms later at the same point. Both share the down time,
	 * so the view sees a single complete tap.
	 */
	private static void tap(View view, long time) {
		MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void mainSelectShowsTheButtonsThatTheAssociationsFlagsAllow() throws Exception {
		// Stores Göteborg as the chosen association, which the first screen is then also given as
		// an intent extra.
		TestSupport.startWith("Göteborg");
		ActivityController<MainSelectActivity> controller = Robolectric.buildActivity(MainSelectActivity.class,
				new Intent().putExtra("association", "Göteborg")).setup();
		MainSelectActivity main = controller.get();
		assertEquals("Göteborg", TestSupport.text(main, R.id.location));
		assertEquals(View.VISIBLE, main.findViewById(R.id.group_button).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.team_button).getVisibility());
		// Each button is clicked and followed in turn, so every click must start its own screen.
		TestSupport.click(main, R.id.group_button);
		TestSupport.follow(main, SelectGroupTrainingActivity.class);
		TestSupport.click(main, R.id.team_button);
		TestSupport.follow(main, SelectTeamSportActivity.class);
		TestSupport.click(main, R.id.info_button);
		TestSupport.follow(main, AboutAssociationActivity.class);
		TestSupport.click(main, R.id.incoming_activities_button);
		TestSupport.follow(main, NewsActivity.class);

		// The second screen gets no extra and runs after Malmö has been chosen. Its flags hide the
		// group and team buttons but keep the info button.
		TestSupport.startWith("Malmö");
		MainSelectActivity malmo = Robolectric.buildActivity(MainSelectActivity.class).setup().get();
		assertEquals(View.GONE, malmo.findViewById(R.id.group_button).getVisibility());
		assertEquals(View.GONE, malmo.findViewById(R.id.team_button).getVisibility());
		assertEquals(View.VISIBLE, malmo.findViewById(R.id.info_button).getVisibility());
	}
}
