/*
 * Payment screen that, once an amount has been chosen through the inherited amount-choice flow,
 * sends a pay request to the server on a background task. On success it records the order in the
 * activity's result and swaps in a web page fragment to carry on the payment. startPayment builds
 * the request from the SDK's static ids, the fields inherited from AmountChoiceFragment (serverId,
 * roleId, selectedAmount, extraInfo) and the chosen payment's id. onPostExecute then reads the
 * JSON reply on the UI thread.
 */
package com.lormebex.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.ProgressTask;
import com.lormebex.sdk.SdkConstants.ParamNames;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.RequestBuilder;
import com.lormebex.sdk.json.JsonResult;
import com.lormebex.sdk.util.ResourceUtil;

public class MycardPaymentFragment extends AmountChoiceFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((PaymentActivity) getActivity()).setTitle(ResourceUtil.getString(
				getActivity(), "title_rixty"));
		summaryTitleText.setText(ResourceUtil.getString(getActivity(), "summary_title"));
	}

	@Override
	protected void startPayment(Context context, final Payment payment,
			Bundle bundle) {
		ProgressTask<Void, Void, ApiResponse> mycardTask = new ProgressTask<Void, Void, ApiResponse>(getActivity()) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				// Returning null when offline makes onPostExecute skip all handling except the
				// base class call at its end.
				if (!checkNetwork()) {
					return null;
				}

				return RequestBuilder.with(getActivity()).path("/p/pay.do")
						.param(ParamNames.appId, GumpSDK.appId)
						.param(ParamNames.appKey, GumpSDK.appKey)
						.param(ParamNames.userId, GumpSDK.userId)
						.param(ParamNames.channelId, serverId)
						.param(ParamNames.roleId, roleId)
						.param(ParamNames.amount, selectedAmount)
						.param(ParamNames.extraInfo, extraInfo)
						.param(ParamNames.subPayGateId, payment.id)
						.param(ParamNames.serialNo, GumpSDK.extraInfo)
						.execute();
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				if (result != null) {
					Log.d("MycardFragment result:", result.getBody() + "");
					JsonResult json = (JsonResult) result.getData();
					// Only resultCode 100000 counts as success. A missing JSON body or any other
					// code shows the pay_error toast and leaves this screen in place.
					if (json != null
							&& json.getInt(ParamNames.resultCode) == 100000) {
						String url = json.getString("url");
						int orderId = json.getInt(ParamNames.oid);
						Intent intent = new Intent();
						intent.putExtra(ParamNames.resultCode,
								json.getInt(ParamNames.resultCode));
						intent.putExtra(ParamNames.resultMessage,
								json.getString(ParamNames.resultMessage));
						intent.putExtra(ParamNames.orderId, orderId);
						intent.putExtra(ParamNames.extraInfo,
								json.getString(ParamNames.extraInfo));
						// The OK result with the order details is set now, before the payment page
						// is shown.
						getActivity().setResult(Activity.RESULT_OK, intent);

						FragmentManager fragmentMgr = getFragmentManager();
						FragmentTransaction transaction = fragmentMgr
								.beginTransaction();
						// Adding to the back stack lets the back button return from the web page
						// to this amount screen.
						transaction.addToBackStack(null);
						WebPayFragment frag = new WebPayFragment();
						Bundle data = new Bundle();
						data.putString(ParamNames.url, url);
						frag.setArguments(data);
						transaction.replace(
								ResourceUtil.getId(getActivity(), "container"),
								frag).commit();
					} else {
						Toast.makeText(getActivity(),
								ResourceUtil.getString(getActivity(), "pay_error"),
								Toast.LENGTH_SHORT).show();
					}
				}
				// The base call runs on every path, including a null result from the offline
				// check.
				super.onPostExecute(result);
			}

		};
		mycardTask.execute();
	}

}
