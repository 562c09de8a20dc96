/*
 * Keeps the Socket.IO connection held in GameData alive for the activity this object was built
 * with. MakeConnection builds a fresh socket and wires up its events. On connect it either signals
 * the login screen's handler or sends a login, and it starts an idle countdown and a heartbeat on
 * the UI thread. When the socket drops, the disconnect handler shows an idle popup if the idle
 * countdown caused the drop, and otherwise starts ReConnection, which retries MakeConnection on a
 * timer. The idle flag, the timers, and GameData's socket and current activity are shared by all
 * these paths, and the disconnect handler reads idle after the idle timer has set it.
 */
package utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.prilalia.bangbang.game.BaseActivity;
import com.prilalia.bangbang.game.HomeScreen;
import com.prilalia.bangbang.game.LoginScreen;
import com.prilalia.bangbang.game.Playing;
import com.prilalia.bangbang.game.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandleSocket {

    private static final String TAG = "HandleSocket__";

    /**
     * Set true only by the idle countdown, just before it disconnects. Cleared on each connect and
     * when the countdown restarts on the login or playing screen. The disconnect handler reads it
     * to choose the idle popup over reconnecting.
     */
    public boolean idle = false;
    /**
     * Set when a disconnect is treated as idle; nothing in this class clears it.
     */
    public boolean isInIdleMode = false;
    /**
     * Ticks once a second; startIdleTimer replaces it on every connect.
     */
    Timer idleTimer;
    boolean hasSocketId = false;
    BaseActivity mActivity;
    /**
     * Bound to the looper of the thread that called startChecking, which is the UI thread because
     * the connect handler posts that call there; a new one is made on each connect.
     */
    private Handler handlerPing;
    /**
     * Remaining ticks of the reconnect timer, starting at 5.
     */
    private int reconnectCounter;
    /**
     * Receives the what codes sent by sendMsgToHandler; supplied by the constructor.
     */
    private Handler mHandler;
    /**
     * Null when no reconnect loop is running; ReConnection and the loop's own ticks cancel and
     * clear it.
     */
    private Timer reconnectTimer = null;
    /**
     * Handler to ping server, main purpose is keep server alive <br/>
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (isConnected()) {
                GameData.getInstance().mMainConnection.sendMsgToServer("hb",
                        new JSONObject());
                mActivity.hideDialog();
                handlerPing.postDelayed(heartBeatRunnable, 5000);
            } else {
                if (handlerPing != null && heartBeatRunnable != null) {
                    handlerPing.removeCallbacks(heartBeatRunnable);
                }
                disconnect();
            }
        }
    };

    /**
     * Connecting starts at once, so mActivity and mHandler must be assigned first, because the
     * event handlers use both.
     */
    public HandleSocket(LoginScreen mActivity, Handler mHandler) {
        this.mActivity = mActivity;
        this.mHandler = mHandler;
        MakeConnection();
    }

    /**
     * connect to socket
     */
    public void MakeConnection() {
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.timeout = -1;
            options.reconnection = false;
            GameData.getInstance().mSocket = IO.socket(GameData.getInstance().ipAdd, options);

            // Every server reply arrives on the "res" event and is passed to the shared listener
            // on mMainConnection.
            GameData.getInstance().mSocket.on("res",
                    GameData.getInstance().mMainConnection.EmitterListners);
            // Two listeners end up on the connect-timeout event, this empty one and the logging
            // one below, and both run.
            GameData.getInstance().mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                }
            });
            GameData.getInstance().mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    idle = false;
                    // A disconnect by the user lasts until the next connection.
                    GameData.getInstance().disconnectByUser = false;
                    // On the login screen, code 1111 goes to that screen's handler so the screen
                    // decides how to log in. On any other screen, checkForLogin sends the stored
                    // credentials straight away.
                    if ((GameData.getInstance().LOADER_ACTIVITY instanceof LoginScreen)) {
                        sendMsgToHandler(1111);
                    } else {
                        checkForLogin();
                    }
                    // The idle countdown restarts from 500 on every successful connect, and the heartbeat
                    // starts on the UI thread's looper.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startIdleTimer();
                            startChecking();
                        }
                    });

                    // A playing screen keeps whatever dialog it is showing when the connection
                    // comes up.
                    if (!(GameData.getInstance().LOADER_ACTIVITY instanceof Playing)) {
                        mActivity.hideDialog();
                    }

                    GamesLog.d("SOCKET_EVENT", "EVENT_CONNECT");
                }
            }).on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    GamesLog.d("SOCKET_EVENT", "EVENT_RECONNECT");
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    GamesLog.d("SOCKET_EVENT", "EVENT_CONNECT_ERROR");
                }
            }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    GamesLog.d("SOCKET_EVENT", "EVENT CONNECTION TIMEOUT");

                }
            }).on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    GamesLog.d("SOCKET_EVENT", "EVENT ERROR");
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Finishes the tracked activity, once, until GameData.LOADER_ACTIVITY is a
                    // HomeScreen, Playing or LoginScreen. The loop body never changes that field
                    // itself, so the loop waits, in short sleeps, for the screen below to resume
                    // and update LOADER_ACTIVITY.
                    while (!((GameData.getInstance().LOADER_ACTIVITY instanceof HomeScreen) ||
                            (GameData.getInstance().LOADER_ACTIVITY instanceof Playing) ||
                            (GameData.getInstance().LOADER_ACTIVITY instanceof LoginScreen))) {
                        if (!GameData.getInstance().LOADER_ACTIVITY.isFinishing()) {
                            GameData.getInstance().LOADER_ACTIVITY.finish();
                        }
                        SystemClock.sleep(50);
                    }
                    // A disconnect requested by the user shows no dialog and starts no reconnect.
                    if (!GameData.getInstance().disconnectByUser) {

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.showCustomDialog("Loading...");
                            }
                        });


                        // If the idle countdown caused the drop, the loading dialog just posted is
                        // hidden again, since both posts run in order, and the reconnect popup is
                        // shown except on the playing screen. Otherwise ReConnection starts the
                        // retry loop on the UI thread, where it can show its dialog.
                        if (idle) {
                            isInIdleMode = true;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.hideDialog();
                                    if (!(GameData.getInstance().LOADER_ACTIVITY instanceof Playing)) {
                                        PopupIdle(GameData.getInstance().LOADER_ACTIVITY);
                                    }
                                }
                            });

                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ReConnection();
                                }
                            });
                        }
                    }
                    GamesLog.d("SOCKET_EVENT", "SOCKET DISCONNECT");
                }
            });

            GameData.getInstance().mSocket.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends LOGIN when a user id is stored. Example: userid stored and facebook_token empty gives
     * {"_id": userid, "dt": "android", "did": the value of mActivity.getMacAddress(), "lt":
     * "guest"}; a stored token makes "lt" be "fb". With no stored userid, the current activity
     * opens LoginScreen instead.
     */
    private void checkForLogin() {
        JSONObject jData = new JSONObject();
        if (!(GamePreference.getInstance().getStringvalue("userid").equals(""))) {
            try {
                jData.put("_id", GamePreference.getInstance().getStringvalue("userid"));
                jData.put("dt", "android");
                jData.put("did", mActivity.getMacAddress());

                if (!GamePreference.getInstance().getStringvalue("facebook_token").equals("")) {
                    jData.put("lt", "fb");
                } else {
                    jData.put("lt", "guest");
                }
                GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.LOGIN.toString(), jData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(GameData.getInstance().LOADER_ACTIVITY, LoginScreen.class);
            GameData.getInstance().LOADER_ACTIVITY.startActivity(intent);
            GameData.getInstance().LOADER_ACTIVITY.overridePendingTransition(R.anim.btn_radio_to_off_mtrl_dot_group_animation, R.anim.btn_checkbox_to_checked_box_outer_merged_animation);
        }

    }

    /**
     * Restarts the inactivity countdown at 500, lowering it by one per second with the first tick
     * at once. Tick k runs at k-1 seconds and leaves 500-k, so the value first goes below zero on
     * tick 501, about 500 seconds after the start. Within this class idleTime is set only here and
     * when the countdown runs out on the login or playing screen.
     */
    private void startIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        GameData.getInstance().idleTime = 300 + 200;
        idleTimer = new Timer();
        idleTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                GameData.getInstance().idleTime--;
                if (GameData.getInstance().idleTime < 0) {
                    // Running out on the login or playing screen only starts a new round of 500.
                    // On any other screen the timer stops itself and drops the connection.
                    if ((GameData.getInstance().LOADER_ACTIVITY instanceof LoginScreen) ||
                            (GameData.getInstance().LOADER_ACTIVITY instanceof Playing)) {
                        GameData.getInstance().idleTime = 300 + 200;
                        idle = false;
                    } else {
                        if (idleTimer != null) {
                            idleTimer.cancel();
                            idleTimer = null;
                        }
                        // Must be set before disconnect(): the EVENT_DISCONNECT handler reads
                        // idle to choose between the idle popup and the reconnect loop.
                        idle = true;
                        disconnect();

                    }

                }
            }

        }, 0, 1000);


    }

    /**
     * Reconnect to socket if disconnect from server<br/>
     */
    public void ReConnection() {
        if (isConnected()) {
            return;
        }
        mActivity.showCustomDialog("Reconnecting...");
        // A repeated call cancels the earlier loop, so only one retry timer counts down.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        reconnectCounter = 5;
        reconnectTimer = new Timer();
        reconnectTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                reconnectCounter--;
                if (reconnectCounter < 0) {
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                    // Timer ticks run on the timer's own thread, so the popup is posted to the UI
                    // thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!(GameData.getInstance().LOADER_ACTIVITY instanceof Playing)) {
                                mActivity.hideDialog();
                                PopupIdle(GameData.getInstance().LOADER_ACTIVITY);
                            }
                        }
                    });
                } else {
                    if (isConnected()) {
                        if (reconnectTimer != null) {
                            reconnectTimer.cancel();
                            reconnectTimer = null;
                        }
                    } else {

                        // Closes the old socket, connected or still trying to connect, then
                        // builds a new one through MakeConnection.
                        if (GameData.getInstance().mSocket != null) {
                            GameData.getInstance().mSocket.close();
                        }
                        MakeConnection();

                    }
                }
            }

        }, 0, 5000);
    }

    /**
     * Dialog offering to reconnect after an idle disconnect or failed reconnection
     *
     * @param activity : Activity <br/>
     */
    private void PopupIdle(final Activity activity) {
        final Dialog dialog = new Dialog(activity,
                R.style.Theme_TransparentAll);
        dialog.setContentView(R.layout.popup_simple);
        dialog.setCancelable(false);

        FrameLayout.LayoutParams LytParam_mainContent = (FrameLayout.LayoutParams) dialog.findViewById(R.id.llMain).getLayoutParams();
        LytParam_mainContent.width = GamePreference.getScreenWidth(404);
        // The height is the width times 278/404, keeping a 404 by 278 shape; if
        // getScreenWidth(404) returned 808, the height would be 556.
        LytParam_mainContent.height = GamePreference.getScreenWidth(404) * 278 / 404;

        FrameLayout.LayoutParams LytParam_subParrent = (FrameLayout.LayoutParams) dialog.findViewById(R.id.frmsubParent).getLayoutParams();
        LytParam_subParrent.bottomMargin = GamePreference.getScreenWidth(20);
        LytParam_subParrent.rightMargin = GamePreference.getScreenWidth(20);
        LytParam_subParrent.topMargin = GamePreference.getScreenWidth(20);
        LytParam_subParrent.leftMargin = GamePreference.getScreenWidth(20);

        FrameLayout.LayoutParams LytParam_title = (FrameLayout.LayoutParams) dialog.findViewById(R.id.tvtitle_pop).getLayoutParams();
        LytParam_title.height = GamePreference.getScreenWidth(423) * 60 / 423;
        ((ImageView) dialog.findViewById(R.id.tvtitle_pop)).setImageResource(R.drawable.title_reconnect);

        LinearLayout.LayoutParams lytParam_btnRight = (LinearLayout.LayoutParams) dialog.findViewById(R.id.btn_right).getLayoutParams();
        lytParam_btnRight.width = GamePreference.getScreenWidth(138);
        // Both buttons keep a 138 by 53 shape in the same way.
        lytParam_btnRight.height = GamePreference.getScreenWidth(138) * 53 / 138;

        LinearLayout.LayoutParams lytParam_btnLeft = (LinearLayout.LayoutParams) dialog.findViewById(R.id.btn_left).getLayoutParams();
        lytParam_btnLeft.width = GamePreference.getScreenWidth(138);
        lytParam_btnLeft.height = GamePreference.getScreenWidth(138) * 53 / 138;

        FrameLayout.LayoutParams lytParam_close = (FrameLayout.LayoutParams) dialog.findViewById(R.id.btnFeedClose).getLayoutParams();
        lytParam_close.height = lytParam_close.width = GamePreference.getScreenWidth(50);


        ((TextView) dialog.findViewById(R.id.tvdesc)).setText("You were not active for 5 minutes. Do you want to reconnect?");
        ((Button) dialog.findViewById(R.id.btn_right)).setText("RECONNECT");
        ((Button) dialog.findViewById(R.id.btn_left)).setText("EXIT GAME");


        ((TextView) dialog.findViewById(R.id.tvdesc)).setTypeface(GameData.fontBold);
        ((Button) dialog.findViewById(R.id.btn_right)).setTypeface(GameData.fontBold);
        ((Button) dialog.findViewById(R.id.btn_left)).setTypeface(GameData.fontBold);

        ((TextView) dialog.findViewById(R.id.tvdesc)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenWidth(20));
        ((Button) dialog.findViewById(R.id.btn_right)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenWidth(16));
        ((Button) dialog.findViewById(R.id.btn_left)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenWidth(16));
        // With the close button hidden and cancel turned off, the two buttons are the only way to
        // leave the dialog.
        dialog.findViewById(R.id.btnFeedClose).setVisibility(View.GONE);

        dialog
                .findViewById(R.id.btn_right)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        GameSound.getInstance(activity)
                                .playSound(GameSound.buttonClick);
                        dialog.dismiss();
                        mActivity.showCustomDialog("Please wait");
                        ReConnection();

                    }
                });

        dialog
                .findViewById(R.id.btn_left)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        GameSound.getInstance(activity).playSound(GameSound.buttonClick);
                        HomeScreen.getInstance().ExitGame();


                    }
                });


        if (!activity.isFinishing() && !dialog.isShowing()) {
            // The window is shown unfocusable, given the activity's system UI visibility flags,
            // and only then made focusable, so it starts with the same system bar state as the
            // activity.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            final int flag = activity.getWindow().getDecorView().getSystemUiVisibility();
            dialog.getWindow().getDecorView().setSystemUiVisibility(flag);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Removes any beat pending on the previous handler before making a new one, so reconnects do
     * not stack two heartbeat loops; the first beat follows 5000 ms later.
     */
    private void startChecking() {
        if (handlerPing != null && heartBeatRunnable != null) {
            handlerPing.removeCallbacks(heartBeatRunnable);
        }
        handlerPing = new Handler();
        handlerPing.postDelayed(heartBeatRunnable, 5000);
    }

    /**
     * Picks a login from stored preferences. With no fb_id but a stored userid, it sends a guest
     * LOGIN with "click" false and the stored "macaddress" as "did". With neither, it opens
     * LoginScreen with FLAG_ACTIVITY_CLEAR_TOP. With a stored fb_id, it hands off to
     * LoginAsFacebookUser.
     */
    private void CheckUserValidOrNot() {
        if (GamePreference.getInstance().getStringvalue("fb_id").length() <= 0) {
            if (GamePreference.getInstance().getStringvalue("userid").length() > 0) {
                JSONObject jData = new JSONObject();
                try {
                    jData.put("_id", GamePreference.getInstance().getStringvalue("userid"));
                    jData.put("lt", "guest");
                    jData.put("dt", "android");
                    jData.put("click", false);
                    jData.put("did", GamePreference.getInstance().getStringvalue("macaddress"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.LOGIN.toString(), jData);
            } else {
                try {
                    Intent intent = new Intent(mActivity.getApplicationContext(), LoginScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.btn_radio_to_off_mtrl_dot_group_animation, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                LoginAsFacebookUser();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * if user login with facebook then call this function
     */
    protected void LoginAsFacebookUser() {
        JSONObject jData = new JSONObject();
        try {

            if (GamePreference.getInstance().getStringvalue("fb_id").length() > 0) {
                jData.put("_id", GamePreference.getInstance().getStringvalue("fb_id"));
            }
            jData.put("un", GamePreference.getInstance().getStringvalue("username"));
            jData.put("lt", "fb");
            jData.put("fid", GamePreference.getInstance().getStringvalue("fb_id"));
            jData.put("ue", GamePreference.getInstance().getStringvalue("useremail"));
            jData.put("cft", GamePreference.getInstance().getStringvalue("facebook_token"));
            jData.put("click", false);
            jData.put("prm", new JSONArray());

            GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.LOGIN.toString(), jData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param what :int
     */
    private void sendMsgToHandler(int what) {
        Message msg = new Message();
        msg.what = what;
        mHandler.sendMessage(msg);
    }

    /**
     * Disconnects only a socket that is connected, which fires the disconnect handler registered
     * in MakeConnection. A null socket throws inside the try and is only printed.
     */
    public void disconnect() {
        try {
            if (GameData.getInstance().mSocket.connected()) {
                GameData.getInstance().mSocket.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Null-checked test used by the heartbeat and by each reconnect step.
     */
    public boolean isConnected() {
        return (GameData.getInstance().mSocket != null && GameData.getInstance().mSocket.connected());
    }
}
