/*
 * Turns Robolectric calls into user-level steps shared by every test class: open a screen, tap,
 * type, read text, answer dialogs, follow the intent a screen started, and seed the databases.
 * Taps and dialog presses idle the main looper afterwards, so posted work lands before the next
 * assertion. started and follow take one intent at a time off the started-activity queue. The
 * server helper reaches a class by name, and await polls until its background answers have shown
 * up. Failures in reflection, I/O or waiting become AssertionError, so each one fails the test.
 */
package com.syviza.gamefree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests do as a user would: open screens, tap, read, and wait for the server. */
final class Steps {
	private Steps() {
	}

	/** The server replacement, one for the whole JVM (see BUILD-NOTES). */
	static Object server(String call) {
		try {
			Class<?> server = ClassLoader.getSystemClassLoader().loadClass("GameServer");
			// A call such as field:crashes drops the six-character prefix and reads the public
			// static field crashes. Any other call invokes the public static no-argument method of
			// that name, such as start or stop.
			return call.startsWith("field:") ? server.getField(call.substring(6)).get(null) : server.getMethod(call).invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * setup takes the screen through create, start, resume and becoming visible before returning
	 * it.
	 */
	static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The Intent that the activity started last, checked to be for the given screen. */
	static Intent started(Activity from, Class<?> screen) {
		// Takes the next queued start off the queue, so each call uses one up; if nothing was
		// started, the intent is null and the test fails on the component lookup.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the screen that the activity started last, as the app starts it. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		return open(screen, started(from, screen));
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs the work that the click posted to the main looper, so dialogs, toasts and started
		// screens exist before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly without idling the looper; the screen reads it when a later click
	 * runs.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogTitle() {
		return shadowOf(dialog()).getTitle().toString();
	}

	/**
	 * Acts on the most recent AlertDialog of the test, then idles the looper as click does.
	 */
	static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the background work has posted what the condition waits for. */
	static void await(BooleanSupplier done) {
		// The deadline is 15 seconds. The condition is checked after every idle and before the
		// timeout, so a condition that turns true on the last pass still succeeds.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// A 20 ms sleep between passes gives background threads time to post their
				// results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A page or answer of the server replacement, as the app's web views load it. */
	static String fetch(String url) {
		// Reads the whole body and decodes it as UTF-8; any I/O failure fails the test.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	static String loadedUrl(Activity a) {
		return shadowOf((android.webkit.WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	static Object bridge(Activity a) {
		// Returns the object the screen registered under the name pBridge, which tests cast and
		// call as a page would.
		return shadowOf((android.webkit.WebView) a.findViewById(R.id.webview)).getJavascriptInterface("pBridge");
	}

	static void nickname(String nickname) {
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("nickname", nickname).commit();
	}

	/** Makes ZXing's scanner app installed, so that IntentIntegrator starts it. */
	static void installScanner() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.google.zxing.client.android";
		info.activityInfo.name = "CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), info);
	}

	/** The scanner that the activity started, answering with the code (null: cancelled). */
	static void scanned(Activity a, String code) {
		// The scan request is taken off both the for-result queue and the plain started queue, so
		// a later started call does not see it.
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
		assertEquals(request, shadowOf(a).getNextStartedActivity());
		// A null code gives RESULT_CANCELED, though the extra is still attached.
		shadowOf(a).receiveResult(request, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code));
	}

	/** Adds a game as the edit screen saves it. */
	static long game(String name, String category, String platform, float rating, String note, int watched,
			String barcode, String loaned, String location) {
		// Each call stores a new random UUID string as the second field. createNote takes loaned
		// before platform, which is a different order from this method's parameters.
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		long id = db.createNote(name, java.util.UUID.randomUUID().toString(), category, rating, note, watched, barcode,
				loaned, platform, location);
		db.close();
		return id;
	}

	/** Adds a game to the wish list as its edit screen saves it. */
	static long wish(String name, String category) {
		WishDb db = new WishDb(RuntimeEnvironment.getApplication());
		db.open();
		// Zero and two empty strings fill the remaining wish-list fields.
		long id = db.createNote(name, java.util.UUID.randomUUID().toString(), category, 0, "", "");
		db.close();
		return id;
	}
}
