/*
 * Shows the stored cloud message over the lock screen. onCreate takes the first target among
 * "none", "spmsg" and "cpnmsg" that has a non-empty title, shows its title, message and footer,
 * then blanks those keys so the message appears only once. With no message it sets
 * MainActivity.nextPage to "finish" and opens MainActivity, which then closes. Tapping the frame
 * sets "skipmsg", so MainActivity opens skipmsg.php when it resumes.
 */
package com.telbevan.info_radar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReportActivity extends Activity {

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_report);

    // ロック画面の上に表示する
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
      | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    Resources res = getResources();
    String app = res.getString(R.string.app_name);
    String dir = res.getString(R.string.directory);
    SharedPreferences preferences = getSharedPreferences(app + '_' + dir, Context.MODE_PRIVATE);

    String title = "";
    String msg   = "";
    String footer = "";
    String nextPage = "";
    // The array order sets priority; "thanks" messages are stored by the notification service but
    // never shown here.
    for (String trg : new String[]{"none", "spmsg", "cpnmsg"}) {
      nextPage = trg;
      title  = preferences.getString(trg + "_title", "");
      if (!title.isEmpty()) {
        msg    = preferences.getString(trg + "_msg", "");
        // A missing footer key falls back to the app name.
        footer = preferences.getString(trg + "_footer", app);
        break;
      }
    }

    String id = preferences.getString(nextPage + "_id", app);
    if (!id.isEmpty()) {
      nextPage = nextPage + "," + id;
    }

    final FrameLayout sponsor_frame = (FrameLayout)findViewById(R.id.sponsorFrame);
    if (title.isEmpty()) {
      MainActivity.nextPage = "finish";
      startActivity(new Intent(this, MainActivity.class));
      this.finish();
      return;
    }

    TextView sponsor_title = (TextView)findViewById(R.id.sponsor_title);
    TextView sponsor_msg = (TextView)findViewById(R.id.sponsor_msg);
    TextView sponsor_footer = (TextView)findViewById(R.id.sponsor_footer);

    sponsor_title.setText(title);
    sponsor_msg.setText(msg);
    sponsor_footer.setText(footer);
    sponsor_frame.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainActivity.nextPage = "skipmsg";
        ReportActivity.this.finish();
      }
    });

    // Runs after the views are filled, so the text stays on screen while the stored copy is
    // cleared; the _id keys are left in place.
    SharedPreferences.Editor e = preferences.edit();
    for (String trg : new String[]{"none", "spmsg", "cpnmsg"}) {
      e.putString(trg + "_title", "");
      e.putString(trg + "_msg", "");
      e.putString(trg + "_footer", "");
    }
    e.commit();
  }

}
