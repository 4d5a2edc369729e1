/*
 * Shows an amount picker for a payment. onCreateView binds views by id names looked up through
 * ResourceUtil. onActivityCreated then reads the Payment and the pay-info Bundle from the
 * arguments, shows the first Ratio as the default and wires a drop-down list of all ratios.
 * Picking a ratio updates the shown text and selectedAmount, which subclasses can read when the
 * pay button calls their startPayment.
 */
package com.lormebex.sdk.billing;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormebex.sdk.SdkConstants;
import com.lormebex.sdk.adapter.ItemAdapter;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.bean.Ratio;
import com.lormebex.sdk.util.ResourceUtil;

public abstract class AmountChoiceFragment extends Fragment {
    private TextView introText;
    private Button payButton;
    /**
     * Not assigned here; subclasses fill extraInfo, serverId and roleId inside startPayment from
     * the pay-info Bundle.
     */
    protected String extraInfo;
    protected String serverId;
    protected String roleId;

    /**
     * The pay button passes in the arguments' pay-info Bundle as it is, and each implementation
     * decides how the charge is made.
     */
    protected abstract void startPayment(Context context, Payment payment, Bundle payInfo);

    protected Payment payment;
    protected String product;
    protected Float amount;

    protected TextView summaryTitleText;
    // 金额选择器
    RelativeLayout amountChoiceLayout;
    TextView amountText;
    ImageView arrowImage;
    PopupWindow ratioPopup;

    /**
     * Whole-number amount in use; a fractional ratio amount such as 12.9 becomes 12 through the
     * int cast.
     */
    protected int selectedAmount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayout(getActivity(), "fragment_wallet_amount_choice"), container, false);
        introText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "intro"));
        summaryTitleText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "summary_title"));
        payButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "pay"));
        amountChoiceLayout = (RelativeLayout) view.findViewById(ResourceUtil.getId(getActivity(), "amount_choice"));
        amountText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "tv_amount"));
        arrowImage = (ImageView) view.findViewById(ResourceUtil.getId(getActivity(), "arrow_tag"));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments must hold both the Payment parcelable and the pay-info Bundle, or the reads
        // below fail on null.
        Bundle args = getArguments();
        payment = args.getParcelable(SdkConstants.ParamNames.payment);
        final Bundle payInfo = args.getBundle(SdkConstants.ParamNames.payInfoKey);
        amount = payInfo.getFloat(SdkConstants.ParamNames.amount);
        product = payInfo.getString(SdkConstants.ParamNames.product);
        extraInfo = payInfo.getString(SdkConstants.ParamNames.extraInfo);

        introText.setText(payment.getSummary(getActivity()));
        payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startPayment(getActivity(), payment, payInfo);
            }
        });
        // The first ratio is the default, so payment.ratios needs at least one entry; the text is
        // the amount's string form followed by the unit.
        Ratio ratio = payment.ratios.get(0);
        amountText.setText(String.valueOf(ratio.amount) + ratio.unit);
        selectedAmount = (int) ratio.amount;
        amountChoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built only on the first tap and reused afterwards, keeping the
                // width measured then.
                if (ratioPopup == null) {
                    ListView lv = new ListView(getActivity());
                    ratioPopup = new PopupWindow(lv, amountChoiceLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                    ItemAdapter itemAdapter = new ItemAdapter(getActivity(), payment.ratios);
                    lv.setAdapter(itemAdapter);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The chosen item comes from the adapter, then replaces both the shown
                            // text and selectedAmount before the popup closes.
                            Ratio rate = (Ratio) parent.getAdapter().getItem(position);
                            amountText.setText(String.valueOf(rate.amount) + rate.unit);
                            selectedAmount = (int) rate.amount;
                            ratioPopup.dismiss();
                        }
                    });
                    ratioPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Any dismissal, by a pick or by a tap outside, turns the arrow back
                            // down.
                            arrowImage.setImageResource(ResourceUtil.getDrawableId(getActivity(), "ic_arrow_down"));
                        }
                    });
                    // A background drawable together with outside-touchable lets a tap outside
                    // close the popup; focusable lets it take input such as the back key.
                    ratioPopup.setBackgroundDrawable(new BitmapDrawable());
                    ratioPopup.setFocusable(true);
                    ratioPopup.setOutsideTouchable(true);
                }
                // Shown below the selector on every tap, with the arrow flipped up while it is
                // open.
                ratioPopup.showAsDropDown(amountChoiceLayout);
                arrowImage.setImageResource(ResourceUtil.getDrawableId(getActivity(), "ic_arrow_up"));
            }
        });
    }
}
