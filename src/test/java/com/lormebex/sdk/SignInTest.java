/*
 * Runs each sign-in path of GumpSDK against the in-process Backend that SdkTestCase starts, by
 * clicking through the ContainerActivity the host launches. The helpers build on one another:
 * storeAccount seeds GumpPreference the way an earlier sign-in would, loginScreen and signUp drive
 * the email forms, bindGuest registers this device as a guest before opening the bind screen, and
 * signedIn checks the Intent the container finishes with. Answers from the server arrive through
 * background tasks, so checks on them go through waitFor or waitFinished. Checks made right after
 * a call, as in the logout and boundMail tests, rely on that call acting at once.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.lormebex.sdk.util.AccountUtils;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class SignInTest extends SdkTestCase {

	/** Waits for the sign-in screen to finish and checks what the host receives. */
	private static Intent signedIn(Activity container, int accountType) throws Exception {
		// The result is read only after the container finishes, because the sign-in request runs
		// off the main thread and the result is set when it returns.
		waitFinished(container);
		assertEquals(Activity.RESULT_OK, shadowOf(container).getResultCode());
		Intent result = shadowOf(container).getResultIntent();
		// Only an id above 1000 and a 32-character session key are required, so the check holds
		// for whatever account the backend issues.
		assertTrue(result.getIntExtra("userId", 0) > 1000);
		assertEquals(32, result.getStringExtra("sessionKey").length());
		assertEquals(accountType, result.getIntExtra("accountType", 0));
		return result;
	}

	private void storeAccount(int loginType, String name, String password) {
		// These three values let a later GumpSDK.start try the stored account itself instead of
		// showing the choice screen.
		GumpPreference.getInstance(host).setLoginType(loginType);
		GumpPreference.getInstance(host).setQuickUname(name);
		GumpPreference.getInstance(host).setQuickPwd(password);
	}

	/** A new player starts and takes the email login. */
	private ContainerActivity loginScreen() throws Exception {
		// This relies on setUpHost having cleared GumpPreference, so start shows the choice screen
		// that has the gump_login button.
		GumpSDK.start(host);
		ContainerActivity container = startedContainer();
		click(container, "gump_login");
		return container;
	}

	/** Opens the sign-up form from the login screen and sends it. */
	private static void signUp(ContainerActivity container, String email, String password) {
		// Only the clicks happen here; callers wait for the outcome themselves.
		click(container, "sign_up");
		type(container, "username", email);
		type(container, "pwd", password);
		click(container, "signup");
	}

	/** A guest calls GumpSDK.boundMail and sends the bind form. */
	private ContainerActivity bindGuest(String email, String password) throws Exception {
		// boundMail opens only for a guest, so a real guest account for this device is registered
		// and stored first.
		storeAccount(GumpPreference.ACCOUNT_TYPE_QUICK_REG, AccountUtils.getDeviceId(host), guestPassword());
		GumpSDK.boundMail(host);
		IntentForResult started = nextStarted(host);
		assertEquals(GumpSDK.BOUND_REQUEST_CODE, started.requestCode);
		ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, started.intent).setup().get();
		type(container, "username", email);
		type(container, "pwd", password);
		click(container, "bind");
		return container;
	}

	private static void waitForLoginScreen(ContainerActivity container) throws Exception {
		// view returns null until the login layout is in the container, so a null result means
		// keep waiting rather than fail.
		waitFor(() -> view(container, "login") != null && view(container, "login").isShown());
	}

	private String guestPassword() {
		// Registers this device directly with quick_reg and returns the password the backend made
		// for it, as a stored guest would hold.
		return post("/v1/user/quick_reg.do", "deviceId", AccountUtils.getDeviceId(host)).getObject("data").getString("password");
	}

	@Test
	public void guestButtonRegistersTheDeviceAndSignsIn() throws Exception {
		GumpSDK.start(host);
		ContainerActivity container = startedContainer();
		click(container, "quick");
		signedIn(container, GumpPreference.ACCOUNT_TYPE_QUICK_REG);
		assertEquals(GumpPreference.ACCOUNT_TYPE_QUICK_REG, GumpPreference.getInstance(host).getLoginType());
		// For a guest, the stored user name is the device id and not an email.
		assertEquals(AccountUtils.getDeviceId(host), GumpPreference.getInstance(host).getQuickUname());
	}

	@Test
	public void emailLogin() throws Exception {
		post("/v1/user/reg.do", "email", "ann@example.com", "passwd", "secret1");
		ContainerActivity container = loginScreen();
		type(container, "username", "ann@example.com");
		type(container, "password", "secret1");
		click(container, "login");
		Intent result = signedIn(container, GumpPreference.ACCOUNT_TYPE_REG);
		// The static GumpSDK.userId must match the id handed to the host.
		assertEquals(result.getIntExtra("userId", 0), GumpSDK.userId);
		assertEquals("ann@example.com", GumpPreference.getInstance(host).getQuickUname());
	}

	@Test
	public void signUpRegistersAndSignsIn() throws Exception {
		ContainerActivity container = loginScreen();
		signUp(container, "bob@example.com", "secret2");
		signedIn(container, GumpPreference.ACCOUNT_TYPE_REG);
		// Logging in directly shows the sign-up reached the backend; 100000 is the code
		// ResponseParser.parseUser takes as success.
		assertEquals(100000, post("/v1/user/login.do", "email", "bob@example.com", "passwd", "secret2", "platformId", "1").getInt("code"));
	}

	@Test
	public void facebookButtonSignsInWithTheSessionToken() throws Exception {
		GumpSDK.start(host);
		ContainerActivity container = startedContainer();
		// The LoginButton under stubs opens the active Session at once with a random "fb-" token,
		// so no Facebook service is reached.
		click(container, "fb_login");
		signedIn(container, GumpPreference.ACCOUNT_TYPE_FB);
		// Opening PaymentActivity afterwards shows that a Facebook sign-in leaves the SDK in a
		// state that pay accepts.
		GumpSDK.pay(host, payInfo(10));
		IntentForResult started = nextStarted(host);
		assertEquals(GumpSDK.PAY_REQUEST_CODE, started.requestCode);
		assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
	}

	@Test
	public void laterStartSignsAnEmailAccountInWithNoScreen() throws Exception {
		post("/v1/user/reg.do", "email", "cid@example.com", "passwd", "secret3");
		// The account is registered before it is stored, so these credentials are valid and no
		// screen is needed; a null "quick" view shows the choice was never inflated.
		storeAccount(GumpPreference.ACCOUNT_TYPE_REG, "cid@example.com", "secret3");
		GumpSDK.start(host);
		ContainerActivity container = startedContainer();
		signedIn(container, GumpPreference.ACCOUNT_TYPE_REG);
		assertNull(view(container, "quick"));
	}

	@Test
	public void laterStartSignsAGuestInAndOffersTheBindScreen() throws Exception {
		storeAccount(GumpPreference.ACCOUNT_TYPE_QUICK_REG, AccountUtils.getDeviceId(host), guestPassword());
		GumpSDK.start(host);
		ContainerActivity container = startedContainer();
		// A guest gets RESULT_OK right away, yet the container stays open to offer binding an
		// email.
		waitFor(() -> view(container, "bind") != null && view(container, "bind").isShown());
		assertEquals(Activity.RESULT_OK, shadowOf(container).getResultCode());
		assertFalse(container.isFinishing());
	}

	@Test
	public void laterStartWithRefusedCredentialsOrNoAnswerShowsTheLoginScreen() throws Exception {
		// This account was never registered, so the backend refuses it; then the backend is
		// stopped so the second start gets no answer at all.
		storeAccount(GumpPreference.ACCOUNT_TYPE_REG, "gone@example.com", "secret4");
		GumpSDK.start(host);
		ContainerActivity container = startedContainer();
		waitForLoginScreen(container);
		assertFalse(container.isFinishing());
		backend.stop();
		GumpSDK.start(host);
		ContainerActivity unanswered = startedContainer();
		waitForLoginScreen(unanswered);
	}

	@Test
	public void bindWithNoNetworkSaysSo() throws Exception {
		// With no active network the SDK reports net_error without sending the bind, and the
		// screen stays open.
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ContainerActivity container = bindGuest("hal@example.com", "secret9");
		waitFor(() -> string("net_error").equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(container.isFinishing());
	}

	@Test
	public void loginReplyThatIsNoJsonAfterSignUpOrBindShowsTheLoginScreen() throws Exception {
		// The default backend is stopped first, because the replacement has to listen on the same
		// port 8686 that the SDK sends to.
		backend.stop();
		final boolean[] loginAsked = new boolean[1];
		backend = new Backend() {
			@Override
			protected String route(String path, Map<String, String> p) {
				if (path.equals("/v1/user/login.do")) {
					loginAsked[0] = true;
					// "busy" is not JSON, so JsonResult.parse gives null and the login is treated
					// as refused.
					return "busy";
				}
				return super.route(path, p);
			}
		};
		backend.start(8686);
		ContainerActivity container = loginScreen();
		signUp(container, "ivy@example.com", "secret9");
		// Waiting for the login request first matters, since the check on the login screen alone
		// could pass before the SDK had tried to log in.
		waitFor(() -> loginAsked[0]);
		waitForLoginScreen(container);
		assertFalse(container.isFinishing());
		// Reset so the next wait sees the login request made by the bind, not the one left over
		// from sign-up.
		loginAsked[0] = false;
		ContainerActivity bind = bindGuest("jay@example.com", "secret9");
		waitFor(() -> loginAsked[0]);
		waitForLoginScreen(bind);
		assertFalse(bind.isFinishing());
	}

	@Test
	public void boundMailTurnsTheGuestIntoAnEmailAccount() throws Exception {
		ContainerActivity container = bindGuest("dee@example.com", "secret5");
		signedIn(container, GumpPreference.ACCOUNT_TYPE_REG);
		assertEquals(GumpPreference.ACCOUNT_TYPE_REG, GumpPreference.getInstance(host).getLoginType());
		assertEquals("dee@example.com", GumpPreference.getInstance(host).getQuickUname());
	}

	@Test
	public void boundMailRefusesAnAccountThatIsNoGuest() throws Exception {
		storeAccount(GumpPreference.ACCOUNT_TYPE_REG, "eve@example.com", "secret6");
		GumpSDK.boundMail(host);
		// No wait is needed: boundMail refuses at once, starting nothing and logging a warning
		// under the GumpSDK tag.
		assertNull(shadowOf(host).getNextStartedActivityForResult());
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("GumpSDK").get(0).type);
	}

	@Test
	public void logoutClearsTheAccountAndShowsTheSignInScreen() throws Exception {
		storeAccount(GumpPreference.ACCOUNT_TYPE_REG, "fay@example.com", "secret7");
		final boolean[] called = new boolean[1];
		GumpSDK.logout(host, () -> called[0] = true);
		// The callback is checked right after logout returns, so it has to be called
		// synchronously; the login type becomes -1 and the stored password "".
		assertTrue(called[0]);
		assertEquals(-1, GumpPreference.getInstance(host).getLoginType());
		assertEquals("", GumpPreference.getInstance(host).getQuickPwd());
		ContainerActivity container = startedContainer();
		assertTrue(view(container, "quick").isShown());
	}

	@Test
	public void loginFormChecksItsFieldsBeforeSending() throws Exception {
		ContainerActivity container = loginScreen();
		// Each row gives a user name, a password and the name of the string the toast must show;
		// "ab" fails the user name check before the email format is checked.
		String[][] cases = { { "ab", "secret1", "illegal_uname_tip" }, { "not-an-email", "secret1", "invalid_email" },
				{ "ann@example.com", "short", "illegal_pwd_tip" }, { "ann@example.com", "a-password-over-twenty", "illegal_pwd_tip" } };
		for (String[] c : cases) {
			type(container, "username", c[0]);
			type(container, "password", c[1]);
			click(container, "login");
			// The first argument is only the failure message; the toast text is compared with the
			// string resource of that name.
			assertEquals(c[2], ShadowToast.getTextOfLatestToast(), string(c[2]));
		}
		assertFalse(container.isFinishing());
	}

	@Test
	public void serverRefusalsAreShown() throws Exception {
		post("/v1/user/reg.do", "email", "gil@example.com", "passwd", "secret8");
		ContainerActivity container = loginScreen();
		type(container, "username", "gil@example.com");
		type(container, "password", "wrong-one");
		click(container, "login");
		waitFor(() -> string("illegal_pwd_invalid").equals(ShadowToast.getTextOfLatestToast()));
		// The wrong password is still typed, so only the user name changes and the backend now
		// reports an unknown user.
		type(container, "username", "nobody@example.com");
		click(container, "login");
		waitFor(() -> string("illegal_user_not_exist").equals(ShadowToast.getTextOfLatestToast()));
		// Signing up again with the email registered above must be refused as an existing user.
		signUp(container, "gil@example.com", "secret8");
		waitFor(() -> string("illegal_user_exist").equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(container.isFinishing());
	}

	private String string(String name) {
		// Looks the string up by name in the host's package, as ResourceUtil.getString does.
		return host.getString(host.getResources().getIdentifier(name, "string", host.getPackageName()));
	}
}
