/*
 * Exercises the viewed-contents list fragment through four drawer items that each filter one SDK
 * history: all contents, AR markers, QR barcodes and favourites. seed() records one marker and two
 * barcodes through ViewedContents and stars b2 in AppInfo. The tests then read rows built by the
 * list's adapter. They check the title and description split, tap routing to TakeWithMeActivity,
 * ActionActivity or the activity's drawer item interface, the star, share and trash images, and
 * share visibility that follows the SDK setting.
 */
package com.lorbenor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.models.CloneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import sdk.blinkar.ActionActivity;
import sdk.blinkar.ArLorbenor;
import sdk.blinkar.BLKBarcode;
import sdk.blinkar.TakeWithMeActivity;
import sdk.blinkar.ViewedContents;
import sdk.blinkar.lib.LorbenorUtils;

@RunWith(RobolectricTestRunner.class)
public class FragmentListTest extends ListsTestBase {
    /**
     * Two barcodes with distinct URLs so rows and favourites can be told apart; seed() stars b2
     * only.
     */
    private final BLKBarcode b1 = new BLKBarcode("http://127.0.0.1/b1");
    private final BLKBarcode b2 = new BLKBarcode("http://127.0.0.1/b2");

    /** Viewed in this order: marker m1 (sharable), barcode b1, barcode b2 (a favourite). */
    private void seed() {
        // The tests expect "mt" to split at "|" into title and description, "condivisione" true to
        // show the share image, and "tx" to name the image shared from the marker's folder.
        ViewedContents.addMarker("{\"firstReadingDate\":1000,\"target\":{\"n\":\"m1\",\"mt\":\"Volcano|Chapter 2\","
                + "\"condivisione\":true,\"tx\":\"tex.png\"}}");
        ViewedContents.addBarcode(b1);
        ViewedContents.addBarcode(b2);
        // Favourites hold URLs, so the Favourites filter matches b2 by b2.getUrl().
        AppInfo.getInstance().favouritesList.add(b2.getUrl());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listFromDrawerFiltersByTypeAndFavourites() {
        seed();
        tapDrawer("Viewed contents");
        assertEquals("Viewed contents", text(shown().getView(), R.id.textViewTitle));
        // One marker plus two barcodes; the tap test shows the rows run in viewing order: m1, b1,
        // b2.
        assertEquals(3, shownList().getCount());

        tapDrawer("Viewed AR contents");
        assertEquals(1, shownList().getCount());
        View marker = row(shownList(), 0);
        assertEquals("Volcano", text(marker, R.id.textView));
        assertEquals(View.VISIBLE, marker.findViewById(R.id.textViewDescription).getVisibility());
        assertEquals("Chapter 2", text(marker, R.id.textViewDescription));

        tapDrawer("Viewed QR codes");
        assertEquals(2, shownList().getCount());
        // A barcode row hides its description view (GONE) instead of showing empty text.
        assertEquals(View.GONE, row(shownList(), 0).findViewById(R.id.textViewDescription).getVisibility());

        tapDrawer("Favourites");
        assertEquals(1, shownList().getCount());
        assertEquals(b2, shownList().getItemAtPosition(0));
    }

    @Test
    public void titleEndingInTheSeparatorShowsAnEmptyDescription() {
        // A title ending in "|" gives a description view that stays shown with "" rather than
        // being hidden as on a barcode row.
        ViewedContents.addMarker("{\"firstReadingDate\":1000,\"target\":{\"n\":\"m1\",\"mt\":\"Volcano|\"}}");
        tapDrawer("Viewed AR contents");
        View marker = row(shownList(), 0);
        assertEquals("Volcano", text(marker, R.id.textView));
        assertEquals("", text(marker, R.id.textViewDescription));
    }

    @Test
    public void styleFontWithNoBundledResourceKeepsTheDefault() throws Exception {
        seed();
        Field font = CloneInfo.AppStyle.class.getDeclaredField("fontFamilyRegular");
        font.setAccessible(true);
        Object style = AppInfo.getInstance().cloneInfo.getStyle();
        Object bundled = font.get(style);
        font.set(style, "Missing-Font.ttf");
        try {
            tapDrawer("Viewed AR contents");
            assertEquals("Volcano", text(row(shownList(), 0), R.id.textView));
        } finally {
            font.set(style, bundled);
        }
    }

    @Test
    public void tapOpensMarkerAndBarcodeOrLeavesItToTheInterface() {
        seed();
        tapDrawer("Viewed contents");
        ListView list = shownList();

        // Taps go to swipeContainer; row 0 is marker m1, which opens TakeWithMeActivity with its
        // id as "markerId".
        row(list, 0).findViewById(R.id.swipeContainer).performClick();
        Intent marker = shadowOf(activity).getNextStartedActivity();
        assertEquals(TakeWithMeActivity.class.getName(), marker.getComponent().getClassName());
        assertEquals("m1", marker.getStringExtra("markerId"));

        row(list, 1).findViewById(R.id.swipeContainer).performClick();
        Intent barcode = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActionActivity.class.getName(), barcode.getComponent().getClassName());
        assertEquals(b1.getUrl(), barcode.getStringExtra("url"));

        final List<Object> handled = new ArrayList<>();
        // Once an interface is set, a barcode tap hands it the barcode. With this one returning
        // false, no activity starts, as the null check below shows.
        activity.setDrawerItemInterface((v, blkMarker, blkBarcode) -> {
            handled.add(blkBarcode);
            return false;
        });
        row(list, 2).findViewById(R.id.swipeContainer).performClick();
        assertEquals(b2, handled.get(0));
        // getNextStartedActivity removes each intent it returns, so the two earlier intents are
        // already gone and null means this tap started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void starTrashAndShareActOnTheRow() throws Exception {
        seed();
        tapDrawer("Viewed contents");
        ListView list = shownList();
        // Row for b1, kept for the star, share and trash clicks below.
        View barcode = row(list, 1);

        barcode.findViewById(R.id.imageStar).performClick();
        // Clearing the in-memory list and reloading from preferences shows the star click saved
        // the favourite, not only added it in memory.
        AppInfo.getInstance().favouritesList.clear();
        AppInfo.getInstance().loadPreferences(activity);
        assertTrue(AppInfo.getInstance().favouritesList.contains(b1.getUrl()));

        barcode.findViewById(R.id.imageShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser, and the send intent inside its EXTRA_INTENT carries the URL as
        // text.
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(b1.getUrl(), text.getStringExtra(Intent.EXTRA_TEXT));

        // A marker shares its texture image from its folder.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = LorbenorUtils.getTargetFolder("m1", activity);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "tex.png"))) {
            // A 4×4 PNG written as tex.png gives the marker the texture file its JSON names, so
            // sharing has an image to send.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        row(list, 0).findViewById(R.id.imageShare).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", image.getType());

        barcode.findViewById(R.id.imageTrash).performClick();
        // Trash removes b1 from the adapter (3 rows to 2), from the SDK's viewed barcodes and from
        // favourites.
        assertEquals(2, list.getCount());
        assertFalse(ArLorbenor.getInstance().getViewedBarcodes().contains(b1));
        assertFalse(AppInfo.getInstance().favouritesList.contains(b1.getUrl()));

        // In the starred list, taking the star off takes the row away.
        tapDrawer("Favourites");
        list = shownList();
        // b2 is the only favourite left; unstarring it empties the list (1 row to 0) and shows the
        // empty-state text.
        row(list, 0).findViewById(R.id.imageStar).performClick();
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.textViewInfoCampagne).getVisibility());
        assertEquals("No contents viewed yet", text(shown().getView(), R.id.textViewInfoCampagne));
    }

    @Test
    public void shareShowsOnlyWhenTheSdkAllowsIt() {
        seed();
        ViewedContents.addMarker("{\"firstReadingDate\":2000,\"target\":{\"n\":\"m2\",\"mt\":\"Plain\"}}");
        tapDrawer("Viewed AR contents");
        // Row 0 is m1, marked sharable; row 1 is m2, added after seed() and without that flag.
        assertEquals(View.VISIBLE, row(shownList(), 0).findViewById(R.id.imageShare).getVisibility());
        assertEquals(View.GONE, row(shownList(), 1).findViewById(R.id.imageShare).getVisibility());

        // With sharing turned off in the SDK, the share image and its divider are hidden even for
        // the sharable marker; row() builds a new view, so it reflects the setting.
        ArLorbenor.getInstance().setShareEnabled(false);
        View sharable = row(shownList(), 0);
        assertEquals(View.GONE, sharable.findViewById(R.id.imageShare).getVisibility());
        assertEquals(View.GONE, sharable.findViewById(R.id.layDivider).getVisibility());
    }
}
