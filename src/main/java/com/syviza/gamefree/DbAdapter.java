/*
 * Wraps one table of the shared SQLite database. A caller constructs the adapter, calls open() for
 * a writable handle, runs inserts, updates or queries, then calls close(). Writes build
 * ContentValues through values and gameValues; insert and update then add puid and the timestamps,
 * so both tables stamp rows the same way. Most list queries go through items(), which sorts by
 * case-insensitive name. Returned cursors belong to the caller and must be closed. The table name
 * picks games or wishlist, though the statistics queries and the barcode count always read games.
 */
package com.syviza.gamefree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The games table. Callers read its columns by position, so the table keeps this order: 0 _id,
 * 1 name, 2 puid, 3 category, 4 rating, 5 date_created, 6 last_update, 7 note, 8 watched,
 * 9 barcode, 10 loaned, 11 platform, 12 text1 (the location). Dates are seconds since 1970; a
 * rating or watched of -1 means none.
 */
public class DbAdapter {
	/**
	 * Both tables live in this one file under one version number; raising the version makes the
	 * helper call onUpgrade with the old and new numbers.
	 */
	private static final String DATABASE_NAME = "gamefree.db";
	private static final int DATABASE_VERSION = 1;

	/** Orders of R.array.sort_prefs, by position. */
	private static final String[] SORT_ORDERS = {
		"name COLLATE NOCASE",
		"rating DESC, name COLLATE NOCASE",
		"category COLLATE NOCASE, name COLLATE NOCASE",
		"date_created DESC, _id DESC",
		"last_update DESC, _id DESC"
	};

	private final Context mCtx;
	/**
	 * Either "games" or "wishlist", fixed in the constructor and used by every query that does not
	 * name games itself.
	 */
	private final String mTable;
	/**
	 * Set by open(); the row methods use mDb, so open() must come first.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/** Creates both tables, so either class may open the database first. */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The shared prefix keeps the positions listed in the class comment, so wishlist rows
			// read with the same indexes 0–9 as games.
			String shared = "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, puid TEXT, category TEXT, rating REAL,"
					+ " date_created INTEGER, last_update INTEGER, note TEXT, watched INTEGER, barcode TEXT";
			// Only games gets loaned, platform and text1, at positions 10–12.
			db.execSQL("CREATE TABLE games (" + shared + ", loaned TEXT, platform TEXT, text1 TEXT)");
			db.execSQL("CREATE TABLE wishlist (" + shared + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * The public constructor always targets games; the protected one lets WishDb choose wishlist.
	 */
	public DbAdapter(Context ctx) {
		this(ctx, "games");
	}

	protected DbAdapter(Context ctx, String table) {
		mCtx = ctx;
		mTable = table;
	}

	/**
	 * Returns this so that calls can chain, as in new DbAdapter(ctx).open().
	 */
	public DbAdapter open() {
		mDbHelper = new DatabaseHelper(mCtx);
		// On first use, getWritableDatabase creates the file and runs onCreate, which builds both
		// tables.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	protected static int now() {
		// Whole seconds, by integer division of milliseconds, e.g. 5999 ms gives 5.
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** The columns that the wish list shares with the games table, less the dates. */
	protected ContentValues values(String name, String category, float rating, String note, String barcode) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("category", category);
		v.put("rating", rating);
		v.put("note", note);
		v.put("barcode", barcode);
		return v;
	}

	private ContentValues gameValues(String name, String category, float rating, String note, int watched,
			String barcode, String loaned, String platform, String location) {
		// Starts from the shared columns and adds the games-only ones; location is stored in
		// text1.
		ContentValues v = values(name, category, rating, note, barcode);
		v.put("watched", watched);
		v.put("loaned", loaned);
		v.put("platform", platform);
		v.put("text1", location);
		return v;
	}

	/**
	 * puid and both dates are set here, after the column values, so a restore can pass the
	 * backup's original timestamps. It returns the new row id, or -1 when SQLite rejects the
	 * insert.
	 */
	protected long insert(ContentValues v, String puid, int date_created, int last_update) {
		v.put("puid", puid);
		v.put("date_created", date_created);
		v.put("last_update", last_update);
		return mDb.insert(mTable, null, v);
	}

	/**
	 * Always sets last_update but never date_created, so an edit keeps the creation time; the
	 * result is true only when at least one row matched.
	 */
	protected boolean update(ContentValues v, int last_update, String where, String arg) {
		v.put("last_update", last_update);
		return mDb.update(mTable, v, where, new String[] { arg }) > 0;
	}

	public long createNote(String name, String puid, String category, float rating, String note, int watched,
			String barcode, String loaned, String platform, String location) {
		// A new row takes both dates from now().
		return createNote(name, puid, category, rating, now(), now(), note, watched, barcode, loaned, platform, location);
	}

	public long createNote(String name, String puid, String category, float rating, int date_created, int last_update,
			String note, int watched, String barcode, String loaned, String platform, String location) {
		return insert(gameValues(name, category, rating, note, watched, barcode, loaned, platform, location), puid,
				date_created, last_update);
	}

	/**
	 * Edits one row by id and stamps the current time.
	 */
	public boolean updateNote(long rowId, String name, String category, float rating, String note, int watched,
			String barcode, String loaned, String platform, String location) {
		return update(gameValues(name, category, rating, note, watched, barcode, loaned, platform, location), now(),
				"_id=?", Long.toString(rowId));
	}

	/**
	 * Edits by puid with a last_update chosen by the caller, so a restore can carry the backup's
	 * time; every row with that puid is changed.
	 */
	public boolean updateNote(String puid, int last_update, String name, String category, float rating, String note,
			int watched, String barcode, String loaned, String platform, String location) {
		return update(gameValues(name, category, rating, note, watched, barcode, loaned, platform, location),
				last_update, "puid=?", puid);
	}

	public boolean deleteNote(long rowId) {
		return mDb.delete(mTable, "_id=?", new String[] { Long.toString(rowId) }) > 0;
	}

	/** The row's last_update, 0 when no row has this puid. */
	public int lastUpdated(String puid) {
		Cursor c = mDb.query(mTable, new String[] { "last_update" }, "puid=?", new String[] { puid }, null, null, null);
		// Only the first matching row is read, so with duplicate puids the result comes from
		// whichever row SQLite returns first.
		int last = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return last;
	}

	public Cursor fetchNote(long rowId) {
		return items("_id=?", Long.toString(rowId));
	}

	/**
	 * The cursor has one row with the count in column 0; callers must call moveToFirst before
	 * reading it.
	 */
	public Cursor getCount() {
		return mDb.rawQuery("SELECT count(*) FROM " + mTable, null);
	}

	public Cursor getItemsSorted(int sort) {
		// sort is a position in SORT_ORDERS, 0 to 4. The date orders break ties on _id DESC, so
		// rows stamped in the same second still list the newest insert first.
		return mDb.query(mTable, null, null, null, null, null, SORT_ORDERS[sort]);
	}

	public Cursor getItemsAsc() {
		return getItemsSorted(0);
	}

	/**
	 * Orders by _id, which is insertion order, unlike the name-sorted lists.
	 */
	public Cursor getItems() {
		return mDb.query(mTable, null, null, null, null, null, "_id");
	}

	/**
	 * Shared filter for the list queries: the ? placeholders in where are bound from args, in
	 * order, and results always sort by name ignoring case. With no args, as in getItemsLoaned,
	 * the array is empty.
	 */
	private Cursor items(String where, String... args) {
		return mDb.query(mTable, null, where, args, null, null, SORT_ORDERS[0]);
	}

	public Cursor getCountBarcode(String code) {
		// Counts in games even when this adapter is on wishlist.
		return mDb.rawQuery("SELECT count(*) FROM games WHERE barcode=?", new String[] { code });
	}

	public Cursor getItemsBarcode(String code) {
		return items("barcode=?", code);
	}

	public Cursor getItemsSearch(String text) {
		// The text is wrapped in % to match anywhere in the name; % or _ typed by the user also
		// act as wildcards, and SQLite's LIKE ignores case for ASCII letters.
		return items("name LIKE ?", "%" + text + "%");
	}

	public Cursor getItemsLoaned() {
		// A null loaned and an empty one both mean the game is not loaned.
		return items("loaned IS NOT NULL AND loaned != ''");
	}

	/** One row per distinct location, the empty one included, with the columns _id and location. */
	public Cursor getLocations() {
		// IFNULL folds null locations into '' so they group with empty ones; min(_id) supplies the
		// _id column that cursor-backed list adapters need.
		return mDb.rawQuery("SELECT min(_id) AS _id, IFNULL(text1, '') AS location FROM games"
				+ " GROUP BY location ORDER BY location COLLATE NOCASE", null);
	}

	public Cursor getItemsLocation(String location) {
		// Folds nulls the same way as getLocations, so passing '' returns rows whose text1 is null
		// or empty.
		return items("IFNULL(text1, '')=?", location);
	}

	public Cursor getItemsFormat(String platform) {
		// An exact, case-sensitive match; a row with a null platform never matches.
		return items("platform=?", platform);
	}

	public Cursor getItemsCategory(String category) {
		return items("category=?", category);
	}

	public Cursor getItemsCategoryFormat(String category, String platform) {
		return items("category=? AND platform=?", category, platform);
	}

	/** Average of the rated games (rating above 0). */
	public Cursor getAverage() {
		// Unrated games (rating 0 or -1) are left out; with no rated games, avg returns a NULL in
		// column 0.
		return mDb.rawQuery("SELECT avg(rating) FROM games WHERE rating > 0", null);
	}

	public Cursor getLoaned() {
		return mDb.rawQuery("SELECT name, loaned FROM games WHERE loaned IS NOT NULL AND loaned != ''"
				+ " ORDER BY name COLLATE NOCASE", null);
	}

	/** Most completed first. */
	public Cursor getFinished() {
		// Only positive values count, so -1 (none) and 0 are excluded.
		return mDb.rawQuery("SELECT name, watched FROM games WHERE watched > 0 ORDER BY watched DESC, name COLLATE NOCASE", null);
	}

	public Cursor getTop() {
		// Games with a null category form one group of their own; equal totals order by category
		// name.
		return mDb.rawQuery("SELECT category, count(*) AS total FROM games GROUP BY category ORDER BY total DESC, category", null);
	}

	public Cursor getPlatform() {
		return mDb.rawQuery("SELECT platform, count(*) AS total FROM games GROUP BY platform ORDER BY total DESC, platform", null);
	}

	public Cursor getCategoryAverage() {
		// Column 0 is the average and column 1 the category, the reverse of getTop's column order.
		return mDb.rawQuery("SELECT avg(rating), category FROM games WHERE rating > 0 GROUP BY category ORDER BY category", null);
	}
}
