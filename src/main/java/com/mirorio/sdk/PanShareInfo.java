package com.mirorio.sdk;

/**
 * A share as JSONMapper fills it from JSON; share_id names it to getShareMeta and deleteShare.
 */
public class PanShareInfo {
	private String share_id;

	public String getShare_id() {
		return share_id;
	}

	public void setShare_id(String share_id) {
		this.share_id = share_id;
	}
}
