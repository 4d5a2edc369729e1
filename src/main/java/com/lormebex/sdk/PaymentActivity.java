/*
 * Hosts the payment fragment under a title bar and passes on the pay info bundle the activity was
 * started with. The incoming bundle is nested inside a new arguments bundle under the same payInfo
 * key, so PayFragment reads it with getBundle on its arguments. Activity results go to
 * GooglePayFragment's static billing helper when one exists. Back presses unwind fragments before
 * closing.
 */
package com.lormebex.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.lormebex.sdk.billing.GooglePayFragment;
import com.lormebex.sdk.billing.PayFragment;
import com.lormebex.sdk.util.ResourceUtil;

public class PaymentActivity extends FragmentActivity {

	private TextView titleView;
	private static Bundle payInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		showPayFragment();
	}

	private void showPayFragment() {
		Fragment payFragment;
		payFragment = new PayFragment();
		payInfo = new Bundle();
		// GumpSDK.pay puts the caller's bundle under "payInfo", and here it is wrapped again, so
		// the arguments look like {payInfo: {caller fields}}.
		payInfo.putBundle(SdkConstants.ParamNames.payInfoKey, getIntent().getBundleExtra(SdkConstants.ParamNames.payInfoKey));
		payFragment.setArguments(payInfo);
		getSupportFragmentManager().beginTransaction()
				.replace(ResourceUtil.getId(this, "container"), payFragment).commit();
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	private void initViews() {
		setContentView(ResourceUtil.getLayout(getApplicationContext(), "pay_container"));
		titleView = (TextView) findViewById(ResourceUtil.getId(getApplicationContext(), "title"));
		findViewById(ResourceUtil.getId(getApplicationContext(), "back")).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper sees every result here, whatever the request code, before the default
		// handling runs.
		if (GooglePayFragment.billingHelper != null) {
			GooglePayFragment.billingHelper.handleActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

}
