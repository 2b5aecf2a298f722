package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

/** Stand-in for Flutter's ActivityPluginBinding. */
public interface ActivityPluginBinding {
    Activity getActivity();

    /**
     * Flutter's binding also has removeOnNewIntentListener.
     */
    void addOnNewIntentListener(PluginRegistry.NewIntentListener listener);
}
