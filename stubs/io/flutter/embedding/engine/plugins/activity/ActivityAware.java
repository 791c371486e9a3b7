/*
 * Stand-in for io.flutter.embedding.engine.plugins.activity.ActivityAware, which no registry
 * serves. Plain stand-in: the callbacks a plugin gets as the engine's activity comes and goes.
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
