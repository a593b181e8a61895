/*
 * Sends every GCM broadcast it receives, unchanged except for its target component, to
 * GcmIntentService, keeping the device awake until the service is done.
 */
package com.telbevan.info_radar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

// GCMのメッセージを受け取り、GcmIntentServiceに渡す
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // GcmIntentService releases the wake lock with completeWakefulIntent.
    ComponentName comp = new ComponentName(context, GcmIntentService.class);
    startWakefulService(context, intent.setComponent(comp));
    // This marks the ordered broadcast as handled for its sender.
    setResultCode(Activity.RESULT_OK);
  }
}
