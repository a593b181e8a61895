// Stand-in for the GCM client of Google Play services: no push service is reached. register() hands out a
// new registration id on each call; getMessageType() reads the intent's message_type extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
  public static final String MESSAGE_TYPE_MESSAGE = "gcm";
  public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
  public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

  /**
   * Each call returns a new object, whereas Play services returns one shared instance.
   */
  public static GoogleCloudMessaging getInstance(Context context) {
    return new GoogleCloudMessaging();
  }

  public String getMessageType(Intent intent) {
    String type = intent.getStringExtra("message_type");
    return type == null ? MESSAGE_TYPE_MESSAGE : type;
  }

  public String register(String... senderIds) throws IOException {
    return UUID.randomUUID().toString();
  }
}
