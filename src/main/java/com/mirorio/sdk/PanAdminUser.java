package com.mirorio.sdk;

/**
 * A user as the admin calls list it, filled by JSONMapper from JSON. getUsers copies
 * quota_info over from the user's info call.
 */
public class PanAdminUser {
	private String user_id;
	private String email;
	private PanQuota quota_info;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public PanQuota getQuota_info() {
		return quota_info;
	}

	public void setQuota_info(PanQuota quota_info) {
		this.quota_info = quota_info;
	}
}
