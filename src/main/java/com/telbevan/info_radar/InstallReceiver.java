/*
 * Starts PositionService whenever the broadcast this receiver is registered for arrives.
 */
package com.telbevan.info_radar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    context.startService(new Intent(context, PositionService.class));

  }

}
