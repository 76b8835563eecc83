package se.ralsarel.wanderflare.stubs;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Stand-in for the screen's power state: Robolectric leaves a display's committed state unknown,
 * which a wallpaper engine reads as a screen that is off, so a shown engine would never be told it
 * is visible. The committed state here is the display's state (on).
 */
@Implements(Display.class)
public class StubDisplay extends ShadowDisplay {

    @RealObject private Display display;

    @Implementation
    protected int getCommittedState() {
        return display.getState();
    }
}
