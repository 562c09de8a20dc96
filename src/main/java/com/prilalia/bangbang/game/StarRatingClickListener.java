/*
 * Reacts to taps on the five rows of the rating popup: it records the tapped row as an index from
 * 0 to 4 in a one-slot array shared with RatingSubmitClickListener, then redraws all fifteen star
 * images so that only the tapped row's stars show enable_star. From llEx to llNb the rows hold
 * five, four, three, two and one stars. Each tap replaces the previous choice, so submit always
 * sees the last row tapped.
 */
package com.prilalia.bangbang.game;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import utils.GameSound;

/**
 * One instance is attached to all five rows by GameSettings.openRateDialog; a view with any other
 * id plays the click sound but changes nothing.
 */
class StarRatingClickListener implements View.OnClickListener{

    /**
     * Shared with the submit listener of the same popup, and only element 0 is used: -1 until a
     * row is tapped, then 0 for llEx, 1 llVg, 2 llGd, 3 llOk, 4 llNb.
     */
    final int[] clickPos;
    /**
     * The popup whose star images are looked up on each tap; every id must exist in its layout,
     * otherwise findViewById returns null and setImageResource throws.
     */
    final Dialog dialog;
    /**
     * Used here only as the context for GameSound.
     */
    final GameSettings gameSettings;

    /**
     * Only stores references; nothing is redrawn until the first tap, so the stars start as the
     * popup layout defines them.
     */
    StarRatingClickListener(GameSettings gameSettings, int[] clickPos, Dialog dialog){
        this.gameSettings = gameSettings;
        this.clickPos = clickPos;
        this.dialog = dialog;
    }
    /**
     * Each branch writes the index first and then sets every one of the fifteen images, not just
     * the changed ones, so the result does not depend on which row was chosen before.
     */
    @Override
    public void onClick(View v) {
        // The sound plays on every tap, including a repeat tap on the row already chosen, which
        // just redraws the same state.
        GameSound.getInstance(gameSettings).playSound(GameSound.buttonClick);
        if(v.getId() == R.id.llEx){
            // llEx is index 0: its five stars are enabled and the ten others disabled; submit
            // treats 0 like 1 and closes without feedback.
            clickPos[0] = 0;
            ((ImageView)dialog.findViewById(R.id.ivstart_ex1)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex2)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex3)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex4)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex5)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg3)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg4)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd3)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ok1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ok2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_nb1)).setImageResource(R.drawable.disable_star);
        }else if(v.getId() == R.id.llVg){
            // llVg is index 1: its four stars light up and all others are cleared; submit closes
            // the popup without the feedback dialog.
            clickPos[0] = 1;
            ((ImageView)dialog.findViewById(R.id.ivstart_ex1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex3)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex4)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex5)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg1)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg2)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg3)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg4)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd3)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ok1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ok2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_nb1)).setImageResource(R.drawable.disable_star);
        }else if(v.getId() == R.id.llGd){
            // llGd is index 2 with three stars; from this index on, submit opens the feedback
            // dialog before closing the popup.
            clickPos[0] = 2;
            ((ImageView)dialog.findViewById(R.id.ivstart_ex1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex3)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex4)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex5)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg3)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg4)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd1)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd2)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd3)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ok1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ok2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_nb1)).setImageResource(R.drawable.disable_star);
        }else if(v.getId() == R.id.llOk){
            // llOk is index 3 with two stars; e.g. tapping llEx and then llOk leaves clickPos[0]
            // at 3, and the five llEx stars go back to disable_star here.
            clickPos[0] = 3;
            ((ImageView)dialog.findViewById(R.id.ivstart_ex1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex3)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex4)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex5)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg3)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg4)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd3)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ok1)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ok2)).setImageResource(R.drawable.enable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_nb1)).setImageResource(R.drawable.disable_star);
        }else if(v.getId() == R.id.llNb){
            // llNb is index 4 with its single star; submit shows the feedback dialog for it, as
            // for 2 and 3.
            clickPos[0] = 4;
            ((ImageView)dialog.findViewById(R.id.ivstart_ex1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex3)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex4)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ex5)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg3)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_vg4)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_gd3)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ok1)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_ok2)).setImageResource(R.drawable.disable_star);
            ((ImageView)dialog.findViewById(R.id.ivstart_nb1)).setImageResource(R.drawable.enable_star);
        }
    }
}
