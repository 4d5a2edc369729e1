/*
 * Wraps the private "gump" shared preferences in a lazily created singleton. It stores the saved
 * login type, the quick-login credentials and the last time the exchange window was shown. Every
 * setter writes synchronously with commit.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class GumpPreference {

	private SharedPreferences prefs = null;

	private static GumpPreference instance = null;

	/**
	 * Values stored under login_type; a read with nothing saved returns -1.
	 */
	public static final int ACCOUNT_TYPE_REG = 1;
	public static final int ACCOUNT_TYPE_QUICK_REG = 4;
	public static final int ACCOUNT_TYPE_FB = 5;

	private GumpPreference(Context context) {
		prefs = context.getSharedPreferences("gump", Context.MODE_PRIVATE);
	}

	public static GumpPreference getInstance(Context context) {
		if (instance == null) {
			instance = new GumpPreference(context);
		}
		return instance;
	}

	public int getLoginType() {
		return prefs.getInt("login_type", -1);
	}

	public String getQuickUname() {
		return prefs.getString("quick_uname", "");
	}

	public String getQuickPwd() {
		return prefs.getString("quick_pwd", "");
	}

	public void setLoginType(int type) {
		prefs.edit().putInt("login_type", type).commit();
	}

	public void setQuickUname(String uname) {
		prefs.edit().putString("quick_uname", uname).commit();
	}

	public void setQuickPwd(String pwd) {
		prefs.edit().putString("quick_pwd", pwd).commit();
	}

	public void clear() {
		prefs.edit().clear().commit();
	}

	public boolean isExchangeDue() {
		// 86,400,000 ms fits in an int. A time that was never set reads as 0, so the exchange is
		// due at once, while a time set 23 hours ago is not.
		long oneDay = 1 * 24 * 60 * 60 * 1000;
		return System.currentTimeMillis() - prefs.getLong("show_exchange_time", 0L) > oneDay;
	}

	public void setExchangeTime(long time) {
		prefs.edit().putLong("show_exchange_time", time).commit();
	}

}
