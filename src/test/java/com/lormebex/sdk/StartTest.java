/*
 * Checks that GumpSDK.start with no stored account launches ContainerActivity for a result,
 * showing the guest and Facebook buttons of the sign-in choice.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class StartTest extends SdkTestCase {

	@Test
	public void startOpensTheSignInChoice() throws Exception {
		GumpSDK.start(host);
		IntentForResult started = nextStarted(host);
		// The host matches this request code when the sign-in result comes back.
		assertEquals(GumpSDK.LOGIN_REQUEST_CODE, started.requestCode);
		assertEquals(ContainerActivity.class.getName(), started.intent.getComponent().getClassName());
		ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, started.intent).setup().get();
		assertTrue(view(container, "quick").isShown());
		assertTrue(view(container, "fb_login").isShown());
	}
}
