/*
 * Collects a card serial number and PIN and posts them on a background ProgressTask to the payment
 * endpoint, together with the app, user, server and role details. Payment details arrive through
 * the fragment arguments. A wallet button hands off to MycardFragment instead. It either opens
 * that fragment as a page for choosing an amount or, when an amount is already set, calls its
 * startPayment directly. On a success code the server's result fields go into the activity result
 * and the activity finishes; otherwise a toast reports the error.
 */
package com.lormebex.sdk.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class MolFragment extends Fragment {
    private TextView summaryText;
    private EditText cardNoInput;
    private EditText cardPwdInput;
    private Button startPayButton;
    private Button walletButton;

    private Payment payment;
    private float amount;
    private String extraInfo;
    private String serverId;
    private String roleId;

    private TextView summaryTitleText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayout(getActivity(), "fragment_mol"), container, false);
        summaryText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "summary"));
        summaryTitleText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "summary_title"));
        cardNoInput = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "card_no"));
        cardPwdInput = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "card_pwd"));
        startPayButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "start_pay"));
        walletButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "wallet"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        payment = args.getParcelable(SdkConstants.ParamNames.payment);
        // params is final because both click listeners capture it and pass it on unchanged.
        final Bundle params = args.getBundle(SdkConstants.ParamNames.payInfoKey);
        final String product = params.getString(SdkConstants.ParamNames.product);
        amount = params.getFloat(SdkConstants.ParamNames.amount);
        extraInfo = params.getString(SdkConstants.ParamNames.extraInfo);
        serverId = params.getString(SdkConstants.ParamNames.serverId);
        roleId = params.getString(SdkConstants.ParamNames.roleId);

        startPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both inputs are read at click time and sent as typed.
                String pwd = cardPwdInput.getText().toString();
                String no = cardNoInput.getText().toString();
                submitPayment(product, amount, extraInfo, no, pwd);
            }
        });

        walletButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MycardFragment wallet = new MycardFragment();
                // A non-positive amount means no amount was set, so the picker page is pushed onto
                // the back stack with the wallet Payment and the original pay-info Bundle; back
                // returns to this card form.
                if (amount <= 0) {
                    // 未指定金额时，先进入金额选择页面
                    Bundle args = new Bundle();
                    args.putBundle(SdkConstants.ParamNames.payInfoKey, params);

                    args.putParcelable(SdkConstants.ParamNames.payment, payment.walletPayment);
                    wallet.setArguments(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    transaction.addToBackStack(null);
                    transaction.replace(ResourceUtil.getId(getActivity(), "container"), wallet).commit();
                } else {
                    // With a set amount the page is skipped: the amount is truncated into
                    // selectedAmount, so 30.5 is sent as 30, and startPayment runs at once with
                    // this fragment's activity as the context.
                    wallet.selectedAmount = (int) amount;
                    wallet.startPayment(getActivity(), payment.walletPayment, params);
                }
            }
        });

        ((PaymentActivity) getActivity()).setTitle(ResourceUtil.getString(getActivity(), "title_mol"));

        summaryTitleText.setText(ResourceUtil.getString(getActivity(), "summary_title"));
        summaryText.setText(payment.getSummary(getActivity()));
    }

    /**
     * product, amount and extraInfo come in as parameters and shadow the fields, while serverId,
     * roleId and payment are read from the fields set in onActivityCreated.
     */
    private void submitPayment(final String product, final float amount, final String extraInfo, final String cardNo, final String pin) {
        new ProgressTask<Void, Void, ApiResponse>(getActivity()) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                // When the network check fails, no request is sent and null goes to onPostExecute,
                // which then shows nothing.
                if (!checkNetwork()) return null;
                return RequestBuilder.with(getActivity())
                        .path("/p/pay.do")
                        .param(SdkConstants.ParamNames.appId, GumpSDK.appId)
                        .param("appkey", GumpSDK.appKey)
                        .param(SdkConstants.ParamNames.userId, GumpSDK.userId)
                        .param("product", product)
                        .param(SdkConstants.ParamNames.amount, amount)
                        .param(SdkConstants.ParamNames.extraInfo, extraInfo)
                        .param(SdkConstants.ParamNames.serialNo, cardNo)
                        .param(SdkConstants.ParamNames.pinNo, pin)
                        .param(SdkConstants.ParamNames.subPayGateId, payment.id)
                        .param(SdkConstants.ParamNames.serverId, serverId)
                        .param(SdkConstants.ParamNames.roleId, roleId).param(SdkConstants.ParamNames.channelId, GumpSDK.extraInfo)
                        .execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                // Only parsed data with code 100000 counts as success; any other code, or no
                // parsed data, gives the pay_error toast.
                if (response != null) {
                    Log.d("MolFragment", "" + response.getBody());
                    JsonResult jsonResult = (JsonResult) response.getData();
                    if (jsonResult != null && jsonResult.getInt("code") == 100000) {
                        Intent intent = new Intent();
                        intent.putExtra(SdkConstants.ParamNames.resultCode, jsonResult.getInt(SdkConstants.ParamNames.resultCode));
                        intent.putExtra(SdkConstants.ParamNames.resultMessage, jsonResult.getString(SdkConstants.ParamNames.resultMessage));
                        // The order id is read from the response under the oid key but stored in
                        // the intent under orderId.
                        intent.putExtra(SdkConstants.ParamNames.orderId, jsonResult.getInt(SdkConstants.ParamNames.oid));
                        intent.putExtra(SdkConstants.ParamNames.extraInfo, jsonResult.getString(SdkConstants.ParamNames.extraInfo));
                        // RESULT_OK plus finish hands the copied fields back to the caller of this
                        // activity.
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "pay_error"), Toast.LENGTH_SHORT).show();
                    }
                }
                // The parent's post-execute step runs in every case, after the result handling.
                super.onPostExecute(response);
            }
        }.execute();
    }
}
