/*
 * Shared fixture for the list tests. Before each test it starts a LicenceServer, points the SDK at
 * it through the "sdk.blinkar.backend" system property, resets ViewedContents and builds the
 * activity through setup(). After each test it clears the property and stops the server.
 * Subclasses choose the activity through activityClass() and reach drawer items, fragments and
 * rows through the helpers.
 */
package com.lorbenor.master;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


import sdk.blinkar.ViewedContents;
import sdk.blinkar.server.LicenceServer;

/**
 * Starts the master ActivityMain with the SDK pointed at the refusing licence server, and taps
 * drawer items by their shown text.
 */
abstract class ListsTestBase {
    LicenceServer licence;
    ActivityController<? extends ActivityMain> controller;
    ActivityMain activity;

    /**
     * Overridden by tests that need the keyed activity from OptionalSdksTest.
     */
    Class<? extends ActivityMain> activityClass() {
        return ActivityMain.class;
    }

    @Before
    public void startApp() throws Exception {
        licence = LicenceServer.start();
        // Set before the activity is built, so SDK startup during setup() already sees the server
        // address.
        System.setProperty("sdk.blinkar.backend", licence.getUrl());
        ViewedContents.resetSdk();
        // setup() takes the activity through create, start and resume; idle() then runs work
        // queued meanwhile.
        controller = Robolectric.buildActivity(activityClass()).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stopServer() {
        System.clearProperty("sdk.blinkar.backend");
        licence.stop();
    }

    /**
     * Runs every task queued on the main looper; the tests call it after clicks and lifecycle
     * steps so their effects are in place before assertions.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the first drawer entry whose textViewItem text equals the argument, then idles.
     * Entries without that view are skipped, and no match fails the test with the name asked for.
     */
    void tapDrawer(String text) {
        LinearLayout items = activity.findViewById(R.id.drawerScrollable);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView item = items.getChildAt(i).findViewById(R.id.textViewItem);
            if (item != null && text.contentEquals(item.getText())) {
                items.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail("no drawer item " + text);
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    ListView shownList() {
        return shown().getView().findViewById(R.id.listView);
    }

    static View row(ListView list, int position) {
        // Asks the adapter for a new view with no convertView, so the row reflects current data
        // and settings at call time even if the list never laid it out.
        return list.getAdapter().getView(position, null, list);
    }
}
