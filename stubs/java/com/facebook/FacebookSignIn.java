package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Plain stand-in for the Facebook sign-in (no network): it signs in at once and hands back this
 * device's account, made on the first sign-in and kept, with a new token each time.
 */
public class FacebookSignIn {

    /** A signed-in account. */
    public static class Account {
        public final String id;
        public final String name;
        public final String email;
        public final String token;

        Account(String id, String name, String email, String token) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.token = token;
        }
    }

    /** Told of the signed-in account. */
    public interface Callback {
        void onSignedIn(Account account);
    }

    public static void signIn(Context context, Callback callback) {
        SharedPreferences store = context.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE);
        String id = store.getString("id", "");
        if (id.isEmpty()) {
            id = String.valueOf(100000000000L + (UUID.randomUUID().getMostSignificantBits() & 0xffffffffL));
            store.edit().putString("id", id).apply();
        }
        callback.onSignedIn(new Account(id, "Player " + id.substring(id.length() - 4), id + "@facebook.test",
                UUID.randomUUID().toString()));
    }
}
