/*
 * Loads the shipped stations on launch: one RadioModel per index of three parallel resource arrays
 * goes into the PlaybackManager singleton with index 0 current, then YPYStreamService gets the
 * play action. If a station is already current, nothing is reloaded or restarted.
 */
package com.obrovel.showgeniolucasreflexiones;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obrovel.showgeniolucasreflexiones.model.RadioModel;
import com.obrovel.showgeniolucasreflexiones.stream.service.YPYStreamService;

import java.util.ArrayList;
import java.util.List;

import unnamed.PlaybackManager;

/**
 * The app's start: hands the shipped stations to PlaybackManager and plays the first, unless a
 * station is loaded already (the user came back through the notification).
 */
public class XMultiRadioMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlaybackManager manager = PlaybackManager.getInstance();
        // The singleton outlives this activity, so a current station means a list is loaded
        // already.
        if (manager.getCurrentRadio() != null) return;

        String[] names = getResources().getStringArray(R.array.station_names);
        String[] subtitles = getResources().getStringArray(R.array.station_subtitles);
        String[] links = getResources().getStringArray(R.array.station_links);
        List<RadioModel> radios = new ArrayList<>();
        // names sets the count, and the other two arrays are read at the same index.
        for (int i = 0; i < names.length; i++) {
            radios.add(new RadioModel(names[i], subtitles[i], links[i]));
        }
        manager.setRadios(radios, 0);

        Intent intent = new Intent(this, YPYStreamService.class);
        intent.setAction(getPackageName() + ".action.ACTION_PLAY");
        startService(intent);
    }
}
