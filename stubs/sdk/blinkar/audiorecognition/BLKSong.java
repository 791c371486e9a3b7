// Stand-in for the audio-recognition SDK (sdk.blinkar.audiorecognition): a recognized audio marker.
package sdk.blinkar.audiorecognition;

/**
 * An audio marker the recognition service found: the link it opens.
 */
public class BLKSong {

    private final String url;

    public BLKSong(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
