/*
 * Finds card melds in a hand: sets of three or more cards of one rank, and runs of three or more
 * cards of one suit in rank order. The game type and joker mode in GameConfig choose between a
 * joker-free search, a Gamblit search and a wildcard search. GetMelds collects sets first and then
 * runs through GetSame and GetRun. It then scores every meld that holds a joker, highest first,
 * and gives each one distinct jokers from the hand. The searches sort the list they are given, and
 * the set searches read the picked card from the Playing singleton. GetMelds also removes the
 * cards of the melds it returns from the caller's list.
 */
package utils;

import com.prilalia.bangbang.game.Playing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A meld is a card list plus a type code. The meld search sets the code to 1 for a set of one rank
 * and to 2 for a run; it stays 0 until set.
 */
public class ItemMeld {
    /**
     * The list handed in through setCards is held as is, so edits made through getCards, such as
     * joker replacement, change the meld itself.
     */
    protected ArrayList<Card> cards = new ArrayList<>(); //list of cards
    int typeOfCards = 0;   //same or run


    /**
     * Public entry point. It returns the melds found and removes their cards from the given list
     * as a side effect.
     */
    public static ArrayList<ItemMeld> GetMelds(ArrayList<Card> cards) {
        return GetMeldsUserJokerAsHigh(cards);
    }

    /**
     * Returns one flat list of set cards followed by run cards, and empties the matched cards out
     * of the given list. Each search also re-sorts the remaining cards.
     */
    static ArrayList<Card> GetMeldsCards(ArrayList<Card> cards) {
        ArrayList<Card> resultCards = new ArrayList<>();

        ArrayList<Card> resultD;
        while ((resultD = GetSame(cards)) != null) {
            // Removing the returned group is what lets the loop end. Each search looks again at
            // what is left, so without the removal it would return the same group forever.
            cards.removeAll(resultD);
            resultCards.addAll(resultD);
        }
        while ((resultD = GetRun(cards)) != null) {
            cards.removeAll(resultD);
            resultCards.addAll(resultD);
        }

        return resultCards;
    }

    /**
     * Finds the first group of three or more equal-rank cards after sorting by rank, highest
     * first. No card is treated as a wildcard. Returns null if no group reaches three.
     */
    private static ArrayList<Card> GetSameCards_WithoutJoker(ArrayList<Card> cards) {
        // Orders cards by descending rank so that equal ranks sit next to each other. A null on
        // either side compares as equal.
        Collections.sort(cards, new Comparator<Card>() {
            @Override
            public int compare(Card o1, Card o2) {
                if (o1 != null && o2 != null) {
                    if (o1.getRank() > o2.getRank()) {
                        return -1;
                    } else if (o1.getRank() < o2.getRank()) {
                        return 1;
                    }
                }
                return 0;
            }
        });
        ArrayList<Card> resultCards = new ArrayList<>();
        int sameCount = 0;
        int n_rank = -1;
        for (int i = 0; i < cards.size(); i++) {
            Card c = cards.get(i);

            // Skips the card held in Playing as the picked card, unless its tag is 1, so it never
            // becomes part of a set. A skipped card neither ends nor resets the current group.
            if ((Playing.getInstance().PickedCard != null && c.compareTo(Playing.getInstance().PickedCard) == 0) && Playing.getInstance().PickedCardTag != 1)
                continue;

            if (n_rank == -1) { // first time
                n_rank = c.getRank();
                sameCount++;
                resultCards.add(c);
            } else if (c.getRank() == n_rank) {
                sameCount++;
                resultCards.add(c);
            } else {
                // A rank change closes the current group. With three or more cards it is returned
                // (a four of a kind keeps all four); otherwise the scan restarts from the card
                // that broke the group.
                if (sameCount >= 3) {
                    return resultCards;
                } else {
                    n_rank = c.getRank();
                    resultCards.clear();
                    resultCards.add(c);
                    sameCount = 1;
                }
            }
        }
        // Handles a group still open when the list runs out, such as 9,9,9 as the last three
        // cards.
        if (sameCount >= 3)
            return resultCards;
        else
            return null;
    }

    /**
     * Set search for the Gamblit double-joker mode. The set itself is built without jokers, and
     * one joker may then be attached to it.
     */
    private static ArrayList<Card> GetSameCards_Gamblit(ArrayList<Card> cards) {
        // The joker is found before sorting and kept by reference, because the sort moves it.
        Card jokerCard = null;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getRank() == Card.jokerRank) {
                jokerCard = cards.get(i);
                break;
            }
        }

        Collections.sort(cards, new Comparator<Card>() {
            @Override
            public int compare(Card o1, Card o2) {
                if (o1 != null && o2 != null) {
                    if (o1.getRank() > o2.getRank()) {
                        return -1;
                    } else if (o1.getRank() < o2.getRank()) {
                        return 1;
                    }
                }
                return 0;
            }
        });
        ArrayList<Card> resultCards = new ArrayList<>();
        int sameCount = 0;
        int tRank = -1;
        for (int i = 0; i < cards.size(); i++) {
            Card c = cards.get(i);

            if ((Playing.getInstance().PickedCard != null && c.compareTo(Playing.getInstance().PickedCard) == 0) && Playing.getInstance().PickedCardTag != 1)
                continue;

            if (tRank == -1) { // first time
                tRank = c.getRank();
                sameCount++;
                resultCards.add(c);
            } else if (c.getRank() == tRank) {
                sameCount++;
                resultCards.add(c);
            } else {
                if (sameCount >= 3) {
                    // The first joker is added to a closed set of rank 7 or more, or to any set
                    // when it is the bottom player's turn. For example, 8,8,8 gets the joker,
                    // while 5,5,5 gets it only on the bottom turn.
                    if ((tRank >= 7 || Playing.getInstance().isBottomTurn) && jokerCard != null && !resultCards.contains(jokerCard))
                        resultCards.add(jokerCard);
                    return resultCards;
                } else {
                    tRank = c.getRank();
                    resultCards.clear();
                    resultCards.add(c);
                    sameCount = 1;
                }
            }
        }
        if (sameCount >= 3) {
            // For a set that ends at the end of the list, only the rank test decides whether the
            // joker is added.
            if (tRank >= 7 && jokerCard != null && !resultCards.contains(jokerCard))
                resultCards.add(jokerCard);
            return resultCards;
        } else
            return null;
    }

    /**
     * Wildcard set search. Each joker in the list lets a pair, or a group of three, be completed
     * by the card that ends up last after the rotation below.
     */
    private static ArrayList<Card> GetSameCards(ArrayList<Card> cards) {
        //if joker is in cards
        int jokerCount = GetTotalJokers(cards);


        Collections.sort(cards, new Comparator<Card>() {
            @Override
            public int compare(Card o1, Card o2) {
                if (o1 != null && o2 != null) {
                    if (o1.getRank() > o2.getRank()) {
                        return -1;
                    } else if (o1.getRank() < o2.getRank()) {
                        return 1;
                    }
                }
                return 0;
            }
        });
        // rotate the first card to the end once per joker
        for (int j = 0; j < jokerCount; j++) {
            // Each full pass of adjacent swaps moves index 0 to the end. For example, with one
            // joker, [a,b,c,d] becomes [b,c,d,a]; with two jokers it becomes [c,d,a,b]. The last
            // card is then the one first sorted at index jokerCount-1.
            for (int i = 0; i < cards.size() - 1; i++) {
                Collections.swap(cards, i, i + 1);
            }
        }
        ArrayList<Card> resultCards = new ArrayList<>();
        int sameCount = 0;
        int tRank = -1;
        for (int i = 0; i < cards.size(); i++) {
            Card c = cards.get(i);
            if ((Playing.getInstance().PickedCard != null && c.compareTo(Playing.getInstance().PickedCard) == 0) && Playing.getInstance().PickedCardTag != 1)
                continue;
            if (tRank == -1) { // first time
                tRank = c.getRank();
                sameCount++;
                resultCards.add(c);
            } else if (c.getRank() == tRank) {
                sameCount++;
                resultCards.add(c);
            } else {
                // When jokers exist, a pair or a triple that closes gets the last card appended
                // and is returned. A group of four falls through to the plain three-or-more branch
                // and gets nothing extra.
                if (jokerCount > 0 && sameCount >= 2 && sameCount <= 3) {
                    resultCards.add(cards.get(cards.size() - 1));
                    return resultCards;
                } else if (sameCount >= 3) {
                    return resultCards;
                } else {
                    tRank = c.getRank();
                    resultCards.clear();
                    resultCards.add(c);
                    sameCount = 1;
                }
            }
        }
        if (sameCount >= 3)
            return resultCards;
        else
            return null;
    }

    /**
     * Counts cards whose rank equals Card.jokerRank. The wildcard searches use the count as their
     * joker budget.
     */
    private static int GetTotalJokers(ArrayList<Card> cards) {
        int jokerCount = 0;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getRank() == Card.jokerRank)
                jokerCount++;
        }
        return jokerCount;
    }

    /** Puts a distinct joker from jokers in each joker place of meldCards, while jokers last. */
    private static void handOutJokers(ArrayList<Card> meldCards, ArrayList<Card> jokers) {
        // Each filled slot takes the list's first joker and removes it from the list. The list is
        // shared across all melds in GetMeldsUserJokerAsHigh, so no joker is given to two melds,
        // and slots past the end of the list keep their current card.
        for (int j = 0; j < meldCards.size() && jokers.size() > 0; j++) {
            if (meldCards.get(j).getRank() == Card.jokerRank)
                meldCards.set(j, jokers.remove(0));
        }
    }

    /**
     * Wildcard run search on the list in Card's natural order. A run grows while the next card has
     * the same suit and the next rank. When a run breaks, the code tries to rescue it with a
     * same-suit ace before a 2, a joker filler, or a joker in a gap before starting over.
     */
    public static ArrayList<Card> GetRunCards(ArrayList<Card> cards) {

        //if joker is in cards
        int jokerCount = GetTotalJokers(cards);
        // The joker budget for the current attempt. It is reset to the full count whenever the run
        // restarts, and jokers counts the fillers already taken.
        int noAvailableJoker = jokerCount;
        Collections.sort(cards);

        ArrayList<Card> resultCards = new ArrayList<>();
        int sameCount = 0;
        String sameSign = "";
        int n_rank = -1;
        int jokers = 0;
        for (int i = 0; i < cards.size(); i++) {
            Card c = cards.get(i);

            if (n_rank == -1) { // first time
                n_rank = c.getRank();
                sameCount++;
                sameSign = c.getSuit();
                resultCards.add(c);
            } else if (c.getSuit().contentEquals(sameSign) && c.getRank() == n_rank + 1) {
                n_rank = c.getRank();
                sameCount++;
                resultCards.add(c);
            } else {
                if (sameCount >= 3) {
                    // A run of three or more that starts at 2 gets a same-suit ace, not already in
                    // it, put in front. For example, 2,3,4 becomes A,2,3,4.
                    if (resultCards.size() > 0 && resultCards.get(0).getRank() == Card.Rank_2) {
                        for (int y = 0; y < cards.size(); y++) {
                            if (cards.get(y).getRank() == Card.AceRank && cards.get(y).getSuit().contentEquals(resultCards.get(0).getSuit())) {
                                if (!resultCards.contains(cards.get(y))) {
                                    resultCards.add(0, cards.get(y));
                                    return resultCards;
                                }

                            }
                        }
                    }
                    return resultCards;
                } else {
                    // A two-card run starting at 2 becomes A,2,3 if a same-suit ace is free, and
                    // is returned at once.
                    if (sameCount >= 2 && resultCards.size() > 0 && resultCards.get(0).getRank() == Card.Rank_2) {

                        for (int y = 0; y < cards.size(); y++) {
                            if (cards.get(y).getRank() == Card.AceRank && cards.get(y).getSuit().contentEquals(resultCards.get(0).getSuit())) {
                                if (!resultCards.contains(cards.get(y))) {
                                    resultCards.add(0, cards.get(y));
                                    return resultCards;
                                }
                            }
                        }


                    }

                    // A run starting at rank 3, even a single card, becomes ace, joker, 3 when a
                    // same-suit ace and any joker are present. Both are put in front in that
                    // order.
                    if (resultCards.size() > 0 && resultCards.get(0).getRank() == 3 && noAvailableJoker > 0) {

                        for (int y = 0; y < cards.size(); y++) {
                            if (cards.get(y).getRank() == Card.AceRank && cards.get(y).getSuit().contentEquals(resultCards.get(0).getSuit())) {
                                if (!resultCards.contains(cards.get(y))) {

                                    for (int k = 0; k < cards.size(); k++) {
                                        if (cards.get(k).getRank() == Card.jokerRank) {
                                            resultCards.add(0, cards.get(k));
                                            resultCards.add(0, cards.get(y));
                                            return resultCards;
                                        }
                                    }
                                }

                            }
                        }


                    }
                    // A run starting at 2 with a same-suit ace and a joker is returned as the ace,
                    // the run, and then the joker. For example, a lone 2 gives A,2,joker.
                    if (resultCards.size() > 0 && resultCards.get(0).getRank() == Card.Rank_2 && noAvailableJoker > 0) {

                        for (int y = 0; y < cards.size(); y++) {
                            if (cards.get(y).getRank() == Card.AceRank && cards.get(y).getSuit().contentEquals(resultCards.get(0).getSuit())) {
                                if (!resultCards.contains(cards.get(y))) {

                                    for (int k = 0; k < cards.size(); k++) {
                                        if (cards.get(k).getRank() == Card.jokerRank) {
                                            resultCards.add(0, cards.get(y));
                                            resultCards.add(cards.get(k));
                                            return resultCards;
                                        }
                                    }
                                }

                            }
                        }


                    }
                    // When a run of two or more starts at K and the breaking card is itself a
                    // joker, that joker is put in front of the run.
                    if (sameCount >= 2 && resultCards.size() > 0 && resultCards.get(0).getRank() == Card.Rank_K && cards.get(i).getRank() == Card.jokerRank) {
                        resultCards.add(0, cards.get(i));
                        return resultCards;
                    }
                    if (noAvailableJoker > 0) {
                        // A same-suit card exactly one rank past the gap is joined with a filler
                        // between. For example, 5,6 followed by 8 gives 5,6,filler,8 with a count
                        // of 4, and the scan goes on. The i+1 test means the last card of the list
                        // is never joined this way.
                        if ((i + 1) < cards.size() && cards.get(i).getRank() == n_rank + 2 && cards.get(i).getSuitInt() == (resultCards.get(0).getSuitInt())) {
                            jokers++;
                            noAvailableJoker--;
                            // The filler is the card jokers places from the end of the sorted
                            // list. The first filler is the last card, the second is the one
                            // before it, and so on.
                            resultCards.add(cards.get(cards.size() - jokers));
                            resultCards.add(cards.get(i));

                            n_rank = cards.get(i).getRank();
                            sameCount += 2;
                            continue;
                        } else if (cards.get(i).getRank() == Card.AceRank && n_rank == 3 && cards.get(i).getSuit().equals(sameSign)) {
                            jokers++;
                            noAvailableJoker--;
                            resultCards.add(cards.get(cards.size() - jokers));
                            resultCards.add(cards.get(i));
                            n_rank = cards.get(i).getRank();
                            sameCount += 2;
                            if (sameCount >= 3)
                                return resultCards;
                        }

                    }
                    // A run of two or more with budget left is extended by one filler standing for
                    // the next rank. The count then reaches at least three, so this branch always
                    // returns.
                    if (noAvailableJoker > 0 && sameCount >= 2) {
                        n_rank++;
                        sameCount++;
                        jokers++;
                        noAvailableJoker--;
                        resultCards.add(cards.get(cards.size() - jokers));
                        if (sameCount >= 3) {
                            return resultCards;
                        }
                    } else {
                        // Otherwise the breaking card starts a new run, and both the filler
                        // position and the joker budget go back to their starting values.
                        n_rank = c.getRank();
                        sameSign = c.getSuit();

                        resultCards.clear();
                        resultCards.add(c);
                        jokers = 0;
                        noAvailableJoker = jokerCount;
                        sameCount = 1;
                    }
                }
            }
        }
        // Returns a run still open at the end of the list if it reached three. A run that ends at
        // the list's end gets no ace or joker rescue.
        if (sameCount >= 3)
            return resultCards;
        else
            return null;
    }

    /**
     * Joker-free run search. It joins same-suit neighbours of consecutive rank and only adds a
     * same-suit ace in front of runs that start at 2.
     */
    private static ArrayList<Card> GetRunCards_withoutJoker(ArrayList<Card> cards) {
        Collections.sort(cards);

        ArrayList<Card> resultCards = new ArrayList<>();
        int sameCount = 0;
        String sameSign = "";
        int n_rank = -1;
        for (int i = 0; i < cards.size(); i++) {
            Card c = cards.get(i);

            if (n_rank == -1) { // first time
                n_rank = c.getRank();
                sameCount++;
                sameSign = c.getSuit();
                resultCards.add(c);
            } else if (c.getSuit().contentEquals(sameSign) && c.getRank() == ++n_rank) {
                n_rank = c.getRank();
                sameCount++;
                resultCards.add(c);
            } else {
                // Checked before the length test, so a run of two or more starting at 2 closes as
                // A,2,3 or longer when a free same-suit ace exists. For example, 2,3,4 becomes
                // A,2,3,4.
                if (sameCount >= 2 && resultCards.size() > 0 && resultCards.get(0).getRank() == Card.Rank_2) {

                    for (int y = 0; y < cards.size(); y++) {
                        if (cards.get(y).getRank() == Card.AceRank && cards.get(y).getSuit().contentEquals(resultCards.get(0).getSuit())) {
                            if (!resultCards.contains(cards.get(y))) {
                                resultCards.add(0, cards.get(y));
                                return resultCards;
                            }
                        }
                    }


                }

                if (sameCount >= 3) {
                    return resultCards;
                } else {
                    n_rank = c.getRank();
                    sameSign = c.getSuit();

                    resultCards.clear();
                    resultCards.add(c);
                    sameCount = 1;
                }
            }
        }
        if (sameCount >= 3)
            return resultCards;
        else
            return null;
    }

    /**
     * Run search for the Gamblit double-joker mode. Runs are built without jokers; one joker may
     * be appended and a same-suit ace put in front of a run starting at 2.
     */
    private static ArrayList<Card> GetRunCards_Gamblit(ArrayList<Card> cards) {

        //if joker is in cards
        Card jokerCard = null;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getRank() == Card.jokerRank) {
                jokerCard = cards.get(i);
                break;
            }
        }

        Collections.sort(cards);

        ArrayList<Card> resultCards = new ArrayList<>();
        int sameCount = 0;
        String sameSign = "";
        int n_rank = -1;
        for (int i = 0; i < cards.size(); i++) {
            Card c = cards.get(i);

            if (n_rank == -1) { // first time
                n_rank = c.getRank();
                sameCount++;
                sameSign = c.getSuit();
                resultCards.add(c);
            } else if (c.getSuit().contentEquals(sameSign) && (c.getRank() == n_rank + 1)) {
                n_rank = c.getRank();
                sameCount++;
                resultCards.add(c);
            } else {

                if (sameCount >= 3) {
                    // The first joker is appended to a closed run of three or more whose top rank
                    // is 8 or more, or to any such run on the bottom player's turn, if the run
                    // does not already hold it.
                    if ((n_rank >= 8 || Playing.getInstance().isBottomTurn) && jokerCard != null && !resultCards.contains(jokerCard))
                        resultCards.add(jokerCard);

                    if (resultCards.size() > 0 && resultCards.get(0).getRank() == Card.Rank_2) {

                        for (int y = 0; y < cards.size(); y++) {
                            if (cards.get(y).getRank() == Card.AceRank && cards.get(y).getSuit().contentEquals(resultCards.get(0).getSuit())) {
                                if (!resultCards.contains(cards.get(y))) {
                                    resultCards.add(0, cards.get(y));
                                    return resultCards;
                                }
                            }
                        }


                    }

                    return resultCards;
                } else {
                    if (sameCount >= 2 && resultCards.size() > 0 && resultCards.get(0).getRank() == Card.Rank_2) {

                        for (int y = 0; y < cards.size(); y++) {
                            if (cards.get(y).getRank() == Card.AceRank && cards.get(y).getSuit().contentEquals(resultCards.get(0).getSuit())) {
                                if (!resultCards.contains(cards.get(y))) {
                                    resultCards.add(0, cards.get(y));
                                    return resultCards;
                                }
                            }
                        }


                    }

                    n_rank = c.getRank();
                    sameSign = c.getSuit();
                    resultCards.clear();
                    resultCards.add(c);
                    sameCount = 1;
                }
            }
        }

        if (sameCount >= 3) {
            // For a run that reaches the end of the list, only the top-rank test decides whether
            // the joker is added.
            if (n_rank >= 8 && jokerCard != null && !resultCards.contains(jokerCard))
                resultCards.add(jokerCard);


            return resultCards;
        } else {
            return null;
        }
    }

    /**
     * Picks the set search by game mode. Persian and split-joker Gamblit use the joker-free
     * search, double-joker Gamblit uses the Gamblit search, and wild-joker Gamblit and every other
     * case use the wildcard search.
     */
    public static ArrayList<Card> GetSame(ArrayList<Card> cards) {
        if (GameConfig.getInstance().getGameType() == GameType.PERSIAN)
            return GetSameCards_WithoutJoker(cards);
        else if (GameConfig.getInstance().getGameType() == GameType.DEALERS_GAMEBIT && GameConfig.getInstance().getJokerType() == GameType.JokersType.DOUBLE)
            return GetSameCards_Gamblit(cards);
        else if (GameConfig.getInstance().getGameType() == GameType.DEALERS_GAMEBIT && GameConfig.getInstance().getJokerType() == GameType.JokersType.SPLIT)
            return GetSameCards_WithoutJoker(cards);
        else if (GameConfig.getInstance().getGameType() == GameType.DEALERS_GAMEBIT && GameConfig.getInstance().getJokerType() == GameType.JokersType.WILD)
            return GetSameCards(cards);
        else {
            return GetSameCards(cards);
        }
    }

    /**
     * Picks the run search by the same rules as GetSame: joker-free, Gamblit, or wildcard.
     */
    public static ArrayList<Card> GetRun(ArrayList<Card> cards) {
        if (GameConfig.getInstance().getGameType() == GameType.PERSIAN)
            return GetRunCards_withoutJoker(cards);
        else if (GameConfig.getInstance().getGameType() == GameType.DEALERS_GAMEBIT && GameConfig.getInstance().getJokerType() == GameType.JokersType.DOUBLE)
            return GetRunCards_Gamblit(cards);
        else if (GameConfig.getInstance().getGameType() == GameType.DEALERS_GAMEBIT && GameConfig.getInstance().getJokerType() == GameType.JokersType.SPLIT)
            return GetRunCards_withoutJoker(cards);
        else if (GameConfig.getInstance().getGameType() == GameType.DEALERS_GAMEBIT && GameConfig.getInstance().getJokerType() == GameType.JokersType.WILD)
            return GetRunCards(cards);
        else {
            return GetRunCards(cards);
        }
    }

    /**
     * Joker is used as High card for meld
     */
    private static ArrayList<ItemMeld> GetMeldsUserJokerAsHigh(ArrayList<Card> cards) {
        // Works on a copy so that the sorting done by the searches does not reorder the caller's
        // list. The caller's list is changed only by the removal at the end.
        ArrayList<Card> tmpCards = new ArrayList<>(cards);

        ArrayList<ItemMeld> melds = new ArrayList<>();

        // jokers of the hand, handed out to the joker melds later
        ArrayList<Card> jokers = new ArrayList<>();
        // The pool of actual jokers in the hand. It is drained by handOutJokers so that each joker
        // meld kept at the end holds jokers no other meld holds.
        for (int i = 0; i < tmpCards.size(); i++) {
            if (tmpCards.get(i).getRank() == Card.jokerRank) {
                jokers.add(tmpCards.get(i));
            }
        }

        //collect Same Meld
        ArrayList<Card> result;
        while ((result = ItemMeld.GetSame(tmpCards)) != null) {
            for (int i = 0; i < result.size(); i++) {
                // Outside Persian mode, jokers in a result stay in the working list so later
                // searches can use them again. Which meld really gets a joker is settled
                // afterwards from the pool.
                if (result.get(i).getRank() == Card.jokerRank && GameConfig.getInstance().getGameType() != GameType.PERSIAN)
                    continue;
                tmpCards.remove(result.get(i));
            }
            ItemMeld m = new ItemMeld();
            m.setCards(result);
            m.setTypeOfCards(1);
            melds.add(m);

        }
        ///collect Run Meld
        while ((result = ItemMeld.GetRun(tmpCards)) != null) {
            // Same removal rule as for sets: non-joker cards leave the working list, and jokers
            // stay unless the game is Persian.
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i).getRank() == Card.jokerRank && GameConfig.getInstance().getGameType() != GameType.PERSIAN)
                    continue;
                tmpCards.remove(result.get(i));
            }
            ItemMeld m = new ItemMeld();
            m.setCards(result);
            m.setTypeOfCards(2);
            melds.add(m);
        }

        // move every meld that contains a joker into a separate list
        ArrayList<ItemMeld> meldsWithJoker = new ArrayList<>();
        boolean foundJoker = false;
        int foundIndex = -1;

        // Finds the first meld holding any card of joker rank. The flag stops the outer loop as
        // soon as one is found.
        for (int i = 0; i < melds.size(); i++) {
            for (int j = 0; j < melds.get(i).getCards().size(); j++) {
                if (melds.get(i).getCards().get(j).getRank() == Card.jokerRank) {
                    foundIndex = i;
                    foundJoker = true;
                    break;
                }
            }
            if (foundJoker) {
                break;
            }
        }
        // Moves the joker melds out one at a time, searching again after each removal. This keeps
        // both lists in their original relative order.
        while (foundIndex != -1) {
            meldsWithJoker.add(melds.remove(foundIndex));
            foundIndex = -1;
            foundJoker = false;

            for (int i = 0; i < melds.size(); i++) {
                for (int j = 0; j < melds.get(i).getCards().size(); j++) {
                    if (melds.get(i).getCards().get(j).getRank() == Card.jokerRank) {
                        foundIndex = i;
                        foundJoker = true;
                        break;
                    }
                }
                if (foundJoker) {
                    break;
                }
            }
        }


        // joker melds ordered by points, highest first
        ArrayList<MeldAndPoints> meldAndPoints = new ArrayList<>();
        for (int i = 0; i < meldsWithJoker.size(); i++) {
            meldAndPoints.add(new MeldAndPoints(meldsWithJoker.get(i), GetMeldPoints(meldsWithJoker.get(i))));
        }
        // Sorts by MeldAndPoints order, so the highest-scoring joker melds get jokers first.
        Collections.sort(meldAndPoints);


        // hand out the available jokers to those melds
        for (int i = 0; i < meldAndPoints.size(); i++) {
            // count the jokers of this meld
            int jokerCount = 0;
            // Counts this meld's joker places. They may point at the same joker card as another
            // meld, since jokers were not removed during the search.
            for (int j = 0; j < meldAndPoints.get(i).getMeld().getCards().size(); j++) {
                if (meldAndPoints.get(i).getMeld().getCards().get(j).getRank() == Card.jokerRank) {
                    jokerCount++;
                }
            }
            // Once the pool is empty, this meld and every lower-scoring joker meld after it are
            // left out, so their cards stay in the caller's hand.
            if (jokers.size() <= 0) {
                //if Joker List is finished
                break;
            }
            // With enough jokers left, every joker place gets its own joker from the pool and the
            // meld is kept.
            if (jokers.size() >= jokerCount) {
                handOutJokers(meldAndPoints.get(i).getMeld().getCards(), jokers);
                melds.add(meldAndPoints.get(i).getMeld());
                continue;
            } else {
                // Without enough jokers, only melds longer than three are considered, and only by
                // stripping leading and trailing jokers so that at least three cards remain and the
                // list still holds a joker for each one left inside. A meld that fails this is
                // dropped.
                if (meldAndPoints.get(i).getMeld().getCards().size() > 3) {

                    // For example, J,5,6,7,J with one joker left has one leading and one trailing
                    // joker and no inner ones. The test gives 2-1-1=0, which is at most 1, and
                    // 5-2=3, which is at least 3, so both ends are stripped and 5,6,7 is kept.
                    int size = meldAndPoints.get(i).getMeld().getCards().size();
                    int countJokerFromLeft = 0;
                    for (int j = 0; j < size; j++) {
                        if (meldAndPoints.get(i).getMeld().getCards().get(j).getRank() == Card.jokerRank)
                            countJokerFromLeft++;
                        else
                            break;
                    }

                    int countJokerFromRight = 0;
                    for (int j = size - 1; j >= 0; j--) {
                        if (meldAndPoints.get(i).getMeld().getCards().get(j).getRank() == Card.jokerRank)
                            countJokerFromRight++;
                        else
                            break;
                    }
                    int countJokerBeforeRight = 0;
                    // Counts jokers just inside the right end, going leftward from the
                    // second-to-last card and stopping before index 0. The length test below
                    // subtracts these as well, although they are not stripped.
                    for (int j = size - 2; j > 0; j--) {
                        if (meldAndPoints.get(i).getMeld().getCards().get(j).getRank() == Card.jokerRank)
                            countJokerBeforeRight++;
                        else
                            break;
                    }
                    int jokerPosible = countJokerFromLeft + countJokerFromRight + countJokerBeforeRight;

                    // The jokers not stripped from the ends must fit in the pool, and the card
                    // count minus all the counted end jokers must leave at least three.
                    if ((jokerCount - countJokerFromLeft - countJokerFromRight <= jokers.size()) && size - jokerPosible >= 3) {

                        for (int j = 0; j < countJokerFromLeft; j++)
                            meldAndPoints.get(i).getMeld().getCards().remove(0);

                        for (int j = 0; j < countJokerFromRight; j++)
                            meldAndPoints.get(i).getMeld().getCards().remove(meldAndPoints.get(i).getMeld().getCards().size() - 1);

                        // The jokers left inside get distinct jokers from the list, as above.
                        handOutJokers(meldAndPoints.get(i).getMeld().getCards(), jokers);
                        melds.add(meldAndPoints.get(i).getMeld());
                    }
                }
            }
        }

        // Removes the cards of every kept meld from the caller's list, so the caller keeps only
        // the cards that are not melded.
        for (int i = 0; i < melds.size(); i++) {
            cards.removeAll(melds.get(i).getCards());
        }
        // Holds the joker-free melds in the order they were found, then the kept joker melds from
        // highest score to lowest.
        return melds;
    }


    /**
     * Scores a meld. In Gamblit double mode a meld holding a joker counts double
     * and the joker itself scores nothing.
     */
    private static int GetMeldPoints(ItemMeld meld) {
        // Sums card points times a multiplier. In Persian a set of exactly four doubles its
        // points; for example, four cards worth 10 each score 4 × 10 × 2 = 80. A Persian joker
        // counts 20 and other jokers count 15, each times the multiplier.
        ArrayList<Card> cards = meld.getCards();
        int typeOfCards = meld.typeOfCards;

        int score = 0;
        int mulOfPoint = 1;
        boolean haveJoker = false;
        if (GameConfig.getInstance().getGameType() == GameType.PERSIAN && typeOfCards == 1) {
            if (cards.size() == 4)
                mulOfPoint = 2;
        } else if (GameConfig.getInstance().getGameType() == GameType.DEALERS_GAMEBIT && GameConfig.getInstance().getJokerType() == GameType.JokersType.DOUBLE) {
            // Any joker doubles the whole meld in this mode. For example, three cards worth 5 each
            // plus a joker score 3 × 5 × 2 = 30, because the joker itself adds nothing.
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).getRank() == Card.jokerRank) {
                    mulOfPoint = 2;
                    haveJoker = true;
                }
            }
        }

        // Both branches score in the same way. The type code matters only for the Persian doubling
        // of four-card sets above.
        if (typeOfCards == 1) {
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).getRank() == Card.jokerRank) {

                    // The zero-point joker applies only when haveJoker is set, which happens only
                    // in double-joker Gamblit. Jokers in other Gamblit modes score 15.
                    if (GameConfig.getInstance().getGameType() == GameType.DEALERS_GAMEBIT && haveJoker) {
                        continue;
                    }

                    if (GameConfig.getInstance().getGameType() == GameType.PERSIAN)
                        score += 20 * mulOfPoint;
                    else
                        score += 15 * mulOfPoint/*jokerPoint*/;
                } else
                    score += cards.get(i).getCardPoints() * mulOfPoint/*cardPoint*/;
            }
        } else {
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).getRank() == Card.jokerRank) {
                    if (GameConfig.getInstance().getGameType() == GameType.DEALERS_GAMEBIT && haveJoker) {
                        continue;
                    }
                    if (GameConfig.getInstance().getGameType() == GameType.PERSIAN)
                        score += 20 * mulOfPoint;
                    else
                        score += 15 * mulOfPoint/*jokerPoint*/;
                } else
                    score += cards.get(i).getCardPoints() * mulOfPoint/*cardPoint*/;
            }
        }
        return score;
    }

    boolean BlockedMeld = false;

    public void setIsBlockedMeld(boolean sw) {
        BlockedMeld = sw;
    }

    public boolean isBlockedMeld() {
        return BlockedMeld;
    }


    public ArrayList<Card> getCards() {
        return cards;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setCards(ArrayList<Card> cards) {
        this.cards = cards;
    }

    public int getTypeOfCards() {
        return typeOfCards;
    }

    public void setTypeOfCards(int typeOfCards) {
        this.typeOfCards = typeOfCards;
    }

    @Override
    public String toString() {
        return "ItemMeld{" +
                "cards=" + cards.toString() +
                ", typeOfCards=" + CardTypeToString(typeOfCards) +
                '}';
    }

    /**
     * Maps the type codes to labels for toString. The meld search here sets only 1 and 2, and any
     * code not listed prints as a single space.
     */
    private String CardTypeToString(int typeOfCard) {
        switch (typeOfCard) {
            case 0:
                return "DEFAULT";
            case 1:
                return "SAME";
            case 2:
                return "RUN";
            case 3:
                return "WITH_JOKER";
            case 4:
                return "Gamblit_SAME";
            case 5:
                return "Gamblit_RUN";
        }
        return " ";
    }

    /**
     * Pairs a meld with its score so that Collections.sort can order joker melds by points.
     */
    static class MeldAndPoints implements Comparable<MeldAndPoints> {
        ItemMeld meld;
        int Points;

        public MeldAndPoints(ItemMeld meld, int points) {
            this.meld = meld;
            Points = points;
        }

        public ItemMeld getMeld() {
            return meld;
        }

        public int getPoints() {
            return Points;
        }


        /**
         * Reverses the natural integer order, so sorting puts higher points first. Ties compare as
         * equal and keep their relative order under Collections.sort.
         */
        @Override
        public int compareTo(MeldAndPoints o) {
            if (this.getPoints() > o.getPoints()) {
                return -1;
            } else if (this.getPoints() < o.getPoints()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public String toString() {
            return "MeldAndPoints{" +
                    "meld=" + meld +
                    ", Points=" + Points +
                    '}';
        }
    }
}
