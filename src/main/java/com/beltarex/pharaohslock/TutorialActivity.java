/*
 * Shows a paged tutorial in which each page pairs a text string with an image, picked from two
 * parallel tables by the tutorial index from the launching Intent and by the current page.
 * onCreate shows the first or restored page and wires taps, buttons and keys to next and prev.
 * Those change the page and call set, which cross-fades between two image views. A run of pages in
 * the basics tutorial advances on its own through a one-second Timer, which every page change and
 * close cancels first.
 */
package com.beltarex.pharaohslock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity implements a simple step-by-step tutorial to introduce users to different
 * concepts in the game.  A static method allows inquiries on whether a gate / level has
 * an associated tutorial.
 */
public class TutorialActivity extends Activity
{
	/**
	 * Rows are tutorial indexes and columns are pages, and row 0 is null so index 0 has no
	 * tutorial. Each row must be as long as the same row of TUTORIAL_IMAGES, because paging checks
	 * only the image row's length while set reads both; basics has 13 entries in each.
	 */
	private static final int[][] TUTORIAL_STRINGS = {
		null,
		{	// basics
			R.string.tutorial_basics_a,
			R.string.tutorial_basics_b,
			R.string.tutorial_basics_c,
			R.string.tutorial_basics_d,
			R.string.tutorial_basics_e,
			R.string.tutorial_basics_f,
			R.string.tutorial_basics_f,
			R.string.tutorial_basics_f,
			R.string.tutorial_basics_f,
			R.string.tutorial_basics_f,
			R.string.tutorial_basics_f,
			R.string.tutorial_basics_j,
			R.string.tutorial_type_rotate
		}, {	// move tiles
			R.string.tutorial_move,
			R.string.tutorial_type_move
		}, {	// fixed/normal tiles
			R.string.tutorial_type_normal,
			R.string.tutorial_type_fixed
		}, {	// twin tiles
			R.string.tutorial_type_pair
		}, {	// paths
			R.string.tutorial_path_a,
			R.string.tutorial_path_b,
			R.string.tutorial_path_c,
			R.string.tutorial_path_d
		}
	};

	/**
	 * Its row lengths set the page counts used by next and onCreate, and haveTutorial treats a
	 * null row as no tutorial.
	 */
	private static final int[][] TUTORIAL_IMAGES = {
		null,
		{	// basics
			R.drawable.tutorial_basics_a,
			R.drawable.tutorial_basics_b,
			R.drawable.tutorial_basics_c,
			R.drawable.tutorial_basics_d,
			R.drawable.tutorial_basics_e,
			R.drawable.tutorial_basics_f,
			R.drawable.tutorial_basics_g,
			R.drawable.tutorial_basics_h,
			R.drawable.tutorial_basics_g,
			R.drawable.tutorial_basics_i,
			R.drawable.tutorial_basics_g,
			R.drawable.tutorial_basics_j,
			R.drawable.tutorial_type_rotate
		}, {	// move tiles
			R.drawable.tutorial_move,
			R.drawable.tutorial_type_move
		}, {	// fixed/normal tiles
			R.drawable.tutorial_type_normal,
			R.drawable.tutorial_type_fixed
		}, {	// twin tiles
			R.drawable.tutorial_type_pair
		}, {	// paths
			R.drawable.tutorial_path_a,
			R.drawable.tutorial_path_b,
			R.drawable.tutorial_path_c,
			R.drawable.tutorial_path_d
		}
	};

	/**
	 * image1 is the view currently showing and image2 is the one the next page fades into; set
	 * swaps the two references when the fade-out ends.
	 */
	private ImageView image1, image2;
	private TextView text;
	private Button next, prev;

	private int gate;
	private int index;
	/**
	 * Zero-based position within the chosen row, saved across activity recreation.
	 */
	private int page;

	/**
	 * Pending auto-advance; null until the first auto-advancing page is reached.
	 */
	private Timer timer;

	/**
	 * Returns whether a tutorial is available for the given gate/index.
	 */
	public static boolean haveTutorial(int gate, int index)
	{
		// Only the tutorial gate has tutorials, and the length check keeps indexes past the end of
		// the table from being read.
		return (gate == LevelInfo.GATE_TUTORIAL && index < TUTORIAL_IMAGES.length && TUTORIAL_IMAGES[index] != null);
	}

	/**
	 * Returns whether the current page shows a movement instruction which should automatically advance.
	 */
	private boolean autoAdvance()
	{
		// Pages 5 to 9 of the basics tutorial (index 1) chain on their own, so reaching page 5
		// leads on to page 10 after about five seconds.
		return (index == 1 && page >= 5 && page <= 9);
	}

	/**
	 * Goes back to the previous page.
	 */
	private void prev()
	{
		// Cancelling first stops a scheduled auto-advance from firing after the user has moved
		// back.
		if (timer != null)
		{
			timer.cancel();
		}

		// The clamp makes prev on the first page just redraw it.
		if (--page < 0)
		{
			page = 0;
		}

		// Steps back over the whole auto-advancing run; from page 10 the decrement gives 9, and
		// this loop moves on down to 4, the page before the run.
		while (autoAdvance())
		{
			page--;
		}

		set();
	}

	/**
	 * Moves one page forward, closing after the last page and arming the one-second timer when the
	 * new page auto-advances.
	 */
	private void next()
	{
		// Cancelling here keeps a tap during the run from being followed by a second advance from
		// the earlier timer.
		if (timer != null)
		{
			timer.cancel();
		}

		// Advance to the next page
		if (++page >= TUTORIAL_IMAGES[index].length)
		{
			// page is left one past the end, and set is not called, so nothing reads the tables
			// with it.
			close();
		}
		else
		{
			if (autoAdvance())
			{
				// A fresh Timer is made each time, since a cancelled Timer cannot schedule again.
				timer = new Timer();
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// TimerTask runs on the Timer's background thread, and next touches views,
						// so the call is posted to the UI thread.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Re-entering next advances once more and, while autoAdvance still
								// holds, schedules the following step.
								next();
							}
						});
					}
				}, 1000);
			}

			set();
		}
	}

	private void close()
	{
		if (timer != null)
		{
			timer.cancel();
		}

		finish();
		// Called right after finish so the exit uses the fade animations.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Text changes at once, while the old image fades out and the new one fades in on the other
	 * view.
	 */
	private void set()
	{
		text.setText(getString(TUTORIAL_STRINGS[index][page]));

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Once faded out, the old view is hidden and its bitmap dropped, then the swap
				// makes image1 name the view now showing for the next call.
				image1.setVisibility(View.INVISIBLE);
				image1.setImageBitmap(null);

				ImageView imageTemp = image1;
				image1 = image2;
				image2 = imageTemp;
			}
		});

		image1.startAnimation(anim);

		anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				// The incoming view becomes visible only as its fade-in starts.
				image2.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
			}
		});

		// image2 gets the new page's image before its animation starts.
		image2.setImageResource(TUTORIAL_IMAGES[index][page]);
		image2.startAnimation(anim);

		hideUI();
	}

	/**
	 * Creates the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Puzzle.showSplashScreen = false;
		timer = null;

		Bundle extras = getIntent().getExtras();
		// getInt returns 0 for a missing key, and index 0 has no tutorial, so a missing index ends
		// in finish below.
		gate = extras.getInt("gate");
		index = extras.getInt("index");
		page = 0;

		if (savedInstanceState != null)
		{
			// Restores the page written by onSaveInstanceState when the activity is recreated.
			page = savedInstanceState.getInt("page");
		}

		// A restored page past the row's end, or no tutorial for this gate and index, finishes at
		// once without setting a layout.
		if (haveTutorial(gate, index) && page < TUTORIAL_IMAGES[index].length)
		{
			setContentView(R.layout.tutorial);

			image1 = (ImageView) findViewById(R.id.tutorial_image1);
			image2 = (ImageView) findViewById(R.id.tutorial_image2);
			text = (TextView) findViewById(R.id.tutorial_text);
			next = (Button) findViewById(R.id.button_next);
			prev = (Button) findViewById(R.id.button_previous);

			// The first page goes straight onto image1 with no fade; only later pages go through
			// set.
			image1.setImageResource(TUTORIAL_IMAGES[index][page]);
			text.setText(getString(TUTORIAL_STRINGS[index][page]));

			// Tapping the text or either image advances the same way as the Next button.
			text.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					next();
				}
			});

			image1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					next();
				}
			});

			image2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					next();
				}
			});

			next.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					next();
				}
			});

			prev.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					prev();
				}
			});

			next.requestFocus();
			hideUI();
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Only the page is kept; gate and index come back from the Intent extras.
		outState.putInt("page", page);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this); // Google Analytics
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); // Google Analytics
	}

	// On Ice Cream Sandwich and later, dim the system bars and go fullscreen
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void hideUI()
	{
		// The runtime check keeps older versions from reaching these flags, while @TargetApi only
		// silences the lint API warning.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// The flags are set through the text view but apply to the whole window.
			text.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back goes through close, so the timer is cancelled and the fade transition applies.
		close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Every case except default consumes the key, which skips the framework's own handling of
		// it.
		boolean handled = true;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				close();
				break;

			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_BUTTON_A:
				next();
				break;

			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				prev();
				break;

			// Up and down are consumed with no action, so default handling such as moving focus
			// between buttons does not happen.
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				break;

			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}

		return handled;
	}
}
