/*
 * Robolectric tests of the Playing table against the stub server, which each test sets up through
 * key=value options for the seat count, game type, joker type and user turn time (UTT). play taps
 * PLAY on HomeScreen, builds Playing from the intent that was started, records its controller in
 * tables and waits for a 13-card deal; leaveTables destroys any table still alive after each test.
 * answer reads the server's replies from the RESPONSE log, pies lists which turn pies are visible,
 * and sorted compares card lists regardless of order. Time on the table moves with the main
 * looper's idleFor, and real sleeps are used only where server time has to pass.
 */
package com.prilalia.bangbang.game;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import utils.Card;
import utils.GameConfig;
import utils.GameType;
import utils.ItemMeld;
import utils.ProgressPieView;
import utils.TimeData;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The table opened from HomeScreen, its turn countdown and the bottom player's turn. */
public class PlayingTest extends AppTest {

    /**
     * The turn pies checked, in the order pies() reports them, so a one-element list names the
     * single seat whose turn is shown.
     */
    static final int[] PIES = {R.id.ppvTurnBottom, R.id.ppvTurnLeft, R.id.ppvTurnTop, R.id.ppvTurnRight,
            R.id.ppvTurnTopLeft2, R.id.ppvTurnTopLeft3, R.id.ppvTurnTopRight3};
    /**
     * Controllers of the tables opened by play, kept so leaveTables can tear down whichever ones a
     * test left running.
     */
    final List<ActivityController<Playing>> tables = new ArrayList<>();

    @After
    public void leaveTables() {
        for (ActivityController<Playing> table : tables) {
            // Some tests destroy a table themselves, so only tables not yet destroyed are taken
            // down.
            if (!table.get().isDestroyed()) {
                table.pause().stop().destroy();
            }
        }
    }

    @Test
    public void playJoinsATableAndLaysOutItsCards() throws Exception {
        startServer("TABLE_PLAYERS=3", "GAME_TYPE=DEALERS_GAMEBIT", "JOKER_TYPE=WILD");
        Playing playing = play(loginAsGuest());
        JSONObject table = answer("JOIN_TABLE");
        // The server options must reach GameConfig as the matching game type, joker type and
        // player count.
        assertEquals(Arrays.asList(GameType.DEALERS_GAMEBIT, GameType.JokersType.WILD, 3),
                Arrays.asList(GameConfig.getInstance().getGameType(), GameConfig.getInstance().getJokerType(), GameConfig.getInstance().getTotalPlayers()));
        assertEquals(3, playing.totalPlayer);
        List<Card> hand = playing.mUsers.get(0).getUserCards();
        JSONArray dealt = new JSONArray();
        // Starting below any margin, each card's left margin must be strictly larger than the one
        // before, so the hand is laid left to right in list order.
        int left = -1;
        for (Card card : hand) {
            dealt.put(card.toString());
            assertSame(playing.findViewById(R.id.frmBottomCards), card.getParent());
            assertTrue(((FrameLayout.LayoutParams) card.getLayoutParams()).leftMargin > left);
            left = ((FrameLayout.LayoutParams) card.getLayoutParams()).leftMargin;
        }
        // The laid-out hand may be in another order than the server's list, so both are sorted
        // before comparing.
        assertEquals(sorted(table.getJSONArray("cards")), sorted(dealt));
        JSONArray pile = new JSONArray();
        for (Card card : playing.discardedCardsList) {
            pile.put(card.toString());
        }
        // The discard pile, unlike the hand, must keep the server's order exactly.
        assertEquals(table.getJSONArray("dc").toString(), pile.toString());
        assertSame(playing.findViewById(R.id.frmDiscardedCards), playing.discardedCardsList.get(0).getParent());
        Card joker = playing.JokerCardForDealer_GAMBLIT_GAME;
        assertEquals(table.getString("jc"), joker.toString());
        assertSame(playing.findViewById(R.id.frmJoker), joker.getParent());
        assertSame(playing.click_joker, shadowOf(joker).getOnClickListener());
        // the first turn is the user's, just begun
        assertEquals(0, table.getInt("seat"));
        assertEquals(Collections.singletonList(R.id.ppvTurnBottom), pies(playing));
        // At 99 % or more, the user's pie shows a countdown that has only just started.
        assertTrue(((ProgressPieView) playing.findViewById(R.id.ppvTurnBottom)).getProgress() >= 99);
    }

    @Test
    public void turnEventsMoveThePieAndJoiningAgainResumesTheTurn() throws Exception {
        startServer("TABLE_PLAYERS=2", "UTT=4000");
        HomeScreen home = loginAsGuest();
        Playing first = play(home);
        // With two seats, the second seat's turn is shown on the top-left pie meant for two-player
        // tables.
        waitFor("the second seat's turn", () -> first.findViewById(R.id.ppvTurnTopLeft2).getVisibility() == View.VISIBLE);
        assertEquals(Collections.singletonList(R.id.ppvTurnTopLeft2), pies(first));
        ProgressPieView pie = first.findViewById(R.id.ppvTurnTopLeft2);
        // half of the countdown (the turn less a second) drains the pie half way from green to red
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        int half = pie.getProgress();
        assertEquals(50, half, 1);
        // At progress 50 the colour is argb(150, 128, 127, 0): green is progress*255/100 with
        // integer division (127), and red is 255 less that.
        assertEquals(Color.argb(150, 255 - half * 255 / 100, half * 255 / 100, 0), pie.getProgressColor());
        // not the user's turn: a tap selects nothing
        first.mUsers.get(0).getUserCards().get(0).performClick();
        assertTrue(first.mSelectedCards.getCardsImages().isEmpty());

        // Destroying the table must clear the Playing instance and hide every pie; the sleep lets
        // server time pass, so the rejoin finds part of the turn gone.
        tables.get(0).pause().stop().destroy();
        assertNull(Playing.getInstance());
        assertTrue(pies(first).isEmpty());
        Thread.sleep(1200);
        Playing again = play(home);
        // Rejoining brings back the same hand, compared through the cards' text.
        assertEquals(first.mUsers.get(0).getUserCards().toString(), again.mUsers.get(0).getUserCards().toString());
        assertEquals(Collections.singletonList(R.id.ppvTurnTopLeft2), pies(again));
        // the time left, not a new turn's: the pie starts part drained (less a frame or two of the test's clock)
        long left = answer("JOIN_TABLE").getLong("tl");
        // tl is the time left in milliseconds, so after the sleep it is under 3000.
        assertTrue(left < 3000);
        // Progress is tl as a share of the 4000 ms turn, for example tl 2500 gives 62.5, with 3
        // points allowed either way.
        assertEquals(left * 100 / 4000.0, ((ProgressPieView) again.findViewById(R.id.ppvTurnTopLeft2)).getProgress(), 3);
    }

    @Test
    public void onTheUsersTurnTappedCardsAreSelectedAndTheHandsMeldsShown() throws Exception {
        startServer("GAME_TYPE=DEALERS_GAMEBIT", "JOKER_TYPE=WILD");
        Playing playing = play(loginAsGuest());
        // The first turn is the user's here, so taps select cards.
        assertTrue(playing.isBottomTurn);
        List<Card> hand = playing.mUsers.get(0).getUserCards();
        List<String> melds = new ArrayList<>();
        // The suggestions shown must be ItemMeld.GetMelds over a copy of the hand, in the same
        // order, with each group compared by its card views' text.
        for (ItemMeld meld : ItemMeld.GetMelds(new ArrayList<>(hand))) {
            melds.add(meld.getCards().toString());
        }
        ViewGroup suggestions = playing.findViewById(R.id.frmOfSuggestionCards);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            List<View> cards = new ArrayList<>();
            for (int j = 0; j < ((ViewGroup) suggestions.getChildAt(i)).getChildCount(); j++) {
                cards.add(((ViewGroup) suggestions.getChildAt(i)).getChildAt(j));
            }
            shown.add(cards.toString());
        }
        assertEquals(melds, shown);
        View undo = playing.findViewById(R.id.btnUndoSuggestion);
        // Suggestions and their undo button show together, and only when there is at least one
        // meld; undo hides both.
        assertEquals(melds.isEmpty() ? View.GONE : View.VISIBLE, suggestions.getVisibility());
        assertEquals(suggestions.getVisibility(), undo.getVisibility());
        undo.performClick();
        assertEquals(Arrays.asList(View.GONE, View.GONE), Arrays.asList(suggestions.getVisibility(), undo.getVisibility()));

        Card card = hand.get(3);
        Card joker = playing.JokerCardForDealer_GAMBLIT_GAME;
        card.performClick();
        joker.performClick();
        assertEquals(Arrays.asList(card, joker), playing.mSelectedCards.getCardsImages());
        // Selecting moves the card out of the hand into the selection frame, so 13 becomes 12; the
        // joker joins the selection but was never in the hand.
        assertEquals(12, hand.size());
        View selection = playing.findViewById(R.id.frmSelectedCards);
        assertEquals(View.VISIBLE, selection.getVisibility());
        assertSame(selection, card.getParent());
        assertSame(selection, joker.getParent());
    }

    @Test
    public void whenTheUsersTimeRunsOutTheSelectionGoesBack() throws Exception {
        startServer("GAME_TYPE=DEALERS_GAMEBIT", "JOKER_TYPE=DOUBLE");
        Playing playing = play(loginAsGuest());
        List<Card> hand = playing.mUsers.get(0).getUserCards();
        Card card = hand.get(0);
        Card joker = playing.JokerCardForDealer_GAMBLIT_GAME;
        card.performClick();
        joker.performClick();
        assertEquals(2, playing.mSelectedCards.getCardsImages().size());
        // Idling for the countdown (the turn time less a second) ends the user's turn. The
        // selected card is then back in the hand (13 again) and enabled, and the joker is back in
        // its frame with its click listener.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(TimeData.USER_TURN_TIME - 1000));
        assertFalse(playing.isBottomTurn);
        assertTrue(playing.mSelectedCards.getCardsImages().isEmpty());
        assertEquals(13, hand.size());
        assertTrue(hand.contains(card) && card.isEnabled());
        assertSame(playing.findViewById(R.id.frmBottomCards), card.getParent());
        assertTrue(joker.isEnabled());
        assertSame(playing.findViewById(R.id.frmJoker), joker.getParent());
        assertSame(playing.click_joker, shadowOf(joker).getOnClickListener());
        // Every selection, recall, confirm and suggestion control is hidden again.
        for (int id : new int[]{R.id.frmSelectedCards, R.id.btnRecall, R.id.btnRight, R.id.btnUndo,
                R.id.btnUndoSuggestion, R.id.frmOfSuggestionCards}) {
            assertEquals(View.GONE, playing.findViewById(id).getVisibility());
        }
    }

    @Test
    public void whenARejoinedTurnRunsOutTheSelectionGoesBackToTheHand() throws Exception {
        // Like the timeout test, but for a turn resumed after a rejoin, whose countdown is the
        // server's tl rather than a full turn.
        startServer("UTT=4000");
        HomeScreen home = loginAsGuest();
        play(home);
        tables.get(0).pause().stop().destroy();
        Thread.sleep(1200);
        Playing again = play(home);
        Card card = again.mUsers.get(0).getUserCards().get(0);
        card.performClick();
        assertSame(again.findViewById(R.id.frmSelectedCards), card.getParent());
        // Idling for the tl reported at the rejoin must be enough to end the resumed turn and send
        // the card back.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(answer("JOIN_TABLE").getLong("tl")));
        assertFalse(again.isBottomTurn);
        assertSame(again.findViewById(R.id.frmBottomCards), card.getParent());
        assertEquals(View.GONE, again.findViewById(R.id.frmSelectedCards).getVisibility());
    }

    /** Taps PLAY and opens the table as Android would, then waits for the deal. */
    Playing play(HomeScreen home) throws Exception {
        home.findViewById(R.id.btnPlay).performClick();
        // Robolectric only records the intent that was started; building the activity from it with
        // setup takes it through create, start and resume.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Playing.class.getName(), intent.getComponent().getClassName());
        ActivityController<Playing> table = Robolectric.buildActivity(Playing.class, intent).setup();
        tables.add(table);
        // The wait ends only when the user's hand holds all 13 cards.
        waitFor("the deal", () -> table.get().mUsers.get(0).getUserCards().size() == 13);
        return table.get();
    }

    /** The data of the server's latest answer to that event, as the app logged it. */
    static JSONObject answer(String event) throws Exception {
        JSONObject found = null;
        // Every RESPONSE log must be JSON with an en field; the scan keeps the last match, so the
        // latest answer wins, and null comes back when there is none.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RESPONSE")) {
            JSONObject reply = new JSONObject(item.msg);
            found = reply.getString("en").equals(event) ? reply.getJSONObject("data") : found;
        }
        return found;
    }

    static List<Integer> pies(Playing playing) {
        List<Integer> shown = new ArrayList<>();
        for (int id : PIES) {
            // A pie counts as shown only when it is VISIBLE, so GONE and INVISIBLE pies both drop
            // out.
            if (playing.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.add(id);
            }
        }
        return shown;
    }

    static List<String> sorted(JSONArray texts) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < texts.length(); i++) {
            list.add(texts.getString(i));
        }
        // Strings are sorted in natural order, which makes two deals equal whenever they hold the
        // same cards.
        Collections.sort(list);
        return list;
    }
}
