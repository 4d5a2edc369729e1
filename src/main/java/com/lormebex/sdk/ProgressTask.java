/*
 * AsyncTask base that shows a modal loading dialog in onPreExecute and cancels it in
 * onPostExecute, so subclasses that override onPostExecute must call super to close it.
 * checkNetwork is called from the background step and posts its error toast to the main looper.
 */
package com.lormebex.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lormebex.sdk.util.AccountUtils;
import com.lormebex.sdk.util.ResourceUtil;

public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	Context context;

	ProgressDialog progressDialog = null;

	public ProgressTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPostExecute(Result result) {
		// The isShowing check keeps an already dismissed dialog from being cancelled again.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(context,"",ResourceUtil.getString(context,"loading"));
		super.onPreExecute();
	}

	protected boolean checkNetwork() {

		boolean result = AccountUtils.isNetworkAvailable(context);
		if (!result) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, ResourceUtil.getString(context,"net_error"), Toast.LENGTH_SHORT).show();
				}
			});
		}
		return result;
	}
}
