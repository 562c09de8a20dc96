/*
 * Robolectric tests of UserProfile against the stub server: the own and another user's profile,
 * statistics tabs, renaming, a picture from the gallery or camera and its upload, where replies go
 * while a table is open, and going back. openOwnProfile and profileOf build the profile from the
 * intent that would start it and wait until its answer is shown. connect and ask open extra
 * socket.io clients that act as another user, and closeSockets closes them after each test.
 * lastProfile takes the last GET_PROFILE answer from the RESPONSE log, and deliver feeds an edited
 * copy back through the profile's handler, so states the stub server never sends can still be
 * shown.
 */
package com.prilalia.bangbang.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.*;
import android.widget.*;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import utils.GameData;
import utils.GameEvents;
import utils.ImageWithLoader;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The own and another user's profile, statistics, name, picture, replies, back. */
public class ProfileTest extends AppTest {

    /**
     * HomeScreen after the guest login; it starts the profiles and reopens them.
     */
    HomeScreen home;
    /**
     * Extra clients opened by connect, closed after each test.
     */
    final List<Socket> sockets = new ArrayList<>();

    @After
    public void closeSockets() {
        sockets.forEach(Socket::close);
    }

    @Test
    public void ownProfileShowsNameCoinsLevelAndPicture() throws Exception {
        startServer();
        home = loginAsGuest();
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().pause(); // held, so the spinner is seen before the load ends
        UserProfile profile;
        try {
            home.findViewById(R.id.btnProfile).performClick();
            // Opening the profile must send GET_PROFILE with the stored user's own id.
            profile = next(UserProfile.class);
            assertEquals(prefs().getStringvalue("userid"), lastSent("GET_PROFILE").getString("_id"));
            waitFor("the profile", () -> profile.username != null);
            assertShows(profile, users().getJSONObject(0));
            assertEquals(View.VISIBLE, profile.userImage.getPrgBar().getVisibility());
        } finally {
            // Resumed in finally, so a failing assert does not leave the shared loader paused.
            ImageLoader.getInstance().resume();
        }
        waitFor("the picture", () -> profile.userImage.getPrgBar().getVisibility() == View.GONE);
        // Once resumed, the default picture's load finishes and its bitmap lands in the memory
        // cache.
        assertTrue(loaded("/pp/default.png"));
    }

    @Test
    public void anotherUsersProfileShowsThemAndSetsTheFriendButton() throws Exception {
        startServer();
        home = loginAsGuest();
        Socket other = connect();
        // The second client logs in as its own guest and so becomes the server's second user,
        // index 1.
        String them = ask(other, "LOGIN", new JSONObject("{lt:'guest',did:'other-device',dt:'android'}")).getString("_id");
        UserProfile profile = profileOf(them);
        assertShows(profile, users().getJSONObject(1));
        View add = profile.findViewById(R.id.btnaddfriend);
        assertTrue(add.isEnabled());
        waitFor("the picture", () -> loaded("/pp/default.png"));
        int dialogs = ShadowDialog.getShownDialogs().size();
        profile.userImage.performClick();
        // On another user's profile, tapping the picture opens no dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The stub server makes no friends or blocks: its answer comes again with "if" and "ib" set.
        deliver(profile, lastProfile().put("if", true).put("ib", true));
        // With both flags set, the button shows the remove-friend drawable and can't be tapped.
        assertEquals(R.drawable.click_profile_remove_friend, shadowOf(add.getBackground()).getCreatedFromResId());
        assertFalse(add.isEnabled());

        // Once the other user turns friend requests off, a freshly opened profile of them has the
        // button disabled without the remove-friend drawable.
        ask(other, "UPDATE_FLAG_CAN_FRIEND_REQUEST", new JSONObject().put("flag", false));
        add = profileOf(them).findViewById(R.id.btnaddfriend);
        assertFalse(add.isEnabled());
        assertNotEquals(R.drawable.click_profile_remove_friend, shadowOf(add.getBackground()).getCreatedFromResId());
    }

    @Test
    public void statisticsTabsShowNp3pAndTp() throws Exception {
        UserProfile profile = openOwnProfile().get();
        // Each string is the badge letters, then games played, won and the ratio; on the first
        // tab, 2 won of 3 played shows 66 %, truncated from 66.7.
        assertStats(profile, "WLW-- 3 2 66 %");
        profile.findViewById(R.id.rdb2).performClick();
        assertStats(profile, "L---- 1 0 0 %");
        profile.findViewById(R.id.rdb3).performClick();
        assertStats(profile, "----- 0 0 0 %");
    }

    @Test
    public void newNameIsShownStoredAndKeptByTheServer() throws Exception {
        UserProfile profile = openOwnProfile().get();
        EditText edit = profile.findViewById(R.id.edituserName);
        // A name of only spaces is refused with a toast, the editor stays open and nothing is
        // sent.
        edit.setText("   ");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("name can't be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertTrue(sent("CHANGE_USERNAME").isEmpty());

        // A name with a trailing space is trimmed, so "Neo " is shown, stored and sent as "Neo"
        // and the editor closes.
        edit.setText("Neo ");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Neo", text(profile, R.id.userName));
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals("Neo", prefs().getStringvalue("username"));
        assertEquals("Neo", lastSent("CHANGE_USERNAME").getString("un"));

        // A reopened profile and a fresh LOGIN by id from another client must both read the new
        // name, which shows the server kept it.
        home.findViewById(R.id.btnProfile).performClick();
        UserProfile again = next(UserProfile.class);
        waitFor("the next profile", () -> again.username != null);
        assertEquals("Neo", text(again, R.id.userName));
        assertEquals("Neo", ask(connect(), "LOGIN", new JSONObject().put("_id", prefs().getStringvalue("userid"))).getString("un"));
    }

    @Test
    public void galleryPictureIsCroppedUploadedAndShown() throws Exception {
        ActivityController<UserProfile> controller = openOwnProfile();
        UserProfile profile = controller.get();
        ShadowActivity shadow = shadowOf(profile);
        String[] storage = {WRITE_EXTERNAL_STORAGE};
        int code = UserProfile.GALLERY_PERMISSION_CODE;
        profile.userImage.performClick();
        latestDialog().findViewById(R.id.btnGallery).performClick();
        assertFalse(latestDialog().isShowing());
        // The first activity started for result carries the gallery request code, alongside the
        // storage permission request.
        assertEquals(code, shadow.getNextStartedActivityForResult().requestCode);
        assertArrayEquals(storage, shadow.getLastRequestedPermission().requestedPermissions);
        profile.onRequestPermissionsResult(code, storage, new int[]{PERMISSION_DENIED});
        // Denied storage starts nothing.
        assertNull(shadow.peekNextStartedActivityForResult());

        // Granted storage opens a GET_CONTENT picker.
        profile.onRequestPermissionsResult(code, storage, new int[]{PERMISSION_GRANTED});
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked image is a real small JPEG written to the cache dir and returned as the
        // picker's result.
        Uri picked = Uri.fromFile(jpeg(new File(profile.getCacheDir(), "picked.jpg")));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = cropStartedFor(shadow, picked);
        // The crop gets an output uri; the test writes a JPEG there itself before returning the
        // crop's result.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = jpeg(new File(cropped.getPath()));
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // The upload's answer sets profileUri to a relative /uploads/ path, which must also be the
        // server's pp for the user; the file served at it must be as long as the one written.
        waitFor("the upload's answer", () -> GameData.getInstance().profileUri.startsWith("/uploads/"));
        String path = GameData.getInstance().profileUri;
        assertEquals(users().getJSONObject(0).getString("pp"), path);
        assertEquals(file.length(), new URL("http://localhost:" + port + path).openConnection().getContentLengthLong());
        waitFor("the new picture", () -> loaded(path));
        // With the drawable cleared, a pause and resume must set the picture again.
        profile.userImage.getImageUser().setImageDrawable(null);
        controller.pause().resume();
        assertNotNull(profile.userImage.getImageUser().getDrawable());
    }

    @Test
    public void cameraAsksBothPermissionsAndItsPhotoGoesToTheCrop() throws Exception {
        // Storage must report mounted for the camera path to go on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserProfile profile = openOwnProfile().get();
        ShadowActivity shadow = shadowOf(profile);
        profile.userImage.performClick();
        // Cancel closes the dialog and asks for no permission.
        latestDialog().findViewById(R.id.btnCancel).performClick();
        assertFalse(latestDialog().isShowing());
        assertNull(shadow.getLastRequestedPermission());

        profile.userImage.performClick();
        latestDialog().findViewById(R.id.btnCamera).performClick();
        assertFalse(latestDialog().isShowing());
        String[] both = {WRITE_EXTERNAL_STORAGE, CAMERA};
        // The camera asks for storage and camera permissions together, under request code 111.
        assertEquals(111, shadow.getNextStartedActivityForResult().requestCode);
        assertArrayEquals(both, shadow.getLastRequestedPermission().requestedPermissions);
        // One denied permission is enough to start nothing.
        profile.onRequestPermissionsResult(111, both, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertNull(shadow.peekNextStartedActivityForResult());

        profile.onRequestPermissionsResult(111, both, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider's uri of a new file in the external storage root (file_paths' external-path).
        assertEquals("content://com.prilalia.bangbang.game.fileprovider/external/", photo.toString().replaceAll("[^/]*_CB\\.jpg$", ""));
        // The camera's result carries no data, so the crop must start on the uri the app itself
        // gave the camera.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        cropStartedFor(shadow, photo);
    }

    @Test
    public void otherRepliesGoToTheTableWhileItIsThereElseToTheBase() throws Exception {
        // A 1500 ms turn with two seats keeps turns passing quickly between the user and the other
        // seat.
        startServer("UTT=1500", "TABLE_PLAYERS=2");
        home = loginAsGuest();
        home.findViewById(R.id.btnPlay).performClick();
        ActivityController<Playing> table = Robolectric.buildActivity(Playing.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        try {
            waitFor("the deal", () -> table.get().isBottomTurn);
            profileOf(prefs().getStringvalue("userid")); // over the table, its handler takes the replies
            waitFor("the other's turn", () -> !table.get().isBottomTurn);
            // The table gets through the other seat's turn and back to the user's while the
            // profile is open above it.
            waitFor("the server's next turn at the table", () -> table.get().isBottomTurn);
        } finally {
            table.pause().stop().destroy();
        }
        // Clearing the log first means a matching turn reply must have come after the table was
        // destroyed.
        ShadowLog.clear();
        // The BaseActivity log lines start with "reply", the event's code and a colon.
        String turn = "reply " + GameEvents.USER_TURN.geteCode() + ": ";
        waitFor("a turn at the base handler", () -> ShadowLog.getLogsForTag("BaseActivity").stream().anyMatch(l -> l.msg.startsWith(turn)));
    }

    @Test
    public void backHidesTheKeyboardAndClosesTheScreen() throws Exception {
        UserProfile profile = openOwnProfile().get();
        InputMethodManager keyboard = (InputMethodManager) profile.getSystemService(Activity.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(profile.findViewById(R.id.edituserName), 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        profile.findViewById(R.id.btn_profileBack).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertTrue(profile.isFinishing());
        // Back closes with the center_to_right exit animation.
        assertEquals(R.anim.center_to_right, shadowOf(profile).getPendingTransitionExitAnimationResourceId());
        // Back only finishes the profile and starts no other screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void pictureBuiltInCodeOrWithoutTheLoaderFlagHasAPlainBackground() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ImageWithLoader rounded = new ImageWithLoader(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.loader, "false").build());
        for (ImageWithLoader view : new ImageWithLoader[]{new ImageWithLoader(activity), rounded}) {
            // Whether built in code or inflated with loader false, the image view must come out
            // with a background.
            assertNotNull(view.getImageUser().getBackground());
        }
    }

    /** StateData's ratio (53 of 100 gave 52 % in float), badges past five, a picture's full URL. */
    @Test
    public void ratioBadgesAndPicturePathRules() throws Exception {
        UserProfile profile = openOwnProfile().get();
        JSONObject data = lastProfile();
        // Six results, one past five, all shown as badges: WWWWWL; 53 won of 100 must show 53 %.
        data.getJSONObject("ud").getJSONObject("sc").put("TP", new JSONObject("{lfg:[true,true,true,true,true,false],gp:100,gw:53}"));
        deliver(profile, data);
        profile.findViewById(R.id.rdb2).performClick();
        assertStats(profile, "WWWWWL 100 53 53 %");

        ImageLoader.getInstance().clearMemoryCache();
        // Spaces around an absolute URL are trimmed, and the URL is loaded as given rather than
        // joined to the server's base.
        profile.userImage.updateUserImage("  http://localhost:" + port + "/pp/system.png ");
        waitFor("the absolute picture", () -> loaded("/pp/system.png"));
    }

    /** The own profile, opened from HomeScreen after a guest login, its answer shown. */
    ActivityController<UserProfile> openOwnProfile() throws Exception {
        startServer();
        home = loginAsGuest();
        home.findViewById(R.id.btnProfile).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<UserProfile> controller = Robolectric.buildActivity(UserProfile.class, intent).setup();
        activities.add(controller.get());
        // The wait ends once the profile has marked itself as the user's own.
        waitFor("the profile", () -> controller.get().isOwnProfile);
        // The empty loop pops queued starts until none remain.
        while (shadowOf(controller.get()).getNextStartedActivityForResult() != null) {
        } // the screens started so far are not the profile's
        return controller;
    }

    /** Another user's profile, as an "_id" extra asks for it. */
    UserProfile profileOf(String id) throws Exception {
        // An intent with the _id extra opens that user's profile, and the GET_PROFILE sent must
        // carry that id.
        UserProfile profile = Robolectric.buildActivity(UserProfile.class, new Intent(home, UserProfile.class).putExtra("_id", id)).setup().get();
        activities.add(profile);
        assertEquals(id, lastSent("GET_PROFILE").getString("_id"));
        waitFor("the profile", () -> profile.username != null);
        return profile;
    }

    static Intent cropStartedFor(ShadowActivity shadow, Uri source) {
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop must be started with the source image as its data.
        assertEquals(source, crop.getData());
        return crop;
    }

    static void assertShows(UserProfile profile, JSONObject user) throws Exception {
        assertEquals(user.getString("un"), text(profile, R.id.userName));
        // Coins are compared in GameData's own format, called with true.
        assertEquals(GameData.getInstance().getCoinsFormat(true, user.getLong("coins")), text(profile, R.id.userCoins));
        assertEquals(user.getString("cl"), text(profile, R.id.tvLevel));
    }

    /** The badges, games played, games won and ratio shown. */
    static void assertStats(UserProfile profile, String expected) {
        // Builds the badge letters, then played, won and ratio, each after one space, for example
        // "L---- 1 0 0 %".
        LinearLayout row = profile.findViewById(R.id.lllastgames);
        String shown = "";
        for (int i = 0; i < row.getChildCount(); i++) {
            shown += ((TextView) row.getChildAt(i)).getText();
        }
        for (int id : new int[]{R.id.tvgameplayedvalue, R.id.tvgameswonvalue, R.id.tvwinningratiovalue}) {
            shown += " " + text(profile, id);
        }
        assertEquals(expected, shown);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean loaded(String path) {
        // True once the image loader's memory cache holds any bitmap for the full URL of that
        // server path.
        return !MemoryCacheUtils.findCachedBitmapsForImageUri("http://localhost:" + port + path, ImageLoader.getInstance().getMemoryCache()).isEmpty();
    }

    /** The data of the last GET_PROFILE answer. */
    static JSONObject lastProfile() throws Exception {
        String reply = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RESPONSE")) {
            // Keeps the last RESPONSE message that names GET_PROFILE, so the newest profile answer
            // wins.
            reply = item.msg.contains("\"GET_PROFILE\"") ? item.msg : reply;
        }
        return new JSONObject(reply).getJSONObject("data");
    }

    /** Hands a GET_PROFILE answer to the profile's handler, as MainConnection does. */
    static void deliver(UserProfile profile, JSONObject data) throws Exception {
        // The reply takes the logged shape, with en and data, and goes to the handler under
        // GET_PROFILE's code; idling the looper handles it at once.
        String reply = new JSONObject().put("en", "GET_PROFILE").put("data", data).toString();
        profile.profileHandler.obtainMessage(GameEvents.GET_PROFILE.geteCode(), reply).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another client of the stub server. */
    Socket connect() throws Exception {
        // Each client is recorded before connecting, so closeSockets also reaches clients whose
        // use fails partway.
        Socket socket = IO.socket("http://localhost:" + port);
        sockets.add(socket);
        return socket.connect();
    }

    static JSONObject ask(Socket socket, String event, JSONObject data) throws Exception {
        LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        // Each res event is queued, so the wait below takes the first answer after the emit.
        Emitter.Listener listener = args -> replies.add((JSONObject) args[0]);
        socket.on("res", listener).emit(event, data);
        // Waits up to 10 seconds; the listener is removed afterwards so later asks on the same
        // client don't get this one's answers.
        JSONObject reply = replies.poll(10, TimeUnit.SECONDS);
        socket.off("res", listener);
        assertNotNull(event + " got no answer", reply);
        return reply.getJSONObject("data");
    }

    /** A small real JPEG, as a picker or the crop leaves it. */
    static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            // A 6 by 6 ARGB bitmap compressed as JPEG at quality 90, with its parent folders made
            // first.
            Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
