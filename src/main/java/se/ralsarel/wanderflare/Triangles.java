/*
 * Animates a set of translucent triangular flares that share one wandering apex, and draws them
 * with a small OpenGL ES 2.0 shader. The constructor compiles and binds the shader, so it must run
 * on a thread with a current GL context. After that, dimension and pace set the bounds and speeds,
 * and build_flares seeds random vertices and velocities. Each draw first advances every vertex
 * through update_vx, which also derives an enlarged and a shrunken copy of each triangle and a
 * blend value per flare. It then renders those copies in four back-to-front passes through one
 * shared direct buffer.
 */
package se.ralsarel.wanderflare;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

class Triangles {
    /** What element size are we working with (in bytes)? */
    private static final int BPF = Float.SIZE / Byte.SIZE;

    /** How large are our element m x n dimensions? */
    private static final int FPX = 2;

    private static final String TAG = "WFTriangles";

    private static Random rnd = new Random();

    /** Vertex positions: 3n (x, y) pairs */
    private float vx[];

    /** Enlarged triangle positions: 3n (x, y) pairs */
    private float lx[];

    /** Shrunken inner triangle positions: 3n (x, y) pairs */
    private float wx[];

    /** Vertex direction d/dt vx: 3n (x, y) pairs */
    private float vdx[];

    /** Element specific blend values: 3n */
    private float blend[];

    /** Vertex positions */
    private FloatBuffer vxbuf;

    /** Per-element values for blending */
    private FloatBuffer blendbuf;

    /** Quantity of visible flares */
    private int count;

    /** Target area is -x to x, -y to y (standard cartesian coordinates) */
    private float xmin, xmax, ymin, ymax;

    /** Vertex direction velocity - minimum and range */
    private float vmin, vrange;

    /** Inner triangle color - gradient from near color to far color. */
    private float[] tri0_near_color = {1.0f, 0.9f, 0.4f, 0.75f};
    /**
     * These defaults hold until set_colors replaces the references; each is RGBA, and the near
     * color shows where blend is 0 and the far color where it is 1.
     */
    private float[] tri0_far_color = {1.0f, 0.7f, 0.2f, 0.0f};

    /** Base triangle - otherwise same as the inner triangle. */
    private float[] tri1_near_color = {1.0f, 0.8f, 0.2f, 0.5f};
    private float[] tri1_far_color = {1.0f, 0.5f, 0.0f, 0.0f};

    /** Enlarged back triangle. */
    private float[] tri2_near_color = {0.0f, 0.0f, 0.0f, 0.2f};
    private float[] tri2_far_color = {0.0f, 0.0f, 0.0f, 0.0f};

    /** The flare border lines. */
    private float[] lines_near_color = {1.0f, 0.7f, 0.0f, 0.5f};
    private float[] lines_far_color = {1.0f, 0.7f, 0.0f, 0.0f};

    /**
     * The GL program handle and the attribute and uniform locations the constructor looks up in
     * it; draw and updateM use only these.
     */
    private int shaderprog;
    private int vxh;
    private int blendh;
    private int brighth;
    private int darkh;
    private int vpmh;

    /**
     * Set only at the end of a constructor that did not throw; draw skips rendering while it is
     * false, and volatile makes a write on one thread visible to others.
     */
    private volatile boolean shader_compiled = false;

    /**
     * Each shader's info log is printed when non-empty, and a compile status of 0 aborts with a
     * RuntimeException. The program is then linked, validated and made current with glUseProgram,
     * so later uniform calls in updateM and draw apply to it.
     */
    public Triangles() {
        Log.i(TAG,"Building shaders...");
        // The position attribute is fed only 2 floats per vertex, so GL supplies z=0 and w=1
        // before the view-projection multiply; the blend value passes through unchanged to the
        // fragment stage.
        String vss = "attribute vec4 vertexp;\n"+
                    "attribute float vertexc;\n"+
                    "uniform mat4 vpm;\n"+
                    "varying float fragc;\n"+
                    "void main() {\n"+
                    "fragc = vertexc;\n"+
                    "gl_Position = vpm * vertexp;\n"+
                    "}";
        // mix returns bright at fragc 0 and dark at fragc 1; for example, a blend of 0.25 gives
        // 75% bright plus 25% dark.
        String fss = "precision mediump float;\n"+
                    "uniform vec4 bright;\n"+
                    "uniform vec4 dark;\n"+
                    "varying float fragc;\n"+
                    "void main() {\n"+
                    "gl_FragColor = mix(bright, dark, fragc);\n"+
                    "}";
        int vshader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vshader, vss);
        GLES20.glCompileShader(vshader);

        int[] cs = new int[1];
        GLES20.glGetShaderiv(vshader, GLES20.GL_COMPILE_STATUS, cs, 0);
        String shaderlog = GLES20.glGetShaderInfoLog(vshader);
        if (shaderlog.length() > 0) {
            Log.i(TAG,"Vertex shader infolog:");
            Log.i(TAG,shaderlog);
        }
        if (cs[0] == 0) {
            throw (new RuntimeException("Error compiling vertex shader...\n" +
                    GLES20.glGetShaderInfoLog(vshader)));
        }
        int fshader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fshader, fss);
        GLES20.glCompileShader(fshader);
        GLES20.glGetShaderiv(fshader, GLES20.GL_COMPILE_STATUS, cs, 0);
        shaderlog = GLES20.glGetShaderInfoLog(fshader);
        if (shaderlog.length() > 0) {
            Log.i(TAG,"Fragment shader infolog:");
            Log.i(TAG,shaderlog);
        }
        if (cs[0] == 0) {
            throw (new RuntimeException("Error compiling fragment shader...\n" +
                    GLES20.glGetShaderInfoLog(fshader)));
        }
        shaderprog = GLES20.glCreateProgram();
        GLES20.glAttachShader(shaderprog, vshader);
        GLES20.glAttachShader(shaderprog, fshader);
        GLES20.glLinkProgram(shaderprog);
        GLES20.glValidateProgram(shaderprog);
        shaderlog = GLES20.glGetProgramInfoLog(shaderprog);
        if (shaderlog.length() > 0) {
            Log.i(TAG,"Shader program infolog:");
            Log.i(TAG,shaderlog);
        }
        GLES20.glUseProgram(shaderprog);
        vxh = GLES20.glGetAttribLocation(shaderprog, "vertexp");
        blendh = GLES20.glGetAttribLocation(shaderprog, "vertexc");
        brighth = GLES20.glGetUniformLocation(shaderprog, "bright");
        darkh = GLES20.glGetUniformLocation(shaderprog, "dark");
        vpmh = GLES20.glGetUniformLocation(shaderprog, "vpm");
        Log.i(TAG,"Shader compiled and activated.");
        shader_compiled = true;
    }

    /**
     * Reallocates all vertex arrays and both buffers for the given count, so count must be at
     * least 1 because the apex is written to slot 0. The bounds and speeds must already be set
     * through dimension and pace; otherwise everything starts at 0. Slots 0 and 1 hold the shared
     * apex and its velocity, and each flare copies them into its first vertex.
     */
    public void build_flares(int count) {
        this.count = count;
        vx = new float[count*FPX*3];
        wx = new float[count*FPX*3];
        lx = new float[count*FPX*3];
        vdx = new float[count*FPX*3];
        blend = new float[count*1*3];
        // The apex is seeded once here; for flare 0 the loop's copy writes these slots onto
        // themselves.
        vx[0] = xmin + rnd.nextFloat()*(xmax-xmin);
        vx[1] = ymin + rnd.nextFloat()*(ymax-ymin);
        vdx[0] = vmin + rnd.nextFloat()*vrange;
        vdx[1] = vmin + rnd.nextFloat()*vrange;
        if (rnd.nextBoolean()) vdx[0] *= -1.0f;
        if (rnd.nextBoolean()) vdx[1] *= -1.0f;
        for (int i=0; i<count; i++) {
            // Default (integral) flare volume (triangle)
            vx[i*FPX*3+0] = vx[0];
            vx[i*FPX*3+1] = vx[1];
            vx[i*FPX*3+2] = xmin + rnd.nextFloat()*(xmax-xmin);
            vx[i*FPX*3+3] = ymin + rnd.nextFloat()*(ymax-ymin);
            vx[i*FPX*3+4] = xmin + rnd.nextFloat()*(xmax-xmin);
            vx[i*FPX*3+5] = ymin + rnd.nextFloat()*(ymax-ymin);
            // Initial vertex directions
            vdx[i*FPX*3+0] = vdx[0];
            vdx[i*FPX*3+1] = vdx[1];
            vdx[i*FPX*3+2] = vmin + rnd.nextFloat()*vrange;
            vdx[i*FPX*3+3] = vmin + rnd.nextFloat()*vrange;
            vdx[i*FPX*3+4] = vmin + rnd.nextFloat()*vrange;
            vdx[i*FPX*3+5] = vmin + rnd.nextFloat()*vrange;
            // Random sign for each direction component
            if (rnd.nextBoolean()) vdx[i*FPX*3+2] *= -1.0f;
            if (rnd.nextBoolean()) vdx[i*FPX*3+3] *= -1.0f;
            if (rnd.nextBoolean()) vdx[i*FPX*3+4] *= -1.0f;
            if (rnd.nextBoolean()) vdx[i*FPX*3+5] *= -1.0f;
        }
        // The vertex buffer holds one array's worth of floats and draw refills it with lx, vx and
        // wx in turn; native byte order matches what GL reads from client memory.
        ByteBuffer bvxbuf = ByteBuffer.allocateDirect(vx.length * BPF);
        bvxbuf.order(ByteOrder.nativeOrder());
        vxbuf = bvxbuf.asFloatBuffer();
        ByteBuffer bblendbuf = ByteBuffer.allocateDirect(blend.length * BPF);
        bblendbuf.order(ByteOrder.nativeOrder());
        blendbuf = bblendbuf.asFloatBuffer();
    }

    /**
     * Moves the apex and each flare's two free vertices by one velocity step, then rebuilds wx, lx
     * and blend from the new positions; called once per draw, so speeds are in units per frame.
     */
    public void update_vx() {
        // Move the shared apex, bouncing off the walls
        vx[0] += vdx[0]; vx[1] += vdx[1];
        // A bounce fires only when a coordinate is past a bound and still moving outward, and it
        // picks a fresh random speed pointing back inside. A point left outside after the bounds
        // shrink therefore keeps heading inward instead of flipping every frame.
        if ((vx[0] < xmin) && (vdx[0] < 0.0f)) vdx[0] = vmin + rnd.nextFloat()*vrange;
        else if ((vx[0] > xmax) && (vdx[0] > 0.0f)) vdx[0] = -vmin - rnd.nextFloat()*vrange;
        if ((vx[1] < ymin) && (vdx[1] < 0.0f)) vdx[1] = vmin + rnd.nextFloat()*vrange;
        else if ((vx[1] > ymax) && (vdx[1] > 0.0f)) vdx[1] = -vmin - rnd.nextFloat()*vrange;
        for (int i=0; i<count; i++) {
            // Each flare's first vertex is pinned again to the apex that was just moved.
            vx[i*FPX*3+0] = vx[0]; vx[i*FPX*3+1] = vx[1];
            vx[i*FPX*3+2] += vdx[i*FPX*3+2];
            vx[i*FPX*3+3] += vdx[i*FPX*3+3];
            vx[i*FPX*3+4] += vdx[i*FPX*3+4];
            vx[i*FPX*3+5] += vdx[i*FPX*3+5];
            // Make the triangles bounce off walls
            if ((vx[i*FPX*3+2] < xmin) && (vdx[i*FPX*3+2] < 0.0f)) vdx[i*FPX*3+2] = vmin + rnd.nextFloat()*vrange;
            else if ((vx[i*FPX*3+2] > xmax) && (vdx[i*FPX*3+2] > 0.0f)) vdx[i*FPX*3+2] = -vmin - rnd.nextFloat()*vrange;
            if ((vx[i*FPX*3+3] < ymin) && (vdx[i*FPX*3+3] < 0.0f)) vdx[i*FPX*3+3] = vmin + rnd.nextFloat()*vrange;
            else if ((vx[i*FPX*3+3] > ymax) && (vdx[i*FPX*3+3] > 0.0f)) vdx[i*FPX*3+3] = -vmin - rnd.nextFloat()*vrange;
            if ((vx[i*FPX*3+4] < xmin) && (vdx[i*FPX*3+4] < 0.0f)) vdx[i*FPX*3+4] = vmin + rnd.nextFloat()*vrange;
            else if ((vx[i*FPX*3+4] > xmax) && (vdx[i*FPX*3+4] > 0.0f)) vdx[i*FPX*3+4] = -vmin - rnd.nextFloat()*vrange;
            if ((vx[i*FPX*3+5] < ymin) && (vdx[i*FPX*3+5] < 0.0f)) vdx[i*FPX*3+5] = vmin + rnd.nextFloat()*vrange;
            else if ((vx[i*FPX*3+5] > ymax) && (vdx[i*FPX*3+5] > 0.0f)) vdx[i*FPX*3+5] = -vmin - rnd.nextFloat()*vrange;
            // Smaller inner (wx) and larger outer (lx) versions of the triangle.
            wx[i*FPX*3+0] = vx[0]; wx[i*FPX*3+1] = vx[1];
            lx[i*FPX*3+0] = vx[0]; lx[i*FPX*3+1] = vx[1];
            float ax = vx[i*FPX*3+0];
            float ay = vx[i*FPX*3+1];
            float bx = vx[i*FPX*3+2];
            float by = vx[i*FPX*3+3];
            float cx = vx[i*FPX*3+4];
            float cy = vx[i*FPX*3+5];
            // With A as the apex, mid is the vector from A to the midpoint of BC. Example:
            // A=(0,0), B=(1,0), C=(0,1) give mid=(0.5,0.5), inner B'=(0.45,0.15), C'=(0.15,0.45),
            // and outer B'=(1.55,0.45), C'=(0.45,1.55). Both copies keep A, so all three triangles
            // meet at the apex.
            float bax = bx-ax;
            float bay = by-ay;
            float cax = cx-ax;
            float cay = cy-ay;
            float midx = (bax+cax)/2.0f;
            float midy = (bay+cay)/2.0f;
            wx[i*FPX*3+2] = ax + bax*0.3f + midx*0.3f;
            wx[i*FPX*3+3] = ay + bay*0.3f + midy*0.3f;
            wx[i*FPX*3+4] = ax + cax*0.3f + midx*0.3f;
            wx[i*FPX*3+5] = ay + cay*0.3f + midy*0.3f;
            lx[i*FPX*3+2] = ax + bax*1.1f + midx*0.9f;
            lx[i*FPX*3+3] = ay + bay*1.1f + midy*0.9f;
            lx[i*FPX*3+4] = ax + cax*1.1f + midx*0.9f;
            lx[i*FPX*3+5] = ay + cay*1.1f + midy*0.9f;
            // Blend towards the far color by the mean squared side length, capped at 1.
            // Blending is the same for all vertices of a flare.
            float meddistsq = (Math.abs((bx-ax)*(bx-ax)+(by-ay)*(by-ay)) +
                Math.abs((cx-ax)*(cx-ax)+(cy-ay)*(cy-ay))) * 0.5F;
            // Example: |AB|²=0.25 and |AC|²=1.0 give 0.625; once the mean reaches 1, the flare
            // draws entirely in the far colors.
            if (meddistsq > 1.0F) meddistsq = 1.0F;
            // One value per vertex, because the shader reads blend per vertex; index i*3+k matches
            // vertex k of flare i.
            blend[i*3+0] = meddistsq;
            blend[i*3+1] = meddistsq;
            blend[i*3+2] = meddistsq;
        }
    }

    /** Set the position coordinate limits. */
    public void dimension(float xmin, float xmax, float ymin, float ymax) {
        // New bounds affect bounces from the next update, but seeding only at the next
        // build_flares.
        this.xmin = xmin;
        this.xmax = xmax;
        this.ymin = ymin;
        this.ymax = ymax;
    }

    /** Set flight speed on sides. */
    public void pace(float vmin, float vrange) {
        // Each speed component's magnitude is vmin plus a uniform fraction of vrange, so it falls
        // in [vmin, vmin+vrange).
        this.vmin = vmin;
        this.vrange = vrange;
    }

    /** Set colors for the triangles. Pass the following:
     * index..0..1......2..3......4..5......6..7.....8
     * near, far:
     * [0]: tri0 [1]: tri0
     * [2]: tri1 [3]: tri1
     * [4]: tri2 [5]: tri2
     * [6]: lines [7]: lines
     * [8]: clear
     */
    public void set_colors(float[][] colors) {
        // The rows are stored by reference, not copied, and each must hold 4 floats for
        // glUniform4fv; row 8 is not read here.
        tri0_near_color = colors[0];
        tri0_far_color = colors[1];
        tri1_near_color = colors[2];
        tri1_far_color = colors[3];
        tri2_near_color = colors[4];
        tri2_far_color = colors[5];
        lines_near_color = colors[6];
        lines_far_color = colors[7];
    }

    /**
     * Sets the uniform of the currently bound program, so this must run on the GL thread after the
     * constructor has bound it.
     */
    public void updateM(float[] vpm) {
        GLES20.glUniformMatrix4fv(vpmh, 1, false, vpm, 0);
    }

    /** Advance and draw current flares. */
    public void draw() {
        update_vx();

        if (!shader_compiled) {
            Log.w(TAG,"draw() called with uninitialized shader!");
        } else {
            // Draw from buffer lx...
            vxbuf.put(lx); ((Buffer) vxbuf).position(0);
            // Filled once and reused by all four passes, since lx, vx and wx share the same blend
            // values per vertex.
            blendbuf.put(blend); ((Buffer) blendbuf).position(0);
            // The passes run back to front under the renderer's alpha blending: the enlarged
            // shadow, its outline, the base triangle, and then the inner highlight on top.
            GLES20.glUniform4fv(brighth, 1, tri2_near_color, 0);
            GLES20.glUniform4fv(darkh, 1, tri2_far_color, 0);
            GLES20.glEnableVertexAttribArray(vxh);
            GLES20.glVertexAttribPointer(vxh, FPX, GLES20.GL_FLOAT, false, FPX * BPF, vxbuf);
            GLES20.glEnableVertexAttribArray(blendh);
            GLES20.glVertexAttribPointer(blendh, 1, GLES20.GL_FLOAT, false, 1 * BPF, blendbuf);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count*3);
            GLES20.glDisableVertexAttribArray(blendh);
            GLES20.glDisableVertexAttribArray(vxh);
            // Same buffer, lines
            GLES20.glUniform4fv(brighth, 1, lines_near_color, 0);
            GLES20.glUniform4fv(darkh, 1, lines_far_color, 0);
            GLES20.glEnableVertexAttribArray(vxh);
            GLES20.glVertexAttribPointer(vxh, FPX, GLES20.GL_FLOAT, false, FPX * BPF, vxbuf);
            GLES20.glEnableVertexAttribArray(blendh);
            GLES20.glVertexAttribPointer(blendh, 1, GLES20.GL_FLOAT, false, 1 * BPF, blendbuf);
            // GL_LINE_LOOP joins all count*3 lx vertices in array order and closes back to the
            // first, as one path.
            GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, count*3);
            GLES20.glDisableVertexAttribArray(blendh);
            GLES20.glDisableVertexAttribArray(vxh);
            // Now draw from buffer vx...
            vxbuf.put(vx); ((Buffer) vxbuf).position(0);
            GLES20.glUniform4fv(brighth, 1, tri1_near_color, 0);
            GLES20.glUniform4fv(darkh, 1, tri1_far_color, 0);
            GLES20.glEnableVertexAttribArray(vxh);
            GLES20.glVertexAttribPointer(vxh, FPX, GLES20.GL_FLOAT, false, FPX * BPF, vxbuf);
            GLES20.glEnableVertexAttribArray(blendh);
            GLES20.glVertexAttribPointer(blendh, 1, GLES20.GL_FLOAT, false, 1 * BPF, blendbuf);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count*3);
            GLES20.glDisableVertexAttribArray(blendh);
            GLES20.glDisableVertexAttribArray(vxh);
            // Now draw from wx buffer (inner triangle)
            vxbuf.put(wx); ((Buffer) vxbuf).position(0);
            GLES20.glUniform4fv(brighth, 1, tri0_near_color, 0);
            GLES20.glUniform4fv(darkh, 1, tri0_far_color, 0);
            GLES20.glEnableVertexAttribArray(vxh);
            GLES20.glVertexAttribPointer(vxh, FPX, GLES20.GL_FLOAT, false, FPX * BPF, vxbuf);
            GLES20.glEnableVertexAttribArray(blendh);
            GLES20.glVertexAttribPointer(blendh, 1, GLES20.GL_FLOAT, false, 1 * BPF, blendbuf);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count*3);
            GLES20.glDisableVertexAttribArray(blendh);
            GLES20.glDisableVertexAttribArray(vxh);
        }
    }
}
