/*
 * Sends one GET to the first URL argument off the UI thread; the response and any IOException are
 * ignored, and the connections are always shut down afterwards.
 */
package com.telbevan.info_radar;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendPosition extends AsyncTask<String, Void, Void> {

  @Override
  protected Void doInBackground(String... url) {
    HttpClient httpClient = new DefaultHttpClient();

    HttpGet get = new HttpGet(url[0]);
    try {
      httpClient.execute(get);
    } catch (IOException e) {
    } finally {
      httpClient.getConnectionManager().shutdown();
    }
    return null;
  }
}
