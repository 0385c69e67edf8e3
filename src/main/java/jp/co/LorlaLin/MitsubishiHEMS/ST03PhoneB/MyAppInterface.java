/*
 * Configures the activity's WebView and carries native-to-page calls. initWebViewSettings must run
 * once after the activity's layout is set, because it fills the webView field that sendJavascript
 * and sendUrl use. sendJavascript builds a "javascript:" URL from a function name and string
 * arguments and loads it, on the UI thread for newer Android versions. A separate text buffer,
 * appended to by execJS and drained by getPendingJS under the same lock, collects script for later
 * retrieval. The WebViewClient fires deviceready once, on the first finished page that is not an
 * about: URL.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class MyAppInterface {

	public static final String TAG = "MyAppInterface";

	//Variable Webview
	protected AdvancedWebView webView;
	private Context mContext;
	private Activity mActivity;
	/**
	 * Set once by MyWebViewClient and never reset, so deviceready fires only once per instance.
	 */
	private boolean isPageFinished = false;

	/**
	 * Always begins with the "javascript: " prefix; getPendingJS restores it after each drain.
	 */
	private StringBuilder mPendingJS = new StringBuilder("javascript: ");
	private final Object LOCK = new Object();

	MyAppInterface(Context context, Activity activity) {
		mContext = context;
		mActivity = activity;
	}

	@SuppressWarnings("deprecation")
	/**
	 * init WebView
	 * @return MyAppInterface
	 */
	public MyAppInterface initWebViewSettings() {
		webView = mActivity.findViewById(R.id.webview);
		webView.requestFocusFromTouch();
		webView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	webView.addJavascriptInterface(mActivity, "myCls");
        webView.addJavascriptInterface(mActivity, "MyApp");
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		// An initial scale of 0 leaves the zoom at the WebView default.
		webView.setInitialScale(0);
		webView.setVerticalScrollBarEnabled(false);

		//init WebView settings
		WebSettings webSettings = webView.getSettings();
		// Fixes text at 100 percent.
		webSettings.setTextZoom(100);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowUniversalAccessFromFileURLs(true);
		}

		//WebStorage enable
		String databasePath = webView.getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath(databasePath );
		webSettings.setGeolocationDatabasePath(databasePath );
		webSettings.setDomStorageEnabled(true);
		// App cache limit of 5 MB (5 × 1048576 bytes).
		webSettings.setAppCacheMaxSize(5 * 1048576);
		webSettings.setAppCachePath(databasePath );
		webSettings.setAppCacheEnabled(true);

		return this;
	}

	public AdvancedWebView getWebView() {
		return webView;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public Context getContext() {
		return mContext;
	}

	public Boolean getPageFinished() {
		return isPageFinished;
	}

	//Function
	public void sendJavascript(String function) {
		sendJavascript(function, new ArrayList<String>());
	}

	public void sendJavascript(String function, String param) {
		ArrayList<String> list = new ArrayList<>();
		list.add(param);
		sendJavascript(function, list);
	}

	public void sendJavascript(String function, ArrayList<String> list) {
		// Example: function "f" with list ["a","b"] builds "javascript:f('a','b','", drops the
		// last two characters, and appends ");" to give "javascript:f('a','b');"; an empty list
		// gives "javascript:f();".
		String jsStr = "javascript:" + function + "(";
		Iterator i = list.iterator();
		if (i.hasNext()) {
			jsStr += "'";
			while (i.hasNext()) {
				jsStr += i.next() + "','";
			}
			jsStr = jsStr.substring(0, jsStr.length() - 2);
		}
		jsStr += ");";

		final String jsStrFinal = jsStr;

		Log.v(TAG, "sendJavascript: " + jsStr);
		if (function != null && webView != null) {
            //CallBack webView
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				webView.loadJavascript(jsStr);
			} else {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(jsStrFinal);
					}
				});
			}
		}
	}

	public void sendUrl(final String url) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	@JavascriptInterface
	public String getPendingJS() {
		// Returns all script queued since the last call, then resets the buffer to the bare
		// prefix, so nothing is returned twice.
		synchronized (LOCK) {
			String pendingJS = this.mPendingJS.toString();
			this.mPendingJS.setLength(0);
			this.mPendingJS.append("javascript: ");
			return pendingJS;
		}
	}

	public void execJS(String script) {
		synchronized (LOCK) {
			// Each script is followed by "; " so queued scripts run one after another in a single
			// URL.
			this.mPendingJS.append(script)
					.append("; ");
		}
	}


	//WebViewClient
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished");
			super.onPageFinished(view, url);

			// about: pages such as about:blank are skipped, so deviceready waits for the first
			// real page.
			if (!isPageFinished && !url.startsWith("about:")) {
				sendJavascript("fireDocumentEvent","deviceready");
				isPageFinished = true;
			}
		}
	}

	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			Log.v("ChromeClient", "invoked: onConsoleMessage() - "+sourceID+":"+lineNumber+" - "+message);
			super.onConsoleMessage(message, lineNumber, sourceID);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cmsg) {
			Log.v("ChromeClient",cmsg.message() + " -- From line "
					+ cmsg.lineNumber() + " of "
					+ cmsg.sourceId() );
			// Returning true marks the message as handled, so only this log line is written.
			return true;
		}
	}

}
