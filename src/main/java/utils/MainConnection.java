package utils;

import android.os.Handler;
import android.os.Message;

import com.github.nkzawa.emitter.Emitter;

import org.json.JSONObject;

/**
 * Sends events to the server and hands every "res" reply to the one handler registered with
 * setEventHandler, as a Message whose what is the event's code and whose obj is the reply's JSON
 * text.
 */
public class MainConnection {

    private static Handler eventHandler;

    public long maintananceInTime;
    public long maintananceOffTime;
    public long maintananceStartTime;
    public long maintananceEndTime;
    public String maintanancemsg = "";

    public final Emitter.Listener EmitterListners = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject reply = (JSONObject) args[0];
                Message msg = new Message();
                msg.what = GameEvents.valueOf(reply.getString("en")).geteCode();
                msg.obj = reply.toString();
                GamesLog.d("RESPONSE", msg.obj.toString());
                if (eventHandler != null) {
                    eventHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public static void setEventHandler(Handler handler) {
        eventHandler = handler;
    }

    /**
     * Without a connection nothing is sent and the lost-connection popup shows instead.
     */
    public void sendMsgToServer(String event, JSONObject data) {
        GameData gameData = GameData.getInstance();
        if (gameData.mSocket != null && gameData.mSocket.connected()) {
            GamesLog.d("REQUEST", event + " " + data);
            gameData.mSocket.emit(event, data);
        } else if (gameData.mHandleSocket != null && gameData.LOADER_ACTIVITY != null) {
            gameData.LOADER_ACTIVITY.runOnUiThread(new LostConnectionRunnable(gameData.mHandleSocket));
        }
    }
}
