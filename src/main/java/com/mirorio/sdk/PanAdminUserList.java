package com.mirorio.sdk;

/**
 * One page of users from the admin user list, as JSONMapper fills it from JSON.
 */
public class PanAdminUserList {
	private PanAdminUser[] users;

	public PanAdminUser[] getUsers() {
		return users;
	}

	public void setUsers(PanAdminUser[] users) {
		this.users = users;
	}
}
