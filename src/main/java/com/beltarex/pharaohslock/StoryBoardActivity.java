/*
 * Shows one story panel: an image stretched to the screen width plus a fading caption for the gate
 * number passed in the intent, or the credits image with no caption when the "credits" extra is
 * true. STORY_IMAGES and STORY_STRINGS are parallel tables indexed by gate. haveStoryBoard() lets
 * callers check before launching, and onCreate finishes at once for a gate without a panel. A tap
 * on the image or the back key closes with a fade, and onStart/onStop report the screen to
 * EasyTracker analytics.
 */
package com.beltarex.pharaohslock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class StoryBoardActivity extends Activity {
  /**
   * Indexed by gate number; slot 0 holds 0 so gate 0 has no text, and a 0 entry makes onCreate
   * fall back to the generic gate title.
   */
  private static final int STORY_STRINGS[] = { 0, 
    R.string.story_gate1,
    R.string.story_gate2,
    R.string.story_gate3,
    R.string.story_gate4,
    R.string.story_gate5,
    R.string.story_gate6,
    R.string.story_gate7,
    R.string.story_gate8,
    R.string.story_gate9,
    R.string.story_gate10,
    R.string.story_gate11,
    R.string.story_gate12,
    R.string.story_end,
  };
  
  /**
   * A non-zero entry is what makes a board exist for a gate, so gates 1 to 13 have one while gate
   * 0 and gates 14 and above do not.
   */
  private static final int STORY_IMAGES[] = { 0, 
    R.drawable.story_panel_pyramids,
    R.drawable.story_panel_boat,
    R.drawable.story_panel_boat,
    R.drawable.story_panel_boat,
    R.drawable.story_panel_boat,
    R.drawable.story_panel_boat,
    R.drawable.story_panel_boat,
    R.drawable.story_panel_boat,
    R.drawable.story_panel_boat,
    R.drawable.story_panel_boat,
    R.drawable.story_panel_boat,
    R.drawable.story_panel_underworld,
    R.drawable.story_panel_sunrise,
  };

  public static boolean haveStoryBoard(int ordinal) {
    // Example: 13 gives true, 14 fails the length check and 0 hits the zero slot.
    return ordinal < STORY_IMAGES.length && STORY_IMAGES[ordinal] != 0;
  }
  
	private void close() {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
		
  private void set(final int image, final String text) {
    TextView textView = (TextView)findViewById(R.id.story_board_text);
    // Null text, as the credits pass, hides the caption so only the image shows.
    textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    if (text != null) {
      textView.setText(text);
      
      Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_slow);
      textView.startAnimation(fadeIn);
    }
    
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    BitmapFactory.Options options = new BitmapFactory.Options();
    // Decoding bounds only fills outWidth and outHeight without allocating the bitmap.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(), image, options);

    int width = metrics.widthPixels;
    // Keeps the image's aspect ratio at full screen width: an 800 by 600 image on a
    // 1080-pixel-wide screen gets 600 * 1080 / 800 = 810. Multiplying before dividing keeps
    // integer truncation to the final step.
    int height = options.outHeight * width / options.outWidth;
    
  	ImageView imageView = (ImageView)findViewById(R.id.story_board_image);
    imageView.getLayoutParams().width = width;
    imageView.getLayoutParams().height = height;
	  imageView.setImageResource(image);
	  
    // Tapping the image closes the board, the same as the back key.
    imageView.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) {
      	StoryBoardActivity.this.close();
      }
    });
    
    hideUI();
  }
      
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Puzzle.showSplashScreen = false;
		
		Bundle extras = getIntent().getExtras();
		// getBoolean returns false when the extra is absent, so only an explicit true shows the
		// credits.
		if (extras.getBoolean("credits")) {
      setContentView(R.layout.story_board);
      set(R.drawable.credits, null);
		} else {
			// A missing gate extra reads as 0, which has no board, so the activity finishes at
			// once.
			int gate = extras.getInt("gate");
			String string;
			
			if (!haveStoryBoard(gate)) {
				finish();
				return;
			} else 	{
				// Generic title with the gate number formatted in, replaced below when the table
				// has text for this gate.
				string = String.format(getString(R.string.level_gate_n), gate);
				if (gate < STORY_STRINGS.length && STORY_STRINGS[gate] != 0)
					string = getString(STORY_STRINGS[gate]);
			}
			
      // The layout must be in place before set() looks up its views.
      setContentView(R.layout.story_board);
      set(STORY_IMAGES[gate], string);			
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void hideUI() {
    // Lays the content out full screen, hides the status bar and dims the system controls; applied
    // only from API 14, where these flags exist.
    int flags = 
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
      View.SYSTEM_UI_FLAG_FULLSCREEN |
      View.SYSTEM_UI_FLAG_LOW_PROFILE;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      findViewById(R.id.story_board_frame).setSystemUiVisibility(flags);
  }
  
  @Override
  public void onBackPressed() {
  	close();
  }
}
