/*
 * Sign-up screen that prefills the e-mail field from the device's accounts, checks the user name
 * and password locally, registers through the server and then logs straight in with the same
 * credentials. attemptSignup validates input before any request and starts a ProgressTask for
 * registration. Its success path stores the credentials in GumpPreference and calls login. A
 * successful login returns userId, accountType and sessionKey as the activity's OK result and
 * finishes it. A failed login goes back to the previous fragment, or to LoginFragment with the
 * user name filled in when there is nothing to pop.
 */
package com.lormebex.sdk.billing;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

import java.util.List;

public class SignupFragment extends Fragment {

	private EditText usernameInput;
	private EditText passwordInput;
	private Button signupButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayout(getActivity(),
				"fragment_signup"), container, false);
		usernameInput = (EditText) view.findViewById(ResourceUtil.getId(
				getActivity(), "username"));
		passwordInput = (EditText) view.findViewById(ResourceUtil.getId(
				getActivity(), "pwd"));
		signupButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(),
				"signup"));
		signupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptSignup();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		ContainerActivity activity = (ContainerActivity) getActivity();
		activity.setBackButtonVisibility(View.VISIBLE);
		activity.setCancelButtonVisibility(View.INVISIBLE);
		activity.setTitle(ResourceUtil.getString(activity, "signup"));
		// Account loading runs here, after onCreateView, because fillAccount writes into the input
		// fields found there.
		loadAccountEmail();
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * With zero accounts the field stays empty, with one account it is filled directly, and with
	 * several a picker lists each account name.
	 */
	private void loadAccountEmail() {
		final List<Account> accounts = AccountUtils.getAccounts(getActivity());
		if (accounts == null || accounts.isEmpty()) {
			return;
		}

		if (accounts.size() == 1) {
			fillAccount(accounts.get(0));
			return;
		}

		String[] emails = new String[accounts.size()];
		for (int i = 0; i < accounts.size(); i++) {
			emails[i] = accounts.get(i).name;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(emails, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's index, matching the order of emails built from the
				// same list.
				fillAccount(accounts.get(which));
			}
		});
		AlertDialog dlg = builder.create();
		// Touching outside does not dismiss the picker, but the back key still can, which leaves
		// the field empty.
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	private void fillAccount(Account account) {
		usernameInput.setText(account.name);
		// Focus moves to the password because the user name is now filled.
		passwordInput.requestFocus();
	}

	/**
	 * Checks run in order and stop at the first failure, each with its own toast: a user name of
	 * at least 4 characters, then a valid e-mail, then a password of 6 to 20 characters. For
	 * example "ab" fails the first check and never reaches the e-mail check, and a 21-character
	 * password fails the last.
	 */
	private void attemptSignup() {
		final String email = usernameInput.getText().toString();
		final String password = passwordInput.getText().toString();
		if (TextUtils.isEmpty(email) || email.length() < 4) {
			Toast.makeText(getActivity(),
					ResourceUtil.getString(getActivity(), "illegal_uname_tip"),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (!AccountUtils.isValidEmail(email)) {
			Toast.makeText(getActivity(),
					ResourceUtil.getString(getActivity(), "invalid_email"),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(password) || password.length() < 6
				|| password.length() > 20) {
			Toast.makeText(getActivity(),
					ResourceUtil.getString(getActivity(), "illegal_pwd_tip"),
					Toast.LENGTH_SHORT).show();
			return;
		}

		ProgressTask<Void, Void, ApiResponse> signupTask = new ProgressTask<Void, Void, ApiResponse>(getActivity()) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				if (!checkNetwork()) {
					return null;
				}

				return RequestBuilder.with(getActivity()).path("/v1/user/reg.do")
						.param("deviceId", AccountUtils.getDeviceId(getActivity()))
						.param("appId", GumpSDK.appId)
						.param("appkey", GumpSDK.appKey)
						.param("email", email)
						.param("passwd", password).execute();
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				super.onPostExecute(result);
				if (result != null) {
					Log.d("SignFragment", "response received");
					JsonResult json = (JsonResult) result.getData();
					if (json != null) {
						int code = json.getInt("code");
						// Only code 100000 counts as success. 100011 shows illegal_user_exist and
						// any other code shows signup_fail, while a null response or JSON body
						// shows nothing.
						if (code == 100000) {
							UserInfo user = ResponseParser.parseUser(json);
							if (user != null) {
								GumpPreference.getInstance(getActivity())
										.setLoginType(GumpPreference.ACCOUNT_TYPE_REG);
								GumpPreference.getInstance(getActivity())
										.setQuickUname(email);
								GumpPreference.getInstance(getActivity())
										.setQuickPwd(password);
								// The parsed registration user only gates this step. The userId
								// and sessionKey handed back to the caller come from the separate
								// login request.
								login(email, password);
							}
						} else {
							if (code == 100011) {
								Toast.makeText(
										getActivity(),
										ResourceUtil.getString(getActivity(),
												"illegal_user_exist"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(),
										ResourceUtil.getString(getActivity(),
												"signup_fail"),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}

		};
		signupTask.execute();
	}

	private void login(final String email, final String passwd) {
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
						.param("platformId", "1")
						.execute();
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				super.onPostExecute(result);
				if (result != null) {
					Log.d("SignFragment", "response received");
					JsonResult json = (JsonResult) result.getData();
					// A missing JSON body maps to code 0, which takes the failure branch below.
					int code = json == null ? 0 : json.getInt("code");
					if (code == 100000) {
						UserInfo user = ResponseParser.parseUser(json);
						if (user != null) {
							GumpPreference.getInstance(getActivity())
									.setLoginType(GumpPreference.ACCOUNT_TYPE_REG);
							GumpPreference.getInstance(getActivity())
									.setQuickUname(email);
							GumpPreference.getInstance(getActivity())
									.setQuickPwd(passwd);
							Intent intent = new Intent();
							intent.putExtra("userId", user.userId);
							intent.putExtra("accountType", user.accountType);
							intent.putExtra("sessionKey", user.sessionKey);
							getActivity().setResult(Activity.RESULT_OK, intent);
							getActivity().finish();
						}
					} else {
						// On failure the user goes back to the previous screen when the back stack
						// has an entry. Otherwise LoginFragment replaces this one, with the e-mail
						// passed as the "username" argument.
						if (getFragmentManager().getBackStackEntryCount() > 0) {
							getFragmentManager().popBackStack();
						} else {
							Fragment frag = new LoginFragment();
							Bundle bundle = new Bundle();
							bundle.putString("username", email);
							frag.setArguments(bundle);
							getFragmentManager()
									.beginTransaction()
									.replace(
											ResourceUtil.getId(getActivity(),
													"container"), frag)
									.commit();
						}
					}
				}
			}
		};
		loginTask.execute();
	}

}
