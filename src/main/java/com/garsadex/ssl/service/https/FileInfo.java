/*
 * Collects a file's absolute path and its optional extra body, MIME type and boundary in a string
 * map. The setters return the object so calls can be chained, and the package-private toArrays
 * flattens the map into parallel key and value arrays.
 */
package com.garsadex.ssl.service.https;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileInfo {
	private static final String FILE_PATH = "file.pathname";
	private static final String FILE_EXTRA_BODY = "file.extrabody";
	private static final String FILE_TYPE = "file.type";
	private static final String FILE_PART = "file.part";

	/**
	 * Holds at most four keys; a setter called twice overwrites the earlier value.
	 */
	private final Map<String, String> mMap = new HashMap<String, String>(3);

	/**
	 * File information
	 * 
	 * @param file
	 *            file object
	 */
	public FileInfo(File file) {
		// The path is made absolute when the object is built; a null file throws
		// NullPointerException.
		mMap.put(FILE_PATH, file.getAbsolutePath());
	}

	/** 文件及附加内容 */
	public FileInfo(File file, String body) {
		mMap.put(FILE_PATH, file.getAbsolutePath());
		mMap.put(FILE_EXTRA_BODY, body);
	}

	/** 文件、附加内容、文件类型及分隔符 */
	public FileInfo(File file, String body, String mimeType, String boundary) {
		mMap.put(FILE_PATH, file.getAbsolutePath());
		mMap.put(FILE_EXTRA_BODY, body);
		mMap.put(FILE_TYPE, mimeType);
		mMap.put(FILE_PART, boundary);
	}

	/**
	 * File information
	 * 
	 * @param body
	 *            extra information
	 */
	public FileInfo setBody(String body) {
		mMap.put(FILE_EXTRA_BODY, body);
		return this;
	}

	/**
	 * File information
	 * 
	 * @param mimeType
	 *            file type
	 */
	public FileInfo setMimeType(String mimeType) {
		mMap.put(FILE_TYPE, mimeType);
		return this;
	}

	/** 设置分隔符 */
	public FileInfo setFileBoundary(String boundary) {
		mMap.put(FILE_PART, boundary);
		return this;
	}

	/**
	 * Keys that were never set are absent from the output, not empty; both arrays follow the
	 * HashMap's iteration order, which is unspecified but the same for both.
	 */
	String[][] toArrays() {
		String[] k = new String[mMap.size()];
		String[] v = new String[mMap.size()];
		int i = 0;
		for (Map.Entry<String, String> e : mMap.entrySet()) {
			k[i] = e.getKey();
			v[i] = e.getValue();
			// Null values become "", so the value array holds no nulls: new
			// FileInfo(f).setMimeType(null) yields two entries, with the type entry as "".
			if (v[i] == null) {
				v[i] = "";
			}
			i++;
		}
		return new String[][] { k, v };
	}

}
