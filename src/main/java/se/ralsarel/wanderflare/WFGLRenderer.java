/*
 * Runs the flare animation as a GLSurfaceView renderer: it creates a Triangles on the GL thread
 * when the surface appears and keeps its bounds and projection matched to the surface's aspect
 * ratio. Each frame draws one animation step after sleeping off any remaining minimum frame delay.
 * Setters store values for the next creation and pass them on at once if a Triangles exists.
 * set_colors must supply a 9-row array before the surface is created, since creation and every
 * frame index into it.
 */
package se.ralsarel.wanderflare;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class WFGLRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "WFGLRenderer";

    private Triangles tris;
    private int tricount = 32;
    private float triminspeed = 0.001F;
    private float tridiffspeed = 0.005F;
    private float[] projm = new float[16];
    private float[] viewm = new float[16];
    private float[] vpm = new float[16];
    /**
     * t0 marks the end of the previous frame; delay is the minimum frame interval in milliseconds,
     * and 0 means no wait.
     */
    private long t0, t1, delay = 0;
    private float[][] colors;

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        tris = new Triangles();
        // A square size sets bounds of -1..1 on both axes before build_flares seeds positions; the
        // framework then calls onSurfaceChanged with the real size.
        onSurfaceChanged(null,2,2);
        tris.pace(triminspeed,tridiffspeed);
        tris.build_flares(tricount);
        tris.set_colors(colors);
        t0 = System.currentTimeMillis();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int w, int h) {
        GLES20.glViewport(0,0,w,h);
        // Example: 1080x1920 gives ratio 0.5625, so x spans ±0.5625. The eye sits 3 units from
        // z=0, which is the near distance, so those bounds fill the view.
        float ratio = (float) w/h;
        Matrix.frustumM(projm,0,-ratio,ratio,-1,1,3,7);
        Matrix.setLookAtM(viewm,0,0,0,-3,0f,0f,0f,0f,1.0f,0.0f);
        Matrix.multiplyMM(vpm,0,projm,0,viewm,0);
        tris.dimension(-ratio,ratio,-1,1);
        tris.updateM(vpm);
        tris.set_colors(colors);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        t1 = System.currentTimeMillis();
        // Sleep off whatever is left of the minimum frame delay
        long naptime = delay - t1 + t0;
        if (naptime > 0) {
            try {
                Thread.sleep(naptime);
            } catch (InterruptedException x) {
                Log.d(TAG, x.toString());
            }
        }
        GLES20.glClearColor(colors[8][0],colors[8][1],colors[8][2],colors[8][3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        tris.draw();
        t0 = System.currentTimeMillis();
    }

    public void set_colors(float[][] colors) {
        this.colors = colors;
        if (tris != null) tris.set_colors(colors);
    }

    public void set_flarecount(int count) {
        tricount = count;
        if (tris != null) tris.build_flares(tricount);
    }

    public void set_minspeed(float min) {
        triminspeed = min;
        if (tris != null) {
            tris.pace(triminspeed,tridiffspeed);
            tris.build_flares(tricount);
        }
    }

    public void set_speeddiff(float diff) {
        tridiffspeed = diff;
        if (tris != null) {
            tris.pace(triminspeed,tridiffspeed);
            tris.build_flares(tricount);
        }
    }

    public void set_minframedelay(long delay) {
        this.delay = delay;
    }

}
