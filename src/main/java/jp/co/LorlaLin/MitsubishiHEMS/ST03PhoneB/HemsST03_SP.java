/*
 * Hosts one WebView that loads a bundled page, and is itself registered by
 * MyAppInterface.initWebViewSettings under the script names "myCls" and "MyApp", so page script
 * can call its @JavascriptInterface methods. Lifecycle and input events (pause, resume, back
 * button, keyboard show and hide, launch from a notification) go the other way, into the page,
 * through myApp.sendJavascript. Push setup is lazy: register() creates the Fcm object, and the
 * local broadcast receiver, live only between onStart and onStop, hands new tokens to it and
 * passes message extras to the static Fcm.sendExtras. The sound and vibrate settings read and
 * write the default SharedPreferences, which onCreate loads before the page is shown.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class HemsST03_SP extends Activity {

	public static final String APP_VERSION = "1.0.0";
	public static int status;

	protected MyAppInterface myApp;

	public static final String TAG = "MyWebView";

	private boolean isInitializedNotification = false;
	/**
	 * Set from the launch intent in onCreate and again in onNewIntent, so isStartFromNotification
	 * reports the latest intent that reached this activity.
	 */
	private boolean startFromNotification = false;

	private AdvancedWebView webView;

	/**
	 * Stays null until page script calls register, which is why onDestroy and the token receiver
	 * both test it first.
	 */
	public Fcm fcm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate called.");
		super.onCreate(savedInstanceState);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		// Resizes the window instead of panning it when the soft keyboard opens, which shrinks the
		// visible frame that the listener in checkKeyboardHeight measures.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.activity_main);

		webView = findViewById(R.id.webview);
		// Must run after setContentView, because initWebViewSettings looks up the same
		// R.id.webview view by id and fills the reference that sendJavascript uses.
		myApp = new MyAppInterface(this, HemsST03_SP.this).initWebViewSettings();

		// Read before the page loads, so the value is already in place when page script first asks
		// for it.
		startFromNotification = getIntent().getBooleanExtra("startFromNotification", false);
		// check assets/www/index_mobile.html exists
		if(isAssetExists("www/index_mobile.html")) {
			webView.loadUrl("file:///android_asset/www/index_mobile.html");
		} else {
			webView.loadUrl("file:///android_asset/www/index.html");
		}

		//keyboard
		checkKeyboardHeight();
	}

	/**
	 * check Asset file exists
	 */
	private boolean isAssetExists(String filePath) {
		// Opening the asset is the existence test: a missing path raises IOException and gives
		// false, and the stream is closed in finally either way.
		AssetManager assetManager = this.getResources().getAssets();
		InputStream inputStream = null;
		try {
			inputStream = assetManager.open(filePath);
			if (inputStream != null) {
				return true;
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Both FCM service broadcasts are received only while the activity is started, since
		// onStop unregisters this receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(FcmListenerService.NEW_TOKEN_INTENT);
		filter.addAction(FcmListenerService.MESSAGE_RECEIVE_INTENT);
		LocalBroadcastManager.getInstance(this).registerReceiver(fcmListenerServiceReceiver, filter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Runs when the activity is already alive and a new intent arrives, for example from a
		// tapped notification.
		startFromNotification = intent.getBooleanExtra("startFromNotification", false);
		Log.d(TAG, "onNewIntent: " + startFromNotification);

		// start app from notification while already running and show confirm dialog
		if(startFromNotification) {
			// With no arguments sendJavascript builds
			// "javascript:window.navigationHandler.toNotification();", so the page function is
			// called with none.
			myApp.sendJavascript("window.navigationHandler.toNotification");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmListenerServiceReceiver);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy called.");
		try {
			// fcm exists only if page script called register during this activity's life.
			if (fcm != null) {
				fcm.onDestroy();
			}
			final WebView webView = myApp.getWebView();
			//Remove the WebView from the old placeholder
			ViewGroup parentViewGroup = (ViewGroup)webView.getParent();
			//Remove javacript interfaces
			if (webView != null) {
				// Detaches both names that initWebViewSettings added, then drops the cache,
				// history and find-in-page matches.
				webView.removeJavascriptInterface("myCls");
				webView.removeJavascriptInterface("MyApp");
				webView.clearCache(true);
				webView.clearHistory();
				webView.clearMatches();
			}
			if (parentViewGroup != null) {
				parentViewGroup.removeView(webView);
			}
			super.onDestroy();
		} catch (Exception e) {
			Log.w("onDestroy", e);
		}
	}

	/**
	 * android hardware accelerated
	 */
	@JavascriptInterface
	public void disableHardwareAccelerated() {
		// JavascriptInterface methods run on a WebView background thread, so the layer change is
		// posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		});
	}

	@JavascriptInterface
	public void enableHardwareAccelerated() {
		runOnUiThread(new Runnable() {
			public void run() {
				webView.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		});
	}

	@JavascriptInterface
	public void hardwareAccelerated() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Above KITKAT a hardware layer is used; on KITKAT and older the layer type is
				// reset to none.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
					webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				} else {
					webView.setLayerType(View.LAYER_TYPE_NONE, null);
				}
			}
		});
	}

	@JavascriptInterface
	public int hardwareAcceleratedState(){
		// Returns the View.LAYER_TYPE_NONE, LAYER_TYPE_SOFTWARE or LAYER_TYPE_HARDWARE constant
		// currently set.
		return webView.getLayerType();
	}


	@JavascriptInterface
	public String getVersionName() {
		try {
			// Returns the version name of this app's own package, or null if the package manager
			// cannot find it.
			return getPackageManager().getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@JavascriptInterface
	public String getUUID() {
		// A fresh random value on every call; nothing is stored.
		return UUID.randomUUID().toString();
	}

	@JavascriptInterface
	public void openUrl(String Url){
		Uri webpage = Uri.parse(Url);
		// Hands the URI to whichever app handles ACTION_VIEW for it.
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		startActivity(intent);
	}

	@JavascriptInterface
	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using the window token of the view that currently has focus.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "Paused the activity.");
		// Sends fireDocumentEvent('pause') to the page before flagging Fcm as in the background.
		myApp.sendJavascript("fireDocumentEvent","pause");

    	// let Fcm know the app is in the background
    	Fcm.isBackground = true;
    }

	@Override
	protected void onResume() {
		super.onResume();

		Fcm.isBackground = false;

		Log.d(TAG, "Resumed the activity.");
		myApp.sendJavascript("fireDocumentEvent","resume");

	}

	@Override
	public void onBackPressed() {
		Log.d(TAG,"onBackPressed Called 2");
		// super.onBackPressed is not called, so the activity does not close on back; the page
		// decides, for example by calling dialogConfirmAppExit or appExit.
		myApp.sendJavascript("fireDocumentEvent", "backbutton");
	}

	@JavascriptInterface
	public void dialogConfirmAppExit(String title, String content, String btnLabelString) throws JSONException {
		Log.d(TAG,"onDialogExit Called "+ title +" : "+content);
		try {
			//calling function confirm in Dialogs classes
			Dialogs dialogs = new Dialogs(myApp);
			// btnLabelString must be JSON array text such as ["OK","Cancel"]; if it does not
			// parse, the exception is logged and no dialog is shown.
			JSONArray btnLabelArray = new JSONArray(btnLabelString);
			dialogs.confirm(content, title, btnLabelArray);
		}catch (JSONException e) {
			Log.d(TAG,"dialogExitApp throw JSONException");
		}
	}
	@JavascriptInterface
	public void appExit(){
		Log.d(TAG,"appExit Called ");
		// Brings up the home screen, then finishes this activity.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	//Push Notification
	@JavascriptInterface
	public void register(String senderId){
		Log.d(TAG, "Register called");
		// Created once on the first call; later calls reuse the same Fcm and only register again.
		if (fcm == null) {
			fcm = new Fcm(myApp);
		}
		fcm.register(senderId);
	}

	@JavascriptInterface
	public String checkWifi(){
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Reports only the Wi-Fi network's state, as the strings "ON" or "OFF".
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(mWifi.isConnected()){
			Log.d("State wifi:", " ON");
			return "ON";
		}
		else {
			Log.d("State wifi:", " OFF");
			return "OFF";
		}
	}

	@JavascriptInterface
	public void enableLog(){
		// Asks for WRITE_EXTERNAL_STORAGE with request code 1 when it is missing; the returned
		// boolean is not used here.
		checkStoragePermissionGranted();
	}

	/**
	 * Installs a global layout listener that measures how much of the screen the visible frame no
	 * longer covers and reports keyboard changes to the page in dp.
	 */
	public void checkKeyboardHeight(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final float density = dm.density;

		View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
		final View rootView = contentView.getRootView();
		ViewTreeObserver.OnGlobalLayoutListener layoutListener =
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// Kept per listener instance across layout passes, so an event fires only when
					// the measured height changes.
					int previousHeightDiff = 0;
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						int totalHeight;
						//r will be populated with the coordinates of your view that area still visible.
						rootView.getWindowVisibleDisplayFrame(r);
						// get total screen height depend on API
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							Display display = getWindowManager().getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);
							totalHeight = size.y;
						} else {
							totalHeight = rootView.getHeight();
						}
						// Example: density 2.0, totalHeight 1920, r.bottom 1200 gives (1920 -
						// 1200) / 2 = 360 dp, so the page gets getHeightKeyboard('360') and
						// native.keyboardshow.
						int heightDiff = (int) ((totalHeight - r.bottom)/ density);
						if (heightDiff > 100 && heightDiff != previousHeightDiff) { // if more than 100 dp, its probably a keyboard is showed
							myApp.sendJavascript("getHeightKeyboard", Integer.toString(heightDiff));
							myApp.sendJavascript("fireWindowEvent", "native.keyboardshow");
						}else if(heightDiff != previousHeightDiff && previousHeightDiff - heightDiff > 100) {
							myApp.sendJavascript("fireWindowEvent", "native.keyboardhide");
						}
						previousHeightDiff = heightDiff;
					}
				};
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

	}

	private boolean checkStoragePermissionGranted(){
		// Below M, storage permission is granted at install time, so true is returned without a
		// check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				Log.v(TAG, "Permission is granted");
				return true;
			} else {
				Log.v(TAG, "Permission is revoked");
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
				return false;
			}

		}
		else {
			Log.v(TAG, "Permission is granted");
			return true;
		}
	}

	@JavascriptInterface
    public boolean writeLog(String catalog, String message, String fileNameTime, boolean checkWritePermission){
		// Returns false without writing when the permission is missing on M or later; it does not
		// request it, which enableLog does.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		FileOperations fileOperations = new FileOperations();
    return fileOperations.write(HemsST03_SP.this, fileNameTime, message, checkWritePermission);
	}

	@JavascriptInterface
	public String fileSizeLength(String internalFilePath) {
		FileOperations fileOperations = new FileOperations();
		Log.d("file size", Long.toString(fileOperations.fileSize(internalFilePath)));

		return Long.toString(fileOperations.fileSize(internalFilePath));
	}

	// Checking android version
	@JavascriptInterface
	public String getVersionAndroid() {
		String android_version = Build.VERSION.RELEASE;
		Log.d("Version app:", android_version);
		return android_version;
	}

	//EchoPing
	@JavascriptInterface
	public boolean echoPing(String action, int timeout, int retry) throws JSONException {
		// The arguments are passed as a JSON array in the order [timeout, retry].
		JSONArray args = new JSONArray();
		args.put(timeout);
		args.put(retry);
		EchoPing echoPing = new EchoPing();
		// Returns excEchoPing's own result; the outcome reaches the page later through
		// window.myCls.onGetIpSuccess or window.myCls.onGetIpError.
		return echoPing.excEchoPing(action, args, new ICallback() {
			@Override
			public void onResult(String result) {
				Log.d("Success:", result);
				myApp.sendJavascript("window.myCls.onGetIpSuccess", result);
			}

			@Override
			public void onError(String reason) {
				Log.d("Error", reason);
				myApp.sendJavascript("window.myCls.onGetIpError", reason);
			}
		});
	}

	@Override
	@JavascriptInterface
	public String getPackageName() {
		return super.getPackageName();
	}

	//AddPushNotification
	@JavascriptInterface
	public boolean getSoundOperation() {
		// Gives true when the setting has never been saved.
		return sharedPref.getBoolean(PUSH_SOUND_SETTING, PUSH_SETTING_OPERATION_ON);
	}

	@JavascriptInterface
	public boolean getVibrateOperation() {
		return sharedPref.getBoolean(PUSH_VIBRATE_SETTING, PUSH_SETTING_OPERATION_ON);
	}

	@JavascriptInterface
	public void setSoundOperation(boolean isSound) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(PUSH_SOUND_SETTING, isSound);
		Log.d("SettingPushNotification", "Sound:" + isSound);
		// commit writes synchronously before returning.
		editor.commit();
	}

	@JavascriptInterface
	public void setVibrateOperation(boolean isVibrate) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(PUSH_VIBRATE_SETTING, isVibrate);
		Log.d("SettingPushNotification", "Vibrate:" + isVibrate);
		editor.commit();
	}

	private SharedPreferences sharedPref;
	public static final String PUSH_SOUND_SETTING = "PushSoundSetting";
	public static final String PUSH_VIBRATE_SETTING = "PushVibrateSetting";
	public static final boolean PUSH_SETTING_OPERATION_ON = true;
	/**
	 * Not read anywhere in this class.
	 */
	public static final boolean PUSH_SETTING_OPERATION_OFF = false;

	/**
	 * Handles the two actions added in onStart; any other action matches neither case and is
	 * ignored.
	 */
	private BroadcastReceiver fcmListenerServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			switch (intentName) {
				case FcmListenerService.NEW_TOKEN_INTENT:
					Log.d(TAG, "Received new token");
					// A token that arrives before register has created fcm is dropped.
					if (fcm == null) {
						return;
					}
					fcm.updateToken(intent.getStringExtra(FcmListenerService.TOKEN_KEY));
					break;
				case FcmListenerService.MESSAGE_RECEIVE_INTENT:
					Log.d(TAG, "Received message intent");
					Bundle extras = intent.getExtras();
					// Static call, so message extras are passed on even when fcm was never
					// created.
					Fcm.sendExtras(extras);
					break;
			}
		}
	};

	@JavascriptInterface
	public boolean isStartFromNotification() {
		return startFromNotification;
	}

}
