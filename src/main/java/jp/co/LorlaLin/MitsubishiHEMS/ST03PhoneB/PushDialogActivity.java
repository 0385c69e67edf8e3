/*
 * Shows a dialog for a push message passed in the "pushBundle" extra, using a lock-screen layout
 * when that bundle's isScreenLock is set and filling in the title and message. It closes at once
 * when Fcm.isActive() and the bundle's foreground flag are both true. Window flags and a short
 * wake lock wake the device and show the dialog over the lock screen. The OK button starts the
 * app's launch intent with a "startFromNotification" extra, and either button closes the dialog.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class PushDialogActivity extends Activity implements OnClickListener {

	private static String TAG = "DialogPush";
	Button ok;
	Button cancel;
	PowerManager.WakeLock screenOn;
	boolean click = true;

	@Override
	public void onAttachedToWindow() {
		// Adding these flags once the window exists lets the dialog appear over the lock screen,
		// turn the screen on, dismiss the keyguard and keep the screen on while shown.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isActive = Fcm.isActive();

		String alert = "";
		String appname = "";
		boolean isScreenLock = false;
		TextView mTextView;

		Intent mIntent = getIntent();
		Bundle bundle = mIntent.getExtras();

		// Without extras no layout is loaded and no buttons are wired; only the wake-up below
		// still runs.
		if (bundle != null) {
			Bundle pushBundle = bundle.getBundle("pushBundle");
			alert = pushBundle.getString("alert");
			isScreenLock = pushBundle.getBoolean("isScreenLock");
			if (isScreenLock) {
				setContentView(R.layout.dialogpush_lock);
			} else {
				setContentView(R.layout.dialogpush);
			}
			ok = findViewById(R.id.btnPushOk);
			ok.setOnClickListener(this);
			cancel = findViewById(R.id.btnPushCancel);
			cancel.setOnClickListener(this);

			appname = pushBundle.getString("appName");
			TextView titleText = findViewById(R.id.txtTitle);
			titleText.setText(appname);

			boolean foreground = pushBundle.getBoolean("foreground");

			// When Fcm reports active and the push arrived in the foreground, the dialog closes
			// without showing the message.
			if (isActive && foreground) {
				Log.v(TAG, "isBackground TRUE");
				finish();
			} else {
				Log.v(TAG, "isBackground FALSE");

				mTextView = findViewById(R.id.txtMessage);

				mTextView.setText(alert);

				// The line count is only known once the text has been laid out
				mTextView.post(new Runnable() {
					@Override
					public void run() {
						// A message that wraps is aligned top-left so it reads from its start; a
						// single line is centred.
						if (mTextView.getLineCount() > 1) {
							mTextView.setGravity(Gravity.TOP | Gravity.LEFT);
						} else {
							mTextView.setGravity(Gravity.CENTER);
						}
					}
				});
			}
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, so releasing straight away gives a
		// brief wake, and FLAG_KEEP_SCREEN_ON keeps it on afterwards.
		screenOn = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "DialogWakeup");
		screenOn.acquire();
		screenOn.release();
	}

	@Override
	public void onClick(View view) {
		boolean isActive = Fcm.isActive();
		// Cancel only logs; both buttons reach finish() below.
		switch (view.getId()) {
		case R.id.btnPushCancel:
			Log.v(TAG, "Cancel button");
			break;
		case R.id.btnPushOk:
			Log.v(TAG, "Ok button " + isActive);
			forceMainActivityReload();
			break;
		default:
			break;
		}
		finish();
	}

	private void cancelAllNotification() {
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	private void forceMainActivityReload() {
		PackageManager pm = getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(getApplicationContext()
				.getPackageName());
		// The extra is set on the app's own launch intent so the started activity can tell it was
		// opened from this dialog.
		launchIntent.putExtra("startFromNotification", true);
		startActivity(launchIntent);
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

}
