/*
 * Robolectric tests of MainActivity as seen through its WebView. They cover which page it loads
 * for a launch, a notification or nextPage, and how links, geolocation prompts, the menu and the
 * back key are handled. They also check that cookies set by the web app become preferences, that
 * push registration works, and that a stored crash trace is posted. Each test builds the activity
 * with launch(), drives its WebViewClient or WebChromeClient through Robolectric shadows, and
 * checks the app's own preferences file. Requests to the web app are captured by TestWebApp on
 * localhost:8080.
 */
package com.telbevan.info_radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * This is the file name the app builds from app_name and directory, so the tests seed and read
   * the app's real preferences.
   */
  private final SharedPreferences pref = context.getSharedPreferences("info-radar_cwmdiet", Context.MODE_PRIVATE);

  @Before
  public void noNextPage() {
    // nextPage is static and would otherwise carry over from one test to the next.
    MainActivity.nextPage = "";
  }

  private ActivityController<MainActivity> launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  private static WebView webView(MainActivity activity) {
    return (WebView) activity.findViewById(R.id.WebView);
  }

  private static String loadedUrl(MainActivity activity) {
    return shadowOf(webView(activity)).getLastLoadedUrl();
  }

  /** The page finishes loading with the given cookie set by the web app. */
  private static void pageFinishes(MainActivity activity, String cookie) {
    // The cookie is set before the callback because the activity reads cookies when the page
    // finishes.
    CookieManager.getInstance().setCookie("http://localhost:8080/", cookie);
    WebView webView = webView(activity);
    // Robolectric's WebView loads nothing, so onPageFinished is called by hand with the last
    // requested URL.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void launcherStartOpensTopPageWithAppUserAgent() {
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    MainActivity activity = launch(launch).get();

    assertEquals("http://localhost:8080/cwmdiet/", loadedUrl(activity));
    // The app appends its name, directory and version to the default user agent.
    assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(" /info-radar/cwmdiet/1.04"));
  }

  @Test
  public void savedUserIsTheSessionCookieAndANotificationOpensTheMessagePage() {
    // The userID must be stored before launch, since the activity turns it into the Ssn4cwmdiet
    // cookie while starting.
    pref.edit().putString("userID", "u42").commit();
    // A target of spmsg, as a notification carries, selects showmsg.php instead of the top page.
    MainActivity activity = launch(new Intent(context, MainActivity.class).putExtra("target", "spmsg")).get();

    assertEquals("http://localhost:8080/cwmdiet/showmsg.php", loadedUrl(activity));
    assertTrue(CookieManager.getInstance().getCookie("http://localhost:8080/").contains("Ssn4cwmdiet=u42"));
  }

  @Test
  public void linksDialMailOrStayAndClearTheNotification() {
    MainActivity activity = launch(null).get();
    WebView webView = webView(activity);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // A notification and a stored title are put in place so the test can see that following a link
    // clears both.
    notifications.notify(GcmIntentService.NOTIFICATION_ID, new Notification());
    pref.edit().putString("spmsg_title", "Sale").commit();

    // A return of true means the activity handled the URL itself: tel: opens the dialer, mailto:
    // opens the mail app, and a page of the web app returns false and stays in the WebView.
    assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123"));
    assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.example"));
    assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
    assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/cwmdiet/news.php"));

    assertEquals(0, shadowOf(notifications).size());
    // The title is cleared by storing an empty string, not by removing the key.
    assertEquals("", pref.getString("spmsg_title", null));
  }

  @Test
  public void geolocationIsAllowedForTheAppOriginOnly() {
    MainActivity activity = launch(null).get();
    Map<String, Boolean> allowed = new HashMap<>();
    // The callback records the allow flag for each origin and ignores the retain flag.
    GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.put(origin, allow);

    shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8080", callback);
    shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://evil.example", callback);

    // Only the origin of the web app is allowed; any other origin is refused.
    assertTrue(allowed.get("http://localhost:8080"));
    assertFalse(allowed.get("http://evil.example"));
  }

  @Test
  public void sessionCookieStoresUserAndRegistersForPush() throws Exception {
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    // With this package present, the stub reports SUCCESS, so registration can go ahead.
    shadowOf(context.getPackageManager()).installPackage(gms);
    MainActivity activity = launch(null).get();
    // The server is opened before the page finishes, so the position request sent after
    // registration reaches it.
    try (TestWebApp webApp = new TestWebApp()) {
      pageFinishes(activity, "Ssn4cwmdiet=u7");

      String request = webApp.nextRequest();
      assertEquals("u7", pref.getString("userID", null));
      String regid = pref.getString(MainActivity.PROPERTY_REG_ID, "");
      assertFalse(regid.isEmpty());
      assertEquals(6, pref.getInt("appVersion", 0));
      // The request sent after registration carries the user and the stored regid but no
      // coordinates.
      assertEquals("GET /cwmdiet/position.php?usr=u7&reg=" + regid, request);
    }
  }

  @Test
  public void withoutPlayServicesTheErrorDialogShowsAndNothingRegisters() {
    MainActivity activity = launch(null).get();
    // Without Play services, the error dialog already appears at launch; it is dismissed so that a
    // dialog showing later must come from the page finishing.
    ShadowDialog.getLatestDialog().dismiss();

    pageFinishes(activity, "Ssn4cwmdiet=u7");

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The login cookie brings the dialog back instead of registering, so no regid is stored.
    assertNull(pref.getString(MainActivity.PROPERTY_REG_ID, null));
  }

  @Test
  public void gpsCookieIsStoredStartsReportingAndExpires() {
    MainActivity activity = launch(null).get();
    // Services started during launch are cleared, so the next started service is the one the
    // cookie triggers.
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

    pageFinishes(activity, "cwmdiet-gps=1");

    assertEquals("1", pref.getString("gps", null));
    assertEquals(PositionService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    // The cookie is removed once it has been read, so it takes effect only once.
    assertFalse(CookieManager.getInstance().getCookie("http://localhost:8080/").contains("cwmdiet-gps=1"));
  }

  @Test
  public void menuOpensTopReloadsAndOpensSettings() {
    MainActivity activity = launch(null).get();
    ShadowWebView webView = shadowOf(webView(activity));

    activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
    assertEquals("http://localhost:8080/cwmdiet/setting.php", webView.getLastLoadedUrl());
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_top));
    assertEquals("http://localhost:8080/cwmdiet/", webView.getLastLoadedUrl());
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
    // Reload calls WebView.reload instead of loading a URL.
    assertEquals(1, webView.getReloadInvocations());
  }

  @Test
  public void backGoesBackInTheWebViewOrClosesTheApp() {
    MainActivity activity = launch(null).get();
    ShadowWebView webView = shadowOf(webView(activity));
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    // With history, back goes back in the WebView and the key is consumed.
    webView.setCanGoBack(true);
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertEquals(1, webView.getGoBackInvocations());
    assertFalse(activity.isFinishing());

    // Without history, the activity finishes, and the key is still reported as handled.
    webView.setCanGoBack(false);
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void nextPageOpensOnResume() {
    // The activity is paused so that the next resume picks up nextPage.
    ActivityController<MainActivity> controller = launch(null).pause();

    // A value of the form page,id becomes page.php?id=id, so coupon,15 gives coupon.php?id=15; a
    // bare name such as news gives news.php.
    MainActivity.nextPage = "coupon,15";
    controller.resume();
    assertEquals("http://localhost:8080/cwmdiet/coupon.php?id=15", loadedUrl(controller.get()));

    MainActivity.nextPage = "news";
    controller.pause().resume();
    assertEquals("http://localhost:8080/cwmdiet/news.php", loadedUrl(controller.get()));
  }

  @Test
  public void crashIsStoredAndReportedOnNextStartUntilTheWebAppTakesIt() throws Exception {
    // The default handler is cleared so that the handler installed at launch captures null and
    // does not chain into one left by an earlier test.
    Thread.setDefaultUncaughtExceptionHandler(null);
    launch(null);
    Thread crashing = new Thread(() -> {
      throw new IllegalStateException("boom");
    });
    crashing.start();
    // join() returns only after the handler has run, because the handler runs on the dying thread.
    crashing.join();
    // userID is seeded after the crash so that the next launch has a user to report with.
    pref.edit().putString("userID", "u7").commit();
    assertTrue(pref.getString(MainActivity.EX_STACK_TRACE, "").contains("IllegalStateException: boom"));

    try (TestWebApp webApp = new TestWebApp()) {
      // A 500 answer must leave the trace in place, so the next launch retries the report.
      webApp.status = 500;
      launch(null);
      String request = webApp.nextRequest();
      assertTrue(request, request.startsWith("POST /cwmdiet/"));
      // The form carries usr and, as msg, the trace, whose first line is the exception class and
      // message.
      assertTrue(request, request.contains("/errReport.php usr=u7&msg=java.lang.IllegalStateException: boom"));
      // The report is sent from an AsyncTask, so the test waits until its answer has been handled
      // before checking.
      TestWebApp.awaitAsyncTasks();
      assertTrue(pref.contains(MainActivity.EX_STACK_TRACE));

      webApp.status = 200;
      launch(null);
      webApp.nextRequest();
      TestWebApp.awaitAsyncTasks();
      // After a 200 answer the stored trace is removed.
      assertFalse(pref.contains(MainActivity.EX_STACK_TRACE));
    }
  }
}
