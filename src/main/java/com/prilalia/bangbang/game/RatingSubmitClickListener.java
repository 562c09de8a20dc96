/*
 * Handles the rating popup's submit button using the row index that StarRatingClickListener writes
 * into the shared one-slot array.
 */
package com.prilalia.bangbang.game;

import android.app.Dialog;
import android.view.View;

import utils.GameSound;

class RatingSubmitClickListener implements View.OnClickListener{

    final int[] clickPos;
    final Dialog dialog;
    final GameSettings gameSettings;

    RatingSubmitClickListener(GameSettings gameSettings, int[] clickPos, Dialog dialog){
        this.gameSettings = gameSettings;
        this.clickPos = clickPos;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        GameSound.getInstance(gameSettings).playSound(GameSound.buttonClick);
        // With no row tapped (-1) the tap is ignored and the popup stays open; 0 and 1 just close
        // it, while 2, 3 and 4 first open the feedback dialog, e.g. llOk (3) then submit shows
        // feedback.
        if(clickPos[0] == -1)return ;
        if(clickPos[0] != 0 && clickPos[0] != 1){
            gameSettings.showFeedBackDialog(gameSettings, "");
        }
        dialog.dismiss();
    }

}
