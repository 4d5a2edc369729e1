/*
 * Checks the payment list and the Google Play screen. The list must show six methods in a fixed
 * order, a pick must open that method's screen, and Back must return to the list. Paying as a
 * guest must lead to bind, and paying while signed out must lead to sign-in. Google Play purchases
 * go through a RecordingHelper placed in GooglePayFragment's static billingHelper. The helper
 * records the sku and payload, then either forwards to the real flow or reports a paid purchase at
 * once.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.iab.billing.helper.util.IabHelper;
import com.iab.billing.helper.util.IabResult;
import com.iab.billing.helper.util.Purchase;
import com.lormebex.sdk.billing.GooglePayFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PayTest extends SdkTestCase {

	/** Test code alone: a billing helper that records the purchase flow and, when paid, completes it. */
	static class RecordingHelper extends IabHelper {
		final boolean paid;
		String sku, payload;

		RecordingHelper(Context context, boolean paid) {
			super(context, "");
			this.paid = paid;
		}

		@Override
		public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
				String payload) {
			this.sku = sku;
			this.payload = payload;
			// When paid, the real flow is skipped and success is reported with a purchase for the
			// requested sku.
			if (paid) {
				listener.onIabPurchaseFinished(new IabResult(0, "paid"), new Purchase("{\"productId\":\"" + sku + "\"}", "sig"));
			} else {
				super.launchPurchaseFlow(activity, sku, requestCode, listener, payload);
			}
		}
	}

	@Test
	public void payListsTheMethodsAndAPickOpensItsScreen() throws Exception {
		PaymentActivity payment = openPayment(payInfo(5));
		ListView list = paymentList(payment);
		String[] names = { "Google Play", "MOL", "MyCard", "True Money", "Zest", "Rixty" };
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], list.getAdapter().getItem(i).toString());
		}
		pick(payment, "True Money");
		assertTrue(view(payment, "card_no").isShown());
		assertEquals("TM Card", ((TextView) view(payment, "title")).getText().toString());
		// Back pops the method screen off the back stack, so the list shows again.
		payment.onBackPressed();
		assertTrue(view(payment, android.R.id.list).isShown());
	}

	@Test
	public void payFromAGuestOrASignedOutPlayerGoesToBindOrSignIn() throws Exception {
		// A quick-registration login counts as a guest, so pay starts bind under
		// BOUND_REQUEST_CODE with action_type 0.
		GumpPreference.getInstance(host).setLoginType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
		GumpSDK.pay(host, payInfo(5));
		IntentForResult started = nextStarted(host);
		assertEquals(GumpSDK.BOUND_REQUEST_CODE, started.requestCode);
		assertEquals(0, started.intent.getIntExtra("action_type", -1));

		// With preferences cleared there is no signed-in player, so pay starts sign-in. The intent
		// carries action_type -1, which differs from the default of 0 passed to getIntExtra.
		GumpPreference.getInstance(host).clear();
		GumpSDK.pay(host, payInfo(5));
		started = nextStarted(host);
		assertEquals(GumpSDK.LOGIN_REQUEST_CODE, started.requestCode);
		assertEquals(-1, started.intent.getIntExtra("action_type", 0));
	}

	@Test
	public void googlePlayOrdersTheChosenPriceAndTheStandInRefusesThePurchase() throws Exception {
		// payInfo(1.99f) must preselect the matching price, which is choice2.
		PaymentActivity payment = openPayment(payInfo(1.99f));
		pick(payment, "Google Play");
		String[] prices = { "0.99 USD", "1.99 USD", "4.99 USD", "9.99 USD", "19.99 USD", "49.99 USD" };
		for (int i = 0; i < prices.length; i++) {
			assertEquals(prices[i], ((RadioButton) view(payment, "choice" + (i + 1))).getText().toString());
		}
		assertTrue(((RadioButton) view(payment, "choice2")).isChecked());
		// The intro text follows the checked choice: 210 Gold for 1.99, then 1150 Gold for 9.99.
		assertEquals("210 Gold", ((TextView) view(payment, "intro")).getText().toString());
		click(payment, "choice4");
		assertFalse(((RadioButton) view(payment, "choice2")).isChecked());
		assertEquals("1150 Gold", ((TextView) view(payment, "intro")).getText().toString());

		RecordingHelper helper = new RecordingHelper(payment, false);
		// The static helper is replaced before paying, so the fragment launches the recording
		// helper.
		GooglePayFragment.billingHelper = helper;
		click(payment, "pay");
		waitFor(() -> helper.sku != null);
		// The 9.99 price maps to sku gold_1000, and the payload must parse as an integer above
		// 20000.
		assertEquals("gold_1000", helper.sku);
		assertTrue(Integer.parseInt(helper.payload) > 20000);
		// Runs the main looper's pending tasks so that the unpaid purchase settles. The activity
		// must still be open afterwards.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(payment.isFinishing());
	}

	@Test
	public void aPaidGooglePlayPurchaseIsVerifiedAndReturned() throws Exception {
		PaymentActivity payment = openPayment(payInfo(0.99f));
		pick(payment, "Google Play");
		RecordingHelper helper = new RecordingHelper(payment, true);
		GooglePayFragment.billingHelper = helper;
		click(payment, "pay");
		waitFinished(payment);
		Intent result = shadowOf(payment).getResultIntent();
		assertEquals("gold_100", helper.sku);
		// the backend stand-in verifies nothing: its unpaid code comes back
		assertEquals(100020, result.getIntExtra("code", 0));
		// The returned order id equals the billing payload, and the unpaid code comes with
		// RESULT_CANCELED.
		assertEquals(Integer.parseInt(helper.payload), result.getIntExtra("orderId", 0));
		assertEquals("game-order-7", result.getStringExtra("extraInfo"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
	}

	@Test
	public void thePaymentPageLoadsTheOrderUrl() throws Exception {
		PaymentActivity payment = openPayment(payInfo(5));
		pick(payment, "Rixty");
		click(payment, "pay");
		waitFor(() -> view(payment, "mycard_web") != null);
		WebView web = (WebView) view(payment, "mycard_web");
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1:8686/pay/page?orderId="));
		View progress = view(payment, "loading_prog");
		// The page client's start and finish callbacks must show and then hide loading_prog.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		assertTrue(progress.isShown());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertFalse(progress.isShown());
	}
}
