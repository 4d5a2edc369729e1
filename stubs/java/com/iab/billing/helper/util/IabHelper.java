// Stand-in for the Google Play in-app billing helper IabHelper: a plain
// billing stand-in that never takes payment (setup and inventory succeed, the
// purchase flow always fails); callbacks run on the calling thread. Not the
// real helper.
package com.iab.billing.helper.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

	private static final int RESULT_OK = 0;
	private static final int RESULT_FAILED = 1;

	private boolean disposed = false;

	public interface OnIabSetupFinishedListener {

		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {

		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {

		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {

		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {

		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * This stub ignores the key; the real helper keeps it to verify the signatures of purchases.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (listener != null) {
			listener.onIabSetupFinished(result("Setup successful."));
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		if (listener != null) {
			listener.onQueryInventoryFinished(result("Inventory refresh successful."),
					disposed ? null : new Inventory());
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		if (listener != null) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_FAILED,
					"Purchase not available: " + sku), null);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (listener != null) {
			listener.onConsumeFinished(purchase, result("Successful consume."));
		}
	}

	public void consumeAllAsync(List<Purchase> purchases,
			OnConsumeMultiFinishedListener listener) {
		List<Purchase> given = new ArrayList<Purchase>();
		if (purchases != null) {
			given.addAll(purchases);
		}
		List<IabResult> results = new ArrayList<IabResult>();
		for (int i = 0; i < given.size(); i++) {
			results.add(result("Successful consume."));
		}
		if (listener != null) {
			listener.onConsumeMultiFinished(given, results);
		}
	}

	/**
	 * This stub always returns false, while the real helper returns true for the request code of
	 * its own purchase flow and reports that purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}

	private IabResult result(String okMessage) {
		// After dispose the real helper throws IllegalStateException, whereas this stub hands the
		// listener a failed result.
		if (disposed) {
			return new IabResult(RESULT_FAILED, "Billing helper was disposed.");
		}
		return new IabResult(RESULT_OK, okMessage);
	}
}
