/*
 * Drives the HemsST03_SP activity under Robolectric and checks what its page-facing methods do.
 * setUp only creates the activity and keeps the controller, so tests that need later lifecycle
 * steps run those steps themselves. page is the WebView's shadow, and lastCall idles the main
 * looper before reading the last loaded URL, so a javascript: call queued to the main thread is
 * seen. ShadowKeyboardDisplay fakes a soft keyboard by shrinking the display size by a static
 * height that the keyboard test sets and then resets.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HemsST03_SPTest {
	private ActivityController<HemsST03_SP> controller;
	private HemsST03_SP activity;
	private ShadowWebView page;

	@Before
	public void setUp() {
		// create() alone, unlike setup(), leaves start and resume to the lifecycle test, where the
		// order of those steps changes which event the page gets.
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
		// Creating the activity is enough to load the index page and to register the activity
		// under both script names.
		assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());
		assertSame(activity, page.getJavascriptInterface("myCls"));
		assertSame(activity, page.getJavascriptInterface("MyApp"));
	}

	@Test
	public void pageGetsDevicereadyOnceThenLifeCycleEvents() {
		WebView view = activity.myApp.getWebView();
		// A finished load of any page other than the index makes the activity load the index
		// again.
		page.getWebViewClient().onPageFinished(view, "about:blank");
		assertEquals("file:///android_asset/www/index.html", lastCall());
		page.getWebViewClient().onPageFinished(view, "file:///android_asset/www/index.html");
		assertEquals("javascript:fireDocumentEvent('deviceready');", lastCall());
		// After start and resume, the next finished load of the index gives resume, not
		// deviceready a second time.
		controller.start().resume();
		page.getWebViewClient().onPageFinished(view, "file:///android_asset/www/index.html");
		assertEquals("javascript:fireDocumentEvent('resume');", lastCall());
		controller.pause();
		assertEquals("javascript:fireDocumentEvent('pause');", lastCall());
		activity.onBackPressed();
		assertEquals("javascript:fireDocumentEvent('backbutton');", lastCall());
	}

	@Test
	public void layerTypeFollowsTheHardwareAccelerationCalls() {
		// Each call's layer type is checked right after it: disable gives software,
		// hardwareAccelerated gives hardware, and enable gives none.
		activity.disableHardwareAccelerated();
		assertEquals(View.LAYER_TYPE_SOFTWARE, activity.hardwareAcceleratedState());
		activity.hardwareAccelerated();
		assertEquals(View.LAYER_TYPE_HARDWARE, activity.hardwareAcceleratedState());
		activity.enableHardwareAccelerated();
		assertEquals(View.LAYER_TYPE_NONE, activity.hardwareAcceleratedState());
	}

	@Test
	public void appAndDeviceFacts() {
		assertEquals("001.001.515", activity.getVersionName());
		assertEquals(Build.VERSION.RELEASE, activity.getVersionAndroid());
		assertEquals("jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB", activity.getPackageName());
		String uuid = activity.getUUID();
		// Parsing the value and printing it back proves it is a UUID in canonical text form; the
		// second call returns a different value, so each call makes a new one.
		assertEquals(uuid, UUID.fromString(uuid).toString());
		assertNotEquals(uuid, activity.getUUID());
	}

	@Test
	public void checkWifiFollowsTheWifiState() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are detailed state, network type, subtype 0, availability and state;
		// checkWifi answers with the strings ON and OFF.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("ON", activity.checkWifi());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals("OFF", activity.checkWifi());
	}

	@Test
	public void openUrlStartsAViewIntent() {
		activity.openUrl("https://example.com/help");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/help", started.getDataString());
	}

	@Test
	public void hideKeyboardHidesTheSoftKeyboard() {
		WebView view = activity.myApp.getWebView();
		// The WebView is given focus and the keyboard is shown for it, so hideKeyboard starts from
		// a visible keyboard.
		shadowOf(activity).setCurrentFocus(view);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
		activity.hideKeyboard();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	/** Robolectric shows no soft keyboard: this takes its height off the window's visible frame. */
	@Implements(Display.class)
	public static class ShadowKeyboardDisplay extends ShadowDisplay {
		/**
		 * Height in pixels taken off the display's bottom edge; the field is static, so the test
		 * sets it before each layout pass and puts it back to 0 at the end.
		 */
		static int keyboardHeight;
		@RealObject Display display;

		@Implementation
		protected void getRectSize(Rect outSize) {
			// The @Direct reflector runs Display's own getRectSize rather than this method, so the
			// full size is taken before the height is subtracted.
			reflector(DisplayReflector.class, display).getRectSize(outSize);
			outSize.bottom -= keyboardHeight;
		}

		@ForType(Display.class)
		interface DisplayReflector {
			@Direct
			void getRectSize(Rect outSize);
		}
	}

	@Test
	@Config(shadows = ShadowKeyboardDisplay.class)
	public void keyboardShownAndHiddenReachThePage() {
		// visible() attaches the window's views, so the decor view's observer reaches the
		// activity's layout listener.
		controller.start().resume().visible();
		ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
		// This is 300 dp in pixels: at density 2.0 it is 600, so the frame loses its bottom 600
		// pixels.
		ShadowKeyboardDisplay.keyboardHeight = (int) (300 * activity.getResources().getDisplayMetrics().density);
		// Running the layout listeners by hand lets the activity see the shortened frame and
		// report the keyboard as shown.
		observer.dispatchOnGlobalLayout();
		assertEquals("javascript:fireWindowEvent('native.keyboardshow');", lastCall());
		// With the height back at 0 the frame is full size again, so the next layout pass reports
		// the keyboard as hidden.
		ShadowKeyboardDisplay.keyboardHeight = 0;
		observer.dispatchOnGlobalLayout();
		assertEquals("javascript:fireWindowEvent('native.keyboardhide');", lastCall());
	}
	@Test
	public void exitDialogFiresTheTappedButtonsEvent() throws Exception {
		// The third argument is a JSON array of button labels; the first label goes on the
		// negative button.
		activity.dialogConfirmAppExit("Exit", "Close the app?", "[\"Yes\",\"No\"]");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Exit", shadowOf(dialog).getTitle().toString());
		assertEquals("Close the app?", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Tapping the neutral button fires cancelButton and dismisses the dialog.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals("javascript:fireDocumentEvent('dialog.cancelButton');", lastCall());
		assertFalse(dialog.isShowing());

		activity.dialogConfirmAppExit("Exit", "Close the app?", "[\"OK\"]");
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// With only one label the neutral button is hidden, and the negative button fires
		// okButton.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("javascript:fireDocumentEvent('dialog.okButton');", lastCall());
	}

	@Test
	public void badButtonLabelsShowNoDialog() throws Exception {
		activity.dialogConfirmAppExit("Exit", "Close the app?", "not json");
		// Robolectric resets its dialog record between tests, so null here means this call showed
		// no dialog.
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void appExitGoesHomeAndFinishes() {
		activity.appExit();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pushSettingsDefaultToOnAndAreKeptInTheDefaultPreferences() {
		assertTrue(activity.getSoundOperation());
		assertTrue(activity.getVibrateOperation());
		activity.setSoundOperation(false);
		activity.setVibrateOperation(false);
		assertFalse(activity.getSoundOperation());
		assertFalse(activity.getVibrateOperation());
		// getBoolean defaults to true here, so false proves the settings were written under these
		// keys in the default preferences.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(HemsST03_SP.PUSH_SOUND_SETTING, true));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(HemsST03_SP.PUSH_VIBRATE_SETTING, true));
	}

	@Test
	public void logFilesNeedTheStoragePermission() {
		activity.enableLog();
		// Without the permission, enableLog asks for WRITE_EXTERNAL_STORAGE, writeLog fails, and
		// the log's size comes back as the string 0.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(activity.writeLog("app", "text", "/hems.log", false));
		assertEquals("0", activity.fileSizeLength("/hems.log"));
	}

	@Test
	public void logFilesAreWrittenAppendedAndMeasured() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Five characters are written and three appended, eight in all; then a write with append
		// false replaces the content and leaves 2. A file that is not there also measures 0.
		assertTrue(activity.writeLog("app", "12345", "/hems.log", false));
		assertTrue(activity.writeLog("app", "678", "/hems.log", true));
		assertEquals("8", activity.fileSizeLength("/hems.log"));
		assertTrue(activity.writeLog("app", "ab", "/hems.log", false));
		assertEquals("2", activity.fileSizeLength("/hems.log"));
		assertEquals("0", activity.fileSizeLength("/missing.log"));
	}

	@Test
	public void pendingScriptCanBeTakenBeforeAndAfterAnyIsQueued() {
		// Even with nothing queued, the pending script is a javascript: prefix and a space; execJS
		// adds its statement followed by a semicolon and a space.
		assertEquals("javascript: ", activity.myApp.getPendingJS());
		activity.myApp.execJS("a()");
		assertEquals("javascript: a(); ", activity.myApp.getPendingJS());
	}
}
