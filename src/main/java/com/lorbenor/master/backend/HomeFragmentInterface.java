package com.lorbenor.master.backend;

/**
 * Taps on the home screen, handed to the activity.
 */
public interface HomeFragmentInterface {
    void onStartScanner();

    void onStartScannerAr();

    void onStartScannerBarcode();

    void onStartAudio();

    void onOpenDrawer();

    void onShare();
}
