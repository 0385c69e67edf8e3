/*
 * Receives Firebase Cloud Messaging callbacks and turns each data message into something the user
 * sees. A new registration token is sent out through the LocalBroadcastManager that onCreate
 * obtains, so onCreate must run before either callback uses the broadcaster. Each message's data
 * map is copied into a Bundle and tagged with the lock state, the app label and a foreground flag.
 * The Bundle then goes to createStatusBarNotification. In background below Android 10 it also goes
 * to generateNotification, which starts a dialog activity; in foreground it is broadcast inside
 * the app. Both display paths take their text from the JSON "aps" entry through getAlert.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends FirebaseMessagingService so the Firebase library delivers token and message callbacks to
 * the overridden methods below.
 */
public class FcmListenerService extends FirebaseMessagingService {

    // Logging Tag
    private static final String TAG = "FcmListenerService";

    /**
     * Extra key under which onNewToken puts the token in the NEW_TOKEN_INTENT broadcast; receivers
     * must read this same key.
     */
    public static final String TOKEN_KEY = "FcmListenerService/TOKEN";
    public static final String NEW_TOKEN_INTENT = "FcmListenerService/NEW_TOKEN";
    /**
     * Action of the in-app broadcast, sent only on the foreground path of onMessageReceived; its
     * extras are the whole message Bundle.
     */
    public static final String MESSAGE_RECEIVE_INTENT = "FcmListenerService/MESSAGE_RECEIVE";

    /**
     * Assigned in onCreate and used by both callbacks; it stays null until onCreate has run.
     */
    private LocalBroadcastManager broadcaster;

    //ダイアログ表示用の最大文字長
    private Integer MAX_LEN_DIALOG_PUSH = 200;
    //ダイアログ表示用文字コード
    private String CHARSET = "Shift_JIS";

    @Override
    public void onCreate() {
        // Obtained once per service instance, so every broadcast goes through the same in-process
        // manager and never leaves the app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when a new registration token is issued; the token is broadcast locally.
     * @param token new Registration token
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        Log.e(TAG, "New token received");

        // Receivers registered for NEW_TOKEN_INTENT get the token under TOKEN_KEY; this method
        // does not store it anywhere else.
        Intent intent = new Intent(NEW_TOKEN_INTENT);
        intent.putExtra(TOKEN_KEY, token);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Listen for message receive including if the app is in the background/kill/foreground
     * @param remoteMessage receive data
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "Received remote message: " + remoteMessage.getData().toString() + " id: " +  remoteMessage.getMessageId());

        // Copies every string pair into a Bundle so the same data can travel as intent extras to
        // the notification, the dialog and in-app receivers.
        Bundle data = new Bundle();
        for(Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }

        //画面ロック中の場合はダイアログpush
        if(isScreenLock()){
            // The lock flag is computed at receive time, and a screen that is off counts as locked
            // (see isScreenLock).
            data.putBoolean("isScreenLock",true);
        }else {
            data.putBoolean("isScreenLock",false);
        }

        //appName取得
        String appName = getAppName(this);
        // The label goes into the Bundle so consumers need not look it up; generateNotification
        // later writes the same key again.
        data.putString("appName", appName);

        // The app counts as background when Fcm.isBackground is set or Fcm.gMyApp is null. A
        // status bar notification is always posted, and the dialog is shown only below Android 10.
        if (Fcm.isBackground || Fcm.gMyApp == null) {
            Log.d(TAG, "Background received");
            // The flag is set before createStatusBarNotification so the Bundle placed in the
            // notification's intent carries it.
            data.putBoolean("foreground", false);
            createStatusBarNotification(getApplicationContext(), data);

            //android10以降はダイアログpushを行わない
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                generateNotification(getApplicationContext(), data);
            }

        } else {
            ////バックグラウンドでなく、最前面の場合（ステータスバー表示）
            Log.d(TAG, "Foreground received");
            data.putBoolean("foreground", true);
            createStatusBarNotification(getApplicationContext(), data);

            //受信内容をアプリ内へブロードキャスト
            Intent intent = new Intent(MESSAGE_RECEIVE_INTENT);
            intent.putExtras(data);
            // Foreground only: receivers of MESSAGE_RECEIVE_INTENT get every data key plus
            // isScreenLock, appName and foreground=true.
            this.broadcaster.sendBroadcast(intent);

        }
    }

    /**
     * Posts the status bar notification for one push. It clears earlier notifications, then picks
     * either a channel (Android 8+) or defaults (older) from the stored sound and vibrate
     * preferences. Tapping it opens HemsST03_SP with the push Bundle.
     */
    public void createStatusBarNotification(Context context, Bundle pushBundle) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //配信された全通知のキャンセル
        notificationManager.cancelAll();

        String appName = getAppName(this);
        Intent notificationIntent = new Intent(context, HemsST03_SP.class);
        // フラグの設定
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Bundle情報をIntentに格納
        notificationIntent.putExtra("pushBundle", pushBundle);
        notificationIntent.putExtra("onNotificationStatusBar", true);
        notificationIntent.putExtra("startFromNotification", true);


        PendingIntent intent = null;
        // PendingIntentインスタンスの生成
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // With request code 0 and FLAG_UPDATE_CURRENT, all notifications share one
            // PendingIntent, and the newest push replaces its extras; FLAG_IMMUTABLE is added from
            // API 23, where it exists.
            intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        // Empty when the aps entry is missing or is not valid JSON, so the notification text can
        // be blank.
        String alert = getAlert(pushBundle);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String time = sdf.format(Calendar.getInstance().getTime());

        //ティッカーにテロップさせたい文字列
        String ticker = appName + "：" + alert;

        SharedPreferences sharedPref= PreferenceManager.getDefaultSharedPreferences(context);
        // Both settings fall back to HemsST03_SP.PUSH_SETTING_OPERATION_ON when they were never
        // saved.
        boolean sound = sharedPref.getBoolean(HemsST03_SP.PUSH_SOUND_SETTING, HemsST03_SP.PUSH_SETTING_OPERATION_ON);
        boolean vibrate = sharedPref.getBoolean(HemsST03_SP.PUSH_VIBRATE_SETTING, HemsST03_SP.PUSH_SETTING_OPERATION_ON);
        Log.d("SettingPushNotification", "Sound:" + sound);
        Log.d("SettingPushNotification", "Vibrate:" + vibrate);

        // Only used below Android 8, where setDefaults applies it; from Android 8 the chosen
        // channel decides sound and vibration.
        int defaults = 0;

        if(sound && vibrate){
            //音とバイブ両方
            defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        }else if(!sound && vibrate){
            //バイブのみ
            defaults = Notification.DEFAULT_VIBRATE;
        }else if(sound && !vibrate){
            //音のみ
            defaults = Notification.DEFAULT_SOUND;
        }else{
            //両方なし
            defaults = 0;
        }

        NotificationCompat.Builder builder;

        // From Android 8, sound and vibration are fixed per channel, so there is one channel id
        // for each sound/vibrate combination, in normal and high-importance variants. Creating a
        // channel whose id already exists does not change its sound or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            //通知チャンネルの生成
            NotificationChannel allChannel = new NotificationChannel("all_channel", "All", NotificationManager.IMPORTANCE_DEFAULT);
            allChannel.enableVibration(true);
            notificationManager.createNotificationChannel(allChannel);

            NotificationChannel soundChannel = new NotificationChannel("sound_channel", "Sound", NotificationManager.IMPORTANCE_DEFAULT);
            soundChannel.enableVibration(false);
            notificationManager.createNotificationChannel(soundChannel);

            NotificationChannel vibrateChannel = new NotificationChannel("vibrate_channel", "Vibrate", NotificationManager.IMPORTANCE_DEFAULT);
            // setSound(null, null) makes the channel silent; without it the channel keeps the
            // default notification sound.
            vibrateChannel.setSound(null, null);
            vibrateChannel.enableVibration(true);
            notificationManager.createNotificationChannel(vibrateChannel);

            NotificationChannel noneChannel = new NotificationChannel("none_channel", "None", NotificationManager.IMPORTANCE_DEFAULT);
            noneChannel.setSound(null, null);
            noneChannel.enableVibration(false);
            notificationManager.createNotificationChannel(noneChannel);

            //////////////////////////////////////
            //android10バックグラウンドバージョン
            NotificationChannel allChannelHigh = new NotificationChannel("all_channel_high", "All", NotificationManager.IMPORTANCE_HIGH);
            allChannelHigh.enableVibration(true);
            notificationManager.createNotificationChannel(allChannel);

            NotificationChannel soundChannelHigh = new NotificationChannel("sound_channel_high", "Sound", NotificationManager.IMPORTANCE_HIGH);
            soundChannelHigh.enableVibration(false);
            notificationManager.createNotificationChannel(soundChannelHigh);

            NotificationChannel vibrateChannelHigh = new NotificationChannel("vibrate_channel_high", "Vibrate", NotificationManager.IMPORTANCE_HIGH);
            vibrateChannelHigh.setSound(null, null);
            vibrateChannelHigh.enableVibration(true);
            notificationManager.createNotificationChannel(vibrateChannelHigh);

            NotificationChannel noneChannelHigh = new NotificationChannel("none_channel_high", "None", NotificationManager.IMPORTANCE_HIGH);
            noneChannelHigh.setSound(null, null);
            noneChannelHigh.enableVibration(false);
            notificationManager.createNotificationChannel(noneChannelHigh);


            //バックグラウンドかどうかのフラグ
            boolean isAppBackground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (Fcm.isBackground || Fcm.gMyApp == null );

            //本体設定をもとに通知の設定
            if(sound && vibrate){
                //音とバイブ両方
                notificationManager.createNotificationChannel(isAppBackground ? allChannelHigh : allChannel);
                // The builder's channel id must match the channel registered just above. High
                // importance is used only on Android 10+ with the app in background, the case
                // where onMessageReceived shows no dialog.
                builder =  new NotificationCompat.Builder(context, isAppBackground ? "all_channel_high" : "all_channel");
            }else if(!sound && vibrate){
                //バイブのみ
                notificationManager.createNotificationChannel(isAppBackground ? vibrateChannelHigh : vibrateChannel);
                builder =  new NotificationCompat.Builder(context, isAppBackground ? "vibrate_channel_high" : "vibrate_channel");
            }else if(sound && !vibrate){
                //音のみ
                notificationManager.createNotificationChannel(isAppBackground ? soundChannelHigh : soundChannel);
                // Example: sound on, vibrate off, app in background on Android 11 picks
                // sound_channel_high; the same settings in foreground pick sound_channel.
                builder =  new NotificationCompat.Builder(context, isAppBackground ? "sound_channel_high" : "sound_channel");
            }else{
                //両方なし
                notificationManager.createNotificationChannel(isAppBackground ? noneChannelHigh : noneChannel);
                builder =  new NotificationCompat.Builder(context, isAppBackground ? "none_channel_high" : "none_channel");
            }
        }else{
            //バージョンが8未満は従来どおりの処理
            builder =  new NotificationCompat.Builder(context);
            // Below Android 8 the builder has no channel, so the preference-derived defaults
            // decide sound and vibration; with both off, defaults stays 0.
            builder.setDefaults(defaults);
        }


        // The ticker joins the app label and the alert text. The content intent is the
        // PendingIntent built above, and auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder b = builder.setTicker(ticker)
                //ステータスバーに表示される。
                .setContentText(alert)
                //詳細画面
                .setWhen(System.currentTimeMillis())
                //表示する時間を通知が作成された時間に
                .setContentTitle(appName)
                //通知ヘッダ
                .setContentIntent(intent)
                //ユーザーがタップした時のIntentを登録
                .setAutoCancel(true);
        //通知をタップした時ステータスバーから削除する

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //android 5.0以降
            //アイコンを白ぬきにする
            b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R.drawable.app_icon_notif);
        }else{
            // Below Android 5 the launcher icon is used; from 5.0 a separate notification drawable
            // is set, with public lock screen visibility.
            b.setSmallIcon(context.getApplicationInfo().icon);
        }

        //通知バッチ数更新
        // msgcnt値がサーバーから来た時のみ通知バッチ更新する。
        String msgCount = pushBundle.getString("msgcnt");
        if(msgCount != null) {
            // Only set when msgcnt is present, and the value must be a decimal integer string for
            // parseInt.
            b.setNumber(Integer.parseInt(msgCount));
        }

        int notificationId = 0;
        try
        {
            // A missing notId makes parseInt throw NumberFormatException, so the id stays 0. Since
            // notify keys on the appName tag plus the id, pushes without notId replace one
            // another.
            notificationId = Integer.parseInt(pushBundle.getString("notId"));
        }
        catch(NumberFormatException ex) {
            Log.e(TAG, "Number format exception - Error parsing Notification ID: " + ex.getMessage());
        }
        catch(Exception ex) {
            Log.e(TAG, "Number format exception - Error parsing Notification ID" + ex.getMessage());
        }

        //ステータスバーに通知が行くようになる
        notificationManager.notify(appName, notificationId, b.build());
    }

    /**
     * ダイアログ用push
     *
     */
    public void generateNotification(Context context, Bundle pushBundle) {

        // Dialog path: the alert is read the same way as for the status bar, then cut to at most
        // MAX_LEN_DIALOG_PUSH bytes in CHARSET for display.
        String alert = getAlert(pushBundle);
        String sDialogMsg = leftB(alert, MAX_LEN_DIALOG_PUSH, CHARSET);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        String appName = getAppName(this);

        Intent notificationIntent = new Intent(context, PushDialogActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // These keys are written into the caller's Bundle itself, so it gains alert (shortened)
        // and fullAlert (complete) as a side effect.
        pushBundle.putString("appName", appName);
        pushBundle.putString("alert", sDialogMsg);
        pushBundle.putString("fullAlert", alert);

        // Bundle情報をIntentに格納
        notificationIntent.putExtra("pushBundle", pushBundle);
        // PendingIntentインスタンスの生成
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, which
        // is why that flag is set above.
        context.getApplicationContext().startActivity(notificationIntent);
    }

    /**
     * Returns the app's display label from the package manager, cast from CharSequence to String.
     */
    private String getAppName(Context context) {

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        PackageManager packageManager = context.getPackageManager();
        return (String)packageManager.getApplicationLabel(applicationInfo);
    }

    //aps-alertを取得
    private String getAlert(Bundle pushBundle){

        // Starts empty so that any failure below still returns an empty alert rather than null.
        String alert="";

        try{
            // Expects aps to hold JSON object text with a string alert field, e.g. {"alert":"Hi"}
            // gives Hi. A null aps, bad JSON or a missing key is caught below.
            JSONObject jsonAps = new JSONObject(pushBundle.getString("aps"));
            alert = jsonAps.getString("alert");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return alert;
    }

    /** 文字列の左端からバイト数指定して取得
     * @param str 対象文字列
     * @param maxBytes 最大バイト数
     * @param charsetName エンコーディング
     * @return 文字列の左から指定したバイト数（超過時は末尾に"..."）
     */
    private String leftB(String str, Integer maxBytes, String charsetName) {

        int i;
        StringBuffer sB = new StringBuffer();
        int lenByte = 0;
        try {
            // Adds the encoded byte count of each char in turn. Example: if every char encodes to
            // 2 bytes and maxBytes is 200, 100 chars fit exactly, and a 101st char makes the
            // result those 100 plus "...".
            for (i = 0; i < str.length(); i++) {
                String charAt = str.substring(i, i + 1);
                byte[] byteArray = charAt.getBytes(charsetName);

                //バイト数+現在文字のバイト数が最大表示文字数を超えていたら"..."を付けて返す
                if (lenByte + byteArray.length > maxBytes) {
                    // The dots come after the limit, so the returned text can exceed maxBytes by
                    // three characters.
                    return sB.toString().concat("...");
                }
                lenByte += byteArray.length;
                sB.append(charAt);
            }
        } catch (Exception e) {
            // An unsupported charset or a null str lands here, and the text collected so far is
            // returned, which is empty in both of those cases.
            e.printStackTrace();
        }

        return sB.toString();
    }

    /**
     * 画面ロック判定処理
     * @return 画面ロック状態（画面OFFの場合もロック扱い）
     */
    private boolean isScreenLock() {

        //画面ON/OFF状態取得
        PowerManager objPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // isScreenLock starts true, so a screen that is off counts as locked without asking the
        // keyguard.
        boolean isScreenON = objPowerManager.isScreenOn();

        boolean isScreenLock = true;

        //画面がONの場合のみ画面ロック判定
        if (isScreenON) {
            //画面ロック状態取得
            KeyguardManager objKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // With the screen on, the result is the keyguard's restricted-input state.
            if (objKeyguardManager.inKeyguardRestrictedInputMode()) {

                Log.v(TAG, "isScreenLock is locked");
                //ロック状態
                isScreenLock = true;
            } else {
                //非ロック状態
                isScreenLock = false;
            }
        }

        return isScreenLock;
    }
}
