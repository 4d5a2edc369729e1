/*
 * Login screen shown inside ContainerActivity. It checks the typed email and password locally and
 * posts them to the login endpoint. On success it saves the login type and credentials in
 * GumpPreference, sets GumpSDK.userId and finishes the activity with the user id, account type and
 * session key. The sign-up button swaps in SignupFragment on the back stack, and failed logins
 * show a toast chosen from the server's code.
 */
package com.lormebex.sdk.billing;

import android.app.Activity;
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
import com.lormebex.sdk.json.JsonResult;
import com.lormebex.sdk.bean.UserInfo;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.RequestBuilder;
import com.lormebex.sdk.parser.ResponseParser;
import com.lormebex.sdk.util.AccountUtils;
import com.lormebex.sdk.util.ResourceUtil;

/**
 * 登陆界面
 *
 */
public class LoginFragment extends Fragment{
	
	private Button signUpButton;
	private Button loginButton;
	private EditText usernameInput;
	private EditText passwordInput;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayout(getActivity(), "fragment_login"), container, false);
		
		signUpButton = (Button)view.findViewById(ResourceUtil.getId(getActivity(), "sign_up"));
		loginButton = (Button)view.findViewById(ResourceUtil.getId(getActivity(), "login"));
		usernameInput = (EditText)view.findViewById(ResourceUtil.getId(getActivity(), "username"));
		passwordInput = (EditText)view.findViewById(ResourceUtil.getId(getActivity(), "password"));
		
		// A non-empty username passed in the arguments pre-fills the input.
		Bundle args = getArguments();
		if(args != null) {
			String username = args.getString("username");
			if(!TextUtils.isEmpty(username))
				usernameInput.setText(username);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		((ContainerActivity)getActivity()).setBackButtonVisibility(View.VISIBLE);
		((ContainerActivity)getActivity()).setCancelButtonVisibility(View.INVISIBLE);
		((ContainerActivity)getActivity()).setLogoVisibility(View.INVISIBLE);
		((ContainerActivity)getActivity()).setTitle(ResourceUtil.getString(getActivity(), "login"));
		
		signUpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Adding to the back stack lets the back button return to this login screen from
				// sign-up.
				getFragmentManager().beginTransaction()
					.addToBackStack("login")
					.replace(ResourceUtil.getId(getActivity(), "container"), new SignupFragment())
					.commit();
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		
				
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void attemptLogin() {
		String username = usernameInput.getText().toString();
		String password = passwordInput.getText().toString();
		
	
		// Checks run in order and stop at the first failure. The username must have at least 4
		// characters and be a valid email, and the password must have 6 to 20 characters. "ab@c"
		// passes the length check and then faces the email check, while a 21-character password is
		// rejected.
		if(TextUtils.isEmpty(username) || username.length() < 4){
			Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_uname_tip") , Toast.LENGTH_SHORT).show();
			return ;
		}else if(!AccountUtils.isValidEmail(username)){
			Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "invalid_email") , Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 20){
			Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_pwd_tip") , Toast.LENGTH_SHORT).show();
			return ;
		}
		
		// Logins from this form always use the registered-account type.
		requestLogin(GumpPreference.ACCOUNT_TYPE_REG, username, password);
	}
	
	/**
	 * Runs the request off the UI thread. A failed network check returns null, and onPostExecute
	 * then does nothing beyond the base class.
	 */
	private void requestLogin(final int platformId, final String username, final String password){
		new ProgressTask<Void, Void, ApiResponse>(getActivity()){

			@Override
			protected ApiResponse doInBackground(Void... args) {
				if(!checkNetwork())
					return null;
				
				return RequestBuilder.with(getActivity()).path("/v1/user/login.do")
						.param("deviceId", AccountUtils.getDeviceId(getActivity()))
						.param("appId", GumpSDK.appId)
						.param("appkey", GumpSDK.appKey)
						.param("email", username)
						.param("passwd", password)
						.param("platformId", platformId)
						.execute();
			}
			
			@Override
			protected void onPostExecute(ApiResponse response) {
				super.onPostExecute(response);
				if (response != null) {
					Log.d("LoginFragment", "response:"+response.getBody());
					
					JsonResult json = (JsonResult) response.getData();
					if(json != null){
						int code = json.getInt("code");
						if (code == 100000) {
							// A 100000 code with an unparsable user leaves the screen open with no
							// message.
							UserInfo user = ResponseParser.parseUser(json);
							if (user != null) {
								GumpPreference.getInstance(
										getActivity()).setLoginType(platformId);
								GumpPreference.getInstance(
										getActivity()).setQuickUname(
										username);
								// The typed username and password are stored as given, along with
								// the platform type.
								GumpPreference.getInstance(
										getActivity()).setQuickPwd(
										password);
								
								GumpSDK.userId = user.userId;

								Intent intent = new Intent();
								intent.putExtra("userId", user.userId);
								intent.putExtra("accountType", user.accountType);
								intent.putExtra("sessionKey", user.sessionKey);
								getActivity().setResult(Activity.RESULT_OK, intent);
								getActivity().finish();
							}
						} else if (platformId == GumpPreference.ACCOUNT_TYPE_REG) {
							if (code == 100010) {
								Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(),
										"illegal_pwd_invalid"), Toast.LENGTH_SHORT).show();
							} else if (code == 100012) {
								Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(),
										"illegal_user_not_exist"), Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(),
										"login_fail"), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(),
									"login_fail"), Toast.LENGTH_SHORT).show();
							GumpPreference.getInstance(getActivity()).clear();
						}
					}
				}
				
			}
			
		}.execute();
	}
}
