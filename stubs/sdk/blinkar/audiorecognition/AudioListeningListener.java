// Stand-in for the audio-recognition SDK (sdk.blinkar.audiorecognition): callbacks of a listening session.
package sdk.blinkar.audiorecognition;

/**
 * Callbacks of AudioBlinkar.startListening.
 */
public interface AudioListeningListener {

    void onMarkerFound(BLKSong blkSong);

    void onListeningStop();

    void onError(String message);

    void onRequestPermissionFailed();
}
