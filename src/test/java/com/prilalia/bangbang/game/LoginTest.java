/*
 * Robolectric tests that drive the login screen against a local stub server and check what the app
 * sends, what it stores in preferences and in GameData, and which screen follows. Each test starts
 * the server before the app. Within one test, restartApp sits between two starts so that the
 * second start reads the preferences the first one left. Where an answer has to arrive first, a
 * test sleeps and then idles the main looper, so the work queued by that answer runs before the
 * asserts.
 */
package com.prilalia.bangbang.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import utils.GameData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start, guest and Facebook login, the next start, no connectivity. */
public class LoginTest extends AppTest {

    @Test
    public void firstStartSendsAnEmptyLoginAndWaits() throws Exception {
        startServer();
        LoginScreen login = startAppToLogin();
        JSONObject sent = lastSent("LOGIN");
        // A first start has no stored user, so the id sent is empty and no login type is set.
        assertEquals("", sent.getString("_id"));
        assertFalse(sent.has("lt"));
        assertEquals("http://localhost:" + port, GameData.getInstance().ipAdd);
        // The sleep plus a looper idle lets any answer to that empty login be handled; the app
        // must still sit on the same LoginScreen with the second panel hidden.
        Thread.sleep(300);
        shadowOfLooperIdle();
        assertSame(login, GameData.getInstance().LOADER_ACTIVITY);
        assertEquals(View.GONE, login.findViewById(R.id.llFBscreen2).getVisibility());
    }

    @Test
    public void guestLoginOpensHomeScreen() throws Exception {
        startServer();
        LoginScreen login = startAppToLogin();
        // The first guest button only reveals the second panel; the second button is the one that
        // shows the wait dialog and leads on to HomeScreen.
        login.findViewById(R.id.btnguestLogin).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.llFBscreen2).getVisibility());
        login.findViewById(R.id.btnguestLogin2).performClick();
        assertEquals("Please Wait", dialogText(latestDialog()));
        waitFor("HomeScreen", () -> login.isFinishing());
        next(HomeScreen.class);
        // The guest just made is the server's first user, so its id and name must be what the app
        // stored.
        JSONObject user = users().getJSONObject(0);
        assertEquals(user.getString("_id"), prefs().getStringvalue("userid"));
        assertEquals(user.getString("un"), prefs().getStringvalue("username"));
        // A new guest gets the server's default picture, joined to the server's base address.
        assertEquals("http://localhost:" + port + "/pp/default.png", GameData.getInstance().profileUri);
    }

    @Test
    public void facebookLoginStoresTheAccountAndOpensHomeScreen() throws Exception {
        startServer();
        LoginScreen login = startAppToLogin();
        login.findViewById(R.id.login_button).performClick();
        // The LOGIN payload must carry the same Facebook id, token and e-mail that the app keeps
        // in preferences, with login type fb.
        JSONObject sent = lastSent("LOGIN");
        assertEquals("fb", sent.getString("lt"));
        assertEquals(prefs().getStringvalue("fb_id"), sent.getString("fid"));
        assertEquals(prefs().getStringvalue("facebook_token"), sent.getString("cft"));
        assertEquals(prefs().getStringvalue("useremail"), sent.getString("ue"));
        waitFor("HomeScreen", () -> login.isFinishing());
        next(HomeScreen.class);
        JSONObject user = users().getJSONObject(0);
        assertEquals(sent.getString("fid"), user.getString("fid"));
        assertEquals(user.getString("_id"), prefs().getStringvalue("userid"));
        assertEquals(user.getString("pp"), GameData.getInstance().profileUri);
    }

    @Test
    public void nextStartLogsTheStoredUserInAgain() throws Exception {
        startServer();
        loginAsGuest();
        String userid = prefs().getStringvalue("userid");
        // restartApp keeps the stored userid, so this start logs in with no tap and sends that id
        // with type guest.
        restartApp();
        LoginScreen login = startApp();
        waitFor("HomeScreen", () -> login.isFinishing());
        next(HomeScreen.class);
        JSONObject sent = lastSent("LOGIN");
        assertEquals(userid, sent.getString("_id"));
        assertEquals("guest", sent.getString("lt"));
        assertEquals(userid, prefs().getStringvalue("userid"));
        // The server still holds one user, so logging in again with a stored id makes no new
        // account.
        assertEquals(1, users().length());
    }

    @Test
    public void unknownStoredUserFallsBackToAGuestLogin() throws Exception {
        startServer();
        startAppToLogin();
        // A stored id the server holds no user for.
        prefs().setStringValue("userid", "000000000000000000000000");
        restartApp();
        LoginScreen login = startApp();
        waitFor("HomeScreen", () -> login.isFinishing());
        next(HomeScreen.class);
        // The first LOGIN still carries the stored id; the app then sends a later LOGIN with click
        // set, and the new user's id replaces the stored one.
        assertEquals("000000000000000000000000", new JSONObject(sent("LOGIN").get(0)).getString("_id"));
        assertTrue(lastSent("LOGIN").getBoolean("click"));
        assertEquals(users().getJSONObject(0).getString("_id"), prefs().getStringvalue("userid"));
    }

    @Test
    public void noConnectivityShowsPopup1117AndSendsNothing() throws Exception {
        startServer();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app shows its connectivity dialog and, after half a second
        // and an idle looper, has neither made a socket nor sent LOGIN.
        shadowOf(manager).setActiveNetworkInfo(null);
        startApp();
        assertEquals("No internet connectivity available,cross check your network.", dialogText(latestDialog()));
        Thread.sleep(500);
        shadowOfLooperIdle();
        assertNull(GameData.getInstance().mSocket);
        assertTrue(sent("LOGIN").isEmpty());
    }

    @Test
    public void homeScreenButtonsOpenSettingsProfileAndTable() throws Exception {
        startServer();
        HomeScreen home = loginAsGuest();
        home.findViewById(R.id.btnSettings).performClick();
        next(GameSettings.class);
        home.findViewById(R.id.btnProfile).performClick();
        next(UserProfile.class);
        home.findViewById(R.id.btnPlay).performClick();
        next(Playing.class);
    }

    @Test
    public void aConfigNotHadOrMissingAKeyIsToldAndStopsBeforeTheSocket() throws Exception {
        // Both failures below must show this one message and make no socket.
        String told = "Could not reach the game server, please try again later.";
        startServer();
        // Stopping the server right after starting it leaves the app's config request with no
        // answer.
        stopServer();
        startApp();
        waitFor("the config's failure", () -> latestDialog() != null);
        assertEquals(told, dialogText(latestDialog()));
        assertNull(GameData.getInstance().mSocket);

        startServer();
        LoginScreen login = startAppToLogin();
        // Clearing mSocket first makes the later null check prove that this call made no socket,
        // not just that none was left.
        GameData.getInstance().mSocket = null;
        // A copy made through the JSON text, so removing timers leaves GameData's own config
        // untouched.
        JSONObject config = new JSONObject(GameData.getInstance().gameConfig.toString());
        config.remove("timers");
        // The config handling is private, so it is called by reflection with the config that lacks
        // timers.
        Method method = LoginScreen.class.getDeclaredMethod("getConfigDataAndHandleSocket", JSONObject.class);
        method.setAccessible(true);
        method.invoke(login, config);
        assertNull(GameData.getInstance().mSocket);
        shadowOfLooperIdle();
        assertEquals(told, dialogText(latestDialog()));
    }

    /** As a new process would: the old connection gone, the stored values kept. */
    private void restartApp() throws Exception {
        // The connection is closed before the reset, so nothing of the old connection carries over
        // into the reset app.
        closeConnection();
        resetApp();
    }

    private void shadowOfLooperIdle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
