/*
 * Stores the friend-request toggle in GamePreference under "isfrireq" and reports each change to
 * the server as {"flag": isChecked} with UPDATE_FLAG_CAN_FRIEND_REQUEST.
 */
package com.prilalia.bangbang.game;

import android.widget.CompoundButton;

import org.json.JSONException;
import org.json.JSONObject;

import utils.GameData;
import utils.GameEvents;
import utils.GamePreference;
import utils.GameSound;

class FriendRequestCheckListener implements CompoundButton.OnCheckedChangeListener{
    final GameSettings gameSettings;

    FriendRequestCheckListener(GameSettings gameSettings){
        this.gameSettings = gameSettings;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GameSound.getInstance(gameSettings).playSound(GameSound.buttonClick);
        // Saving locally comes first, so a JSONException while building or sending leaves the
        // stored value changed but the server flag unchanged; the exception is only printed.
        GamePreference.getInstance().setBooleanValue("isfrireq", isChecked);
        JSONObject j = new JSONObject();
        try
        {
            j.put("flag", isChecked);
            GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.UPDATE_FLAG_CAN_FRIEND_REQUEST.toString(),j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
