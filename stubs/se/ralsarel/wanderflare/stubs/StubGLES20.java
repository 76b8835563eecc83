package se.ralsarel.wanderflare.stubs;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU behind GLES20 under Robolectric: shaders compile and link with empty logs;
 * it keeps the last clear colour and the draw calls of the last whole frame (mode, vertex count and
 * the vertices and blend values handed in). It draws no pixels. Other calls do nothing.
 */
@Implements(GLES20.class)
public class StubGLES20 {

    /** One glDrawArrays: xy holds an (x, y) pair a vertex, blend one value a vertex. */
    public record Draw(int mode, int count, float[] xy, float[] blend) {}

    public static volatile float[] clearColor;
    private static volatile List<Draw> lastFrame = List.of();
    private static List<Draw> frame = new ArrayList<>();
    private static Buffer xy, blend;

    /** The draw calls of the frame before the last glClear. */
    public static List<Draw> lastFrame() {
        return lastFrame;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "";
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return "";
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        clearColor = new float[] {red, green, blue, alpha};
    }

    @Implementation
    protected static void glClear(int mask) {
        lastFrame = frame;
        frame = new ArrayList<>();
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized,
            int stride, Buffer ptr) {
        if (size == 2) xy = ptr; else blend = ptr;
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        float[] v = new float[count * 2];
        float[] b = new float[count];
        ((FloatBuffer) xy).duplicate().get(v);
        ((FloatBuffer) blend).duplicate().get(b);
        frame.add(new Draw(mode, count, v, b));
    }
}
