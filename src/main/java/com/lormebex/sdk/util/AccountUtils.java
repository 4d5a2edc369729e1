/*
 * Static helpers that read device state through Android services: the ANDROID_ID setting, whether
 * an active network is connected, whether text matches the platform e-mail pattern, and the
 * accounts of type com.google.
 */
package com.lormebex.sdk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Patterns;

import java.util.Arrays;
import java.util.List;

/**
 * Device, account and network helpers.
 */
public class AccountUtils {

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isValidEmail(String email) {
		// Null is rejected before matching, and the whole string must match the pattern, not just
		// part of it.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * @return the device's Google accounts, whose names are e-mail addresses
	 */
	public static List<Account> getAccounts(Context context) {
		return Arrays.asList(AccountManager.get(context).getAccountsByType("com.google"));
	}
}
