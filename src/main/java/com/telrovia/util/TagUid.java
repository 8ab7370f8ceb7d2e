/*
 * Holds one tag_uid scan-history row: an id, a name, a uid and the creation time as text. The name
 * starts empty.
 */
package com.telrovia.util;

public class TagUid {
	int id;
	String name = "";
	String uid;
	/**
	 * Text stamped by NfcDatabaseHelper.insertTagUid and read back as a plain string; it is never
	 * parsed as a date.
	 */
	String createdAt;

	public TagUid() {
	}

	public TagUid(String name, String uid) {
		this.name = name;
		this.uid = uid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return this.uid;
	}

	public void setCreatedAt(String date) {
		this.createdAt = date;
	}

	public String getCreatedAt() {
		return this.createdAt;
	}
}
