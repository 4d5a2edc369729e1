/*
 * Binds an email and password to the device through the server, then logs in with them and returns
 * the session to the host activity. onCreateView wires the views. onActivityCreated adjusts the
 * host's buttons and prefills the username from accounts on the device, using a chooser dialog
 * when there are several. A click on the bind button validates the input and posts to the bind
 * endpoint; only result code 100000 with a parseable user stores the credentials in GumpPreference
 * and starts login, which posts the same values to the login endpoint. A successful login ends the
 * activity with RESULT_OK, and a failed one navigates back or to LoginFragment.
 */
package com.lormebex.sdk.billing;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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

/**
 * The host must be a ContainerActivity: onActivityCreated casts to it without a check, so any
 * other host throws a ClassCastException.
 */
public class BindFragment extends Fragment {
    /**
     * These three views are set in onCreateView and read later by fillAccount and attemptBind, so
     * those methods depend on the view having been created.
     */
    private EditText usernameField;
    private EditText passwordField;
    private Button bindButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout and ids are looked up by name; if "bind" is not in the layout, findViewById
        // returns null and the setOnClickListener call below throws.
        View view = inflater.inflate(ResourceUtil.getLayout(getActivity(), "fragment_bind"), container, false);
        usernameField = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "username"));
        passwordField = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "pwd"));
        bindButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "bind"));

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptBind();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ContainerActivity activity = (ContainerActivity) getActivity();
        activity.setBackButtonVisibility(View.INVISIBLE);
        activity.setCancelButtonVisibility(View.VISIBLE);
        // Runs after onCreateView, so usernameField is already set when fillAccount writes to it.
        loadAccounts();

        super.onActivityCreated(savedInstanceState);
    }

    private void loadAccounts() {
        final List<Account> accounts = AccountUtils.getAccounts(getActivity());
        // A null or empty list does nothing, and the username field stays as the user types it.
        if (accounts != null && !accounts.isEmpty()) {
            // With exactly one account the name is filled in directly and no dialog is shown.
            if (accounts.size() == 1) {
                fillAccount(accounts.get(0));
            } else {
                // items keeps the order of accounts, so the tapped index maps straight back: with
                // three accounts, tapping the second item gives which = 1 and fills
                // accounts.get(1).
                String[] items = new String[accounts.size()];
                for (int i = 0; i < accounts.size(); i++) {
                    items[i] = accounts.get(i).name;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fillAccount(accounts.get(which));
                    }
                });
                AlertDialog chooserDialog = builder.create();
                // A touch outside does not close the chooser; if it is dismissed any other way,
                // nothing is filled.
                chooserDialog.setCanceledOnTouchOutside(false);
                chooserDialog.show();
            }
        }
    }

    private void fillAccount(Account account) {
        usernameField.setText(account.name);
        // Focus moves to the password because the username is now filled.
        passwordField.requestFocus();
    }

    private void attemptBind() {
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        // The username needs at least 4 characters before the email check runs, so "a@b" (3
        // characters) gets illegal_uname_tip rather than invalid_email.
        if (!TextUtils.isEmpty(username) && username.length() >= 4) {
            if (!AccountUtils.isValidEmail(username)) {
                Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "invalid_email"), Toast.LENGTH_SHORT).show();
                return;
            }
            // Password length must be between 6 and 20 inclusive; with 5 or 21 characters the user
            // sees illegal_pwd_tip and no request is sent.
            if (!TextUtils.isEmpty(password) && password.length() >= 6 && password.length() <= 20) {
                ProgressTask<Void, Void, ApiResponse> task = new ProgressTask<Void, Void, ApiResponse>(getActivity()) {
                    @Override
                    protected ApiResponse doInBackground(Void... params) {
                        // Without network the task yields null, and onPostExecute then shows
                        // nothing.
                        if (!checkNetwork()) {
                            return null;
                        }
                        // The credentials are the final locals read when the button was clicked,
                        // so later edits to the fields do not change this request.
                        return RequestBuilder.with(getActivity())
                                .path("/v1/user/bind.do")
                                .param("deviceId", AccountUtils.getDeviceId(getActivity()))
                                .param("appId", GumpSDK.appId)
                                .param("appkey", GumpSDK.appKey)
                                .param("email", username)
                                .param("passwd", password)
                                .param("platformId", "1")
                                .execute();
                    }

                    @Override
                    protected void onPostExecute(ApiResponse response) {
                        super.onPostExecute(response);
                        if (response != null) {
                            Log.d("BindFragment", "response:"+response.getBody());
                            JsonResult result = (JsonResult) response.getData();
                            // A response with no parsed data is dropped silently, with no toast.
                            if (result != null) {
                                int code = result.getInt("code");
                                // Code 100000 with a parseable user stores the credentials and
                                // starts login; 100011 shows illegal_user_exist; any other code
                                // shows bind_fail. If parseUser returns null after 100000, nothing
                                // happens.
                                if (code == 100000) {
                                    UserInfo userInfo = ResponseParser.parseUser(result);
                                    if (userInfo != null) {
                                        // These are stored before login runs, so the preferences
                                        // hold the credentials even when the later login fails.
                                        GumpPreference.getInstance(getActivity()).setLoginType(GumpPreference.ACCOUNT_TYPE_REG);
                                        GumpPreference.getInstance(getActivity()).setQuickUname(username);
                                        GumpPreference.getInstance(getActivity()).setQuickPwd(password);

                                        login(username, password);
                                    }
                                } else if (code == 100011) {
                                    Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_user_exist"), Toast.LENGTH_SHORT).show();
                                }  else {
                                    Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "bind_fail"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                };
                task.execute();
            } else {
                Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_pwd_tip"), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_uname_tip"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the same device, app and credential fields as the bind, to the login path, and turns
     * the outcome into the activity's result or a navigation step.
     */
    private void login(final String email, final String password) {
        ProgressTask<Void, Void, ApiResponse> task = new ProgressTask<Void, Void, ApiResponse>(getActivity()) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                if (!checkNetwork()) {
                    return null;
                }
                return RequestBuilder.with(getActivity())
                        .path("/v1/user/login.do")
                        .param("deviceId", AccountUtils.getDeviceId(getActivity()))
                        .param("appId", GumpSDK.appId)
                        .param("appkey", GumpSDK.appKey)
                        .param("email", email)
                        .param("passwd", password)
                        .param("platformId", "1")
                        .execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                super.onPostExecute(response);
                if (response != null) {
                    Log.d("BindFragment", "response:"+response.getBody());
                    JsonResult result = (JsonResult) response.getData();
                    // Only code 100000 leads to success. A null result or any other code goes to
                    // the else branch, while 100000 with an unparseable user does nothing.
                    if (result != null && result.getInt("code") == 100000) {
                        UserInfo userInfo = ResponseParser.parseUser(result);
                        if (userInfo != null) {
                            GumpPreference.getInstance(getActivity()).setLoginType(GumpPreference.ACCOUNT_TYPE_REG);
                            GumpPreference.getInstance(getActivity()).setQuickUname(email);
                            GumpPreference.getInstance(getActivity()).setQuickPwd(password);
                            // The caller receives userId, accountType and sessionKey as extras
                            // with RESULT_OK through its activity result callback.
                            Intent intent = new Intent();
                            intent.putExtra("userId",  userInfo.userId);
                            intent.putExtra("accountType",  userInfo.accountType);
                            intent.putExtra("sessionKey",  userInfo.sessionKey);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    } else {
                        // When earlier fragments are on the back stack, the previous one is shown.
                        // Otherwise LoginFragment replaces the "container" view, receives the
                        // email as "username" and is not added to the back stack.
                        if (getFragmentManager().getBackStackEntryCount() > 0) {
                            getFragmentManager().popBackStack();
                        } else {
                            LoginFragment loginFragment = new LoginFragment();
                            Bundle data = new Bundle();
                            data.putString("username", email);
                            loginFragment.setArguments(data);
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(ResourceUtil.getId(getActivity(), "container"), loginFragment).commit();
                        }
                    }
                }
            }
        };
        task.execute();
    }
}
