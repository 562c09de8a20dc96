/*
 * Launch screen that runs once: it records the app version, sets up GamePreference with the
 * landscape screen size, the bold font, the image loader and its default options, then opens
 * LoginScreen and finishes. Later screens rely on this set-up, so it must come before any other
 * screen.
 */
package com.prilalia.bangbang.game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import utils.GameData;
import utils.GamePreference;

/**
 * The app's start: sets up what every screen needs, then opens LoginScreen.
 */
public class SplashScreen extends Activity {

    public static String version;
    public static int versionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package cannot be found, version stays null and versionCode 0.
            version = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The game is landscape: the longer side is the width.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Creates the GamePreference instance; getInstance returns null until this has run, and
        // BaseActivity's device id depends on it.
        GamePreference.init(this, width, height);
        GameData.fontBold = Typeface.DEFAULT_BOLD;
        // The loader is a singleton, so it is initialised only once, even if the app restarts this
        // screen.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        GameData.getInstance().imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();
        GameData.getInstance().gameWidth = width;

        startActivity(new Intent(this, LoginScreen.class));
        // Finishing removes the splash from the back stack, so back never returns here.
        finish();
    }
}
