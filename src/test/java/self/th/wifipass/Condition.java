/*
 * Polls a test condition while worker threads and the main looper make progress. Screen tests
 * build Conditions inline or through dialogHeader and hand them to await.
 */
package self.th.wifipass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Something a screen's worker threads bring about; await lets them run until it holds. */
abstract class Condition {
	abstract boolean holds();

	/** Lets the screen's worker threads answer, running the main looper meanwhile. */
	static void await(Condition condition) throws InterruptedException {
		// Tries at most 1000 times with a 10 ms sleep between tries, about 10 seconds, before the
		// final assertTrue fails.
		for (int i = 0; i < 1000 && !condition.holds(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(condition.holds());
	}

	/** The one-button dialog with this header is shown. */
	static Condition dialogHeader(final int text) {
		return new Condition() {
			boolean holds() {
				Dialog d = ShadowDialog.getLatestDialog();
				// No dialog yet, or a dialog without that header view, counts as not holding
				// instead of throwing.
				TextView header = d == null ? null : (TextView) d.findViewById(R.id.custom_dlg_positive_only_header);
				return header != null && d.isShowing()
						&& header.getText().toString().equals(RuntimeEnvironment.getApplication().getString(text));
			}
		};
	}
}
