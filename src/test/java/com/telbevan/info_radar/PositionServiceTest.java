/*
 * Robolectric tests of PositionService. The gps preference decides which location providers it
 * requests, each fix is sent to the web app with the user and registration id, nothing is sent
 * without a user, and the boot and package-replaced broadcasts start the service again. Requests
 * are read, and fixes are pushed, through the shadow LocationManager, while TestWebApp records the
 * reports.
 */
package com.telbevan.info_radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class PositionServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences pref = app.getSharedPreferences("info-radar_cwmdiet", Context.MODE_PRIVATE);
  private final ShadowLocationManager locations =
      shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

  /**
   * The service is created once per test; startCommand then reruns onStartCommand each time the
   * gps setting changes.
   */
  private final ServiceController<PositionService> service = Robolectric.buildService(PositionService.class).create();

  private void startWithGps(String gps) {
    pref.edit().putString("gps", gps).commit();
    service.startCommand(0, 1);
  }

  private void assertRequests(int gps, int network) {
    assertEquals(gps, locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
    assertEquals(network, locations.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).size());
  }

  /**
   * Traced through the calls below: "1" requests both GPS and network, "0" requests network only,
   * and an empty value requests neither. Each start replaces the earlier requests instead of
   * adding to them.
   */
  @Test
  public void gpsSettingChoosesTheProviders() {
    startWithGps("1");
    assertRequests(1, 1);
    startWithGps("0");
    assertRequests(0, 1);
    startWithGps("");
    assertRequests(0, 0);
  }

  @Test
  public void eachFixIsReportedWithTheRegistration() throws Exception {
    pref.edit().putString("userID", "u7").putString(MainActivity.PROPERTY_REG_ID, "r1").commit();
    startWithGps("0");
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    // These values are exact binary fractions, so they print exactly and the query string can be
    // compared as text.
    fix.setLatitude(35.5);
    fix.setLongitude(139.25);

    try (TestWebApp webApp = new TestWebApp()) {
      locations.simulateLocation(fix);
      // The listener runs on the main looper, which is idled before the test waits for the
      // request.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("GET /cwmdiet/position.php?usr=u7&lat=35.5&lng=139.25&reg=r1", webApp.nextRequest());
    }
  }

  @Test
  public void withoutUserNothingIsReported() throws Exception {
    startWithGps("0");
    try (TestWebApp webApp = new TestWebApp()) {
      locations.simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
      shadowOf(Looper.getMainLooper()).idle();
      // Both the looper and the AsyncTasks are drained, so an empty queue means no request was
      // sent, not that one is still on its way.
      TestWebApp.awaitAsyncTasks();
      assertNull(webApp.requests.poll());
    }
  }

  @Test
  public void rebootOrUpdateRestartsReporting() {
    for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
      // Each broadcast goes through the manifest receiver, which must start PositionService again.
      app.sendBroadcast(new Intent(action));
      shadowOf(Looper.getMainLooper()).idle();
      Intent started = shadowOf(app).getNextStartedService();
      assertTrue(action, started != null
          && started.getComponent().getClassName().equals(PositionService.class.getName()));
    }
  }
}
