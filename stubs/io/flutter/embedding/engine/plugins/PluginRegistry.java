package io.flutter.embedding.engine.plugins;

/** Stand-in for the Flutter engine's plugin registry. */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
