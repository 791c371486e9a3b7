/*
 * Exercises TakeWithMeActivity as the SDK opens it. openMarkerActivity is called with a host
 * activity stored as the SDK's context, and the intent it starts is captured and the activity
 * built from it. viewedMarker writes a 40x20 texture into the marker's target folder and adds the
 * marker to arrayMarkerFound, as scanning would leave it. The tests check which ViewFlipper child
 * is shown (0 for the video, 1 for the texture), the skip button, the image decode, an action
 * under a tap, a video already at its end, the loading indicator and an unknown markerId. The
 * ArLorbenor fields and StatisticsManager.currentSession are state shared by every test, so setUp
 * and tearDown clear them.
 */
package sdk.blinkar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import sdk.blinkar.ar.sdk.R;
import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.lib.SmartVideoView;
import sdk.blinkar.models.Marker;

@RunWith(RobolectricTestRunner.class)
public class TakeWithMeActivityTest {
    private ArLorbenor data;
    private Activity host;

    @Before
    public void setUp() {
        // The existing instance is kept rather than replaced, so each field a test touches is
        // reset by hand here and in tearDown.
        data = ArLorbenor.getInstance();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The state a licensed init leaves: the held activity.
        data.context = host;
        data.isInTakeWithMe = false;
        data.arrayMarkerFound.clear();
        StatisticsManager.currentSession = null;
    }

    @After
    public void tearDown() {
        data.context = null;
        data.setLastMarkerRecognized(null);
        data.isInTakeWithMe = false;
        data.arrayMarkerFound.clear();
        StatisticsManager.currentSession = null;
    }

    /** A viewed marker of the given type with a 40x20 texture. */
    private Marker viewedMarker(String name, Finals.TargetType type, String video) throws Exception {
        // The type is stored as its ordinal; texture markers are given an empty video name.
        Marker marker = new Marker(name);
        marker.getTarget().setT(type.ordinal());
        marker.getTarget().setTx("tx.png");
        marker.getTarget().setVp(video);
        File folder = LorbenorUtils.getTargetFolder(name, host);
        folder.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "tx.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        data.arrayMarkerFound.add(marker);
        return marker;
    }

    private TakeWithMeActivity open(Marker marker) {
        data.openMarkerActivity(new BLKMarker(marker));
        // Robolectric records the started intent without launching it, so the activity is built
        // from the captured intent. The assertion guards against a different screen being chosen
        // for the marker.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(TakeWithMeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TakeWithMeActivity.class, intent).setup().get();
    }

    private void pressBack(TakeWithMeActivity activity) {
        // Requires a running session before the click, then checks that the back button finishes
        // the screen, ends the session and clears isInTakeWithMe.
        assertNotNull(StatisticsManager.currentSession);
        activity.findViewById(R.id.imageViewNavigationBack).performClick();
        assertTrue(activity.isFinishing());
        assertNull(StatisticsManager.currentSession);
        assertFalse(data.isInTakeWithMe);
    }

    @Test
    public void textureMarker_showsItsImage_backStopsTheSession() throws Exception {
        Marker marker = viewedMarker("tw1", Finals.TargetType.TEXTURE, "");
        TakeWithMeActivity activity = open(marker);
        // Opening sets the flag, and a texture marker goes straight to child 1 with no skip
        // button.
        assertTrue(data.isInTakeWithMe);
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
        assertEquals(View.GONE, activity.findViewById(R.id.imageViewSkipVideo).getVisibility());

        // The image is decoded in the background and set on the main thread.
        PhotoView imageView = activity.findViewById(R.id.imageView);
        // Polls for up to 500 rounds of 10 ms, about five seconds: the sleep gives the background
        // decode time, and each idle runs the result it posted.
        for (int i = 0; i < 500 && imageView.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Drawn over the background file; this records what was drawn into the shown bitmap.
        String drawn = shadowOf(((BitmapDrawable) imageView.getDrawable()).getBitmap()).getDescription();
        assertTrue(drawn, drawn.contains("Bitmap for file:" + marker.getFullFileName(host, Finals.TargetFileType.TX)));

        pressBack(activity);
    }

    @Test
    public void videoMarker_playsItsVideo_skipShowsTheTexture() throws Exception {
        Marker marker = viewedMarker("tw2", Finals.TargetType.VIDEO, "v.mp4");
        TakeWithMeActivity activity = open(marker);
        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);
        assertEquals(0, flipper.getDisplayedChild());
        SmartVideoView video = activity.findViewById(R.id.smartVideoView);
        // The shadow records the path given to the VideoView, which must be the marker's VP file.
        assertEquals(marker.getFullFileName(host, Finals.TargetFileType.VP), shadowOf(video.getVideoView()).getVideoPath());

        View skip = activity.findViewById(R.id.imageViewSkipVideo);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Skipping flips to the texture child and hides the button, so it cannot be pressed a
        // second time.
        skip.performClick();
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(View.GONE, skip.getVisibility());

        pressBack(activity);
    }

    @Test
    public void tapOnTheTexture_performsTheActionUnderIt() throws Exception {
        Marker marker = viewedMarker("tw3", Finals.TargetType.TEXTURE, "");
        // Background of the same size, so the shown image keeps the texture's proportions.
        Files.copy(new File(LorbenorUtils.getTargetFolder("tw3", host), "tx.png").toPath(),
                new File(LorbenorUtils.getTargetFolder("tw3", host), "tw3.jpg").toPath());
        // Right half, upper half: x from the centre to the right, y from the centre upward.
        Marker.TargetBean.ActBean act = new Marker.TargetBean.ActBean();
        act.setAtt(Finals.ActionType.OPENLINK.getValue());
        act.setArg(new ArrayList<>(Arrays.asList("https://example.org/act")));
        act.setL(1); act.setR(20); act.setB(1); act.setT(10);
        marker.getTarget().setAct(new ArrayList<>(Arrays.asList(act)));
        // The action is set before opening, so the marker handed to openMarkerActivity already
        // carries it.
        TakeWithMeActivity activity = open(marker);
        PhotoView imageView = activity.findViewById(R.id.imageView);
        for (int i = 0; i < 500 && imageView.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }

        // The upper-left quarter lies outside the action's area, so nothing starts; the
        // upper-right quarter is inside it and opens ActionActivity with the link as its url
        // extra.
        tap(imageView, 0.25f, 0.25f);
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(imageView, 0.75f, 0.25f);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.org/act", intent.getStringExtra("url"));
    }

    /** A single tap at the given fractions of the shown image. */
    private static void tap(PhotoView view, float fx, float fy) {
        // getDisplayRect is the shown image in view coordinates, so the fractions address the
        // image rather than the view; with a rect 400 wide starting at 0, fx 0.75 gives x 300.
        RectF rect = view.getDisplayRect();
        float x = rect.left + rect.width() * fx, y = rect.top + rect.height() * fy;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Moves the main looper clock on by 500 ms, past the usual double-tap wait, so a single
        // tap that a gesture detector confirms only after that wait is delivered.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void videoThatReachedItsEnd_staysOnTheTextureWhenPrepared() throws Exception {
        Marker marker = viewedMarker("tw5", Finals.TargetType.VIDEO, "v.mp4");
        // The target's media state says the video has already been played to the end; the screen
        // is started with no markerId extra and with this marker as the last recognized one.
        marker.getTarget().setState(VideoPlayerHelper.MEDIA_STATE.REACHED_END);
        data.setLastMarkerRecognized(marker);
        TakeWithMeActivity activity = Robolectric.buildActivity(TakeWithMeActivity.class, new Intent(host, TakeWithMeActivity.class)).setup().get();
        SmartVideoView video = activity.findViewById(R.id.smartVideoView);
        // Calls the prepared listener the activity registered, as the player would once it is
        // ready.
        shadowOf(video.getVideoView()).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Even once prepared, the screen stays on the texture child and the video is not started.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
        assertFalse(video.getVideoView().isPlaying());
    }

    @Test
    public void videoMarker_showsTheLoadingIndicatorWhilePreparing() throws Exception {
        TakeWithMeActivity activity = open(viewedMarker("tw6", Finals.TargetType.VIDEO, "v.mp4"));
        SmartVideoView video = activity.findViewById(R.id.smartVideoView);
        // The indicator is taken as the last child of the SmartVideoView; isShown also requires
        // every ancestor to be visible.
        View progress = video.getChildAt(video.getChildCount() - 1);
        assertTrue(progress instanceof ProgressBar && progress.isShown());
    }

    @Test
    public void unknownMarkerId_closesWithoutASession() throws Exception {
        // A valid last recognized marker is present, yet the markerId extra names none of the
        // viewed markers.
        data.setLastMarkerRecognized(viewedMarker("tw7", Finals.TargetType.TEXTURE, ""));
        Intent intent = new Intent(host, TakeWithMeActivity.class).putExtra("markerId", "gone");
        // Only create runs; the screen must finish there without starting a session or setting
        // isInTakeWithMe.
        TakeWithMeActivity activity = Robolectric.buildActivity(TakeWithMeActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertNull(StatisticsManager.currentSession);
        assertFalse(data.isInTakeWithMe);
    }
}
