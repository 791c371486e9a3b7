package sdk.blinkar;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Plays the video of one AR target with a MediaPlayer, on the target's texture or full screen.
 * The renderer gives each target its own helper; ArViewHelper drives play and pause from taps and
 * the screen lifecycle. Every method may be called from the UI or the GL thread, so the player is
 * guarded by one lock.
 */
public class VideoPlayerHelper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String LOGTAG = "VideoPlayerHelper";

    /**
     * The states a target's video goes through: NOT_READY until a movie is prepared, READY once
     * it is, then PLAYING, PAUSED, STOPPED or REACHED_END. ERROR when the player failed.
     */
    public enum MEDIA_STATE {
        REACHED_END, PAUSED, STOPPED, PLAYING, READY, NOT_READY, ERROR
    }

    /**
     * Where a movie may play: only on the target's texture, only full screen, or both.
     */
    public enum MEDIA_TYPE {
        ON_TEXTURE, FULLSCREEN, ON_TEXTURE_FULLSCREEN, UNKNOWN
    }

    private MediaPlayer mMediaPlayer = null;
    MEDIA_TYPE mVideoType = MEDIA_TYPE.UNKNOWN;
    MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;
    private Activity mParentActivity = null;
    private ReentrantLock mMediaPlayerLock = null;

    // Sets up the lock; no movie is loaded yet
    public void init() {
        mMediaPlayerLock = new ReentrantLock();
    }

    // Releases the player; the helper goes back to NOT_READY
    public void deinit() {
        mMediaPlayerLock.lock();
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } finally {
            mMediaPlayerLock.unlock();
        }
        mCurrentState = MEDIA_STATE.NOT_READY;
        mVideoType = MEDIA_TYPE.UNKNOWN;
    }

    /**
     * Prepares a movie from a file path, or else from the activity's assets, and says where it may
     * play. The state becomes READY once the player is prepared; with playOnTextureImmediately the
     * movie then starts at seekPosition.
     */
    public boolean load(String filename, MEDIA_TYPE requestedType, boolean playOnTextureImmediately, int seekPosition) {
        if (filename == null || filename.isEmpty()) {
            return false;
        }
        boolean result = false;
        mMediaPlayerLock.lock();
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            if (new File(filename).isFile()) {
                mMediaPlayer.setDataSource(filename);
            } else {
                AssetFileDescriptor afd = mParentActivity.getAssets().openFd(filename);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.prepare();
            mVideoType = requestedType;
            mCurrentState = MEDIA_STATE.READY;
            result = true;
        } catch (IOException | IllegalStateException e) {
            Log.e(LOGTAG, "Could not load the movie " + filename, e);
            mCurrentState = MEDIA_STATE.ERROR;
        } finally {
            mMediaPlayerLock.unlock();
        }
        if (result && playOnTextureImmediately) {
            play(false, seekPosition, true);
        }
        return result;
    }

    public void setActivity(Activity newActivity) {
        mParentActivity = newActivity;
    }

    public MEDIA_STATE getState() {
        return mCurrentState;
    }

    public boolean isPlayableOnTexture() {
        return mVideoType == MEDIA_TYPE.ON_TEXTURE || mVideoType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    }

    public boolean isPlayableFullscreen() {
        return mVideoType == MEDIA_TYPE.FULLSCREEN || mVideoType == MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    }

    /**
     * Starts the movie. seekPosition is in milliseconds; a negative value goes on from where it
     * is. withSound false plays it muted. Returns false when the movie cannot play the way asked
     * or nothing is loaded.
     */
    public boolean play(boolean fullScreen, int seekPosition, boolean withSound) {
        if (fullScreen ? !isPlayableFullscreen() : !isPlayableOnTexture()) {
            Log.d(LOGTAG, "Cannot play this video " + (fullScreen ? "full screen" : "on texture"));
            return false;
        }
        if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
            Log.d(LOGTAG, "Cannot play this video if it is not ready");
            return false;
        }

        boolean result = false;
        mMediaPlayerLock.lock();
        try {
            if (mMediaPlayer != null) {
                // A movie that reached its end starts again from the beginning
                if (seekPosition >= 0) {
                    mMediaPlayer.seekTo(seekPosition);
                } else if (mCurrentState == MEDIA_STATE.REACHED_END) {
                    mMediaPlayer.seekTo(0);
                }
                float volume = withSound ? 1f : 0f;
                mMediaPlayer.setVolume(volume, volume);
                mMediaPlayer.start();
                mCurrentState = MEDIA_STATE.PLAYING;
                result = true;
            }
        } catch (IllegalStateException e) {
            Log.e(LOGTAG, "Could not start playback", e);
            mCurrentState = MEDIA_STATE.ERROR;
        } finally {
            mMediaPlayerLock.unlock();
        }
        return result;
    }

    // Pauses a playing movie; returns whether it was playing
    public boolean pause() {
        boolean result = false;
        mMediaPlayerLock.lock();
        try {
            if (mMediaPlayer != null && mCurrentState == MEDIA_STATE.PLAYING) {
                mMediaPlayer.pause();
                mCurrentState = MEDIA_STATE.PAUSED;
                result = true;
            }
        } catch (IllegalStateException e) {
            Log.e(LOGTAG, "Could not pause playback", e);
        } finally {
            mMediaPlayerLock.unlock();
        }
        return result;
    }

    // The movie position in milliseconds, or -1 when no movie is ready
    public int getCurrentPosition() {
        int result = -1;
        mMediaPlayerLock.lock();
        try {
            if (mMediaPlayer != null && mCurrentState != MEDIA_STATE.NOT_READY && mCurrentState != MEDIA_STATE.ERROR) {
                result = mMediaPlayer.getCurrentPosition();
            }
        } catch (IllegalStateException e) {
            Log.e(LOGTAG, "Could not read the position", e);
        } finally {
            mMediaPlayerLock.unlock();
        }
        return result;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mCurrentState = MEDIA_STATE.READY;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mCurrentState = MEDIA_STATE.REACHED_END;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(LOGTAG, "MediaPlayer error " + what + " " + extra);
        mCurrentState = MEDIA_STATE.ERROR;
        return true;
    }
}
