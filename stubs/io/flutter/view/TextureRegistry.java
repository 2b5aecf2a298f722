package io.flutter.view;

import android.graphics.SurfaceTexture;

/** Stand-in for Flutter's TextureRegistry: each texture has an id Dart shows it by. */
public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        /** Gives the texture back: its SurfaceTexture is released and Dart can no longer show it. */
        void release();
    }
}
