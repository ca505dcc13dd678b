/*
 * Checks under Robolectric that SyncStatusView follows sync activity. Once it has a spinner and
 * status views, it shows the animated spinner and the syncing text while syncs run. After they are
 * cancelled, it hides the spinner and shows the container with the not-synced text. It reports
 * each change to its listener only between start and stop.
 */
package de.mirorix.sync;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SyncStatusViewTest {

	@Test
	public void showsSyncsInAScreen() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		View spinner = new View(activity);
		View container = new View(activity);
		TextView text = new TextView(activity);
		SyncStatusView view = new SyncStatusView(activity);
		view.setSpinner(spinner, true);
		view.setStatusViews(container, text);
		assertEquals(View.GONE, container.getVisibility());

		Host.logIn(null, ConnectivityManager.TYPE_WIFI);
		List<Boolean> heard = new ArrayList<>();
		view.setListener(heard::add);
		view.start();
		SyncManager.requestSyncAll();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertNotNull(spinner.getAnimation());
		assertEquals("Synchronisieren...", text.getText().toString());
		// The listener first hears false and then true once the sync is requested; only the first
		// two calls are checked, since later ones may follow.
		assertEquals(List.of(false, true), heard.subList(0, 2));

		SyncManager.cancelAllSyncs();
		assertEquals(List.of(View.GONE, View.VISIBLE), List.of(spinner.getVisibility(), container.getVisibility()));
		assertEquals("Noch nicht synchronisiert", text.getText().toString());
		assertEquals(false, heard.get(heard.size() - 1));

		view.stop();
		int heardBefore = heard.size();
		SyncManager.requestSyncAll();
		// After stop, a new sync request must no longer reach the listener, so the count of calls
		// stays the same.
		assertEquals(heardBefore, heard.size());
	}
}
