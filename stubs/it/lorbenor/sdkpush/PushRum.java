// Stand-in for the push service SDK (it.lorbenor.sdkpush): entry point of the push service. There is
// no push server here: init accepts the key, and addToken registers a token made on this device.
// Results arrive on the main thread, as the service's answers would.
package it.lorbenor.sdkpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import it.lorbenor.sdkpush.models.PushRumApiListener;

public class PushRum {

    private static final PushRum instance = new PushRum();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String token;

    private PushRum() {
    }

    public static PushRum getInstance() {
        return instance;
    }

    /**
     * Starts the service with its key.
     */
    public void init(Context context, String key, final PushRumApiListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    /**
     * Registers this device's token with the service.
     */
    public void addToken(final PushRumApiListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (token == null)
                    token = UUID.randomUUID().toString();
                listener.onSuccess();
            }
        });
    }

    /**
     * The token registered by addToken, null before.
     */
    public String getToken() {
        return token;
    }
}
