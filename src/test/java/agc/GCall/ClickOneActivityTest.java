/*
 * Drives ClickOneActivity under Robolectric as a user would: each test launches a fresh activity,
 * taps an option row by its label, answers the dialog that opens, and then checks toasts, dialogs
 * or the "GCallPrefs" preferences the app writes. GoogleServer and FeedbackServer start once for
 * the class and keep accounts, events and comments in static memory for the whole JVM, so tests
 * that create events use dates no other test queries. GoogleCalendar and MyXMLParser are also
 * called directly to read back what the app sent.
 */
package agc.GCall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import agc.GCall.GDataExtractor.GoogleCalendar;
import agc.GCall.GDataExtractor.MyXMLParser;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FeedbackServer;
import standin.GoogleServer;

@RunWith(RobolectricTestRunner.class)
public class ClickOneActivityTest {
	/**
	 * The one account registered with GoogleServer; only PASSWORD verifies for USER, so
	 * login("wrong") fails.
	 */
	private static final String USER = "ann@example.com", PASSWORD = "secret";
	private ClickOneActivity activity;
	private SharedPreferences prefs;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// The account spec is "email:password:Calendar,Calendar". Work is listed before Home,
		// which is why calendars().get(0) is Work and get(1) is Home throughout.
		// GoogleServer.start returns early once running, so only the first call in a JVM registers
		// accounts.
		GoogleServer.start(USER + ":" + PASSWORD + ":Work,Home");
		FeedbackServer.start();
	}

	@Before
	public void launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("agc.GCall");
		// setup() creates, starts and resumes the activity, so the options rows exist as children
		// before any tap. Tests that need an account write it into prefs themselves; the others
		// begin with none stored.
		activity = Robolectric.buildActivity(ClickOneActivity.class, launch).setup().get();
		// Mode 0 is MODE_PRIVATE; the name must match the file the app writes, or every prefs
		// check reads defaults.
		prefs = activity.getSharedPreferences("GCallPrefs", 0);
	}

	/**
	 * Each row is a ViewGroup with the icon at child 0 and the label at child 1, the layout tap
	 * also relies on; the icon is matched by the resource id its drawable was created from.
	 */
	@Test
	public void launcherOpensTheEightOptionsInOrderEachWithItsIcon() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("agc.GCall");
		assertEquals(ClickOneActivity.class.getName(), activity.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
		String[] names = { "Google Login", "Select Calendar", "Add new Event", "Sync Interval", "Your Comments", "Report Bugs", "About", "Donate via PayPal" };
		int[] icons = { R.drawable.option_login, R.drawable.option_selectcal, R.drawable.option_addnewevent, R.drawable.option_timeinterval,
				R.drawable.option_comment, R.drawable.option_reportbug, R.drawable.option_about, R.drawable.option_donate };
		ListView list = activity.findViewById(R.id.optionsList);
		// getChildCount counts only laid-out rows, so 8 holds only while all eight rows fit on the
		// screen.
		assertEquals(8, list.getChildCount());
		for (int i = 0; i < 8; i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			assertEquals(names[i], ((TextView) row.getChildAt(1)).getText().toString().trim());
			assertEquals(icons[i], shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId());
		}
	}

	/**
	 * Success stores both fields, then selects every calendar as "name:-:url:-:" per calendar in
	 * list order; GoogleServer numbers feeds by registration, so here the URLs end in
	 * feeds/c0/private/full for Work and feeds/c1/private/full for Home.
	 */
	@Test
	public void googleLoginSavesTheAccountAndSelectsEveryCalendar() {
		login(PASSWORD);
		assertEquals(USER, prefs.getString("GCalUserName", ""));
		assertEquals(PASSWORD, prefs.getString("GCalPassword", ""));
		assertTrue(ShadowToast.showedToast("Thank You, Account verified successfully."));
		assertTrue(prefs.getString("GCallselectedCal", "").matches("Work:-:https://www\\.google\\.com/\\S+:-:Home:-:https://\\S+:-:"));
		assertTrue(ShadowToast.showedToast("All Calendars are selected by default."));
	}

	/**
	 * The wrong password is still saved, no selection is written, and Select Calendar then ends on
	 * the same failure toast.
	 */
	@Test
	public void googleLoginWithAWrongPasswordFailsAndSelectCalendarSaysSoToo() {
		login("wrong");
		assertEquals("wrong", prefs.getString("GCalPassword", ""));
		assertTrue(ShadowToast.showedToast("Sorry, Account verification failed."));
		assertFalse(ShadowToast.showedToast("Thank You, Account verified successfully."));
		assertFalse(prefs.contains("GCallselectedCal"));
		tap("Select Calendar");
		assertEquals("Sorry, Account verification failed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectCalendarTicksTheSavedOnesAndStoresTheNewSelection() throws Exception {
		String[] work = calendars().get(0);
		// Seeds a selection of Work alone in the stored format; commit writes synchronously, so
		// the activity sees it on the tap.
		prefs.edit().putString("GCalUserName", USER).putString("GCalPassword", PASSWORD)
				.putString("GCallselectedCal", work[0] + ":-:" + work[1] + ":-:").commit();
		tap("Select Calendar");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "Work", "Home" }, shadowOf(dialog).getItems());
		ListView choices = dialog.getListView();
		assertTrue(choices.isItemChecked(0));
		assertFalse(choices.isItemChecked(1));
		// Clicking row 1 ticks Home and clicking row 0 unticks Work, so OK must store Home alone.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		String[] home = calendars().get(1);
		assertEquals(home[0] + ":-:" + home[1] + ":-:", prefs.getString("GCallselectedCal", ""));
		// Logging in again selects every calendar anew, so the reopened dialog ticks both rows.
		login(PASSWORD);
		tap("Select Calendar");
		choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertTrue(choices.isItemChecked(0) && choices.isItemChecked(1));
	}

	@Test
	public void selectCalendarWithoutAnAccountAsksForTheLogin() {
		tap("Select Calendar");
		assertTrue(ShadowToast.showedToast("Please setup the Google Account first."));
		boolean loginShown = false;
		// The login dialog is found among all shown dialogs by its password field, not taken as
		// the latest dialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			loginShown |= dialog.isShowing() && dialog.findViewById(R.id.txtPassword) != null;
		assertTrue(loginShown);
	}

	/**
	 * Asia/Kolkata is UTC+5:30 with no daylight saving, so local 1 March 2030 05:10 must reach
	 * Google as 2030-02-28T23:40Z, ending an hour later at 2030-03-01T00:40Z; finally restores the
	 * zone so no other test runs under it.
	 */
	@Test
	public void addNewEventCreatesItAtTheGmtTimeOfThePickedLocalTime() throws Exception {
		TimeZone local = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			prefs.edit().putString("GCalUserName", USER).putString("GCalPassword", PASSWORD).commit();
			tap("Add new Event");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.eventContents)).setText("Dinner");
			dialog.findViewById(R.id.butChangeDate).performClick();
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// Months are zero-based: 2 is March, shown below as "1-3-2030" in day-month-year
			// order.
			date.updateDate(2030, 2, 1);
			press(date, DialogInterface.BUTTON_POSITIVE);
			dialog.findViewById(R.id.butChangeTime).performClick();
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			time.updateTime(5, 10);
			press(time, DialogInterface.BUTTON_POSITIVE);
			assertEquals("1-3-2030", ((TextView) dialog.findViewById(R.id.txtDate)).getText().toString());
			assertEquals("5:10", ((TextView) dialog.findViewById(R.id.txtTime)).getText().toString());
			press(dialog, DialogInterface.BUTTON_POSITIVE);
			assertTrue(ShadowToast.showedToast("Event is sent to Google Calendar."));
		} finally {
			TimeZone.setDefault(local);
		}
		// Queried by the GMT date, 28 February. Element 0 of each event is the raw gd:when
		// attribute text, leading space and closing slash included; element 1 is the title.
		Vector<String[]> events = GoogleCalendar.getEventsFromCalendar(calendars().get(0)[1], "2030-02-28");
		assertEquals(1, events.size());
		assertArrayEquals(new String[] { " startTime='2030-02-28T23:40:00.000Z' endTime='2030-03-01T00:40:00.000Z'/", "Dinner" }, events.get(0));
	}

	@Test
	public void addNewEventWithoutTextAsksForAnEvent() {
		prefs.edit().putString("GCalUserName", USER).putString("GCalPassword", PASSWORD).commit();
		tap("Add new Event");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please enter an Event", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncIntervalStoresTheHoursAndShowsTheRestartNote() {
		tap("Sync Interval");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("5");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, prefs.getInt("GCalInterval", 0));
		TextView note = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(note.getText().toString().startsWith("Please close and restart the GCalendar Widget"));
	}

	@Test
	public void syncIntervalRefusesANonNumberAndHoursOutside1To20() {
		// 0 and 21 sit just outside the accepted 1 to 20 hours; "GCalInterval" is checked after
		// each case because the loop reuses one activity.
		String[][] cases = { { "abc", "Please enter a numeric value" }, { "0", "Sync Interval can be only between 1 and 20 hours" },
				{ "21", "Sync Interval can be only between 1 and 20 hours" } };
		for (String[] c : cases) {
			tap("Sync Interval");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(c[0]);
			press(dialog, DialogInterface.BUTTON_POSITIVE);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertFalse(prefs.contains("GCalInterval"));
		}
	}

	@Test
	public void commentsAndBugReportsArePostedWithTheirType() {
		// "Crash & burn" checks that the ampersand survives form encoding, since the server splits
		// the body on "&" and a raw one would cut the comment short.
		String[][] cases = { { "Your Comments", "Ann", "Nice widget", "COMMENTS" }, { "Report Bugs", "Bob", "Crash & burn", "BUG" } };
		for (String[] c : cases) {
			tap(c[0]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.txtUserName)).setText(c[1]);
			((EditText) dialog.findViewById(R.id.txtComments)).setText(c[2]);
			press(dialog, DialogInterface.BUTTON_POSITIVE);
			// The toast shows FeedbackServer's reply verbatim; the number is matched loosely
			// because the server counts comments across the whole JVM.
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Saved " + c[3] + " #\\d+ from " + c[1] + ": " + c[2]));
			assertEquals("Comments Posted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}
	}

	@Test
	public void aboutShowsTheAboutLayout() {
		tap("About");
		View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(activity.getString(R.string.about), ((TextView) about).getText().toString());
	}

	/**
	 * The started intent is recorded rather than followed, so only its action and the start of the
	 * donation URL are checked.
	 */
	@Test
	public void donateOpensThePayPalDonationPage() {
		tap("Donate via PayPal");
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertTrue(browse.getDataString().startsWith("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations%40widget-author%2eexample"));
	}

	/**
	 * calendars() runs first, setting GoogleCalendar's login and token. Month 4 is May; events at
	 * 23:59 on the 5th and 00:00 on the 7th bracket 6 May 2031, so only the two on the 6th return,
	 * in start order though created the other way round, and a title over 55 characters becomes
	 * its first 55 plus "...".
	 */
	@Test
	public void eventsOfADayComeInStartOrderWithLongTitlesCut() throws Exception {
		Vector<String[]> calendars = calendars();
		String longTitle = "Quarterly planning with the whole team and the partners from abroad";
		GoogleCalendar.createEvent("Late", 2031, 4, 6, 18, 0);
		GoogleCalendar.createEvent(longTitle, 2031, 4, 6, 8, 30);
		GoogleCalendar.createEvent("Next day", 2031, 4, 7, 0, 0);
		GoogleCalendar.createEvent("Day before", 2031, 4, 5, 23, 59);
		Vector<String[]> events = GoogleCalendar.getEventsFromCalendar(calendars.get(0)[1], "2031-05-06");
		assertEquals(2, events.size());
		assertArrayEquals(new String[] { " startTime='2031-05-06T08:30:00.000Z' endTime='2031-05-06T09:30:00.000Z'/", longTitle.substring(0, 55) + "..." }, events.get(0));
		assertEquals("Late", events.get(1)[1]);
		// Home stays empty because GoogleServer files each created event under the user's first
		// calendar.
		assertEquals(0, GoogleCalendar.getEventsFromCalendar(calendars.get(1)[1], "2031-05-06").size());
	}

	/**
	 * The timeout makes a parser that hangs on a failing stream fail the test; the recurring entry
	 * has no gd:when and is kept with "" as its time.
	 */
	@Test(timeout = 10000)
	public void eventFeedEntryWithoutAWhenIsKeptAndAReadErrorIsPassedOn() throws Exception {
		String feed = "<feed><entry><title type='text'>Weekly</title><gd:recurrence>RRULE</gd:recurrence></entry>"
				+ "<entry><title type='text'>Lunch</title><gd:when startTime='2031-05-06T12:00:00.000Z'/></entry></feed>";
		Vector<String[]> events = MyXMLParser.getEventsFromCalendars(new ByteArrayInputStream(feed.getBytes("UTF-8")));
		assertEquals(2, events.size());
		assertArrayEquals(new String[] { "", "Weekly" }, events.get(0));
		assertArrayEquals(new String[] { " startTime='2031-05-06T12:00:00.000Z'/", "Lunch" }, events.get(1));
		InputStream broken = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		};
		// The stream's IOException reaches the caller instead of a partial result.
		assertThrows(IOException.class, () -> MyXMLParser.getEventsFromCalendars(broken));
	}

	/** Logs in through the app's own client and returns the account's calendars, {name, feed url}. */
	private static Vector<String[]> calendars() throws Exception {
		GoogleCalendar.setLogin(USER, PASSWORD);
		GoogleCalendar.authenticate(true);
		return GoogleCalendar.ownAllCalendars();
	}

	private void login(String password) {
		tap("Google Login");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txtUserName)).setText(USER);
		((EditText) dialog.findViewById(R.id.txtPassword)).setText(password);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Finds the row by label, so no test depends on row order; the adapter's id equals the
	 * position, hence i for both arguments. Idling the main looper runs posted work so dialogs and
	 * toasts exist before the caller looks.
	 */
	private void tap(String option) {
		ListView list = activity.findViewById(R.id.optionsList);
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			if (((TextView) row.getChildAt(1)).getText().toString().trim().equals(option)) {
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(option + " is not on the screen");
	}

	/**
	 * The idle lets work posted by the click finish before the caller asserts.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
