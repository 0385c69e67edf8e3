package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (see README): Robolectric, the app's host here, takes the launcher activity
 * through its lifecycle, and this prints what the page was given. Run by name only.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		ActivityController<HemsST03_SP> app = Robolectric.buildActivity(HemsST03_SP.class).create();
		ShadowWebView page = shadowOf((WebView) app.get().findViewById(R.id.webview));
		System.out.println("page loaded: " + page.getLastLoadedUrl());
		System.out.println("bridges: myCls=" + page.getJavascriptInterface("myCls").getClass().getSimpleName()
				+ ", MyApp=" + page.getJavascriptInterface("MyApp").getClass().getSimpleName());
		app.start().resume().visible();
		System.out.println("page told: " + page.getLastLoadedUrl());
	}
}
