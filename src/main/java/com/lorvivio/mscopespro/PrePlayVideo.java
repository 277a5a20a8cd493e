/*
 * Plays one saved video in a VideoView as soon as the activity is created, with no user action.
 * The path comes straight from the intent, or is rebuilt from a list index over the folder
 * listing.
 */
package com.lorvivio.mscopespro;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Plays the video chosen in the Videos list: the extra "videoUri" gives its path, or
 * "videoPosition" its index among the reverse-sorted names of Movies/MScopesPro, as the list
 * sorts them.
 */
public class PrePlayVideo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_play_video);

        String videoPath = getIntent().getStringExtra("videoUri");
        // With no path given, the index has to match the order the Videos list shows. The reverse
        // sort gives that order, so for a.mp4 and b.mp4, index 0 is b.mp4.
        if (videoPath == null) {
            File videoDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "MScopesPro");
            ArrayList<String> videoNames = new ArrayList<>(Arrays.asList(videoDir.list()));
            Collections.sort(videoNames, Collections.reverseOrder());
            // A missing videoPosition extra falls back to 0, the name that sorts last.
            videoPath = videoDir + "/" + videoNames.get(getIntent().getIntExtra("videoPosition", 0));
        }

        VideoView videoView = findViewById(R.id.video_view);
        videoView.setVideoPath(videoPath);
        videoView.start();
    }
}
