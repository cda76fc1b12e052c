/*
 * Holds shared helpers for the game: the virtual-to-screen scale factors that setScaling sets and
 * captureScreen reads, and the loading screen shown while an app's assets load. It also has
 * geometry, array searches and big-endian byte conversions. For the loading screen,
 * setupLoadingScreen stores the bear and resets the gear, and drawLoadingAsyncProgress then draws
 * it each frame and turns the gear. That state is static, so one bear and one gear angle serve
 * whichever app is loading.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.fenlavex.bear.Bear;
import com.fenlavex.bear.Main;

public class Tools {

	/** Screen pixels per virtual unit (480x800 portrait, 800x480 landscape). */
	public static float Sx = 1, Sy = 1;

	static Bear loadingBear;
	static float gearAngle;

	/**
	 * Each factor is the actual size divided by the virtual size: a 1080x1920 portrait screen
	 * gives Sx = 2.25 and Sy = 2.4.
	 */
	public static void setScaling(boolean portrait) {
		Sx = Gdx.graphics.getWidth() / (portrait ? 480f : 800f);
		Sy = Gdx.graphics.getHeight() / (portrait ? 800f : 480f);
	}

	/** Fills arr[i] with the region named name + i, like Assets.loadArray. */
	public static void loadArray(TextureAtlas atlas, TextureRegion[] arr, String name) {
		// With name "fish" and length 3 the regions fish0, fish1 and fish2 are looked up; a
		// missing region leaves null in its slot.
		for (int i = 0; i < arr.length; i++) {
			arr[i] = atlas.findRegion(name + i);
		}
	}

	/** Called when an app queues its assets; the bear is shown on the loading screen. */
	public static void setupLoadingScreen(Bear bear) {
		loadingBear = bear;
		gearAngle = 0;
	}

	/**
	 * Draws the in-game loading screen over the black app transition: a panel with the bear, the
	 * bar filled to progress and a gear turning at the end of the fill.
	 */
	public static void drawLoadingAsyncProgress(Main m, float progress, boolean landscape) {
		Assets a = m.a;
		SpriteBatch b = m.b;
		float w = landscape ? 800 : 480, h = landscape ? 480 : 800;
		float cx = w / 2, cy = h / 2;
		// The angle falls 180 degrees a second, so the gear turns clockwise.
		gearAngle -= m.delta * 180;

		// The sprite batch is set to the virtual space of the chosen orientation, so every
		// coordinate below is in 480x800 or 800x480 units.
		b.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
		b.begin();
		b.setColor(Color.BLACK);
		b.draw(a.whiteR, 0, 0, w, h);
		b.setColor(Color.WHITE);
		m.drawTexture(a.loading_bkR, cx, cy);

		if (loadingBear != null) {
			// The bear is drawn at half size, and its size is then put back so the game keeps the
			// size it had.
			float size = loadingBear.spine.getSize();
			loadingBear.setSize(0.5f);
			loadingBear.draw(cx, cy - 40, m.delta);
			loadingBear.setSize(size);
		}

		float barW = a.w(a.loading_barR), barH = a.h(a.loading_barR);
		float barX = cx - barW / 2, barY = cy - 120;
		m.drawTexture(a.loading_shadowR, cx, barY + barH / 2);
		// Progress is clamped to 0..1 so the fill never passes the bar; at 0.5 on a 300-wide bar
		// the fill is 150 wide and the gear sits 150 from the bar's left end.
		b.draw(a.loading_barR, barX, barY, barW * MathUtils.clamp(progress, 0, 1), barH);
		m.drawTexture(a.loading_gearR, barX + barW * MathUtils.clamp(progress, 0, 1), barY + barH / 2, 1, gearAngle);
		b.end();
	}

	/** Angle in degrees, 0 to 360, of the direction from (x1, y1) to (x2, y2). */
	public static float getAngle(float x1, float y1, float x2, float y2) {
		float angle = MathUtils.atan2(y2 - y1, x2 - x1) * MathUtils.radiansToDegrees;
		// atan2 gives -180..180; from (0, 0) to (0, -1) it is -90, which is returned as 270.
		if (angle < 0) angle += 360;
		return angle;
	}

	public static float dst(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1, dy = y2 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public static boolean arrayContainsValue(int[] arr, int value) {
		return getPositionInArray(arr, value) != -1;
	}

	public static boolean arrayContainsValue(Object[] arr, Object value) {
		for (Object o : arr) {
			if (o.equals(value)) return true;
		}
		return false;
	}

	/** Index of the first element equal to value, or -1. */
	public static int getPositionInArray(int[] arr, int value) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == value) return i;
		}
		return -1;
	}

	// Big-endian conversions used by the multiplayer encodings; each returns a new array.
	public static byte[] shortToBytes(short value) {
		return new byte[]{(byte) (value >> 8), (byte) value};
	}

	public static short bytesToShort(byte[] bytes) {
		// Masking with 0xFF stops a negative byte from sign-extending; without it, 0xFF in
		// bytes[1] would set every high bit of the result.
		return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
	}

	public static byte[] intToBytes(int value) {
		// intToBytes(0x01020304) gives {1, 2, 3, 4}, with the most significant byte first.
		return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	public static int bytesToInt(byte[] bytes) {
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}

	public static byte[] toPrimitives(Array<Byte> bytes) {
		byte[] result = new byte[bytes.size];
		for (int i = 0; i < result.length; i++) {
			result[i] = bytes.get(i);
		}
		return result;
	}

	/**
	 * Saves the screen area (x, y, width, height in virtual units) as a PNG at the external path.
	 * flipY turns the bottom-up frame buffer rows into an upright image. Returns false on failure.
	 */
	public static boolean captureScreen(String path, int x, int y, int width, int height, boolean flipY) {
		try {
			// Virtual units are scaled and then truncated to pixels: with Sx = 2.25, x = 10
			// becomes pixel 22.
			int px = (int) (x * Sx), py = (int) (y * Sy), pw = (int) (width * Sx), ph = (int) (height * Sy);
			byte[] pixels = ScreenUtils.getFrameBufferPixels(px, py, pw, ph, flipY);
			Pixmap pixmap = new Pixmap(pw, ph, Pixmap.Format.RGBA8888);
			// RGBA8888 uses four bytes a pixel, the same layout the frame buffer read returns, so
			// the bytes copy straight into the pixmap.
			BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
			PixmapIO.writePNG(Gdx.files.external(path), pixmap);
			pixmap.dispose();
			return true;
		} catch (Exception e) {
			// Any exception while reading, encoding or writing is reported only as false.
			return false;
		}
	}
}
