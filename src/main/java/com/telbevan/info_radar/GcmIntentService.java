/*
 * Turns incoming cloud messages into a notification and a stored copy of their text.
 * onHandleIntent filters by message type and passes the extras of regular messages to
 * sendNotification. sendNotification posts a notification that opens MainActivity with those same
 * extras and saves title, message, footer and id in the shared preference file, under keys
 * prefixed by the message's target. It then starts ScreenStateService. The wake lock is released
 * at the end of every intent, whatever its type.
 */
package com.telbevan.info_radar;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
  /**
   * One fixed ID, so each new message replaces the previous notification; MainActivity cancels it
   * by this same ID.
   */
  public static final int NOTIFICATION_ID = 1;
  private NotificationManager mNotificationManager;
  NotificationCompat.Builder builder;
  static final String TAG = "GcmIntentService";

  public GcmIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // The getMessageType() intent parameter must be the intent you received
    // in your BroadcastReceiver.
    String messageType = gcm.getMessageType(intent);
    // A message with no extras skips all handling but still reaches the wake-lock release below.
    if (!extras.isEmpty()) { // has effect of unparcelling Bundle
      /*
       * Filter messages based on message type; send errors and deleted
       * messages are ignored.
       */
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        // ignored
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        // ignored
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        // If it's a regular GCM message, show it.
        sendNotification(extras);
      }
    }
    // Release the wake lock provided by the WakefulBroadcastReceiver.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  // Put the message into a notification and post it.
  private void sendNotification(Bundle extra) {
    mNotificationManager = (NotificationManager)
        this.getSystemService(Context.NOTIFICATION_SERVICE);

    Intent main = new Intent(this, MainActivity.class);
    main.putExtras(extra);

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its extras,
    // so a tap always opens MainActivity with the newest message's target.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, main,PendingIntent.FLAG_UPDATE_CURRENT);
    Resources res = getResources();

    String title = extra.getString("title");
    if (TextUtils.isEmpty(title)) {
      title = res.getString(R.string.app_name);
    }

    String msg = extra.getString("msg");
    if (TextUtils.isEmpty(msg)) {
      msg = "";
    }

    String footer = extra.getString("footer");
    if (TextUtils.isEmpty(footer)) {
      footer = "";
    }

    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.notify_medium);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
      .setSmallIcon(R.drawable.notify_small)
      .setLargeIcon(bm)
      .setAutoCancel(true)
      .setContentTitle(title)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
      .setContentText(msg);

    mBuilder.setContentIntent(contentIntent);
    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    String app = res.getString(R.string.app_name);
    String dir = res.getString(R.string.directory);

    String target = extra.getString("target");
    String id     = extra.getString("id");
    if (TextUtils.isEmpty(target)) {
      target = "";
    }
    if (TextUtils.isEmpty(id)) {
      id = "";
    }

    // The file name app + '_' + dir matches the one MainActivity and ReportActivity read; e.g.
    // target "spmsg" gives key "spmsg_title", and a missing target gives plain "_title".
    SharedPreferences preferences = getSharedPreferences(app + '_' + dir, Context.MODE_PRIVATE);
    SharedPreferences.Editor e = preferences.edit();
    e.putString(target + "_title", title);
    e.putString(target + "_msg", msg);
    e.putString(target + "_footer", footer);
    e.putString(target + "_id", id);
    // commit writes synchronously, so the values are stored before the screen service below is
    // started.
    e.commit();

    startService(new Intent(this, ScreenStateService.class));
  }
}
