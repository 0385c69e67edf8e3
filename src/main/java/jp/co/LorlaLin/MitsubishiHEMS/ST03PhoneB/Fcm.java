/*
 * Bridges Firebase push registration and push payloads to the web page by calling a named
 * JavaScript function with a JSON event. register stores the callback name and fetches the
 * instance token asynchronously. On success it sends a registered event and then any push that
 * arrived before registration; on failure it sends an error event. sendJavascript builds a
 * javascript: URL and hands it to the app's sendUrl. The callback name, the app, the cached push
 * and the background flag are static and shared by every instance, so the latest Fcm and the
 * latest register call win.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プッシュ通知
 */
public class Fcm {
  public static final String TAG = "Dialogs";

  protected MyAppInterface myApp;

  /**
   * State is kept in static fields so that sendJavascript and sendExtras can reach the page
   * without an instance. Each new Fcm replaces gMyApp.
   */
  Fcm(MyAppInterface mycontext) {
    myApp = mycontext;
    gMyApp = mycontext;
    isBackground = false;
  }

  public void onDestroy() {
    isBackground = false;
    // With the callback name cleared, later pushes go to the cache in sendExtras instead of to the
    // page, until register is called again.
    gECB = null;
  }

  public void updateToken(String token) {
    try {
      JSONObject json = new JSONObject().put("event", "registered");
      json.put("regid", token);

      Log.v(TAG, "updateToken: " + json.toString());
      Fcm.sendJavascript(json);
    } catch (JSONException e) {
      Log.e(TAG, "updateToken: JSON exception");
    }
  }

  /**
   * The listeners are tied to the activity, so they are removed if the activity stops before the
   * token arrives.
   */
  public void register(String cb) {
    gECB = cb;
    Log.v(TAG, "execute: ECB=" + gECB);

    Activity activity = myApp.getActivity();
    final Fcm self = this;
    FirebaseInstanceId.getInstance().getInstanceId()
      .addOnSuccessListener(activity, new OnSuccessListener<InstanceIdResult>() {
        @Override
        public void onSuccess(InstanceIdResult instanceIdResult) {
          // Get new Instance ID token
          String newToken = instanceIdResult.getToken();
          self.updateToken(newToken);

          // Cached extras are flushed only after the registered event, so the page sees
          // registration first.
          if (gCachedExtras != null) {
            Log.v(TAG, "sending cached extras");
            sendExtras(gCachedExtras);
            gCachedExtras = null;
          }
        }
      })
      .addOnFailureListener(activity, new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
          Log.e(TAG, "onError - error message: " + e);
          self.sendError(e.getMessage());
        }
      });
  }

  private void sendError(String message) {
    Log.v(TAG, "onRecoverableError" + message);

    try {
      JSONObject json = new JSONObject().put("event", "error");
      json.put("msg", message);

      sendJavascript(json);
      Log.v(TAG, "onRecoverableError: " + json.toString());
    } catch (JSONException e) {
      Log.e(TAG, "sendError: JSON exception");
    }
  }

  private static String gECB;
  public static MyAppInterface gMyApp;
  private static Bundle gCachedExtras = null;
  public static boolean isBackground;

  public static boolean isActive() {
    return true;
  }

  public static void sendJavascript(JSONObject json) {
    // For a callback named "onPush" and {"event":"error"} this gives
    // javascript:onPush({"event":"error"}). While gECB or gMyApp is null the JSON is dropped,
    // not cached.
    String url = "javascript:" + gECB + "(" + json.toString() + ")";
    Log.v(TAG, "sendJavascript: " + url);

    if (gECB != null && Fcm.gMyApp != null) {
      Fcm.gMyApp.sendUrl(url);
    }
  }

  public static void sendExtras(Bundle extras) {
    // Only the last pending bundle is kept, so a second push before registration overwrites the
    // first. A null bundle is ignored.
    if (extras != null) {
      if (gECB != null && gMyApp != null) {
        sendJavascript(convertBundleToJson(extras));
      } else {
        Log.v(TAG, "sendExtras: caching extras to send at a later time.");
        gCachedExtras = extras;
      }
    }
  }

  private static JSONObject convertBundleToJson(Bundle extras) {
    try {
      JSONObject json;
      json = new JSONObject().put("event", "message");
      JSONObject jsondata = new JSONObject();
      // Keys are sorted into the top level or into payload. from and collapse_key go to the top
      // level, and foreground and coldstart go there as booleans. message, msgcnt and soundname go
      // to the top level and, when they are strings, also into payload. Other string values go
      // only into payload, and non-string values of other keys are dropped. Example:
      // {message:"Hi", data:"{\"a\":1}", n:3} gives
      // {"event":"message","message":"Hi","payload":{"message":"Hi","data":{"a":1}}}.
      Iterator<String> it = extras.keySet().iterator();
      while (it.hasNext()) {
        String key = it.next();
        Object value = extras.get(key);

        if (key.equals("from") || key.equals("collapse_key")) {
          json.put(key, value);
        } else if (key.equals("foreground")) {
          json.put(key, extras.getBoolean("foreground"));
        } else if (key.equals("coldstart")) {
          json.put(key, extras.getBoolean("coldstart"));
        } else {
          if (key.equals("message") || key.equals("msgcnt") || key.equals("soundname")) {
            json.put(key, value);
          }

          if (value instanceof String) {
            String strValue = (String) value;
            // Strings that look like JSON are parsed into an object or an array; if parsing fails,
            // the raw string is kept.
            if (strValue.startsWith("{")) {
              try {
                jsondata.put(key, new JSONObject(strValue));
              } catch (Exception e2) {
                jsondata.put(key, value);
              }
            } else if (strValue.startsWith("[")) {
              try {
                jsondata.put(key, new JSONArray(strValue));
              } catch (Exception e2) {
                jsondata.put(key, value);
              }
            } else {
              jsondata.put(key, value);
            }
          }
        }
      }
      json.put("payload", jsondata);
      Log.v(TAG, "extrasToJSON: " + json.toString());
      return json;
    } catch (JSONException e) {
      Log.e(TAG, "extrasToJSON: JSON exception");
      // A JSON failure returns null instead of a partial event.
      return null;
    }
  }
}
