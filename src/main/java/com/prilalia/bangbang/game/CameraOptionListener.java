/*
 * Handles the Camera button of the profile-picture dialog: plays the click sound, asks for the
 * camera permission set, then closes the dialog.
 */
package com.prilalia.bangbang.game;

import android.app.Dialog;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import utils.GameSound;

class CameraOptionListener implements View.OnClickListener {
    final UserProfile userProfile;
    final Dialog dialog;

    CameraOptionListener(UserProfile userProfile, Dialog dialog) {
        this.userProfile = userProfile;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        GameSound.getInstance(userProfile).playSound(GameSound.buttonClick);
        // The answer comes back to UserProfile.onRequestPermissionsResult under
        // CAMERA_PERMISSION_CODE, which opens the camera only when every permission is granted.
        ActivityCompat.requestPermissions(userProfile, userProfile.cameraPermission, UserProfile.CAMERA_PERMISSION_CODE);
        dialog.dismiss();

    }
}
