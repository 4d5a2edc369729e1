/*
 * Static entry point for a host app. init stores the app credentials that later requests send.
 * start may show a once-a-day exchange offer before opening ContainerActivity with the saved login
 * type. logout wipes stored data and the Facebook session, then reopens sign-in. pay routes to
 * email binding, sign-in or PaymentActivity by saved account type. Results reach the caller's
 * onActivityResult under the request codes below.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.gump.lib.client.image.ImageFetcher;
import com.lormebex.sdk.json.JsonResult;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.RequestBuilder;

import java.io.File;

public class GumpSDK {

	public static final String VERSION = "2.0.1";

	public static String appId;
	public static String appKey;
	public static String appSecret;

	public static int userId;

	public static String extraInfo = "";

	/**
	 * start and logout both go through launchContainer, so both return under LOGIN_REQUEST_CODE.
	 */
	public static final int LOGIN_REQUEST_CODE = 5001;
	public static final int LOGOUT_REQUEST_CODE = 5002;
	public static final int BOUND_REQUEST_CODE = 5003;
	public static final int PAY_REQUEST_CODE = 9000;

	public interface Callback {

		void onLogout();
	}

	public static void init(String appId, String appKey, String appSecret,String extraInfo) {
		GumpSDK.appId = appId;
		GumpSDK.appKey = appKey;
		GumpSDK.appSecret = appSecret;
		GumpSDK.extraInfo = extraInfo;
	}

	public static void init(String appId, String appKey, String appSecret) {
		init(appId, appKey, appSecret,"");
	}

	/**
	 * The action becomes ContainerActivity's "action_type": 0 binds email, 1 or 4 tries silent
	 * login, and anything else shows the sign-in choice.
	 */
	private static void launchContainer(Activity activity, int action) {
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtra("action_type", action);
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public static void start(final Activity activity) {
		
		  // When the exchange is due, the container opens later: directly if the fetch fails, or
		  // from ExchangeWindow after it closes.
		  if (GumpPreference.getInstance(activity).isExchangeDue()) {
			  checkAndShowExchange(activity); 
		  } else { 
			  int loginType =GumpPreference.getInstance(activity).getLoginType();
			  launchContainer(activity, loginType); 
			  }
	}

	private static void checkAndShowExchange(final Activity activity) {
		new ProgressTask<Void, Void, String[]>(activity) {
			protected String[] fetchExchange(Void... params) {
				// Without a network a toast is posted, and null makes the result step fall back to
				// the login container.
				if (!checkNetwork()) {
					return null;
				}
				ApiResponse response = RequestBuilder.with(context)
						.path("/v1/pay/appExchange.do").param("appId", GumpSDK.appId).execute();
				try {
					Log.d("Exchange", "" + response.getBody());
					JsonResult result = (JsonResult) response.getData();
					// Only code 100000 counts as success; any other code, a null result or any
					// exception below yields null, which also falls back to the login container.
					if (result == null || result.getInt("code") != 100000) {
						return null;
					}
					String downUrl = result.getObject("data").getObject("app")
							.getString("downloadUrl");
					String picUrl = result.getObject("data").getObject("app")
							.getString("picUrl");
					File file = ImageFetcher.downloadBitmap(activity, picUrl);
					return new String[] { file.getAbsolutePath(), downUrl };
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onExchangeResult(String[] result) {
				if (result != null) {
					// Stored so ExchangeWindow can call start again for this activity when it is
					// destroyed.
					ExchangeWindow.pendingActivity = activity;
					Intent intent = new Intent(activity, ExchangeWindow.class);
					intent.putExtra("bitmap", result[0]);
					intent.putExtra("downUrl", result[1]);
					activity.startActivity(intent);

				} else {
					int loginType = GumpPreference.getInstance(activity).getLoginType();
					launchContainer(activity, loginType);
				}
				// Closes the loading dialog only after the next screen has been started.
				super.onPostExecute(result);
			}

			protected String[] doInBackground(Void... params) {
				return fetchExchange(params);
			}

			protected void onPostExecute(String[] result) {
				onExchangeResult(result);
			}
		}.execute();
	}

	public static void logout(Activity activity, Callback callback) {
		GumpPreference.getInstance(activity).clear();
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
		if (callback != null) {
			callback.onLogout();
		}
		// -1 matches no case in ContainerActivity, so the user lands on the sign-in choice.
		launchContainer(activity, -1);
	}

	public static void boundMail(Activity activity) {
		int loginType = GumpPreference.getInstance(activity).getLoginType();
		if (loginType != GumpPreference.ACCOUNT_TYPE_QUICK_REG) {
			Log.w("GumpSDK", "This account needn't bound to Mail.");
			return;
		}

		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtra("action_type", 0);
		activity.startActivityForResult(intent, BOUND_REQUEST_CODE);
	}

	public static void pay(Activity activity, Bundle payInfo) {
		int loginType = GumpPreference.getInstance(activity).getLoginType();
		// A quick-registered account must bind an email before paying, and no saved type (-1,
		// below ACCOUNT_TYPE_REG) is sent to sign in. Any type of 1 or more other than 4 reaches
		// the payment screen.
		if (loginType == GumpPreference.ACCOUNT_TYPE_QUICK_REG) {
			boundMail(activity);
			return;
		}
		if (loginType < GumpPreference.ACCOUNT_TYPE_REG) {
			launchContainer(activity, -1);
			return;
		}
		Intent intent = new Intent(activity, PaymentActivity.class);
		intent.putExtra(SdkConstants.ParamNames.payInfoKey, payInfo);
		activity.startActivityForResult(intent, PAY_REQUEST_CODE);
	}

}
