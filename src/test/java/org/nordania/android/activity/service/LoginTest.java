package org.nordania.android.activity.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.android.App;
import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.base.R;
import org.nordania.webservice.StubWebService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Against the web service stand-in: login, sign-in by link, crash report.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		StubWebService.start();
	}

	/** Without an account the shelf asks for login; its button opens the device-support page, which asks for the account. */
	@Test
	public void loginButtonOpensDeviceSupport() throws Exception {
		// setup() runs the activity through create, start and resume; with no account stored, the
		// shelf starts LoginActivity, which Robolectric only records, so getNextStartedActivity
		// reads that intent.
		final PostShelfActivity shelf = Robolectric.buildActivity(PostShelfActivity.class).setup().get();
		final Intent login = shadowOf(shelf).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Started activities are recorded, not launched, so the recorded login intent is replayed
		// into a LoginActivity built here.
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		activity.findViewById(R.id.simpleConfig).performClick();
		final Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:18080/devicesupport", browser.getDataString());
		// Opening the page without an Authorization header gives 401, so the page asks for the
		// account before showing anything.
		assertEquals(401, ((HttpURLConnection) new URL(browser.getDataString()).openConnection()).getResponseCode());

		// Giving the shelf RESULT_CANCELED for the login request makes it finish, so cancelling
		// login also closes the shelf.
		shadowOf(shelf).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(shelf.isFinishing());
	}

	/** The page's link signs in and opens the shelf, which offers the first sync. */
	@Test
	public void signInLink() throws Exception {
		final HttpURLConnection page = (HttpURLConnection) new URL("http://localhost:18080/devicesupport").openConnection();
		// The Basic header is "Basic " plus the base64 of "user:key", here alice and alice-key;
		// the same pair is then expected in preferences.
		page.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-key".getBytes(UTF_8)));
		final Matcher link = Pattern.compile("href=\"(nordania://settings[^\"]+)\"").matcher(new String(page.getInputStream().readAllBytes(), UTF_8));
		assertTrue(link.find());
		// The page escapes the query's ampersands as &amp;; without the replace, the second
		// parameter's name would begin with "amp;" and its value would not be found.
		final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1).replace("&amp;", "&")));
		final CustomSchemeActivity scheme = Robolectric.buildActivity(CustomSchemeActivity.class, view).setup().get();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(scheme);
		assertEquals("alice", preferences.getString(App.Settings.USERNAME, null));
		assertEquals("alice-key", preferences.getString(App.Settings.API_KEY, null));

		// The intent CustomSchemeActivity started is fed into a new shelf, and the latest
		// AlertDialog must then be the first-sync prompt.
		Robolectric.buildActivity(PostShelfActivity.class, shadowOf(scheme).getNextStartedActivity()).setup();
		final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(scheme.getString(R.string.first_sync), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the click posted, so the ACTION_SYNC service start is
		// recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(App.Intents.ACTION_SYNC, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

		// another account's link replaces the stored one only when the user agrees
		final Intent bobs = new Intent(Intent.ACTION_VIEW, Uri.parse("nordania://settings?username=bob&apiKey=bob-key"));
		// Declining comes first, so alice must survive a refusal; accepting then leaves bob and
		// bob-key for the checks after the loop. Each pass builds a fresh activity from the same
		// intent.
		for (final int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			final CustomSchemeActivity other = Robolectric.buildActivity(CustomSchemeActivity.class, bobs).setup().get();
			final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(other.getString(R.string.replace_account, "bob"), shadowOf(ask).getMessage().toString());
			// While the dialog is open the stored account is still alice: the link alone writes
			// nothing.
			assertEquals("alice", preferences.getString(App.Settings.USERNAME, null));
			ask.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(other.isFinishing());
			// A next activity is started only after accepting; after declining the activity
			// finishes without starting one.
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, shadowOf(other).getNextStartedActivity() != null);
		}
		assertEquals("bob", preferences.getString(App.Settings.USERNAME, null));
		assertEquals("bob-key", preferences.getString(App.Settings.API_KEY, null));
	}

	/** An uncaught exception is posted to the logging endpoint, then handed to the previous handler. */
	@Test
	public void crashReportReachesLogging() {
		// The previous default handler is saved and restored in finally, so later tests in the
		// same JVM keep it.
		final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handed = new ArrayList<Throwable>();
		// This handler only records what reaches it; building the shelf must wrap it, so that the
		// test can see that the report is posted first and then delegated here.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
		try {
			Robolectric.buildActivity(PostShelfActivity.class).setup();
			final RuntimeException crash = new RuntimeException("device has no sdcard");
			// The handler is read after the shelf is set up and called directly instead of
			// throwing, so the test thread stays alive.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(Collections.singletonList(crash), handed);
			// Exactly one message reached the logging endpoint, and it carries the exception's
			// class and message as its toString prints them.
			assertEquals(1, StubWebService.messages().size());
			assertTrue(StubWebService.messages().get(0).contains("java.lang.RuntimeException: device has no sdcard"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
