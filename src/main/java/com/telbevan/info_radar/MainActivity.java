/*
 * Hosts the site in a WebView and ties it to the device. onCreate reports any saved crash trace,
 * seeds the session cookie with the stored user ID and loads the start page. After each page load
 * the cookie jar is read back to save the user ID, start cloud-message registration and pass the
 * location setting to PositionService. The static nextPage, set by ReportActivity, is consumed in
 * onCreate and onResume to open a page or close the activity. ScreenStateService is stopped
 * whenever this activity is created, pauses, stops or finishes a page.
 */
package com.telbevan.info_radar;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class MainActivity extends ActionBarActivity {

  public final static String EXTRA_MESSAGE = "message";
  public final static String EX_STACK_TRACE  = "exStackTrace";
  static final String TAG = "MainAcivity";
  public static final String PROPERTY_REG_ID = "registration_id";
  private static final String PROPERTY_APP_VERSION = "appVersion";
  private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  GoogleCloudMessaging gcm;
  Context context;
  /**
   * volatile because the registration task writes it on a background thread while page-load
   * callbacks read it on the UI thread.
   */
  volatile String regid = "";
  /**
   * Kept so that no second registration starts while one is still pending or running.
   */
  AsyncTask<Void, Void, String> registration;
  // GCM sender ID
  private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

  String userID;
  String ssn;
  String baseUrl;
  String domain;
  String dir;

  /**
   * One-shot command shared with ReportActivity. Empty means none, "finish" closes this activity,
   * and otherwise "page" or "page,id" names a page to open; checkNextPage clears it when read.
   */
  public static String nextPage = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    context = getApplicationContext();

    CustomUncaughtExceptionHandler customUncaughtExceptionHandler = new CustomUncaughtExceptionHandler(context);
    Thread.setDefaultUncaughtExceptionHandler(customUncaughtExceptionHandler);

    Resources res = getResources();

    domain   = res.getString(R.string.domain) + "/";
    dir      = res.getString(R.string.directory);
    baseUrl  = domain + dir + "/";
    // Session cookie name; e.g. directory "diet" gives "Ssn4diet", whose value is read back as the
    // user ID after each page load.
    ssn      = "Ssn4" + dir;

    // 前回のエラーがある場合は送信する
    SharedPreferences pref = getGCMPreferences();
    String exStackTrace = pref.getString(EX_STACK_TRACE, null);
    if (!TextUtils.isEmpty(exStackTrace)) {
      // エラースタックがある場合ここで送信する
      String url = baseUrl + "errReport.php";
      String userID = pref.getString("userID", "");
      SendReport sender = new SendReport();
      sender.setPreferences(pref, EX_STACK_TRACE);
      sender.setParam("usr", userID);
      sender.setParam("msg", exStackTrace);
      sender.execute(new String[]{url});
    }

    userID = pref.getString("userID",  "");

    WebView myWebView = (WebView) findViewById(R.id.WebView);

    // 基本のUserAgentにアプリの情報を追記しセットする
    String userAgentString = myWebView.getSettings().getUserAgentString();
    // Appends the version-name resource with spaces turned into slashes, e.g. "x 1.0" becomes "
    // /info-radar/x/1.0".
    userAgentString += " /info-radar/" + res.getString(R.string.versionName).replace(" ", "/");
    myWebView.getSettings().setUserAgentString(userAgentString);

    // クッキーの設定をセットする
    CookieManager.getInstance().setAcceptCookie(true);
    // Seeds the session cookie with the saved user ID so the site sees the same user across
    // launches; with no saved ID the value is empty.
    CookieManager.getInstance().setCookie(domain, ssn + "=" + userID);

    final MainActivity activity = this;

    myWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every link navigation dismisses the notification and blanks the stored message text.
        clearNotification();

        if (url.startsWith("tel:")) {
          Uri uri = Uri.parse(url);
          Intent i = new Intent(Intent.ACTION_DIAL, uri);
          startActivity(i);
          return true;
        }
        if (url.startsWith("mailto:")) {
          Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
          startActivity(intent);
          return true;
        }

        // Returning false lets the WebView load all other URLs itself.
        return false;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        stopScreenService();

        // Cookies arrive as "name=value; name=value"; a pair whose value itself holds "=" splits
        // into more than two parts and is skipped.
        String[] cookies = CookieManager.getInstance().getCookie(domain).split(";");
        for (String cookie : cookies) {
          String[] temp = cookie.split("=");
          if (temp.length != 2) {
            continue;
          }
          temp[0] = temp[0].trim();
          if (temp[0].equals(ssn)) {
            if (!userID.equals(temp[1])) {
              // ユーザーIDを保存する
              SharedPreferences pref = getGCMPreferences();
              SharedPreferences.Editor e = pref.edit();
              e.putString("userID", temp[1]);
              e.commit();
            }

            // GCM登録処理
            if (regid.isEmpty() && (registration == null || registration.getStatus() == AsyncTask.Status.FINISHED)) {
              if (checkPlayServices()) {
                // Google Play Services is available
                gcm = GoogleCloudMessaging.getInstance(activity);

                // A stored ID from the same app version is reused; otherwise registerInBackground
                // asks for a new one.
                regid = getRegistrationId(context);

                if (regid.isEmpty()) {
                  registerInBackground();
                }
              }
            }

          } else if (temp[0].equals(dir + "-gps")) {
            SharedPreferences pref = getGCMPreferences();
            String gps = pref.getString("gps", "");
            if (TextUtils.isEmpty(gps)) {
              gps = "";
            }
            if (!gps.equals(temp[1])) {
              SharedPreferences.Editor e = pref.edit();
              e.putString("gps", temp[1]);
              e.commit();

              startService(new Intent(MainActivity.this, PositionService.class));
            }
            // Overwrites the cookie with an empty, already-expired value so it is removed and
            // later loads do not act on it again.
            CookieManager.getInstance().setCookie(domain, dir + "-gps=; expires=Thu, 1-Jan-2015 00:00:00 GMT;");
          }
        }
      }
    });
    myWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants location access only to pages whose scheme and host match the configured domain;
        // false means the answer is not remembered, so this runs on each prompt.
        callback.invoke(origin, isAppOrigin(origin), false);
      }
    });

    WebSettings webSettings = myWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setGeolocationEnabled(true);
    webSettings.setSupportZoom(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);

    // 次ページの指定が無い場合は通常処理へ
    if (!checkNextPage()) {
      String url = baseUrl;
      Bundle data = getIntent().getExtras();
      if ( data != null ) {
        String target = data.getString("target");
        if (!TextUtils.isEmpty(target)) {
          url += "showmsg.php";
        }
      }
      Log.i(TAG, "URL:" + url);
      myWebView.loadUrl(url);
    }

    stopScreenService();
  }

  @Override
  protected void onResume() {
    super.onResume();
    checkPlayServices();
    // Picks up a command that ReportActivity left while this activity was in the background.
    checkNextPage();
  }

  private boolean isAppOrigin(String origin) {
    if (origin == null || domain == null) {
      return false;
    }
    Uri app = Uri.parse(domain);
    Uri target = Uri.parse(origin);
    return app.getHost() != null && app.getHost().equalsIgnoreCase(target.getHost())
        && app.getScheme() != null && app.getScheme().equalsIgnoreCase(target.getScheme());
  }

  private boolean checkNextPage() {
    stopScreenService();

    String trg = nextPage;
    // Cleared before use so each command is acted on only once.
    nextPage = "";
    if (!trg.isEmpty()) {
      if (!trg.equals("finish")) {
        String[] lst = trg.split(",");

        // e.g. "spmsg,42" loads baseUrl + "spmsg.php?id=42"; anything after a second comma is
        // ignored.
        String url = baseUrl + lst[0] + ".php";

        // idがある場合
        if (lst.length > 1) {
          url += "?id=" + lst[1];
        }

        WebView myWebView = (WebView) findViewById(R.id.WebView);
        myWebView.loadUrl(url);
        return true;
      }
      // "finish" closes the activity and returns false, since no page was loaded.
      finish();
    }
    return false;
  }

  private void clearNotification() {
    NotificationManager mNotificationManager = (NotificationManager)
    this.getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancel(GcmIntentService.NOTIFICATION_ID);

    Resources res = getResources();
    String app = res.getString(R.string.app_name);
    String dir = res.getString(R.string.directory);
    SharedPreferences preferences = getSharedPreferences(app + '_' + dir, Context.MODE_PRIVATE);

    // Blanks title, message and footer for each known target but keeps the _id keys;
    // ReportActivity then finds no title and shows nothing.
    String[] trgList = {"none", "thanks", "spmsg", "cpnmsg"};
    SharedPreferences.Editor e = preferences.edit();
    for (String trg : trgList) {
      e.putString(trg + "_title", "");
      e.putString(trg + "_msg", "");
      e.putString(trg + "_footer", "");
    }
    e.commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();
    WebView myWebView = (WebView) findViewById(R.id.WebView);
    String url = baseUrl;
    if (id == R.id.action_top) {
      myWebView.loadUrl(url);
      return true;
    } else if (id == R.id.action_reload) {
      myWebView.reload();
      return true;
    } else if (id == R.id.action_settings) {
      myWebView.loadUrl(url + "setting.php");
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStop() {
    super.onStop();
    stopScreenService();
  }

  @Override
  protected void onPause() {
    super.onPause();
    stopScreenService();
  }

  // ScreenStateServiceを止めます
  private void stopScreenService() {
    stopService(new Intent(this, ScreenStateService.class));
  }

  public void debug(String msg) {
    int duration = Toast.LENGTH_LONG;

    Toast toast = Toast.makeText(context, msg, duration);
    toast.show();
  }

  private boolean checkPlayServices() {
    int resultCode = GooglePlayServicesUtil
        .isGooglePlayServicesAvailable(this);
    if (resultCode != ConnectionResult.SUCCESS) {
      // Recoverable problems show the Play services dialog and others close the activity; either
      // way false blocks registration.
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        GooglePlayServicesUtil.getErrorDialog(resultCode, this,
            PLAY_SERVICES_RESOLUTION_REQUEST).show();
      } else {
        finish();
      }
      return false;
    }
    return true;
  }

  private String getRegistrationId(Context context) {
    final SharedPreferences prefs = getGCMPreferences();

    // Check if app was updated; if so, it must clear the registration ID
    // since the existing regID is not guaranteed to work with the new
    // app version.
    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
    if (registrationId.isEmpty()) {
      registrationId = "";
    } else {
      // A missing version reads as Integer.MIN_VALUE and never matches, so such an ID is dropped;
      // e.g. stored 5 against current 6 returns "" and forces re-registration.
      int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
      int currentVersion = getAppVersion(context);
      if (registeredVersion != currentVersion) {
        registrationId = "";
      }
    }
    return registrationId;
  }

  /**
   * Same file the notification service, position service and report activity use, so all of them
   * share the user ID, registration ID and message keys.
   */
  private SharedPreferences getGCMPreferences() {
    Resources res = getResources();
    String app = res.getString(R.string.app_name);
    String dir = res.getString(R.string.directory);
    // The registration ID and user data are kept in shared preferences.
    return getSharedPreferences(app + '_' + dir, Context.MODE_PRIVATE);
  }

  private static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // should never happen
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  private void registerInBackground() {
    // Runs the blocking register call off the UI thread; on IOException regid stays empty, so a
    // later page load can try again.
    registration = new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        String msg = "";
        try {
          if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(context);
          }
          regid = gcm.register(SENDER_ID);
          msg = "Device registered, registration ID=" + regid;

          // Store the registration ID and send it to the server.
          storeRegistrationId(context, regid);
          // The ID is stored before the send, so it is kept even if the request fails.
          sendRegistrationIdToBackend();
        } catch (IOException ex) {
          msg = "Error :" + ex.getMessage();
        }
        return msg;
      }
    }.execute(null, null, null);
  }

  private void sendRegistrationIdToBackend() {
    Resources res = getResources();
    String dir = res.getString(R.string.directory);
    String url = res.getString(R.string.domain) + "/" + dir + "/position.php";

    String app = res.getString(R.string.app_name);
    SharedPreferences pref = getSharedPreferences(app + '_' + dir, Context.MODE_PRIVATE);
    String userID = pref.getString("userID", "");

    // No request without a user ID; e.g. user "u1" and ID "r9" call position.php?usr=u1&reg=r9.
    if (!userID.isEmpty()) {
      url += "?usr=" + userID;
      url += "&reg=" + regid;

      SendPosition sender = new SendPosition();
      sender.execute(new String[]{url});
    }
  }

  private void storeRegistrationId(Context context, String regId) {
    final SharedPreferences prefs = getGCMPreferences();
    int appVersion = getAppVersion(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PROPERTY_REG_ID, regId);
    editor.putInt(PROPERTY_APP_VERSION, appVersion);
    editor.commit();
  }

  // 戻るボタンでWebViewを戻る
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean rtn = false;
    // Back walks the WebView history and closes the activity only at its start; other keys return
    // false without being passed to the superclass.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      //戻るボタンが押された場合
      WebView myWebView = (WebView) findViewById(R.id.WebView);
      if(myWebView.canGoBack()) {
        myWebView.goBack();
      } else {
        this.finish();
      }
      rtn = true;
    }
    return rtn;
  }
}
