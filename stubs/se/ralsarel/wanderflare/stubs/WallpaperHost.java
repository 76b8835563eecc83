package se.ralsarel.wanderflare.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Binder;
import android.os.Looper;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.ralsarel.wanderflare.WFGLWallpaperService;

/**
 * Stand-in for the system's side of the live wallpaper: binds WFGLWallpaperService through its
 * binder and attaches an engine as the system does. Its test is the start command
 * (mvn test -Dtest=WallpaperHost): one engine drawn for about two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    /** Binds a new WFGLWallpaperService and attaches a 1080 x 1920 engine to it. */
    public static IWallpaperEngine attach(boolean preview) throws Exception {
        WallpaperService service = Robolectric.setupService(WFGLWallpaperService.class);
        IWallpaperService binder = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        IWallpaperEngine[] engine = new IWallpaperEngine[1];
        binder.attach(new IWallpaperConnection.Default() {
            @Override
            public void attachEngine(IWallpaperEngine attached, int displayId) {
                engine[0] = attached;
            }
        }, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 1080, 1920, new Rect(),
                0, WallpaperManager.FLAG_SYSTEM, null);
        idle();
        return engine[0];
    }

    /** Attaches an engine, shows it and waits for its first frames. */
    public static IWallpaperEngine shown(boolean preview) throws Exception {
        IWallpaperEngine engine = attach(preview);
        engine.setVisibility(true);
        idle();
        awaitFrames(2);
        return engine;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the GL threads have swapped count more frames. */
    public static void awaitFrames(int count) throws InterruptedException {
        int target = StubEglHelper.frames.get() + count;
        for (int i = 0; i < 1000 && StubEglHelper.frames.get() < target; i++) Thread.sleep(10);
        if (StubEglHelper.frames.get() < target) throw new AssertionError("no frames drawn");
    }

    /** The frames the GL threads swap in the next millis milliseconds. */
    public static int framesIn(long millis) throws InterruptedException {
        int start = StubEglHelper.frames.get();
        Thread.sleep(millis);
        return StubEglHelper.frames.get() - start;
    }

    @Test
    public void run() throws Exception {
        IWallpaperEngine engine = shown(false);
        System.out.println("Frames drawn: " + framesIn(2000));
        System.out.println("Clear colour: " + Arrays.toString(StubGLES20.clearColor));
        for (StubGLES20.Draw draw : StubGLES20.lastFrame()) {
            System.out.println("Pass: " + (draw.mode() == GLES20.GL_LINE_LOOP ? "line loop, " : "triangles, ")
                    + draw.count() + " vertices");
        }
        engine.setVisibility(false);
        engine.destroy();
        idle();
    }
}
