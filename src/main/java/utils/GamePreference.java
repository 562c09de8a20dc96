package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The app's stored values (SharedPreferences) and the screen size that design units scale to.
 */
public class GamePreference {

    private static GamePreference instance;
    private static int screenWidth = 1280;
    private static int screenHeight = 720;

    private final Context context;
    private final SharedPreferences preferences;

    private GamePreference(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("bangbang", Context.MODE_PRIVATE);
    }

    /** SplashScreen calls this first, with the size of the landscape screen in pixels. */
    public static void init(Context context, int width, int height) {
        instance = new GamePreference(context);
        screenWidth = width;
        screenHeight = height;
    }

    public static GamePreference getInstance() {
        return instance;
    }

    /** Scales a width in design units of a 1280 x 720 screen to this screen. */
    public static int getScreenWidth(double units) {
        return (int) (units * screenWidth / 1280d);
    }

    /** Scales a height in design units of a 1280 x 720 screen to this screen. */
    public static int getScreenHeight(double units) {
        return (int) (units * screenHeight / 720d);
    }

    public boolean isInInternetConnectivity() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void setBooleanValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanValue(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setStringValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getStringvalue(String key) {
        return preferences.getString(key, "");
    }

    public void setLongValue(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long getLongValue(String key) {
        return preferences.getLong(key, 0);
    }

    public void setFloatValue(String key, double value) {
        preferences.edit().putFloat(key, (float) value).apply();
    }

    public void setIntValue(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
