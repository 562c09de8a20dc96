package com.prilalia.bangbang.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.concurrent.Callable;

import utils.GameData;
import utils.GamePreference;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the app under Robolectric against the stub server (stubs/server), started per
 * test with the settings a test gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RealSleep.class)
public abstract class AppTest {

    /**
     * SystemClock.sleep as on a device: it waits and leaves the fake clock alone. Robolectric's own
     * moves the fake clock, so LoginScreen's spinner thread (sleep(50) in a loop) would run out
     * every countdown.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    Process server;
    int port;
    final List<Activity> activities = new ArrayList<>();

    @Before
    public void resetApp() {
        GameData gameData = GameData.getInstance();
        gameData.disconnectByUser = false;
        gameData.LOADER_ACTIVITY = null;
        gameData.mSocket = null;
        gameData.mHandleSocket = null;
        gameData.ipAdd = "";
        ShadowLog.clear();
    }

    @After
    public void stopAll() throws Exception {
        closeConnection();
        for (Activity activity : activities) {
            if (activity instanceof LoginScreen) {
                ((LoginScreen) activity).isStop = true;
            }
            activity.finish();
        }
        stopServer();
    }

    /** Closes the app's connection as a disconnect by the user, its timers with it. */
    void closeConnection() throws Exception {
        GameData gameData = GameData.getInstance();
        gameData.disconnectByUser = true;
        if (gameData.mHandleSocket != null) {
            for (String name : new String[]{"idleTimer", "reconnectTimer"}) {
                Field field = gameData.mHandleSocket.getClass().getDeclaredField(name);
                field.setAccessible(true);
                Timer timer = (Timer) field.get(gameData.mHandleSocket);
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
        if (gameData.mSocket != null) {
            gameData.mSocket.off(Socket.EVENT_DISCONNECT);
            gameData.mSocket.close();
        }
    }

    /** Starts the stub server with settings such as "IMN=true" and points the app's config at it. */
    void startServer(String... settings) throws Exception {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        ProcessBuilder builder = new ProcessBuilder("node", "server.js").directory(new File("stubs/server")).redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(port));
        for (String setting : settings) {
            builder.environment().put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        server = builder.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) {
        }
        assertNotNull("stub server did not start", line);
        GameData.getInstance().appConnectString = "http://localhost:" + port + "/config";
    }

    void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** The stub server's user records. */
    JSONArray users() throws Exception {
        try (InputStream in = new URL("http://localhost:" + port + "/users").openStream()) {
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Starts the app at SplashScreen and follows it to the screen it opens. */
    LoginScreen startApp() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        activities.add(splash);
        return (LoginScreen) next(LoginScreen.class);
    }

    /** Opens the activity that the app last started, as Android would, after checking its class. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        activities.add(activity);
        return activity;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The requests the app sent, as logged by MainConnection ("EVENT {json}"). */
    List<String> sent(String event) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("REQUEST")) {
            if (item.msg.startsWith(event + " ")) {
                found.add(item.msg.substring(event.length() + 1));
            }
        }
        return found;
    }

    JSONObject lastSent(String event) throws Exception {
        List<String> found = sent(event);
        return found.isEmpty() ? null : new JSONObject(found.get(found.size() - 1));
    }

    /** The text of the latest dialog's message view, or of a waiting dialog's own text. */
    static String dialogText(Dialog dialog) {
        View desc = dialog.findViewById(R.id.tvdesc);
        if (desc == null) {
            desc = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
            desc = ((android.view.ViewGroup) desc).getChildAt(0);
        }
        return ((TextView) desc).getText().toString();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static GamePreference prefs() {
        return GamePreference.getInstance();
    }

    /** Starts the app and waits for its first LOGIN, sent once the connection is made. */
    LoginScreen startAppToLogin() throws Exception {
        LoginScreen login = startApp();
        waitFor("the first LOGIN", () -> !sent("LOGIN").isEmpty());
        return login;
    }

    /** Logs in as a guest from the first start and opens HomeScreen. */
    HomeScreen loginAsGuest() throws Exception {
        final LoginScreen login = startAppToLogin();
        login.findViewById(R.id.btnguestLogin2).performClick();
        waitFor("HomeScreen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(HomeScreen.class);
    }
}
