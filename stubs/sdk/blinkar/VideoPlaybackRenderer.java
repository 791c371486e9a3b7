package sdk.blinkar;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.vuforia.Vec3F;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import sdk.blinkar.ar.ArApplication.utils.Texture;
import sdk.blinkar.models.Marker;

/**
 * Stand-in for the SDK's GL renderer (it draws the camera feed, the target textures and videos
 * and finds the tapped action): it keeps the per-target arrays and members ArViewHelper uses,
 * passes surface events on to the session and draws nothing. With nothing drawn, no target is
 * ever tracked or tapped.
 */
public class VideoPlaybackRenderer implements GLSurfaceView.Renderer {

    private static final int NUM_TARGETS = 200;

    private final ArApplicationSession vuforiaAppSession;

    int currentTarget = -1;
    VideoPlayerHelper[] mVideoPlayerHelper = new VideoPlayerHelper[NUM_TARGETS];
    VideoPlayerHelper.MEDIA_STATE[] currentStatus = new VideoPlayerHelper.MEDIA_STATE[NUM_TARGETS];
    int[] mSeekPosition = new int[NUM_TARGETS];
    long[] mLostTrackingSince = new long[NUM_TARGETS];
    boolean[] isTracking = new boolean[NUM_TARGETS];
    Vec3F[] targetPositiveDimensions = new Vec3F[NUM_TARGETS];
    int[] videoPlaybackTextureID = new int[NUM_TARGETS];
    float[] tappingProjectionMatrix = null;
    String lastBarcodeSent;
    String lastFileName = "";
    long lastBarcodeRecognized;
    boolean barcodeRecognizing;

    public VideoPlaybackRenderer(ArViewHelper arViewHelper, ArApplicationSession session, Activity activity) {
        this.vuforiaAppSession = session;
        for (int i = 0; i < NUM_TARGETS; i++) {
            targetPositiveDimensions[i] = new Vec3F();
            currentStatus[i] = VideoPlayerHelper.MEDIA_STATE.NOT_READY;
            mLostTrackingSince[i] = -1;
        }
    }

    // The real renderer starts and stops drawing here
    public void setActive(boolean active) {
    }

    // Forgets what was tracked before a restart
    void prepare() {
        currentTarget = -1;
        for (int i = 0; i < NUM_TARGETS; i++) {
            isTracking[i] = false;
            currentStatus[i] = VideoPlayerHelper.MEDIA_STATE.NOT_READY;
        }
    }

    // The real renderer keeps the textures to upload
    void setTextures(Vector<Texture> textures) {
    }

    // The real renderer uploads the textures to GL here
    void initTextures() {
    }

    void setVideoPlayerHelper(int target, VideoPlayerHelper newVideoPlayerHelper) {
        mVideoPlayerHelper[target] = newVideoPlayerHelper;
    }

    // Loads the movie of a target, if it has one, and keeps where it should start
    void requestLoad(int target, String movieName, int seekPosition, boolean playImmediately) {
        mSeekPosition[target] = seekPosition;
        if (mVideoPlayerHelper[target] != null && mVideoPlayerHelper[target].load(movieName,
                VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, playImmediately, seekPosition)) {
            currentStatus[target] = mVideoPlayerHelper[target].getState();
        }
    }

    boolean isTapOnScreenInsideTarget(int target, float x, float y) {
        return target >= 0 && target < NUM_TARGETS && isTracking[target];
    }

    Marker.TargetBean.ActBean getActionSelected(Marker marker, int target, float x, float y) {
        return null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        vuforiaAppSession.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        vuforiaAppSession.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Draws nothing
    }
}
