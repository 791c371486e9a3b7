/*
 * Stand-in for the Flutter embedding's FlutterActivity (io.flutter.embedding.android), which no
 * registry serves. Plain stand-in: a screen with an empty view where the Flutter UI would be
 * drawn. It runs no Dart code; the engine and its plugins are attached by whoever plays the
 * engine's part.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class FlutterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
