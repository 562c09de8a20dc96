package com.prilalia.bangbang.game;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import utils.GameData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Issue 2's jobs: first start, guest and Facebook login, the next start, no connectivity. */
public class LoginTest extends AppTest {

    @Test
    public void firstStartSendsAnEmptyLoginAndWaits() throws Exception {
        startServer();
        LoginScreen login = startApp();
        waitFor("the first LOGIN", () -> !sent("LOGIN").isEmpty());
        JSONObject sent = lastSent("LOGIN");
        assertEquals("", sent.getString("_id"));
        assertFalse(sent.has("lt"));
        assertEquals("http://localhost:" + port, GameData.getInstance().ipAdd);
        Thread.sleep(300);
        shadowOfLooperIdle();
        assertSame(login, GameData.getInstance().LOADER_ACTIVITY);
        assertEquals(View.GONE, login.findViewById(R.id.llFBscreen2).getVisibility());
    }

    @Test
    public void guestLoginOpensHomeScreen() throws Exception {
        startServer();
        LoginScreen login = startApp();
        waitFor("the first LOGIN", () -> !sent("LOGIN").isEmpty());
        login.findViewById(R.id.btnguestLogin).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.llFBscreen2).getVisibility());
        login.findViewById(R.id.btnguestLogin2).performClick();
        assertEquals("Please Wait", dialogText(latestDialog()));
        waitFor("HomeScreen", () -> login.isFinishing());
        next(HomeScreen.class);
        JSONObject user = users().getJSONObject(0);
        assertEquals(user.getString("_id"), prefs().getStringvalue("userid"));
        assertEquals(user.getString("un"), prefs().getStringvalue("username"));
        assertEquals("http://localhost:" + port + "/pp/default.png", GameData.getInstance().profileUri);
    }

    private void shadowOfLooperIdle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
