package utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A playing card shown as its rank and suit in text, the suits told apart by colour. Its text is
 * the server's: the suit letter (S, H, D, C, or X for a joker) then the rank, 2 to 14 (the ace
 * plays high) or 15 for a joker, e.g. "H14" or "X15".
 */
public class Card extends TextView implements Comparable<Card> {

    public static final int Rank_2 = 2;
    public static final int Rank_K = 13;
    public static final int AceRank = 14;
    public static final int jokerRank = 15;

    private static final String SUITS = "SHDCX";
    private static final String[] SYMBOLS = {"\u2660", "\u2665", "\u2666", "\u2663", "\u2605"};
    private static final int[] COLOURS = {Color.BLACK, Color.RED, Color.rgb(25, 118, 210), Color.rgb(46, 125, 50), Color.rgb(142, 36, 170)};

    private final String suit;
    private final int rank;

    public Card(Context context, String text) {
        super(context);
        suit = text.substring(0, 1);
        rank = Integer.parseInt(text.substring(1));
        if (SUITS.indexOf(suit) < 0 || (rank != jokerRank && (rank < Rank_2 || rank > AceRank))) {
            throw new IllegalArgumentException("not a card: " + text);
        }
        setText(rank == jokerRank ? "JOKER\n" + SYMBOLS[4] : rankName() + "\n" + SYMBOLS[getSuitInt()]);
        setTextColor(COLOURS[getSuitInt()]);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    private String rankName() {
        switch (rank) {
            case 11:
                return "J";
            case 12:
                return "Q";
            case Rank_K:
                return "K";
            case AceRank:
                return "A";
            default:
                return String.valueOf(rank);
        }
    }

    public int getRank() {
        return rank;
    }

    public String getSuit() {
        return suit;
    }

    /** 0 spades, 1 hearts, 2 diamonds, 3 clubs, 4 jokers. */
    public int getSuitInt() {
        return SUITS.indexOf(suit);
    }

    /** An ace counts 15, a picture card 10, any other card its rank; a joker counts nothing. */
    public int getCardPoints() {
        if (rank == jokerRank) {
            return 0;
        }
        if (rank == AceRank) {
            return 15;
        }
        return Math.min(rank, 10);
    }

    /** Each suit together by ascending rank, jokers last. */
    @Override
    public int compareTo(Card other) {
        if (getSuitInt() != other.getSuitInt()) {
            return getSuitInt() - other.getSuitInt();
        }
        return rank - other.rank;
    }

    @Override
    public String toString() {
        return suit + rank;
    }
}
