package com.mirorio.sdk;

/**
 * An entry as JSONMapper fills it from JSON (trash lists, restore, copy and the metadata
 * header of share downloads). Other keys are ignored.
 */
public class PanMeta {
	private String path;
	private String file_id;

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
}
