/*
 * Wraps an authority name; SyncAdapter asks for uploads to the name it was given through
 * registerAuthority.
 */
package de.mirorix.sync;

/** The authority of a content provider whose syncs a sync adapter asks for. **/
public class ProviderAuthority {

	private final String name;

	public ProviderAuthority(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
