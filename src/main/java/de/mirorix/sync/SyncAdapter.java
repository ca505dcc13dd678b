/*
 * Drives a two-way sync between a content provider and a collection on the web server.
 * onPerformSync reads the mode from the extras, first uploads new or modified rows, each of which
 * comes back with a web id, and then downloads the whole web collection in place of the rows
 * already marked synchronized. Afterwards it clears the authority's pending flag and stores the
 * sync time. Subclasses supply the provider URI, the projection and the item type. Local edits go
 * through queueItem and updateItem, which ask SyncManager for an upload to the authority set by
 * registerAuthority, so registerAuthority has to be called first.
 */
package de.mirorix.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import de.mirorix.application.AppSettings;
import de.mirorix.sync.SyncManager.SyncMode;
import de.mirorix.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The base of the app's sync adapters. A sync sends the items of contentUri() that are "new" or "modified"
 * to the web server and fetches the web's items into the provider as "synchronized".
 */
public abstract class SyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Null until registerAuthority runs; requestUpload reads it.
	 */
	private ProviderAuthority authority;

	public SyncAdapter(Context context) {
		// With autoInitialize true, the base class answers initialize requests by marking the
		// account syncable, without calling onPerformSync.
		super(context, true);
	}

	protected abstract String contentUri();

	protected abstract String[] projection();

	protected abstract SyncItem createItem();

	/**
	 * Reads only the four shared columns, by name, so the cursor must carry them; subclasses add
	 * their own columns.
	 */
	protected SyncItem fromCursor(Cursor cursor) {
		SyncItem item = createItem();
		item.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		item.setLocalId(cursor.getString(cursor.getColumnIndexOrThrow("local_id")));
		item.setWebId(cursor.getString(cursor.getColumnIndexOrThrow("web_id")));
		item.setSyncState(cursor.getString(cursor.getColumnIndexOrThrow("sync_state")));
		return item;
	}

	protected ContentValues toValues(SyncItem item) {
		ContentValues values = new ContentValues();
		values.put("title", item.getTitle());
		values.put("local_id", item.getLocalId());
		values.put("web_id", item.getWebId());
		values.put("sync_state", item.getSyncState());
		return values;
	}

	/** The values of a row known only by its id. **/
	protected ContentValues idValues(String id) {
		ContentValues values = new ContentValues();
		values.put("local_id", id);
		return values;
	}

	protected void registerAuthority(ProviderAuthority authority) {
		this.authority = authority;
	}

	/** Returns the item at contentUri()/id, or null if there is none. **/
	protected SyncItem findItem(String id) {
		// Only the first row of the cursor is read, and the cursor is closed on every path.
		try (Cursor cursor = resolver().query(Uri.parse(contentUri() + "/" + id), projection(), null, null, null)) {
			return cursor.moveToFirst() ? fromCursor(cursor) : null;
		}
	}

	protected void queueItem(String id, boolean sync) {
		// Without sync, the row waits until some later sync uploads it.
		resolver().insert(Uri.parse(contentUri()), idValues(id));
		if (sync) {
			requestUpload();
		}
	}

	protected void updateItem(SyncItem item) {
		// A synchronized row becomes modified so that the next upload sends it. Rows in the new or
		// modified state keep it. Example: new stays new, modified stays modified, and
		// synchronized turns into modified.
		if ("synchronized".equals(item.getSyncState())) {
			item.setSyncState("modified");
		}
		saveItem(item);
		requestUpload();
	}

	private void saveItem(SyncItem item) {
		// Addresses the row by its local id, so the item's local id must already be set.
		resolver().update(Uri.parse(contentUri() + "/" + item.getLocalId()), toValues(item), null, null);
	}

	private ContentResolver resolver() {
		return getContext().getContentResolver();
	}

	private void requestUpload() {
		// Asks only for a LOCAL_TO_WEB sync, so a local edit never triggers a download.
		SyncManager.requestSyncNoExtras(SyncMode.LOCAL_TO_WEB, authority.getName());
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
		SyncResult syncResult) {
		// A missing mode means ALL, which runs both directions.
		SyncMode mode = SyncMode.valueOf(extras.getString("sync_mode", SyncMode.ALL.name()));
		try {
			// Upload runs before download. The rows sent now are already synchronized when
			// download deletes the synchronized rows, and they come back from the web with the
			// rest.
			if (mode != SyncMode.WEB_TO_LOCAL) {
				upload();
			}
			if (mode != SyncMode.LOCAL_TO_WEB) {
				download();
			}
			// Reached only when both directions finished, so a failure leaves the pending flag and
			// the last sync time as they were. The time is the request's sync_start_timestamp when
			// one is given, so authorities requested together share one time.
			AppSettings.getInstance().setSyncPending(authority, false);
			AppSettings.getInstance().setLastSyncTime(authority,
				extras.getLong("sync_start_timestamp", System.currentTimeMillis()));
		} catch (IOException | JSONException e) {
			// A counted I/O exception makes syncResult.hasSoftError() true.
			syncResult.stats.numIoExceptions++;
			AppLog.info(SyncAdapter.class, "sync of " + authority + " failed: " + e);
		}
	}

	/** Sends the new and modified items, then stores the web ids they get and marks them synchronized. **/
	private void upload() throws IOException, JSONException {
		// Reads every row and picks the states to send in Java, not through a selection.
		try (Cursor cursor = resolver().query(Uri.parse(contentUri()), projection(), null, null, null)) {
			while (cursor.moveToNext()) {
				SyncItem item = fromCursor(cursor);
				if ("new".equals(item.getSyncState()) || "modified".equals(item.getSyncState())) {
					JSONObject json = new JSONObject();
					ContentValues values = toValues(item);
					// Keys whose value is null are left out, since JSONObject.put with a null
					// value removes the key.
					for (String key : values.keySet()) {
						json.put(key, values.get(key));
					}
					// The server must answer with a JSON object holding web_id. Each item is saved
					// as synchronized right after its request, so if a later item fails, the items
					// already sent stay synchronized.
					item.setWebId(new JSONObject(exchange("POST", json.toString())).getString("web_id"));
					item.setSyncState("synchronized");
					saveItem(item);
				}
			}
		}
	}

	/** Replaces the synchronized items with the web's. **/
	private void download() throws IOException, JSONException {
		// The web list is fetched before anything is deleted, so a failed request leaves the
		// provider untouched.
		JSONArray items = new JSONArray(exchange("GET", null));
		// Only synchronized rows are removed. Rows still new or modified, for example after a
		// WEB_TO_LOCAL run, stay beside the fetched ones.
		resolver().delete(Uri.parse(contentUri()), "synchronized", null);
		for (int i = 0; i < items.length(); i++) {
			JSONObject json = items.getJSONObject(i);
			ContentValues values = new ContentValues();
			// Copies, as strings, only the JSON keys that are projection columns. sync_state is
			// then forced, so any sync_state the web sends is overwritten.
			for (String column : projection()) {
				if (json.has(column)) {
					values.put(column, json.getString(column));
				}
			}
			values.put("sync_state", "synchronized");
			resolver().insert(Uri.parse(contentUri()), values);
		}
	}

	/** Sends a request to the web server's collection of this adapter's items and returns the answer. **/
	private String exchange(String method, String body) throws IOException {
		// The last path segment of contentUri() names the server collection: a URI ending in
		// "/basket" becomes the server URL plus "/basket".
		URL url = new URL(AppSettings.getInstance().getServerUrl() + "/" + Uri.parse(contentUri()).getLastPathSegment());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				// The body is written before getResponseCode, which is what sends the request.
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Only status 200 counts as success; any other status is an IOException.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered " + connection.getResponseCode());
			}
			return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			// Runs on success and on every exception, including the status check.
			connection.disconnect();
		}
	}
}
