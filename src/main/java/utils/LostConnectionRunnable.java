/*
 * Runnable that asks the socket helper's activity to show its lost-connection popup over
 * GameData's current activity.
 */
package utils;

class LostConnectionRunnable implements Runnable {
    final HandleSocket handleSocket;

    LostConnectionRunnable(HandleSocket handleSocket) {
        this.handleSocket = handleSocket;
    }

    public void run() {
        this.handleSocket.mActivity.PopupLostConnection(GameData.getInstance().LOADER_ACTIVITY);
    }
}
