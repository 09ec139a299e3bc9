/*
 * Plain mutable holder for used and quota amounts, each kept as a number and as text, with one
 * getter and setter per field and no parsing of its own.
 */
package com.mirorio.sdk;

public class PanQuota {
	private long used_bytes;
	private String used_size;
	
	private long quota_bytes;
	private String quota_size;

	public long getUsed_bytes() {
		return used_bytes;
	}

	public void setUsed_bytes(long used_bytes) {
		this.used_bytes = used_bytes;
	}

	public String getUsed_size() {
		return used_size;
	}

	public void setUsed_size(String used_size) {
		this.used_size = used_size;
	}

	public long getQuota_bytes() {
		return quota_bytes;
	}

	public void setQuota_bytes(long quota_bytes) {
		this.quota_bytes = quota_bytes;
	}

	public String getQuota_size() {
		return quota_size;
	}

	public void setQuota_size(String quota_size) {
		this.quota_size = quota_size;
	}
	
}
