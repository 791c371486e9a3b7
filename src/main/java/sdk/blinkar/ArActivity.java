/*
 * Runs a full-screen AR screen: onCreate adds an ArFragment, starts its scanners once onCreate has
 * returned, and swaps in a listener that forwards every ArLorbenor callback to the one set before.
 * The wrapper adds its own steps for errors, permission failures and take-with-me, and onDestroy
 * undoes the swap. A flash button toggles the torch and its icon, a back button closes the screen,
 * and each new touch is announced by local broadcast.
 */
package sdk.blinkar;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import sdk.blinkar.ar.sdk.R;

/**
 * Hosts ArFragment full screen. While alive it is registered as ArLorbenor's arActivity and wraps
 * the ArLorbenor listener so AR errors and permission failures also close this screen.
 */
public class ArActivity extends AppCompatActivity
{

    /**
     * Flipped only after switchFlash returns without throwing, so the icon chosen by updateUi
     * stays in step with it; it starts false, so the off icon shows at launch.
     */
    public boolean flashOn = false;

    private ArFragment arFragment;

    /**
     * Same object as this, kept so the anonymous classes below can pass the activity where their
     * own this would be the inner object.
     */
    private ArActivity mActivity;
    private ArLorbenor arLorbenor = ArLorbenor.getInstance();
    /**
     * Written by the onTakeWithMe wrapper and read in onResume; once true, the screen closes the
     * next time it resumes.
     */
    private boolean passedByTakeWithMe;
    // The listener set before this screen, and the wrapper that replaces it while it is alive
    private ArLorbenorInterface externalArListener, arListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar);

        mActivity = this;

        arFragment = new ArFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, arFragment);
        // The transaction is committed even if state has been saved, and is only scheduled, not
        // run, by this call.
        transaction.commitAllowingStateLoss();

        arLorbenor.arActivity = this;
        // Captured before being replaced, so the wrapper below forwards every callback to the
        // listener set beforehand, and onDestroy puts it back. A listener must already be set on
        // ArLorbenor, because each forward has no null check.
        externalArListener = arLorbenor.getArListener();
        arLorbenor.setArListener(arListener = new ArLorbenorInterface() {
            @Override
            public void onArError(String message) {
                Log.e("On AR Error ", message);
                // The screen starts closing before the outer listener hears of the error.
                onBackPressed();
                externalArListener.onArError(message);

            }

            @Override
            public void onLoadingMarker(BLKMarker marker) {
                externalArListener.onLoadingMarker(marker);
            }

            @Override
            public void onLoadedMarker(BLKMarker marker) {
                externalArListener.onLoadedMarker(marker);
            }

            @Override
            public void onTakeWithMe(BLKMarker marker) {
                // The flag is set through the UI thread, the same thread onResume reads it on; the
                // outer listener is called without waiting for that write.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        passedByTakeWithMe = true;
                    }
                });
                externalArListener.onTakeWithMe(marker);
            }



            @Override
            public void onRequestPermissionsFailed() {
                // mActivity is used because this here would be the anonymous listener, not a
                // Context.
                Toast.makeText(mActivity,"Permission denied",Toast.LENGTH_SHORT).show();
                onBackPressed();
                externalArListener.onRequestPermissionsFailed();
            }

            @Override
            public void onVideoEnded(BLKMarker marker) {
                externalArListener.onVideoEnded(marker);
            }



            @Override
            public void onBarcodeFound(BLKBarcode barcode) {
                externalArListener.onBarcodeFound(barcode);
            }

            @Override
            public void onArStartMatching(BLKMarker marker) {
                externalArListener.onArStartMatching(marker);
            }

            @Override
            public void onArStopMatching(BLKMarker marker) {
                externalArListener.onArStopMatching(marker);
            }

            @Override
            public void onSelfieSnapshotTaken(Bitmap bitmap,String path) {
                externalArListener.onSelfieSnapshotTaken(bitmap,path);
            }

            @Override
            public Boolean shouldDownloadMarker(BLKMarker marker) {
                // The outer listener alone decides whether the marker is downloaded; the wrapper
                // adds nothing.
                return externalArListener.shouldDownloadMarker(marker);
            }
        });


        // Posting to the container's queue runs startScanners after onCreate returns, rather than
        // before the transaction above has been carried out.
        findViewById(R.id.fragmentContainer).post(new Runnable() {
            @Override
            public void run() {
                arFragment.startScanners();
            }
        });

        findViewById(R.id.buttonFlash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    arLorbenor.switchFlash();
                    // If switchFlash throws, the catch skips this line and updateUi, so flag and
                    // icon stay as they were.
                    flashOn = !flashOn;
                    updateUi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

            updateUi();

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        updateUi();


    }


    /**
     * The one place the flash icon is chosen, from flashOn alone.
     */
    private void updateUi() {
        ((ImageView)findViewById(R.id.buttonFlash)).setImageResource(flashOn ? R.drawable.icon_light_on : R.drawable.icon_light);

    }

    @Override
    protected void onResume() {
        // After take-with-me, coming back finishes the screen instead of showing it again; the
        // flag is never cleared, since the activity is ending.
        if(passedByTakeWithMe)
            finish();
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only ACTION_DOWN broadcasts, so a tap and its moves and lift send one message per
        // gesture.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                ArLorbenor.sendLocalBroadcast(mActivity, "screen-touch-event",new Pair<>("name", ArLorbenor.BroadcastAction.ar_activity.toString()));
            }

                // Every event, broadcast or not, still goes on to the normal dispatch so buttons
                // and the fragment get their touches.
                return super.dispatchTouchEvent(ev);
        }


    @Override
    protected void onDestroy() {
        try {
            // Clears the back-reference set in onCreate, so ArLorbenor does not keep a destroyed
            // activity, and gives back the listener this screen wrapped, unless a later screen
            // has wrapped this screen's wrapper since.
            arLorbenor.arActivity = null;
            if (arLorbenor.getArListener() == arListener)
                arLorbenor.setArListener(externalArListener);

        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();

    }
}
