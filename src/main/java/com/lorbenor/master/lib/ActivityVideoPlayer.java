package com.lorbenor.master.lib;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorbenor.master.R;

/**
 * Full-screen player for the VIDEO action. The intent carries a "bundle" with: path (a URL or an
 * android.resource:// address), backgroundcolor, autoplay, controlleralwayson and
 * isVideoFirstTime. The first-time video closes itself when it ends.
 */
public class ActivityVideoPlayer extends AppCompatActivity {

    private VideoView videoView;
    private MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        Bundle bundle = getIntent().getBundleExtra("bundle");

        final boolean autoplay = bundle.getBoolean("autoplay");
        final boolean controllerAlwaysOn = bundle.getBoolean("controlleralwayson");
        final boolean isVideoFirstTime = bundle.getBoolean("isVideoFirstTime");

        findViewById(R.id.layoutVideoPlayer).setBackgroundColor(bundle.getInt("backgroundcolor"));

        videoView = findViewById(R.id.videoView);
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (autoplay)
                    videoView.start();
                // 0 keeps the controller up until the player hides it.
                if (controllerAlwaysOn)
                    mediaController.show(0);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isVideoFirstTime)
                    finish();
            }
        });

        videoView.setVideoURI(Uri.parse(bundle.getString("path")));
    }
}
