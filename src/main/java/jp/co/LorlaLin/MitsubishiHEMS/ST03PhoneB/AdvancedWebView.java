package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * WebView with JavaScript enabled that can also pass script straight to the internal WebViewCore
 * by reflection. This only works on API levels below 19; elsewhere loadJavascript does nothing.
 */
public class AdvancedWebView extends WebView {
	Object mWebViewCore;
	Method mSendMessageMethod;

	// message code of WebViewCore's EXECUTE_JS action
	private static final int EXECUTE_JS = 194;
	
	boolean initFailed = false;

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		initReflection();
	}

	private void initReflection() {
		try {
			// Looks up WebViewCore and its sendMessage method so that messages can be
			// handed to WebViewCore's message handler
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// On API 16 to 18 the core is held by the provider object behind mProvider, so it
				// is read from there. From 19 on neither branch runs, mWebViewCore stays null and
				// mSendMessageMethod is never set.
				Field providerField = WebView.class.getDeclaredField("mProvider");
				providerField.setAccessible(true);
				Object webViewClassic = providerField.get(this);
				Class<?> webViewClassicClass = webViewClassic.getClass();

				Field mWebViewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");

				mWebViewCoreField.setAccessible(true);
				mWebViewCore = mWebViewCoreField.get(webViewClassic);
			}
			else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					// Below API 16 the field is declared on WebView itself.
					Field mWebViewCoreField = WebView.class.getDeclaredField("mWebViewCore");
				
                	mWebViewCoreField.setAccessible(true);
                	mWebViewCore = mWebViewCoreField.get(this);
				}
			}

			if (mWebViewCore != null) {
				mSendMessageMethod = mWebViewCore.getClass().getDeclaredMethod("sendMessage", Message.class);
				mSendMessageMethod.setAccessible(true);
			}

		} catch (Throwable t) {
			// Any lookup failure is only logged and leaves mSendMessageMethod null.
			t.printStackTrace();
		}
	}

	/**
	 * Execute a string of JavaScript through WebViewCore.
	 * @param javascript
	 */
	public void loadJavascript(String javascript) {
		// Nothing in this class sets initFailed, so while the method is missing every call repeats
		// the whole lookup.
		if (mSendMessageMethod == null && !initFailed) {
			// if the reflection stuff somehow fails, try to do this again.
			initReflection();
		}

		if (mSendMessageMethod != null) {
			// create and send a message to webviewcore with the EXECUTE_JS action.
			Message execMessage = Message.obtain(null, EXECUTE_JS, javascript);
			
			try {
				// Invocation errors are swallowed and the script is dropped.
				mSendMessageMethod.invoke(mWebViewCore, execMessage);
				
			} catch (Throwable t) {}
		}
	}
	
	InputMethodManager imm;
}
