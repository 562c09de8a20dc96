package utils;

/**
 * Shows the activity's lost-connection popup over GameData's tracked activity.
 */
class LostConnectionRunnable implements Runnable {
    final HandleSocket outer;

    LostConnectionRunnable(HandleSocket handleSocket) {
        this.outer = handleSocket;
    }

    public void run() {
        this.outer.mActivity.PopupLostConnection(GameData.getInstance().LOADER_ACTIVITY);
    }
}
