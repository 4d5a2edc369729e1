/*
 * Start screen for signing in, with three routes: open LoginFragment for an account login, make a
 * one-tap quick registration tied to the device id, or log in with Facebook. The Facebook route
 * keeps a Facebook SDK Session as the active session and forwards each lifecycle callback to a
 * UiLifecycleHelper. When that session opens, FacebookLoginTask sends the access token to the
 * server. Quick registration first calls the register endpoint, stores the returned password with
 * the device id as user name, then calls login. A successful Facebook or login reply stores the
 * login type in GumpPreference, sets GumpSDK.userId, returns userId, accountType and sessionKey as
 * the OK result and finishes the activity.
 */
package com.lormebex.sdk.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.ProgressTask;
import com.lormebex.sdk.bean.UserInfo;
import com.lormebex.sdk.json.JsonResult;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.RequestBuilder;
import com.lormebex.sdk.parser.ResponseParser;
import com.lormebex.sdk.util.AccountUtils;
import com.lormebex.sdk.util.ResourceUtil;

public class SignChoiceFragment extends Fragment {

	private TextView gumpLoginView;
	private Button quickButton;
	private LoginButton facebookButton;
	private UiLifecycleHelper uiHelper;

	/**
	 * Sends a Facebook access token to the server and completes login when a user can be parsed
	 * from the reply. It shows its own ProgressDialog instead of extending ProgressTask.
	 */
	class FacebookLoginTask extends AsyncTask<Void, Void, ApiResponse> {

		private String accessToken;
		ProgressDialog progressDialog;

		public FacebookLoginTask(String token) {
			accessToken = token;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(getActivity(), "",
					ResourceUtil.getString(getActivity(), "loading"));
		}

		protected void handleResponse(ApiResponse result) {
			// The dialog is closed first so it goes away on every outcome, success or failure.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			if (result != null) {
				Log.d("SignChoiceFragment", "response received");
				UserInfo user = ResponseParser.parseUser((JsonResult) result.getData());
				// A null user from an unparsable or failed reply falls through to the session
				// cleanup below, as does a null response.
				if (user != null) {
					GumpPreference.getInstance(getActivity()).setLoginType(GumpPreference.ACCOUNT_TYPE_FB);
					GumpSDK.userId = user.userId;
					Intent intent = new Intent();
					intent.putExtra("userId", user.userId);
					intent.putExtra("accountType", user.accountType);
					intent.putExtra("sessionKey", user.sessionKey);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					return;
				}
			}

			// Login failed: drop the Facebook session so it can be retried
			Session activeSession = Session.getActiveSession();
			// Guarded so that a missing session or one that is already closed is not closed again.
			if (activeSession != null && !activeSession.isClosed()) {
				activeSession.closeAndClearTokenInformation();
			}
			super.onPostExecute(result);
		}

		protected ApiResponse requestFacebookLogin(Void... params) {
			return RequestBuilder.with(getActivity()).path("/v1/user/facebook.do")
					.param("deviceId", AccountUtils.getDeviceId(getActivity()))
					.param("appId", GumpSDK.appId)
					.param("appkey", GumpSDK.appKey)
					.param("token", accessToken).execute();

		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			handleResponse(result);
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return requestFacebookLogin(params);
		}

	}

	/**
	 * Receives every Facebook session state change reported through the UiLifecycleHelper and
	 * passes it to onSessionStateChanged.
	 */
	private Session.StatusCallback sessionCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChanged(session, state, exception);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new Session is built and made the active one on each creation of this fragment, with
		// the same application id the LoginButton is given in onCreateView.
		Session session = new Session.Builder(getActivity()).setApplicationId(
				GumpSDK.appSecret).build();
		Session.setActiveSession(session);
		uiHelper = new UiLifecycleHelper(getActivity(), sessionCallback);
		// The helper must also receive onResume, onPause, onDestroy, onSaveInstanceState and
		// onActivityResult; each override below forwards one of them.
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ContainerActivity activity = (ContainerActivity) getActivity();
		activity.setBackButtonVisibility(View.INVISIBLE);
		activity.setLogoVisibility(View.VISIBLE);
		activity.setCancelButtonVisibility(View.VISIBLE);
		activity.setTitle("");
		activity.setLogoImage(ResourceUtil.getDrawableId(activity, "log"));

		// The views used here were looked up in onCreateView, which runs before onActivityCreated,
		// so the fields are already set.
		gumpLoginView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fragmentMgr = getFragmentManager();
				FragmentTransaction transaction = fragmentMgr
						.beginTransaction();
				// Adding to the back stack lets the back button return from LoginFragment to this
				// choice screen.
				transaction.addToBackStack(null);
				Fragment frag = Fragment.instantiate(getActivity(),
						LoginFragment.class.getName());
				transaction.replace(
						ResourceUtil.getId(getActivity(), "container"), frag)
						.commit();
			}
		});

		quickButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				quickRegister();
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayout(getActivity(),
				"fragment_sign_choice"), container, false);
		gumpLoginView = (TextView) view.findViewById(ResourceUtil.getId(
				getActivity(), "gump_login"));
		quickButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(),
				"quick"));
		facebookButton = (LoginButton) view.findViewById(ResourceUtil.getId(
				getActivity(), "fb_login"));
		facebookButton.setApplicationId(GumpSDK.appSecret);
		// Binding the button to this fragment makes the Facebook login result arrive in this
		// fragment's onActivityResult, which hands it to uiHelper.
		facebookButton.setFragment(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		// A session that is already opened or closed is handled at once on resume, since its
		// change may have happened while the fragment was paused. A session still opening is left
		// to the callback.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChanged(session, session.getState(), null);
		}

		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding lets the Facebook SDK finish the login that the LoginButton started.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Registers a quick account for this device, then logs in with it in a second request.
	 */
	private void quickRegister() {
		ProgressTask<Void, Void, ApiResponse> regTask = new ProgressTask<Void, Void, ApiResponse>(getActivity()) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				if (!checkNetwork()) {
					return null;
				}

				return RequestBuilder.with(getActivity())
						.path("/v1/user/quick_reg.do")
						.param("deviceId", AccountUtils.getDeviceId(getActivity()))
						.param("appId", GumpSDK.appId)
						.param("appkey", GumpSDK.appKey).execute();
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				super.onPostExecute(result);
				if (result != null) {
					Log.d("SignChoiceFragment", "response received");
					UserInfo user = ResponseParser.parseUser((JsonResult) result.getData());
					// On success the device id becomes the stored user name and the server-issued
					// password the stored password, and the same pair is passed to login. A null
					// response or null user ends without any message.
					if (user != null) {
						GumpPreference
								.getInstance(getActivity())
								.setLoginType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
						GumpPreference.getInstance(getActivity())
								.setQuickUname(
										AccountUtils.getDeviceId(getActivity()));
						GumpPreference.getInstance(getActivity()).setQuickPwd(
								user.password);
						login(GumpPreference.ACCOUNT_TYPE_QUICK_REG, AccountUtils.getDeviceId(getActivity()),
								user.password);
					}
				}

			}

		};
		regTask.execute();
	}

	/**
	 * Logs in with the given platform id, user name and password. On success it stores all three
	 * in GumpPreference before returning the user to the caller.
	 */
	private void login(final int platformId, final String email,
			final String passwd) {
		ProgressTask<Void, Void, ApiResponse> loginTask = new ProgressTask<Void, Void, ApiResponse>(getActivity()) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				if (!checkNetwork()) {
					return null;
				}

				return RequestBuilder
						.with(getActivity())
						.path("/v1/user/login.do")
						.param("deviceId", AccountUtils.getDeviceId(getActivity()))
						.param("appId", GumpSDK.appId)
						.param("appkey", GumpSDK.appKey)
						.param("email", email)
						.param("passwd", passwd)
						.param("platformId", platformId)
						.execute();
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				super.onPostExecute(result);
				if (result != null) {
					Log.d("SignChoiceFragment", "response received");
					JsonResult json = (JsonResult) result.getData();
					if (json != null) {
						int code = json.getInt("code");
						// Only code 100000 is success. A null response or JSON body does nothing,
						// and a null parsed user also does nothing.
						if (code == 100000) {
							UserInfo user = ResponseParser.parseUser(json);
							if (user != null) {
								GumpPreference.getInstance(getActivity())
										.setLoginType(platformId);
								GumpPreference.getInstance(getActivity())
										.setQuickUname(email);
								GumpPreference.getInstance(getActivity())
										.setQuickPwd(passwd);
								GumpSDK.userId = user.userId;
								Intent intent = new Intent();
								intent.putExtra("userId", user.userId);
								intent.putExtra("accountType", user.accountType);
								intent.putExtra("sessionKey", user.sessionKey);
								getActivity().setResult(Activity.RESULT_OK,
										intent);
								getActivity().finish();
							}
						} else {
							// Only ACCOUNT_TYPE_REG logins get specific messages for codes 100010
							// and 100012. Any other platform, such as quick registration, shows
							// login_fail and clears GumpPreference.
							if (platformId == GumpPreference.ACCOUNT_TYPE_REG) {
								if (code == 100010) {
									Toast.makeText(getActivity(),
											ResourceUtil.getString(getActivity(),
													"illegal_pwd_invalid"),
											Toast.LENGTH_SHORT).show();
								} else if (code == 100012) {
									Toast.makeText(
											getActivity(),
											ResourceUtil.getString(getActivity(),
													"illegal_user_not_exist"),
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getActivity(),
											ResourceUtil.getString(getActivity(),
													"login_fail"),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(getActivity(),
										ResourceUtil.getString(getActivity(),
												"login_fail"),
										Toast.LENGTH_SHORT).show();
								GumpPreference.getInstance(getActivity())
										.clear();
							}
						}
					}
				}
			}
		};
		loginTask.execute();
	}

	private void onSessionStateChanged(Session session, SessionState state,
			Exception exception) {
		if (session.isOpened()) {
			// If a Facebook login task is still running, a second report of an opened session, for
			// example from both onResume and the callback, does not start a duplicate request.
			if (facebookTask != null
					&& facebookTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.d("SignChoiceFragment", "reg task is  running");
			} else {
				// A finished task is replaced by a new one because an AsyncTask can be executed
				// only once.
				facebookTask = new FacebookLoginTask(session.getAccessToken());
				facebookTask.execute();
			}
		} else if (session.isClosed()) {
			Log.d("SignChoiceFragment", "facebook session is closed");
		}
	}

	/**
	 * Holds the latest FacebookLoginTask so onSessionStateChanged can tell whether one is still
	 * running. It stays null until the first opened session.
	 */
	FacebookLoginTask facebookTask = null;

}
