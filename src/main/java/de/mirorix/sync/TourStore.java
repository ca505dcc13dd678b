/*
 * Stores tours in the private preferences file "tours", one entry per local id. Each entry holds
 * the tour's title, web id, sync state and recorded flag as a JSON string. Lookups parse that
 * string back into a Tour, and listing walks all keys and splits them by the recorded flag. Writes
 * go through apply, so they reach the disk later but are visible to reads at once.
 */
package de.mirorix.sync;

import android.content.Context;
import android.content.SharedPreferences;

import de.mirorix.objects.Ooi;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Keeps the phone's tours in a SharedPreferences file of the app: by local id, each tour as JSON. **/
public class TourStore {

	private final SharedPreferences preferences;

	public TourStore(Context context) {
		preferences = context.getSharedPreferences("tours", Context.MODE_PRIVATE);
	}

	public List<Tour> getPlannedTours() {
		return getTours(false);
	}

	public List<Tour> getRecordedTours() {
		return getTours(true);
	}

	private List<Tour> getTours(boolean recorded) {
		List<Tour> tours = new ArrayList<>();
		// Every key in the file is taken as a tour id. The order follows the key set, so it is not
		// defined.
		for (String id : getTourIds()) {
			Tour tour = getTour(id);
			if (tour.isRecorded() == recorded) {
				tours.add(tour);
			}
		}
		return tours;
	}

	public Set<String> getTourIds() {
		return preferences.getAll().keySet();
	}

	/** Returns the tour with the given local id, or null if there is none. **/
	public Tour getTour(String localId) {
		String json = preferences.getString(localId, null);
		if (json == null) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(json);
			Tour tour = new Tour();
			// Missing fields come back as null. saveTour never writes null fields, since
			// JSONObject.put with a null value removes the key.
			tour.setTitle(object.optString("title", null));
			tour.setLocalId(localId);
			tour.setWebId(object.optString("web_id", null));
			tour.setSyncState(object.optString("sync_state", null));
			// A missing flag reads as false, so the tour counts as planned.
			tour.setRecorded(object.optBoolean("recorded"));
			return tour;
		} catch (JSONException e) {
			// A malformed stored string becomes an unchecked exception, so callers handle no
			// checked error.
			throw new IllegalStateException(e);
		}
	}

	/** Stores a tour, giving it a new local id if it has none, and returns its local id. **/
	public String addTour(Tour tour) {
		if (tour.getLocalId() == null) {
			// A new id is LOCAL_ID_PREFIX followed by a random UUID, so Ooi.isLocalId recognizes
			// it.
			tour.setLocalId(Ooi.LOCAL_ID_PREFIX + UUID.randomUUID());
		}
		saveTour(tour);
		return tour.getLocalId();
	}

	public void saveTour(Tour tour) {
		try {
			JSONObject object = new JSONObject();
			object.put("title", tour.getTitle());
			object.put("web_id", tour.getWebId());
			object.put("sync_state", tour.getSyncState());
			object.put("recorded", tour.isRecorded());
			// Replaces any entry already stored under the same local id.
			preferences.edit().putString(tour.getLocalId(), object.toString()).apply();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Deletes a tour and returns true if it was there. **/
	public boolean deleteTour(String localId) {
		// contains is read before the removal so that the result tells whether an entry existed.
		// Removing a missing id changes nothing.
		boolean found = preferences.contains(localId);
		preferences.edit().remove(localId).apply();
		return found;
	}
}
