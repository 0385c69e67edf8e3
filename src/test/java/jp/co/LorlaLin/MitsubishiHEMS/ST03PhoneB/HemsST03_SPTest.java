package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HemsST03_SPTest {
	private ActivityController<HemsST03_SP> controller;
	private HemsST03_SP activity;
	private ShadowWebView page;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(HemsST03_SP.class).create();
		activity = controller.get();
		page = shadowOf((WebView) activity.findViewById(R.id.webview));
	}

	private String lastCall() {
		shadowOf(Looper.getMainLooper()).idle();
		return page.getLastLoadedUrl();
	}

	@Test
	public void startLoadsThePageAndRegistersTheBridges() {
		assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());
		assertSame(activity, page.getJavascriptInterface("myCls"));
		assertSame(activity, page.getJavascriptInterface("MyApp"));
	}
}
