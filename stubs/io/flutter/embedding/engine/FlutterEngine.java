package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Flutter's engine (the host program, not served): it runs no Dart. It attaches the
 * plugins added to it, and those that are ActivityAware to the activity it was created in, as
 * FlutterActivity does; its messenger is where the host's part plays Dart.
 */
public class FlutterEngine {
    private final Activity activity;
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final List<io.flutter.plugin.common.PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private long nextTextureId;

    private final TextureRegistry textureRegistry = new TextureRegistry() {
        @Override
        public SurfaceTextureEntry createSurfaceTexture() {
            final long id = nextTextureId++;
            final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            return new SurfaceTextureEntry() {
                @Override
                public SurfaceTexture surfaceTexture() {
                    return surfaceTexture;
                }

                @Override
                public long id() {
                    return id;
                }
            };
        }
    };

    private final ActivityPluginBinding activityBinding = new ActivityPluginBinding() {
        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addOnNewIntentListener(io.flutter.plugin.common.PluginRegistry.NewIntentListener listener) {
            newIntentListeners.add(listener);
        }
    };

    private final PluginRegistry plugins = new PluginRegistry() {
        @Override
        public void add(FlutterPlugin plugin) {
            plugin.onAttachedToEngine(pluginBinding);
            if (plugin instanceof ActivityAware && activity != null) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    };

    /** The engine of a Flutter activity: pass the activity; any other context gives no activity. */
    public FlutterEngine(Context context) {
        activity = context instanceof Activity ? (Activity) context : null;
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this,
                messenger, textureRegistry);
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** The messenger Dart's channels go through. */
    public BinaryMessenger getDartExecutor() {
        return messenger;
    }

    /** The activity's onNewIntent, handed to every listener. */
    public void onNewIntent(Intent intent) {
        for (io.flutter.plugin.common.PluginRegistry.NewIntentListener listener : new ArrayList<>(newIntentListeners)) {
            listener.onNewIntent(intent);
        }
    }
}
