/*
 * Adds the basket's three id lists to the shared SyncItem fields, kept as the strings stored in
 * the provider's text columns, such as "7,8".
 */
package de.mirorix.sync;

/** The user's basket: lists of content ids, as the basket provider stores them. **/
public class Basket extends SyncItem {

	private String contentIds;
	private String newContentIds;
	private String removedContentIds;

	public String getContentIds() {
		return contentIds;
	}

	public void setContentIds(String contentIds) {
		this.contentIds = contentIds;
	}

	public void setNewContentIds(String newContentIds) {
		this.newContentIds = newContentIds;
	}

	public void setRemovedContentIds(String removedContentIds) {
		this.removedContentIds = removedContentIds;
	}
}
