/*
 * Adapts tour rows of the tour provider for the generic SyncAdapter, supplying its URI, projection
 * and Tour items; saveTour updates a known tour or queues its id when none is found.
 */
package de.mirorix.sync;

import android.content.ContentValues;
import android.content.Context;

import de.mirorix.objects.Ooi;

public class TourSync extends SyncAdapter {

	public TourSync(Context context) {
		super(context);
	}

	@Override
	protected String contentUri() {
		return "content://de.mirorix.alpregio.Oberdrautal.mytourscontentprovider/tour";
	}

	@Override
	protected String[] projection() {
		return Projections.TourProjection.COLUMNS;
	}

	protected Tour newTour() {
		return new Tour();
	}

	@Override
	protected SyncItem createItem() {
		return newTour();
	}

	public void setupAuthority() {
		super.registerAuthority(new ProviderAuthority("de.mirorix.alpregio.Oberdrautal.mytourscontentprovider"));
	}

	public void saveTour(String id) {
		Tour tour = (Tour) findItem(id);
		if (tour == null) {
			queueItem(id, true);
		} else {
			updateItem(tour);
		}
	}

	@Override
	protected ContentValues idValues(String id) {
		ContentValues values = new ContentValues();
		values.put("local_id", id);
		// A web id is stored both as local and web id and marked modified; a local id is marked
		// new, leaving web_id unset.
		if (!Ooi.isLocalId(id)) {
			values.put("web_id", id);
			values.put("sync_state", "modified");
		}
		else {
			values.put("sync_state", "new");
		}
		return values;
	}

}
