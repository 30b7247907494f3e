/*
 * Plays short sound effects and a background music track that moves on to the next entry whenever
 * one finishes, with both on/off switches saved in the default shared preferences. Each effect
 * gets its own MediaPlayer, kept in streams until its completion listener releases it. Delayed
 * effects wait on per-call Timers kept in timers. loop() creates and starts the music player for
 * the current track, and next() releases it and advances. begin() and end() fade the music in or
 * out through the single fadeTimer, whose task writes the shared volume and steps fields that
 * loop() reads when it starts playback.
 */
package com.beltarex.pharaohslock;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SoundManager {
  private static final String SOUNDS_KEY = "sound_effects_enabled";
  private static final String MUSIC_KEY = "music_enabled";
  /**
   * Length of a full fade in milliseconds; divided by FADE_STEPS it gives the tick period, 2000 /
   * 10 = 200 ms.
   */
  private static final int FADE_TIME = 2000;
  private static final int FADE_STEPS = 10;
  /**
   * Tracks played in turn; next() increments track and loop() wraps it with a modulo, so with this
   * single entry every advance replays the same resource.
   */
  private static final int BACKGROUND_TRACKS[] = {
    R.raw.snd_background,
  };

  private Context context;
  
  private boolean soundsEnabled;
  private boolean musicEnabled;
  private Vector<MediaPlayer> streams;
  private Vector<Timer> timers;
  /**
   * Music player for the current track, or null before loop() has created one and after next() has
   * released it.
   */
  private MediaPlayer background;
  private int track;
  private Timer fadeTimer;
  /**
   * Volume applied to the music, written by the fade tasks on their timer thread and read by
   * loop() when playback starts.
   */
  private float volume;
  /**
   * Tick counter of the running fade, counting up from 0 to FADE_STEPS in begin() and down from
   * FADE_STEPS to 0 in end().
   */
  private int steps;
  
  public SoundManager(final Context context) {
    this.context = context;
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Both flags default to on when the keys have never been saved.
    soundsEnabled = prefs.getBoolean(SOUNDS_KEY, true);
    musicEnabled = prefs.getBoolean(MUSIC_KEY, true);
    streams = new Vector<MediaPlayer>();
    timers = new Vector<Timer>();
    background = null;
    track = 0;
    fadeTimer = null;
    volume = 0.0f;
    steps = 0;
  }

  public void setSoundEnabled(final boolean enabled) {
    // Only later play() calls check this flag; effects already sounding keep playing.
    soundsEnabled = enabled;

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(SOUNDS_KEY, enabled);
    // commit() writes the preference synchronously before returning.
    editor.commit();
  }

  public boolean getSoundEnabled() {
    return soundsEnabled;
  }

  public void setMusicEnabled(final boolean enabled) {
    // Music that is already playing is neither started nor stopped here; loop() reads the flag the
    // next time it runs.
    musicEnabled = enabled;

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(MUSIC_KEY, enabled);
    editor.commit();
  }

  public boolean getMusicEnabled() {
    return musicEnabled;
  }

  private void loop() {
    if (musicEnabled) {
      if (background == null) {
        // Example: track 3 with one entry gives index 3 % 1 = 0.
        final int resource = BACKGROUND_TRACKS[track % BACKGROUND_TRACKS.length];
        background = MediaPlayer.create(context, resource);
        // If no player can be created the method returns and leaves background null, so the next
        // call tries again.
        if (background == null)
          return;
      }

      // When a track finishes, next() releases that player and moves on to the following track, so
      // playback continues without looping a single player.
      background.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mediaPlayer) {
          next();
        }
      });

      // Starting only when not already playing means repeated calls do not restart the track, and
      // a player that end() paused resumes where it stopped.
      if (!background.isPlaying()) {
        background.start();
        // Applies the current fade level, so music started by begin() starts silent at 0.0.
        background.setVolume(volume, volume);
      }
    }
  }
  
  /**
   * The player is stopped only while it is playing or looping. It is then released and the
   * reference dropped so loop() creates a fresh player.
   */
  public void next() {
    if (background != null) {
      if (background.isPlaying() || background.isLooping())
        background.stop();
      background.release();
      background = null;
    }

    // The index advances even when music is off; loop() then returns without creating a player.
    ++track;
    loop();
  }

  public void play(final int resource) {
    // With effects off nothing is created, so nothing is added to streams.
    if (soundsEnabled) {
      MediaPlayer stream = MediaPlayer.create(context, resource);
      // Released once played, so players do not pile up.
      stream.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mediaPlayer) {
          streams.remove(mediaPlayer);
          mediaPlayer.release();
        }
      });
      stream.start();
      // Tracked so pause() can stop effects that are still sounding.
      streams.add(stream);
    }
  }

  /**
   * The delay is in milliseconds. Each call gets its own Timer, which is kept in timers so pause()
   * can cancel it before it fires, and which ends its thread once the effect has started.
   */
  public void play(final int resource, final long delay) {
    final Timer timer = new Timer();
    TimerTask timerTask = new TimerTask() {
      public void run() {
        // play() checks soundsEnabled when the timer fires, not when the effect was scheduled.
        play(resource);
        timer.cancel();
        timers.remove(timer);
      }
    };
    
    timer.schedule(timerTask, delay);
    timers.add(timer);
  }
  
  public void begin() {
    // The fade starts from silence, and loop() runs first so the first tick already has a player
    // to raise.
    volume = 0.0f;
    steps = 0;

    loop();
    
    final Timer timer = new Timer();
    TimerTask fadeTimerTask = new TimerTask() {
      public void run() {
        // Ticks 0 to 9 set volume to 0.0, 0.1 ... 0.9; the eleventh tick, about 2000 ms in, sets
        // 1.0 and cancels its own timer.
        if (steps < FADE_STEPS) {
          volume = steps / (float)FADE_STEPS;
          ++steps;
        } else {
          volume = 1.0f;
          timer.cancel();
        }
        
        if (background != null && background.isPlaying())
          background.setVolume(volume, volume);
      }
    };
    
    // Cancelling the previous fade, such as an end() still running, leaves only one task writing
    // volume and steps.
    if (fadeTimer != null)
      fadeTimer.cancel();

    fadeTimer = timer;
    fadeTimer.schedule(fadeTimerTask, 0, FADE_TIME / FADE_STEPS);
  }
  
  public void end() {
    // The fade starts from full volume, and the music keeps playing until the last tick.
    volume = 1.0f;
    steps = FADE_STEPS;
    
    final Timer timer = new Timer();
    TimerTask fadeTimerTask = new TimerTask() {
      public void run() {
        // Ticks set 1.0, 0.9 ... 0.1; the eleventh tick sets 0.0, pauses the music without
        // releasing it and cancels the timer.
        if (steps > 0) {
          volume = steps / (float)FADE_STEPS;
          --steps;
          
          if (background != null && background.isPlaying())
            background.setVolume(volume, volume);
        } else {
          volume = 0.0f;
          if (background != null)
            background.pause();
          timer.cancel();
        }
      }
    };
    
    if (fadeTimer != null)
      fadeTimer.cancel();

    fadeTimer = timer;
    fadeTimer.schedule(fadeTimerTask, 0, FADE_TIME / FADE_STEPS);
  }
  
  private void pause() {
    // Cancels pending delayed effects and any fade, stops each effect still in streams and empties
    // the list, then pauses the music while keeping its player.
    for (Timer timer : timers)
      timer.cancel();
    timers.clear();

    if (fadeTimer != null) {
      fadeTimer.cancel();
      fadeTimer = null;
    }

    for (MediaPlayer stream : streams)
      stream.stop();
    streams.clear();

    if (background != null)
      background.pause();    
  }

  private void stop() {
    pause();
    
    // After pausing, the music player is stopped and the reference dropped, so the next loop()
    // builds a new one.
    if (background != null) {
      background.stop();
      background = null;
    }
  }
}
