/*
 * Robolectric run that starts whichever activity the manifest names as the launcher, on a device
 * where the Play services package is installed. It then prints the URL the WebView last loaded and
 * its user agent, and it asserts nothing.
 */
package com.telbevan.info_radar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does, on a device that holds Play services: mvn -q test -Dtest=LaunchApp */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

  @Test
  public void launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    // With the package installed, the Play services stub reports SUCCESS, so startup does not show
    // its error dialog.
    shadowOf(context.getPackageManager()).installPackage(gms);

    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // The launcher class is taken from the launch intent rather than named here, so the run
    // follows the manifest.
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() runs create, start, post-create, resume and visible, so the page has already been
    // requested when the WebView is read.
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

    WebView webView = activity.findViewById(R.id.WebView);
    System.out.println("Opened " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("User agent: " + webView.getSettings().getUserAgentString());
  }
}
