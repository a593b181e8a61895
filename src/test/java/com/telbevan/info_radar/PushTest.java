/*
 * Robolectric tests of the push path. A GCM broadcast reaches GcmIntentService through the
 * manifest receiver, and the service posts a notification, stores the message under spmsg_ keys
 * and starts ScreenStateService. That service starts ReportActivity on every screen-on while it
 * exists. ReportActivity shows the stored message over the lock screen and then empties it, and a
 * tap leads MainActivity to skipmsg.php.
 */
package com.telbevan.info_radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication device = shadowOf(app);
  private final SharedPreferences pref = app.getSharedPreferences("info-radar_cwmdiet", Context.MODE_PRIVATE);
  private final NotificationManager notifications =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  @Before
  public void noNextPage() {
    // nextPage is static, so it is reset to keep a value from another test from changing what
    // MainActivity loads.
    MainActivity.nextPage = "";
  }

  /** GCM delivers a message: the broadcast goes through the manifest, the service it starts handles it. */
  private void push(Intent message) {
    // The intent uses the GCM receive action with the app's package as its category, as a
    // delivered message has.
    app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
    // Broadcasts are delivered on the main looper, so it must be idled before the started service
    // can be read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = device.getNextStartedService();
    assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
    // onHandleIntent is called directly with the forwarded intent, so the work runs on the test
    // thread instead of an IntentService worker.
    Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
  }

  @Test
  public void pushMessageIsNotifiedStoredAndWaitsForTheScreen() {
    push(new Intent().putExtra("title", "Sale").putExtra("msg", "Half price").putExtra("footer", "Shop")
        .putExtra("target", "spmsg").putExtra("id", "15"));

    Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
    assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Sale", pref.getString("spmsg_title", null));
    assertEquals("Half price", pref.getString("spmsg_msg", null));
    assertEquals("Shop", pref.getString("spmsg_footer", null));
    assertEquals("15", pref.getString("spmsg_id", null));
    // The stored message waits for ScreenStateService, which shows it at the next screen-on.
    assertEquals(ScreenStateService.class.getName(), device.getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void errorsAreIgnoredAndAnUntitledMessageTakesTheAppName() {
    // The GCM stub reads the message type from the message_type extra; neither error type posts a
    // notification or starts a service.
    push(new Intent().putExtra("message_type", "send_error").putExtra("msg", "x"));
    push(new Intent().putExtra("message_type", "deleted_messages").putExtra("msg", "x"));
    assertEquals(0, shadowOf(notifications).size());
    assertNull(device.getNextStartedService());

    // Without a title, the notification falls back to the app name.
    push(new Intent().putExtra("msg", "Hello").putExtra("target", "none"));
    Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
    assertEquals("info-radar", notification.extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void screenTurningOnShowsTheReportWhileTheServiceRuns() {
    ServiceController<ScreenStateService> service = Robolectric.buildService(ScreenStateService.class).create();

    // The receiver registered in onCreate receives this ordinary broadcast.
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    shadowOf(Looper.getMainLooper()).idle();
    Intent report = device.getNextStartedActivity();
    assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
    assertTrue((report.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    service.destroy();
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    shadowOf(Looper.getMainLooper()).idle();
    // After destroy the receiver is unregistered, so a screen-on starts nothing.
    assertNull(device.getNextStartedActivity());
  }

  @Test
  public void reportShowsTheStoredMessageOverTheLockScreenAndATapSkipsIt() {
    // MainActivity is first brought to the stopped state, so its later restart and resume can be
    // checked.
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
    pref.edit().putString("spmsg_title", "Sale").putString("spmsg_msg", "Half price")
        .putString("spmsg_footer", "Shop").commit();

    ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();

    assertEquals("Sale", ((TextView) report.findViewById(R.id.sponsor_title)).getText().toString());
    assertEquals("Half price", ((TextView) report.findViewById(R.id.sponsor_msg)).getText().toString());
    assertEquals("Shop", ((TextView) report.findViewById(R.id.sponsor_footer)).getText().toString());
    assertNotEquals(0, report.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    // Showing the message empties its stored title, so each message is shown only once.
    assertEquals("", pref.getString("spmsg_title", null));

    report.findViewById(R.id.sponsorFrame).performClick();
    assertTrue(report.isFinishing());
    // Back in MainActivity, the page requested by the tap loads on resume.
    main.restart().resume();
    WebView webView = (WebView) main.get().findViewById(R.id.WebView);
    assertEquals("http://localhost:8080/cwmdiet/skipmsg.php", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void reportWithoutMessageClosesTheApp() {
    // With no stored title, the report closes itself and starts MainActivity.
    ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();

    assertTrue(report.isFinishing());
    Intent started = shadowOf(report).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    // MainActivity, built from that same intent, finishes on its own.
    assertTrue(Robolectric.buildActivity(MainActivity.class, started).setup().get().isFinishing());
  }
}
