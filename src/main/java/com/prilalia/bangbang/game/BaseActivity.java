/*
 * Base class of the game's screens, holding one static waiting dialog, popups built on a shared
 * simple layout, and the fallback for server replies. The dialog and popups are hosted by the
 * screen that GameData tracks as on top, or by a screen passed in. Each subclass supplies
 * updateCoins and updateDiamonds, which the reply fallback calls after storing the value. Popup
 * buttons play the click sound and dismiss their dialog before doing anything else.
 */
package com.prilalia.bangbang.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

import utils.ActionListener;
import utils.GameData;
import utils.GameEvents;
import utils.GamePreference;
import utils.GameSound;
import utils.GamesLog;
import utils.PopupTitles;

/**
 * What every screen shares: the waiting dialog, the popups and the replies no screen handles.
 */
public abstract class BaseActivity extends Activity {

    /** The one waiting dialog, shown over GameData.LOADER_ACTIVITY. */
    private static Dialog waitingDialog;

    public abstract void updateCoins(long coins);

    public abstract void updateDiamonds(long diamonds);

    public void showCustomDialog(String text) {
        // Any earlier waiting dialog is closed first, so the static field never loses track of a
        // dialog still showing.
        hideDialog();
        Activity host = GameData.getInstance().LOADER_ACTIVITY;
        // A missing or finishing top screen cannot host a dialog, so this screen hosts it instead.
        if (host == null || host.isFinishing()) {
            host = this;
        }
        TextView textView = new TextView(host);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(getResources().getColor(R.color.panel));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(40, 40, 40, 40);
        waitingDialog = new Dialog(host, R.style.Theme_TransparentAll);
        waitingDialog.setContentView(textView);
        // Not cancelable, so the back key leaves it up and only hideDialog removes it.
        waitingDialog.setCancelable(false);
        waitingDialog.show();
    }

    public void hideDialog() {
        // The field is cleared before dismissing, so a second call finds null and does nothing;
        // being static, any screen can close a dialog another screen opened.
        Dialog dialog = waitingDialog;
        waitingDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Replies that no screen handles: coins and diamonds they carry are stored and shown, the rest
     * is logged.
     */
    public void sendMessagetoBaseHandler(Message msg) {
        try {
            // The reply text must be JSON; text that fails to parse throws, is printed below and
            // skips the log line, and a reply without a "data" object stores nothing but is still
            // logged.
            JSONObject data = new JSONObject(msg.obj.toString()).optJSONObject("data");
            if (data != null && data.has("coins")) {
                // The value is stored before the screen hears of it, so it persists even where the
                // subclass's update method is empty, as HomeScreen's is.
                GamePreference.getInstance().setLongValue("coins", data.getLong("coins"));
                updateCoins(data.getLong("coins"));
            }
            if (data != null && data.has("diamonds")) {
                GamePreference.getInstance().setLongValue("diamonds", data.getLong("diamonds"));
                updateDiamonds(data.getLong("diamonds"));
            }
            GamesLog.d("BaseActivity", "reply " + msg.what + ": " + msg.obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The device id sent as "did": the Android id, or an id made once where there is none. */
    public String getMacAddress() {
        // ANDROID_ID can be null or empty, in which case the id stored under "deviceuuid" is used;
        // getStringvalue returns "" when nothing is stored.
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = GamePreference.getInstance().getStringvalue("deviceuuid");
            if (id.isEmpty()) {
                // The new random id is stored, so every later call returns the same one.
                id = UUID.randomUUID().toString();
                GamePreference.getInstance().setStringValue("deviceuuid", id);
            }
        }
        return id;
    }

    /**
     * Shared builder: sets the title image and the message in the bold font and hides the close
     * button; callers set up the left and right buttons themselves.
     */
    private Dialog makePopup(Activity activity, int title, String msg) {
        Dialog dialog = new Dialog(activity, R.style.Theme_TransparentAll);
        dialog.setContentView(R.layout.popup_simple);
        dialog.setCancelable(false);
        ((ImageView) dialog.findViewById(R.id.tvtitle_pop)).setImageResource(title);
        ((TextView) dialog.findViewById(R.id.tvdesc)).setText(msg);
        ((TextView) dialog.findViewById(R.id.tvdesc)).setTypeface(GameData.fontBold);
        dialog.findViewById(R.id.btnFeedClose).setVisibility(View.GONE);
        return dialog;
    }

    /**
     * A message with one or two buttons. Code 1112 (a newer version) opens the app's store page
     * from its right button; any other code closes the popup.
     */
    public void PopupSimple(final Activity activity, String leftText, String rightText, int title, String msg, final int code) {
        final Dialog dialog = makePopup(activity, title, msg);
        Button left = dialog.findViewById(R.id.btn_left);
        Button right = dialog.findViewById(R.id.btn_right);
        left.setText(leftText);
        // An empty left text hides the left button and gives a one-button popup.
        left.setVisibility(leftText.isEmpty() ? View.GONE : View.VISIBLE);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameSound.getInstance(activity).playSound(GameSound.buttonClick);
                dialog.dismiss();
            }
        });
        right.setText(rightText);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameSound.getInstance(activity).playSound(GameSound.buttonClick);
                dialog.dismiss();
                if (code == 1112) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows the maintenance message and the time left until it is over, then closes and calls
     * onEnd.
     */
    public void popupMaintanance(final ActionListener listener) {
        // The message and countdown length, in milliseconds, come from mMainConnection at the
        // moment the popup opens.
        final String msg = GameData.getInstance().mMainConnection.maintanancemsg;
        final Dialog dialog = makePopup(this, PopupTitles.TITLE_ALERT, msg);
        // With both buttons hidden, only the end of the countdown closes this popup.
        dialog.findViewById(R.id.btn_left).setVisibility(View.GONE);
        dialog.findViewById(R.id.btn_right).setVisibility(View.GONE);
        final TextView desc = dialog.findViewById(R.id.tvdesc);
        new CountDownTimer(GameData.getInstance().mMainConnection.maintananceOffTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds: 61,500 ms left gives (61500 + 999) / 1000 = 62,
                // shown as 01:02, so 00:00 never shows while time remains.
                long seconds = (millisUntilFinished + 999) / 1000;
                desc.setText(String.format(Locale.US, "%s\n%02d:%02d", msg, seconds / 60, seconds % 60));
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
                // The listener runs only after the popup is gone.
                listener.onEnd();
            }
        }.start();
        dialog.show();
    }

    /** Offers to reconnect when a send found no connection. */
    public void PopupLostConnection(final Activity activity) {
        final Dialog dialog = makePopup(activity, R.drawable.title_reconnect, "Connection lost. Do you want to reconnect?");
        // One button only: the popup can be left only by reconnecting.
        dialog.findViewById(R.id.btn_left).setVisibility(View.GONE);
        ((Button) dialog.findViewById(R.id.btn_right)).setText("RECONNECT");
        dialog.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameSound.getInstance(activity).playSound(GameSound.buttonClick);
                dialog.dismiss();
                // Reconnects through mHandleSocket once the popup is closed.
                GameData.getInstance().mHandleSocket.ReConnection();
            }
        });
        dialog.show();
    }

    /**
     * A text field starting with text, and a send button: the text goes to the server as FEEDBACK
     * and the dialog closes; an empty text is refused with a message and the dialog stays.
     */
    public void showFeedBackDialog(final Activity activity, String text) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_TransparentAll);
        dialog.setContentView(R.layout.popup_feedback);
        final EditText field = dialog.findViewById(R.id.etFeedback);
        field.setText(text);
        dialog.findViewById(R.id.btnFeedSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameSound.getInstance(activity).playSound(GameSound.buttonClick);
                // Trimmed first, so text of only spaces counts as empty.
                String msg = field.getText().toString().trim();
                if (msg.isEmpty()) {
                    Toast.makeText(activity, "feedback can't be empty", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Sent as {"msg": text} under FEEDBACK's name; a JSONException is printed and
                    // the dialog still closes.
                    GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.FEEDBACK.toString(), new JSONObject().put("msg", msg));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        // This close button belongs to the feedback layout and is not the one makePopup hides.
        dialog.findViewById(R.id.btnFeedClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameSound.getInstance(activity).playSound(GameSound.buttonClick);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
