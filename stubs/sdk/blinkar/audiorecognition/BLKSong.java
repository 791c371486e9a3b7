// Stand-in for the audio-recognition SDK (sdk.blinkar.audiorecognition): a recognized audio marker.
package sdk.blinkar.audiorecognition;

/**
 * An audio marker the recognition service found: its id, title and the link it opens.
 */
public class BLKSong {

    private final String id;
    private final String title;
    private final String url;

    public BLKSong(String id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
