/*
 * Drives the circular turn timer shown beside whichever seat is acting, and handles the bottom
 * player's timeout. Both start methods first cancel any running countdown and hide all seven pie
 * views, then pick one view from the player count and seat, and run a 100 ms CountDownTimer that
 * drains the pie and recolours it. When the countdown ends for seat 0, the selected cards are
 * returned to their lists and layOutHandAfterTurn redraws the hand and hides the turn controls.
 * The timer, seat and progress fields are shared by both start paths, so a later call always
 * replaces the earlier countdown.
 */
package utils;

import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;

import com.prilalia.bangbang.game.Playing;
import com.prilalia.bangbang.game.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance per Playing screen; it keeps at most one countdown alive at a time.
 */
public class UserTurn {

    private static final String TAG = "UserTurn";
    /**
     * Screen that owns every view, card list and flag this class reads or changes.
     */
    private Playing playing;
    /**
     * The running countdown, or null before the first start; each start cancels it so two timers
     * never drive the pie at once.
     */
    private CountDownTimer countDownTimer;
    /**
     * Last pie percentage, 0 to 100, written on every tick and reset to 0 when the countdown
     * finishes.
     */
    private int progressTemp = 0;
    /**
     * Seat of the current turn; updated only when a real seat (not -1) is passed.
     */
    private int Seat;

    public UserTurn(Playing playing) {
        this.playing = playing;
    }

    /**
     * Starts a fresh full-length turn timer for the given seat; passing -1 just clears every
     * indicator and leaves no timer running.
     */
    public void startuserTurnAnim(int Seat) {
        // Cancelling before anything else keeps an old timer's onFinish from returning cards for a
        // turn that has already moved on.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // All seven views are hidden so only the one chosen below is visible, even if the player
        // count changed.
        playing.findViewById(R.id.ppvTurnBottom).setVisibility(View.GONE);
        playing.findViewById(R.id.ppvTurnLeft).setVisibility(View.GONE);
        playing.findViewById(R.id.ppvTurnTop).setVisibility(View.GONE);
        playing.findViewById(R.id.ppvTurnTopLeft3).setVisibility(View.GONE);
        playing.findViewById(R.id.ppvTurnTopRight3).setVisibility(View.GONE);
        playing.findViewById(R.id.ppvTurnTopLeft2).setVisibility(View.GONE);
        playing.findViewById(R.id.ppvTurnRight).setVisibility(View.GONE);

        if (Seat != -1) {

            // Stored only after the -1 check, so clearing the indicators keeps the previous seat
            // value.
            this.Seat = Seat;

            final ProgressPieView currentTurnView;
            // Seat-to-view mapping depends on the table size: two players use TopLeft2, three use
            // TopLeft3/TopRight3, and any other count uses the four sides; an unknown seat falls
            // back to the bottom view.
            if (playing.totalPlayer == 2) {
                if (Seat == 0) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnBottom);
                } else if (Seat == 1) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnTopLeft2);
                } else
                    currentTurnView = playing.findViewById(R.id.ppvTurnBottom);
            } else if (playing.totalPlayer == 3) {
                if (Seat == 0) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnBottom);
                } else if (Seat == 1) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnTopLeft3);
                } else if (Seat == 2) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnTopRight3);
                } else
                    currentTurnView = playing.findViewById(R.id.ppvTurnBottom);
            } else {
                if (Seat == 0) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnBottom);
                } else if (Seat == 1) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnLeft);
                } else if (Seat == 2) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnTop);
                } else if (Seat == 3) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnRight);
                } else
                    currentTurnView = playing.findViewById(R.id.ppvTurnBottom);
            }

            // The pie drains counterclockwise with no outline.
            currentTurnView.setVisibility(View.VISIBLE);
            currentTurnView.setCounterclockwise(true);
            currentTurnView.setShowStroke(false);
            // The countdown runs one second shorter than the turn time, so the local timeout fires
            // before the full turn length has passed.
            final long totalTime = TimeData.USER_TURN_TIME - 1000;

            // Ticks every 100 ms; progress is measured against the same shortened totalTime, so
            // the pie starts near 100 and reaches 0 at the end.
            countDownTimer = new CountDownTimer(totalTime, 100) {

                public void onTick(long millisUntilFinished) {
                    {
                        // The view updates are posted through runOnUiThread so they are applied on
                        // the UI thread.
                        playing.runOnUiThread(new Runnable() {

                            @Override
                            public void run()

                            {

                                // Remaining time as a percentage; for example, if totalTime were
                                // 20000 and 5000 ms remained, progress is 5000*100/20000 = 25.
                                progressTemp = (int) (millisUntilFinished * 100 / totalTime);
                                currentTurnView.setProgress(progressTemp);
                                int colorCurrent = 0;
                                // On API 26 and above, the colour fades from green to red: at
                                // progress 25, green = 25*255/100 = 63 and red = 255-63 = 192,
                                // both at alpha 150.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    colorCurrent = Color.argb(150, 255 - (progressTemp * 255 / 100), (progressTemp * 255 / 100), 0);
                                } else {
                                    // Older devices get a fixed colour per seat instead of a
                                    // gradient; the player count here comes from GameConfig rather
                                    // than from playing.totalPlayer.
                                    if (GameConfig.getInstance().getTotalPlayers() == 2) {
                                        colorCurrent = Seat == 0 ? playing.getResources().getColor(R.color.green_user) : playing.getResources().getColor(R.color.yello_user);
                                    } else if (GameConfig.getInstance().getTotalPlayers() == 3) {
                                        colorCurrent = Seat == 0 ? playing.getResources().getColor(R.color.green_user) :
                                                Seat == 1 ? playing.getResources().getColor(R.color.yello_user) : playing.getResources().getColor(R.color.red);
                                    } else {
                                        // With four players, seats 0 and 2 share one colour and
                                        // seats 1 and 3 the other; any other seat leaves
                                        // colorCurrent at 0.
                                        colorCurrent = Seat == 0 || Seat == 2 ? playing.getResources().getColor(R.color.green_user) :
                                                Seat == 1 || Seat == 3 ? playing.getResources().getColor(R.color.yello_user) : colorCurrent;
                                    }
                                }
                                currentTurnView.setProgressColor(colorCurrent);
                            }
                        });
                    }
                }

                // Turn time ran out: put the selected cards back and hide the turn buttons
                public void onFinish() {
                    // Only seat 0, the local bottom player, has cards to put back; other seats
                    // just stop the timer.
                    progressTemp = 0;
                    if (Seat == 0) {
                        playing.isBottomTurn = false;
                        // Iterating over a copy lets each card be removed from the selection
                        // inside the loop without disturbing the index.
                        List<Card> cards = new ArrayList<>(playing.mSelectedCards.getCardsImages());
                        for (int i = 0; i < cards.size(); i++) {
                            cards.get(i).setOnTouchListener(null);
                            // A card matched by its text to the one taken from the discard pile,
                            // while a meld with it is compulsory, goes back to the discard list
                            // rather than the hand.
                            if (playing.isCardIsTakenFromPiles && playing.CompulsoryMakeMeldWithTouchedCard &&
                                    cards.get(i).toString().contentEquals(playing.cardTakenFromDiscardedPileCard.toString())) {
                                playing.discardedCardsList.add(cards.get(i));
                            } else if (GameConfig.getInstance().getGameType() == GameType.DEALERS_GAMEBIT && (GameConfig.getInstance().getJokerType() == GameType.JokersType.DOUBLE
                                    || GameConfig.getInstance().getJokerType() == GameType.JokersType.WILD) && playing.JokerCardForDealer_GAMBLIT_GAME != null
                                    && cards.get(i).toString().contentEquals(playing.JokerCardForDealer_GAMBLIT_GAME.toString())) {
                                // In the dealer variant with double or wild jokers, the joker card
                                // is rewired to the joker click handler and animated back to the
                                // joker spot.
                                cards.get(i).setOnClickListener(null);
                                cards.get(i).setOnTouchListener(null);
                                cards.get(i).setOnClickListener(playing.click_joker);
                                playing.animateToJoker(null, cards.get(i), false, -1);
                            } else {
                                // Any other selected card returns to the bottom player's hand.
                                playing.mUsers.get(0).getUserCards().add(cards.get(i));
                            }
                            // Each card leaves the selection whichever list it went to, so the
                            // selection is empty after the loop.
                            playing.mSelectedCards.getCardsImages().remove(cards.get(i));
                        }

                        // Runs only after every card is back in a list, so the redraw sees the
                        // final state.
                        layOutHandAfterTurn();
                    }
                }
            }.start();
        }
    }

    /**
     * Same as startuserTurnAnim but resumes a turn already in progress, counting down only the
     * given remaining milliseconds.
     */
    public void startUserTurnWhenReJoin(int Seat, long millisInFuture) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Same reset as a fresh turn: every indicator is hidden before one is chosen.
        playing.findViewById(R.id.ppvTurnBottom).setVisibility(View.GONE);
        playing.findViewById(R.id.ppvTurnLeft).setVisibility(View.GONE);
        playing.findViewById(R.id.ppvTurnTop).setVisibility(View.GONE);
        playing.findViewById(R.id.ppvTurnTopLeft3).setVisibility(View.GONE);
        playing.findViewById(R.id.ppvTurnTopRight3).setVisibility(View.GONE);
        playing.findViewById(R.id.ppvTurnTopLeft2).setVisibility(View.GONE);
        playing.findViewById(R.id.ppvTurnRight).setVisibility(View.GONE);

        // As in the fresh start, -1 leaves every indicator hidden with no timer running.
        if (Seat != -1) {

            this.Seat = Seat;

            final ProgressPieView currentTurnView;
            if (playing.totalPlayer == 2) {
                if (Seat == 0) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnBottom);
                } else if (Seat == 1) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnTopLeft2);
                } else
                    currentTurnView = playing.findViewById(R.id.ppvTurnBottom);
            } else if (playing.totalPlayer == 3) {
                if (Seat == 0) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnBottom);
                } else if (Seat == 1) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnTopLeft3);
                } else if (Seat == 2) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnTopRight3);
                } else
                    currentTurnView = playing.findViewById(R.id.ppvTurnBottom);
            } else {
                if (Seat == 0) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnBottom);
                } else if (Seat == 1) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnLeft);
                } else if (Seat == 2) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnTop);
                } else if (Seat == 3) {
                    currentTurnView = playing.findViewById(R.id.ppvTurnRight);
                } else
                    currentTurnView = playing.findViewById(R.id.ppvTurnBottom);
            }

            currentTurnView.setVisibility(View.VISIBLE);
            currentTurnView.setCounterclockwise(true);
            currentTurnView.setShowStroke(false);
            // The countdown length is the remaining time passed in, not the full turn length.
            countDownTimer = new CountDownTimer(millisInFuture, 100) {

                public void onTick(long millisUntilFinished) {
                    {
                        playing.runOnUiThread(new Runnable() {

                            @Override
                            public void run()

                            {
                                // Progress is measured against the full USER_TURN_TIME, so a
                                // resumed pie starts partly drained; if USER_TURN_TIME were 30000
                                // and 12000 ms remained, it would start at 40.
                                progressTemp = (int) (millisUntilFinished * 100 / TimeData.USER_TURN_TIME);
                                currentTurnView.setProgress(progressTemp);
                                int colorCurrent = 0;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    colorCurrent = Color.argb(150, 255 - (progressTemp * 255 / 100), (progressTemp * 255 / 100), 0);
                                } else {
                                    if (GameConfig.getInstance().getTotalPlayers() == 2) {
                                        colorCurrent = Seat == 0 ? playing.getResources().getColor(R.color.green_user) : playing.getResources().getColor(R.color.yello_user);
                                    } else if (GameConfig.getInstance().getTotalPlayers() == 3) {
                                        colorCurrent = Seat == 0 ? playing.getResources().getColor(R.color.green_user) :
                                                Seat == 1 ? playing.getResources().getColor(R.color.yello_user) : playing.getResources().getColor(R.color.red);
                                    } else {
                                        colorCurrent = Seat == 0 || Seat == 2 ? playing.getResources().getColor(R.color.green_user) :
                                                Seat == 1 || Seat == 3 ? playing.getResources().getColor(R.color.yello_user) : colorCurrent;
                                    }
                                }
                                currentTurnView.setProgressColor(colorCurrent);
                            }
                        });
                    }
                }

                // Same timeout handling as a fresh turn, without the dealer-joker case: such a
                // card goes back into the hand.
                public void onFinish() {
                    progressTemp = 0;
                    if (Seat == 0) {
                        playing.isBottomTurn = false;
                        List<Card> cards = new ArrayList<>(playing.mSelectedCards.getCardsImages());
                        for (int i = 0; i < cards.size(); i++) {
                            cards.get(i).setOnTouchListener(null);
                            // A card taken from the discard pile under a compulsory meld is
                            // returned to the discard list.
                            if (playing.isCardIsTakenFromPiles && playing.CompulsoryMakeMeldWithTouchedCard &&
                                    cards.get(i).toString().contentEquals(playing.cardTakenFromDiscardedPileCard.toString())) {
                                playing.discardedCardsList.add(cards.get(i));
                            } else {
                                playing.mUsers.get(0).getUserCards().add(cards.get(i));
                            }
                            playing.mSelectedCards.getCardsImages().remove(cards.get(i));
                        }

                        layOutHandAfterTurn();
                    }
                }
            }.start();
        }
    }

    /** After the bottom player's turn: the hand is enabled and laid out again, the turn controls hidden. */
    private void layOutHandAfterTurn() {
        // Each card in the bottom player's hand is enabled again so it can be picked up on a later
        // turn.
        for (int i = 0; i < playing.mUsers.get(0).getUserCards().size(); i++) {
            playing.mUsers.get(0).getUserCards().get(i).setEnabled(true);
        }

        // The callers return the cards to their lists first, so the layout reflects them.
        playing.mRearrangeBottom.ReArrangeCards(null);
        playing.ReArrangeCenterCards();
        playing.showSelected(false);
        // The discard pile is redrawn only when a card may have been sent back to it.
        if (playing.CompulsoryMakeMeldWithTouchedCard) {
            playing.mRearrangeDiscardedCards.ReArrangeCards(null);
        }

        // The turn-only controls and the suggestion panel are hidden until the next turn of the
        // bottom player.
        playing.findViewById(R.id.btnRecall).setVisibility(View.GONE);
        playing.findViewById(R.id.btnRight).setVisibility(View.GONE);
        playing.findViewById(R.id.btnUndo).setVisibility(View.GONE);
        playing.findViewById(R.id.btnUndoSuggestion).setVisibility(View.GONE);

        playing.findViewById(R.id.frmOfSuggestionCards).setVisibility(View.GONE);
        playing.findViewById(R.id.btnUndoSuggestion).setVisibility(View.GONE);
    }
}
