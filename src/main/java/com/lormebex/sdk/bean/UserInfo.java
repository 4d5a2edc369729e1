package com.lormebex.sdk.bean;

/**
 * A signed-in player, as the backend reports it.
 */
public class UserInfo {

	public int userId;

	public int accountType;

	public String sessionKey;

	/** The password that the backend made for a guest account. */
	public String password;
}
