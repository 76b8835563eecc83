/*
 * Drives Triangles directly and reads its rules from the draw calls recorded by StubGLES20. Each
 * frame() call brackets one draw between two glClear calls, so the recorded list holds exactly
 * that draw's passes in order: 0 enlarged, 1 outline, 2 base, 3 inner. The tests cover per-frame
 * movement bounded by pace, the turn at the edges set by dimension, and the inner, outer and blend
 * values derived from a flare's corners.
 */
package se.ralsarel.wanderflare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.ralsarel.wanderflare.stubs.StubGLES20;

/** The flares' rules, read from what Triangles.draw hands the GPU: enlarged, outline, base, inner. */
@RunWith(RobolectricTestRunner.class)
public class TrianglesTest {

    private final Triangles tris = new Triangles();

    /**
     * The first glClear starts an empty recording. The second moves the calls made by draw into
     * lastFrame.
     */
    private List<StubGLES20.Draw> frame() {
        GLES20.glClear(0);
        tris.draw();
        GLES20.glClear(0);
        return StubGLES20.lastFrame();
    }

    @Test
    public void cornersMoveWithinTheirSpeedAroundOneSharedApex() {
        tris.dimension(-1, 1, -1, 1);
        // With min 0.01 and diff 0.02, every coordinate must move between 0.01 and 0.03 per frame,
        // allowing 1e-6 for float error.
        tris.pace(0.01f, 0.02f);
        tris.build_flares(8);
        float[] before = frame().get(2).xy();
        float[] after = frame().get(2).xy();
        for (int i = 0; i < after.length; i++) {
            float step = Math.abs(after[i] - before[i]);
            assertTrue(step + " at " + i, step >= 0.01f - 1e-6f && step < 0.03f + 1e-6f);
        }
        // Each flare takes six floats. Its first (x, y) pair must equal that of flare 0 after the
        // move, so every flare shares one apex.
        for (int i = 0; i < after.length; i += 6) {
            assertEquals(after[0], after[i], 0);
            assertEquals(after[1], after[i + 1], 0);
        }
    }

    @Test
    public void cornersPastAnEdgeTurnBack() {
        tris.dimension(-1, 1, -1, 1);
        tris.pace(0.01f, 0.02f);
        tris.build_flares(8);
        // Every corner now lies left of and above the area.
        tris.dimension(10, 11, -11, -10);
        // This frame is dropped, so the compared pair is drawn under the new bounds. Every x must
        // then grow and every y shrink, moving each corner back towards the area.
        frame();
        float[] before = frame().get(2).xy();
        float[] after = frame().get(2).xy();
        for (int i = 0; i < after.length; i += 2) {
            assertTrue(after[i] > before[i]);
            assertTrue(after[i + 1] < before[i + 1]);
        }
    }

    @Test
    public void innerOuterAndFadeFollowTheFlaresSize() throws Exception {
        // For corners (0,0), (1,0), (0,1), the apex stays at (0,0). The enlarged corners are
        // (1.55, 0.45) and (0.45, 1.55), and the inner corners are (0.45, 0.15) and (0.15, 0.45).
        List<StubGLES20.Draw> example = flare(0, 0, 1, 0, 0, 1);
        assertArrayEquals(new float[] {0, 0, 1.55f, 0.45f, 0.45f, 1.55f}, example.get(0).xy(), 1e-6f);
        assertArrayEquals(new float[] {0, 0, 0.45f, 0.15f, 0.15f, 0.45f}, example.get(3).xy(), 1e-6f);
        // With legs of 0.5, the base pass blends every vertex at 0.25. With legs 2 and 1 on the
        // next line, every value is exactly 1.
        float[] small = flare(0, 0, 0.5f, 0, 0, 0.5f).get(2).blend();
        assertArrayEquals(new float[] {0.25f, 0.25f, 0.25f}, small, 1e-6f);
        assertArrayEquals(new float[] {1, 1, 1}, flare(0, 0, 2, 0, 0, 1).get(2).blend(), 0);
    }

    /** One still flare with the given corners, drawn once. */
    private List<StubGLES20.Draw> flare(float... corners) throws Exception {
        // vx is private, so reflection writes the first six floats, which are the one flare's
        // three corners. pace(0, 0) keeps the copied corners still through draw, and the copy
        // comes after build_flares so these are the corners drawn.
        Field vx = Triangles.class.getDeclaredField("vx");
        vx.setAccessible(true);
        tris.pace(0, 0);
        tris.build_flares(1);
        System.arraycopy(corners, 0, (float[]) vx.get(tris), 0, 6);
        return frame();
    }
}
