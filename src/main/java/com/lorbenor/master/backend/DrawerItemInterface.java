package com.lorbenor.master.backend;

import android.view.View;

import sdk.blinkar.BLKBarcode;
import sdk.blinkar.BLKMarker;

/**
 * Lets the app handle a tapped viewed-content row first. Exactly one of blkMarker and blkBarcode
 * is non-null. Returning true lets the list open the item through the SDK as well.
 */
public interface DrawerItemInterface {
    boolean onActionSelected(View v, BLKMarker blkMarker, BLKBarcode blkBarcode);
}
