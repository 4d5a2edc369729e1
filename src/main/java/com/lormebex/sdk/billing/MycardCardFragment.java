/*
 * Shows a card-payment form with card number and password inputs, plus two buttons that lead to
 * other payment screens sharing the same pay-info bundle. Pressing pay checks that both inputs are
 * filled, then posts them with the pay info to /p/pay.do on a ProgressTask. A code 100000 reply
 * either finishes the activity with the server's result or opens the returned URL in a
 * WebPayFragment. The billing button swaps in MycardBillingFragment with payment.billingPayment.
 * The wallet button either swaps in MycardMemberFragment with payment.walletPayment, or starts
 * that fragment's payment at once when an amount is already given.
 */
package com.lormebex.sdk.billing;

import android.app.Activity;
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
import android.widget.TextView;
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

public class MycardCardFragment extends Fragment {
    private TextView summaryText, summaryTitle;
    private EditText cardNoInput, cardPwdInput;
    private Button startPayButton, billingButton, walletButton;

    private String product, serverId, roleId, extraInfo;
    /**
     * Bundle.getFloat gives 0 when the key is absent, so a missing amount counts as no fixed
     * amount for the wallet button.
     */
    private Float amount;
    /**
     * Forwarded unchanged to the billing and member screens, so they read the same pay info.
     */
    private Bundle paymentBundle;
    private Payment payment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayout(getActivity(),
                "fragment_mycard"), container, false);

        summaryText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "summary"));
        summaryTitle = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "summary_title"));
        cardNoInput = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "card_no"));
        cardPwdInput = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "card_pwd"));
        startPayButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "start_pay"));
        walletButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "wallet"));
        billingButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "billing"));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("MycardCardFragment", "onActivityCreated");
        Bundle args = getArguments();
        payment = args.getParcelable(ParamNames.payment);
        paymentBundle = args.getBundle(ParamNames.payInfoKey);
        amount = paymentBundle.getFloat(ParamNames.amount);
        product = paymentBundle.getString(ParamNames.product);
        extraInfo = paymentBundle.getString(ParamNames.extraInfo);
        serverId = paymentBundle.getString(ParamNames.serverId);
        roleId = paymentBundle.getString(ParamNames.roleId);

        ((PaymentActivity) getActivity()).setTitle(ResourceUtil.getString(getActivity(), "title_mycard"));
        summaryTitle.setText(ResourceUtil.getString(
                getActivity(), "summary_title"));
        summaryText.setText(payment.getSummary(getActivity()));
        startPayButton.setOnClickListener(payClickListener);

        walletButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	MycardMemberFragment fragment = new MycardMemberFragment();
            	// An amount of zero or less means no fixed amount, so the member screen is added
            	// to let the user pick one.
            	if (amount <= 0) {
        			Bundle args = new Bundle();
        	        args.putBundle(ParamNames.payInfoKey, paymentBundle);
        	        args.putParcelable(ParamNames.payment, payment.walletPayment);
        	        fragment.setArguments(args);
        	        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        	        transaction.addToBackStack(null);
        	        transaction.replace(ResourceUtil.getId(getActivity(),"container"),fragment).commit();
            	} else {
            		// Otherwise the member fragment is never added to the activity. Its
            		// startPayment runs with this activity as context and the amount truncated to
            		// int, so 150.75 becomes 150.
            		fragment.selectedAmount = amount.intValue();
            		fragment.startPayment(getActivity(), payment.walletPayment, paymentBundle);
            	}
            }
        });

        billingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = new MycardBillingFragment();
                Bundle args = new Bundle();
                args.putBundle(ParamNames.payInfoKey, paymentBundle);
                // The billing screen receives the billingPayment nested in this screen's payment,
                // not the card payment itself.
                args.putParcelable(ParamNames.payment, payment.billingPayment);
                fragment.setArguments(args);
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                // Added to the back stack so back returns to the card form.
                transaction.addToBackStack(null);
                transaction.replace(
                        ResourceUtil.getId(getActivity(), "container"), fragment)
                        .commit();
            }
        });
    }

    /**
     * Sends payment.id as the sub gateway id for the card payment.
     */
    View.OnClickListener payClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // When either input is empty the click does nothing, and no message is shown.
            if (isInputValid()) {
                pay(payment.id);
            }
        }
    };

    private boolean isInputValid() {
        String no = cardNoInput.getText().toString();
        String pwd = cardPwdInput.getText().toString();
        // Only emptiness is checked; the contents of the card number and password are not
        // examined.
        if (TextUtils.isEmpty(no) || TextUtils.isEmpty(pwd))
        	return false;
        
        return true;
    }

    private void pay(final int subPayId) {
        new ProgressTask<Void, Void, ApiResponse>(getActivity()) {

            protected ApiResponse requestPayment(Void... params) {
                // When checkNetwork returns false the request is skipped. The null response then
                // leads handlePayResponse to do nothing but the super call.
                if (!checkNetwork())
                    return null;
                // The card number and password are read from the inputs at request time and sent
                // as serialNo and pinNo, with the bundle's float amount.
                return RequestBuilder
                        .with(getActivity())
                        .path("/p/pay.do")
                        .param(ParamNames.appId, GumpSDK.appId)
                        .param(ParamNames.appKey, GumpSDK.appKey)
                        .param(ParamNames.userId, GumpSDK.userId)
                        .param(ParamNames.serverId, serverId)
                        .param(ParamNames.roleId, roleId)
                        .param(ParamNames.product, product)
                        .param(ParamNames.amount, amount)
                        .param(ParamNames.extraInfo, extraInfo)
                        .param(ParamNames.serialNo,
                                cardNoInput.getText().toString())
                        .param(ParamNames.pinNo, cardPwdInput.getText().toString())
                        .param(ParamNames.subPayGateId, subPayId)
                        .param(ParamNames.channelId, GumpSDK.extraInfo)
                        .execute();
            }

            protected void handlePayResponse(ApiResponse response) {
                if (response != null) {
                    Log.d("MycardFragment result:", response.getBody() + "");
                    JsonResult result = (JsonResult) response.getData();
                    if (result != null) {
                        int code = result.getInt("code");
                        // A reply with any other code falls through without a message. Only a
                        // reply without data shows the pay_error toast.
                        if (code == 100000) {
                            String url = result.getString("url");
                            int order = result.getInt(ParamNames.orderId);
                            // An empty url means the reply ends the payment with no web step. The
                            // result code, message and extra info come from the server reply, and
                            // the activity finishes at once.
                            if (TextUtils.isEmpty(url)) {
                                Intent intent = new Intent();
                                intent.putExtra(ParamNames.resultCode,result.getInt(ParamNames.resultCode));
                                intent.putExtra(ParamNames.resultMessage, result.getString(ParamNames.resultMessage));
                                intent.putExtra(ParamNames.orderId, order);
                                intent.putExtra(ParamNames.extraInfo, result.getString(ParamNames.extraInfo));
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            } else {
                                // The extra info passed here comes from the server reply, not from
                                // the pay-info bundle.
                                showPayResult(order, result.getString(ParamNames.extraInfo), url);
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "pay_error"), Toast.LENGTH_SHORT).show();
                    }
                }
                super.onPostExecute(response);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                handlePayResponse(result);
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return requestPayment(params);
            }
        }.execute();
    }

    /**
     * Presets result code 3 with "Return back", the order id and the given extra info before
     * opening the page, so leaving the web page still returns that result. The back stack entry
     * lets back return to this form.
     */
    private void showPayResult(int order, String extraInfo, String url) {
        Intent intent = new Intent();
        intent.putExtra(ParamNames.resultCode, 3);
        intent.putExtra(ParamNames.resultMessage, "Return back");
        intent.putExtra(ParamNames.orderId, order);
        intent.putExtra(ParamNames.extraInfo, extraInfo);
        getActivity().setResult(Activity.RESULT_OK, intent);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        WebPayFragment fragment = new WebPayFragment();
        Bundle args = new Bundle();
        args.putString(ParamNames.url, url);
        fragment.setArguments(args);
        transaction.replace(ResourceUtil.getId(getActivity(), "container"), fragment).commit();
    }

}
