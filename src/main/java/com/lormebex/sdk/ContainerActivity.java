/*
 * Hosts the SDK's account screens in one activity and picks the first screen from the integer
 * extra "action_type": 0 opens email binding, 1 or 4 tries a silent login with stored credentials,
 * and any other value, including the -1 default, opens the sign-in choice screen. Each show method
 * inflates the shared layout and wires the header buttons before adding its fragment, so the
 * header setters only work after one of them has run. The silent login runs on a ProgressTask. It
 * then finishes with RESULT_OK and user data, moves on to email binding, or falls back to the
 * login screen.
 */
package com.lormebex.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormebex.sdk.billing.BindFragment;
import com.lormebex.sdk.billing.LoginFragment;
import com.lormebex.sdk.billing.SignChoiceFragment;
import com.lormebex.sdk.json.JsonResult;
import com.lormebex.sdk.bean.UserInfo;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.RequestBuilder;
import com.lormebex.sdk.parser.ResponseParser;
import com.lormebex.sdk.util.AccountUtils;
import com.lormebex.sdk.util.ResourceUtil;

/**
 * 
 * A container activity for the sign-in choice, bind-mail and login fragments
 */
public class ContainerActivity extends FragmentActivity {

	private ImageView backButton, cancelButton,logoView;
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GumpSDK.start passes the saved login type here, so a stored type of 4 arrives as action
		// 4 and goes to autoLogin.
		switch (getIntent().getIntExtra("action_type", -1)) {
		case 0:
			// bind email directly
			showBindMailFragment();
			break;
		case GumpPreference.ACCOUNT_TYPE_REG:
		case GumpPreference.ACCOUNT_TYPE_QUICK_REG:
			autoLogin();
			break;
		default:
			// default: enter the SignChoiceFragment
			showMainFragment();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first unwinds fragments on the back stack; only when none remain does the default
		// handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * These header setters use views assigned in initViews, so a show method must have run first.
	 */
	public void setBackButtonVisibility(int visibility) {
		backButton.setVisibility(visibility);
	}

	public void setCancelButtonVisibility(int visibility) {
		cancelButton.setVisibility(visibility);
	}
	public void setLogoVisibility(int visibility) {
		logoView.setVisibility(visibility);
	}
	public void setLogoImage(int pic) {
		logoView.setImageResource(pic);
	}
	public void setTitle(String title) {
		titleView.setText(title);
	}

	private void showMainFragment() {
		initViews();
		setBackButtonVisibility(View.INVISIBLE);
		getSupportFragmentManager().beginTransaction()
				.add(ResourceUtil.getId(this, "container"), new SignChoiceFragment()).commit();
	}

	private void showBindMailFragment() {
		initViews();
		getSupportFragmentManager().beginTransaction()
				.add(ResourceUtil.getId(this, "container"), new BindFragment()).commit();
	}

	private void showLoginFragment() {
		initViews();
		getSupportFragmentManager().beginTransaction()
				.add(ResourceUtil.getId(this, "container"), new LoginFragment()).commit();
	}

	/**
	 * Calling this again replaces the layout and rebinds all four header views.
	 */
	private void initViews() {
		setContentView(ResourceUtil.getLayout(this, "container"));
		backButton = (ImageView) findViewById(ResourceUtil.getId(this, "btn_back"));
		cancelButton = (ImageView) findViewById(ResourceUtil.getId(this, "btn_cancel"));
		titleView = (TextView) findViewById(ResourceUtil.getId(this, "title"));
		logoView = (ImageView) findViewById(ResourceUtil.getId(this, "log"));
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back button pops the fragment back stack; with an empty stack it does
				// nothing.
				getSupportFragmentManager().popBackStack();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void autoLogin() {
		int loginType = GumpPreference.getInstance(ContainerActivity.this).getLoginType();
		final String username = GumpPreference.getInstance(ContainerActivity.this)
				.getQuickUname();
		final String password = GumpPreference.getInstance(ContainerActivity.this).getQuickPwd();
		// If no quick username or password was saved, no request is made and the manual login
		// screen is shown.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			showLoginFragment();
			return;
		}

		// No layout is set while this request runs; views appear only when the result picks a
		// fragment.
		new ProgressTask<Void, Void, ApiResponse>(ContainerActivity.this) {
			protected ApiResponse loginInBackground(Void... params) {
				return RequestBuilder.with(context)
						.path("/v1/user/login.do")
						.param("deviceId", AccountUtils.getDeviceId(context))
						.param("appId", GumpSDK.appId).param("appkey", GumpSDK.appKey)
						.param("email", username).param("passwd", password)
						.param("platformId", "" + loginType).execute();
			}

			protected void onLoginResult(ApiResponse response) {
				// Runs ProgressTask's onPostExecute, which closes the loading dialog before any
				// screen change.
				super.onPostExecute(response);
				if (response != null) {
					Log.d("ContainerActivity", "response received");
					UserInfo info = ResponseParser.parseUser((JsonResult) response.getData());
					if (info != null) {
						Intent data = new Intent();
						data.putExtra("userId", info.userId);
						data.putExtra("accountType", info.accountType);
						data.putExtra("sessionKey", info.sessionKey);
						setResult(RESULT_OK, data);
						GumpSDK.userId = info.userId;
						// A quick-registered account gets RESULT_OK but the activity stays open:
						// the login screen is set up and then replaced by the email binding
						// fragment.
						if (loginType == GumpPreference.ACCOUNT_TYPE_QUICK_REG) {
							showLoginFragment();
							getSupportFragmentManager()
									.beginTransaction()
									.replace(ResourceUtil.getId(ContainerActivity.this, "container"),
											new BindFragment()).commit();
						} else {
							finish();
						}

					} else {
						// A response that does not parse into a user, or no response at all,
						// leaves the result unset and shows the manual login screen.
						showLoginFragment();
					}
				} else {
					showLoginFragment();
				}
			}

			@Override
			protected ApiResponse doInBackground(Void... params) {
				return loginInBackground(params);
			}

			@Override
			protected void onPostExecute(ApiResponse response) {
				onLoginResult(response);
			}
		}.execute();

	}

}
