package de.mirorix.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.outdooractive.framework.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A ContentProvider to access all tours stored on the phone. This includes both planned and recorded tours.
 */
public class MyToursContentProvider extends ContentProvider {
	/**
	 * Code 1 is the whole "tour" collection and code 2 a single tour whose id is the next path
	 * segment. Unknown URIs match NO_MATCH and are rejected below.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private TourStore store;

	static {
		uriMatcher.addURI("de.mirorix.alpregio.Oberdrautal.mytourscontentprovider", "tour", 1);
		uriMatcher.addURI("de.mirorix.alpregio.Oberdrautal.mytourscontentprovider", "tour/*", 2);
	}

	@Override
	public boolean onCreate() {
		store = new TourStore(getContext());
		return true;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		if (projection == null) {
			projection = Projections.TourProjection.COLUMNS;
		}
		switch (uriMatcher.match(uri)) {
			case 1:
				// query all
				cursor = queryTours(projection, selection);
				break;
			case 2:
				// query by id
				Pair<String, String> id = splitPath(uri);
				cursor = queryTourById(projection, id.first);
				break;
			default:
				// Unsupported URIs throw instead of returning null, so callers see the rejected
				// URI in the message.
				throw unsupportedUri(uri);
		}
		return cursor;
	}

	@Override
	public String getType(@NonNull Uri uri) {
		switch (uriMatcher.match(uri)) {
			case 1:
				return "vnd.android.cursor.dir/vnd.de.mirorix.alpregio.Oberdrautal.mytourscontentprovider.tour";
			case 2:
				return "vnd.android.cursor.item/vnd.de.mirorix.alpregio.Oberdrautal.mytourscontentprovider.tour";
			default:
				throw unsupportedUri(uri);
		}
	}

	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		switch (uriMatcher.match(uri)) {
			case 1:
				// insert
				return Uri.parse("content://de.mirorix.alpregio.Oberdrautal.mytourscontentprovider/tour/" + insertTour(values));
			default:
				throw unsupportedUri(uri);
		}
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		int result;
		switch (uriMatcher.match(uri)) {
			case 1:
				result = deleteSynchronized(selection);
				break;
			case 2:
				Pair<String, String> id = splitPath(uri);
				result = deleteTour(id.first);
				break;
			default:
				throw unsupportedUri(uri);
		}
		return result;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The id is read before the match is checked. splitPath never throws on short paths, so an
		// unmatched URI still reaches the exception.
		Pair<String, String> id = splitPath(uri);
		switch (uriMatcher.match(uri)) {
			case 2:
				// update by id
				return updateTour(id.first, values) ? 1 : 0;
			default:
				throw unsupportedUri(uri);
		}
	}

	/** Creates an appropriate RuntimeException for unsupported URIs. **/
	private RuntimeException unsupportedUri(Uri uri) {
		return new RuntimeException("URI not supported by my tours content provider. " + (uri == null ? "URI is null"
			: uri.toString()));
	}

	/**
	 * Searches all tours that match the selection.
	 * 
	 * @param columns
	 *            the columns to query
	 * @param selection
	 *            if this is not null, it should be "planned" or "recorded", which means that only planned resp.
	 *            recorded tours will be returned. Otherwise all tours will be returned.
	 * @return a cursor containing the tours
	 */
	private Cursor queryTours(String[] columns, String selection) {
		List<Tour> tourList = new ArrayList<>();
		// A null selection returns planned tours followed by recorded ones. Any value other than
		// "planned" or "recorded" gives an empty cursor.
		if (selection == null || selection.equals("planned")) {
			tourList.addAll(store.getPlannedTours());
		}
		if (selection == null || selection.equals("recorded")) {
			tourList.addAll(store.getRecordedTours());
		}
		// Rows follow the order of the combined list, so planned tours come before recorded ones.
		MatrixCursor result = new MatrixCursor(columns);
		for (Tour tour : tourList) {
			result.addRow(toRow(columns, tour));
		}
		return result;
	}

	/**
	 * Searches the tours whose local-id or web-id equals the given id.
	 * 
	 * @param columns
	 *            the columns to query
	 * @param id
	 *            the id of the tour
	 * @return a cursor containing the tours
	 */
	private Cursor queryTourById(String[] columns, String id) {
		MatrixCursor result = new MatrixCursor(columns);
		// This scans every stored tour. The id is compared with both the local and the web id, so
		// more than one row can match.
		for (String local_id : store.getTourIds()) {
			Tour tour = store.getTour(local_id);
			if (tour != null
				&& (StringUtils.isEqual(tour.getLocalId(), id) || StringUtils.isEqual(tour.getWebId(), id))) {
				result.addRow(toRow(columns, tour));
			}
		}
		return result;
	}

	/** Adds a tour built from the content values and returns its id. **/
	private String insertTour(ContentValues values) {
		Tour defaultTour = new Tour();
		// Only keys present in the values are applied, and all other fields keep the defaults of a
		// new Tour.
		if (values.containsKey("title")) {
			defaultTour.setTitle(values.getAsString("title"));
		}
		if (values.containsKey("local_id")) {
			defaultTour.setLocalId(values.getAsString("local_id"));
		}
		if (values.containsKey("web_id")) {
			defaultTour.setWebId(values.getAsString("web_id"));
		}
		if (values.containsKey("sync_state")) {
			defaultTour.setSyncState(values.getAsString("sync_state"));
		}
		// The id returned here becomes the last path segment of the URI returned by insert.
		return store.addTour(defaultTour);
	}

	/**
	 * Updates a tour with the given content values.
	 * 
	 * @param id
	 *            the id of the affected tour
	 * @param values
	 *            content values of the tour to update
	 * @return true if the tour could be updated, false if it was not found
	 */
	private boolean updateTour(String id, ContentValues values) {
		boolean found = false;
		Tour tour = store.getTour(id);
		// Nothing is saved when the id is unknown, and update then reports 0 rows.
		if (tour != null) {
			found = true;
			if (values.containsKey("title")) {
				tour.setTitle(values.getAsString("title"));
			}
			if (values.containsKey("local_id")) {
				tour.setLocalId(values.getAsString("local_id"));
			}
			if (values.containsKey("web_id")) {
				tour.setWebId(values.getAsString("web_id"));
			}
			if (values.containsKey("sync_state")) {
				tour.setSyncState(values.getAsString("sync_state"));
			}
			store.saveTour(tour);
		}
		return found;
	}

	/** Deletes all tours if the selection is "synchronized". **/
	private int deleteSynchronized(String selection) {
		Set<String> local_ids = store.getTourIds();
		if ("synchronized".equals(selection)) {
			for (String id : local_ids) {
				Tour tour = store.getTour(id);
				if (tour != null) {
					tour.setSyncState("synchronized");
					store.deleteTour(id);
				}
			}
		}
		// The count is taken from the id set read before any deletion.
		return "synchronized".equals(selection) ? local_ids.size() : 0;
	}

	/**
	 * Deletes one tour.
	 * 
	 * @return 1 if the tour was found, 0 if not
	 */
	private int deleteTour(String id) {
		boolean found = store.deleteTour(id);
		return found ? 1 : 0;
	}

	/**
	 * Converts a tour into an object array with the content as given by columns.
	 * 
	 * @param columns
	 *            the columns that are included in the result
	 * @param tour
	 *            the tour to convert
	 * @return a row representing the tour
	 */
	private Object[] toRow(String[] columns, Tour tour) {
		// columns must not be null. Column names that are not recognised stay null in the row
		// rather than failing.
		Object row[] = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			switch (columns[i]) {
				case "title":
					row[i] = tour.getTitle();
					break;
				case "local_id":
					row[i] = tour.getLocalId();
					break;
				case "web_id":
					row[i] = tour.getWebId();
					break;
				case "sync_state":
					row[i] = tour.getSyncState();
					break;
				default:
					break;
			}
		}
		return row;
	}

	/**
	 * Segment 1 is the id and segment 3 the sync state, and missing segments become "". Example:
	 * "tour/42" gives ("42", "").
	 */
	private static Pair<String, String> splitPath(Uri uri) {
		List<String> path = uri.getPathSegments();
		String id = path.size() > 1 ? path.get(1) : "";
		String syncState = path.size() > 3 ? path.get(3) : "";
		return new Pair<>(id, syncState);
	}
}
