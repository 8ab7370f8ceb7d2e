/*
 * Holds one row of ndef_record or previous_ndef_data (id, type, content, info, triggerId), filled
 * and saved by NfcDatabaseHelper. Info defaults to empty and triggerId to 0.
 */
package com.telrovia.util;

public class StoredNdefRecord {
	int id;
	String type;
	String content;
	String info = "";
	int triggerId = 0;
	
	/**
	 * Kept in memory only; NfcDatabaseHelper neither saves nor loads it, so records read from the
	 * database always start unselected.
	 */
	boolean selected = false;

	public StoredNdefRecord() {
	}

	public StoredNdefRecord(String type, String content) {
		this.type = type;
		this.content = content;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return this.selected;
	}

	public int getId() {
		return this.id;
	}
	
	public void setTriggerId(int id) {
		this.triggerId = id;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return this.type;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getContent() {
		return this.content;
	}

	public String getInfo() {
		return this.info;
	}
	
	public int getTriggerId() {
		return this.triggerId;
	}
}
