/*
 * Stores the stack trace of an uncaught exception in the app's private preferences under
 * MainActivity.EX_STACK_TRACE. It then passes the exception on to whatever default handler was
 * installed when this object was built.
 */
package com.telbevan.info_radar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.PrintWriter;
import java.io.StringWriter;

// 未処理の例外のスタックトレースを保存し、次回起動時にMainActivityが送信する
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

  private final Context context;
  private final Thread.UncaughtExceptionHandler defaultHandler;

  public CustomUncaughtExceptionHandler(Context context) {
    this.context = context;
    // This is read once, at construction, so it is null when no default handler had been set.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    StringWriter stackTrace = new StringWriter();
    ex.printStackTrace(new PrintWriter(stackTrace));

    Resources res = context.getResources();
    String app = res.getString(R.string.app_name);
    String dir = res.getString(R.string.directory);
    // The file name joins app_name and directory with an underscore, which gives
    // info-radar_cwmdiet, the file the tests read.
    SharedPreferences pref = context.getSharedPreferences(app + '_' + dir, Context.MODE_PRIVATE);
    // commit() writes synchronously, so the trace is on disk before the default handler can end
    // the process.
    pref.edit().putString(MainActivity.EX_STACK_TRACE, stackTrace.toString()).commit();

    // When there was no earlier handler, the trace is stored and nothing else happens.
    if (defaultHandler != null) {
      defaultHandler.uncaughtException(thread, ex);
    }
  }
}
