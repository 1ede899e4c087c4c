/*
 * Live wallpaper that paints the drawable named "wallpaper" at the top-left of the surface each
 * time the surface becomes visible. The engine decodes the bitmap when it is created, and decodes
 * it again inside drawFrame if the bitmap is null. Hiding the wallpaper, destroying the engine and
 * finishing each frame all remove any pending drawRunnable from the handler, so no redraw is left
 * queued.
 */
package app.theme.alien.rangers.weather;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import support.DrawRunnable;
import support.ResourceUtils;

public class StaticWallpaperService extends WallpaperService {
	@Override
	public Engine onCreateEngine() {
		return new BitmapEngine();
	}

	public class BitmapEngine extends Engine {
		private boolean visible;
		private Paint paint = new Paint();
		Handler handler = new Handler();
		private final Runnable drawRunnable = new DrawRunnable(this);
		Bitmap wallpaper;

		/**
		 * Lets code that holds an engine reference run its private drawFrame.
		 */
		public static void drawEngineFrame(BitmapEngine engine) {
			engine.drawFrame();
		}

		public BitmapEngine() {

			String resName = "wallpaper";
			String resType = "drawable";
			// The resource id is looked up by type and name at run time rather than through R.
			int res = ResourceUtils.getIdentifier(getApplicationContext(), resType, resName);
			wallpaper = BitmapFactory.decodeResource(getApplicationContext().getResources(), res);

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawRunnable);

			if (wallpaper != null && !wallpaper.isRecycled()) {
				wallpaper.recycle();
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				drawFrame();
			} else {
				handler.removeCallbacks(drawRunnable);
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
		}

		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas returns null when the surface is not ready; the frame is then
				// skipped, and unlocking runs only for a canvas that was locked.
				c = holder.lockCanvas();
				if (c != null) {					
					c.save();
					if (wallpaper == null) {
						String resName = "wallpaper";
						String resType = "drawable";
						int res = ResourceUtils.getIdentifier(getApplicationContext(), resType, resName);
						wallpaper = BitmapFactory.decodeResource(getApplicationContext().getResources(), res);
					}
					if (wallpaper != null) {
						// Drawn unscaled at the origin, so any part larger than the surface is cut
						// off.
						c.drawBitmap(wallpaper, 0, 0, paint);
					}					
					c.restore();
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

			handler.removeCallbacks(drawRunnable);
		}

	}

}
