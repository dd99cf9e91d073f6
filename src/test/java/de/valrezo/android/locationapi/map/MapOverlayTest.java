/*
 * Tests that MapOverlay draws its scale bars, crosshair and globe animation correctly under
 * Robolectric. The overlay helper sets the overlay's fields directly and fixes the geographic
 * spans, so the metre distances in the test comments follow from known coordinates. Each test then
 * draws once, or several times as the clock moves. Drawing goes either to RecordingCanvas, which
 * logs labels, line endpoints and paint colours in call order, or to a real bitmap whose pixels
 * are read back.
 */
package de.valrezo.android.locationapi.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode rasterises into real bitmaps, which globePixel needs to read drawn colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapOverlayTest {
	// On the equator 0.018 degrees of longitude are 2003.75 m; 0.001 and 0.018 degrees of latitude
	// are 110.57 m and 1990.3 m.
	private static final LatLng ORIGIN = new LatLng(0, 0);

	/** Records the labels and lines that the overlay draws, with their colours. */
	static class RecordingCanvas extends Canvas {
		/**
		 * texts and textColors are parallel lists, so index i of one pairs with index i of the
		 * other; lines and lineColors pair the same way.
		 */
		final List<String> texts = new ArrayList<>();
		final List<Integer> textColors = new ArrayList<>();
		final List<float[]> lines = new ArrayList<>();
		final List<Integer> lineColors = new ArrayList<>();

		/**
		 * No super call is made, so these overrides only record and nothing is rasterised.
		 */
		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			textColors.add(paint.getColor());
		}

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			lines.add(new float[] {startX, startY, stopX, stopY});
			lineColors.add(paint.getColor());
		}
	}

	/**
	 * The fields are assigned after layout and before any draw call, so the first draw already
	 * sees this size, zoom and span.
	 */
	private static MapOverlay overlay(int width, int height, float zoomLevel) {
		MapOverlay overlay = new MapOverlay(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		overlay.layout(0, 0, width, height);
		overlay.viewWidth = width;
		overlay.viewHeight = height;
		overlay.zoomLevel = zoomLevel;
		overlay.horizontalStart = ORIGIN;
		overlay.horizontalEnd = new LatLng(0, 0.018);
		overlay.verticalStart = ORIGIN;
		overlay.verticalEnd = new LatLng(0.001, 0);
		return overlay;
	}

	private static RecordingCanvas record(MapOverlay overlay) {
		RecordingCanvas canvas = new RecordingCanvas();
		overlay.draw(canvas);
		return canvas;
	}

	/**
	 * For a horizontal or vertical line this is the pixel length; for example, (0, 5, 539, 5)
	 * gives 539.
	 */
	private static float length(float[] line) {
		return Math.abs(line[2] - line[0]) + Math.abs(line[3] - line[1]);
	}

	@Test
	public void metricScaleBars() {
		MapOverlay overlay = overlay(1080, 1600, 12);
		RecordingCanvas canvas = record(overlay);
		// 1 km over 2003.75 m across 1080 px; 200 m over 110.57 m across the clip window.
		assertEquals(List.of("1 km", "200 m"), canvas.texts);
		// 1000 / 2003.75 × 1080 ≈ 539 px.
		assertEquals(539.0f, length(canvas.lines.get(0)), 1f);
		// clipBottom − clipTop is 400 px, and 200 / 110.57 × 400 ≈ 723.5 px.
		assertEquals(723.5f, length(canvas.lines.get(6)), 1f);
		assertEquals(600f, overlay.clipTop, 0f);
		assertEquals(1000f, overlay.clipBottom, 0f);
		// The bars must start at the positions the overlay stores, so these fields and the drawing
		// stay in step.
		assertEquals(overlay.horizontalBarY, canvas.lines.get(0)[1], 0f);
		assertEquals(overlay.verticalBarX, canvas.lines.get(6)[0], 0f);
	}

	@Test
	public void imperialBarsMatchTheirLabels() {
		MapOverlay overlay = overlay(1080, 1600, 12);
		overlay.imperialUnits = true;
		// This widens the vertical span to 0.018 degrees, about 1990.3 m.
		overlay.verticalEnd = new LatLng(0.018, 0);
		RecordingCanvas canvas = record(overlay);
		assertEquals(List.of("1000 yd", "3 mil"), canvas.texts);
		// 1000 yd = 914.4 m of 2003.75 m across 1080 px; 3 mi = 4828 m of 1990.3 m across 400 px.
		assertEquals(492.9f, length(canvas.lines.get(0)), 1f);
		assertEquals(970.3f, length(canvas.lines.get(6)), 1f);
	}

	@Test
	public void belowZoomTwoOnlyTheCrosshairIsDrawn() {
		RecordingCanvas canvas = record(overlay(1080, 1600, 1.9f));
		assertTrue(canvas.texts.isEmpty());
		// With no texts, only the two crosshair strokes remain: vertical first, then horizontal.
		assertEquals(2, canvas.lines.size());
		// Centred, 1080 / 40 = 27 px each way.
		assertEquals(List.of(540f, 773f, 540f, 827f), floats(canvas.lines.get(0)));
		assertEquals(List.of(513f, 800f, 567f, 800f), floats(canvas.lines.get(1)));
	}

	private static List<Float> floats(float[] line) {
		return List.of(line[0], line[1], line[2], line[3]);
	}

	@Test
	public void colorsFollowColorState() {
		// There is one row per colorState. The columns are the first line colour, the first text
		// colour and the last line colour.
		int[][] expected = {{Color.YELLOW, Color.WHITE, Color.RED}, {Color.BLUE, Color.BLACK, Color.DKGRAY}};
		for (int state = 0; state < 2; state++) {
			MapOverlay overlay = overlay(1080, 1600, 12);
			overlay.colorState = String.valueOf(state);
			RecordingCanvas canvas = record(overlay);
			assertEquals(expected[state][0], (int) canvas.lineColors.get(0));
			assertEquals(expected[state][1], (int) canvas.textColors.get(0));
			assertEquals(expected[state][2], (int) canvas.lineColors.get(canvas.lines.size() - 1));
		}
	}

	private static int globePixel(MapOverlay overlay) {
		Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bitmap));
		// At scale 1 the 100 x 100 GIF lies at (110, 140), its disc centred at (160, 190).
		return bitmap.getPixel(160, 190);
	}

	@Test
	public void globeLoopsUntilAnimationEndTime() {
		// Zoom 0 and a 320 × 480 view give the globe layout assumed by globePixel.
		MapOverlay overlay = overlay(320, 480, 0);
		long start = SystemClock.uptimeMillis();
		// A start time of 0 is replaced on the first draw by the current uptime, which the
		// following assertion checks.
		overlay.movieStartTime = 0;
		overlay.animationEndTime = start + 1500;
		assertEquals(0xFF1565C0, globePixel(overlay));
		assertEquals(start, overlay.movieStartTime);
		// Robolectric's SystemClock.sleep moves its clock on.
		SystemClock.sleep(600);
		// 600 ms into the animation, a different frame shows at the sampled pixel.
		assertEquals(0xFF2E7D32, globePixel(overlay));
		SystemClock.sleep(500);
		// At 1100 ms the first colour is back, so the movie has looped while still before the end
		// time.
		assertEquals(0xFF1565C0, globePixel(overlay));
		SystemClock.sleep(500);
		// At 1600 ms, past animationEndTime (start + 1500), the globe is no longer drawn.
		assertEquals(Color.TRANSPARENT, globePixel(overlay));
	}
}
