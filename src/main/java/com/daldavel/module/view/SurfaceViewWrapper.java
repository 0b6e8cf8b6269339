package com.daldavel.module.view;

import android.opengl.GLSurfaceView;

/**
 * The game's GL view as the modules see it: results for native code are queued to run on its
 * render thread.
 */
public class SurfaceViewWrapper {
    private final GLSurfaceView view;

    public SurfaceViewWrapper(GLSurfaceView view) {
        this.view = view;
    }

    public void queueEvent(Runnable runnable) {
        view.queueEvent(runnable);
    }
}
