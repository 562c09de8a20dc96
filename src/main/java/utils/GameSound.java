package utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.prilalia.bangbang.game.R;

/**
 * Plays the game's short sounds, only while the "issound" preference is on.
 */
public class GameSound {

    private static GameSound instance;
    public static int buttonClick;

    private final SoundPool soundPool;

    private GameSound(Context context) {
        soundPool = new SoundPool.Builder().setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build();
        buttonClick = soundPool.load(context.getApplicationContext(), R.raw.button_click, 1);
    }

    public static GameSound getInstance(Context context) {
        if (instance == null) {
            instance = new GameSound(context);
        }
        return instance;
    }

    /** Returns the stream id, or 0 when nothing was played. */
    public int playSound(int soundId) {
        if (!GamePreference.getInstance().getBooleanValue("issound")) {
            return 0;
        }
        return soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
