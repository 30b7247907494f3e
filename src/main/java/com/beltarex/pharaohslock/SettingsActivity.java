/*
 * Builds the settings screen: an about line that opens the credits, sign-in and sign-out buttons
 * for the Play connection, and checkboxes for sound and fullscreen. The sound box writes both the
 * music and effects flags on the shared SoundManager, and the fullscreen box commits the
 * preference that PuzzleView.hideUI reads on the next touch. As the PlayClientManager listener it
 * restores the connect button and shows the error on a failed connection, shows a toast when
 * levels sync, and reconnects on each resume and after a successful resolution result.
 */
package com.beltarex.pharaohslock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.SignInButton;

public class SettingsActivity extends Activity implements PlayClientManager.PlayClientStateListener
{
    /**
     * Preference key shared with PuzzleView.hideUI; when unset it reads as false in both places.
     */
    public static final String FULLSCREEN_KEY = "fullscreen";


    private void close()
    {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Don't show the splash screen again
        Puzzle.showSplashScreen = false;
        setContentView(R.layout.settings);

        // Kept when the package lookup fails, so the about text still shows.
        String version = "unknown";

        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {}

        String name = getString(R.string.app_name);
        String developer = getString(R.string.developer_name);
        version = String.format(getString(R.string.settings_version), name, version, developer);

        SpannableString about = new SpannableString(version);
        // Underlines from the developer name to the end; the formatted text must contain that
        // name, since indexOf would return -1 and setSpan rejects a negative start.
        about.setSpan(new UnderlineSpan(), version.indexOf(developer), version.length(), 0);
        final TextView text_settings_version = (TextView) findViewById(R.id.settings_version);
        text_settings_version.setText(about);

        text_settings_version.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SettingsActivity.this, StoryBoardActivity.class);
                intent.putExtra("credits", true);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        final SignInButton button_connect = (SignInButton) findViewById(R.id.button_connect);
        button_connect.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Registers this activity as the listener and swaps the buttons at once, before
                // any result arrives; onConnectionFailed swaps them back.
                Puzzle.playClientManager.setWantsToConnect(SettingsActivity.this,
                                                           SettingsActivity.this, true);
                button_connect.setVisibility(View.GONE);
                ((Button)findViewById(R.id.button_signout)).setVisibility(View.VISIBLE);
            }
        });

        final Button button_signout = (Button) findViewById(R.id.button_signout);
        button_signout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Signing out passes no listener.
                Puzzle.playClientManager.setWantsToConnect(SettingsActivity.this,
                                                           null, false);
                button_signout.setVisibility(View.GONE);
                ((SignInButton)findViewById(R.id.button_connect)).setVisibility(View.VISIBLE);
            }
        });

        final CheckBox enable_sound = (CheckBox) findViewById(R.id.enable_sound);
        // Checked when either music or effects is on; a toggle writes the same value to both.
        enable_sound.setChecked(Puzzle.soundManager.getMusicEnabled() ||
                                Puzzle.soundManager.getSoundEnabled());
        enable_sound.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton view, boolean isChecked)
            {
                Puzzle.soundManager.setMusicEnabled(isChecked);
                Puzzle.soundManager.setSoundEnabled(isChecked);
            }
        });

        final CheckBox fullscreen = (CheckBox) findViewById(R.id.fullscreen);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean fs = prefs.getBoolean(FULLSCREEN_KEY, false);
        fullscreen.setChecked(fs);
        fullscreen.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton view, boolean isChecked)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(FULLSCREEN_KEY, isChecked);
                // commit() writes synchronously, so the value is stored before the puzzle view's
                // next touch reads it.
                editor.commit();
            }
        });

        // Hidden below KitKat, where hideUI never uses immersive mode, and on devices with a
        // hardware menu key.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || ViewConfiguration.get(this).hasPermanentMenuKey())
            fullscreen.setVisibility(View.GONE);

        Button button_cancel = (Button)findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                close();
            }
        });

        // The starting button state follows the stored wish to connect, not a live connection.
        if (Puzzle.playClientManager.getWantsToConnect())
            button_connect.setVisibility(View.GONE);
        else
            button_signout.setVisibility(View.GONE);

        View playServicesBox = findViewById(R.id.play_services_box);
        // The Play services box is always hidden.
        playServicesBox.setVisibility(View.GONE);

        // Over-scroll mode needs Gingerbread or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            ScrollView sv = (ScrollView)findViewById(R.id.scroll_view);
            sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }


    @Override
    public void onBackPressed()
    {
        // Sends 0, the same value as the platform's cancel code.
        setResult(ScoreActivity.RESULT_CANCELED);
        close();
    }


    @Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Reconnects each time the screen returns to the front, with this activity as listener.
        Puzzle.playClientManager.connect(this, this);
    }


    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }


    // PlayClientManager.PlayClientStateListener Implementation

    public void onLevelsUpdated(boolean levelsChanged)
    {
        // The toast shows whether or not levelsChanged is true.
        Toast.makeText(this, R.string.play_services_synced, Toast.LENGTH_LONG).show();
    }


    /**
     * Undoes the switch made when connect was clicked, then shows the error text.
     */
    public void onConnectionFailed(String error)
    {
        ((SignInButton)findViewById(R.id.button_connect)).setVisibility(View.VISIBLE);
        ((Button)findViewById(R.id.button_signout)).setVisibility(View.GONE);
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    // END PlayClientManager.PlayClientStateListener Implementation


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only an OK result for the resolution request retries the connection; everything else
        // goes to the default handling.
        if (requestCode == PlayClientManager.REQUEST_RESOLUTION && resultCode == RESULT_OK)
            Puzzle.playClientManager.connect(this, this);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
