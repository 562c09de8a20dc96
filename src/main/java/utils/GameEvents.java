package utils;

/**
 * The server's events: the name is what is sent, the code is the Message.what a reply arrives
 * with (clear of 1111, 1112 and 1117, which the screens use for their own messages).
 */
public enum GameEvents {
    LOGIN(1001),
    LOGIN_ERROR(1002),
    GET_PROFILE(1003),
    GET_PROFILE_PICTURE(1004),
    CHANGE_USERNAME(1005),
    UPDATE_FLAG_CAN_CHALLENGE(1006),
    UPDATE_FLAG_CAN_FRIEND_REQUEST(1007),
    UPDATE_FLAG_CAN_NOTIFY(1008),
    FEEDBACK(1009),
    JOIN_TABLE(1010),
    USER_TURN(1011);

    private final int eCode;

    GameEvents(int eCode) {
        this.eCode = eCode;
    }

    public int geteCode() {
        return eCode;
    }
}
