package com.lormebex.sdk.billing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lormebex.sdk.SdkConstants;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.util.ResourceUtil;

public abstract class CardPayFragment extends Fragment {
    protected Payment payment;
    protected EditText cardNoField;
    private EditText cardPwdField;
    private Button startPayButton;

    private Bundle extras;
    private Float amount;
    private String productName;
    protected TextView titleView;
    private TextView summaryView;
    private String orderNo;
    private String callbackUrl;
    private String description;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        payment = args.getParcelable(SdkConstants.ParamNames.payment);
        extras = args.getBundle(SdkConstants.ParamNames.payInfoKey);

        amount = extras.getFloat(SdkConstants.ParamNames.amount);
        productName = extras.getString(SdkConstants.ParamNames.product);
        description = extras.getString(SdkConstants.ParamNames.extraInfo);
        orderNo = extras.getString(SdkConstants.ParamNames.serverId);
        callbackUrl = extras.getString(SdkConstants.ParamNames.roleId);

        summaryView.setText(payment.getSummary(getActivity()));
        startPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cardNo = cardNoField.getText().toString();
                String cardPwd = cardPwdField.getText().toString();
                submitPayment(productName, amount, description, cardNo, cardPwd, orderNo, callbackUrl);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayout(getActivity(), "fragment_card"), container, false);
        cardNoField = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "card_no"));
        cardPwdField = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "card_pwd"));
        startPayButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "start_pay"));

        titleView = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "summary_title"));
        summaryView = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "summary"));
        return view;
    }

    /**
     * 提交支付
     */
    protected abstract void submitPayment(String productName,
                                          final float amount,
                                          final String description,
                                          final String cardNo,
                                          final String cardPwd,
                                          final String orderNo,
                                          final String callbackUrl);
}
