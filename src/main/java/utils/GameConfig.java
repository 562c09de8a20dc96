/*
 * Holds the joined table's game type, joker type and seat count in one shared instance, with
 * defaults of PERSIAN, DOUBLE and four players until a table is joined.
 */
package utils;

/** The joined table's rules, set when a table is joined. */
public class GameConfig {

    private static final GameConfig instance = new GameConfig();

    private GameType gameType = GameType.PERSIAN;
    private GameType.JokersType jokerType = GameType.JokersType.DOUBLE;
    private int totalPlayers = 4;

    public static GameConfig getInstance() {
        return instance;
    }

    public GameType getGameType() {
        return gameType;
    }

    public GameType.JokersType getJokerType() {
        return jokerType;
    }

    public int getTotalPlayers() {
        return totalPlayers;
    }

    /**
     * All three values are replaced together, so they always describe the same table.
     */
    public void setTable(GameType gameType, GameType.JokersType jokerType, int totalPlayers) {
        this.gameType = gameType;
        this.jokerType = jokerType;
        this.totalPlayers = totalPlayers;
    }
}
