/*
 * Checks ItemMeld.GetMelds and Card under Robolectric, building a fresh Playing activity per test
 * because every Card is constructed with it. melds() stores the game and joker type in GameConfig,
 * turns a space-separated hand into cards, and runs GetMelds. The result is written as text: each
 * meld marked (set) or (run), then " | " and the cards left in the list. As the tests use them, a
 * card is a suit letter followed by a rank, the ace is 14, and X15 is the joker.
 */
package utils;

import com.prilalia.bangbang.game.Playing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import utils.GameType.JokersType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static utils.GameType.DEALERS_GAMEBIT;
import static utils.GameType.PERSIAN;

/** The meld finder's rules, by game and joker type, and the card order they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ItemMeldTest {

    /**
     * The table is built before each test and destroyed after it.
     */
    private ActivityController<Playing> table;

    @Before
    public void openTable() {
        // no connection: the table's JOIN_TABLE goes nowhere
        GameData.getInstance().mSocket = null;
        GameData.getInstance().mHandleSocket = null;
        // setup() takes the activity through creation, start and resume, so the table is ready
        // before any card is built from it.
        table = Robolectric.buildActivity(Playing.class).setup();
    }

    @After
    public void closeTable() {
        // Tears the activity down in lifecycle order, so the next test gets a new table.
        table.pause().stop().destroy();
    }

    /** The melds GetMelds finds in the hand, then " | " and the cards it leaves in the hand. */
    private String melds(GameType game, JokersType jokers, String hand) {
        // The type is set before the cards are built, because the same hand yields different melds
        // under different game and joker types.
        GameConfig.getInstance().setTable(game, jokers, 4);
        ArrayList<Card> cards = new ArrayList<>();
        for (String text : hand.split(" ")) {
            cards.add(new Card(table.get(), text));
        }
        StringBuilder found = new StringBuilder();
        for (ItemMeld meld : ItemMeld.GetMelds(cards)) {
            // A getTypeOfCards of 1 is written as a set, and any other value as a run.
            found.append(text(meld.getCards())).append(meld.getTypeOfCards() == 1 ? " (set), " : " (run), ");
        }
        // The hand is printed after GetMelds has run, so it shows only the cards no meld took out.
        return found + "| " + text(cards);
    }

    private static String text(List<Card> cards) {
        StringBuilder text = new StringBuilder();
        for (Card card : cards) {
            // Cards are joined by single spaces through their toString, which prints the same text
            // a card was read from.
            text.append(text.length() == 0 ? "" : " ").append(card);
        }
        return text.toString();
    }

    @Test
    public void setsAndRunsWithoutJokers() {
        // four of a rank are one set; a run keeps to its suit; the ace plays high after the king
        assertEquals("S9 H9 D9 C9 (set), S5 S6 S7 (run), D12 D13 D14 (run), | H6",
                melds(PERSIAN, JokersType.DOUBLE, "S9 S5 H9 D12 H6 D9 S7 D14 C9 D13 S6"));
    }

    @Test
    public void theAceAlsoPlaysLowBeforeATwo() {
        // C3 H9 C14 C2 yields the run C14 C2 C3 with the ace placed first, leaving H9 in the hand.
        assertEquals("C14 C2 C3 (run), | H9", melds(PERSIAN, JokersType.DOUBLE, "C3 H9 C14 C2"));
        assertEquals("D14 D2 D3 D4 (run), | ", melds(DEALERS_GAMEBIT, JokersType.SPLIT, "D4 D14 D3 D2"));
        assertEquals("H14 X15 H3 (run), | S9", melds(DEALERS_GAMEBIT, JokersType.WILD, "H3 S9 X15 H14"));
    }

    @Test
    public void persianAndSplitJokerGamesUseNoJoker() {
        assertEquals("| S5 H5 X15 S6 S8 X15", melds(PERSIAN, JokersType.WILD, "S5 H5 X15 S6 S8 X15"));
        assertEquals("| S5 H5 X15 S6 S8", melds(DEALERS_GAMEBIT, JokersType.SPLIT, "S5 H5 X15 S6 S8"));
    }

    @Test
    public void wildJokersFillAPairAGapAndARunsEnd() {
        assertEquals("S12 H12 X15 (set), | D2", melds(DEALERS_GAMEBIT, JokersType.WILD, "S12 D2 H12 X15"));
        // H5 and H7 form a run with the wild joker filling 6.
        assertEquals("H5 X15 H7 (run), | C9", melds(DEALERS_GAMEBIT, JokersType.WILD, "H7 C9 H5 X15"));
        assertEquals("C9 C10 X15 (run), | ", melds(DEALERS_GAMEBIT, JokersType.WILD, "X15 C10 C9"));
        // each meld gets a joker of its own: both leave the hand
        assertEquals("S12 H12 X15 (set), D2 C2 X15 (set), | ", melds(DEALERS_GAMEBIT, JokersType.WILD, "S12 H12 X15 D2 C2 X15"));
    }

    @Test
    public void shortOfJokersTheMeldWithMorePointsKeepsTheJoker() {
        // the pair of threes (3 + 3 + 15) is found first, the run 9, 10 (9 + 10 + 15) scores more
        assertEquals("S9 S10 X15 (run), | D3 C3", melds(DEALERS_GAMEBIT, JokersType.WILD, "D3 S9 C3 S10 X15"));
    }

    @Test
    public void gamblitJokerJoinsHighMeldsOrAnyOnTheBottomTurn() {
        String hand = "S4 H4 D4 C2 X15";
        // On a turn other than the bottom one, the DOUBLE joker joins the eights set and the 8 to
        // 10 run but not the fours or 5 to 7; on the bottom turn it joins either, and C2 never
        // melds.
        table.get().isBottomTurn = false;
        assertEquals("S4 H4 D4 (set), | C2 X15", melds(DEALERS_GAMEBIT, JokersType.DOUBLE, hand));
        assertEquals("S8 H8 D8 X15 (set), | C2", melds(DEALERS_GAMEBIT, JokersType.DOUBLE, "S8 H8 D8 C2 X15"));
        assertEquals("S8 S9 S10 X15 (run), | C2", melds(DEALERS_GAMEBIT, JokersType.DOUBLE, "S8 S9 S10 C2 X15"));
        assertEquals("S5 S6 S7 (run), | C2 X15", melds(DEALERS_GAMEBIT, JokersType.DOUBLE, "S5 S6 S7 C2 X15"));
        table.get().isBottomTurn = true;
        assertEquals("S4 H4 D4 X15 (set), | C2", melds(DEALERS_GAMEBIT, JokersType.DOUBLE, hand));
        assertEquals("S5 S6 S7 X15 (run), | C2", melds(DEALERS_GAMEBIT, JokersType.DOUBLE, "S5 S6 S7 C2 X15"));
    }

    @Test
    public void cardsReadTheServersTextSortBySuitThenRankAndScore() {
        List<Card> cards = new ArrayList<>();
        for (String text : "X15 C14 S2 H10 S14 C3 S13".split(" ")) {
            cards.add(new Card(table.get(), text));
        }
        Collections.sort(cards);
        // Sorting orders cards by suit (spades, hearts, clubs here), then by rank within the suit,
        // with the joker last; H10's suit number is 1, C14's rank is 14 and the joker's is 15.
        assertEquals("S2 S13 S14 H10 C3 C14 X15", text(cards));
        assertEquals(Arrays.asList(14, 1, 15), Arrays.asList(cards.get(5).getRank(), cards.get(3).getSuitInt(), cards.get(6).getRank()));
        int[] points = new int[cards.size()];
        for (int i = 0; i < points.length; i++) {
            points[i] = cards.get(i).getCardPoints();
        }
        // Ranks 2 to 10 score face value, the king scores 10, the ace 15 and the joker 0.
        assertEquals("[2, 10, 15, 10, 3, 15, 0]", Arrays.toString(points));
        assertTrue(Card.jokerRank > Card.AceRank && Card.AceRank > Card.Rank_K);
    }
}
