/*
 * Runs the whole wallpaper the way the system does, through WallpaperHost. The service is bound,
 * an engine is attached and shown, and the real GL thread draws through an EGL helper that only
 * counts swaps. Settings are written to the same SharedPreferences file the service reads. Results
 * are read back from the swap counter, the last recorded frame and the last clear colour. Each
 * test destroys its engines and idles the main looper, so no GL thread outlives the test.
 */
package se.ralsarel.wanderflare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.ralsarel.wanderflare.stubs.WallpaperHost.awaitFrames;
import static se.ralsarel.wanderflare.stubs.WallpaperHost.framesIn;
import static se.ralsarel.wanderflare.stubs.WallpaperHost.idle;
import static se.ralsarel.wanderflare.stubs.WallpaperHost.shown;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.service.wallpaper.IWallpaperEngine;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.ralsarel.wanderflare.stubs.StubGLES20;

/** The wallpaper attached as the system does, with the real GL thread drawing. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(WFGLWallpaperService.SHARED_PREFS_FILE, Context.MODE_PRIVATE);

    /**
     * commit writes the change before returning, so the waits that follow measure frames drawn
     * after it.
     */
    private void change(Consumer<SharedPreferences.Editor> edit) {
        SharedPreferences.Editor editor = prefs.edit();
        edit.accept(editor);
        editor.commit();
    }

    /**
     * Changes settings just after a frame, while the capped GL thread sleeps before the next; counts
     * and speeds apply once that frame is drawn.
     */
    private void paced(Consumer<SharedPreferences.Editor> edit) throws InterruptedException {
        // Waiting for one swap first puts the change inside the capped thread's sleep, which lies
        // between two frames.
        awaitFrames(1);
        change(edit);
    }

    /** With a speed range of 0, each coordinate of the paced frames moves by exactly the min speed. */
    private static void assertEveryCornerMoves(float minspeed) throws InterruptedException {
        // Three frames pass first, so the new speed is in force before the two consecutive frames
        // are compared.
        awaitFrames(3);
        float[] before = StubGLES20.lastFrame().get(2).xy();
        awaitFrames(1);
        float[] after = StubGLES20.lastFrame().get(2).xy();
        for (int i = 0; i < after.length; i++) {
            assertEquals(minspeed, Math.abs(after[i] - before[i]), 1e-5f);
        }
    }

    @Test
    public void startAppliesSavedSettings() throws Exception {
        change(e -> e.putString("flarecount", "5").putString("builtintheme", "rosetheme")
                .putString("minspeed", "0.1").putString("speeddiff", "0")
                .putBoolean("framecap", true).putString("maxfps", "5"));
        IWallpaperEngine engine = shown(false);
        List<StubGLES20.Draw> frame = StubGLES20.lastFrame();
        // The four passes per frame come in order: triangles, line loop, triangles, triangles.
        // Each pass has 15 vertices, which is 5 flares times 3 corners.
        assertEquals(List.of(GLES20.GL_TRIANGLES, GLES20.GL_LINE_LOOP, GLES20.GL_TRIANGLES,
                GLES20.GL_TRIANGLES), frame.stream().map(StubGLES20.Draw::mode).toList());
        for (StubGLES20.Draw draw : frame) assertEquals(15, draw.count());
        assertArrayEquals(new float[] {0.3f, 0.05f, 0.15f, 1.0f}, StubGLES20.clearColor, 0);
        assertEveryCornerMoves(0.1f);
        engine.destroy();
        idle();
    }

    @Test
    public void settingsChangesReachTheRunningEngine() throws Exception {
        IWallpaperEngine engine = shown(false);
        // Uncapped frames in 300 ms, used as the baseline for the capped rate.
        int free = framesIn(300);
        // Counts changed while the uncapped GL thread draws: it goes on drawing whole frames.
        for (int i = 0; i < 100; i++) {
            String count = i % 2 == 0 ? "300" : "2";
            change(e -> e.putString("flarecount", count));
        }
        awaitFrames(2);
        assertEquals(6, StubGLES20.lastFrame().get(0).count());
        change(e -> e.putBoolean("framecap", true).putString("maxfps", "5"));
        awaitFrames(1);
        int capped = framesIn(300);
        // At maxfps 5, roughly one or two frames fit in 300 ms, so the uncapped count must exceed
        // twenty times the capped one.
        assertTrue(free + " uncapped, " + capped + " capped", free > 20 * capped);

        paced(e -> e.putString("flarecount", "0"));
        awaitFrames(3);
        // A flare count of 0 still draws 3 vertices, which is one flare.
        assertEquals(3, StubGLES20.lastFrame().get(0).count());

        paced(e -> e.putString("builtintheme", "deepseatheme"));
        awaitFrames(1);
        assertArrayEquals(new float[] {0.0f, 0.05f, 0.15f, 1.0f}, StubGLES20.clearColor, 0);

        paced(e -> e.putString("minspeed", "0.05").putString("speeddiff", "0"));
        assertEveryCornerMoves(0.05f);

        // Turning the cap off must bring the rate back above twenty times the capped one.
        change(e -> e.putBoolean("framecap", false));
        awaitFrames(1);
        assertTrue(framesIn(300) > 20 * capped);
        engine.destroy();
        idle();
    }

    @Test
    public void hiddenEnginePausesUnlessPreviewAndDestroyEndsTheGlThread() throws Exception {
        IWallpaperEngine home = shown(false);
        home.setVisibility(false);
        idle();
        // A hidden home-screen engine draws no frames.
        assertEquals(0, framesIn(200));
        IWallpaperEngine preview = shown(true);
        preview.setVisibility(false);
        idle();
        // A hidden preview engine keeps drawing.
        assertTrue(framesIn(200) > 0);
        preview.destroy();
        home.setVisibility(true);
        idle();
        // Showing the home engine again resumes drawing. awaitFrames throws if no frames come.
        awaitFrames(2);
        home.destroy();
        idle();
        // After destroy, no frames follow and no thread named with the GLThread prefix remains.
        assertEquals(0, framesIn(200));
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("GLThread")));
    }
}
