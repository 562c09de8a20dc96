package utils;

/** Timers from the server config. */
public class TimeData {
    /** The user's turn time in ms (config timers.utt). */
    public static long USER_TURN_TIME = 15000;
}
