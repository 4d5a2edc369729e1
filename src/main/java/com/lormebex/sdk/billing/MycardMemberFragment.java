/*
 * Pays into the wallet for an amount chosen on the inherited amount-choice screen, or for one set
 * directly by the card screen. startPayment reloads the pay fields from the given bundle and posts
 * an order to /p/pay.do with selectedAmount on a ProgressTask. A code 100000 reply presets result
 * code 3 and swaps the container for a WebPayFragment with the returned URL.
 */
package com.lormebex.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.ProgressTask;
import com.lormebex.sdk.SdkConstants.ParamNames;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.json.JsonResult;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.RequestBuilder;
import com.lormebex.sdk.util.ResourceUtil;

public class MycardMemberFragment extends AmountChoiceFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The title and summary label are set after the superclass has finished its own setup.
        super.onActivityCreated(savedInstanceState);
        ((PaymentActivity) getActivity()).setTitle(ResourceUtil.getString(getActivity(), "title_mycard_member"));
        summaryTitleText.setText(ResourceUtil.getString(
                getActivity(), "summary_title"));
    }

    /**
     * Uses the passed context for the request, the result, the toast and the transaction rather
     * than getActivity. This lets it run on an instance that was never added, as the card screen's
     * wallet button does. selectedAmount must be set before the call.
     */
    @Override
    public void startPayment(final Context context, final Payment payment, final Bundle payInfo) {
        // Each field takes the bundle key the card screen sends under the same request parameter.
        amount = payInfo.getFloat(ParamNames.amount);
        product = payInfo.getString(ParamNames.product);
        extraInfo = payInfo.getString(ParamNames.extraInfo);
        serverId = payInfo.getString(ParamNames.serverId);
        roleId = payInfo.getString(ParamNames.roleId);
        new ProgressTask<Void, Void, ApiResponse>(context) {

            protected ApiResponse requestOrder(Void... params) {
            	// Without a network the request returns null, which handleOrderResponse turns into
            	// the pay_error toast.
            	if (!checkNetwork())
            		return null;
                // Sends selectedAmount as the amount, not the float amount just read from the
                // bundle.
                return RequestBuilder
                        .with(context)
                        .path("/p/pay.do")
                        .param(ParamNames.appId, GumpSDK.appId)
                        .param(ParamNames.appKey, GumpSDK.appKey)
                        .param(ParamNames.userId, GumpSDK.userId)
                        .param(ParamNames.serverId, serverId)
                        .param(ParamNames.roleId, roleId)
                        .param(ParamNames.product, product)
                        .param(ParamNames.amount,
                        		selectedAmount)
                        .param(ParamNames.extraInfo, extraInfo)
                        .param(ParamNames.subPayGateId, payment.id)
                        .param(ParamNames.channelId, GumpSDK.extraInfo).execute();
                        
            }

            protected void handleOrderResponse(ApiResponse response) {
                if (response != null) {
                    Log.d("MycardFragment result:", response.getBody() + "");
                    JsonResult result = (JsonResult) response.getData();
                    // Only code 100000 moves on to the web page; a reply with any other code or no
                    // data does nothing further.
                    if (result != null && result.getInt("code") == 100000) {
                        int order = result.getInt(ParamNames.orderId);
                        String paymentUrl = result.getString(ParamNames.url);
                        Intent intent = new Intent();
                        intent.putExtra(ParamNames.resultCode, 3);
                        intent.putExtra(ParamNames.resultMessage, "Return back");
                        intent.putExtra(ParamNames.orderId, order);
                        intent.putExtra(ParamNames.extraInfo, extraInfo);
                        ((Activity) context).setResult(Activity.RESULT_OK, intent);
                        // Requires context to be a FragmentActivity that holds a container view,
                        // since the cast and the replace depend on both.
                        FragmentTransaction transaction = ((FragmentActivity) context)
                                .getSupportFragmentManager()
                                .beginTransaction();
                        transaction.addToBackStack(null);
                        WebPayFragment fragment = new WebPayFragment();
                        Bundle args = new Bundle();
                        args.putString(ParamNames.url, paymentUrl);
                        fragment.setArguments(args);
                        transaction.replace(ResourceUtil.getId(context, "container"),fragment).commit();
                    }
                } else {
                    Toast.makeText(context,ResourceUtil.getString(context, "pay_error"),Toast.LENGTH_SHORT).show();
                }
                // Passes the response on to ProgressTask's own onPostExecute after handling it.
                super.onPostExecute(response);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                handleOrderResponse(result);
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return requestOrder(params);
            }
        }.execute();
    }

}
