/*
 * Runs the same three checks once per web tab with a parameterized Robolectric runner. Each row
 * gives the tab's label, its index, the page it must load first, and the market link its exit
 * dialog opens. launchTab starts a tab's activity from the TabHost's own content intent, and
 * UploadTest reuses it. The checks cover keeping links in the WebView, having no JavaScript bridge
 * on an old SDK level, and the back key going back first and then asking whether to go or exit.
 */
package com.brivelio.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TabHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebTabTest {

	/**
	 * {0} names each run after the tab's label, so results read New, Popular or All.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> tabs() {
		return Arrays.asList(new Object[][] {
				{ "New", 0, "http://tx2.photo-host.example/blue/index.php?cid=101001&is_pay=1", "market://search?q=pub:sample.publisher" },
				{ "Popular", 1, "http://tx2.photo-host.example/blue/index.php?cid=100&type=up&is_pay=1", "market://search?q=pub:sample.publisher" },
				{ "All", 2, "http://tx2.photo-app.example/blue/index.php?cid=101&type=new&is_pay=1", "market://search?q=pub:example.publisher" } });
	}

	private final int tab;
	private final String page;
	private final String market;

	public WebTabTest(String label, int tab, String page, String market) {
		this.tab = tab;
		this.page = page;
		this.market = market;
	}

	/** Launches the activity of MainActivity's tab as the TabHost would. */
	static ActivityController<? extends Activity> launchTab(int index) {
		TabHost tabHost = Robolectric.buildActivity(MainActivity.class).setup().get().getTabHost();
		tabHost.setCurrentTab(index);
		Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
		// Index 0 maps to TipWebView and index 1 to SMSWebView. Every other index falls to
		// JokesWebView.
		Class<? extends Activity> type = index == 0 ? TipWebView.class : index == 1 ? SMSWebView.class : JokesWebView.class;
		return Robolectric.buildActivity(type, intent).setup();
	}

	@Test
	public void loadsItsPageAndAnOrdinaryLinkInTheSameWebView() {
		Activity activity = launchTab(tab).get();
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());

		// true means the client took the link over, and it must then have loaded it in the same
		// WebView.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://tx2.photo-host.example/blue/list.php?p=2"));
		assertEquals("http://tx2.photo-host.example/blue/list.php?p=2", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void noJavaBridgeWhereAPageCouldReachAnyJavaClassThroughIt() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to JELLY_BEAN_MR2 only for this launch and is restored in finally, so
		// later tests see the real level. No interface named apkshare may be registered, and the
		// page must still load.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
		try {
			WebView webView = (WebView) launchTab(tab).get().findViewById(R.id.webview);
			assertNull(shadowOf(webView).getJavascriptInterface("apkshare"));
			assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void backGoesBackThenAsksGoOrExit() {
		Activity activity = launchTab(tab).get();
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		// the host's WebView fetches no page: its history is recorded as a device's would after each load
		shadowOf(webView).pushEntryToHistory(page);
		// The link is followed and then pushed onto the history, so back has an earlier page to
		// return to.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://tx2.photo-host.example/blue/list.php?p=2");
		shadowOf(webView).pushEntryToHistory("http://tx2.photo-host.example/blue/list.php?p=2");

		// With history present, back must be consumed, call goBack once, and land on the tab's
		// first page again.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals(page, webView.getUrl());

		// At the first page, back must show the dialog. Its negative button opens the market link
		// and keeps the activity, and its positive button finishes the activity.
		AlertDialog dialog = pressBackAtFirstPage(activity);
		assertEquals("A great app you should like!", ((ShadowAlertDialog) shadowOf(dialog)).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent go = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, go.getAction());
		assertEquals(market, go.getDataString());
		assertFalse(activity.isFinishing());

		pressBackAtFirstPage(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Presses back and returns the newest alert dialog. It fails if the key was not consumed or
	 * the dialog is not showing.
	 */
	private static AlertDialog pressBackAtFirstPage(Activity activity) {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
