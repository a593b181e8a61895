/*
 * Reports the device position to the server while location updates are on. Each start re-reads the
 * saved "gps" setting and registers this service again as the listener. Every fix then sends the
 * user ID, the coordinates and, if present, the registration ID to position.php through
 * SendPosition.
 */
package com.telbevan.info_radar;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

public class PositionService extends Service implements LocationListener {

  public static final String PROPERTY_REG_ID = "registration_id";
  /**
   * Static; it is set in onCreate and set back to null in onDestroy.
   */
  public static LocationManager mLocationManager = null;

  //サービスの起動時に呼ばれる
  @Override
  public void onCreate() {
    //システムサービスからLocationManagerのインスタンス生成
    mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
  }

  //呼び出し元がstartService()した時に呼ばれる
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Drops earlier registrations so repeated starts do not stack listeners.
    mLocationManager.removeUpdates(this);

    Resources res = getResources();
    String dir = res.getString(R.string.directory);
    String app = res.getString(R.string.app_name);

    SharedPreferences pref = getSharedPreferences(app + '_' + dir, Context.MODE_PRIVATE);
    String gps = pref.getString("gps", "");

    // GPS を利用してロケーション・アップデートを受信する
    if (gps.equals("1")) {
      mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
          300000, 20, this);
    }
    // ネットワークを利用してロケーション・アップデートを受信する
    if (gps.equals("1") || gps.equals("0")) {
      mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
        300000, 20, this);
    }

    // START_STICKY asks the system to restart the service after it is killed.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    mLocationManager.removeUpdates(this);
    mLocationManager = null;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onLocationChanged(Location location) {
    Resources res = getResources();
    String dir = res.getString(R.string.directory);
    String url = res.getString(R.string.domain) + "/" + dir + "/position.php";

    String app = res.getString(R.string.app_name);
    SharedPreferences pref = getSharedPreferences(app + '_' + dir, Context.MODE_PRIVATE);
    String userID = pref.getString("userID", "");

    // Without a saved user ID no position is sent; e.g. user "u1" gives
    // position.php?usr=u1&lat=...&lng=..., plus &reg= when an ID is stored.
    if (!userID.isEmpty()) {
      String regid = pref.getString(PROPERTY_REG_ID, "");

      url += "?usr=" + userID;
      url += "&lat=" + location.getLatitude();
      url += "&lng=" + location.getLongitude();

      if (!regid.isEmpty()) {
        url += "&reg=" + regid;
      }
      SendPosition sender = new SendPosition();
      sender.execute(new String[]{url});
    }
  }

  @Override
  public void onProviderDisabled(String provider) {
  }
  @Override
  public void onProviderEnabled(String provider) {
  }
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }
}
