package utils;

import com.prilalia.bangbang.game.R;

/** Title images of the popups. */
public class PopupTitles {
    public static final int TITLE_ALERT = R.drawable.title_alert;
}
