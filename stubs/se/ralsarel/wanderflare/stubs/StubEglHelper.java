package se.ralsarel.wanderflare.stubs;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for EGL under Robolectric: GLSurfaceView's EGL helper opens no display, context or
 * surface, so the real GL thread runs and calls the renderer. It counts the frames swapped.
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class StubEglHelper {

    public static final AtomicInteger frames = new AtomicInteger();

    @Implementation
    protected void start() {}

    @Implementation
    protected boolean createSurface() {
        return true;
    }

    @Implementation
    protected GL createGL() {
        return null;
    }

    @Implementation
    protected int swap() {
        frames.incrementAndGet();
        return EGL10.EGL_SUCCESS;
    }

    @Implementation
    protected void destroySurface() {}

    @Implementation
    protected void finish() {}
}
