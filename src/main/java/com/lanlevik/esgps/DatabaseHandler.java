package com.lanlevik.esgps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps each member's icon on the phone: the icon's name (a built-in drawable's name, or
 * "custom") and the custom photo (PNG bytes).
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final String TABLE = "member_icon";

	public DatabaseHandler(Context context) {
		super(context, "esgps.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (member_id INTEGER PRIMARY KEY, icon TEXT, photo BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void UpdateIcon(int member_id, String icon) {
		ContentValues values = new ContentValues();
		values.put("icon", icon);
		update(member_id, values);
	}

	public void UpdatePhoto(int member_id, byte[] photo) {
		ContentValues values = new ContentValues();
		values.put("photo", photo);
		update(member_id, values);
	}

	/**
	 * The icon name, or null when none is kept.
	 */
	public String GetIcon(int member_id) {
		Cursor c = find(member_id, "icon");
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * The custom photo, or null when none is kept.
	 */
	public byte[] GetPhoto(int member_id) {
		Cursor c = find(member_id, "photo");
		try {
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	private void update(int member_id, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		if (db.update(TABLE, values, "member_id = ?", new String[] { String.valueOf(member_id) }) == 0) {
			values.put("member_id", member_id);
			db.insert(TABLE, null, values);
		}
	}

	private Cursor find(int member_id, String column) {
		return getReadableDatabase().query(TABLE, new String[] { column }, "member_id = ?",
				new String[] { String.valueOf(member_id) }, null, null, null);
	}
}
