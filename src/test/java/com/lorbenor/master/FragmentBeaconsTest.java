/*
 * Checks the beacons list opened from the "Nearby" drawer item. A beacon reported in range before
 * the tap appears as the last row, and the header shows the "Nearby" title on a toolbar of colour
 * #FF1565C0. The close image and the back image each leave the fragment. It runs on
 * OptionalSdksTest.KeyedActivityMain, whose resources supply the SDK keys.
 */
package com.lorbenor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.lorbenor.beacotini.BeacoTini;
import com.lorbenor.beacotini.models.TiniModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentBeaconsTest extends ListsTestBase {

    /**
     * Uses the activity whose resources return a key for the optional SDKs, the setup under which
     * this test expects a "Nearby" drawer item.
     */
    @Override
    Class<? extends ActivityMain> activityClass() {
        return OptionalSdksTest.KeyedActivityMain.class;
    }

    @Test
    public void listsVisualizedBeaconsUnderTheCloneToolbarAndReturns() {
        // Reported before the drawer tap so the list built when the fragment opens already holds
        // it; OptionalSdksTest shows a beacon in range counts as visualized.
        BeacoTini.getInstance().beaconInRange(new TiniModel("Room 12: the volcano", "http://127.0.0.1/room12"));

        tapDrawer("Nearby");
        assertTrue(shown() instanceof FragmentBeacons);
        View root = shown().getView();
        assertEquals("Nearby", ((TextView) root.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(Color.parseColor("#FF1565C0"), ((ColorDrawable) root.findViewById(R.id.layoutToolbar).getBackground()).getColor());
        // Reads the last row because this beacon is the last one added.
        View beacon = row(shownList(), shownList().getCount() - 1);
        assertEquals("Room 12: the volcano", ((TextView) beacon.findViewById(android.R.id.text1)).getText().toString());

        root.findViewById(R.id.imageViewClose).performClick();
        idle();
        assertFalse(shown() instanceof FragmentBeacons);

        // Reopens the fragment so the back image is checked on its own, apart from close.
        tapDrawer("Nearby");
        shown().getView().findViewById(R.id.imageViewBack).performClick();
        idle();
        assertFalse(shown() instanceof FragmentBeacons);
    }
}
