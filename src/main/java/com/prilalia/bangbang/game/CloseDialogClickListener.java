/*
 * Plays the click sound and then dismisses the dialog given to the constructor; on the rating
 * popup's close button this closes it without reading or storing any rating.
 */
package com.prilalia.bangbang.game;

import android.app.Dialog;
import android.view.View;

import utils.GameSound;

class CloseDialogClickListener implements View.OnClickListener{

    final Dialog dialog;
    final GameSettings gameSettings;

    CloseDialogClickListener(GameSettings gameSettings, Dialog dialog){
        this.gameSettings = gameSettings;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        GameSound.getInstance(gameSettings).playSound(GameSound.buttonClick);
        dialog.dismiss();
    }
}
