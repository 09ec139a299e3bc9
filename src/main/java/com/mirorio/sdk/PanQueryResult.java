package com.mirorio.sdk;

/**
 * One search hit as JSONMapper fills it from JSON. filesSearch keeps the highest version of
 * each file_id.
 */
public class PanQueryResult {
	private String path;
	private String file_id;
	private long version;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFile_id() {
		return file_id;
	}

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}
}
