/*
 * The web login's jobs through FirebaseGoogleLogin as the host creates it, with the WebView's own
 * WebViewClient playing the page's navigations: token delivery, cancellation, navigation rules,
 * the offline page and the game sign-in failure report.
 */
package com.evrivel.ue4;

import static com.evrivel.ue4.HostExample.handler;
import static com.evrivel.ue4.HostExample.idle;
import static com.evrivel.ue4.HostExample.loginLayout;
import static com.evrivel.ue4.HostExample.received;
import static com.evrivel.ue4.HostExample.request;
import static com.evrivel.ue4.HostExample.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test starts from a fresh activity with one login already launched, then drives page events
 * by calling the WebView's client directly and checks two things: the shared received list and the
 * latest dialog. The helpers below read the WebView again from the latest dialog rather than from
 * a saved reference. The sequence in each test is to act, run the main looper, then assert,
 * because results are posted to the main thread rather than recorded during the call.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseGoogleLoginTest {
	private Activity activity;
	private HostExample.Login login;
	private WebView web;
	private WebViewClient client;

	@Before
	public void launch() {
		// received is a static list shared by every test in this JVM, so without clearing it the
		// calls from earlier tests would show up in these assertions.
		received.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		login = new HostExample.Login(activity);
		login.launchLogin();
		// Taking the client from the shadow means the tests call the same WebViewClient that the
		// login installed, not a copy of its behaviour.
		web = (WebView) loginLayout().getChildAt(0);
		client = shadowOf(web).getWebViewClient();
	}

	/**
	 * Looks up the WebView through the latest dialog on each call, so after a relaunch it follows
	 * whatever dialog is current instead of the one captured in launch.
	 */
	private static String loadedUrl() {
		return shadowOf((WebView) loginLayout().getChildAt(0)).getLastLoadedUrl();
	}

	/**
	 * Tokens must carry this per-attempt value; the invalid-token test shows that a token built
	 * with a different nonce is not delivered.
	 */
	private static String nonce() {
		return Uri.parse(loadedUrl()).getQueryParameter("nonce");
	}

	/**
	 * A true result means the client took the navigation over and the WebView does not load it;
	 * every request built here claims to be for the main frame.
	 */
	private boolean navigate(String url) {
		return client.shouldOverrideUrlLoading(web, request(url, true));
	}

	/**
	 * The click's effect is posted, so idle must run before received is checked.
	 */
	private static void pressX() {
		loginLayout().getChildAt(1).performClick();
		idle();
	}

	@Test
	public void validTokenIsDeliveredOnceAndClosesTheDialog() {
		String token = token(nonce(), "player1", 3600);
		// The handler URL is seen twice, once as a navigation and once as a finished page, yet the
		// final list holds one entry, so a token is delivered at most once per attempt.
		assertTrue(navigate(handler(token)));
		client.onPageFinished(web, handler(token));
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// X on an already closed attempt adds nothing, neither a second token nor a cancellation.
		pressX();
		assertEquals(List.of("nativeGoogleSignInResult(true, " + token + ")"), received);
	}

	@Test
	public void xReportsCancellationOnceAndASecondLaunchIsIgnored() {
		String first = nonce();
		// A launch while one is open keeps the same nonce, so it is ignored rather than replacing
		// the attempt.
		login.launchLogin();
		assertEquals(first, nonce());
		pressX();
		pressX();
		// Two presses still give one cancellation, with an empty token after the comma.
		assertEquals(List.of("nativeGoogleSignInResult(false, )"), received);
	}

	@Test
	public void loginUrlCarriesClientIdAndEachAttemptANewNonce() {
		Uri url = Uri.parse(loadedUrl());
		// Rebuilding scheme, host and path leaves the query out, so only the endpoint is compared
		// here.
		assertEquals("https://auth.example/auth/mobile", url.getScheme() + "://" + url.getHost() + url.getPath());
		assertEquals(activity.getString(com.bmir4.blackmir4.R.string.default_web_client_id), url.getQueryParameter("client_id"));
		String first = nonce();
		// Back counts as cancelling, just as X does.
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();
		assertEquals(List.of("nativeGoogleSignInResult(false, )"), received);
		login.launchLogin();
		// Once an attempt has ended, a new launch gets a fresh nonce.
		assertNotEquals(first, nonce());
	}

	@Test
	public void invalidTokensAndOtherHandlerUrlsAreNotDelivered() {
		String nonce = nonce();
		String[] parts = token(nonce, "player1", 3600).split("\\.");
		// Each URL breaks one rule: the wrong nonce, an exp sixty seconds in the past, an empty
		// sub, only two segments, an empty signature, a payload that is not JSON, another host, or
		// the token in the query instead of the fragment.
		String[] urls = {
			handler(token("another-nonce", "player1", 3600)),
			handler(token(nonce, "player1", -60)),
			handler(token(nonce, "", 3600)),
			handler(parts[0] + "." + parts[1]),
			handler(parts[0] + "." + parts[1] + "."),
			handler(parts[0] + "." + HostExample.base64("not json") + "." + parts[2]),
			"https://other.example/__/auth/handler#id_token=" + String.join(".", parts),
			"https://auth.example/__/auth/handler?id_token=" + String.join(".", parts),
		};
		for (String url : urls) {
			// These go through onPageStarted rather than shouldOverrideUrlLoading, so that path
			// must refuse them too.
			client.onPageStarted(web, url, null);
		}
		idle();
		assertTrue(received.isEmpty());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginHostStaysOtherLinksOpenOutsideOtherSchemesAreBlocked() {
		// False keeps the login host's own pages inside the WebView, and no activity is started.
		assertFalse(navigate("https://auth.example/help"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(navigate("https://other.example/terms"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://other.example/terms", started.getDataString());
		// A non-web scheme is consumed (true) but opens nothing.
		assertTrue(navigate("market://details?id=other"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void mainFrameErrorShowsOfflinePageWithRetryLinkAndSubresourceErrorDoesNot() {
		String url = loadedUrl();
		// An error for a subresource, where isForMainFrame is false, leaves the page alone.
		client.onReceivedError(web, request("https://auth.example/app.js", false), null);
		assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
		client.onReceivedError(web, request(url, true), null);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("https://auth.example/", page.baseUrl);
		// The offline page's base is the login host's root, and its retry link points back at the
		// failed login URL.
		assertTrue(page.data.contains("href='" + url + "'"));
	}

	@Test
	public void signInFailedReportsToTheGameSignInCallback() {
		login.onSignInFailed();
		assertEquals(List.of("nativeGoogleGameSignInResult(false, )"), received);
	}
}
