/*
 * Checks the free-text dialog and the crash reporter. The dialog passes its text to a listener
 * only on OK, and a handled exception must turn up in the crashes list kept by the server helper.
 */
package com.syviza.gamefree;

import static com.syviza.gamefree.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reason dialog and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	@Test
	public void textDialogHandsItsTextToTheListenerOnOk() {
		List<String> reasons = new ArrayList<>();
		Main main = open(Main.class);
		// Cancel closes the dialog without calling the listener, so the list stays empty until OK.
		TextDialog dialog = new TextDialog(main, "bad data", reasons::add);
		dialog.show();
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
		dialog.show();
		((EditText) dialog.findViewById(R.id.reason)).setText("Wrong platform");
		dialog.findViewById(R.id.ok).performClick();
		assertEquals(List.of("Wrong platform"), reasons);
		assertFalse(dialog.isShowing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void handledExceptionsReachTheCrashAddress() {
		server("start");
		// The nanoTime suffix makes the marker unique on each run, and the accented character
		// checks that non-ASCII text survives the report.
		String marker = "report é " + System.nanoTime();
		ACRA.getErrorReporter().handleException(new IllegalStateException(marker));
		await(() -> {
			// The loop runs over a copy of the crashes list, so reports that are still being added
			// cannot disturb it.
			for (Map<String, String> report : new ArrayList<>((List<Map<String, String>>) server("field:crashes"))) {
				if (String.valueOf(report.get("STACK_TRACE")).contains(marker)) {
					return true;
				}
			}
			return false;
		});
	}
}
