/*
 * Draws a see-through layer over a map: a horizontal scale bar along the top, a vertical scale bar
 * along the left edge, a crosshair at the center, and, for a limited time, an animated GIF from
 * the app assets. Callers set the public fields (view size, zoom, units, colour state and the
 * LatLng pairs spanning the view), and onDraw reads them. While drawing the scale bars the view
 * writes back horizontalBarY, verticalBarX, clipTop and clipBottom. onDraw paints the bars first,
 * then the crosshair, then the animation on top.
 */
package de.valrezo.android.locationapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;

public class MapOverlay extends View {
	private Context context;
	private Paint textPaint;
	private Paint linePaint;
	/**
	 * "0" gives yellow bars with white text, and any other value gives blue bars with black text.
	 * The crosshair turns dark grey only for "1" and is red otherwise.
	 */
	public String colorState = "";
	/**
	 * Scale bars are drawn only when this is at least 2.0.
	 */
	public float zoomLevel = 0.0f;
	/**
	 * Layout uses these two fields rather than the canvas size, so callers must keep them in step
	 * with the view.
	 */
	public int viewWidth = 0;
	public int viewHeight = 0;
	public boolean imperialUnits = false;
	/**
	 * Written by drawScaleBars on each draw, so they are zero until the first draw at zoom 2 or
	 * above.
	 */
	public float horizontalBarY = 0.0f;
	public float verticalBarX = 0.0f;
	/**
	 * Vertical limits of the band around the vertical bar, at 3/8 and 5/8 of viewHeight. For
	 * example, 1920 px gives 720 and 1200.
	 */
	public float clipTop = 0.0f;
	public float clipBottom = 0.0f;
	private float density;
	/**
	 * Each pair is taken to span the full view width (horizontal) or a quarter of the view height
	 * (vertical), and the pixel scale is derived from that.
	 */
	public LatLng horizontalStart = new LatLng(0,0);
	public LatLng verticalStart = new LatLng(0,0);
	public LatLng horizontalEnd = new LatLng(0,0);
	public LatLng verticalEnd = new LatLng(0,0);
	private Movie movie;
	/**
	 * Zero means the animation has not started, and drawMovie then stamps it with the current
	 * uptime.
	 */
	public long movieStartTime;
	/**
	 * Uptime in milliseconds until which onDraw plays the animation; the default of 0 keeps it
	 * off.
	 */
	public long animationEndTime = 0;
	
	public MapOverlay(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		// Both paints start as black at alpha 0xB4; drawScaleBars later replaces their colours.
		textPaint = new TextPaint();
		textPaint.setARGB(0xB4, 0x00, 0x00, 0x00);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint = new Paint();
		linePaint.setARGB(0xB4, 0x00, 0x00, 0x00);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(1.0f);
		
		// If opening the asset fails, the exception is only printed and the stream stays null.
		InputStream is = null;
		try {
			is = context.getAssets().open("erde.gif");
		} catch (IOException e) {
			e.printStackTrace();
		}
		movie = Movie.decodeStream(is);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
	}

	/**
	 * Builds two throwaway Location objects so that Location.distanceTo can return the distance in
	 * meters.
	 */
	private float distanceBetween(LatLng start, LatLng end) {
		Location l1 = new Location("none");
		Location l2 = new Location("none");
		l1.setLatitude(start.latitude);
		l1.setLongitude(start.longitude);
		l2.setLatitude(end.latitude);
		l2.setLongitude(end.longitude);
		return l1.distanceTo(l2);
	}

	double metersToMiles(double m) {
		return m * 0.6213711922;
	}
	double metersToYards(double m) {
		// A yard is exactly 0.9144 m.
		return m / 0.9144;
	}
	
	void drawMovie(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		long now = SystemClock.uptimeMillis();
		if (movieStartTime == 0) { 
			movieStartTime = now;
		}

		// Elapsed time modulo the GIF's duration loops the animation from its first frame.
		int relTime = (int)((now - movieStartTime) % movie.duration());        
		movie.setTime(relTime);
		
		// Compensate for small screens
		float s = (canvas.getHeight() > canvas.getWidth() ? canvas.getWidth() : canvas.getHeight()) / 320f;
		// Scale s makes the shorter canvas side 320 units, so x and y are in scaled units. For
		// example, a 1080x1920 canvas gives s = 3.375, x = 110 and y ≈ 184.4.
		float x = canvas.getWidth() / s / 2f - 50f;
		float y = canvas.getHeight() / s / 2f - 100f;
        canvas.save();
        canvas.scale(s, s);
        movie.draw(canvas, x, y);
        canvas.restore();
        // Asks for another frame right away, so the animation keeps running as long as onDraw
        // keeps calling this method.
        invalidate();		
	}
	
	void drawCrosshair(Canvas canvas) {
		Paint paint = new Paint();
		int w = viewWidth;
		int h = viewHeight;
		// Arm length is 1/40 of the shorter view side, so a 1080-wide portrait view gets 27 px on
		// each side of the center.
		int x = w/2;
		int y = h/2;
		
		// Compensate for small screens
		int size = h > w ? w / 40 : h / 40;

		paint.setColor(colorState.compareTo("1") == 0 ? Color.DKGRAY : Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		canvas.drawLine(x, y-size, x, y+size, paint);
		canvas.drawLine(x-size, y, x+size, y, paint );		
	}
	
	void drawScaleBars(Canvas canvas) {
		if (zoomLevel >= 2.0f) {
			density = context.getApplicationContext().getResources().getDisplayMetrics().density;
			float spacing = 2.5f;
			float margin = 3.0f;
			float bulgeLength = 8.0f * density;
			float bulgeWidth = 8.0f * density;
			textPaint.setTextSize(14.0f * density);
			// Places each bar just past the text line, the padding and one tick length, so the
			// ticks do not overlap the label.
			horizontalBarY = textPaint.getFontSpacing() + spacing + margin + bulgeLength;
			verticalBarX   = textPaint.getFontSpacing() + spacing + margin + bulgeWidth;
			if (colorState.compareTo("0") == 0) {
				linePaint.setColor(Color.YELLOW);
				textPaint.setColor(Color.WHITE);
			} else {
				linePaint.setColor(Color.BLUE);
				textPaint.setColor(Color.BLACK);
			}

			float halfWidth = (float)(viewWidth/2.0);
			float halfHeight = (float)(viewHeight/2.0);
			float marginHorizontal = (float)(halfHeight/2.0);
			float marginVertical   = (float)(marginHorizontal/2.0);
			float verticalBarTop = halfHeight - marginVertical;
			float verticalBarBottom = halfHeight + marginVertical;
			clipTop = verticalBarTop;
			clipBottom = verticalBarBottom;
			String horizontalUnit; String verticalUnit;
			float horizontalMeters = distanceBetween(horizontalStart, horizontalEnd);
			// The horizontal estimate is half the distance across the view. The vertical one is
			// 2.5 times the distance over a quarter of the view height, which is 0.625 of the view
			// height.
			float horizontalEstimatedLength = horizontalMeters * 0.5f;
			float verticalMeters = distanceBetween(verticalStart, verticalEnd);
			float verticalEstimatedLength = verticalMeters * 2.5f;
			// Length in the displayed unit (after scaling to mil/km where needed)
			float horizontalDisplayLength;
			float verticalDisplayLength;
			if (imperialUnits) {
				double horizontalEstimatedMeters = horizontalEstimatedLength;
				horizontalEstimatedLength = (float)metersToMiles(horizontalEstimatedMeters);
				if (horizontalEstimatedLength > 1000) {
					horizontalDisplayLength = horizontalEstimatedLength / 1000f;
					horizontalUnit = "mil";
				} else {
					horizontalDisplayLength = (float)metersToYards(horizontalEstimatedMeters);
					horizontalUnit = "yd";
				}
				// The meter estimate is put back so the pixel formula below can divide meters by
				// the display length.
				horizontalEstimatedLength = (float)horizontalEstimatedMeters;
				double verticalEstimatedMeters = verticalEstimatedLength;
				verticalEstimatedLength = (float)metersToMiles(verticalEstimatedMeters);
				if (verticalEstimatedLength > 1000) {
					verticalDisplayLength = verticalEstimatedLength / 1000f;
					verticalUnit = "mil";
				} else {
					verticalDisplayLength = (float)metersToYards(verticalEstimatedMeters);
					verticalUnit = "yd";
				}
				verticalEstimatedLength = (float)verticalEstimatedMeters;
			} else {
				// Exactly 1000 m stays "1000 m". 1500 m becomes 1.5 km.
				if (horizontalEstimatedLength > 1000) {
					horizontalDisplayLength = horizontalEstimatedLength / 1000f;
					horizontalUnit = "km";
				} else {
					horizontalDisplayLength = horizontalEstimatedLength;
					horizontalUnit = "m";
				}
				if (verticalEstimatedLength > 1000) {
					verticalDisplayLength = verticalEstimatedLength / 1000f;
					verticalUnit = "km";
				} else {
					verticalDisplayLength = verticalEstimatedLength;
					verticalUnit = "m";
				}				
			}
			// Finds the largest power of ten not above the display length, then cuts the length
			// down to a whole multiple of it. For example, 3742 gives i = 1000 and 3000, and 1.5
			// gives i = 1 and 1. A length below 1 becomes 0.
			int i = 1;
			do {
				i *= 10;
			} while (i <= horizontalDisplayLength);
			i /= 10;
			float horizontalLength = (int)(horizontalDisplayLength / i) * i;
			i = 1;
			do {
				i *= 10;
			} while (i <= verticalDisplayLength);
			i /= 10;
			float verticalLength = (int)(verticalDisplayLength / i) * i;
			// viewWidth / horizontalMeters assumes horizontalStart..horizontalEnd spans the view
			// width. The estimate is in meters here, so the trailing ratio is the meters in one display
			// unit (1000 for km, 1 for m, 1609.344 for mil, 0.9144 for yd). For example, 1080 px over
			// 2000 m gives an estimate of 1000 m, which rounds to 1000 m and 540 px.
			float horizontalPixels = viewWidth * horizontalLength / horizontalMeters * horizontalEstimatedLength / horizontalDisplayLength;
			// Here the vertical span counts as marginHorizontal pixels. For example, with a height
			// of 1920 (480 px) and a span of 400 m, the estimate is 1000 m, which rounds to 1000 m
			// and gives 1000·480/400 = 1200 px.
			float verticalPixels = verticalLength * marginHorizontal / verticalMeters * verticalEstimatedLength / verticalDisplayLength;
			float halfHorizontalPixels = (float) (horizontalPixels / 2.0);
			float halfVerticalPixels = (float) (verticalPixels / 2.0);

			// The label and the bar are centered 35 px left of the view's middle.
			float horizontalBarCenter = halfWidth - 35.0f;
			canvas.drawText(String.format("%.0f %s", horizontalLength, horizontalUnit), horizontalBarCenter, textPaint.getFontSpacing() + spacing + margin, textPaint);			
			float horizontalBarStart = horizontalBarCenter - halfHorizontalPixels;
			float horizontalBarEnd = horizontalBarCenter + halfHorizontalPixels;
			canvas.drawLine(horizontalBarStart, horizontalBarY, horizontalBarEnd, horizontalBarY, linePaint);
			// End ticks reach a tick length above and below the bar. The middle tick hangs down a
			// full tick length, and the quarter ticks hang down half as far.
			canvas.drawLine(horizontalBarStart, horizontalBarY - bulgeLength, horizontalBarStart, horizontalBarY + bulgeLength, linePaint);
			canvas.drawLine(horizontalBarEnd, horizontalBarY - bulgeLength, horizontalBarEnd, horizontalBarY + bulgeLength, linePaint);
			canvas.drawLine(horizontalBarCenter, horizontalBarY, horizontalBarCenter, horizontalBarY + bulgeLength, linePaint);
			float quarterHorizontalPixels = (float) (halfHorizontalPixels / 2.0);
			canvas.drawLine(horizontalBarCenter - quarterHorizontalPixels, horizontalBarY, horizontalBarCenter - quarterHorizontalPixels, horizontalBarY + bulgeLength/2.0f, linePaint);
			canvas.drawLine(horizontalBarCenter + quarterHorizontalPixels, horizontalBarY, horizontalBarCenter + quarterHorizontalPixels, horizontalBarY + bulgeLength/2.0f, linePaint);
			
			float verticalBarStart = halfHeight - halfVerticalPixels;
			float verticalBarEnd   = halfHeight + halfVerticalPixels;
			String verticalBarText = String.format("%.0f %s", verticalLength, verticalUnit);
			canvas.save();
			float verticalTextOffset = textPaint.getFontSpacing() + spacing + margin;
			// After the move to the center and the -90° turn, drawing at (0, offset − halfWidth)
			// puts the baseline at x = offset on screen, level with the center. The text reads
			// from bottom to top, and restore undoes the turn before the bar lines are drawn.
			canvas.translate(halfWidth, halfHeight);
			canvas.rotate(-90.0f, 0.0f, 0.0f);
			canvas.drawText(verticalBarText, 0f, verticalTextOffset - halfWidth, textPaint);
			canvas.restore();
			// Mirrors the horizontal bar: the end ticks cross the bar, and the middle and quarter
			// ticks point right.
			canvas.drawLine(verticalBarX, verticalBarStart, verticalBarX, verticalBarEnd, linePaint);
			canvas.drawLine(verticalBarX - bulgeWidth, verticalBarStart, verticalBarX + bulgeWidth, verticalBarStart, linePaint);
			canvas.drawLine(verticalBarX - bulgeWidth, verticalBarEnd,   verticalBarX + bulgeWidth, verticalBarEnd  , linePaint);
			canvas.drawLine(verticalBarX, halfHeight, verticalBarX + bulgeWidth, halfHeight, linePaint);
			float quarterVerticalPixels = (float) (halfVerticalPixels / 2.0);
			canvas.drawLine(verticalBarX, halfHeight - quarterVerticalPixels, verticalBarX + bulgeWidth/2.0f, halfHeight - quarterVerticalPixels, linePaint);
			canvas.drawLine(verticalBarX, halfHeight + quarterVerticalPixels, verticalBarX + bulgeWidth/2.0f, halfHeight + quarterVerticalPixels, linePaint);
		}
	}
	
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawScaleBars(canvas);
		drawCrosshair(canvas);
		// Once the end time passes, drawMovie is no longer called, so its invalidate loop stops.
		if (SystemClock.uptimeMillis() < animationEndTime) {
			drawMovie(canvas);
		}
	}

}
