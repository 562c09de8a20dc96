/*
 * Drives the settings screen under Robolectric against a local server that each test starts, using
 * helpers inherited from AppTest to log in, wait on conditions, and read both the users the server
 * stores and the events the app sent. Each test logs in, either as a guest or once through the
 * Facebook login button. It then opens GameSettings from HomeScreen's settings button through
 * openSettings. Finally it checks what a toggle, dialog or button changes in preferences, in sent
 * events and on the server's user record. The private helpers at the end look up views by id, open
 * the rating dialog, read GameSound's pool of played sounds by reflection, and open another user's
 * profile.
 */
package com.prilalia.bangbang.game;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import utils.GameData;
import utils.GamePreference;
import utils.GameSound;
import utils.MainConnection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's account, toggles, rating and feedback, back, LOGIN reply. */
public class SettingsTest extends AppTest {

    @Test
    public void showsTheFacebookAccountAndIdInBoldScaledText() throws Exception {
        startServer();
        // Pressing the login button signs in with the Facebook account, and waiting for
        // LoginScreen to finish ensures HomeScreen has started before it is picked up.
        LoginScreen login = startAppToLogin();
        login.findViewById(R.id.login_button).performClick();
        waitFor("HomeScreen", () -> login.isFinishing());
        GameSettings settings = openSettings(next(HomeScreen.class));
        // The account type reads FACEBOOK, and the id matches the u_id of the server's first and
        // only user.
        assertEquals("FACEBOOK", text(settings, R.id.tvValueid));
        assertEquals(users().getJSONObject(0).getString("u_id"), text(settings, R.id.tvMobilixIdValue));
        // All five labels must share the bold font and a text size scaled from 13 by
        // getScreenHeight; a delta of 0 demands the exact float.
        for (int id : new int[]{R.id.tvAccountID, R.id.tvValueid, R.id.tvMobilixIdValue, R.id.tv_challenge, R.id.tv_friendrequest}) {
            assertSame(GameData.fontBold, ((TextView) settings.findViewById(id)).getTypeface());
            assertEquals(GamePreference.getScreenHeight(13), ((TextView) settings.findViewById(id)).getTextSize(), 0);
        }
        // The box width is the 48 scale widened by 51/48 in integer arithmetic; if
        // getScreenHeight(48) gave 96, the width would be 96 * 51 / 48 = 102.
        assertEquals(GamePreference.getScreenHeight(48) * 51 / 48, settings.findViewById(R.id.cb_friendrequest).getLayoutParams().width);
    }

    @Test
    public void togglesComeUpAsStoredAndSaveEachChangeWithNoClickWhileSoundIsOff() throws Exception {
        startServer();
        // Playbacks are cleared before login, so the count checked later covers every click in
        // this test, including the settings button's.
        clicks().clearPlayed();
        HomeScreen home = loginAsGuest();
        // Vibration and notification are stored on before the screen opens, so their boxes must
        // come up checked from preferences, while sound keeps its stored value, which is off.
        prefs().setBooleanValue("isvibration", true);
        prefs().setBooleanValue("isnotification", true);
        GameSettings settings = openSettings(home);
        assertFalse(box(settings, R.id.cb_sound).isChecked());
        assertTrue(box(settings, R.id.cb_vibration).isChecked() && box(settings, R.id.cb_notification).isChecked());
        // Each click flips its box and must write the preference at once, with no separate save
        // step.
        box(settings, R.id.cb_vibration).performClick();
        box(settings, R.id.cb_notification).performClick();
        assertFalse(prefs().getBooleanValue("isvibration") || prefs().getBooleanValue("isnotification"));
        // Turning notification off also sends UPDATE_FLAG_CAN_NOTIFY with flag false, and the test
        // waits until the server's user shows canNotify false.
        assertFalse(lastSent("UPDATE_FLAG_CAN_NOTIFY").getBoolean("flag"));
        waitFor("canNotify off on the user", () -> !users().getJSONObject(0).getJSONObject("flags").getBoolean("canNotify"));
        // With sound off, neither toggle plays the button click.
        assertEquals("clicks while the sound was off", 0, clicks().getResourcePlaybacks(R.raw.button_click).size());
        // After sound is switched on and vibration is clicked, exactly one click has been played
        // over the whole test.
        box(settings, R.id.cb_sound).performClick();
        assertTrue(prefs().getBooleanValue("issound"));
        box(settings, R.id.cb_vibration).performClick();
        assertEquals(1, clicks().getResourcePlaybacks(R.raw.button_click).size());
    }

    @Test
    public void challengeAndFriendRequestTogglesReachTheUserAndOthersSeeTheFlag() throws Exception {
        startServer();
        HomeScreen home = loginAsGuest();
        // Both toggles start on, so each click turns its flag off, both in preferences and in the
        // UPDATE_FLAG event sent to the server.
        prefs().setBooleanValue("ischallengon", true);
        prefs().setBooleanValue("isfrireq", true);
        GameSettings settings = openSettings(home);
        box(settings, R.id.cb_challenge).performClick();
        box(settings, R.id.cb_friendrequest).performClick();
        assertFalse(prefs().getBooleanValue("ischallengon") || prefs().getBooleanValue("isfrireq"));
        assertFalse(lastSent("UPDATE_FLAG_CAN_CHALLENGE").getBoolean("flag"));
        assertFalse(lastSent("UPDATE_FLAG_CAN_FRIEND_REQUEST").getBoolean("flag"));
        waitFor("both flags off on the user", () -> {
            JSONObject flags = users().getJSONObject(0).getJSONObject("flags");
            return !flags.getBoolean("canChallenge") && !flags.getBoolean("canFriendRequest");
        });

        // forceNew gives this socket its own connection rather than the app's, and its guest LOGIN
        // from another device makes the server hold a second user at index 1.
        IO.Options options = new IO.Options();
        options.forceNew = true;
        Socket other = IO.socket("http://localhost:" + port, options).connect();
        other.emit("LOGIN", new JSONObject().put("lt", "guest").put("did", "other-device").put("dt", "android"));
        waitFor("the other user", () -> users().length() == 2);
        // The second user's profile first shows add-friend enabled; after that user sends its own
        // friend-request flag as false, the same profile shows the button disabled.
        assertTrue(addFriendEnabled(users().getJSONObject(1)));
        other.emit("UPDATE_FLAG_CAN_FRIEND_REQUEST", new JSONObject().put("flag", false));
        waitFor("the other user's flag off", () -> !users().getJSONObject(1).getJSONObject("flags").getBoolean("canFriendRequest"));
        assertFalse(addFriendEnabled(users().getJSONObject(1)));
        // Closing the extra socket leaves no second connection open after the test.
        other.close();
    }

    @Test
    public void lowRatingLightsItsRowThenSendsTheFeedbackText() throws Exception {
        startServer();
        GameSettings settings = openSettings(loginAsGuest());
        Dialog rate = openRate(settings);
        // Choosing the ex row and then the gd row keeps only the later choice: of the seven
        // sampled stars, only gd1 and gd3 are lit, giving ---**--.
        rate.findViewById(R.id.llEx).performClick();
        rate.findViewById(R.id.llGd).performClick();
        int[] stars = {R.id.ivstart_ex1, R.id.ivstart_ex5, R.id.ivstart_vg1, R.id.ivstart_gd1, R.id.ivstart_gd3, R.id.ivstart_ok1, R.id.ivstart_nb1};
        String lit = "";
        for (int star : stars) {
            // Each star is judged by the drawable resource it was created from: * for enable_star
            // and - for anything else.
            lit += shadowOf(((ImageView) rate.findViewById(star)).getDrawable()).getCreatedFromResId() == R.drawable.enable_star ? "*" : "-";
        }
        assertEquals("---**--", lit);
        // Submitting this lower rating closes the rating dialog and opens the feedback dialog with
        // an empty field.
        rate.findViewById(R.id.btnRateSubmit).performClick();
        assertFalse(rate.isShowing());
        Dialog feedback = latestDialog();
        assertTrue(feedback.isShowing());
        EditText field = (EditText) feedback.findViewById(R.id.etFeedback);
        assertEquals("", field.getText().toString());
        // An empty message is refused with a toast, the dialog stays open, and no FEEDBACK event
        // is sent.
        feedback.findViewById(R.id.btnFeedSend).performClick();
        assertTrue(ShadowToast.showedToast("feedback can't be empty"));
        assertTrue(feedback.isShowing() && sent("FEEDBACK").isEmpty());
        field.setText("Too few tables");
        feedback.findViewById(R.id.btnFeedSend).performClick();
        assertFalse(feedback.isShowing());
        assertEquals("Too few tables", lastSent("FEEDBACK").getString("msg"));
        // The wait ends once the server has stored the text as the first entry of the user's
        // feedback array.
        waitFor("the feedback on the user", () -> "Too few tables".equals(users().getJSONObject(0).getJSONArray("feedback").optString(0)));
    }

    @Test
    public void backClosesTheScreenAndHomeScreenGetsTheRepliesAgain() throws Exception {
        startServer();
        HomeScreen home = loginAsGuest();
        GameSettings settings = openSettings(home);
        // While it is open, the settings screen is GameData's LOADER_ACTIVITY.
        assertSame(settings, GameData.getInstance().LOADER_ACTIVITY);
        settings.findViewById(R.id.btn_settingBack).performClick();
        assertTrue(settings.isFinishing());
        // onResume is called directly on HomeScreen, and it must hand LOADER_ACTIVITY back to
        // HomeScreen and restore homeHandler as MainConnection's static eventHandler, which is
        // read by reflection.
        new Instrumentation().callActivityOnResume(home);
        assertSame(home, GameData.getInstance().LOADER_ACTIVITY);
        Field handler = MainConnection.class.getDeclaredField("eventHandler");
        handler.setAccessible(true);
        assertSame(home.homeHandler, handler.get(null));
    }

    @Test
    public void loginReplyAfterAReconnectStoresTheUserAndOpensHomeScreen() throws Exception {
        startServer();
        GameSettings settings = openSettings(loginAsGuest());
        assertEquals("GUEST", text(settings, R.id.tvValueid));
        JSONObject user = users().getJSONObject(0);
        // The stored id, name, coins and chest time are cleared, so the later checks pass only if
        // the LOGIN reply writes them again.
        prefs().setStringValue("useruniqid", "");
        prefs().setStringValue("username", "");
        prefs().setLongValue("coins", 0);
        prefs().setLongValue("chestremainingtime", 0);
        // The link drops; its disconnect handler is left out (it would first walk back to HomeScreen).
        Socket dropped = GameData.getInstance().mSocket;
        // off() removes the socket's listeners before close(), and the notification toggle that
        // follows is what brings up the lost-connection popup.
        dropped.off();
        dropped.close();
        box(settings, R.id.cb_notification).performClick();
        waitFor("the lost-connection popup", () -> dialogText(latestDialog()).startsWith("Connection lost"));
        // The popup's right button finishes the settings screen and leads to HomeScreen, and the
        // new LOGIN carries the stored user's _id.
        latestDialog().findViewById(R.id.btn_right).performClick();
        waitFor("HomeScreen", () -> settings.isFinishing());
        next(HomeScreen.class);
        assertEquals(user.getString("_id"), lastSent("LOGIN").getString("_id"));
        assertEquals(user.getString("u_id"), prefs().getStringvalue("useruniqid"));
        assertEquals(user.getString("un"), prefs().getStringvalue("username"));
        assertEquals(user.getLong("coins"), prefs().getLongValue("coins"));
        // The chest time must come back as 90000 rather than staying at the cleared 0.
        assertEquals(90000, prefs().getLongValue("chestremainingtime"));
        // profileUri is the server address ipAdd followed by the user's pp path, and an unt event
        // must have been sent by this point.
        assertEquals(GameData.getInstance().ipAdd + user.getString("pp"), GameData.getInstance().profileUri);
        assertFalse(sent("unt").isEmpty());
    }

    @Test
    public void restoringTheTogglesSendsAndPlaysNothing() throws Exception {
        startServer();
        HomeScreen home = loginAsGuest();
        // All five keys, sound included, are stored on, so any click or flag event raised while
        // the boxes are restored would show up.
        for (String key : new String[]{"issound", "isvibration", "isnotification", "ischallengon", "isfrireq"}) {
            prefs().setBooleanValue(key, true);
        }
        clicks().clearPlayed();
        GameSettings settings = openSettings(home);
        for (int id : new int[]{R.id.cb_sound, R.id.cb_vibration, R.id.cb_notification, R.id.cb_challenge, R.id.cb_friendrequest}) {
            assertTrue(box(settings, id).isChecked());
        }
        assertEquals("only the settings button's click", 1, clicks().getResourcePlaybacks(R.raw.button_click).size());
        // Setting the checked states from preferences must send none of the three flag events.
        assertTrue(sent("UPDATE_FLAG_CAN_NOTIFY").isEmpty() && sent("UPDATE_FLAG_CAN_CHALLENGE").isEmpty()
                && sent("UPDATE_FLAG_CAN_FRIEND_REQUEST").isEmpty());
    }

    @Test
    public void submitKeepsTheDialogWithNoRowAndClosesItOnFourStars() throws Exception {
        startServer();
        GameSettings settings = openSettings(loginAsGuest());
        Dialog rate = openRate(settings);
        // Submitting before any row is chosen leaves the dialog open.
        rate.findViewById(R.id.btnRateSubmit).performClick();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.llVg).performClick();
        rate.findViewById(R.id.btnRateSubmit).performClick();
        assertFalse(rate.isShowing());
        // latestDialog is still the rating dialog, so a four-star rating opens no feedback dialog.
        assertSame(rate, latestDialog());
        rate = openRate(settings);
        // btnRateClose dismisses a freshly opened rating dialog without submitting.
        rate.findViewById(R.id.btnRateClose).performClick();
        assertFalse(rate.isShowing());
    }

    private GameSettings openSettings(HomeScreen home) {
        home.findViewById(R.id.btnSettings).performClick();
        // Picks up the GameSettings activity that the settings button started.
        return next(GameSettings.class);
    }

    private Dialog openRate(GameSettings settings) {
        // Comparing against the dialog shown before proves that the rate button opened a new
        // dialog.
        Dialog before = latestDialog();
        settings.findViewById(R.id.btn_rate).performClick();
        assertNotSame(before, latestDialog());
        assertTrue(latestDialog().isShowing());
        return latestDialog();
    }

    /** Opens another user's profile and tells whether its add-friend button is enabled. */
    private boolean addFriendEnabled(JSONObject user) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("_id", user.getString("_id"));
        UserProfile profile = Robolectric.buildActivity(UserProfile.class, intent).setup().get();
        activities.add(profile);
        // Waiting until the user's name shows ensures the add-friend button is read only after the
        // profile has loaded.
        waitFor("the profile", () -> text(profile, R.id.userName).equals(user.getString("un")));
        return profile.findViewById(R.id.btnaddfriend).isEnabled();
    }

    /** The click sounds GameSound played (its pool, as Robolectric records it). */
    private static ShadowSoundPool clicks() throws Exception {
        Field pool = GameSound.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        // The GameSound singleton for the application holds the pool, and shadowOf exposes
        // Robolectric's record of that pool's playbacks.
        return shadowOf((android.media.SoundPool) pool.get(GameSound.getInstance(RuntimeEnvironment.getApplication())));
    }

    private static CheckBox box(GameSettings settings, int id) {
        return (CheckBox) settings.findViewById(id);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
