/*
 * The basket's columns are the tour columns plus its three id lists, matching the basket table
 * that BasketContentProvider creates.
 */
package de.mirorix.sync;

/** The columns of the synchronized content providers. **/
public class Projections {

	public static class TourProjection {
		public static final String[] COLUMNS = { "title", "local_id", "web_id", "sync_state" };
	}

	public static class BasketProjection {
		public static final String[] COLUMNS = { "title", "local_id", "web_id", "sync_state", "content_ids",
			"new_content_ids", "removed_content_ids" };
	}
}
