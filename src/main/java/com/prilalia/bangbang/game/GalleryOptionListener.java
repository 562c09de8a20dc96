/*
 * Handles the Gallery button of the profile-picture dialog: plays the click sound, asks for the
 * gallery permission set, then closes the dialog.
 */
package com.prilalia.bangbang.game;

import android.app.Dialog;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import utils.GameSound;

class GalleryOptionListener implements View.OnClickListener {
    final UserProfile userProfile;
    final Dialog dialog;

    GalleryOptionListener(UserProfile userProfile, Dialog dialog) {
        this.userProfile = userProfile;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        GameSound.getInstance(userProfile).playSound(GameSound.buttonClick);
        // UserProfile.onRequestPermissionsResult opens the image picker under
        // GALLERY_PERMISSION_CODE when the first result is granted.
        ActivityCompat.requestPermissions(userProfile, userProfile.galleryPermission, UserProfile.GALLERY_PERMISSION_CODE);

        dialog.dismiss();
    }
}
