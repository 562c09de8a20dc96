package utils;

/** The table's game, and its kind of jokers. */
public enum GameType {
    PERSIAN,
    DEALERS_GAMEBIT;

    public enum JokersType {
        DOUBLE,
        SPLIT,
        WILD
    }
}
