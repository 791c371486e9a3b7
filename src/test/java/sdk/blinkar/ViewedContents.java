package sdk.blinkar;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Map;

import sdk.blinkar.models.Marker;

/**
 * Test helper for other packages: a fresh SDK instance, and contents put in its viewed lists as
 * scanning leaves them.
 */
public class ViewedContents {

    /**
     * Also forgets the share roots FileProvider read in an earlier test: Robolectric gives every
     * test a new data folder, while FileProvider keeps what it read first for the whole run.
     */
    public static void resetSdk() throws Exception {
        ArLorbenor.arLorbenor = new ArLorbenor();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A marker from its JSON form, e.g. {"target":{"n":"m1","mt":"Title"}}. */
    public static void addMarker(String json) {
        ArLorbenor.getInstance().arrayMarkerFound.add(new Gson().fromJson(json, Marker.class));
    }

    public static void addBarcode(BLKBarcode barcode) {
        ArLorbenor.getInstance().arrayBarcodeFound.add(barcode);
    }

    /** The engine keys a licensed init leaves, so a scanner started afterwards runs. */
    public static void licenseEngine() {
        ArLorbenor.getInstance().initParams.setVuforiaKey("engine-key");
        ArLorbenor.getInstance().initParams.setVuforiaDbAccess("db-access");
        ArLorbenor.getInstance().initParams.setVuforiaDbSecret("db-secret");
    }

    /** Lets the SDK's background tasks and the main looper run until both are quiet. */
    public static void settle() throws Exception {
        ArTesting.settle();
    }
}
