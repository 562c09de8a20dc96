package utils;

import android.graphics.Typeface;
import android.util.Base64;

import com.github.nkzawa.socketio.client.Socket;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.prilalia.bangbang.game.BaseActivity;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * What every screen shares: the screen on top, the connection, the server config and the values
 * read from it.
 */
public class GameData {

    private static final GameData instance = new GameData();

    public static Typeface fontBold;

    /** The BaseActivity on top; dialogs and popups are shown over it. */
    public BaseActivity LOADER_ACTIVITY;
    public MainConnection mMainConnection = new MainConnection();
    public Socket mSocket;
    public HandleSocket mHandleSocket;
    /** The server config's URL; the system property "bangbang.config" points it at another server. */
    public String appConnectString = System.getProperty("bangbang.config", "http://localhost:3300/config");
    public String currentVersion;
    public int currentVersionCode;
    public JSONObject gameConfig;
    public String ipAdd = "";
    public String[] GiftCatagory;
    public String[] MessageCatagory;
    public String systemUri;
    public String profileUri = "";
    public int gameWidth;
    public int idleTime;
    public boolean disconnectByUser = false;
    public DisplayImageOptions imageOptions;

    public static GameData getInstance() {
        return instance;
    }

    /**
     * The config travels as base64 of AES/CBC/PKCS5Padding; the stub server encrypts with the
     * same key and IV.
     */
    public String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("bangbangConfigK1".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("bangbangConfigIV".getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.decode(encrypted.trim(), Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /**
     * Coins as shown on screen: short gives 1.5K, 2M, 3.2B; otherwise the amount with thousands
     * separators, 1,500.
     */
    public String getCoinsFormat(boolean isShort, long coins) {
        if (!isShort || Math.abs(coins) < 1000) {
            return String.format(Locale.US, "%,d", coins);
        }
        String[] units = {"K", "M", "B", "T"};
        double value = coins;
        int unit = -1;
        while (Math.abs(value) >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text + units[unit];
    }
}
