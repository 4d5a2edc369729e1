/*
 * Pays through a wallet using the inherited amount picker. startPayment copies the pay-info fields
 * into the inherited state and posts them with selectedAmount to the payment endpoint. On a
 * success code it opens the returned URL in a WebPayFragment. The activity result is set before
 * the web page appears, so leaving the activity afterwards reports that pending order.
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
import com.lormebex.sdk.SdkConstants;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.json.JsonResult;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.RequestBuilder;
import com.lormebex.sdk.util.ResourceUtil;

public class MycardFragment extends AmountChoiceFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The parent must run first, since it binds the Payment, the amount and the listeners this
        // screen relies on.
        super.onActivityCreated(savedInstanceState);
        ((PaymentActivity) getActivity()).setTitle(ResourceUtil.getString(getActivity(), "title_mol_wallet"));
        summaryTitleText.setText(ResourceUtil.getString(getActivity(), "summary_title"));
    }

    @Override
    protected void startPayment(final Context context, final Payment payment, Bundle payInfo) {
        amount = payInfo.getFloat(SdkConstants.ParamNames.amount);
        product = payInfo.getString(SdkConstants.ParamNames.product);
        extraInfo = payInfo.getString(SdkConstants.ParamNames.extraInfo);
        serverId = payInfo.getString(SdkConstants.ParamNames.serverId);
        roleId = payInfo.getString(SdkConstants.ParamNames.roleId);
        // context must be a FragmentActivity, since the success path casts it to Activity and
        // FragmentActivity.
        new ProgressTask<Void, Void, ApiResponse>(context) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                if (!checkNetwork()) return null;
                // The amount sent is selectedAmount, the whole number picked or set by the caller,
                // not the float amount from payInfo.
                return RequestBuilder.with(context)
                        .path("/p/pay.do")
                        .param(SdkConstants.ParamNames.appId, GumpSDK.appId)
                        .param(SdkConstants.ParamNames.appKey, GumpSDK.appKey)
                        .param(SdkConstants.ParamNames.userId, GumpSDK.userId)
                        .param(SdkConstants.ParamNames.serverId, serverId)
                        .param(SdkConstants.ParamNames.roleId, roleId)
                        .param(SdkConstants.ParamNames.product, product)
                        .param(SdkConstants.ParamNames.amount, selectedAmount)
                        .param(SdkConstants.ParamNames.extraInfo, extraInfo)
                        .param(SdkConstants.ParamNames.subPayGateId, payment.id)
                        .param(SdkConstants.ParamNames.channelId, GumpSDK.extraInfo)
                        .execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                if (response != null) {
                    Log.d("MycardFragment result:", "" + response.getBody());
                    JsonResult result = (JsonResult) response.getData();
                    // Success needs parsed data with code 100000, and that response must then
                    // carry url and orderId.
                    if (result != null && result.getInt("code") == 100000) {
                        String url = result.getString("url");
                        int order = result.getInt(SdkConstants.ParamNames.orderId);
                        Intent intent = new Intent();
                        // Result code 3 with the message "Return back" is stored now, with the
                        // order id and extra info, before the web payment is done.
                        intent.putExtra(SdkConstants.ParamNames.resultCode, 3);
                        intent.putExtra(SdkConstants.ParamNames.resultMessage, "Return back");
                        intent.putExtra(SdkConstants.ParamNames.orderId, order);
                        intent.putExtra(SdkConstants.ParamNames.extraInfo, extraInfo);
                        ((Activity) context).setResult(Activity.RESULT_OK, intent);
                        // The web page replaces the picker in the container and goes on the back
                        // stack, so back returns here.
                        FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                        transaction.addToBackStack(null);
                        WebPayFragment fragment = new WebPayFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(SdkConstants.ParamNames.url, url);
                        fragment.setArguments(bundle);
                        transaction.replace(ResourceUtil.getId(context, "container"), fragment).commit();
                    }
                } else {
                    // The toast appears only when no response came back; a response without the
                    // success code leaves the screen unchanged.
                    Toast.makeText(context, ResourceUtil.getString(context, "pay_error"), Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(response);
            }
        }.execute();
    }
}
