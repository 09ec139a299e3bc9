package net.dorrovel.meepo.api;

import java.io.Serializable;

/**
 * A signed-in session: the root and group the files live in, the user name and the MeePo token.
 * Kept in the cache, hence Serializable.
 */
public class AccessBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String root;
	private String groupId;
	private String username;
	private String token;

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return "AccessBean{root=" + root + ", groupId=" + groupId + ", username=" + username
				+ ", token=" + token + "}";
	}
}
