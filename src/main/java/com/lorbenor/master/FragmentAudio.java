/*
 * Shows a listening screen that runs audio recognition through the AudioBlinkar singleton and
 * hands each recognised song back to it to open. onCreateView builds the recognition callback,
 * onViewCreated binds the views and the back and drawer clicks, onResume starts the ear
 * animations, a pulse timer and listening (or asks for the microphone permission), and onPause
 * stops listening and the timer. The isListening flag and the timer field link these steps, so a
 * repeated resume does not start listening twice or leave two pulse timers running.
 */
package com.lorbenor.master;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.backend.Finals;
import com.lorbenor.master.models.Action;

import java.util.Timer;
import java.util.TimerTask;

import sdk.blinkar.audiorecognition.AudioBlinkar;
import sdk.blinkar.audiorecognition.AudioListeningListener;
import sdk.blinkar.audiorecognition.BLKSong;
import sdk.blinkar.audiorecognition.lib.Utils;

public class FragmentAudio extends Fragment {

    /**
     * Set by casting getActivity() in onCreateView, so the host must be ActivityMain or the cast
     * throws; every callback and click handler below reaches the activity's actionListener through
     * it.
     */
    private ActivityMain mActivity;
    private AudioBlinkar audioLorbenor;
    AudioListeningListener audioListener;

    private RelativeLayout layExitAudio;
    private ImageView imageViewEar1;
    private ImageView imageViewEar2;
    private ImageView imageViewEar3;
    private ImageView orecchio;
    private TextView textViewEaring;
    private Timer timer;
    /**
     * True from startListening in onResume until stopListening in onPause; while it is true a
     * further resume skips starting recognition again.
     */
    private boolean isListening;

    private ImageView buttonBack;
    private ImageView buttonDrawer;

    private AppInfo appInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        appInfo = AppInfo.getInstance();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mActivity = (ActivityMain) getActivity();

        audioLorbenor = AudioBlinkar.getInstance();

        // Passed to startListening in onResume; both failure paths show a toast and then request
        // BACK, so any error or permission failure leaves the screen.
        audioListener = new AudioListeningListener() {
            @Override
            public void onMarkerFound(BLKSong blkSong) {
                audioLorbenor.openMarker(mActivity, blkSong);
            }

            @Override
            public void onListeningStop() {
                // The timer is created later in a runnable posted from onResume, while listening
                // starts synchronously, so it can still be null when this fires.
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                mActivity.actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
            }

            @Override
            public void onRequestPermissionFailed() {
                // The callback name itself is shown as the toast text, not a translated message.
                Toast.makeText(mActivity, "onRequestPermissionFailed", Toast.LENGTH_SHORT).show();
                mActivity.actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
            }
        };

        return inflater.inflate(R.layout.layout_audio, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layExitAudio = view.findViewById(R.id.layExitAudio);
        buttonBack = view.findViewById(R.id.buttonBack);
        buttonDrawer = view.findViewById(R.id.buttonDrawer);
        imageViewEar1 = view.findViewById(R.id.imageViewEar1);
        imageViewEar2 = view.findViewById(R.id.imageViewEar2);
        imageViewEar3 = view.findViewById(R.id.imageViewEar3);
        orecchio = view.findViewById(R.id.orecchio);
        textViewEaring = view.findViewById(R.id.textViewEaring);
        textViewEaring.setAlpha(1f);
        AppInfo.translateTextView(textViewEaring, null, appInfo);

        // Tapping the exit layout and the back button both request BACK; only the drawer button
        // requests DRAWER.
        layExitAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
            }
        });

        buttonDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.actionListener.onActionRequested(null, new Action(Finals.ActionType.DRAWER));
            }
        });

        ((ActivityMain) getActivity()).runCustomCodeInFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Translation is applied again on every resume, not only when the view is created.
        AppInfo.translateTextView(textViewEaring, null, AppInfo.getInstance());

        // Posting defers the animation and timer start until after onResume returns, which is why
        // the runnable has to recheck isResumed.
        textViewEaring.post(new Runnable() {
            @Override
            public void run() {
                // A pause before this runs leaves nothing to start. A timer left by an earlier
                // resume (the activity resumes this fragment again on a microphone grant) stops.
                if (!isResumed())
                    return;
                if (timer != null)
                    timer.cancel();
                imageViewEar1.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.scale_over1));
                imageViewEar2.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.scale_over2));
                imageViewEar3.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.scale_over3));

                timer = new Timer();
                // Delay 0 and period 4000 ms give a first pulse at once and then one every 4 s (0
                // s, 4 s, 8 s…); TimerTask runs on the Timer's own background thread, so the
                // animation is handed to the UI thread.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    orecchio.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.pulse));
                                }
                            });
                        }
                    }
                }, 0, 4000);
            }
        });

        // Three cases: permission held starts listening once; permission missing on API 23+ asks
        // the activity with request code 20001; below API 23 the same failure callback runs,
        // showing a toast and requesting BACK.
        if (Utils.checkMicrophonePermission(mActivity)) {
            if (!isListening) {
                isListening = true;
                audioLorbenor.startListening(mActivity, audioListener);
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            // The permission is NOT already granted.
            mActivity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 20001);
        } else {
            audioListener.onRequestPermissionFailed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops only what onResume started and clears the flag so the next resume starts listening
        // again.
        if (isListening) {
            isListening = false;
            audioLorbenor.stopListening();
        }

        // A cancelled Timer cannot be rescheduled, which is why onResume always builds a new one.
        if (timer != null) {
            timer.cancel();
        }

        onDestroy();
    }
}
