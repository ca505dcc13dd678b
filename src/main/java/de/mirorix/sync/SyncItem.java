/*
 * Holds the four columns shared by every synchronized row as plain strings. The sync state decides
 * a row's fate: new or modified rows are uploaded, and synchronized rows are replaced by a
 * download.
 */
package de.mirorix.sync;

/** What every synchronized row shares. The sync state is "new", "modified" or "synchronized". **/
public class SyncItem {

	private String title;
	private String localId;
	private String webId;
	private String syncState;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocalId() {
		return localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	public String getWebId() {
		return webId;
	}

	public void setWebId(String webId) {
		this.webId = webId;
	}

	public String getSyncState() {
		return syncState;
	}

	public void setSyncState(String syncState) {
		this.syncState = syncState;
	}
}
