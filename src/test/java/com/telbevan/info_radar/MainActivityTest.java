package com.telbevan.info_radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void launcherStartOpensTopPageWithAppUserAgent() {
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    WebView webView = (WebView) activity.findViewById(R.id.WebView);
    assertEquals("http://localhost:8080/cwmdiet/", shadowOf(webView).getLastLoadedUrl());
    assertTrue(webView.getSettings().getUserAgentString().endsWith(" /info-radar/cwmdiet/1.04"));
  }
}
