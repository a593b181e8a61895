/*
 * Listens for the screen turning on only while the service exists: the receiver is registered in
 * onCreate and removed in onDestroy, and each screen-on starts ReportActivity. Binding is not
 * supported.
 */
package com.telbevan.info_radar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

// 画面がONになったらロック画面の上にメッセージを表示する
public class ScreenStateService extends Service {

  private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Intent report = new Intent(context, ReportActivity.class);
      // The start comes from a non-activity context that has no task of its own, so a new task is
      // required.
      report.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(report);
    }
  };

  @Override
  public void onCreate() {
    // ACTION_SCREEN_ON reaches only receivers registered at run time, which is why it is
    // registered here rather than in the manifest.
    registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(screenOnReceiver);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
