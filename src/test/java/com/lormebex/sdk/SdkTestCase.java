package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormebex.sdk.json.JsonResult;
import com.lormebex.sdk.net.http.RequestBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.concurrent.Callable;

import backend.Backend;

/**
 * A game's activity (the host) under Robolectric, a fresh SDK state, and the backend stand-in on the
 * port that the SDK's "api_server" setting names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	protected Activity host;
	protected Backend backend;

	/** The backend that the tests of a class run against. */
	protected Backend createBackend() {
		return new Backend();
	}

	@Before
	public void setUpHost() throws Exception {
		backend = createBackend();
		backend.start(8686);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
		GumpPreference.getInstance(host).clear();
		// the promotion was shown today, so start goes straight to sign-in
		GumpPreference.getInstance(host).setExchangeTime(System.currentTimeMillis());
		GumpSDK.init("1001", "app-key", "app-secret");
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Runs the main looper until the condition holds, as background tasks finish. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Waits for the next activity that the given activity starts for a result. */
	protected static IntentForResult nextStarted(final Activity activity) throws Exception {
		final IntentForResult[] started = new IntentForResult[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		return started[0];
	}

	/** Builds the ContainerActivity that the host started last. */
	protected ContainerActivity startedContainer() throws Exception {
		return Robolectric.buildActivity(ContainerActivity.class, nextStarted(host).intent).setup().get();
	}

	protected static View view(Activity activity, String id) {
		return view(activity, activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	protected static View view(Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(id);
	}

	protected static void type(Activity activity, String id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	protected static void click(Activity activity, String id) {
		view(activity, id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFinished(final Activity activity) throws Exception {
		waitFor(() -> activity.isFinishing());
	}

	protected static Bundle payInfo(float amount) {
		Bundle payInfo = new Bundle();
		payInfo.putFloat("amount", amount);
		payInfo.putString("product", "gold");
		payInfo.putString("extraInfo", "game-order-7");
		payInfo.putString("serverId", "s1");
		payInfo.putString("roleId", "hero");
		return payInfo;
	}

	/** A signed-in email player calls GumpSDK.pay; returns the payment screen once its list shows. */
	protected PaymentActivity openPayment(Bundle payInfo) throws Exception {
		GumpPreference.getInstance(host).setLoginType(GumpPreference.ACCOUNT_TYPE_REG);
		GumpSDK.userId = 1001;
		GumpSDK.pay(host, payInfo);
		IntentForResult started = nextStarted(host);
		assertEquals(GumpSDK.PAY_REQUEST_CODE, started.requestCode);
		PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup().get();
		waitFor(() -> paymentList(payment).getAdapter() != null);
		return payment;
	}

	protected static ListView paymentList(Activity payment) {
		return (ListView) payment.findViewById(android.R.id.list);
	}

	/** Picks a payment method from the list by its name. */
	protected static void pick(Activity payment, String name) {
		ListView list = paymentList(payment);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i).toString())) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no payment method " + name);
	}

	/** Posts a form to the backend as the SDK does, for accounts that a test needs beforehand. */
	protected JsonResult post(String path, String... params) {
		RequestBuilder request = RequestBuilder.with(host).path(path);
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return (JsonResult) request.execute().getData();
	}
}
