/*
 * Tells local ids from web ids by LOCAL_ID_PREFIX; null is never local.
 */
package de.mirorix.objects;

public class Ooi {

	/** Ids that the phone gives to items the web doesn't know yet start with this prefix. */
	public static final String LOCAL_ID_PREFIX = "local-";

	public static boolean isLocalId(String id) {
		return id != null && id.startsWith(LOCAL_ID_PREFIX);
	}
}
