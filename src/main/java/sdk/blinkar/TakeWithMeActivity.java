/*
 * Shows the content of one recognised marker on its own screen: a video in the first child of a
 * ViewFlipper, or a still texture in the second, where taps are mapped to the marker's actions.
 * onCreate takes the marker from the shared ArLorbenor instance or from a "markerId" extra, wires
 * the buttons, starts a statistics session and, for a video, lets the prepare callback decide
 * whether to resume, restart or show the texture. endVideo moves from video to texture, and
 * enterFullScreen and exitFullScreen toggle the toolbar with a 3-second timer while the video is
 * shown. onPause saves the video position for the next prepare, and onBackPressed closes the
 * statistics session.
 */
package sdk.blinkar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import sdk.blinkar.ar.sdk.R;
import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.lib.SmartVideoView;
import sdk.blinkar.lib.Utils;
import sdk.blinkar.models.Marker;

public class TakeWithMeActivity extends AppCompatActivity {
    private Marker currentMarker;
    /**
     * Stays true until the first video prepare, so that only that prepare continues from the
     * position held in the shared instance.
     */
    private boolean isFirstTime;
    private ArLorbenor data;

    private StatisticsManager stats;

    private TakeWithMeActivity mActivity;
    private ViewFlipper viewFlipper;
    private RelativeLayout layFinalTexture;
    private SmartVideoView smartVideoView;
    private PhotoView imageView;
    private ProgressBar progressBar;
    private ImageView imageViewBack;
    private ImageView imageViewSkipVideo;
    private ImageView imageViewShare;
    private TextView textViewTitle;
    /**
     * Size in pixels of the texture, used to turn taps into marker coordinates; onCreate fills it
     * from the texture file's bounds, and the video's size is used only when that gave zero or
     * less.
     */
    private int originalImageWidth;
    private int originalImageHeight;
    /**
     * Playback position saved by onPause while the video child is shown, and restored by the next
     * prepare.
     */
    private int videoPosition;
    private Finals.SessionType sessionType;
    private Bitmap backgroundBitmap;
    /**
     * Set by every onPause and consumed by the next video prepare, which then seeks back to
     * videoPosition.
     */
    private boolean exitedWithPause;
    private boolean twmOpenedFromAr;
    /**
     * Set when sharing found no write permission, so that the resume after the permission dialog
     * does not restart the video.
     */
    private boolean permissionRequested;
    /**
     * True when the share button paused a playing video; onResume uses it to start playback again.
     */
    private boolean wasPlaying;
    private View statusBar;
    private LinearLayout toolbar;
    private boolean isFullScreen;
    /**
     * Holds at most one pending return to full screen; each new schedule cancels the previous
     * timer.
     */
    private Timer exitFullScreenTask;
    /**
     * One-shot flag from the "paused" extra: the first start decision honours it and then clears
     * it.
     */
    private boolean startWithPause;
    /**
     * Remembered so that a granted permission can run the same action again in
     * onRequestPermissionsResult.
     */
    private Marker.TargetBean.ActBean lastAction;
    /**
     * Set by endVideo so that a prepare after a pause stays on the texture instead of replaying.
     */
    private boolean videoCompleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_with_me);

        data = ArLorbenor.getInstance();

        mActivity = this;
        videoCompleted = false;

        // Cleared again in onBackPressed, on every path that closes the screen through it.
        data.isInTakeWithMe = true;
        // Lets the shared instance close this screen through onBackPressed, so the statistics
        // session is stopped as on a manual back.
        data.setTWMListener(new ArLorbenorTWMInterface() {
            @Override
            public void onFinishRequested() {
                onBackPressed();
            }
        });

        // Empties the channel list of the target of every marker found so far, not only the one
        // shown here.
        for(Marker marker : data.arrayMarkerFound)
            marker.getTarget().getChannels().clear();

        //inizializzo le statistiche
        stats = StatisticsManager.getInstance();

        // carico il marker cliccato
        currentMarker = data.getLastMarkerRecognized();
        isFirstTime = true;

        // trovo il riferimento alle View del layout
        viewFlipper = findViewById(R.id.viewFlipper);
        layFinalTexture = findViewById(R.id.layFinalTexture);
        smartVideoView = findViewById(R.id.smartVideoView);
        imageView = findViewById(R.id.imageView);
        progressBar = findViewById(R.id.progressBar);
        imageViewBack = findViewById(R.id.imageViewNavigationBack);
        imageViewSkipVideo = findViewById(R.id.imageViewSkipVideo);
        imageViewShare = findViewById(R.id.imageViewShare);
        textViewTitle = findViewById(R.id.textViewTitle);
        statusBar = findViewById(R.id.statusBar);
        toolbar = findViewById(R.id.toolbar);

        sessionType = Finals.SessionType.TAKE_WITH_ME;
        // With a "markerId" extra, the marker must already be in arrayMarkerFound; contains and
        // indexOf compare with Marker's equals against a Marker built from the id alone. If it is
        // not there, the screen closes and onCreate returns before any listener is wired.
        if (getIntent().hasExtra("markerId")) {
            sessionType = Finals.SessionType.CAMPAGNE_VISUALIZZATE;
            Marker marker = new Marker(getIntent().getStringExtra("markerId"));
            if(data.arrayMarkerFound.contains(marker)) {
                currentMarker = data.arrayMarkerFound.get(data.arrayMarkerFound.indexOf(marker));
                // Gestione aggiornamento parametri in realtà aumentata
                if (getIntent().hasExtra("replaceParameters")) {
                    // Resets the marker's parameter values first, and only recomputes them when
                    // the target declares parameters.
                    currentMarker.restoreOriginalAndRandomValues();
                    if (currentMarker.getTarget().hasParameters(mActivity))
                        currentMarker.changeParametersValues(mActivity);
                }
            }
            else {
                onBackPressed();
                return;
            }
            // Read only in this branch; without "markerId" the flag is forced to true, and
            // getBroadcastAction uses it to pick the twm_ or vc_ broadcast names.
            if (getIntent().hasExtra("twmOpenedFromAr"))
                twmOpenedFromAr = getIntent().getBooleanExtra("twmOpenedFromAr", false);
        } else {
            twmOpenedFromAr = true;
        }

        // Locale.setDefault changes the default locale for the whole process, not just for this
        // screen.
        if (getIntent().hasExtra("lang")) {
            final String languageToLoad = getIntent().getStringExtra("lang");
            Locale.setDefault(new Locale(languageToLoad));
        }

        startWithPause = false;
        if (getIntent().hasExtra("paused")) {
            startWithPause = getIntent().getBooleanExtra("paused", false);
        }

        // implemento il listener del pulsante back
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        imageViewSkipVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smartVideoView.pause();
                endVideo();
            }
        });

        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses a playing video before the share flow, and remembers it so that onResume
                // can start it again.
                if (smartVideoView.videoView.isPlaying()) {
                    smartVideoView.pause();
                    wasPlaying = true;
                }
                new BLKMarker(currentMarker).share(mActivity);
                // When write permission is missing, the share flow is taken to ask for it, so the
                // next onResume must not restart playback.
                if (!Utils.hasWriteStoragePermission(mActivity)) {
                    permissionRequested = true;
                }
            }
        });

        smartVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles full screen; returning false leaves the event to the
                // video view's own handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isFullScreen) {
                        exitFullScreen();
                    } else {
                        enterFullScreen();
                    }
                }
                return false;
            }
        });

        //titolo campagna
        textViewTitle.setText("");

        if (currentMarker != null) {
            switch(currentMarker.getTargetType()){
                case TEXTURE:
                    // These values are overwritten further down by the texture file's bounds; they
                    // only matter if that decode cannot be reached.
                    originalImageWidth = (int) currentMarker.getWidth(this);
                    originalImageHeight = (int) currentMarker.getHeight(this);

                    viewFlipper.setDisplayedChild(1);
                    imageViewSkipVideo.setVisibility(View.GONE);
                    imageViewShare.setVisibility(data.isShareEnabled() && currentMarker.getTarget().isCondivisione() ? View.VISIBLE : View.GONE);
                    // For a texture, the session and the bitmap-viewing timer start at once,
                    // because no video phase comes first.
                    stats.startSession(sessionType, currentMarker, data);
                    ArLorbenor.sendLocalBroadcast(mActivity, "ar-stats-action", new Pair[]{new Pair<>("name", getBroadcastAction(false).toString()), new Pair<>("arg", currentMarker.getTarget().getN())});
                    stats.startBitmapViewing();
                    break;
                case VIDEO:
                    // A video that already reached its end opens on the texture with a texture
                    // broadcast, and its state is reset to READY. Otherwise the video child is
                    // shown and a video broadcast is sent.
                    if (currentMarker.getTarget().getState() == VideoPlayerHelper.MEDIA_STATE.REACHED_END) {
                        ArLorbenor.sendLocalBroadcast(mActivity, "ar-stats-action", new Pair[]{new Pair<>("name", getBroadcastAction(false).toString()), new Pair<>("arg", currentMarker.getTarget().getN())});
                        currentMarker.getTarget().setState(VideoPlayerHelper.MEDIA_STATE.READY);
                        viewFlipper.setDisplayedChild(1);
                    } else {
                        viewFlipper.setDisplayedChild(0);
                        ArLorbenor.sendLocalBroadcast(mActivity, "ar-stats-action", new Pair[]{new Pair<>("name", getBroadcastAction(true).toString()), new Pair<>("arg", currentMarker.getTarget().getN())});
                    }
                    stats.startSession(sessionType, currentMarker, data);
                    // The prepare listener below can run more than once, for example after
                    // returning from a pause; isFirstTime, exitedWithPause and videoCompleted
                    // decide which branch runs.
                    smartVideoView.setVideoPath(currentMarker.getFullFileName(this, Finals.TargetFileType.VP));
                    smartVideoView.setOnVideoPreparedListener(new SmartVideoView.OnPreparedListener() {
                        @Override
                        public void onVideoPrepared(MediaPlayer mediaPlayer) {
                            if (originalImageWidth <= 0) originalImageWidth = smartVideoView.getVideoWidth();
                            if (originalImageHeight <= 0) originalImageHeight = smartVideoView.getVideoHeight();

                            if (viewFlipper.getDisplayedChild() == 0) {
                                // Once a seek finishes, exitFullScreen runs on the UI thread: it
                                // shows the toolbar and controller and schedules the return to
                                // full screen after 3000 ms.
                                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                    @Override
                                    public void onSeekComplete(MediaPlayer mp) {
                                        smartVideoView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                exitFullScreen();
                                            }
                                        });
                                    }
                                });
                            }


                            // For campaigns opened by id, the video always restarts from 0 and the
                            // method returns here, so the isFirstTime and exitedWithPause branches
                            // never run for this session type.
                            if (sessionType == Finals.SessionType.CAMPAGNE_VISUALIZZATE) {
                                smartVideoView.seekTo(0);
                                if (!startWithPause) smartVideoView.start();
                                startWithPause = false;
                                imageViewShare.setVisibility(View.GONE);
                                imageViewSkipVideo.setVisibility(View.VISIBLE);
                                smartVideoView.showController(0);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        enterFullScreen();
                                    }
                                }, 3000);
                                return;
                            }

                            // Only the first prepare continues from the position kept in the
                            // shared instance. onCreate has already reset a video that reached its
                            // end to READY, so the texture it chose is what tells them apart.
                            if (isFirstTime) {
                                isFirstTime = false;
                                if (viewFlipper.getDisplayedChild() == 0) {
                                    viewFlipper.setDisplayedChild(0);
                                    smartVideoView.seekTo(data.positionMediaPlayer);
                                    if (!startWithPause) smartVideoView.start();
                                    startWithPause = false;
                                    imageViewSkipVideo.setVisibility(View.VISIBLE);
                                    imageViewShare.setVisibility(View.GONE);
                                    smartVideoView.showController(0);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            enterFullScreen();
                                        }
                                    }, 3000);
                                } else {
                                    // The texture child was chosen in onCreate, so the video is
                                    // rewound and the state reset, leaving the next replay to
                                    // start from the beginning.
                                    currentMarker.getTarget().setState(VideoPlayerHelper.MEDIA_STATE.READY);
                                    smartVideoView.seekTo(0);
                                    viewFlipper.setDisplayedChild(1);
                                }
                            }

                            // Returning from a pause: seek back to the saved position, then stay
                            // on the texture if the video had ended, or else resume playback and
                            // return to full screen after 3000 ms.
                            if (exitedWithPause) {
                                exitedWithPause = false;
                                smartVideoView.seekTo(videoPosition);
                                if (videoCompleted) {
                                    viewFlipper.setDisplayedChild(1);
                                    videoCompleted = false;
                                }
                                else {
                                    smartVideoView.start();
                                    imageViewSkipVideo.setVisibility(View.VISIBLE);
                                    imageViewShare.setVisibility(View.GONE);
                                    smartVideoView.showController(0);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            enterFullScreen();
                                        }
                                    }, 3000);
                                }
                            }
                        }
                    });
                    // Natural completion takes the same path as the skip button.
                    smartVideoView.getVideoView().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            endVideo();
                        }
                    });
                    break;
                default: finish();
            }

            // inJustDecodeBounds reads only the texture's dimensions without allocating pixels; on
            // a decode error Android sets outWidth and outHeight to -1.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(currentMarker.getFullFileName(this, Finals.TargetFileType.TX), options);
            originalImageWidth = options.outWidth;
            originalImageHeight = options.outHeight;

            // creo il bitmap in background
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    // The field is also handed to performAction, so it stays null until this task
                    // has finished.
                    backgroundBitmap = null;
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    final Bitmap bitmapBack = BitmapFactory.decodeFile(currentMarker.getBackgroundFileName(mActivity, Finals.TargetFileType.TX), options);
                    if (bitmapBack == null) {
                        final Bitmap bitmap = BitmapFactory.decodeFile(currentMarker.getFullFileName(mActivity, Finals.TargetFileType.TX), options);
                        if (bitmap == null) {
                            backgroundBitmap = Bitmap.createBitmap(800,600, Bitmap.Config.ARGB_8888);
                        } else {
                            backgroundBitmap = bitmap;
                        }
                    }
                    else {
                        final Bitmap bitmap = BitmapFactory.decodeFile(currentMarker.getFullFileName(mActivity, Finals.TargetFileType.TX), options);
                        if (bitmap == null) {
                            backgroundBitmap = bitmapBack;
                        } else {
                            backgroundBitmap = Marker.overlay(bitmapBack, bitmap);
                        }
                    }
                    return backgroundBitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // onPostExecute runs on the UI thread, so the view can be set here directly.
                    imageView.setImageBitmap(bitmap);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            imageView.setOnPhotoTapListener(new OnPhotoTapListener() {
                public int imageViewHeight;
                public int imageViewWidth;

                @Override
                public void onPhotoTap(ImageView view, float x, float y) {
                    final Marker.TargetBean.ActBean action;
                    // Compares height/width ratios to tell whether the texture fills the width or
                    // the height of the layout, then maps PhotoView's 0..1 tap fractions to pixels
                    // with the origin at the texture's centre and y pointing up.
                    final float texturePlacementRatio = (float) layFinalTexture.getHeight() / layFinalTexture.getWidth();
                    final float originalImageRatio = ((float) originalImageHeight / originalImageWidth);
                    int x_coord;
                    int y_coord;
                    // converte il tocco in coordinate relative al centro dell'immagine originale
                    if (originalImageRatio < texturePlacementRatio) {
                        imageViewWidth = layFinalTexture.getWidth();
                        imageViewHeight = (int) (imageViewWidth * originalImageRatio);
                        y_coord = (((int) (originalImageHeight * y - originalImageHeight / 2))* -1);
                        x_coord = (int) (originalImageWidth * (imageViewWidth * x) / imageView.getWidth()) - originalImageWidth / 2;
                    } else {
                        imageViewHeight = layFinalTexture.getHeight();
                        imageViewWidth = (int) (imageViewHeight / originalImageRatio);
                        x_coord = (int) (originalImageWidth * x - originalImageWidth / 2);
                        y_coord = originalImageHeight / 2 - (int) (originalImageHeight * (imageViewHeight * y) / imageView.getHeight());
                    }
                    // The result may be null when no action area is hit; performAction is still
                    // called and then skips only the broadcast.
                    action = currentMarker.getActionSelected(x_coord, y_coord);
                    lastAction = action;
                    performAction(action);
                }
            });

            // Runs for videos too, so the share button is visible until the prepare callback hides
            // it.
            imageViewShare.setVisibility(!data.isShareEnabled() || !currentMarker.getTarget().isCondivisione() ? View.GONE : View.VISIBLE);
        } else onBackPressed();
    }

    /**
     * Moves from video to texture: statistics switch from video to bitmap viewing, a texture
     * broadcast is sent, skip gives way to share, the AR listener is told, and the toolbar
     * returns. The controller is hidden on the next UI pass and again 2000 ms later. A pending
     * full-screen timer stays harmless, because enterFullScreen only changes anything while the
     * video child is shown.
     */
    private void endVideo() {
        videoCompleted = true;
        viewFlipper.setDisplayedChild(1);
        stats.stopVideoViewing();
        stats.startBitmapViewing();
        ArLorbenor.sendLocalBroadcast(mActivity, "ar-stats-action", new Pair[]{new Pair<>("name", getBroadcastAction(false).toString()), new Pair<>("arg", currentMarker.getTarget().getN())});
        imageViewSkipVideo.setVisibility(View.GONE);
        imageViewShare.setVisibility(data.isShareEnabled() && currentMarker.getTarget().isCondivisione() ? View.VISIBLE : View.GONE);
        if (data.getArListener() != null)
            data.getArListener().onVideoEnded(new BLKMarker(currentMarker));
        statusBar.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        smartVideoView.post(new Runnable() {
            @Override
            public void run() {
                smartVideoView.hideController();
                smartVideoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        smartVideoView.hideController();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Broadcasts the action id only for a real action, then hands even a null action to
     * Marker.performAction. The callbacks can switch back to the video, swap the displayed bitmap,
     * or ask for permissions. Those request codes come back to onRequestPermissionsResult, which
     * runs lastAction again.
     */
    private void performAction(Marker.TargetBean.ActBean action) {
        if (action != null) {
            ArLorbenor.sendLocalBroadcast(mActivity, "drs-send-action", new Pair[]{new Pair<>("name", ArLorbenor.BroadcastAction.action_performed.toString()), new Pair<>("arg", currentMarker.getTarget().getN()), new Pair<>("markerActionId", action.getAid()+"")});
        }
        Marker.performAction(mActivity, action, currentMarker, data.licenseType,
                new Marker.OnActionPerformed() {
                    @Override
                    public void onVideoReplay() {
                        viewFlipper.setDisplayedChild(0);
                        smartVideoView.start();
                        imageViewSkipVideo.setVisibility(View.VISIBLE);
                        imageViewShare.setVisibility(View.GONE);
                    }

                    @Override
                    public void onBitmapChange(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onNeedWriteStoragePermission() {
                        // backgroundBitmap is passed as it is at this moment, and may still be
                        // null if the decoding task is still running.
                        mActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Finals.REQUEST_PERMISSION_DOWNLOAD_IMAGE);
                    }

                    @Override
                    public void onNeedCallPhonePermission() {
                        mActivity.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, Finals.REQUEST_PERMISSION_CALL_PHONE);
                    }

                    @Override
                    public void onDialogMissingNetworkShowing(boolean b) {}
                }, backgroundBitmap);
    }

    @Override
    protected void onDestroy() {
        // Drops the callback so the shared instance no longer reaches this destroyed activity.
        data.setTWMListener(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        stats.pauseSession();
        exitedWithPause = true;
        // The position is read only while the video child is shown; on the texture the last saved
        // value is kept.
        if (viewFlipper.getDisplayedChild() == 0)
            videoPosition = smartVideoView.getVideoView().getCurrentPosition();
        super.onPause();
    }

    @Override
    protected void onStop() {
        data.actionOpenedForArFragment = false;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Statistics resume first; an action still being timed, such as one opened outside this
        // screen, is closed at the current epoch.
        stats.resumeSession();
        if (stats.hasAction())
            stats.stopAction(LorbenorUtils.getEpoch());

        // The video surface is hidden whenever the texture child is shown, and shown again
        // otherwise.
        if (viewFlipper.getDisplayedChild() == 1)
            smartVideoView.getVideoView().setVisibility(View.GONE);
        else
            smartVideoView.getVideoView().setVisibility(View.VISIBLE);

        // Playback restarts only after the share button paused it and no permission dialog was
        // raised, and even then startWithPause can hold it. permissionRequested is cleared on
        // every resume.
        if (!permissionRequested && wasPlaying) {
            if (!startWithPause) smartVideoView.start();
            startWithPause = false;
            wasPlaying = false;
        }
        permissionRequested = false;
        LorbenorUtils.deleteShareImage();
    }

    /**
     * Can be called from a Handler or from a Timer thread, so the view changes go through
     * runOnUiThread. isFullScreen becomes true even when the texture is shown, although the window
     * then stays unchanged.
     */
    private void enterFullScreen() {
        isFullScreen = true;

        // Cancelling here also stops the timer whose task is calling this method, so no second
        // return is queued.
        if (exitFullScreenTask != null) {
            exitFullScreenTask.cancel();
            exitFullScreenTask = null;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewFlipper.getDisplayedChild() == 0) {
                    statusBar.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    toolbar.post(new Runnable() {
                        @Override
                        public void run() {
                            smartVideoView.hideController();
                        }
                    });
                }
            }
        });
    }

    /**
     * Restores the toolbar and status bar. While the video is shown, it also shows the controller
     * and schedules a single return to full screen 3000 ms later on a fresh Timer.
     */
    private void exitFullScreen() {
        isFullScreen = false;
        statusBar.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (viewFlipper.getDisplayedChild() == 0) {
            smartVideoView.showController(0);
            if (exitFullScreenTask != null)
                exitFullScreenTask.cancel();
            exitFullScreenTask = new Timer();
            exitFullScreenTask.schedule(new TimerTask() {
                @Override
                public void run() {
                    enterFullScreen();
                }
            }, 3000);
        }
    }

    @Override
    public void onBackPressed() {
        // The one place where the statistics session is closed; it is reached from the back key,
        // the back icon, the TWM listener and the early exits in onCreate.
        stats.stopSession(LorbenorUtils.getEpoch());
        data.isInTakeWithMe = false;
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Finals.REQUEST_PERMISSION_SHARE_MARKER:
                // Only the first grant result is checked; an empty array, as when the request is
                // cancelled, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    new BLKMarker(currentMarker).share(this);
                break;
            case Finals.REQUEST_PERMISSION_DOWNLOAD_IMAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    performAction(lastAction);
                break;
            case Finals.REQUEST_PERMISSION_CALL_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    performAction(lastAction);
                break;
        }
    }

    /**
     * TAKE_WITH_ME always gives twm_ names; other session types give twm_ when opened from AR and
     * vc_ otherwise. For example, a campaign opened by id with twmOpenedFromAr false gives
     * vc_display_video for a video.
     */
    private ArLorbenor.BroadcastAction getBroadcastAction(boolean isVideo) {
        if (sessionType == Finals.SessionType.TAKE_WITH_ME) {
            if (isVideo) return ArLorbenor.BroadcastAction.twm_display_video;
            else return ArLorbenor.BroadcastAction.twm_display_texture;
        } else {
            if (twmOpenedFromAr) {
                if (isVideo) return ArLorbenor.BroadcastAction.twm_display_video;
                else return ArLorbenor.BroadcastAction.twm_display_texture;
            } else {
                if (isVideo) return ArLorbenor.BroadcastAction.vc_display_video;
                else return ArLorbenor.BroadcastAction.vc_display_texture;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each ACTION_DOWN anywhere in the window is broadcast before normal dispatch, and the
        // event is not consumed here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            ArLorbenor.sendLocalBroadcast(mActivity, "screen-touch-event", new Pair[]{new Pair<>("name", ArLorbenor.BroadcastAction.twm_activity.toString())});
        return super.dispatchTouchEvent(ev);
    }
}
