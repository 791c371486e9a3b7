package sdk.blinkar;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import sdk.blinkar.ar.sdk.R;

/**
 * A thin fragment: every lifecycle step and public action goes to the ArViewHelper singleton, so
 * all instances share one helper state.
 */
public class ArFragment extends Fragment
{


    private ArViewHelper arViewHelper = ArViewHelper.getInstance();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        arViewHelper.onAttach(context);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arViewHelper.onCreate();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        arViewHelper.onViewCreated(view,this);
    }

    @Override
    public void onStart() {
        super.onStart();
        arViewHelper.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        arViewHelper.onResume();
    }

    /**
     * The helper is paused before super and resumed after it. Helper setup therefore sits inside
     * the fragment's own lifecycle on the way up and on the way down.
     */
    @Override
    public void onPause() {
        arViewHelper.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        arViewHelper.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        arViewHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Starts both the barcode scanner and the Augmented Reality experience.
     * Barcode results are delivered to
     * {@link ArLorbenorInterface#onBarcodeFound(BLKBarcode)}.
     */
    public void startScanners(){
        arViewHelper.startScanners();
    }


    /**
     * Starts only the Augmented Reality (AR) experience.
     */
    public void startAR() {
        arViewHelper.startAR();
    }

    /**
     * Starts only the Barcode scanning experience.
     */
    public void startBarcodeScanner() {
        arViewHelper.startBarcodeScanner();
    }

    /**
     * Stops both barcode scanning and the Augmented Reality (AR) experience.
     */
    public void stopScanners() {
            arViewHelper.stopScanners();

    }

    /**
     * Stops both barcode scanning and the Augmented Reality (AR) experience.
     *
     * @deprecated Use {@link #stopScanners()} instead.
     */
    @Deprecated
    public void stopAR() {
        arViewHelper.stopScanners();
    }



    /**
     * ArApplicationSession only reapplies camera focus while the helper returns null here.
     */
    public BLKMarker getCurrentBlkMarker() {
        return arViewHelper.getCurrentBlkMarker();
    }
    /**
     * Starts playing the video and audio content of the matched marker.
     */
    public void playArExperience() {
        arViewHelper.playArExperience();
    }

    /**
     * Pauses playback of the video and audio content of the matched marker.
     */
    public void pauseArExperience() {
        arViewHelper.pauseArExperience();
    }

    /**
     * Captures a screenshot of the current AR view.
     */
    public void doScreenShot() {
        arViewHelper.doScreenShot();
    }

    /**
     * Cancels the ongoing marker download.
     */
    public void cancelMarkerDownload() {
        arViewHelper.cancelMarkerDownload();
    }

    /**
     * Used by BLKMarker.share(Fragment) to learn when the sharing media is prepared.
     */
    PreparingInterface getPreparingChooserListener() {
        return arViewHelper.getPreparingChooserListener();
    }

    public interface PreparingInterface {
        void onPrepared();
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        arViewHelper.onConfigurationChanged();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // super is not called, and only the request code and results reach the helper.
        // BLKMarker.share asks for permission with code 30040 through this fragment.
        arViewHelper.onRequestPermissionResult(requestCode,grantResults);
    }





}
