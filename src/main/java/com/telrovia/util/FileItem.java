package com.telrovia.util;

/**
 * One file of the app's folder as ViewFolderActivity lists it: name, size and time as shown, the
 * absolute path, the type key ("txt", "picture", "voice", "video", "ndef", "doc", "encryption",
 * "others") and the last-modified time in milliseconds for sorting.
 */
public class FileItem {
	private String name;
	private String size;
	private String time;
	private String path;
	private String type;
	private long lastModified;

	public FileItem(String name, String size, String time, String path, String type, long lastModified) {
		this.name = name;
		this.size = size;
		this.time = time;
		this.path = path;
		this.type = type;
		this.lastModified = lastModified;
	}

	public String getName() {
		return name;
	}

	public String getSize() {
		return size;
	}

	public String getTime() {
		return time;
	}

	public String getPath() {
		return path;
	}

	public String getType() {
		return type;
	}

	public long getLastModified() {
		return lastModified;
	}
}
