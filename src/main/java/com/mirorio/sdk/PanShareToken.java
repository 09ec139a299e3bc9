package com.mirorio.sdk;

/**
 * The access token of a share, as JSONMapper fills it from JSON.
 */
public class PanShareToken {
	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
