package io.flutter.plugin.common;

import android.content.Intent;

/** Stand-in for Flutter's PluginRegistry: the registrar of the old registration path and the new-intent callback. */
public interface PluginRegistry {

    interface Registrar {
        BinaryMessenger messenger();
    }

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
