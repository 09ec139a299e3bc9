package com.mirorio.sdk;

/**
 * The shares of a file or an account, as JSONMapper fills them from JSON.
 */
public class PanShareHistory {
	private PanShareInfo[] shares;

	public PanShareInfo[] getShares() {
		return shares;
	}

	public void setShares(PanShareInfo[] shares) {
		this.shares = shares;
	}
}
