/*
 * Serves the basket table of the SQLite file "app.db" through content URIs. The collection URI
 * takes queries, inserts and a delete by sync state. A URI ending in an id queries or updates the
 * rows whose local or web id equals that id. The table is created when the database is first
 * opened, and any other URI raises a RuntimeException that names it.
 */
package de.mirorix.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider for the user's basket, kept in a table of the app's SQLite database.
 */
public class BasketContentProvider extends ContentProvider {
	/** Code 1 is the "basket" collection and code 2 a single row, by local or web id. **/
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Both placeholders get the same last path segment from ids(), so one id matches either
	 * column. If several rows share that id, all of them are hit.
	 */
	private static final String BY_ID = "local_id = ? OR web_id = ?";
	private SQLiteOpenHelper database;

	static {
		uriMatcher.addURI("de.mirorix.alpregio.Oberdrautal.basketcontentprovider", "basket", 1);
		uriMatcher.addURI("de.mirorix.alpregio.Oberdrautal.basketcontentprovider", "basket/*", 2);
	}

	@Override
	public boolean onCreate() {
		// The helper opens the file lazily on the first getReadableDatabase or getWritableDatabase
		// call, which is when its onCreate makes the table.
		database = new SQLiteOpenHelper(getContext(), "app.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE basket (title TEXT, local_id TEXT, web_id TEXT, sync_state TEXT, "
					+ "content_ids TEXT, new_content_ids TEXT, removed_content_ids TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (uriMatcher.match(uri)) {
			case 1:
				// The caller's selection, arguments and sort order are not passed on, so the
				// collection query always returns every row.
				return database.getReadableDatabase().query("basket", projection, null, null, null, null, null);
			case 2:
				return database.getReadableDatabase().query("basket", projection, BY_ID, ids(uri), null, null, null);
			default:
				throw unsupportedUri(uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != 1) {
			throw unsupportedUri(uri);
		}
		database.getWritableDatabase().insert("basket", null, values);
		// The returned URI ends in the inserted local_id value, so a caller can read the new row's
		// id with getLastPathSegment.
		return Uri.parse(uri + "/" + values.getAsString("local_id"));
	}

	/** Deletes the rows whose sync state is the selection, "synchronized". **/
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uriMatcher.match(uri) != 1) {
			throw unsupportedUri(uri);
		}
		// The selection string is bound as the sync state value, not used as SQL. download passes
		// "synchronized", so rows still new or modified survive.
		return database.getWritableDatabase().delete("basket", "sync_state = ?", new String[] { selection });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (uriMatcher.match(uri) != 2) {
			throw unsupportedUri(uri);
		}
		// Returns the number of rows changed, which is 0 when no row has that id.
		return database.getWritableDatabase().update("basket", values, BY_ID, ids(uri));
	}

	private static String[] ids(Uri uri) {
		return new String[] { uri.getLastPathSegment(), uri.getLastPathSegment() };
	}

	private RuntimeException unsupportedUri(Uri uri) {
		return new RuntimeException("URI not supported by basket content provider. " + uri);
	}
}
