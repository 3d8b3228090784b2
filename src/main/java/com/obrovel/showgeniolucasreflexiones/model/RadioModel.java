package com.obrovel.showgeniolucasreflexiones.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/** One station, and the song that it plays now. */
public class RadioModel {
    private final String name;
    private final String subtitle;
    private final String streamSource;
    private String title;
    private String artist;
    private long lastPosition;

    public RadioModel(String name, String subtitle, String streamSource) {
        this.name = name;
        this.subtitle = subtitle;
        this.streamSource = streamSource;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getStreamSource() {
        return streamSource;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtistName() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setLastPosition(long lastPosition) {
        this.lastPosition = lastPosition;
    }

    /**
     * The stream to play: a .pls or .m3u playlist is fetched for its first stream URL, any other
     * link is the stream itself. Null when the playlist cannot be read. Blocks: call it off the
     * main thread.
     */
    public String getStreamUrl(Context context) {
        String path = streamSource.toLowerCase(Locale.US).split("\\?")[0];
        if (!path.endsWith(".pls") && !path.endsWith(".m3u")) return streamSource;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(streamSource).openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    // Without '=', indexOf gives -1 and the whole line is kept.
                    if (line.regionMatches(true, 0, "File", 0, 4)) line = line.substring(line.indexOf('=') + 1);
                    if (line.startsWith("http")) return line;
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
