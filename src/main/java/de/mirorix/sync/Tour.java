/*
 * Adds the recorded flag, which TourStore stores per tour and uses to split planned from recorded
 * tours.
 */
package de.mirorix.sync;

/** A tour on the phone: planned, or recorded by the user. **/
public class Tour extends SyncItem {

	private boolean recorded;

	public boolean isRecorded() {
		return recorded;
	}

	public void setRecorded(boolean recorded) {
		this.recorded = recorded;
	}
}
