/*
 * Stores the app's NFC data in a SQLite database named "NFC" with five tables: ndef_record,
 * previous_ndef_data, previous_data, tag_uid (a timestamped scan history) and tag_name (registered
 * name and uid pairs). Insert, delete and clear methods open the writable database and close it
 * after each call. Every lookup helper loads the whole tag_name table and scans it in memory. A
 * tag_uid row's name holds the sentinel "Undefine" when no registered tag matches its uid. The
 * rename, reset and resolve methods rewrite history rows one at a time through updateTagUid.
 */
package com.telrovia.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NfcDatabaseHelper extends SQLiteOpenHelper {

	public NfcDatabaseHelper(Context context) {
		// Schema version 1; raising it makes Android call onUpgrade, which drops and recreates
		// every table.
		super(context, "NFC", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order here must match the positional cursor reads in getNdefRecords and
		// getPreviousNdefRecords (id 0, type 1, content 2, info 3, triggerId 4).
		String sql = "CREATE TABLE ndef_record(id INTEGER PRIMARY KEY,type TEXT,content TEXT,info TEXT,triggerId INTEGER);";
		db.execSQL(sql);

		// created_at is declared DATETIME but holds the text produced by timestamp().
		sql = "CREATE TABLE tag_uid(uid_id INTEGER PRIMARY KEY,uid_name TEXT,uid_content TEXT,created_at DATETIME);";
		db.execSQL(sql);

		sql = "CREATE TABLE tag_name(list_id INTEGER PRIMARY KEY,list_name TEXT,list_uid TEXT);";
		db.execSQL(sql);

		// No method in this class reads or writes previous_data; it is only created and dropped.
		sql = "CREATE TABLE previous_data(id INTEGER PRIMARY KEY,type TEXT,content TEXT,info TEXT,triggerId INTEGER);";
		db.execSQL(sql);

		sql = "CREATE TABLE previous_ndef_data(id INTEGER PRIMARY KEY,type TEXT,content TEXT,info TEXT,triggerId INTEGER);";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped, so any schema upgrade discards all stored records before
		// onCreate rebuilds them empty.
		db.execSQL("DROP TABLE IF EXISTS " + "ndef_record");
		db.execSQL("DROP TABLE IF EXISTS " + "tag_uid");
		db.execSQL("DROP TABLE IF EXISTS " + "tag_name");
		db.execSQL("DROP TABLE IF EXISTS " + "previous_data");
		db.execSQL("DROP TABLE IF EXISTS " + "previous_ndef_data");

		onCreate(db);
	}

	private String timestamp() {
		// Uses a 12-hour clock with an AM/PM marker, so 14:05:09 becomes "02:05:09 PM"; the
		// resulting strings therefore do not sort in time order within a day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a",
				Locale.ENGLISH);

		return sdf.format(new Date());
	}

	public int insertNdefRecord(StoredNdefRecord record) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("type", record.getType());
		values.put("content", record.getContent());
		values.put("info", record.getInfo());
		values.put("triggerId", record.getTriggerId());
		long newID = db.insert("ndef_record", null, values);
		db.close();

		// SQLiteDatabase.insert returns -1 on failure, which this method maps to 0; a successful
		// insert returns the new row id cast to int.
		if (newID != -1) {
			return (int) newID;
		}

		return 0;
	}

	public int insertTagName(RegisteredTag tag) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("list_name", tag.getName());
		values.put("list_uid", tag.getUid());
		long newID = db.insert("tag_name", null, values);
		db.close();

		if (newID != -1) {
			return (int) newID;
		}
		return 0;
	}

	public int insertTagUid(TagUid tagUid) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("uid_name", tagUid.getName());
		values.put("uid_content", tagUid.getUid());
		// The time is stamped here, so any createdAt already set on the TagUid object is ignored
		// on insert.
		values.put("created_at", timestamp());

		long newID = db.insert("tag_uid", null, values);
		db.close();

		if (newID != -1) {
			return (int) newID;
		}
		return 0;
	}

	/**
	 * Loads every registered tag and compares names exactly, with case sensitivity; name must not
	 * be null because equals is called on it.
	 */
	public boolean containsTagName(String name) {
		List<RegisteredTag> tags = getTagNames();

		if (tags.size() == 0)
			return false;

		for (int i = 0; i < tags.size(); i++) {
			if (name.equals(tags.get(i).getName()))
				return true;
		}

		return false;
	}

	public boolean containsTagUid(String uid) {
		List<RegisteredTag> tags = getTagNames();

		if (tags.size() == 0)
			return false;

		for (int i = 0; i < tags.size(); i++) {
			if (uid.equals(tags.get(i).getUid()))
				return true;
		}

		return false;
	}

	/**
	 * Returns the first registered name whose uid matches, or the sentinel "Undefine" when the
	 * table is empty or nothing matches.
	 */
	public String getTagNameByUid(String uid) {
		List<RegisteredTag> tags = getTagNames();

		if (tags.size() == 0)
			return "Undefine";

		for (int i = 0; i < tags.size(); i++) {
			if (uid.equals(tags.get(i).getUid()))
				return tags.get(i).getName();
		}
		return "Undefine";
	}

	public List<StoredNdefRecord> getNdefRecords() {
		List<StoredNdefRecord> records = new ArrayList<StoredNdefRecord>();

		String selectQuery = "SELECT  * FROM " + "ndef_record";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				StoredNdefRecord record = new StoredNdefRecord();
				record.setId(cursor.getInt(0));
				record.setType(cursor.getString(1));
				record.setContent(cursor.getString(2));
				record.setInfo(cursor.getString(3));
				record.setTriggerId(cursor.getInt(4));
				records.add(record);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return records;
	}

	/**
	 * Counts rows by fetching the whole table and reading the cursor's row count.
	 */
	public int getTagNameCount() {
		String countQuery = "SELECT  * FROM " + "tag_name";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);

		int count = cursor.getCount();
		cursor.close();

		return count;
	}

	public List<TagUid> getTagUids() {
		List<TagUid> tagUids = new ArrayList<TagUid>();

		String selectQuery = "SELECT  * FROM " + "tag_uid";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				TagUid tagUid = new TagUid();
				tagUid.setId(cursor.getInt(0));
				tagUid.setName(cursor.getString(1));
				tagUid.setUid(cursor.getString(2));
				tagUid.setCreatedAt(cursor.getString(3));

				tagUids.add(tagUid);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return tagUids;
	}

	public List<RegisteredTag> getTagNames() {
		List<RegisteredTag> tags = new ArrayList<RegisteredTag>();

		String selectQuery = "SELECT  * FROM " + "tag_name";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				RegisteredTag tag = new RegisteredTag();
				tag.setId(cursor.getInt(0));
				tag.setName(cursor.getString(1));
				tag.setUid(cursor.getString(2));
				tags.add(tag);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return tags;
	}

	public int updateTagName(RegisteredTag tag) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// list_id is written with the same value used in the WHERE clause, so the key stays
		// unchanged; the return value is the number of rows updated, 0 if the id is absent.
		values.put("list_id", tag.getId());
		values.put("list_name", tag.getName());
		values.put("list_uid", tag.getUid());

		return db.update("tag_name", values, "list_id = ?",
				new String[] { String.valueOf(tag.getId()) });
	}

	/**
	 * Every history row whose name exactly equals oldName is rewritten, each with its own update
	 * call.
	 */
	public void renameTagUid(String oldName, String newName) {
		List<TagUid> tagUids = getTagUids();

		if (tagUids.size() > 0) {
			for (int i = 0; i < tagUids.size(); i++) {
				if (tagUids.get(i).getName().equals(oldName)) {
					TagUid tag = tagUids.get(i);
					tag.setName(newName);
					updateTagUid(tag);
				}
			}
		}
	}

	public void resetTagUidName(String tagName) {
		List<TagUid> tagUids = getTagUids();

		if (tagUids.size() > 0) {
			for (int i = 0; i < tagUids.size(); i++) {
				if (tagUids.get(i).getName().equals(tagName)) {
					TagUid tag = tagUids.get(i);
					// "Undefine" is the same sentinel that resolveUndefinedTagUids looks for and
					// getTagNameByUid returns.
					tag.setName("Undefine");
					updateTagUid(tag);
				}
			}
		}
	}

	public void resetAllTagUidNames() {
		List<TagUid> tagUids = getTagUids();

		if (tagUids.size() > 0) {
			for (int i = 0; i < tagUids.size(); i++) {
				TagUid tag = tagUids.get(i);
				tag.setName("Undefine");
				updateTagUid(tag);
			}
		}
	}

	public int updateTagUid(TagUid tag) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("uid_id", tag.getId());
		values.put("uid_name", tag.getName());
		values.put("uid_content", tag.getUid());
		// created_at is written back from the object, so the original scan time survives renames.
		values.put("created_at", tag.getCreatedAt());

		return db.update("tag_uid", values, "uid_id = ?",
				new String[] { String.valueOf(tag.getId()) });
	}

	/**
	 * Gives each "Undefine" history row the name of the registered tag with the same uid. The
	 * inner loop does not stop at the first match, so if two registered tags share a uid, the
	 * later one in the list wins. Example: history uid "A1" marked "Undefine", registered
	 * "Door"/"A1" gives "Door".
	 */
	public void resolveUndefinedTagUids() {
		List<TagUid> tagUids = getTagUids();
		List<RegisteredTag> tags = getTagNames();

		if (tagUids.size() > 0 && tags.size() > 0) {
			for (int i = 0; i < tagUids.size(); i++) {
				if (tagUids.get(i).getName().equals("Undefine")) {
					for (int j = 0; j < tags.size(); j++) {
						if (tagUids.get(i).getUid().equals(tags.get(j).getUid())) {
							TagUid tag = tagUids.get(i);
							tag.setName(tags.get(j).getName());
							updateTagUid(tag);
						}
					}
				}
			}
		}

		List<TagUid> tagUids2 = getTagUids();
		for (int i = 0; i < tagUids2.size(); i++) {
		}
	}

	/**
	 * Deletes by id only; a record whose id matches no row leaves the table unchanged.
	 */
	public void deleteNdefRecord(StoredNdefRecord record) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("ndef_record", "id = ?",
				new String[] { String.valueOf(record.getId()) });
		db.close();
	}

	public void deleteTagUid(TagUid tag) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tag_uid", "uid_id = ?",
				new String[] { String.valueOf(tag.getId()) });
		db.close();
	}

	public void deleteTagName(RegisteredTag tag) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tag_name", "list_id = ?",
				new String[] { String.valueOf(tag.getId()) });
		db.close();
	}

	public void clearNdefRecords() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("ndef_record", null, null);
		db.close();
	}

	/**
	 * Empties only previous_ndef_data; ndef_record is not touched.
	 */
	public void clearPreviousNdefRecords() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("previous_ndef_data", null, null);
		db.close();
	}

	public int insertPreviousNdefRecord(StoredNdefRecord record) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("type", record.getType());
		values.put("content", record.getContent());
		values.put("info", record.getInfo());
		values.put("triggerId", record.getTriggerId());
		long newID = db.insert("previous_ndef_data", null, values);
		db.close();

		if (newID != -1) {
			return (int) newID;
		}

		return 0;
	}

	public List<StoredNdefRecord> getPreviousNdefRecords() {
		List<StoredNdefRecord> records = new ArrayList<StoredNdefRecord>();

		String selectQuery = "SELECT  * FROM " + "previous_ndef_data";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				StoredNdefRecord record = new StoredNdefRecord();
				record.setId(cursor.getInt(0));
				record.setType(cursor.getString(1));
				record.setContent(cursor.getString(2));
				record.setInfo(cursor.getString(3));
				record.setTriggerId(cursor.getInt(4));
				records.add(record);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return records;
	}

	public void clearTagUids() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tag_uid", null, null);
		db.close();
	}

	public void clearTagNames() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tag_name", null, null);
		db.close();
	}
}
