package com.lormebex.sdk.parser;

import com.lormebex.sdk.bean.UserInfo;
import com.lormebex.sdk.json.JsonResult;

public class ResponseParser {

	/**
	 * @return the player of a successful sign-in answer, or null for a refusal
	 */
	public static UserInfo parseUser(JsonResult json) {
		if (json == null || json.getInt("code") != 100000) {
			return null;
		}
		JsonResult data = json.getObject("data");
		if (data == null) {
			return null;
		}
		UserInfo user = new UserInfo();
		user.userId = data.getInt("userId");
		user.accountType = data.getInt("accountType");
		user.sessionKey = data.getString("sessionKey");
		user.password = data.getString("password");
		return user;
	}
}
