package com.lormebex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.concurrent.Callable;

/** A game's activity (the host) under Robolectric, with a fresh SDK state. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	protected Activity host;

	@Before
	public void setUpHost() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
		GumpPreference.getInstance(host).clear2();
		GumpSDK.init("1001", "app-key", "app-secret");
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

	protected static View view(Activity activity, String id) {
		return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}
}
