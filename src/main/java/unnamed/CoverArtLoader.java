package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Looks a song's cover art up with the cover-art web API's track.getInfo. */
public final class CoverArtLoader {
    /** The API's base URL: the system property cover.art.url, else the public API. */
    public static final String API_URL_PROPERTY = "cover.art.url";

    /** Answers the URL of the largest image of the track's album, or null when there is none. */
    public static String fetchCoverArt(String title, String artist, String apiKey) {
        try {
            // A null title, artist or key is sent as an empty parameter; all three are URL-encoded
            // as UTF-8.
            String url = System.getProperty(API_URL_PROPERTY, "https://ws.audioscrobbler.com/2.0/")
                    + "?method=track.getInfo&format=json&api_key=" + encode(apiKey)
                    + "&artist=" + encode(artist) + "&track=" + encode(title);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                StringBuilder body = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) body.append(line);
                JSONObject json = new JSONObject(body.toString());
                // A missing track, album or image key throws and ends in null, as does an empty
                // image array.
                JSONArray images = json.getJSONObject("track").getJSONObject("album").getJSONArray("image");
                // The last entry of the image array is taken as the largest.
                return images.getJSONObject(images.length() - 1).getString("#text");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            AppLog.d("RADIO_TAG", "cover art not found: " + e);
            return null;
        }
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
