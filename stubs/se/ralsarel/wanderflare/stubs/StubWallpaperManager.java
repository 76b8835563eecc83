package se.ralsarel.wanderflare.stubs;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system's WallpaperManager: Robolectric 4.18.1's own shadow fails to load at SDK
 * 35, so this empty one takes its place and the real class runs.
 */
@Implements(WallpaperManager.class)
public class StubWallpaperManager {}
