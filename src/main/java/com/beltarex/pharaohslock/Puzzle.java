/*
 * Application subclass whose onCreate builds the four app-wide managers into static fields, so
 * every activity shares the same instances. They stay null until the application has been created.
 */
package com.beltarex.pharaohslock;

import android.app.Application;

//	Application class used to initialize some variables used across activities
public class Puzzle extends Application {

    public static final boolean TOUCH = true;
    public static final boolean DEBUG = false;
    public static final boolean PROFILE = false;
    public static final boolean FULL_RELEASE = false;
    public static final boolean TESTER_RELEASE = false;

    /**
     * Mutable flags shared across activities, unlike the compile-time constants above.
     */
    public static boolean showSplashScreen = true;
    public static boolean purchasedLevels = false;
    public static boolean purchasedEditor = false;

    public static TextureManager textureManager;
    public static LevelManager levelManager;
    public static SoundManager soundManager;
    public static PlayClientManager playClientManager;

    @Override
    public void onCreate() {
        super.onCreate();
        textureManager = new TextureManager(this);
        levelManager = new LevelManager(this);
        soundManager = new SoundManager(this);
        playClientManager = new PlayClientManager(this);
    }
}
