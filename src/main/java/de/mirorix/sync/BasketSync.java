/*
 * Adapts basket rows for the generic SyncAdapter: it supplies the basket provider URI and
 * projection, and its toValues, fromCursor and createItem overrides delegate to basket helpers
 * that add content-id columns on top of what the superclass maps.
 */
package de.mirorix.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class BasketSync extends SyncAdapter {

	public BasketSync(Context context) {
		super(context);
	}

	@Override
	protected String contentUri() {
		return "content://de.mirorix.alpregio.Oberdrautal.basketcontentprovider/basket";
	}

	@Override
	protected String[] projection() {
		return Projections.BasketProjection.COLUMNS;
	}

	protected Basket newBasket() {
		return new Basket();
	}

	protected ContentValues basketValues(Basket basket) {
		ContentValues values = super.toValues(basket);
		// Only content_ids is written back; the new and removed id lists that readBasket reads are
		// not put into the values.
		values.put("content_ids", basket.getContentIds());
		return values;
	}

	@Override
	protected ContentValues toValues(SyncItem item) {
		return basketValues((Basket) item);
	}

	protected Basket readBasket(Cursor cursor) {
		Basket result = (Basket) super.fromCursor(cursor);
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so any
		// cursor passed here must carry all three id columns.
		String basketIds = cursor.getString(cursor.getColumnIndexOrThrow("content_ids"));
		String newBasketIds = cursor.getString(cursor.getColumnIndexOrThrow("new_content_ids"));
		String removedBasketIds = cursor.getString(cursor.getColumnIndexOrThrow("removed_content_ids"));
		result.setContentIds(basketIds);
		result.setNewContentIds(newBasketIds);
		result.setRemovedContentIds(removedBasketIds);
		return result;
	}

	@Override
	protected SyncItem fromCursor(Cursor cursor) {
		return readBasket(cursor);
	}

	@Override
	protected SyncItem createItem() {
		return newBasket();
	}

}
