/*
 * Sends a guest LOGIN request when the button is clicked. It plays the click sound, shows the wait
 * dialog, and sends the login type "guest" with the device id; LoginScreen's msgHandler receives
 * the reply.
 */
package com.prilalia.bangbang.game;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import utils.GameData;
import utils.GameEvents;
import utils.GameSound;

class GuestLoginClickListener implements View.OnClickListener {

    final LoginScreen loginScreen;

    GuestLoginClickListener(LoginScreen loginScreen) {
        this.loginScreen = loginScreen;
    }

    @Override
    public void onClick(View v) {
        // The View argument is never read, so LoginScreen can call onClick directly with any view
        // to force a guest login.
        GameSound.getInstance(loginScreen).playSound(GameSound.buttonClick);

        loginScreen.showCustomDialog("Please Wait");

        try {
            JSONObject obj = new JSONObject();
            obj.put("lt", "guest");
            obj.put("did", loginScreen.getMacAddress());
            obj.put("dt", "android");
            obj.put("click", true);
            GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.LOGIN.toString(), obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
