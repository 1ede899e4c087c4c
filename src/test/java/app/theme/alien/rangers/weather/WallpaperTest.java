/*
 * Checks that a wallpaper engine draws only once it is visible, and that a DrawRunnable also draws
 * a frame. Launcher.Screen gives each locked canvas a new display-sized bitmap. Resetting shown to
 * null therefore reveals whether a draw happened.
 */
package app.theme.alien.rangers.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import support.DrawRunnable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {Launcher.WidgetHost.class, Launcher.Screen.class})
public class WallpaperTest {

    @Test
    public void engineDrawsTheWallpaperWhenVisibleAndThroughItsDrawRunnable() {
        StaticWallpaperService.BitmapEngine engine = (StaticWallpaperService.BitmapEngine)
                Robolectric.setupService(StaticWallpaperService.class).onCreateEngine();
        Launcher.Screen.shown = null;
        engine.onVisibilityChanged(false);
        assertNull(Launcher.Screen.shown);
        engine.onVisibilityChanged(true);
        // The point (540, 960) is the middle of a 1080 × 1920 screen: 360 × 640 dp at the xxhdpi
        // factor of 3.
        assertEquals(0xFF2E7D32, Launcher.Screen.shown.getPixel(540, 960));
        Launcher.Screen.shown = null;
        new DrawRunnable(engine).run();
        assertEquals(0xFF2E7D32, Launcher.Screen.shown.getPixel(10, 10));
    }
}
