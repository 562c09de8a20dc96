package com.prilalia.bangbang.game;

import utils.GameData;
import utils.PopupTitles;

/**
 * Shows update popup 1112 on LOADER_ACTIVITY; LoginScreen posts it to the UI thread when the
 * config's version code exceeds the app's and ffd is set.
 */
class UpdatePopupRunnable implements Runnable {

    final LoginScreen loginScreen;

    UpdatePopupRunnable(LoginScreen loginScreen) {
        this.loginScreen = loginScreen;
    }

    @Override
    public void run() {
        loginScreen.PopupSimple(GameData.getInstance().LOADER_ACTIVITY, "", "UPDATE", PopupTitles.TITLE_ALERT,
                " We've made changes to the game that wil improve your experience!", 1112);
    }
}
