/*
 * A RelativeLayout that wraps a VideoView with a centered progress spinner and a
 * CustomMediaController. The spinner shows until the player reports prepared. On that callback the
 * view records the video size, leaves playback paused, notifies the registered listener and tints
 * the controller's seek bar white. setVideoPath resets the prepared state for the next video. The
 * other methods pass playback and controller calls through to the wrapped views.
 */
package sdk.blinkar.lib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

/**
 * This video player will use a VideoView but will have more functionalities than the general
 * VideoView, i.e. a media controller with a white seek bar.
 */

public class SmartVideoView extends RelativeLayout {

    public VideoView videoView;
    private CustomMediaController mediaController;

    private ProgressBar progressBar;
    /**
     * These are set from the player on each onPrepared and stay zero before the first one.
     */
    private int videoHeight, videoWidth;
    private OnPreparedListener listener;

    /**
     * True between an onPrepared and the next setVideoPath.
     */
    private boolean videoViewPrepared;

    public SmartVideoView(Context context) {
        super(context);

        prepareView(context);
    }

    public SmartVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        prepareView(context);
    }

    private void prepareView(final Context context) {
        videoViewPrepared = false;
        videoView = new VideoView(context);
        RelativeLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT, TRUE);
        final int white = context.getResources().getColor(android.R.color.white);

        videoView.setLayoutParams(params);
        addView(videoView);

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams progressParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(CENTER_IN_PARENT, TRUE);
        progressBar.setLayoutParams(progressParams);
        // Added after the video, so it is drawn above it.
        addView(progressBar);

        mediaController = new CustomMediaController(context);
        mediaController.setAnchorView(videoView);

        videoView.setMediaController(mediaController);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoViewPrepared = true;
                progressBar.setVisibility(View.GONE);
                // Calling start followed at once by pause leaves the video paused after
                // preparation. Playback begins only when start is called.
                videoView.start();
                videoView.pause();
                videoHeight = mp.getVideoHeight();
                videoWidth = mp.getVideoWidth();

                // A listener set after this point is not called for the video already prepared.
                if (listener != null)
                    listener.onVideoPrepared(mp);

                // Posted to the controller, so the tint runs after this callback returns. The seek
                // bar is found by searching the controller's children.
                mediaController.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaController.getSeekBar().getProgressDrawable().setColorFilter(white, PorterDuff.Mode.SRC_IN);
                        mediaController.getSeekBar().getThumb().setColorFilter(white, PorterDuff.Mode.SRC_IN);
                    }
                });
            }
        });
    }

    public VideoView getVideoView() {
        return videoView;
    }

    public void setVideoView(VideoView videoView) {
        // Only the field is replaced. The new view is not added to the layout and gets none of the
        // listeners or the controller set up in prepareView.
        this.videoView = videoView;
    }

    public void setVideoPath(String videoPath) {
        videoView.setVideoPath(videoPath);
        // The new video is not prepared, and the progress bar stays visible, until the next
        // onPrepared.
        videoViewPrepared = false;
        progressBar.setVisibility(View.VISIBLE);
    }

    public boolean isVideoViewPrepared() {
        return videoViewPrepared;
    }

    public void start() {
        videoView.start();
    }

    public void end() {
        // Seeks to the position equal to the duration, which is the end of the video.
        videoView.seekTo(videoView.getDuration());
    }

    public void pause() {
        getVideoView().pause();
    }

    public void seekTo (int position) {
        videoView.seekTo(position);
    }

    public void setOnVideoPreparedListener(OnPreparedListener l) {
        this.listener = l;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void hideController() {
        if (mediaController != null && mediaController.isShowing())
            mediaController.hide();
    }

    public void showController(int timeout) {
        // A negative timeout uses MediaController's default show(). Zero becomes the long timeout
        // of CustomMediaController, and positive values are milliseconds.
        if (timeout < 0)
            mediaController.show();
        else
            mediaController.show(timeout);
    }

    public interface  OnPreparedListener {
        void onVideoPrepared(MediaPlayer mp);
    }
}
