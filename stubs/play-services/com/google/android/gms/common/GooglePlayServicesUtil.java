// Stand-in for Google Play services' GooglePlayServicesUtil: Play services counts as available when the
// device has its package installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
  static final String GMS_PACKAGE = "com.google.android.gms";

  public static int isGooglePlayServicesAvailable(Context context) {
    try {
      context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
      return ConnectionResult.SUCCESS;
    } catch (PackageManager.NameNotFoundException e) {
      return ConnectionResult.SERVICE_MISSING;
    }
  }

  public static boolean isUserRecoverableError(int errorCode) {
    return errorCode == ConnectionResult.SERVICE_MISSING
        || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        || errorCode == ConnectionResult.SERVICE_DISABLED;
  }

  /**
   * Here requestCode is ignored and OK only closes the dialog; the Play services dialog offers to
   * install, update or enable it.
   */
  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
    return new AlertDialog.Builder(activity)
        .setMessage("Google Play services is missing, out of date or disabled (error " + errorCode + ").")
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
