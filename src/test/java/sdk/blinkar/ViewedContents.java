package sdk.blinkar;

import com.google.gson.Gson;

import sdk.blinkar.models.Marker;

/**
 * Test helper for other packages: a fresh SDK instance, and contents put in its viewed lists as
 * scanning leaves them.
 */
public class ViewedContents {

    public static void resetSdk() {
        ArLorbenor.arLorbenor = new ArLorbenor();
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
