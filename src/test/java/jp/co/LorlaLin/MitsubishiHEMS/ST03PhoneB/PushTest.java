/*
 * Tests the push path under Robolectric. FcmListenerService takes new tokens and messages. Once
 * the page has called register with a callback name, events reach it as javascript:onPush(json)
 * calls. Messages also post notifications whose channel follows the sound and vibration settings
 * and whether the activity is in front. Fcm keeps state in static fields, so setUp clears three of
 * them before starting a fresh activity and service. Later tests check PushDialogActivity's
 * buttons and the intent a notification tap sends.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private ActivityController<HemsST03_SP> controller;
	private HemsST03_SP activity;
	private ShadowWebView page;
	private FcmListenerService service;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		// Fcm keeps its state in static fields, which outlive a test
		ReflectionHelpers.setStaticField(Fcm.class, "gECB", null);
		ReflectionHelpers.setStaticField(Fcm.class, "gCachedExtras", null);
		// gMyApp is set directly and the other two are reached by reflection; all are cleared
		// before startApp, so the new activity finds no earlier test's state.
		Fcm.gMyApp = null;
		startApp();
		service = Robolectric.buildService(FcmListenerService.class).create().get();
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void startApp() {
		controller = Robolectric.buildActivity(HemsST03_SP.class).setup();
		activity = controller.get();
		page = shadowOf((WebView) activity.findViewById(R.id.webview));
	}

	private String lastCall() {
		shadowOf(Looper.getMainLooper()).idle();
		return page.getLastLoadedUrl();
	}

	/** The JSON that the page's callback onPush was last given. */
	private JSONObject pushed() throws Exception {
		String call = lastCall();
		// The call itself is the failure message, so a wrong event shows what the page did get.
		assertTrue(call, call.startsWith("javascript:onPush("));
		return new JSONObject(call.substring("javascript:onPush(".length(), call.length() - 1));
	}

	private static RemoteMessage message(String... keysAndValues) {
		Map<String, String> data = new HashMap<>();
		// Arguments alternate key and value; an odd count fails on the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new RemoteMessage(data, "m1");
	}

	private Notification posted(int id) {
		return shadowOf(notifications).getNotification(activity.getString(R.string.app_name), id);
	}

	@Test
	public void registerHandsTheTokenToThePagesCallback() throws Exception {
		activity.register("onPush");
		JSONObject json = pushed();
		assertEquals("registered", json.getString("event"));
		assertFalse(json.getString("regid").isEmpty());
	}

	@Implements(FirebaseInstanceId.class)
	public static class ShadowFailingInstanceId {
		@Implementation
		public Task<InstanceIdResult> getInstanceId() {
			// Every token request fails with this message, which the page then receives as msg.
			return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
		}
	}

	/**
	 * instrumentedPackages lets Robolectric apply the shadow to classes in that package.
	 */
	@Test
	@Config(shadows = ShadowFailingInstanceId.class, instrumentedPackages = "com.google.firebase.iid")
	public void aFailedRegistrationGivesTheError() throws Exception {
		activity.register("onPush");
		JSONObject json = pushed();
		assertEquals("error", json.getString("event"));
		assertEquals("SERVICE_NOT_AVAILABLE", json.getString("msg"));
	}

	@Test
	public void aNewTokenReachesTheRegisteredPage() throws Exception {
		activity.register("onPush");
		// Idling here lets the registration call through first, so pushed later reads only the
		// call that the new token caused.
		lastCall();
		service.onNewToken("token-2");
		assertEquals("token-2", pushed().getString("regid"));
	}

	@Test
	public void aForegroundMessageIsNotifiedAndHandedToThePage() throws Exception {
		activity.register("onPush");
		lastCall();
		// notId 7 becomes the notification id, msgcnt becomes its number and the alert in aps
		// becomes its text; the title is the app name.
		service.onMessageReceived(message("aps", "{\"alert\":\"Bath is ready\"}", "msgcnt", "3", "notId", "7",
				"message", "hello", "extra", "[1,2]", "collapse_key", "bath"));
		Notification notification = posted(7);
		// all_channel is used while the activity is in front; the background test expects
		// all_channel_high instead.
		assertEquals("all_channel", notification.getChannelId());
		assertEquals(3, notification.number);
		assertEquals("Bath is ready", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(activity.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));

		// message, msgcnt, collapse_key and foreground sit at the top of the JSON. aps and extra
		// go into payload, parsed as JSON, and collapse_key is left out of payload.
		JSONObject json = pushed();
		assertEquals("message", json.getString("event"));
		assertEquals("hello", json.getString("message"));
		assertEquals("3", json.getString("msgcnt"));
		assertEquals("bath", json.getString("collapse_key"));
		assertTrue(json.getBoolean("foreground"));
		JSONObject payload = json.getJSONObject("payload");
		assertEquals("Bath is ready", payload.getJSONObject("aps").getString("alert"));
		assertEquals(2, payload.getJSONArray("extra").getInt(1));
		assertFalse(payload.has("collapse_key"));
	}

	@Test
	public void payloadTextThatIsNotJsonIsKeptAsItIs() throws Exception {
		activity.register("onPush");
		lastCall();
		Bundle extras = new Bundle();
		extras.putString("from", "server");
		extras.putString("aps", "{broken");
		extras.putString("coldstart", "yes");
		// sendExtras is called directly with a Bundle. The aps text does not parse as JSON, so it
		// stays a string, and coldstart with the text yes still reads false.
		Fcm.sendExtras(extras);
		JSONObject json = pushed();
		assertEquals("server", json.getString("from"));
		assertFalse(json.getBoolean("coldstart"));
		assertEquals("{broken", json.getJSONObject("payload").getString("aps"));
	}

	@Test
	public void aMessageBeforeTheNewPageRegistersIsKeptUntilThen() throws Exception {
		activity.register("onPush");
		lastCall();
		// The first activity is destroyed and a new one started, so the message arrives before the
		// new page has registered.
		controller.pause().stop().destroy();
		startApp();
		service.onMessageReceived(message("message", "early"));
		// The page's last call is still the resume event, so the message has not been delivered
		// yet.
		assertEquals("javascript:fireDocumentEvent('resume');", lastCall());
		activity.register("onPush");
		assertEquals("early", pushed().getString("message"));
	}

	@Test
	public void aBackgroundMessageIsOnlyNotified() throws Exception {
		activity.register("onPush");
		lastCall();
		controller.pause();
		// notId x is not a number and the notification gets id 0; an aps without alert gives empty
		// text.
		service.onMessageReceived(message("notId", "x", "aps", "{}"));
		Notification notification = posted(0);
		assertEquals("all_channel_high", notification.getChannelId());
		assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT));
		// The page's last call is still pause, so a background message reaches only the
		// notification.
		assertEquals("javascript:fireDocumentEvent('pause');", lastCall());
	}

	@Test
	public void theChannelFollowsTheSoundAndVibrationSettings() {
		activity.register("onPush");
		activity.setSoundOperation(false);
		// With no notId each message gets id 0 and replaces the last. Sound off with vibration on
		// gives vibrate_channel, both off gives none_channel, and sound on with vibration off
		// gives sound_channel.
		service.onMessageReceived(message());
		assertEquals("vibrate_channel", posted(0).getChannelId());
		activity.setVibrateOperation(false);
		service.onMessageReceived(message());
		assertEquals("none_channel", posted(0).getChannelId());
		activity.setSoundOperation(true);
		service.onMessageReceived(message());
		assertEquals("sound_channel", posted(0).getChannelId());
	}

	private PushDialogActivity pushDialog(boolean screenLocked, boolean foreground) {
		Bundle push = new Bundle();
		push.putString("alert", "Bath is ready");
		push.putString("appName", "HEMS ST03");
		push.putBoolean("isScreenLock", screenLocked);
		push.putBoolean("foreground", foreground);
		Intent intent = new Intent(activity, PushDialogActivity.class).putExtra("pushBundle", push);
		return Robolectric.buildActivity(PushDialogActivity.class, intent).setup().get();
	}

	private static View layoutOf(PushDialogActivity dialog) {
		// The first child of the content view is the dialog's own layout, whose background
		// reflects the lock-screen flag.
		return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void pushDialogOkStartsTheAppFromTheNotification() {
		PushDialogActivity dialog = pushDialog(false, false);
		assertEquals("HEMS ST03", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("Bath is ready", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
		assertNull(layoutOf(dialog).getBackground());
		// OK starts HemsST03_SP marked startFromNotification and finishes the dialog.
		dialog.findViewById(R.id.btnPushOk).performClick();
		Intent started = shadowOf(dialog).getNextStartedActivity();
		assertEquals(HemsST03_SP.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("startFromNotification", false));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void pushDialogOnTheLockScreenCancelsWithoutStartingTheApp() {
		PushDialogActivity dialog = pushDialog(true, false);
		// On the lock screen the layout gets the opaque colour 0xFF202020; without the flag it has
		// no background.
		assertEquals(0xFF202020, ((ColorDrawable) layoutOf(dialog).getBackground()).getColor());
		dialog.findViewById(R.id.btnPushCancel).performClick();
		assertNull(shadowOf(dialog).getNextStartedActivity());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void aForegroundPushDialogClosesAtOnce() {
		// With foreground true the dialog is already finishing when setup ends.
		assertTrue(pushDialog(false, true).isFinishing());
	}

	@Test
	public void theNotificationStartsOrReentersTheApp() {
		service.onMessageReceived(message("notId", "1"));
		// The saved intent is the one the notification's tap would send; it marks a freshly
		// started activity as started from the notification.
		Intent tap = shadowOf(posted(1).contentIntent).getSavedIntent();
		assertTrue(Robolectric.buildActivity(HemsST03_SP.class, tap).setup().get().isStartFromNotification());
		// Handed to the running activity as a new intent, the tap intent sets the same flag and
		// calls the page's toNotification.
		controller.newIntent(tap);
		assertTrue(activity.isStartFromNotification());
		assertEquals("javascript:window.navigationHandler.toNotification();", lastCall());
	}
}
