/*
 * Declares an Android activity that inherits all its behavior from FlutterActivity unchanged.
 */
package com.misator.hubsmart

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
