package com.prilalia.bangbang.game;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import utils.Card;

/**
 * The table screen. (Being completed: compile form only.)
 */
public class Playing extends BaseActivity {

    private static Playing instance;

    public Handler playingHandler;
    public int totalPlayer;
    public boolean isBottomTurn;
    public Card PickedCard;
    public int PickedCardTag;
    public boolean isCardIsTakenFromPiles;
    public boolean CompulsoryMakeMeldWithTouchedCard;
    public Card cardTakenFromDiscardedPileCard;
    public List<Card> discardedCardsList = new ArrayList<>();
    public Card JokerCardForDealer_GAMBLIT_GAME;
    public View.OnClickListener click_joker;
    public final CardRow mSelectedCards = new CardRow();
    public final List<CardRow> mUsers = new ArrayList<>();
    public final CardRow mRearrangeBottom = new CardRow();
    public final CardRow mRearrangeDiscardedCards = new CardRow();

    public static Playing getInstance() {
        return instance;
    }

    /** A row of cards on the table. */
    public class CardRow {
        final List<Card> cards = new ArrayList<>();

        public List<Card> getCardsImages() {
            return cards;
        }

        public List<Card> getUserCards() {
            return cards;
        }

        public void ReArrangeCards(Card moving) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    public void animateToJoker(View from, Card card, boolean animate, int index) {
    }

    public void ReArrangeCenterCards() {
    }

    public void showSelected(boolean show) {
    }

    @Override
    public void updateCoins(long coins) {
    }

    @Override
    public void updateDiamonds(long diamonds) {
    }
}
