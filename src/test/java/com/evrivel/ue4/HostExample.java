/*
 * Does the host's part under Robolectric, as the engine's GameActivity and native code would: it
 * creates the plug-in's classes as subclasses that only override the native methods, printing what
 * native code would receive, and calls each job in turn; the login page's redirect is played
 * through the WebView's own WebViewClient. Not a test: it starts with
 *   mvn -B test -Dtest=HostExample [-Dpermission=P] [-Dfingerprint=F] [-Dstate=N]
 *       [-Doffline=true] [-Dlink=URL] [-Dsub=S] [-Dexp=SECONDS]
 * The tests reuse its subclasses and helpers.
 */
package com.evrivel.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Each native callback is printed and recorded in received, so run shows a readable trace and the
 * tests can assert on the same list. run performs the jobs in a fixed order, and part of that
 * order is required: the fingerprint is set before detectEmulator reads Build, and the main looper
 * is idled after each job that posts its result. System properties pick the permission,
 * fingerprint, device state, offline error, tapped link, and token fields; leaving any of them out
 * gives a default run that ends with the token delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	/** What native code received, in order. */
	static final List<String> received = new ArrayList<>();

	/**
	 * Prints and records together, so the printed trace and the list always agree.
	 */
	static void receive(String call) {
		System.out.println("native " + call);
		received.add(call);
	}

	/**
	 * Only the native callback is replaced, so every other method runs WNGamePluginJni's own code.
	 */
	static class Jni extends WNGamePluginJni {
		Jni(Activity activity) {
			super(activity);
		}

		@Override
		public void nativeDetectEmulator(boolean isEmulator) {
			receive("nativeDetectEmulator(" + isEmulator + ")");
		}

		@Override
		public void nativeUpdateDeviceState(int deviceState) {
			receive("nativeUpdateDeviceState(" + deviceState + ")");
		}
	}

	static class Login extends FirebaseGoogleLogin {
		Login(Activity activity) {
			super(activity);
		}

		@Override
		public void nativeGoogleSignInResult(boolean isCompleted, String token) {
			receive("nativeGoogleSignInResult(" + isCompleted + ", " + token + ")");
		}

		@Override
		public void nativeGoogleGameSignInResult(boolean isCompleted, String token) {
			receive("nativeGoogleGameSignInResult(" + isCompleted + ", " + token + ")");
		}
	}

	static String base64(String text) {
		// Produces URL-safe Base64 without padding, the segment form a JWT uses; base64("not
		// json") gives a segment that decodes to text that is not JSON.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** header.payload.signature, the payload holding nonce, sub and exp (now plus expSeconds). */
	static String token(String nonce, String sub, long expSeconds) {
		// Unix seconds, so expSeconds 3600 means valid for an hour, and -60 gives a token that
		// expired a minute ago.
		long exp = System.currentTimeMillis() / 1000L + expSeconds;
		// The third segment is fixed and non-empty, which the tests set against the
		// empty-signature and two-segment cases.
		return base64("{\"alg\":\"RS256\"}") + "."
				+ base64("{\"nonce\":\"" + nonce + "\",\"sub\":\"" + sub + "\",\"exp\":" + exp + "}") + ".c2ln";
	}

	/**
	 * Puts the token in the fragment of the login host's handler path, the one form the tests
	 * expect to be delivered.
	 */
	static String handler(String token) {
		return "https://auth.example/__/auth/handler#id_token=" + token;
	}

	/** A WebView request for url; only getUrl and isForMainFrame answer. */
	static WebResourceRequest request(String url, boolean mainFrame) {
		// A dynamic proxy answers every other interface method with null, and for a method that
		// returns a primitive, such as hasGesture, that null makes the call throw
		// NullPointerException on unboxing.
		return (WebResourceRequest) Proxy.newProxyInstance(HostExample.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class},
				(proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
						: method.getName().equals("isForMainFrame") ? (Object) mainFrame : null);
	}

	/** The login dialog's layout: the WebView, then the X button. */
	static ViewGroup loginLayout() {
		// The latest dialog's content frame holds one child, the layout that the login set.
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		return (ViewGroup) content.getChildAt(0);
	}

	static void idle() {
		// Posted work does not run until this call, so results that detect or a click hand to the
		// main thread appear only after idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() {
		// Sends Log output to the console, so the plug-in's log lines show up next to the native
		// trace.
		ShadowLog.stream = System.out;
		// Going through setup runs onCreate, so GameActivity.Get() returns this activity during
		// the run.
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

		Jni jni = new Jni(activity);
		System.out.println("getSdkVersion() = " + jni.getSdkVersion());
		System.out.println("isGmeLoaded() = " + jni.isGmeLoaded());
		jni.initGme();
		System.out.println("initGme(); isGmeLoaded() = " + jni.isGmeLoaded());
		// Only RECORD_AUDIO is given a rationale, so the default permission prints true and any
		// other prints false.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		String permission = System.getProperty("permission", Manifest.permission.RECORD_AUDIO);
		System.out.println("shouldShowRationale(" + permission + ") = " + jni.shouldShowRationale(permission));
		jni.initPlatformSdk();
		// This must come before detectEmulator, which reads Build at the moment it is called.
		if (System.getProperty("fingerprint") != null) {
			ShadowBuild.setFingerprint(System.getProperty("fingerprint"));
		}
		jni.detectEmulator();
		// Printed before idle, so the output shows nativeDetectEmulator arriving after
		// detectEmulator has returned.
		System.out.println("detectEmulator() returned");
		idle();
		jni.reportDeviceState(Integer.getInteger("state", 1));

		Login login = new Login(activity);
		login.launchLogin();
		WebView web = (WebView) loginLayout().getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String url = shadowOf(web).getLastLoadedUrl();
		System.out.println("WebView loaded " + url);
		if (Boolean.getBoolean("offline")) {
			client.onReceivedError(web, request(url, true), null);
			String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
			// The regex keeps only the href value, the URL that the retry link loads.
			System.out.println("offline page, retry link " + page.replaceAll(".*href='([^']*)'.*", "$1"));
		}
		String link = System.getProperty("link");
		if (link != null) {
			// The value is negated, so "kept in WebView = true" means shouldOverrideUrlLoading
			// returned false.
			System.out.println("tap " + link + ": kept in WebView = " + !client.shouldOverrideUrlLoading(web, request(link, true)));
			Intent started = shadowOf(activity).getNextStartedActivity();
			System.out.println("activity started: " + started);
		}
		// The nonce comes from the loaded URL so the token matches this attempt; -Dsub= or a
		// negative -Dexp yields a token the login refuses.
		String token = token(Uri.parse(url).getQueryParameter("nonce"), System.getProperty("sub", "player1"), Long.getLong("exp", 3600));
		System.out.println("login page redirects to " + handler(token));
		client.shouldOverrideUrlLoading(web, request(handler(token), true));
		idle();
		// If the token was refused, the dialog is still open, and pressing X makes the run end
		// with a cancellation instead of no result.
		if (ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("dialog still shows: pressing X");
			loginLayout().getChildAt(1).performClick();
			idle();
		}
		login.onSignInFailed();

		// The task is already complete, so the listener runs once the looper idles.
		Tasks.forResult("done").addOnCompleteListener(new TaskCompleteListener(login));
		idle();
	}
}
