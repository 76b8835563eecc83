package se.ralsarel.wanderflare.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's GLSurfaceView shadow makes onPause and onResume do nothing; with the EGL stand-in
 * the GL thread can run, so this one lets them reach it as on a device.
 */
@Implements(GLSurfaceView.class)
public class StubGLSurfaceView extends ShadowGLSurfaceView {

    @RealObject private GLSurfaceView view;

    @Implementation
    @Override
    protected void onPause() {
        reflector(Real.class, view).onPause();
    }

    @Implementation
    @Override
    protected void onResume() {
        reflector(Real.class, view).onResume();
    }

    @ForType(GLSurfaceView.class)
    interface Real {
        @Direct
        void onPause();

        @Direct
        void onResume();
    }
}
