// Stand-in for the audio-recognition SDK (sdk.blinkar.audiorecognition): result of AudioBlinkar.init.
package sdk.blinkar.audiorecognition;

/**
 * Result of AudioBlinkar.init.
 */
public interface AudioInitListener {

    void onError(String message);

    void onReady();
}
