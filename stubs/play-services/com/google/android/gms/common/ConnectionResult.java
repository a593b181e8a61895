// Stand-in for Google Play services' ConnectionResult (Play services is an app on the device; its client
// library is not served). Only the codes that GooglePlayServicesUtil here answers or checks.
package com.google.android.gms.common;

public class ConnectionResult {
  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;
  public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
  public static final int SERVICE_DISABLED = 3;
}
