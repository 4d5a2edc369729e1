/*
 * Card payment screen that asks only for the pin: it hides the card number field and sends cardPwd
 * without a serial. Like the other card screen, submitPayment posts to the pay endpoint in a
 * background task. Result code 100000 either ends the activity with RESULT_OK or opens
 * WebPayFragment on a returned url, and other results show pay_error.
 */
package com.lormebex.sdk.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.ProgressTask;
import com.lormebex.sdk.SdkConstants;
import com.lormebex.sdk.json.JsonResult;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.RequestBuilder;
import com.lormebex.sdk.util.ResourceUtil;

public class ZestPayFragment extends CardPayFragment {
    @Override
    public void onActivityCreated(Bundle bundle) {
        // The base setup runs first so cardNoField and titleView are set; the host must be a
        // PaymentActivity for the cast that follows.
        super.onActivityCreated(bundle);
        ((PaymentActivity)getActivity()).setTitle(ResourceUtil.getString(getActivity(), "title_zest"));
        titleView.setText(ResourceUtil.getString(getActivity(), "summary_title"));
        // Only the pin field is shown. The cardNo argument still arrives from the base click
        // handler, but the request below does not include it.
        cardNoField.setVisibility(View.GONE);
    }

    /**
     * 提交支付
     */
    @Override
    protected void submitPayment(final String product,
                                 final float amount,
                                 final String extraInfo,
                                 final String cardNo,
                                 final String cardPwd,
                                 final String serverId,
                                 final String roleId) {
        new ProgressTask<Void, Void, ApiResponse>(getActivity()) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                // No network gives a null response, which onPostExecute passes straight to super.
                if (!checkNetwork()) {
                    return null;
                }
                // There is no serialNo here: the pin alone is sent as pinNo, with payment.id as
                // subPayGateId and GumpSDK.extraInfo as channelId.
                return RequestBuilder.with(getActivity())
                        .path("/p/pay.do")
                        .param(SdkConstants.ParamNames.appId, GumpSDK.appId)
                        .param(SdkConstants.ParamNames.appKey, GumpSDK.appKey)
                        .param(SdkConstants.ParamNames.userId, GumpSDK.userId)
                        .param(SdkConstants.ParamNames.serverId, serverId)
                        .param(SdkConstants.ParamNames.roleId, roleId)
                        .param(SdkConstants.ParamNames.amount, amount)
                        .param(SdkConstants.ParamNames.extraInfo, extraInfo)
                        .param(SdkConstants.ParamNames.pinNo, cardPwd)
                        .param(SdkConstants.ParamNames.subPayGateId, payment.id)
                        .param(SdkConstants.ParamNames.channelId, GumpSDK.extraInfo)
                        .execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                if (response != null) {
                    Log.d("MycardFragment result:", response.getBody()+"");
                    JsonResult jsonResult = (JsonResult) response.getData();
                    // A null result or any resultCode other than 100000 falls to the pay_error
                    // toast.
                    if(jsonResult != null && jsonResult.getInt(SdkConstants.ParamNames.resultCode) == 100000) {
                        /**
                         * 用户输入卡密，交易成功
                         */
                        String url = jsonResult.getString("url");
                        // A null or empty url ends the flow here with the activity result; a
                        // non-empty one continues on that page.
                        if (TextUtils.isEmpty(url)) {
                            String oid = jsonResult.getString(SdkConstants.ParamNames.oid);
                            Intent data = new Intent();
                            data.putExtra(SdkConstants.ParamNames.resultCode, jsonResult.getInt(SdkConstants.ParamNames.resultCode));
                            data.putExtra(SdkConstants.ParamNames.resultMessage, jsonResult.getString(SdkConstants.ParamNames.resultMessage));
                            // orderId carries the response's oid as a String extra, and
                            // resultMessage and extraInfo are also taken from the response.
                            data.putExtra(SdkConstants.ParamNames.orderId, oid);
                            data.putExtra(SdkConstants.ParamNames.extraInfo, jsonResult.getString(SdkConstants.ParamNames.extraInfo));
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                        } else {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            // This transaction goes on the back stack, so back from the web page
                            // returns to this form.
                            ft.addToBackStack(null);
                            Fragment fragment = new WebPayFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString(SdkConstants.ParamNames.url, url);
                            fragment.setArguments(bundle);
                            ft.replace(ResourceUtil.getId(getActivity(), "container"), fragment).commit();
                        }
                    } else {
                        /** 支付失败 */
                        Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "pay_error"), Toast.LENGTH_SHORT).show();
                    }
                }
                // super is called after the handling on every path, including a null response.
                super.onPostExecute(response);
            }
        }.execute();
    }
}
