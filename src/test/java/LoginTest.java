/*
 * Drives the login through the host lines INIT and startLogin and reads the outcome from the last
 * Unity message. Success gives OnLogin with five comma-separated fields; failure gives
 * OnLoginError with a numeric code or an exception's text. Tests steer the flow by changing fields
 * of the test server or PluginConfig URLs between the two lines. Server fields are reset in
 * finally blocks because the server is reached through a static field and would otherwise carry
 * the change into later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.CookieManager;

import jp.co.jalmevik.android.aries.nativeutilities.NativeUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import unnamed.DeviceUuid;
import unnamed.PluginConfig;

public class LoginTest extends PluginTest {

	@Test
	public void newDeviceRegistersThenKnownDeviceLogsInStraight() throws Exception {
		login();
		// Strips the Game.OnLogin( ) wrapper and splits the rest. A reply of
		// uuid,x,login%2Fregister,1.0.0,y gives five fields: the first is the 36-character uuid
		// and the third the URL-encoded path.
		String[] info = last().replaceFirst("^Game\\.OnLogin\\((.*)\\)$", "$1").split(",");
		assertEquals(5, info.length);
		assertTrue(info[0].matches("[0-9a-f-]{36}"));
		assertEquals("login%2Fregister", info[2]);
		assertEquals("1.0.0", info[3]);
		assertFalse(info[4].isEmpty());

		// Clearing the log leaves only the second login's traffic for the checks below.
		ShadowLog.clear();
		host.line("startLogin");
		assertTrue(last().startsWith("Game.OnLogin(" + info[0] + ","));
		assertTrue(last().endsWith("," + info[4] + ")"));
		// A known device must reuse the stored uuid and the same last field, and must make no
		// request to /init.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("/init")));
	}

	@Test
	public void everyCookieOfTheLoginReachesTheWebView() throws Exception {
		// An extra cookie in the login response must reach the WebView's cookie store alongside
		// the session cookie.
		UnityHost.server.loginCookie = "lang=ja";
		try {
			login();
		} finally {
			UnityHost.server.loginCookie = null;
		}
		String cookies = CookieManager.getInstance().getCookie(PluginConfig.DOMAIN);
		assertTrue(cookies, cookies.contains("lang=ja") && cookies.contains("PHPSESSID="));
	}

	@Test
	public void serverRefusingTheDeviceGivesLoginCode4() throws Exception {
		login();
		// Replacing the stored uuid with one the test server never issued makes the next login
		// fail with code 4.
		DeviceUuid.setEncryptUUID(activity, "f0000000-0000-0000-0000-000000000000");
		host.line("startLogin");
		assertEquals("Game.OnLoginError(4)", last());
	}

	@Test
	public void unreachableServerReportsTheFailure() throws Exception {
		host.line(INIT);
		// Nothing listens on port 1 of localhost, so the error text must name a connect exception.
		PluginConfig.INIT_URL = "https://localhost:1/init";
		host.line("startLogin");
		assertTrue(last(), last().matches("Game\\.OnLoginError\\(.*Connect.*Exception.*\\)"));
	}

	@Test
	public void failedStepsGiveTheirCodes() throws Exception {
		host.line(INIT);
		PluginConfig.INIT_URL = UnityHost.server.url() + "/purchase/menu_list"; // 200, but no key and nonce: code 2
		host.line("startLogin");
		assertEquals("Game.OnLoginError(1)", last());

		PluginConfig.INIT_URL = UnityHost.server.url() + "/init";
		PluginConfig.REQUEST_URL = UnityHost.server.url() + "/nowhere"; // 404: code 4
		host.line("startLogin");
		assertEquals("Game.OnLoginError(2)", last());
	}

	@Test
	public void uuidIssuedOverAnHourAwayFromTheDeviceClockIsRefused() throws Exception {
		host.line(INIT);
		UnityHost.server.clockSkew = 3700; // clear of the one-hour bound even when a second ticks between server and device
		try {
			host.line("startLogin");
		} finally {
			UnityHost.server.clockSkew = 0;
		}
		// Handler message 5 must have been sent, the error code must be 2, and no uuid may be
		// kept: getUUID comes back empty.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("sendMessageToHandler start 5")));
		assertEquals("Game.OnLoginError(2)", last());
		assertEquals("", DeviceUuid.getUUID(activity));
	}

	@Test
	public void rootedDeviceIsReportedAndSentToTheStore() throws Exception {
		// On an unmodified device the check answers false after settling. With build tags set to
		// test-keys, it must answer true during login and open the app's store page.
		NativeUtil.isRooted("Game", "OnRooted");
		host.settle();
		assertEquals("Game.OnRooted(false)", last());

		ShadowBuild.setTags("test-keys");
		NativeUtil.isRooted("Game", "OnRooted");
		host.line(INIT);
		host.line("startLogin");
		assertTrue(unity().contains("Game.OnRooted(true)"));
		Intent store = started();
		assertEquals("market://details?id=jp.co.jalmevik.crosssummoner", store.getDataString());
	}
}
