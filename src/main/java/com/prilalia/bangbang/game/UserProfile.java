/*
 * Shows one player's profile and lets the owner replace the picture. onCreate asks the server for
 * the profile by id. When the GET_PROFILE reply arrives, the handler built in setHandler fills the
 * name, level, coins, picture and friend button, stores per-mode statistics in GameStatistics, and
 * passes other server events on. The mode radio group redraws the statistics from that map. For
 * the own profile, tapping the picture opens a dialog whose listeners request permissions. The
 * permission result starts the camera or the gallery picker, onActivityResult sends the image to a
 * square crop written to mFileTemp, and the cropped file is uploaded.
 */
package com.prilalia.bangbang.game;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.GameData;
import utils.GameEvents;
import utils.GamePreference;
import utils.GameSound;
import utils.HttpUpload;
import utils.ImageWithLoader;
import utils.MainConnection;

public class UserProfile extends BaseActivity implements View.OnClickListener {
    /**
     * Receives server replies; it is handed to MainConnection in onCreate, so setHandler has to
     * build it before that call.
     */
    public Handler profileHandler;
    /**
     * Id of the shown player: first the intent extra "_id", then overwritten by the "_id" of the
     * profile reply.
     */
    String user_id;
    String user_uniqId;
    String username;
    long userCoins;
    long userDiamonds;
    /**
     * Picture value "pp" from the last profile reply.
     */
    String tempProfile = "";
    boolean isFriend;
    boolean isBlock;
    /**
     * Set only from the reply's "op" flag, and false until GET_PROFILE arrives, so picture taps
     * before then do nothing; it also gates the onResume refresh.
     */
    boolean isOwnProfile;
    ImageWithLoader userImage;
    /**
     * From the reply's "csfr"; when false, the add-friend button on another player's profile is
     * disabled.
     */
    boolean isAllowFR = false;
    /**
     * Request codes matched in onRequestPermissionsResult to tell the camera and gallery flows
     * apart.
     */
    public static final int CAMERA_PERMISSION_CODE = 111;
    /**
     * Request code of the camera intent, checked in onActivityResult; it has to differ from
     * Crop.REQUEST_PICK and Crop.REQUEST_CROP so the branches there stay apart.
     */
    public static final int PICTURE_FROM_CAMERA = 2;
    public static final int GALLERY_PERMISSION_CODE = 222;
    /**
     * Target file for a camera shot and for the crop output; getFilePath reassigns it before each
     * camera or gallery flow, and beginCrop reads it later.
     */
    private File mFileTemp;
    /**
     * Uri the camera writes to; set in CameraActivity and read back when PICTURE_FROM_CAMERA
     * returns.
     */
    Uri mImageCaptureUri;

    /**
     * Statistics per game mode, filled by the GET_PROFILE reply under the keys NP, 3P, TP, PP and
     * GP and read by setStaistics.
     */
    HashMap<String, StateData> GameStatistics = new HashMap<>();

    /**
     * Hides the soft keyboard; when nothing has focus it falls back to a new View that is never
     * attached, so the call still receives a view to take a window token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // Registers this screen as the current loader activity in the shared GameData singleton.
        GameData.getInstance().LOADER_ACTIVITY = this;
        userImage = findViewById(R.id.ivuserimage);
        // Must come before setEventHandler below; otherwise profileHandler would still be null
        // when passed to MainConnection.
        setHandler();

        MainConnection.setEventHandler(profileHandler);
        // A missing or empty extra means the player is viewing their own profile.
        user_id = getIntent().getStringExtra("_id");

        JSONObject dataObj = new JSONObject();
        try {

            // Own profile: the stored own id is sent instead, and a stored "fb_id" preference
            // makes the name field not clickable.
            if (user_id == null || user_id.equals("")) {

                dataObj.put("_id", GamePreference.getInstance().getStringvalue("userid"));
                if (!GamePreference.getInstance().getStringvalue("fb_id").equals("")) {
                    findViewById(R.id.edituserName).setClickable(false);
                }
            } else {
                dataObj.put("_id", user_id);
            }

            // The reply is handled in profileHandler's GET_PROFILE branch, which fills the views;
            // until then GameStatistics stays empty.
            GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.GET_PROFILE.toString(), dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sizes, fonts and listeners are applied after the request is sent; none of them read the
        // reply.
        setupLayout();
        setupTextViews();
        setClickEvent();

    }

    /**
     * Applies the bold game font and sets text sizes in raw pixels, so the values already scaled
     * by getScreenHeight are used as they are: 12 for statistic labels and 30 for their values.
     */
    private void setupTextViews() {
        ((EditText) findViewById(R.id.edituserName)).setTypeface(GameData.fontBold);
        ((TextView) findViewById(R.id.userName)).setTypeface(GameData.fontBold);
        ((TextView) findViewById(R.id.tvLevel)).setTypeface(GameData.fontBold);
        ((TextView) findViewById(R.id.userCoins)).setTypeface(GameData.fontBold);
        ((TextView) findViewById(R.id.tvlastgames)).setTypeface(GameData.fontBold);
        ((TextView) findViewById(R.id.tvgameplayed)).setTypeface(GameData.fontBold);
        ((TextView) findViewById(R.id.tvgameplayedvalue)).setTypeface(GameData.fontBold);
        ((TextView) findViewById(R.id.tvgameswon)).setTypeface(GameData.fontBold);
        ((TextView) findViewById(R.id.tvgameswonvalue)).setTypeface(GameData.fontBold);
        ((TextView) findViewById(R.id.tvwinningratio)).setTypeface(GameData.fontBold);
        ((TextView) findViewById(R.id.tvwinningratiovalue)).setTypeface(GameData.fontBold);

        ((TextView) findViewById(R.id.tvlastgames)).setTextSize(TypedValue.COMPLEX_UNIT_PX,GamePreference.getScreenHeight(12));
        ((TextView) findViewById(R.id.tvgameplayed)).setTextSize(TypedValue.COMPLEX_UNIT_PX,GamePreference.getScreenHeight(12));
        ((TextView) findViewById(R.id.tvgameplayedvalue)).setTextSize(TypedValue.COMPLEX_UNIT_PX,GamePreference.getScreenHeight(30));
        ((TextView) findViewById(R.id.tvgameswon)).setTextSize(TypedValue.COMPLEX_UNIT_PX,GamePreference.getScreenHeight(12));
        ((TextView) findViewById(R.id.tvgameswonvalue)).setTextSize(TypedValue.COMPLEX_UNIT_PX,GamePreference.getScreenHeight(30));
        ((TextView) findViewById(R.id.tvwinningratio)).setTextSize(TypedValue.COMPLEX_UNIT_PX,GamePreference.getScreenHeight(12));
        ((TextView) findViewById(R.id.tvwinningratiovalue)).setTextSize(TypedValue.COMPLEX_UNIT_PX,GamePreference.getScreenHeight(30));

    }

    /**
     * Sizes the header, back button, content strip, picture frame, icons and statistics area from
     * screen-scaled units. Widths derived from a height keep fixed ratios in integer math; if
     * getScreenHeight(38) gave 76, the back button would be 76*70/38 = 140 wide.
     */
    private void setupLayout() {
        int hsize;
        int wsize;
        LinearLayout.LayoutParams layout;

        layout = (LinearLayout.LayoutParams) findViewById(R.id.llHeaderprofiles).getLayoutParams();
        layout.height = GamePreference.getScreenHeight(40);

        layout = (LinearLayout.LayoutParams) findViewById(R.id.btn_profileBack).getLayoutParams();
        hsize = GamePreference.getScreenHeight(38);
        layout.height = hsize;
        layout.width = (hsize * 70) / 38;

        // The content strip keeps a 518:123 ratio; with hsize 246 the width is 246*518/123 = 1036.
        layout = (LinearLayout.LayoutParams) findViewById(R.id.llProfileContent).getLayoutParams();
        hsize = GamePreference.getScreenHeight(123);
        layout.height = hsize;
        layout.width = (hsize * 518) / 123;

        // The picture frame is square.
        hsize = GamePreference.getScreenHeight(117);
        layout = (LinearLayout.LayoutParams) findViewById(R.id.frmProfile).getLayoutParams();
        layout.width = layout.height = hsize;

        // The star and coin icons are squares sized from screen width, not height.
        wsize = GamePreference.getScreenWidth(25);
        layout = (LinearLayout.LayoutParams) findViewById(R.id.ivimgStar).getLayoutParams();
        layout.width = wsize;
        layout.height = wsize;

        layout = (LinearLayout.LayoutParams) findViewById(R.id.ivimgcoin).getLayoutParams();
        layout.width = wsize;
        layout.height = wsize;



        hsize = GamePreference.getScreenHeight(54);

        layout = (LinearLayout.LayoutParams) findViewById(R.id.llstatistics).getLayoutParams();
        layout.height = GamePreference.getScreenHeight(217);
        layout.topMargin = GamePreference.getScreenHeight(5);

        layout = (LinearLayout.LayoutParams) findViewById(R.id.rg_state).getLayoutParams();
        layout.height = GamePreference.getScreenHeight(50);
        // The same scaled 8 goes on all four margins of the radio group.
        layout.leftMargin = layout.rightMargin = layout.topMargin = layout.bottomMargin = GamePreference.getScreenHeight(8);

        // All four statistic label rows get the same scaled height of 34.
        layout = (LinearLayout.LayoutParams) findViewById(R.id.tvlastgames).getLayoutParams();
        layout.height = GamePreference.getScreenHeight(34);

        layout = (LinearLayout.LayoutParams) findViewById(R.id.tvgameplayed).getLayoutParams();
        layout.height = GamePreference.getScreenHeight(34);

        layout = (LinearLayout.LayoutParams) findViewById(R.id.tvgameswon).getLayoutParams();
        layout.height = GamePreference.getScreenHeight(34);

        layout = (LinearLayout.LayoutParams) findViewById(R.id.tvwinningratio).getLayoutParams();
        layout.height = GamePreference.getScreenHeight(34);

    }

    /**
     * Wires the back button and the picture to onClick, and the mode radio group to a redraw of
     * the statistics.
     */
    private void setClickEvent() {
        findViewById(R.id.btn_profileBack).setOnClickListener(this);
        userImage.setOnClickListener(this);

        ((RadioGroup) findViewById(R.id.rg_state)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // After the click sound, the old cells are cleared; setStaistics only adds cells,
                // so without this each switch would append another row.
                GameSound.getInstance(UserProfile.this).playSound(GameSound.buttonClick);
                ((LinearLayout) findViewById(R.id.lllastgames)).removeAllViews();
                // rdb1 shows key NP, rdb2 key 3P and rdb3 key TP; TP holds the numbers the server
                // sent under "GP". PP and GP have no button here.
                if (checkedId == R.id.rdb1) {
                    setStaistics("NP");
                } else if (checkedId == R.id.rdb2) {
                    setStaistics("3P");
                } else if (checkedId == R.id.rdb3) {
                    setStaistics("TP");
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the picture from GameData.profileUri, which the GET_PROFILE_PICTURE branch
        // updates, so a returning own profile shows the value last stored there.
        if (isOwnProfile)
            userImage.updateUserImage(GameData.getInstance().profileUri);

    }

    /**
     * Builds the handler for server replies. The obj of each message is parsed as JSON before the
     * event is dispatched on message.what, so text that is not JSON ends in a printed stack trace
     * for any event, including those that would be forwarded.
     */
    private void setHandler() {
        profileHandler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                try {
                    JSONObject resObj = new JSONObject(message.obj.toString());
                    if (message.what == GameEvents.GET_PROFILE.geteCode()) {

                        // Any missing key throws JSONException, and the rest of this branch,
                        // including all view updates, is skipped.
                        JSONObject data = resObj.getJSONObject("data");
                        username = data.getString("un");
                        user_id = data.getString("_id");
                        user_uniqId = data.getString("u_id");
                        JSONObject ud = data.getJSONObject("ud");
                        userCoins = ud.getLong("coins");
                        userDiamonds = ud.getLong("diamonds");
                        // Stores the received coin count in preferences under "coins".
                        GamePreference.getInstance().setLongValue("coins", userCoins);

                        // Each mode object in "sc" carries "lfg" (a boolean per recent game, true
                        // drawn as W), "gp" for games played and "gw" for games won.
                        JSONObject sc = ud.getJSONObject("sc");

                        // Server NP is stored under NP, server TP under 3P, server GP under TP, PP
                        // under PP and DG under GP; setStaistics and the radio buttons use the
                        // stored keys.
                        JSONObject NP = sc.getJSONObject("NP");
                        JSONArray scnplf = NP.getJSONArray("lfg");
                        int npgp = NP.getInt("gp");
                        int npgw = NP.getInt("gw");
                        boolean[] npLfg = new boolean[scnplf.length()];
                        for (int i = 0; i < scnplf.length(); i++) {
                            npLfg[i] = scnplf.getBoolean(i);
                        }
                        GameStatistics.put("NP", new StateData(npLfg, npgp, npgw));

                        JSONObject TP = sc.getJSONObject("TP");
                        JSONArray scTplf = TP.getJSONArray("lfg");
                        int tpgp = TP.getInt("gp");
                        int tpgw = TP.getInt("gw");
                        boolean[] tpLfg = new boolean[scTplf.length()];
                        for (int i = 0; i < scTplf.length(); i++) {
                            tpLfg[i] = scTplf.getBoolean(i);
                        }
                        GameStatistics.put("3P", new StateData(tpLfg, tpgp, tpgw));

                        JSONObject GP = sc.getJSONObject("GP");
                        JSONArray scGplf = GP.getJSONArray("lfg");
                        int gpgp = GP.getInt("gp");
                        int gpgw = GP.getInt("gw");
                        boolean[] gpLfg = new boolean[scGplf.length()];
                        for (int i = 0; i < scGplf.length(); i++) {
                            gpLfg[i] = scGplf.getBoolean(i);
                        }
                        GameStatistics.put("TP", new StateData(gpLfg, gpgp, gpgw));


                        JSONObject PP = sc.getJSONObject("PP");
                        JSONArray scPplf = PP.getJSONArray("lfg");
                        int ppgp = PP.getInt("gp");
                        int ppgw = PP.getInt("gw");
                        boolean[] ppLfg = new boolean[scPplf.length()];
                        for (int i = 0; i < scPplf.length(); i++) {
                            ppLfg[i] = scPplf.getBoolean(i);
                        }
                        GameStatistics.put("PP", new StateData(ppLfg, ppgp, ppgw));

                        JSONObject DG = sc.getJSONObject("DG");
                        JSONArray scDglf = DG.getJSONArray("lfg");
                        int dggp = DG.getInt("gp");
                        int dggw = DG.getInt("gw");
                        boolean[] dgLfg = new boolean[scDglf.length()];
                        for (int i = 0; i < scDglf.length(); i++) {
                            dgLfg[i] = scDglf.getBoolean(i);
                        }
                        GameStatistics.put("GP", new StateData(dgLfg, dggp, dggw));


                        ((TextView) findViewById(R.id.userName)).setText(username);

                        // "csfr" controls the add-friend button further down.
                        tempProfile = data.getString("pp");
                        isAllowFR = data.getBoolean("csfr");
                        userImage.updateUserImage(tempProfile);
                        ((EditText) findViewById(R.id.edituserName)).setOnEditorActionListener(new EditText.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // On the keyboard's Done action, a non-empty trimmed name replaces
                                // the label, swaps the editor out for the label, is saved under
                                // "username" and is sent as CHANGE_USERNAME.
                                if (actionId == EditorInfo.IME_ACTION_DONE) {

                                    String name = v.getText().toString().trim();
                                    // An empty name shows a toast and returns true, consuming the
                                    // action; other actions and a successful rename return false,
                                    // so the editor's default handling still runs.
                                    if (!name.equals("")) {

                                        try {
                                            ((TextView) findViewById(R.id.userName)).setText(name);
                                            findViewById(R.id.userName).setVisibility(View.VISIBLE);
                                            findViewById(R.id.edituserName).setVisibility(View.GONE);
                                            GamePreference.getInstance().setStringValue("username", name);
                                            GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.CHANGE_USERNAME.toString(), new JSONObject().put("un", name));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        Toast.makeText(UserProfile.this, "name can't be empty", Toast.LENGTH_SHORT).show();
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                        ((TextView) findViewById(R.id.userCoins)).setText(GameData.getInstance().getCoinsFormat(true, userCoins));
                        // Own-profile, friend and block flags from "op", "if" and "ib".
                        isOwnProfile = data.getBoolean("op");
                        isFriend = data.getBoolean("if");

                        isBlock = data.getBoolean("ib");

                        ((TextView) findViewById(R.id.tvLevel)).setText(String.valueOf(ud.getInt("cl")));
                        // Friend button state is set only for another player's profile: the
                        // remove-friend image when already friends, and disabled when friend
                        // requests are not allowed or the player is blocked.
                        if (isOwnProfile) {
                            if (GamePreference.getInstance().getStringvalue("fb_id").length() > 0) {
                            }
                        } else {
                            if (isFriend) {
                                findViewById(R.id.btnaddfriend).setBackgroundResource(R.drawable.click_profile_remove_friend);
                            }

                            if (!isAllowFR) {
                                findViewById(R.id.btnaddfriend).setEnabled(false);
                            }
                            if (isBlock) {
                                findViewById(R.id.btnaddfriend).setEnabled(false);

                            }
                        }
                        // Draws the NP statistics as the initial view.
                        setStaistics("NP");


                    } else if (message.what == GameEvents.GET_PROFILE_PICTURE.geteCode()) {
                        // The new picture value is stored in GameData.profileUri, where onResume
                        // also reads it, and shown at once.
                        JSONObject data = resObj.getJSONObject("data");
                        GameData.getInstance().profileUri = data.getString("pp");
                        userImage.updateUserImage(GameData.getInstance().profileUri);

                    } else {
                        // Any other event goes to the Playing screen's handler when a Playing
                        // instance exists, otherwise to the base activity's handler; if Playing
                        // exists but has no handler, the message is not passed on.
                        if (Playing.getInstance() != null) {
                            if (Playing.getInstance().playingHandler != null) {
                                // A copy is sent because the Message being handled is still in use
                                // and cannot be queued again.
                                Message msg = new Message();
                                msg.copyFrom(message);
                                Playing.getInstance().playingHandler.sendMessage(msg);
                            }
                        } else {
                            sendMessagetoBaseHandler(message);
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        };
    }

    /**
     * Statistics of one mode as received: recent results, games played, games won, and a derived
     * winning percentage.
     */
    private class StateData {
        boolean last5Games[] = new boolean[0];
        int gamePlayed = 0;
        int gameWin = 0;
        int winningRatio = 0;

        /**
         * The ratio is an integer percent rounded down: 7 won of 9 played gives 700/9 = 77. With 0
         * played it stays 0, so there is no division by zero.
         */
        StateData(boolean[] last5Games, int gamePlayed, int gameWin) {
            this.last5Games = last5Games;
            this.gamePlayed = gamePlayed;
            this.gameWin = gameWin;
            if (gamePlayed != 0)
                this.winningRatio = gameWin * 100 / gamePlayed;
        }

        boolean[] getLast5Games() {
            return last5Games;
        }

        int getGamePlayed() {
            return gamePlayed;
        }

        int getGameWin() {
            return gameWin;
        }

        int getWinningRatio() {
            return winningRatio;

        }
    }

    /**
     * Rebuilds the recent-results row and the three values for one mode key; the ratio is shown
     * with a percent sign, as in "77 %". The key is expected to be one the handler stored. An
     * empty map, before any GET_PROFILE reply, only shows a toast.
     */
    private void setStaistics(String stateName) {

        int size = GameStatistics.size();
        if (size > 0) {
            StateData stateData = GameStatistics.get(stateName);
            boolean[] arr_last5Games = stateData.getLast5Games();
            // Each stored result becomes a 20-unit square cell with a 10-unit left margin: green W
            // for true, red L for false.
            if (arr_last5Games.length > 0) {
                for (boolean b : arr_last5Games) {
                    TextView textView = new TextView(this);
                    ((LinearLayout) findViewById(R.id.lllastgames)).addView(textView, new LinearLayout.LayoutParams(GamePreference.getScreenWidth(20), GamePreference.getScreenWidth(20)));
                    if (b) {
                        textView.setBackgroundColor(getResources().getColor(R.color.green_user));
                        textView.setText("W");
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(Color.WHITE);
                        textView.setShadowLayer(1, 1.5f, 1.5f, Color.BLACK);

                        ((LinearLayout.LayoutParams) textView.getLayoutParams()).leftMargin = GamePreference.getScreenWidth(10);
                    } else {
                        textView.setBackgroundColor(getResources().getColor(R.color.red));
                        textView.setText("L");
                        textView.setGravity(Gravity.CENTER);
                        textView.setShadowLayer(1, 1.5f, 1.5f, Color.BLACK);
                        textView.setTextColor(Color.WHITE);
                        ((LinearLayout.LayoutParams) textView.getLayoutParams()).leftMargin = GamePreference.getScreenWidth(10);
                    }
                }
                // Pads with yellow dash cells up to five: 3 results give 3 W/L cells plus 2
                // dashes, while 5 or more results get no padding and all of them are shown.
                for (int i = arr_last5Games.length; i < 5; i++) {
                    TextView textView = new TextView(this);
                    ((LinearLayout) findViewById(R.id.lllastgames)).addView(textView, new LinearLayout.LayoutParams(GamePreference.getScreenWidth(20), GamePreference.getScreenWidth(20)));
                    textView.setBackgroundColor(getResources().getColor(R.color.yellow));
                    textView.setTextColor(Color.BLACK);
                    textView.setText("-");
                    textView.setGravity(Gravity.CENTER);
                    ((LinearLayout.LayoutParams) textView.getLayoutParams()).leftMargin = GamePreference.getScreenWidth(10);
                }
            } else {
                // No results at all gives five dash cells.
                for (int i = 0; i < 5; i++) {
                    TextView textView = new TextView(this);
                    ((LinearLayout) findViewById(R.id.lllastgames)).addView(textView, new LinearLayout.LayoutParams(GamePreference.getScreenWidth(20), GamePreference.getScreenWidth(20)));
                    textView.setBackgroundColor(getResources().getColor(R.color.yellow));
                    textView.setTextColor(Color.BLACK);
                    textView.setText("-");
                    textView.setGravity(Gravity.CENTER);
                    ((LinearLayout.LayoutParams) textView.getLayoutParams()).leftMargin = GamePreference.getScreenWidth(10);
                }
            }
            ((TextView) findViewById(R.id.tvgameplayedvalue)).setText(String.valueOf(GameStatistics.get(stateName).getGamePlayed()));
            ((TextView) findViewById(R.id.tvgameswonvalue)).setText(String.valueOf(GameStatistics.get(stateName).getGameWin()));
            ((TextView) findViewById(R.id.tvwinningratiovalue)).setText(GameStatistics.get(stateName).getWinningRatio() + " %");

        } else {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both overrides do nothing, so calls to them have no effect on this screen.
     */
    @Override
    public void updateCoins(long coins) {
        return;
    }

    @Override
    public void updateDiamonds(long diamonds) {
        return;
    }

    /***************
     * This methode perform crop of the Image
     **********************/
    private void beginCrop(Uri source) {
        // The crop is written to mFileTemp, so getFilePath must have run first. The result returns
        // to onActivityResult as Crop.REQUEST_CROP.
        Uri destination = Uri.fromFile(mFileTemp);
        Crop.of(source, destination).asSquare().withMaxSize(300, 300).start(UserProfile.this);
    }

    /***************
     * This methode handles the result of the crop screen
     **********************/

    private void handleCrop(int resultCode, Intent result) {
        // Only a successful crop is uploaded; the file path of the output Uri is handed to
        // HttpUpload.
        if (resultCode == RESULT_OK) {

            Uri resultUri = Crop.getOutput(result);
            String imagePath = resultUri.getPath();
            if (imagePath == null) return;

            /****** Method is used to upload the user profile photo to server ******/
            new HttpUpload(UserProfile.this, imagePath).execute();
        } else if (resultCode == Crop.RESULT_ERROR) {
            // A crop error shows the library's error message.
            Toast.makeText(UserProfile.this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /***************
     * On Activity Result
     **********************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Cancelled or failed results are ignored here, but a crop's error goes on to handleCrop.
        if (resultCode != RESULT_OK && resultCode != Crop.RESULT_ERROR) {
            return;
        }
        // A gallery pick and a camera shot both go on to cropping: the gallery passes the picked
        // Uri, the camera the Uri chosen in CameraActivity. A crop result, success or error, goes
        // to handleCrop.
        if (requestCode == Crop.REQUEST_PICK) {
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {

            handleCrop(resultCode, result);
        } else if (requestCode == PICTURE_FROM_CAMERA) {
            beginCrop(mImageCaptureUri);
        }
    }

    /**
     * Asked for by CameraOptionListener; the camera starts only if every entry is granted.
     */
    String cameraPermission[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Asked for by GalleryOptionListener; only its first result is checked.
     */
    String galleryPermission[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns true without asking the system.
     */
    public boolean isStoragePermissionGranted() {
        return true;
    }

    /**
     * Creates a new target file and then, with the external storage mounted, starts the system
     * camera, asking it to write the photo there.
     */
    public void CameraActivity() {
        // getFilePath reassigns mFileTemp, which both the camera Uri and the later crop output
        // use.
        getFilePath();
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Cleared first, so an earlier Uri is not kept if this attempt ends before a new one
            // is set.
            mImageCaptureUri = null;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // Below API 21 a plain file Uri is passed. From 21 on, a content Uri comes from
                // FileProvider, whose authority is the package name plus ".fileprovider" and has
                // to match a provider declared with that authority.
                if (Build.VERSION.SDK_INT < 21) {
                    mImageCaptureUri = Uri.fromFile(mFileTemp);
                } else {
                    /**
                     * 21 or up
                     */
                    mImageCaptureUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mFileTemp);

                }
            } else {
                Toast.makeText(this, "Sorry, photot can't Uplaoded", Toast.LENGTH_SHORT).show();
                return;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);
            // Grants the receiving camera app read access to the Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, PICTURE_FROM_CAMERA);
        } catch (Exception e) {
            // Any exception is printed and logged, and the flow ends here.
            e.printStackTrace();
            Log.d("crop112", "CameraActivity:  Error " + e.getMessage());
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // The camera case walks the results in order: the first denial stops the loop, and
        // CameraActivity runs only when the last index is reached as granted, that is, when all
        // are granted. For two permissions, [granted, denied] starts nothing, and an empty array
        // does nothing.
        switch (requestCode) {
            case CAMERA_PERMISSION_CODE:
                if (grantResults.length > 0) {

                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (i == grantResults.length - 1) {
                                CameraActivity();
                            } else {
                                continue;
                            }
                        } else {
                            break;
                        }
                    }
                }
                break;
            case GALLERY_PERMISSION_CODE:
                // With the first permission granted, a new mFileTemp is chosen for the later crop
                // output, then the picker opens; its result returns as Crop.REQUEST_PICK.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getFilePath();
                    try {
                        Crop.pickImage(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Names the file "<current millis>_CB.jpg" and places it in the external storage root when
     * that is mounted, otherwise in the app's internal files directory; the time stamp gives each
     * call a new name.
     */
    private void getFilePath() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + "_CB" + ".jpg");
        } else {
            mFileTemp = new File(getFilesDir(), System.currentTimeMillis() + "_CB" + ".jpg");
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Back plays the sound, hides the keyboard and finishes the activity with no enter
            // animation and the center_to_right exit animation.
            case R.id.btn_profileBack:
                GameSound.getInstance(this).playSound(GameSound.buttonClick);
                hideKeyboard(this);
                finish();
                overridePendingTransition(0, R.anim.center_to_right);
                break;
            case R.id.ivuserimage:
                // Only the own picture can be changed: the camera, the gallery or cancel.
                if (isOwnProfile) {
                    GameSound.getInstance(this).playSound(GameSound.buttonClick);
                    // Each dialog button gets a listener that holds this activity, for the sound
                    // and the permission request, and the dialog, so that it can close it.
                    Dialog dialog = new Dialog(this, R.style.Theme_TransparentAll);
                    dialog.setContentView(R.layout.popup_picture);
                    dialog.findViewById(R.id.btnCamera).setOnClickListener(new CameraOptionListener(this, dialog));
                    dialog.findViewById(R.id.btnGallery).setOnClickListener(new GalleryOptionListener(this, dialog));
                    dialog.findViewById(R.id.btnCancel).setOnClickListener(new CancelOptionListener(this, dialog));
                    dialog.show();
                }
                break;
        }
    }
}
