package com.prilalia.bangbang.game;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.Card;
import utils.GameConfig;
import utils.GameData;
import utils.GameEvents;
import utils.GamePreference;
import utils.GameSound;
import utils.GameType;
import utils.ItemMeld;
import utils.MainConnection;
import utils.TimeData;
import utils.UserTurn;

/**
 * The table screen: joins a table when it opens (JOIN_TABLE), shows the hand, the discard pile and
 * the dealer's joker card, runs the turn countdown on the server's turn events (USER_TURN), and on
 * the bottom player's turn lets cards be selected and shows the melds the hand holds.
 */
public class Playing extends BaseActivity {

    private static Playing instance;

    public int totalPlayer;
    public boolean isBottomTurn;
    public Card PickedCard;
    public int PickedCardTag;
    public boolean isCardIsTakenFromPiles;
    public boolean CompulsoryMakeMeldWithTouchedCard;
    public Card cardTakenFromDiscardedPileCard;
    public List<Card> discardedCardsList = new ArrayList<>();
    public Card JokerCardForDealer_GAMBLIT_GAME;
    public final CardRow mSelectedCards = new CardRow(new ArrayList<Card>(), R.id.frmSelectedCards, 40);
    public final CardRow mRearrangeBottom = new CardRow(new ArrayList<Card>(), R.id.frmBottomCards, 50);
    public final CardRow mRearrangeDiscardedCards = new CardRow(discardedCardsList, R.id.frmDiscardedCards, 12);
    /** The seats' hands: only the bottom player's (seat 0) is known, laid out by mRearrangeBottom. */
    public final List<CardRow> mUsers = Collections.singletonList(mRearrangeBottom);
    private UserTurn userTurn;

    public final Handler playingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                if (msg.what == GameEvents.JOIN_TABLE.geteCode()) {
                    joinTable(new JSONObject(msg.obj.toString()).getJSONObject("data"));
                } else if (msg.what == GameEvents.USER_TURN.geteCode()) {
                    startTurn(new JSONObject(msg.obj.toString()).getJSONObject("data").getInt("seat"), TimeData.USER_TURN_TIME);
                } else {
                    sendMessagetoBaseHandler(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    /** A hand card tapped on the bottom player's turn is selected. */
    final View.OnClickListener click_card = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isBottomTurn && mUsers.get(0).getUserCards().remove(v)) {
                select((Card) v);
            }
        }
    };

    /** The dealer's joker card, tapped at its place on the bottom player's turn, is selected. */
    public final View.OnClickListener click_joker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isBottomTurn && !mSelectedCards.getCardsImages().contains(v)) {
                select((Card) v);
            }
        }
    };

    public static Playing getInstance() {
        return instance;
    }

    /** Cards side by side, overlapping, in one place of the table. */
    public class CardRow {
        final List<Card> cards;
        final int placeId;
        final int step;

        CardRow(List<Card> cards, int placeId, int step) {
            this.cards = cards;
            this.placeId = placeId;
            this.step = step;
        }

        public List<Card> getCardsImages() {
            return cards;
        }

        public List<Card> getUserCards() {
            return cards;
        }

        /** Puts the cards in the row's place, step design units apart, all but moving (if given). */
        public void ReArrangeCards(Card moving) {
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i) != moving) {
                    put(placeId, cards.get(i), i * step);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing);
        instance = this;
        userTurn = new UserTurn(this);
        findViewById(R.id.btnUndoSuggestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameSound.getInstance(Playing.this).playSound(GameSound.buttonClick);
                v.setVisibility(View.GONE);
                findViewById(R.id.frmOfSuggestionCards).setVisibility(View.GONE);
            }
        });
        // The answer may come before onResume: it must already come here.
        MainConnection.setEventHandler(playingHandler);
        GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.JOIN_TABLE.toString(), new JSONObject());
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameData.getInstance().LOADER_ACTIVITY = this;
        MainConnection.setEventHandler(playingHandler);
    }

    @Override
    protected void onDestroy() {
        // seat -1 stops the countdown
        userTurn.startuserTurnAnim(-1);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void joinTable(JSONObject data) throws JSONException {
        totalPlayer = data.getInt("tp");
        GameConfig.getInstance().setTable(GameType.valueOf(data.getString("gt")), GameType.JokersType.valueOf(data.getString("jt")), totalPlayer);
        JSONArray cards = data.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            Card card = new Card(this, cards.getString(i));
            card.setOnClickListener(click_card);
            mUsers.get(0).getUserCards().add(card);
        }
        Collections.sort(mUsers.get(0).getUserCards());
        mRearrangeBottom.ReArrangeCards(null);
        JSONArray dc = data.getJSONArray("dc");
        for (int i = 0; i < dc.length(); i++) {
            discardedCardsList.add(new Card(this, dc.getString(i)));
        }
        mRearrangeDiscardedCards.ReArrangeCards(null);
        if (!data.getString("jc").isEmpty()) {
            JokerCardForDealer_GAMBLIT_GAME = new Card(this, data.getString("jc"));
            JokerCardForDealer_GAMBLIT_GAME.setOnClickListener(click_joker);
            animateToJoker(null, JokerCardForDealer_GAMBLIT_GAME, false, -1);
        }
        startTurn(data.getInt("seat"), data.getLong("tl"));
    }

    /**
     * Less time left than a new turn's countdown (USER_TURN_TIME less a second) is a turn under
     * way, joined again.
     */
    private void startTurn(int seat, long timeLeft) {
        isBottomTurn = seat == 0;
        if (timeLeft < TimeData.USER_TURN_TIME - 1000) {
            userTurn.startUserTurnWhenReJoin(seat, timeLeft);
        } else {
            userTurn.startuserTurnAnim(seat);
        }
        if (isBottomTurn) {
            showSuggestions();
        }
    }

    /** The melds of the hand, each a group of small cards; hidden when there are none. */
    private void showSuggestions() {
        LinearLayout suggestions = findViewById(R.id.frmOfSuggestionCards);
        suggestions.removeAllViews();
        ArrayList<ItemMeld> melds = ItemMeld.GetMelds(new ArrayList<>(mUsers.get(0).getUserCards()));
        for (ItemMeld meld : melds) {
            LinearLayout group = new LinearLayout(this);
            group.setPadding(0, 0, GamePreference.getScreenWidth(20), 0);
            for (Card card : meld.getCards()) {
                group.addView(new Card(this, card.toString()), GamePreference.getScreenWidth(35), GamePreference.getScreenHeight(50));
            }
            suggestions.addView(group);
        }
        suggestions.setVisibility(melds.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnUndoSuggestion).setVisibility(suggestions.getVisibility());
    }

    private void select(Card card) {
        card.setEnabled(false);
        mSelectedCards.getCardsImages().add(card);
        mRearrangeBottom.ReArrangeCards(null);
        ReArrangeCenterCards();
        showSelected(true);
    }

    /** Moves the card into the place with that id, x design units from its left, in front. */
    private void put(int placeId, Card card, int x) {
        ViewGroup place = findViewById(placeId);
        if (card.getParent() != place) {
            if (card.getParent() != null) {
                ((ViewGroup) card.getParent()).removeView(card);
            }
            place.addView(card);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GamePreference.getScreenWidth(70), GamePreference.getScreenHeight(100));
        params.leftMargin = GamePreference.getScreenWidth(x);
        card.setLayoutParams(params);
        card.bringToFront();
    }

    /**
     * Puts the dealer's joker card at its place, to be tapped again. The table shows no moves, so
     * from (the view it leaves), animate and index (its place there) are not used.
     */
    public void animateToJoker(View from, Card card, boolean animate, int index) {
        card.setEnabled(true);
        put(R.id.frmJoker, card, 0);
    }

    public void ReArrangeCenterCards() {
        mSelectedCards.ReArrangeCards(null);
    }

    public void showSelected(boolean show) {
        findViewById(R.id.frmSelectedCards).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateCoins(long coins) {
    }

    @Override
    public void updateDiamonds(long diamonds) {
    }
}
