/*
 * Posts a local file as the raw JPEG request body to the server's upload endpoint off the main
 * thread, and returns the reply text only on HTTP 200. doInBackground builds the URL from
 * GameData's address and the stored user id, streams the file through copy and reads the answer
 * the same way. Any exception or other status gives null, which onPostExecute treats as nothing to
 * deliver.
 */
package utils;

import android.os.AsyncTask;
import android.os.Message;

import com.prilalia.bangbang.game.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads the cropped picture for the stored user and hands the server's answer to the profile
 * screen's handler as GET_PROFILE_PICTURE.
 */
public class HttpUpload extends AsyncTask<Void, Void, String> {

    private final UserProfile userProfile;
    private final String path;

    public HttpUpload(UserProfile userProfile, String path) {
        this.userProfile = userProfile;
        this.path = path;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            // URL-encoding the id keeps characters such as spaces or & in it from breaking the
            // query string.
            URL url = new URL(GameData.getInstance().ipAdd + "/upload?_id="
                    + URLEncoder.encode(GamePreference.getInstance().getStringvalue("userid"), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "image/jpeg");
            // try-with-resources closes both the file and the request stream whether or not the
            // copy throws.
            try (InputStream in = new FileInputStream(path); OutputStream out = connection.getOutputStream()) {
                copy(in, out);
            }
            // A non-200 reply ends with null and therefore no message, just as an exception does.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, body);
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies until read returns -1, writing only the bytes read each time; a 20000-byte file goes
     * out as 8192, 8192 and 3616 bytes.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        // onPostExecute runs on the main thread, and a failed upload sends the profile handler
        // nothing.
        if (answer == null) {
            return;
        }
        Message msg = new Message();
        msg.what = GameEvents.GET_PROFILE_PICTURE.geteCode();
        msg.obj = answer;
        userProfile.profileHandler.sendMessage(msg);
    }
}
