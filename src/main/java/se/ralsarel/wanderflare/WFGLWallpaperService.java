/*
 * Runs a live wallpaper whose flares are drawn by an OpenGL ES 2.0 renderer inside a GLSurfaceView
 * bound to the engine's surface. Each engine listens to the shared settings file and turns each
 * key into a setter call on its view. onCreate replays the stored keys through that same listener
 * so a new view starts with saved values. Flare count and speed setters are queued onto the GL
 * thread, while colors and the frame delay go to the renderer directly.
 */
package se.ralsarel.wanderflare;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class WFGLWallpaperService extends WallpaperService {
	
	public static final String SHARED_PREFS_FILE = "WanderFlareSettings";

	@Override
	public Engine onCreateEngine() {
		return new WFGLEngine();
	}

	public class WFGLEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		private WFGLSurfaceView wfview;
		/**
		 * A field initializer runs before the constructor body, so prefs is ready when the
		 * listener is registered there.
		 */
		private SharedPreferences prefs = WFGLWallpaperService.this.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		
		public WFGLEngine() {
			super();
			prefs.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onCreate(SurfaceHolder sh) {
			super.onCreate(sh);
			wfview = new WFGLSurfaceView(WFGLWallpaperService.this);
			// force load of preferences
			onSharedPreferenceChanged(prefs, "builtintheme");
			onSharedPreferenceChanged(prefs, "flarecount");
			onSharedPreferenceChanged(prefs, "minspeed");
			onSharedPreferenceChanged(prefs, "speeddiff");
			onSharedPreferenceChanged(prefs, "framecap");
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String prefkey) {
			if (prefkey.equals("customtheme")) {
				
			} else if (prefkey.equals("builtintheme")) {
				String themename = prefs.getString("builtintheme", "defaulttheme");
				float[][] theme = load_preset(themename);
				wfview.set_colors(theme);
			} else if (prefkey.equals("flarecount")) {
				// Settings are stored as strings, so they are parsed here; a count of zero or less
				// is clamped, e.g. "0" becomes 1.
				int count = Integer.valueOf(prefs.getString("flarecount", "32"));
				if (count <= 0) count = 1;
				wfview.set_flarecount(count);
			} else if (prefkey.equals("minspeed")) {
				float min = Float.valueOf(prefs.getString("minspeed", "0.001"));
				wfview.set_minspeed(min);
			} else if (prefkey.equals("speeddiff")) {
				float diff = Float.valueOf(prefs.getString("speeddiff", "0.005"));
				wfview.set_speeddiff(diff);
			} else if (prefkey.equals("framecap") || prefkey.equals("maxfps")) {
				boolean docap = prefs.getBoolean("framecap", false);
				if (docap) {
					// The frame rate becomes a minimum delay in milliseconds, e.g. 30 fps gives
					// 1000/30 = 33.3, truncated to 33; with capping off the delay is 0.
					float fps = Float.valueOf(prefs.getString("maxfps", "30"));
					long delay = (long) (1000f/fps);
					wfview.set_minframedelay(delay);
				} else {
					wfview.set_minframedelay(0);
				}
			}
		}
		
		/**
		 * Looks up a string-array resource by name and parses its first 9 entries, each holding
		 * four space-separated floats, into a 9x4 table, e.g. "1 0.5 0 1" becomes {1, 0.5, 0, 1};
		 * a missing name or shorter entries make the lookup or parsing throw.
		 */
		public float[][] load_preset(String themename) {
			Resources res = getResources();
			int id = res.getIdentifier(themename, "array", getPackageName());
			float[][] theme = new float[9][4];
			String[] colors = res.getStringArray(id);
			for (int i = 0; i < 9; i++) {
				String[] values = colors[i].split(" ");
				theme[i] = new float[4];
				for (int j = 0; j < 4; j++) {
					theme[i][j] = Float.valueOf(values[j]);
				}
			}
			return theme;
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible) {
				wfview.onResume();
			} else {
				// A preview keeps rendering while hidden; only the installed wallpaper pauses.
				if (!isPreview()) {
					wfview.onPause();
				}
			}
		}



		@Override
		public void onDestroy() {
			super.onDestroy();
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			wfview.onDestroy();
		}



		class WFGLSurfaceView extends GLSurfaceView {
			private WFGLRenderer renderer;
			
			public WFGLSurfaceView(Context context) {
				super(context);
				setEGLContextClientVersion(2);
				renderer = new WFGLRenderer();
				setRenderer(renderer);
			}
			
			/**
			 * Returns the wallpaper engine's holder so GL output goes to the wallpaper surface
			 * rather than to a window of the view's own.
			 */
			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}
			
			public void onDestroy() {
				super.onDetachedFromWindow();
			}
			
			public void set_colors(float[][] colors) {
				renderer.set_colors(colors);
			}
			
			public void set_flarecount(int count) {
				// queueEvent runs the change on the GL thread, between frames.
				queueEvent(() -> renderer.set_flarecount(count));
			}
			
			public void set_minspeed(float min) {
				queueEvent(() -> renderer.set_minspeed(min));
			}
			
			public void set_speeddiff(float diff) {
				queueEvent(() -> renderer.set_speeddiff(diff));
			}
			
			public void set_minframedelay(long delay) {
				renderer.set_minframedelay(delay);
			}
		}
	}
}
