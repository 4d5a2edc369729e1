/*
 * Shows the first payment screen. When the activity is created, it fetches the app's payment
 * methods from the backend in a background task, parses each one into a Payment tree and fills the
 * list with them. A tap on a row picks a screen fragment by the method's type string and passes it
 * the Payment and the caller's pay info bundle as arguments. It then swaps that screen into the
 * container with a back-stack entry, so Back returns to this list.
 */
package com.lormebex.sdk.billing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.ProgressTask;
import com.lormebex.sdk.SdkConstants.ParamNames;
import com.lormebex.sdk.adapter.ItemAdapter;
import com.lormebex.sdk.bean.Payment;
import com.lormebex.sdk.bean.Ratio;
import com.lormebex.sdk.json.JsonArray;
import com.lormebex.sdk.json.JsonResult;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.RequestBuilder;
import com.lormebex.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The first payment screen: lists the app's payment methods, and a pick opens that method's screen.
 */
public class PayFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((PaymentActivity) getActivity()).setTitle(ResourceUtil.getString(getActivity(), "title_pay"));
		// Any failure in the background step comes back as null, and the post step turns it into a
		// single error toast.
		new ProgressTask<Void, Void, List<Payment>>(getActivity()) {

			@Override
			protected List<Payment> doInBackground(Void... params) {
				// With no network the request is not sent, so the error toast is shown.
				if (!checkNetwork()) {
					return null;
				}
				ApiResponse response = RequestBuilder.with(getActivity()).path("/v1/pay/payments.do")
						.param(ParamNames.appId, GumpSDK.appId).execute();
				JsonResult json = response == null ? null : (JsonResult) response.getData();
				// Three cases count as failure: no answer, a body that is not a JSON object, or a
				// result code other than 100000. getInt answers 0 for a missing key, so a body
				// without resultCode also fails.
				if (json == null || json.getInt(ParamNames.resultCode) != 100000) {
					return null;
				}
				// Relies on a success answer carrying data.payments, because getObject and
				// getArray answer null for a missing key.
				JsonArray array = json.getObject("data").getArray("payments");
				List<Payment> payments = new ArrayList<Payment>();
				for (int i = 0; i < array.length(); i++) {
					payments.add(parsePayment(array.getObject(i)));
				}
				return payments;
			}

			@Override
			protected void onPostExecute(List<Payment> payments) {
				super.onPostExecute(payments);
				if (payments == null) {
					Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "pay_error"), Toast.LENGTH_SHORT).show();
				} else {
					setListAdapter(new ItemAdapter(getActivity(), payments));
				}
			}
		}.execute();
	}

	/**
	 * Builds a Payment recursively. The optional wallet and billing objects are parsed by this
	 * same method, and a null JsonResult ends the recursion with a null route.
	 */
	private static Payment parsePayment(JsonResult json) {
		if (json == null) {
			return null;
		}
		Payment payment = new Payment();
		payment.id = json.getInt("id");
		payment.name = json.getString("name");
		payment.type = json.getString("type");
		payment.summary = json.getString("summary");
		payment.currency = json.getString("currency");
		payment.publicKey = json.getString("publicKey");
		JsonArray ratios = json.getArray("ratios");
		// When the ratios array is missing, the list stays empty, because the null check is part
		// of the loop condition.
		for (int i = 0; ratios != null && i < ratios.length(); i++) {
			JsonResult item = ratios.getObject(i);
			Ratio ratio = new Ratio();
			// Price and amount are read as doubles and narrowed to float. A missing value reads as
			// 0.
			ratio.price = (float) item.getDouble("price");
			ratio.amount = (float) item.getDouble("amount");
			ratio.unit = item.getString("unit");
			ratio.productId = item.getString("productId");
			ratio.rewardAmount = item.getInt("rewardAmount");
			ratio.rewardName = item.getString("rewardName");
			payment.ratios.add(ratio);
		}
		payment.walletPayment = parsePayment(json.getObject("wallet"));
		payment.billingPayment = parsePayment(json.getObject("billing"));
		return payment;
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		// The adapter holds the Payment objects themselves, so the tapped row casts straight back
		// to its Payment.
		Payment payment = (Payment) list.getItemAtPosition(position);
		Fragment screen;
		// Type strings match exactly and are case-sensitive. A null or unknown type leaves the tap
		// with no effect.
		if ("gp".equals(payment.type)) {
			screen = new GooglePayFragment();
		} else if ("mol".equals(payment.type)) {
			screen = new MolFragment();
		} else if ("mycard".equals(payment.type)) {
			screen = new MycardCardFragment();
		} else if ("tm".equals(payment.type)) {
			screen = new MycardPayFragment();
		} else if ("zest".equals(payment.type)) {
			screen = new ZestPayFragment();
		} else if ("rixty".equals(payment.type)) {
			screen = new MycardPaymentFragment();
		} else {
			return;
		}
		Bundle args = new Bundle();
		args.putParcelable(ParamNames.payment, payment);
		// The caller's pay info bundle is passed on unchanged under the same key, so the method
		// screen finds it in its own arguments. This requires that this fragment was given
		// arguments.
		args.putBundle(ParamNames.payInfoKey, getArguments().getBundle(ParamNames.payInfoKey));
		screen.setArguments(args);
		// The back-stack entry lets Back pop the method screen and show this list again.
		getFragmentManager().beginTransaction().addToBackStack(null)
				.replace(ResourceUtil.getId(getActivity(), "container"), screen).commit();
	}
}
