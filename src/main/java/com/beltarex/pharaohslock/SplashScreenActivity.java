/*
 * Shows a full-screen splash image that closes after 2500 ms, on a tap or on the back key, always
 * through close(), which fades out. Creating it clears the static Puzzle.showSplashScreen flag.
 * The delayed close runs on a Timer thread and is posted back to the UI thread, and onDestroy
 * cancels that timer.
 */
package com.beltarex.pharaohslock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity {
  private Timer timer;

  @Override
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Puzzle.showSplashScreen = false;

    setContentView(R.layout.splash);

    DisplayMetrics dm = getResources().getDisplayMetrics();
    
    ImageView image = (ImageView)findViewById(R.id.splash_img);

    // A landscape screen gets the horizontal artwork; otherwise the image set in the layout stays.
    if (dm.widthPixels > dm.heightPixels)
      image.setImageResource(R.drawable.splash_horizontal);

    image.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      }
    });
    
    int flags =
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    // These flags exist only from API level 14, so older devices skip them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      image.setSystemUiVisibility(flags);

    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        // A TimerTask runs on the Timer's own thread, so the close is posted to the UI thread
        // where finish() and the transition must run.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            close();
          }
        });
      }
    };

    // Milliseconds before the screen closes on its own.
    final int DELAY = 2500;
    timer = new Timer();
    timer.schedule(timerTask, DELAY);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // A screen closed early drops its pending close.
    timer.cancel();
  }
  
  public void onBackPressed() {
    close();  
  }
  
  private void close() {
    finish();
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }
}
