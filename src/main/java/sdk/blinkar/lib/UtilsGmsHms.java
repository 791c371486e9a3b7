package sdk.blinkar.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Location through Google Play services. Callers check the location permissions first.
 */
public class UtilsGmsHms {

    /**
     * Reports the last known location: (true, Location) when there is one, (false, null) when
     * there is none.
     */
    @SuppressLint("MissingPermission")
    public static void getGmsHmsLocation(Context context, final ResultInterface resultInterface) {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        client.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                Location location = task.isSuccessful() ? task.getResult() : null;
                resultInterface.onResult(location != null, location);
            }
        });
    }
}
