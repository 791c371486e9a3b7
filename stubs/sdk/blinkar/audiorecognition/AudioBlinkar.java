// Stand-in for the audio-recognition SDK (sdk.blinkar.audiorecognition): entry point of the microphone
// and recognition service. There is no recognition service here: a listening session records nothing
// and finds no marker; it only keeps the session's listener and listening state.
package sdk.blinkar.audiorecognition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import sdk.blinkar.audiorecognition.lib.Utils;

public class AudioBlinkar {

    private static final AudioBlinkar instance = new AudioBlinkar();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioListeningListener listener;
    private boolean ready;
    private boolean listening;

    private AudioBlinkar() {
    }

    public static AudioBlinkar getInstance() {
        return instance;
    }

    /**
     * Starts the SDK with its key. A blank key is refused through onError; otherwise onReady follows
     * on the main thread.
     */
    public void init(Context context, String key, final AudioInitListener initListener) {
        if (key == null || key.trim().isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onError("Audio key missing");
                }
            });
            return;
        }
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                initListener.onReady();
            }
        });
    }

    /**
     * Opens the microphone. Without the RECORD_AUDIO permission the listener gets
     * onRequestPermissionFailed and nothing starts.
     */
    public void startListening(Activity activity, AudioListeningListener listener) {
        if (!Utils.checkMicrophonePermission(activity)) {
            listener.onRequestPermissionFailed();
            return;
        }
        this.listener = listener;
        listening = true;
    }

    /**
     * Closes the microphone; the listener of the session gets onListeningStop.
     */
    public void stopListening() {
        if (!listening)
            return;
        listening = false;
        AudioListeningListener stopped = listener;
        listener = null;
        stopped.onListeningStop();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Opens the link of a found song.
     */
    public void openMarker(Activity activity, BLKSong blkSong) {
        if (blkSong.getUrl() != null)
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(blkSong.getUrl())));
    }
}
