/*
 * Stores the challenge toggle of the settings screen in GamePreference under "ischallengon" and
 * sends it to the server as {"flag": isChecked} with UPDATE_FLAG_CAN_CHALLENGE on every change.
 */
package com.prilalia.bangbang.game;

import android.widget.CompoundButton;

import org.json.JSONException;
import org.json.JSONObject;

import utils.GameData;
import utils.GameEvents;
import utils.GamePreference;
import utils.GameSound;

class ChallengeCheckListener implements  CompoundButton.OnCheckedChangeListener{
    final GameSettings gameSettings;

    ChallengeCheckListener(GameSettings gameSettings){
        this.gameSettings = gameSettings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GameSound.getInstance(gameSettings).playSound(GameSound.buttonClick);
        // The preference is written before the JSON is built, so if building or sending fails the
        // local value stays changed while the server is never told.
        GamePreference.getInstance().setBooleanValue("ischallengon", isChecked);
        JSONObject j = new JSONObject();
        try
        {
            j.put("flag", isChecked);
            GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.UPDATE_FLAG_CAN_CHALLENGE.toString(),j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
