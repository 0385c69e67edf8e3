// Stand-in for the push service client's messaging service (Firebase): no Google Play services or
// Google servers exist here. The push host calls onNewToken and onMessageReceived; the app's
// service overrides them, so here they do nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  public void onNewToken(String token) {
  }

  public void onMessageReceived(RemoteMessage message) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
