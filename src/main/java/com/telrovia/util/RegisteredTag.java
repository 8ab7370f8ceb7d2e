/*
 * Holds one tag_name row: an id, a display name and a uid. The name defaults to empty, and the id
 * stays 0 until it is set from the database.
 */
package com.telrovia.util;

public class RegisteredTag {
	int id;
	String name = "";
	String uid;

	public RegisteredTag() {
	}

	public RegisteredTag(String name, String uid) {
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
}
