import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

public class SharingTest extends PluginTest {
	/**
	 * Positional arguments: the auth, tweet and image callbacks, each followed by its error
	 * callback, then the consumer key and secret. Replies go to the object Game set by INIT.
	 */
	static final String TWITTER = "initTwitterPlugin OnAuth OnAuthError OnTweet OnTweetError OnImg OnImgError key secret";

	void twitter() throws Exception {
		host.line(INIT);
		host.line(TWITTER);
	}

	@Test
	public void tweetsNeedTheAuthorization() throws Exception {
		twitter();
		host.line("twitterUpdateStatus hello");
		assertEquals("Game.OnTweetError(Twitter not authorized)", last());
		host.line("twitterUpdateStatusWithImage hello example/screenshot.png");
		assertEquals("Game.OnImgError(Twitter not authorized)", last());
	}

	@Test
	public void authorizedUserTweetsTextAndImageOffTheUiThread() throws Exception {
		List<String> onUiThread = new ArrayList<String>();
		ProxySelector before = ProxySelector.getDefault();
		// Records the OAuth token paths and 1.1 API paths that are requested from the main looper,
		// and answers every request with no proxy so connections still go direct.
		ProxySelector.setDefault(new ProxySelector() { // asked on the thread that opens each connection
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread() && String.valueOf(uri.getPath()).matches("/oauth/\\w+_token|/1\\.1/.*")) onUiThread.add(uri.getPath());
				return List.of(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			twitter();
			host.line("twitterAuth");
			assertEquals("Game.OnAuth(auth success)", last());
			host.line("twitterUpdateStatus 'クロスサモナーで遊んでいます'");
			assertEquals("Game.OnTweet(クロスサモナーで遊んでいます)", last());
			host.line("twitterUpdateStatusWithImage 'スクショ' example/screenshot.png");
			assertEquals("Game.OnImg(スクショ)", last());
		} finally {
			// The default selector is shared by the whole JVM, so it is put back even when an
			// assertion fails.
			ProxySelector.setDefault(before);
		}
		// The list must stay empty: no OAuth or API request may have run on the main thread.
		assertEquals(List.of(), onUiThread);
		List<String> statuses = UnityHost.server.statuses;
		// The server records the image tweet as its text plus the media size, which must equal the
		// file's length in bytes.
		assertEquals("スクショ +media(" + new File("example/screenshot.png").length() + " bytes)", statuses.get(statuses.size() - 1));
		assertEquals("クロスサモナーで遊んでいます", statuses.get(statuses.size() - 2));
	}

	@Test
	public void authorizationPageLeavingForAnotherSiteFails() throws Exception {
		twitter();
		host.line("twitterAuth");
		WebView web = UnityHost.find((ViewGroup) activity.getWindow().getDecorView());
		// A page starting on another host must fail the authorization and open that URL outside
		// the app.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/help", null);
		assertEquals("Game.OnAuthError(auth failed)", last());
		assertEquals("https://elsewhere.example/help", started().getDataString());
	}

	void line() throws Exception {
		host.line(INIT);
		host.line("initLINEPlugin OnLine OnLineError");
	}

	@Test
	public void textGoesToLineOrTheStoreWhenLineIsMissing() throws Exception {
		line();
		host.line("sendLINE linepaste:///?text=hello%20LINE");
		assertEquals("line://msg/text/hello%20LINE", started().getDataString());
		assertEquals("market://details?id=jp.naver.line.android", started().getDataString());
		PackageInfo lineApp = new PackageInfo();
		lineApp.packageName = "jp.naver.line.android";
		shadowOf(activity.getPackageManager()).installPackage(lineApp);
		host.line("sendLINE linepaste:///?text=hello");
		assertEquals("line://msg/text/hello", started().getDataString());
		// With LINE installed no store page follows, and the success callback carries the whole
		// linepaste URL.
		assertEquals(null, started());
		assertEquals("Game.OnLine(linepaste:///?text=hello)", last());
		host.line("sendLINE linepaste:///?text=50%25%20off%3F%20%23game");
		assertEquals("/text/50% off? #game", started().getData().getPath());
	}

	@Test
	public void imageIsWrittenAndOpenedInLine() throws Exception {
		line();
		host.line("!install jp.naver.line.android");
		byte[] png = Files.readAllBytes(new File("example/screenshot.png").toPath());
		// The base64 text is URL-encoded as well, since a + in a query would otherwise decode to a
		// space.
		activity.sendLINE("linepaste:///?image=" + URLEncoder.encode(Base64.getEncoder().encodeToString(png), "UTF-8"));
		File written = new File(activity.getFilesDir(), "line_temp.png");
		assertArrayEquals(png, Files.readAllBytes(written.toPath()));
		Intent open = started();
		assertEquals("line://msg/image/" + written.getPath(), open.getDataString());
	}

	@Test
	public void unknownImageTypeOrTwoParametersAreErrors() throws Exception {
		line();
		host.line("!install jp.naver.line.android");
		// Text that decodes from base64 but is no known image type must give the error callback.
		activity.sendLINE("linepaste:///?image=" + Base64.getEncoder().encodeToString("plain text".getBytes()));
		assertEquals("Game.OnLineError(line sendmessage error)", last());
		host.line("sendLINE linepaste:///?text=a&text=b");
		// Two text parameters must give a second error: the first error now sits just before the
		// end and the new one is last.
		assertEquals(unity().size() - 2, unity().indexOf("Game.OnLineError(line sendmessage error)"));
		assertEquals("Game.OnLineError(line sendmessage error)", last());
	}
}
