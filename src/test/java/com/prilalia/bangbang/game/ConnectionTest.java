/*
 * Robolectric tests that drive the app against the stub server through maintenance countdowns, the
 * update prompt, the heartbeat, dropped and idle connections, and exiting. Each test starts the
 * server with environment settings, runs the app, then polls with waitFor until a dialog, a logged
 * request or a logged socket event shows up. advance moves only the fake clock for countdowns,
 * while settle lets real time pass for background threads. Connections the app replaces are
 * recorded by keepConnection and shut in closeReplaced after each test, alongside AppTest's own
 * cleanup of the last connection.
 */
package com.prilalia.bangbang.game;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import utils.GameData;
import utils.HandleSocket;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Maintenance, a newer version, losing and getting back the connection, leaving the game. */
public class ConnectionTest extends AppTest {

    /**
     * Start of the idle popup's text; dialogWith matches it by prefix.
     */
    static final String IDLE = "You were not active for 5 minutes. Do you want to reconnect?";

    /** Connections the app replaced during a test, closed after it as AppTest closes the last one. */
    final List<Object> replaced = new ArrayList<>();

    @After
    public void closeReplaced() throws Exception {
        // Set before anything is closed, in the same way as AppTest's closeConnection.
        GameData.getInstance().disconnectByUser = true;
        for (Object old : replaced) {
            if (old instanceof Socket) {
                ((Socket) old).close();
                continue;
            }
            // Any entry that is not a Socket is handled as a HandleSocket: its private idleTimer
            // and reconnectTimer are read by reflection and cancelled if set.
            for (String name : new String[]{"idleTimer", "reconnectTimer"}) {
                Field field = HandleSocket.class.getDeclaredField(name);
                field.setAccessible(true);
                if (field.get(old) != null) {
                    ((Timer) field.get(old)).cancel();
                }
            }
        }
    }

    /**
     * Records the current HandleSocket and Socket before the app swaps them out, so closeReplaced
     * can shut them after the test.
     */
    void keepConnection() {
        replaced.add(GameData.getInstance().mHandleSocket);
        replaced.add(GameData.getInstance().mSocket);
    }

    @Test
    public void maintenanceHoldsTheLoginUntilItIsOver() throws Exception {
        // The popup is expected to count down from 00:03, matching the 3000 ms off time given to
        // the server.
        startServer("IMN=true", "MM_OFF_TIME=3000", "MM_MSG=Back soon");
        LoginScreen login = startApp();
        waitFor("the maintenance popup", () -> dialogWith("Back soon") != null);
        assertEquals("Back soon\n00:03", dialogText(dialogWith("Back soon")));
        // Only the fake clock moves here, and the countdown text follows it by one second per
        // step.
        advance(1);
        assertEquals("Back soon\n00:02", dialogText(dialogWith("Back soon")));
        // No socket exists yet, because the login waits until maintenance ends.
        assertNull(GameData.getInstance().mSocket);
        advance(2);
        assertFalse(dialogWith("Back soon").isShowing());
        waitFor("the login after maintenance", () -> sent("LOGIN").size() == 1);

        // Told again that maintenance runs: the same wait, then the config again and a new login.
        keepConnection();
        login.onNewIntent(new Intent(login, LoginScreen.class).putExtra("flag", true));
        // Real time passes so background threads can act; after that the popup is showing again,
        // no second LOGIN has gone out, and the connection is down.
        settle(1000);
        Dialog popup = dialogWith("Back soon");
        assertTrue(popup.isShowing());
        assertEquals(1, sent("LOGIN").size());
        assertFalse(connected());
        stopServer();
        // Restarted without the maintenance settings, so the config fetched when the countdown
        // ends lets the second login through.
        startServer();
        advance(3);
        assertFalse(popup.isShowing());
        waitFor("the second login", () -> sent("LOGIN").size() == 2 && connected());
    }

    @Test
    public void aNewerVersionOffersTheStorePage() throws Exception {
        startServer("FFD=true", "VC=2");
        startApp();
        waitFor("the update popup", () -> dialogWith(" We've made changes") != null);
        Button update = dialogWith(" We've made changes").findViewById(R.id.btn_right);
        assertEquals("UPDATE", update.getText().toString());
        update.performClick();
        // The UPDATE button is expected to start a VIEW intent for the app's store page.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.prilalia.bangbang.game", store.getDataString());
    }

    @Test
    public void theHeartbeatRunsWhileConnected() throws Exception {
        startServer();
        startApp();
        // Waits for exactly one logged connect, so the heartbeat counts below belong to this
        // connection.
        waitFor("the connection", () -> events("EVENT_CONNECT") == 1);
        shadowOf(getMainLooper()).idle();
        // No heartbeat goes out straight after connecting; then each 5-second step of the fake
        // clock adds exactly one hb.
        assertTrue(sent("hb").isEmpty());
        advance(5);
        assertEquals(1, sent("hb").size());
        advance(5);
        assertEquals(2, sent("hb").size());
    }

    @Test
    public void aDroppedConnectionComesBackAndLogsTheUserInAgain() throws Exception {
        startServer();
        loginAsGuest();
        String userid = prefs().getStringvalue("userid");
        // Stopping the server drops the connection, and the app's reconnect loop shows its
        // Reconnecting and Loading popups.
        stopServer();
        waitFor("the reconnect loop", () -> dialogWith("Reconnecting...") != null);
        assertNotNull(dialogWith("Loading..."));

        // A send meanwhile finds no connection and offers to reconnect.
        GameData.getInstance().mMainConnection.sendMsgToServer("hb", new JSONObject());
        // Idling lets the main looper show the lost-connection popup.
        shadowOf(getMainLooper()).idle();
        Dialog lost = latestDialog();
        assertEquals("Connection lost. Do you want to reconnect?", dialogText(lost));
        startServer();
        lost.findViewById(R.id.btn_right).performClick();
        // Three LOGINs: the first at start, the guest login, and the one after the reconnect.
        waitFor("the login again", () -> sent("LOGIN").size() == 3 && !dialogWith("Reconnecting...").isShowing());
        JSONObject login = lastSent("LOGIN");
        // The reconnect logs in again as the same stored guest.
        assertEquals(userid, login.getString("_id"));
        assertEquals("guest", login.getString("lt"));
    }

    @Test
    public void theIdleCountdownEndsInTheReconnectPopup() throws Exception {
        startServer();
        loginAsGuest();
        // Shortening idleTime makes the idle countdown end almost at once.
        GameData.getInstance().idleTime = 1;
        waitFor("the reconnect popup", () -> dialogWith(IDLE) != null);
        assertFalse(connected());
        dialogWith(IDLE).findViewById(R.id.btn_right).performClick();
        // replies counts answers that reached the app, so 2 means the login after reconnecting was
        // answered.
        waitFor("the user logged in again", () -> replies("LOGIN") == 2 && connected());
        assertEquals(prefs().getStringvalue("userid"), lastSent("LOGIN").getString("_id"));
    }

    @Test
    public void exitGameClosesTheAppAndAStartAfterItStillReconnects() throws Exception {
        startServer();
        HomeScreen home = loginAsGuest();
        GameData.getInstance().idleTime = 1;
        waitFor("the reconnect popup", () -> dialogWith(IDLE) != null);
        // The count is kept so the check after settle shows that no popup appeared after exiting.
        int dialogs = ShadowDialog.getShownDialogs().size();
        dialogWith(IDLE).findViewById(R.id.btn_left).performClick();
        assertTrue(home.isFinishing());
        assertTrue(GameData.getInstance().disconnectByUser);
        settle(1000);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(connected());

        // Opened again in the same process: the stored user is back and a drop is handled again.
        ShadowDialog.reset();
        // Dialogs from the first run were cleared just before, so dialogWith sees only this run's
        // popups; the stored user takes the app on from LoginScreen to HomeScreen.
        startApp();
        waitFor("HomeScreen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(HomeScreen.class);
        GameData.getInstance().idleTime = 1;
        waitFor("the reconnect popup", () -> dialogWith(IDLE) != null);
    }

    @Test
    public void aReconnectWithNoStoredUserOpensTheLoginScreen() throws Exception {
        startServer();
        loginAsGuest();
        // With the stored id cleared, the reconnect opens LoginScreen instead of logging in again.
        prefs().setStringValue("userid", "");
        stopServer();
        waitFor("the reconnect loop", () -> dialogWith("Reconnecting...") != null);
        startServer();
        waitFor("the login screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        keepConnection();
        next(LoginScreen.class);
        waitFor("the config again and a login", () -> sent("LOGIN").size() == 3);
        // The fresh screen's login carries an empty id, and ipAdd is set again from the re-fetched
        // config to the stub's address.
        assertEquals("", lastSent("LOGIN").getString("_id"));
        assertEquals("http://localhost:" + port, GameData.getInstance().ipAdd);
    }

    @Test
    public void theIdleCountdownStartsOverOnTheLoginScreenAndAtTheTable() throws Exception {
        startServer();
        LoginScreen login = startApp();
        waitFor("the connection", () -> events("EVENT_CONNECT") == 1);
        shadowOf(getMainLooper()).idle();
        GameData.getInstance().idleTime = 1;
        // On the login screen a near-expired count must start over (rise above 400) instead of
        // ending in the popup.
        waitFor("the count to start over", () -> GameData.getInstance().idleTime > 400);
        login.findViewById(R.id.btnguestLogin2).performClick();
        waitFor("HomeScreen", () -> login.isFinishing());
        next(HomeScreen.class).findViewById(R.id.btnPlay).performClick();
        next(Playing.class);
        GameData.getInstance().idleTime = 1;
        // The same holds at the table, and the connection survives it.
        waitFor("the count to start over", () -> GameData.getInstance().idleTime > 400);
        assertTrue(connected());
        assertNull(dialogWith(IDLE));
    }

    @Test
    public void theReconnectLoopGivesUpAfterFiveTries() throws Exception {
        startServer();
        loginAsGuest();
        stopServer();
        // Uses the 40-second overload of waitFor, giving the five failed tries more time than the
        // default ten seconds.
        waitFor(40, "the reconnect popup", () -> dialogWith(IDLE) != null);
        assertFalse(dialogWith("Reconnecting...").isShowing());
        // Each failed try logs one EVENT_CONNECT_ERROR, so the count pins the loop at five tries.
        assertEquals(5, events("EVENT_CONNECT_ERROR"));
    }

    /**
     * Reports the app's HandleSocket state, and false before one exists.
     */
    static boolean connected() {
        return GameData.getInstance().mHandleSocket != null && GameData.getInstance().mHandleSocket.isConnected();
    }

    /** The latest dialog shown whose text starts with the given text, or null. */
    static Dialog dialogWith(String text) {
        // Keeps overwriting, so the last match in show order wins.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialogText(dialog).startsWith(text)) {
                found = dialog;
            }
        }
        return found;
    }

    /** The socket events of that name that the app logged (the connect handler logs its own last). */
    static int events(String name) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SOCKET_EVENT")) {
            // Counts only exact matches of the logged event name.
            count += item.msg.equals(name) ? 1 : 0;
        }
        return count;
    }

    /** The server's answers to the event that reached the app. */
    static int replies(String event) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RESPONSE")) {
            // Matches the en field in each logged reply's JSON text, as MainConnection logs
            // reply.toString().
            count += item.msg.contains("\"en\":\"" + event + "\"") ? 1 : 0;
        }
        return count;
    }

    /** Moves the fake clock (the maintenance countdown, the heartbeat) on. */
    static void advance(int seconds) {
        // idleFor runs the main-looper messages that fall due within the span as it moves the fake
        // clock, without waiting in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper for a while of real time. */
    void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls until the real end time, idling the looper each round so work posted from other
        // threads runs.
        waitFor("the time to pass", () -> System.currentTimeMillis() >= end);
    }

    /**
     * Works like AppTest's waitFor, but with a caller-chosen limit and a 50 ms pause between
     * polls.
     */
    void waitFor(int seconds, String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
