/*
 * Drives each card and wallet payment screen end to end against a local test backend, and checks
 * what the SDK sends and how the screen ends. RecordingBackend keeps the form of the last order or
 * card payment, and when paid is set it answers success, optionally with a page URL. Each test
 * opens the payment activity with pay info and picks a method from the list. It then fills and
 * taps views by id and waits for a toast, the web page or the activity's finish before reading the
 * sent form.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Backend;

public class CardPayTest extends SdkTestCase {

	/** Test code alone: the backend stand-in, recording each payment and, when told, answering paid. */
	static class RecordingBackend extends Backend {
		/**
		 * The request handling writes these fields and the test's waits read them from another
		 * thread, so they are volatile.
		 */
		volatile Map<String, String> last;
		volatile boolean paid, withPage;
		volatile int lastOrder;

		@Override
		protected int createOrder(Map<String, String> params) {
			last = params;
			// Keeps the new order id so that the page URL and the results can be checked against
			// it.
			return lastOrder = super.createOrder(params);
		}

		@Override
		protected String cardPayment(Map<String, String> params) {
			last = params;
			// Unless paid is set, the base backend's card answer is returned, which the tests
			// expect to end in the pay error toast.
			if (!paid) {
				return super.cardPayment(params);
			}
			// A paid card payment also creates an order, so last and lastOrder refer to it. The
			// answer echoes the extraInfo that was sent and adds a page URL only when withPage is
			// set.
			int id = createOrder(params);
			return "{\"code\":100000,\"msg\":\"paid\",\"orderId\":" + id + ",\"oid\":" + id + ",\"extraInfo\":"
					+ q(params.get("extraInfo")) + (withPage ? ",\"url\":" + q(base() + "/pay/page?orderId=" + id) : "") + "}";
		}
	}

	@Override
	protected Backend createBackend() {
		return new RecordingBackend();
	}

	private RecordingBackend backend() {
		return (RecordingBackend) backend;
	}

	private Map<String, String> sent() throws Exception {
		// Blocks until the backend has seen a request, then returns that request's form.
		waitFor(() -> backend().last != null);
		return backend().last;
	}

	private void payByCard(Activity payment, String cardNo, String pin) {
		type(payment, "card_no", cardNo);
		type(payment, "card_pwd", pin);
		click(payment, "start_pay");
	}

	private void waitForPayError() throws Exception {
		// The toast text must equal the SDK's English pay error string exactly.
		waitFor(() -> "Payment failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the payment page of the last order, with the host's result preset to "Return back". */
	private void waitForPage(Activity payment) throws Exception {
		waitFor(() -> view(payment, "mycard_web") != null);
		// The page must load the URL built from the last order id.
		assertEquals(base() + "/pay/page?orderId=" + backend().lastOrder, shadowOf((android.webkit.WebView) view(payment, "mycard_web")).getLastLoadedUrl());
		Intent preset = shadowOf(payment).getResultIntent();
		// The result intent already carries that order id while the page is showing, and the
		// activity stays open.
		assertEquals(backend().lastOrder, preset.getIntExtra("orderId", 0));
		assertFalse(payment.isFinishing());
	}

	private static String base() {
		return "http://127.0.0.1:8686";
	}

	/** Opens the drop-down of a choice and picks its item. */
	private static void choose(Activity payment, String choice, int item) {
		click(payment, choice);
		// The drop-down opens as a popup window, and the latest popup is the one just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) popup.getContentView()).performItemClick(null, item, item);
	}

	private static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	@Test
	public void molCardSendsCardAndPinAndShowsTheRefusal() throws Exception {
		// In these tests, payInfo(0) leaves the amount to be chosen on screen, while a positive
		// value fixes it.
		PaymentActivity payment = openPayment(payInfo(10));
		pick(payment, "MOL");
		payByCard(payment, "1234567890", "9876");
		waitForPayError();
		assertEquals("1234567890", sent().get("serialNo"));
		assertEquals("9876", sent().get("pinNo"));
		// The order carries the picked method's sub pay gate id, here 2.
		assertEquals("2", sent().get("subPayGateId"));
	}

	@Test
	public void molWalletWithNoFixedAmountSendsTheChosenAmount() throws Exception {
		PaymentActivity payment = openPayment(payInfo(0));
		pick(payment, "MOL");
		click(payment, "wallet");
		assertEquals("MOL Wallet", text(payment, "title"));
		// Item 2 of the amount list must be sent as amount 300.
		choose(payment, "amount_choice", 2);
		click(payment, "pay");
		waitForPage(payment);
		assertEquals("300", sent().get("amount"));
		assertEquals("3", sent().get("subPayGateId"));
		assertEquals(3, shadowOf(payment).getResultIntent().getIntExtra("code", 0));
	}

	@Test
	public void molWalletWithAFixedAmountGoesStraightToThePage() throws Exception {
		// With a fixed amount of 100, the amount choice is skipped and the order goes out at once.
		PaymentActivity payment = openPayment(payInfo(100));
		pick(payment, "MOL");
		click(payment, "wallet");
		waitForPage(payment);
		assertEquals("100", sent().get("amount"));
		assertEquals("3", sent().get("subPayGateId"));
	}

	@Test
	public void myCardCardNeedsBothFieldsThenSendsThem() throws Exception {
		PaymentActivity payment = openPayment(payInfo(150));
		pick(payment, "MyCard");
		payByCard(payment, "", "1111");
		payByCard(payment, "MC-001", "");
		// Neither incomplete attempt may send a request. The short sleep gives a stray request
		// time to arrive before last is checked for null.
		Thread.sleep(200);
		assertNull(backend().last);
		payByCard(payment, "MC-001", "1111");
		assertEquals("MC-001", sent().get("serialNo"));
		assertEquals("1111", sent().get("pinNo"));
		// The card screen sends the amount as float text, "150.0", while the wallet screens send
		// "150".
		assertEquals("150.0", sent().get("amount"));
	}

	@Test
	public void myCardMemberWalletOrdersWithAChosenOrAFixedAmount() throws Exception {
		PaymentActivity payment = openPayment(payInfo(0));
		pick(payment, "MyCard");
		click(payment, "wallet");
		assertEquals("MyCard Member", text(payment, "title"));
		click(payment, "pay");
		waitForPage(payment);
		assertEquals("5", sent().get("subPayGateId"));

		// A second activity with a fixed amount of 150 skips the choice, and last now holds its
		// order.
		PaymentActivity fixed = openPayment(payInfo(150));
		pick(fixed, "MyCard");
		click(fixed, "wallet");
		waitForPage(fixed);
		assertEquals("150", sent().get("amount"));
	}

	@Test
	public void myCardBillingOrdersTheChosenProductOfTheChosenFactory() throws Exception {
		PaymentActivity payment = openPayment(payInfo(0));
		pick(payment, "MyCard");
		click(payment, "billing");
		// Factories and products load from the backend, so the labels are waited for. The first
		// factory's first product shows as 150 Gold.
		waitFor(() -> "150 Gold".equals(text(payment, "tv_amount")));
		assertEquals("Demo Telecom", text(payment, "tv_card"));
		// Picking the second factory reloads its products, whose first is 200 Gold. Its second
		// product, 500 Gold, is then ordered as F002-500.
		choose(payment, "card_choice", 1);
		assertEquals("Demo Mobile", text(payment, "tv_card"));
		waitFor(() -> "200 Gold".equals(text(payment, "tv_amount")));
		choose(payment, "amount_choice", 1);
		assertEquals("500 Gold", text(payment, "tv_amount"));
		click(payment, "pay");
		waitForPage(payment);
		assertEquals("F002-500", sent().get("serviceId"));
		assertEquals("500", sent().get("amount"));
		assertEquals("6", sent().get("subPayGateId"));
	}

	@Test
	public void trueMoneyCardSendsCardAndPin() throws Exception {
		PaymentActivity payment = openPayment(payInfo(90));
		pick(payment, "True Money");
		payByCard(payment, "TM-77", "4242");
		waitForPayError();
		assertEquals("TM-77", sent().get("serialNo"));
		assertEquals("4242", sent().get("pinNo"));
	}

	@Test
	public void zestSendsThePinAlone() throws Exception {
		PaymentActivity payment = openPayment(payInfo(5));
		pick(payment, "Zest");
		// The Zest screen hides the card number field, so no serialNo is sent.
		assertFalse(view(payment, "card_no").isShown());
		type(payment, "card_pwd", "ZEST-PIN");
		click(payment, "start_pay");
		waitForPayError();
		assertEquals("ZEST-PIN", sent().get("pinNo"));
		assertNull(sent().get("serialNo"));
	}

	@Test
	public void rixtyOrdersTheChosenAmount() throws Exception {
		PaymentActivity payment = openPayment(payInfo(0));
		pick(payment, "Rixty");
		choose(payment, "amount_choice", 1);
		// The label shows the float amount and unit as "1000.0Gold", while the order sends "1000".
		assertEquals("1000.0Gold", text(payment, "tv_amount"));
		click(payment, "pay");
		waitFor(() -> view(payment, "mycard_web") != null);
		Intent result = shadowOf(payment).getResultIntent();
		// The preset result carries code 100000, the new order id and the extraInfo game-order-7.
		assertEquals(100000, result.getIntExtra("code", 0));
		assertEquals(backend().lastOrder, result.getIntExtra("orderId", 0));
		assertEquals("game-order-7", result.getStringExtra("extraInfo"));
		assertEquals("1000", sent().get("amount"));
	}

	@Test
	public void paidCardPaymentsFinishWithTheServersResult() throws Exception {
		// With paid set, each card method must finish with RESULT_OK and the answer's code,
		// message, order id and extraInfo.
		backend().paid = true;
		for (String method : new String[] { "MOL", "MyCard", "True Money", "Zest" }) {
			// Clears the form left by the previous method before the next run.
			backend().last = null;
			PaymentActivity payment = openPayment(payInfo(10));
			pick(payment, method);
			payByCard(payment, "CARD-1", "PIN-1");
			waitFinished(payment);
			assertEquals(method, Activity.RESULT_OK, shadowOf(payment).getResultCode());
			Bundle result = shadowOf(payment).getResultIntent().getExtras();
			assertEquals(method, 100000, result.getInt("code"));
			assertEquals(method, "paid", result.getString("msg"));
			// The order id is compared as text, so the type it is stored under in the extras does
			// not matter.
			assertEquals(method, String.valueOf(backend().lastOrder), String.valueOf(result.get("orderId")));
			assertEquals(method, "game-order-7", result.getString("extraInfo"));
		}
	}

	@Test
	public void paidCardPaymentsOpenThePageWhenAUrlComesBack() throws Exception {
		backend().paid = true;
		// With withPage also set, the paid answer includes a URL. MyCard and True Money must then
		// show the page and stay open instead of finishing.
		backend().withPage = true;
		for (String method : new String[] { "MyCard", "True Money" }) {
			PaymentActivity payment = openPayment(payInfo(10));
			pick(payment, method);
			payByCard(payment, "CARD-2", "PIN-2");
			waitFor(() -> view(payment, "mycard_web") != null);
			assertEquals(base() + "/pay/page?orderId=" + backend().lastOrder,
					shadowOf((android.webkit.WebView) view(payment, "mycard_web")).getLastLoadedUrl());
			assertFalse(payment.isFinishing());
		}
	}
}
