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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Flutter's engine (the host program, not served): it runs no Dart. It attaches the
 * plugins added to it, and those that are ActivityAware to the activity it was created in, as
 * FlutterActivity does; its messenger is where the host's part plays Dart.
 */
public class FlutterEngine {
    private Activity activity;
    private final List<FlutterPlugin> attached = new ArrayList<>();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final List<io.flutter.plugin.common.PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private long nextTextureId;
    /** The ids of the textures registered and not yet released, as Flutter's renderer keeps them. */
    private final Set<Long> textures = new HashSet<>();

    private final TextureRegistry textureRegistry = new TextureRegistry() {
        @Override
        public SurfaceTextureEntry createSurfaceTexture() {
            final long id = nextTextureId++;
            final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            textures.add(id);
            return new SurfaceTextureEntry() {
                @Override
                public SurfaceTexture surfaceTexture() {
                    return surfaceTexture;
                }

                @Override
                public long id() {
                    return id;
                }

                @Override
                public void release() {
                    surfaceTexture.release();
                    textures.remove(id);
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
            // Unlike Flutter, which ignores a second plugin of the same class, this stub attaches
            // every plugin added.
            attached.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (plugin instanceof ActivityAware && activity != null) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    };

    /** The engine of a Flutter activity: pass the activity; any other context gives no activity. */
    public FlutterEngine(Context context) {
        // Unlike Flutter, whose engine constructor attaches no activity, this stub takes the
        // activity from the context.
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

    /**
     * A configuration change (a rotation): the activity is destroyed, so the plugins are detached
     * from it and its new-intent listeners are dropped until reattachToActivityForConfigChanges.
     */
    public void detachFromActivityForConfigChanges() {
        for (FlutterPlugin plugin : attached) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
            }
        }
        newIntentListeners.clear();
        activity = null;
    }

    /** The activity made anew after a configuration change, handed to the plugins again. */
    public void reattachToActivityForConfigChanges(Activity activity) {
        this.activity = activity;
        for (FlutterPlugin plugin : attached) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(activityBinding);
            }
        }
    }

    /** The engine's end: every plugin is detached from the activity, then from the engine. */
    public void destroy() {
        for (FlutterPlugin plugin : attached) {
            if (plugin instanceof ActivityAware && activity != null) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }
        attached.clear();
        newIntentListeners.clear();
    }

    /** How many textures are registered and not yet released. */
    public int textureCount() {
        return textures.size();
    }

    /** The activity's onNewIntent, handed to every listener. */
    public void onNewIntent(Intent intent) {
        for (io.flutter.plugin.common.PluginRegistry.NewIntentListener listener : new ArrayList<>(newIntentListeners)) {
            listener.onNewIntent(intent);
        }
    }
}
