// Stand-in for the audio-recognition SDK (sdk.blinkar.audiorecognition): its helper for the microphone permission.
package sdk.blinkar.audiorecognition.lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class Utils {

    /**
     * True when RECORD_AUDIO is granted to the app.
     */
    public static boolean checkMicrophonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
