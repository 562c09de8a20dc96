/*
 * Handles the Cancel button of the profile-picture dialog: plays the click sound and closes the
 * dialog without starting any picture action.
 */
package com.prilalia.bangbang.game;

import android.app.Dialog;
import android.view.View;

import utils.GameSound;

class CancelOptionListener implements View.OnClickListener {
    final UserProfile userProfile;
    final Dialog dialog;

    CancelOptionListener(UserProfile userProfile, Dialog dialog) {
        this.userProfile = userProfile;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        GameSound.getInstance(userProfile).playSound(GameSound.buttonClick);
        dialog.dismiss();
    }
}
