/*
 * Main menu after login, whose buttons open Playing, UserProfile or GameSettings after the click
 * sound. A static instance is set in onCreate and cleared on destroy only if it still points here.
 * On resume the screen becomes GameData's top screen and its handler receives the server's
 * replies, passing each one to the base fallback, so coins and diamonds are stored even though
 * this screen's update methods do nothing.
 */
package com.prilalia.bangbang.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import utils.GameData;
import utils.GameSound;
import utils.MainConnection;

/**
 * The screen after login: opens the settings, the own profile and the table.
 */
public class HomeScreen extends BaseActivity implements View.OnClickListener {

    private static HomeScreen instance;

    final Handler homeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            sendMessagetoBaseHandler(msg);
            return true;
        }
    });

    public static HomeScreen getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Replaced by every new HomeScreen; getInstance returns null before the first onCreate.
        instance = this;
        findViewById(R.id.btnPlay).setOnClickListener(this);
        findViewById(R.id.btnProfile).setOnClickListener(this);
        findViewById(R.id.btnSettings).setOnClickListener(this);
    }

    /**
     * Back on top, this screen is the tracked activity and gets the server's replies again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GameData.getInstance().LOADER_ACTIVITY = this;
        // Set again on each resume because the table screen installs its own handler.
        MainConnection.setEventHandler(homeHandler);
    }

    @Override
    public void onClick(View v) {
        GameSound.getInstance(this).playSound(GameSound.buttonClick);
        if (v.getId() == R.id.btnPlay) {
            startActivity(new Intent(this, Playing.class));
        } else if (v.getId() == R.id.btnProfile) {
            startActivity(new Intent(this, UserProfile.class));
        } else if (v.getId() == R.id.btnSettings) {
            startActivity(new Intent(this, GameSettings.class));
        }
    }

    /**
     * A disconnect by the user: no dialog and no reconnect follow it, and the app closes.
     */
    public void ExitGame() {
        // The flag is set before disconnecting so the disconnect is known to be the user's own.
        GameData.getInstance().disconnectByUser = true;
        GameData.getInstance().mHandleSocket.disconnect();
        // Closes this screen and every activity below it in the task.
        finishAffinity();
    }

    @Override
    protected void onDestroy() {
        // A newer HomeScreen may already own the field; only this screen's own reference is
        // cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void updateCoins(long coins) {
    }

    @Override
    public void updateDiamonds(long diamonds) {
    }
}
