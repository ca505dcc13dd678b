/*
 * Checks the tours provider through the content resolver. It covers inserts, reads of the
 * collection, reads by the planned or recorded selection and by local or web id, MIME types,
 * updates and deletes by id, and deletes of synchronized rows. The recorded flag is set through
 * TourStore on a row inserted through the provider, so the test relies on both seeing the same
 * tours.
 */
package de.mirorix.sync;

import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static de.mirorix.sync.Host.TOUR_URI;
import static de.mirorix.sync.Host.resolver;
import static de.mirorix.sync.Host.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyToursContentProviderTest {

	private String insert(String title, String webId) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("web_id", webId);
		// The last segment of the returned URI is taken as the new row's local id.
		return resolver().insert(Uri.parse(TOUR_URI), values).getLastPathSegment();
	}

	@Test
	public void listsAndFindsPlannedAndRecordedTours() {
		String planned = insert("Alm", "41");
		TourStore store = new TourStore(RuntimeEnvironment.getApplication());
		// The row is read back and changed through TourStore, and then must appear under the
		// recorded selection.
		Tour recorded = store.getTour(insert("Gipfel", null));
		recorded.setRecorded(true);
		store.saveTour(recorded);

		assertEquals(2, rows(TOUR_URI, null, "title").size());
		// A null projection yields all four tour columns.
		assertEquals(4, resolver().query(Uri.parse(TOUR_URI), null, null, null, null).getColumnCount());
		// The selection names a filter, planned or recorded, rather than SQL.
		assertEquals(List.of("Alm|" + planned), rows(TOUR_URI, "planned", "title", "local_id"));
		assertEquals(List.of("Gipfel"), rows(TOUR_URI, "recorded", "title"));
		assertEquals(List.of("Alm|41"), rows(TOUR_URI + "/" + planned, null, "title", "web_id"));
		// The web id 41 finds the same row as its local id.
		assertEquals(List.of(planned), rows(TOUR_URI + "/41", null, "local_id"));
		assertTrue(resolver().getType(Uri.parse(TOUR_URI)).startsWith("vnd.android.cursor.dir/"));
		assertTrue(resolver().getType(Uri.parse(TOUR_URI + "/41")).startsWith("vnd.android.cursor.item/"));
	}

	@Test
	public void changesAndDeletesTours() {
		String id = insert("Alm", null);
		insert("Gipfel", null);
		ContentValues title = new ContentValues();
		title.put("title", "See");

		assertEquals(1, resolver().update(Uri.parse(TOUR_URI + "/" + id), title, null, null));
		assertEquals(List.of("See"), rows(TOUR_URI + "/" + id, null, "title"));
		// An unknown id updates nothing and returns 0 instead of throwing.
		assertEquals(0, resolver().update(Uri.parse(TOUR_URI + "/x"), title, null, null));
		assertEquals(1, resolver().delete(Uri.parse(TOUR_URI + "/" + id), null, null));
		assertEquals(0, resolver().delete(Uri.parse(TOUR_URI + "/" + id), null, null));
		// A null selection deletes nothing. The selection "synchronized" then removes the one
		// remaining row, leaving the provider empty.
		assertEquals(0, resolver().delete(Uri.parse(TOUR_URI), null, null));
		assertEquals(1, resolver().delete(Uri.parse(TOUR_URI), "synchronized", null));
		assertEquals(List.of(), rows(TOUR_URI, null, "title"));
		// An unknown collection path throws a RuntimeException whose message ends in that URI.
		assertTrue(assertThrows(RuntimeException.class, () -> rows(TOUR_URI + "s", null, "title")).getMessage()
			.endsWith(TOUR_URI + "s"));
	}
}
