/*
 * Runs the app once under Robolectric and prints what it shows instead of asserting anything. It
 * prints the action MainActivity uses to start UploadFileService, each tab's label and activity,
 * and the URL the first tab's WebView loads. Afterwards it takes the tab, the main activity and
 * the service down in lifecycle order.
 */
package com.brivelio.photo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTabHost;

/** Starts the app in its host as the launcher does and prints what the screen holds: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(main.get()).getNextStartedService();
		// The service is built from the very intent the activity started, so it receives that
		// intent's action.
		ServiceController<UploadFileService> service = Robolectric.buildService(UploadFileService.class, started).create();
		System.out.println("MainActivity started UploadFileService by " + started.getAction());

		TabHost tabHost = main.get().getTabHost();
		Intent first = null;
		for (int i = 0; i < 4; i++) {
			tabHost.setCurrentTab(i);
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabHost).getCurrentTabSpec());
			Intent content = spec.getContentAsIntent();
			System.out.println("tab " + (i + 1) + ": " + spec.getIndicatorLabel() + " -> " + content.getComponent().getShortClassName());
			if (i == 0) {
				first = content;
			}
		}

		// The first tab's content intent is reused, so TipWebView starts the way the TabHost would
		// start it.
		ActivityController<TipWebView> tab = Robolectric.buildActivity(TipWebView.class, first).setup();
		WebView webView = (WebView) tab.get().findViewById(R.id.webview);
		System.out.println("the first tab loaded " + shadowOf(webView).getLastLoadedUrl());

		tab.pause().stop().destroy();
		main.pause().stop().destroy();
		service.destroy();
	}
}
