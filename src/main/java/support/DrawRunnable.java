/*
 * Wraps one engine so that drawing a frame can be posted as a Runnable. Each run draws a single
 * frame through the static BitmapEngine.drawEngineFrame.
 */
package support;

import app.theme.alien.rangers.weather.StaticWallpaperService.BitmapEngine;

/**
 * Draws one frame of a wallpaper engine.
 */
public class DrawRunnable implements Runnable {

    private final BitmapEngine engine;

    public DrawRunnable(BitmapEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        BitmapEngine.drawEngineFrame(engine);
    }
}
