/*
 * Checks the start flow. With the stored exchange time reset to 0, GumpSDK.start first opens
 * ExchangeWindow. Tapping its picture opens a download link that carries the app and the device
 * id, then closes the window. Closing a second window leads on to ContainerActivity, and a second
 * start goes straight there.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lormebex.sdk.util.AccountUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ExchangeTest extends SdkTestCase {

	@Test
	public void startShowsThePromotionOnceADayThenSignIn() throws Exception {
		// Setting the stored exchange time to 0 makes the promotion due.
		GumpPreference.getInstance(host).setExchangeTime(0);
		GumpSDK.start(host);
		// start opens the window after some delay, so the test waits for the started intent.
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent shown = shadowOf(host).getNextStartedActivity();
		assertEquals(ExchangeWindow.class.getName(), shown.getComponent().getClassName());

		ExchangeWindow window = Robolectric.buildActivity(ExchangeWindow.class, shown).setup().get();
		ImageView picture = (ImageView) view(window, "web");
		// The loaded picture must be a bitmap 120 pixels wide.
		assertEquals(120, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		click(window, "web");
		Intent download = shadowOf(window).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:8686/download?app=demo-game&deviceId=" + AccountUtils.getDeviceId(host),
				download.getDataString());
		assertTrue(window.isFinishing());

		ActivityController<ExchangeWindow> second = Robolectric.buildActivity(ExchangeWindow.class, shown).setup();
		click(second.get(), "close");
		assertTrue(second.get().isFinishing());
		second.destroy();
		// Once the second window is closed and destroyed, the host's next started activity must be
		// ContainerActivity.
		assertEquals(ContainerActivity.class.getName(), nextStarted(host).intent.getComponent().getClassName());

		// The promotion has already been shown, so this start must skip it.
		GumpSDK.start(host);
		assertEquals(ContainerActivity.class.getName(), nextStarted(host).intent.getComponent().getClassName());
	}
}
