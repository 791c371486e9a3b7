package sdk.blinkar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import sdk.blinkar.ar.sdk.R;

/**
 * The scanner as a plain view, for apps that do not use ArFragment: it holds the same content as
 * the fragment and is handed to ArViewHelper.init together with its activity.
 */
public class ArView extends RelativeLayout {

    public ArView(Context context) {
        super(context);
        init(context);
    }

    public ArView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.fragment_ar, this);
    }
}
