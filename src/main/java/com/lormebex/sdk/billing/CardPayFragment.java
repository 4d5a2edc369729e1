/*
 * Base screen for card payments. onCreateView inflates the card form, and onActivityCreated reads
 * the Payment and order details from the arguments and shows the payment summary. Each click on
 * the pay button reads the card fields and hands everything to submitPayment, which subclasses
 * implement. Subclasses must call super.onActivityCreated first, because payment and the views are
 * set there or earlier.
 */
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
    /**
     * payment, cardNoField and titleView are protected so subclasses can send payment.id, hide the
     * card number and set the title.
     */
    protected Payment payment;
    protected EditText cardNoField;
    private EditText cardPwdField;
    private Button startPayButton;

    private Bundle extras;
    /**
     * Read with Bundle.getFloat, which yields 0.0f when the key is absent, and unboxed when passed
     * to submitPayment.
     */
    private Float amount;
    private String product;
    protected TextView titleView;
    private TextView summaryView;
    private String serverId;
    private String roleId;
    private String extraInfo;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must hold the nested bundle under payInfoKey; if it is missing, extras is
        // null and the next read throws.
        Bundle args = getArguments();
        payment = args.getParcelable(SdkConstants.ParamNames.payment);
        extras = args.getBundle(SdkConstants.ParamNames.payInfoKey);

        amount = extras.getFloat(SdkConstants.ParamNames.amount);
        product = extras.getString(SdkConstants.ParamNames.product);
        extraInfo = extras.getString(SdkConstants.ParamNames.extraInfo);
        serverId = extras.getString(SdkConstants.ParamNames.serverId);
        roleId = extras.getString(SdkConstants.ParamNames.roleId);

        // onCreateView has already run at this point, so summaryView and startPayButton are set.
        summaryView.setText(payment.getSummary(getActivity()));
        startPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read on each click, not at setup, and passed on as typed with no
                // checks here.
                String cardNo = cardNoField.getText().toString();
                String cardPwd = cardPwdField.getText().toString();
                submitPayment(product, amount, extraInfo, cardNo, cardPwd, serverId, roleId);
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
    protected abstract void submitPayment(String product,
                                          final float amount,
                                          final String extraInfo,
                                          final String cardNo,
                                          final String cardPwd,
                                          final String serverId,
                                          final String roleId);
}
