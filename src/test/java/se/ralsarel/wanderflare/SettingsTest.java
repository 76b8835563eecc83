/*
 * Checks the wallpaper's settings path under Robolectric. The first test finds the settings
 * activity through the service's wallpaper meta-data, builds it, checks which preferences start
 * enabled, and confirms that picking a theme writes the shared preferences file the wallpaper
 * service reads. The second test loads every built-in theme through an engine on a set-up service
 * and requires nine colour entries per theme, each component within 0 to 1.
 */
package se.ralsarel.wanderflare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pickerOpensTheSettingsScreenWhichWritesTheSettingsFile() throws Exception {
        // Resolves this package's own wallpaper service with its meta-data, so WallpaperInfo
        // parses the wallpaper XML. The activity opened next is the one that XML names, not one
        // picked by the test.
        WallpaperInfo info = new WallpaperInfo(context, context.getPackageManager().resolveService(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA));
        Intent open = new Intent().setClassName(context, info.getSettingsActivity());
        WanderFlareSettings settings =
                Robolectric.buildActivity(WanderFlareSettings.class, open).setup().get();

        for (String key : new String[] {"framecap", "flarecount", "minspeed", "speeddiff"}) {
            assertTrue(key, settings.findPreference(key).isEnabled());
        }
        // The assertions require maxfps and customtheme to start disabled, while the four keys
        // above start enabled.
        assertFalse(settings.findPreference("maxfps").isEnabled());
        assertFalse(settings.findPreference("customtheme").isEnabled());
        ListPreference themes = (ListPreference) settings.findPreference("builtintheme");
        assertEquals("defaulttheme", themes.getValue());
        // Index 2 must map to the value rosetheme. The assertion below reads it from
        // SHARED_PREFS_FILE, so the preference screen has to store its values in that same file,
        // or the read gives null.
        themes.setValueIndex(2);
        assertEquals("rosetheme", context.getSharedPreferences(WFGLWallpaperService.SHARED_PREFS_FILE,
                Context.MODE_PRIVATE).getString("builtintheme", null));
    }

    @Test
    public void everyBuiltInThemeLoadsNineColours() {
        WFGLWallpaperService.WFGLEngine engine =
                Robolectric.setupService(WFGLWallpaperService.class).new WFGLEngine();
        Resources res = context.getResources();
        // Each value in bit_values is both a name passed to load_preset and the name of an array
        // resource. bit_entries must list one label per value.
        String[] names = res.getStringArray(R.array.bit_values);
        assertEquals(9, names.length);
        assertEquals(names.length, res.getStringArray(R.array.bit_entries).length);
        for (String name : names) {
            float[][] theme = engine.load_preset(name);
            // getIdentifier returns 0 when no array has this name, and getStringArray then throws
            // Resources.NotFoundException, which fails the test.
            int id = res.getIdentifier(name, "array", context.getPackageName());
            assertEquals(9, res.getStringArray(id).length);
            for (float[] colour : theme) {
                for (float value : colour) assertTrue(name, value >= 0 && value <= 1);
            }
        }
    }
}
