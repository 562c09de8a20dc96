/*
 * Builds the settings screen and ties it to the shared server connection: onCreate registers this
 * activity's handler with MainConnection, sizes the views from the screen dimensions, restores
 * five checkboxes from GamePreference and attaches listeners that write them back. Notification,
 * challenge and friend-request changes are also sent to the server as a flag message, while sound
 * and vibration stay local. The rate button opens a popup whose row listener and submit listener
 * share a one-slot array holding the chosen row. A LOGIN message on the handler saves the returned
 * profile and replaces this screen with HomeScreen; every other message goes to the base handler.
 */
package com.prilalia.bangbang.game;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import utils.GameData;
import utils.GameEvents;
import utils.GamePreference;
import utils.GameSound;
import utils.MainConnection;

/**
 * Settings screen: shows the account type and id, keeps the sound, vibration, notification,
 * challenge and friend-request toggles in GamePreference, opens the rating dialog, and handles a
 * LOGIN reply by saving the profile and moving to HomeScreen.
 */
public class GameSettings extends BaseActivity implements View.OnClickListener{

    /**
     * Built in setHandler and handed to MainConnection in onCreate, so server events for this
     * screen arrive in its callback.
     */
    Handler settingHandler;
    public final static String TAG = "GameSettings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        GameData.getInstance().LOADER_ACTIVITY=this;
        // setHandler must run before setEventHandler, otherwise a null handler would be
        // registered; the layout is inflated first because setupLayout, setClickEvent and
        // settextViews all look views up with findViewById.
        setHandler();
        MainConnection.setEventHandler(settingHandler);
        setupLayout();
        setClickEvent();
        settextViews();
    }
    /**
     * Gives every label the bold game font and a size of GamePreference.getScreenHeight(13) in raw
     * pixels, since COMPLEX_UNIT_PX applies no density scaling.
     */
    private void settextViews(){
        ((TextView)findViewById(R.id.tvAccountID)).setTypeface(GameData.fontBold);
        ((TextView)findViewById(R.id.tvAccountID)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(13));
        ((TextView)findViewById(R.id.tvValueid)).setTypeface(GameData.fontBold);
        ((TextView)findViewById(R.id.tvValueid)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(13));
        ((TextView)findViewById(R.id.tvmobilixid)).setTypeface(GameData.fontBold);
        ((TextView)findViewById(R.id.tvmobilixid)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(13));
        ((TextView)findViewById(R.id.tvMobilixIdValue)).setTypeface(GameData.fontBold);
        ((TextView)findViewById(R.id.tvMobilixIdValue)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(13));
        ((TextView)findViewById(R.id.tvsound)).setTypeface(GameData.fontBold);
        ((TextView)findViewById(R.id.tvsound)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(13));
        ((TextView)findViewById(R.id.tv_vibration)).setTypeface(GameData.fontBold);
        ((TextView)findViewById(R.id.tv_vibration)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(13));
        ((TextView)findViewById(R.id.tv_notification)).setTypeface(GameData.fontBold);
        ((TextView)findViewById(R.id.tv_notification)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(13));
        ((TextView)findViewById(R.id.tv_challenge)).setTypeface(GameData.fontBold);
        ((TextView)findViewById(R.id.tv_challenge)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(13));
        ((TextView)findViewById(R.id.tv_friendrequest)).setTypeface(GameData.fontBold);
        ((TextView)findViewById(R.id.tv_friendrequest)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(13));
    }

    /**
     * Each checkbox is set from its stored preference before its listener is attached, so
     * restoring the saved state fires no listener: no click sound, no preference write and no
     * server message when the screen opens. Swapping those two calls would resend the three
     * server-backed flags on every visit.
     */
    private void setClickEvent(){
        findViewById(R.id.btn_settingBack).setOnClickListener(this);
        findViewById(R.id.btn_rate).setOnClickListener(this);
        ((CheckBox)findViewById(R.id.cb_sound)).setChecked(GamePreference.getInstance().getBooleanValue("issound"));
        ((CheckBox)findViewById(R.id.cb_sound)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GameSound.getInstance(GameSettings.this).playSound(GameSound.buttonClick);
                // Sound and vibration are only stored locally; unlike the notification, challenge
                // and friend-request toggles, no server message is sent.
                GamePreference.getInstance().setBooleanValue("issound", isChecked);
            }
        });
        ((CheckBox)findViewById(R.id.cb_vibration)).setChecked(GamePreference.getInstance().getBooleanValue("isvibration"));
        ((CheckBox)findViewById(R.id.cb_vibration)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GameSound.getInstance(GameSettings.this).playSound(GameSound.buttonClick);
                GamePreference.getInstance().setBooleanValue("isvibration", isChecked);
            }
        });
        ((CheckBox)findViewById(R.id.cb_notification)).setChecked(GamePreference.getInstance().getBooleanValue("isnotification"));
        ((CheckBox)findViewById(R.id.cb_notification)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GameSound.getInstance(GameSettings.this).playSound(GameSound.buttonClick);
                GamePreference.getInstance().setBooleanValue("isnotification", isChecked);
                // The server gets the new state as {"flag": isChecked} under
                // UPDATE_FLAG_CAN_NOTIFY, the same shape the challenge and friend-request
                // listeners send with their own events; the preference is already saved if this
                // fails.
                JSONObject j = new JSONObject();
                try {
                    j.put("flag", isChecked);
                    GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.UPDATE_FLAG_CAN_NOTIFY.toString(), j);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        ((CheckBox)findViewById(R.id.cb_challenge)).setChecked(GamePreference.getInstance().getBooleanValue("ischallengon"));
        ((CheckBox)findViewById(R.id.cb_challenge)).setOnCheckedChangeListener(new ChallengeCheckListener(this));
        ((CheckBox)findViewById(R.id.cb_friendrequest)).setChecked(GamePreference.getInstance().getBooleanValue("isfrireq"));
        ((CheckBox)findViewById(R.id.cb_friendrequest)).setOnCheckedChangeListener(new FriendRequestCheckListener(this));

    }

    /**
     * msg.what is compared with the GameEvents codes, and msg.obj carries the server payload,
     * which is turned into text and parsed as JSON.
     */
    private void setHandler(){

        settingHandler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == GameEvents.LOGIN.geteCode()){
                    // hideDialog runs before parsing, so the dialog is hidden even when the
                    // payload turns out to be malformed.
                    hideDialog();
                    try {
                        // Any missing key throws JSONException partway through: values stored
                        // before that point stay saved, later ones are skipped, and the screen
                        // does not move to HomeScreen.
                        JSONObject dataObject = new JSONObject(msg.obj.toString()).getJSONObject("data");
                        GamePreference.getInstance().setStringValue("userid", dataObject.getString("_id"));
                        // As soon as the user id is stored, the saved notification_token is sent
                        // under the tc key with the "unt" event, before the rest of the profile is
                        // read.
                        JSONObject data = new JSONObject();
                        data.put("tc", GamePreference.getInstance().getStringvalue("notification_token"));
                        GameData.getInstance().mMainConnection.sendMsgToServer("unt", data);
                        GamePreference.getInstance().setStringValue("username", dataObject.getString("un"));
                        GamePreference.getInstance().setStringValue("useruniqid", dataObject.getString("u_id"));
                        GamePreference.getInstance().setStringValue("fb_id", dataObject.getString("fid"));
                        GamePreference.getInstance().setStringValue("gst_id", dataObject.getString("gid"));
                        GamePreference.getInstance().setStringValue("language", dataObject.getString("ln"));
                        GamePreference.getInstance().setStringValue("devicetype", dataObject.getString("dt"));
                        GamePreference.getInstance().setStringValue("deviceid", dataObject.getString("did"));
                        GamePreference.getInstance().setStringValue("joindate", dataObject.getString("jd"));
                        // fb_id was just stored from fid, so this tests the fresh value: with an
                        // empty fid the pp string is appended to ipAdd, otherwise pp is used
                        // unchanged, e.g. empty fid and pp "p/1.png" give ipAdd followed by
                        // "p/1.png".
                        if(GamePreference.getInstance().getStringvalue("fb_id").contentEquals("")){
                            GameData.getInstance().profileUri = GameData.getInstance().ipAdd +  dataObject.getString("pp");
                        }else{
                            GameData.getInstance().profileUri = dataObject.getString("pp");
                        }
                        Log.d(TAG,"profile:---->>>>> "+GameData.getInstance().profileUri);
                        JSONObject userobj = dataObject.getJSONObject("ud");
                        GamePreference.getInstance().setLongValue("coins", userobj.getLong("coins"));
                        GamePreference.getInstance().setLongValue("diamonds", userobj.getLong("diamonds"));
                        GamePreference.getInstance().setFloatValue("currentlevel", userobj.getDouble("cl"));
                        userobj.getJSONArray("friends");
                        userobj.getJSONArray("blocks");
                        JSONObject flag = dataObject.getJSONObject("fl");
                        GamePreference.getInstance().setBooleanValue("isrobot", flag.getBoolean("_ir"));
                        GamePreference.getInstance().setBooleanValue("isonline", flag.getBoolean("_io"));
                        GamePreference.getInstance().setBooleanValue("isplayer", flag.getBoolean("_ip"));
                        JSONObject lastevent = dataObject.getJSONObject("le");
                        GamePreference.getInstance().setStringValue("lastonline", lastevent.getString("lo"));
                        GamePreference.getInstance().setStringValue("lastdevicetype", lastevent.getString("ldt"));
                        GamePreference.getInstance().setStringValue("lastdeviceip", lastevent.getString("ldi"));
                        GamePreference.getInstance().setStringValue("lastfacebookpost", lastevent.getString("lfp"));
                        GamePreference.getInstance().setStringValue("lastspinnertime", lastevent.getString("lspt"));
                        GamePreference.getInstance().setStringValue("lastdailybonusconnectiontime", lastevent.getString("ldbct"));
                        JSONObject magicobj = dataObject.getJSONObject("mc");
                        // crt is stored multiplied by 1000, e.g. a crt of 90 is saved as 90000.
                        GamePreference.getInstance().setLongValue("chestremainingtime", magicobj.getLong("crt") * 1000);
                        GamePreference.getInstance().setIntValue("magicchestindex", magicobj.getInt("mi"));
                        JSONObject tableobj = dataObject.getJSONObject("tb");
                        GamePreference.getInstance().setStringValue("tableid", tableobj.getString("id"));
                        GamePreference.getInstance().setLongValue("bootvalue", tableobj.getLong("bv"));
                        // The screen switches only after every field has been saved: HomeScreen is
                        // started, this activity finished, and the slide transition applied to
                        // that finish.
                        Intent in = new Intent(GameSettings.this, HomeScreen.class);
                        startActivity(in);
                        finish();
                        overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    // Events other than LOGIN are passed to sendMessagetoBaseHandler for the
                    // shared handling in BaseActivity.
                    sendMessagetoBaseHandler(msg);
                }
                // Returning false lets the Handler's own handleMessage run as well; this Handler
                // does not override it, so nothing further happens.
                return false;
            }
        });
    }
    void FacebookLogin(){

    }
    /**
     * A new popup and a new selection array are built on each call, so every opening starts with
     * no row chosen.
     */
    public void openRateDialog(){
        Dialog dialog = new Dialog(this, R.style.Theme_TransparentAll);
        dialog.setContentView(R.layout.popup_rate);
        // The rows write the chosen row here and submit reads it; -1 until a row is tapped.
        int[] clickPos = {-1};
        // One listener serves all five rows and tells them apart by view id; the submit listener
        // gets the same array, so it sees whichever row was tapped last.
        StarRatingClickListener starListener = new StarRatingClickListener(this, clickPos, dialog);
        dialog.findViewById(R.id.llEx).setOnClickListener(starListener);
        dialog.findViewById(R.id.llVg).setOnClickListener(starListener);
        dialog.findViewById(R.id.llGd).setOnClickListener(starListener);
        dialog.findViewById(R.id.llOk).setOnClickListener(starListener);
        dialog.findViewById(R.id.llNb).setOnClickListener(starListener);
        dialog.findViewById(R.id.btnRateSubmit).setOnClickListener(new RatingSubmitClickListener(this, clickPos, dialog));
        // Closing dismisses the popup without looking at the selection, so no feedback dialog is
        // shown this way.
        dialog.findViewById(R.id.btnRateClose).setOnClickListener(new CloseDialogClickListener(this, dialog));
        dialog.show();
    }
    /**
     * Layout params are edited in place during onCreate, before the first layout pass, so no
     * setLayoutParams call is needed; each cast assumes the view's parent is a LinearLayout and
     * would throw ClassCastException otherwise.
     */
    private void setupLayout(){
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.btn_settingBack).getLayoutParams();
        lp.width = GamePreference.getScreenWidth(70);
        // Height keeps a 38:70 proportion to the width, and multiplying before dividing limits
        // integer truncation, e.g. a width of 140 gives 140*38/70 = 76.
        lp.height=lp.width*38/70;
        lp.leftMargin=GamePreference.getScreenHeight(5);

        lp = (LinearLayout.LayoutParams) findViewById(R.id.tvtitle_setting).getLayoutParams();
        lp.height=GamePreference.getScreenHeight(60);
        lp.leftMargin=GamePreference.getScreenWidth(10);

        lp = (LinearLayout.LayoutParams) findViewById(R.id.cb_sound).getLayoutParams();
        lp.height=GamePreference.getScreenHeight(48);
        // Width keeps a 51:48 proportion to the height, e.g. height 96 gives 96*51/48 = 102, while
        // height 50 gives 2550/48 = 53 after truncation.
        lp.width=lp.height*51/48;
        lp.topMargin=GamePreference.getScreenHeight(2);

        lp = (LinearLayout.LayoutParams) findViewById(R.id.cb_vibration).getLayoutParams();
        lp.height=GamePreference.getScreenHeight(48);
        lp.width=lp.height*51/48;
        lp.topMargin=GamePreference.getScreenHeight(2);

        lp = (LinearLayout.LayoutParams) findViewById(R.id.cb_notification).getLayoutParams();
        lp.height=GamePreference.getScreenHeight(48);
        lp.width=lp.height*51/48;
        lp.topMargin=GamePreference.getScreenHeight(2);

        lp = (LinearLayout.LayoutParams) findViewById(R.id.cb_challenge).getLayoutParams();
        lp.height=GamePreference.getScreenHeight(48);
        lp.width=lp.height*51/48;
        lp.topMargin=GamePreference.getScreenHeight(2);

        lp = (LinearLayout.LayoutParams) findViewById(R.id.cb_friendrequest).getLayoutParams();
        lp.height=GamePreference.getScreenHeight(48);
        lp.width=lp.height*51/48;
        lp.topMargin=GamePreference.getScreenHeight(2);

        ((TextView)findViewById(R.id.tvValueid)).setText(GamePreference.getInstance().getStringvalue("fb_id").length() > 0 ? "FACEBOOK" : "GUEST");
        ((TextView)findViewById(R.id.tvMobilixIdValue)).setText(GamePreference.getInstance().getStringvalue("useruniqid"));
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by comparing the clicked view with the instances from
        // findViewById; only the back and rate buttons use this listener, the checkboxes have
        // their own.
        if(view==findViewById(R.id.btn_settingBack)){
            GameSound.getInstance(this).playSound(GameSound.buttonClick);
            finish();
            // 0 means no enter animation for the screen underneath, while this one leaves with
            // center_to_right.
            overridePendingTransition(0, R.anim.center_to_right);
        }else if(view==findViewById(R.id.btn_rate)){
            GameSound.getInstance(this).playSound(GameSound.buttonClick);
            openRateDialog();
        }
    }
    /**
     * Created lazily by openWebViewWithLink and kept afterwards; onBackPressed uses whether it is
     * null to decide who handles back.
     */
    WebView webViewMain;
    /**
     * The first call creates the web view, fills frmParent with it and raises it above the other
     * children; later calls only make the existing one visible again, and every call loads url.
     */
    private void openWebViewWithLink(String url){
        if(webViewMain==null){
            webViewMain=new WebView(this);
            webViewMain.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            FrameLayout l=findViewById(R.id.frmParent);
            l.addView(webViewMain);
            webViewMain.bringToFront();
            webViewMain.invalidate();
            webViewMain.getSettings().setJavaScriptEnabled(true);
            // With a WebViewClient set, links followed inside the page load in this view instead
            // of being handed to another app.
            webViewMain.setWebViewClient(new WebViewClient());
        }else webViewMain.setVisibility(View.VISIBLE);
        webViewMain.loadUrl(url);
    }


    @Override
    public void updateCoins(long coins) {

    }

    @Override
    public void updateDiamonds(long diamonds) {

    }

    @Override
    public void onBackPressed() {
        // Before any web view exists, back behaves normally; afterwards it first walks back
        // through the page history and, when none is left, hides the view instead of leaving the
        // screen.
        if(webViewMain==null)super.onBackPressed();
        else{
            if(webViewMain.canGoBack()) webViewMain.goBack();
            else webViewMain.setVisibility(View.GONE);
        }
    }
}
