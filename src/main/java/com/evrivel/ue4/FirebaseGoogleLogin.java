/*
 * Shows a full-screen dialog holding a WebView that loads a web login page and watches every
 * navigation for a redirect to the auth handler path, whose fragment carries an id_token.
 * launchLogin moves to the UI thread, and showLoginDialog builds the view, a fresh nonce and a
 * fresh completion flag. The WebViewClient sends each URL through handleNavigation and
 * handleAuthCallback, which checks the token's payload against the nonce, a subject and an expiry
 * before passing it to native code. The completion flag is shared by the callback path and
 * onDismiss, so each dialog reports at most one result to native code: the token or a
 * cancellation.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bmir4.blackmir4.R;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Registered as the dialog's dismiss listener, so closing the dialog by any route reports a
 * cancellation unless a token was already delivered.
 */
public class FirebaseGoogleLogin implements DialogInterface.OnDismissListener {
	private static final String TAG = "GenesisMobileAuth";
	private static final String LOGIN_ORIGIN = "https://auth.example";

	private static final String EMULATOR_HOST = "";
	private static final int EMULATOR_PORT = 0;
	private static final AtomicBoolean EMULATOR_CONFIGURED = new AtomicBoolean(false);

	private final Activity activity;

	/**
	 * Sent as client_id in the login URL; set on every showLoginDialog.
	 */
	private String audience;
	/**
	 * Random per attempt; sent in the login URL and required to match the token's nonce claim.
	 */
	private String nonce;
	/**
	 * Replaced for each dialog; whichever of token delivery or dismissal flips it first is the
	 * only one that reports to native code.
	 */
	private AtomicBoolean completed;
	private WebView webView;
	private Dialog dialog;

	public FirebaseGoogleLogin(final Activity activity) {
		this.activity = activity;
		configureFirebaseEmulator();
	}

	private static void configureFirebaseEmulator() {
		if (EMULATOR_HOST == null || EMULATOR_HOST.isEmpty()) {
			return;
		}
	}

	/**
	 * Receives true with the token on success, or false with an empty string on cancellation.
	 */
	public native void nativeGoogleSignInResult(boolean isCompleted, String token);

	public native void nativeGoogleGameSignInResult(boolean isCompleted, String token);

	/**
	 * May be called off the UI thread; all view work is posted to it.
	 */
	public void launchLogin() {
		configureFirebaseEmulator();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLoginDialog();
			}
		});
	}

	public void onResume() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void showLoginDialog() {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		// A second launch while the dialog is showing is ignored, so the current nonce and
		// completion flag stay in force.
		if (dialog != null && dialog.isShowing()) {
			return;
		}

		// Falls back to the fixed audience when the resource is empty or cannot be read.
		try {
			final String webClientId = activity.getString(R.string.default_web_client_id);
			audience = webClientId == null || webClientId.isEmpty() ? "mir4-genesis-mobile" : webClientId;
		} catch (Throwable ignored) {
			audience = "mir4-genesis-mobile";
		}
		// A new nonce per attempt means a token issued for an earlier attempt fails validClaims.
		nonce = UUID.randomUUID().toString();
		completed = new AtomicBoolean(false);

		FrameLayout layout = new FrameLayout(activity);
		layout.setBackgroundColor(0xFF0E090C);

		webView = new WebView(activity);
		webView.setBackgroundColor(0xFF0E090C);

		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportMultipleWindows(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// Cookie setup failures are swallowed so the dialog still opens.
		try {
			final CookieManager cookies = CookieManager.getInstance();
			cookies.setAcceptCookie(true);
			cookies.setAcceptThirdPartyCookies(webView, true);
		} catch (Throwable ignored) {
		}

		// Both overloads route to handleNavigation; the String version serves older platform
		// levels.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
				if (request == null || request.getUrl() == null) {
					return false;
				}
				return handleNavigation(request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView wv, String url) {
				return handleNavigation(url);
			}

			// The callback URL is also checked on page start and finish, because not every load
			// passes through shouldOverrideUrlLoading; the completion flag keeps repeated checks
			// from reporting twice.
			@Override
			public void onPageStarted(WebView wv, String url, Bitmap favicon) {
				handleAuthCallback(url);
			}

			@Override
			public void onPageFinished(WebView wv, String url) {
				handleAuthCallback(url);
			}

			@Override
			public void onReceivedError(WebView wv, WebResourceRequest request, WebResourceError error) {
				// Only a main-frame failure replaces the page; failed subresources are ignored.
				if (request != null && request.isForMainFrame()) {
					showOfflineHtml(wv);
				}
			}
		});
		layout.addView(webView, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));

		Button close = new Button(activity);
		close.setText("X");
		close.setTextColor(0xFFF3E7D8);
		close.setTextSize(15);
		close.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
		close.setBackgroundColor(0xCC241116);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});

		// Width, height and margins are raw pixel values.
		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(108, 96, android.view.Gravity.TOP | android.view.Gravity.END);
		closeParams.setMargins(0, 18, 22, 0);
		layout.addView(close, closeParams);

		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(layout);
		// Back dismisses the dialog and so reports cancellation through onDismiss; touches outside
		// do not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(this);

		Window window = dialog.getWindow();
		if (window != null) {
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		dialog.show();
		// The page loads only after the dialog is shown, so callbacks always find dialog set.
		webView.loadUrl(buildLoginUrl());
	}

	private String buildLoginUrl() {
		try {
			return LOGIN_ORIGIN + "/auth/mobile" +
					"?client_id=" + URLEncoder.encode(audience, "UTF-8") +
					"&nonce=" + URLEncoder.encode(nonce, "UTF-8");
		} catch (Exception e) {
			return LOGIN_ORIGIN + "/auth/mobile";
		}
	}

	/**
	 * The retry link reuses the current nonce, and the base URL puts the page on the login host,
	 * so tapping the link stays inside the WebView through handleNavigation.
	 */
	private void showOfflineHtml(WebView wv) {
		String html =
				"<!doctype html>" +
				"<html lang='pt-BR'>" +
				"<head>" +
				"<meta charset='utf-8'>" +
				"<meta name='viewport' content='width=device-width,initial-scale=1'>" +
				"</head>" +
				"<body style='margin:0;height:100vh;background:#0e090c;color:#f3e7d8;font-family:sans-serif;display:flex;align-items:center;justify-content:center;text-align:center;padding:24px'>" +
				"<div>" +
				"<h2 style='color:#e7c281;margin:0 0 12px'>MIR4 GENESIS</h2>" +
				"<p style='margin:0 0 20px'>Nao foi possivel conectar ao servidor de autenticacao.</p>" +
				"<a href='" + buildLoginUrl() + "' style='display:inline-block;padding:12px 26px;border-radius:6px;background:#d7a055;color:#1b0f08;font-weight:700;text-decoration:none'>Tentar novamente</a>" +
				"</div>" +
				"</body></html>";
		wv.loadDataWithBaseURL(LOGIN_ORIGIN + "/", html, "text/html", "UTF-8", null);
	}

	/**
	 * Returning true stops the WebView from loading the URL. The auth callback is checked first,
	 * the login host loads normally, other http(s) URLs open in an external activity, and other
	 * schemes are dropped.
	 */
	private boolean handleNavigation(String url) {
		if (url == null || url.isEmpty()) {
			return false;
		}

		if (handleAuthCallback(url)) {
			return true;
		}

		final Uri target = Uri.parse(url);
		final Uri origin = Uri.parse(LOGIN_ORIGIN);
		final String targetHost = target.getHost();
		final String originHost = origin.getHost();
		if (targetHost != null && originHost != null && targetHost.equalsIgnoreCase(originHost)) {
			return false;
		}

		final String scheme = target.getScheme();
		if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, target);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} catch (Throwable err) {
				Log.w(TAG, "Could not open external URL", err);
			}
		}
		// Every other host or scheme is blocked, so the WebView only ever shows the login origin.
		return true;
	}

	/**
	 * Returns true once a valid token URL has been seen, even if a result was already reported, so
	 * that URL is never loaded.
	 */
	private boolean handleAuthCallback(String url) {
		if (url == null) {
			return false;
		}

		final Uri uri = Uri.parse(url);
		final Uri origin = Uri.parse(LOGIN_ORIGIN);
		final boolean isFirebaseHandler = "/__/auth/handler".equals(uri.getPath());
		if (!isFirebaseHandler) {
			return false;
		}

		if (uri.getHost() == null || origin.getHost() == null || !uri.getHost().equalsIgnoreCase(origin.getHost())) {
			return false;
		}

		final String fragment = uri.getEncodedFragment();
		if (TextUtils.isEmpty(fragment)) {
			return false;
		}

		final Uri tokenUri = Uri.parse(LOGIN_ORIGIN + "/?" + fragment);
		final String idToken = tokenUri.getQueryParameter("id_token");
		if (idToken == null || !validClaims(idToken)) {
			return false;
		}

		if (completed != null && completed.compareAndSet(false, true)) {
			configureFirebaseEmulator();
			try {
				// Cookies are written out before the WebView is destroyed so the web session
				// persists.
				CookieManager.getInstance().flush();
			} catch (Throwable ignored) {
			}
			closeWebView();
			Log.i(TAG, "Genesis mobile login token delivered");
			nativeGoogleSignInResult(true, idToken);
		}
		return true;
	}

	/**
	 * Accepts a token of three non-empty dot-separated parts whose base64url payload is JSON with
	 * a matching nonce, a non-empty sub and an exp (in seconds) later than now. Any parse or
	 * decode failure yields false.
	 */
	private boolean validClaims(String token) {
		try {
			// The -1 limit keeps trailing empty parts, so "a.b." splits into three parts and is
			// rejected by the empty check.
			final String[] parts = token.split("\\.", -1);
			if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
				return false;
			}
			final byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			final JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
			final String tokenNonce = claims.optString("nonce");
			final String subject = claims.optString("sub");
			final long exp = claims.optLong("exp", 0);
			// A missing nonce claim reads as "" and fails whenever this attempt has a nonce.
			if (nonce != null && !nonce.isEmpty() && !nonce.equals(tokenNonce)) {
				return false;
			}
			// Example: exp 1000 with the clock at 999500 ms gives 999, which is valid; at 1000000
			// ms it gives 1000 and the token is expired.
			return subject != null && !subject.isEmpty() && exp > (System.currentTimeMillis() / 1000L);
		} catch (Throwable err) {
			return false;
		}
	}

	/**
	 * Destroys the view before dismissing, so the onDismiss that follows finds webView null and
	 * the flag already set.
	 */
	private void closeWebView() {
		try {
			if (webView != null) {
				webView.stopLoading();
				webView.destroy();
				webView = null;
			}
		} catch (Throwable ignored) {
		}
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Throwable ignored) {
		}
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		try {
			if (webView != null) {
				webView.stopLoading();
				webView.destroy();
				webView = null;
			}
		} catch (Throwable ignored) {
		}
		if (completed != null && completed.compareAndSet(false, true)) {
			nativeGoogleSignInResult(false, "");
			Log.i(TAG, "Genesis mobile login cancelled");
		}
	}

	/**
	 * Reports failure through the game sign-in callback rather than nativeGoogleSignInResult.
	 */
	public void onSignInFailed() {
		nativeGoogleGameSignInResult(false, "");
	}
}
