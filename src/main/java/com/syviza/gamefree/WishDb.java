/*
 * Points the shared adapter at wishlist and adds create and update overloads that take only the
 * shared columns, so wish rows never get loaned, platform or location. As with games, the short
 * forms stamp now() and the long forms take explicit timestamps for restores.
 */
package com.syviza.gamefree;

import android.content.Context;

/**
 * The wish list table: the first ten columns of the games table (0 _id, 1 name, 2 puid,
 * 3 category, 4 rating, 5 date_created, 6 last_update, 7 note, 8 watched, 9 barcode), so it
 * shares the games table's opening, counting, sorting, fetching and deleting.
 */
public class WishDb extends DbAdapter {

	public WishDb(Context ctx) {
		super(ctx, "wishlist");
	}

	public long createNote(String name, String puid, String category, float rating, String note, String barcode) {
		return createNote(name, puid, category, rating, now(), now(), note, barcode);
	}

	public long createNote(String name, String puid, String category, float rating, int date_created, int last_update,
			String note, String barcode) {
		// values() has no watched column, so watched stays NULL and index 8 reads back as null.
		return insert(values(name, category, rating, note, barcode), puid, date_created, last_update);
	}

	public boolean updateNote(long rowId, String name, String category, float rating, String note, String barcode) {
		return update(values(name, category, rating, note, barcode), now(), "_id=?", Long.toString(rowId));
	}

	public boolean updateNote(String puid, int last_update, String name, String category, float rating, String note,
			String barcode) {
		return update(values(name, category, rating, note, barcode), last_update, "puid=?", puid);
	}
}
