package de.valrezo.android.locationapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/**
 * Stand-in for Android's GIF decoder under Robolectric, the host the tests run in: Robolectric
 * decodes no GIF, so Movie.decodeStream returns null there. This shadow of android.graphics.Movie
 * decodes the frames and their delays with the JDK's javax.imageio GIF reader and draws the frame
 * for the time set. Only the members MapOverlay calls are shadowed.
 */
@Implements(Movie.class)
public class ShadowMovie {
	private final List<Bitmap> frames = new ArrayList<>();
	// The time, in ms, at which each frame ends.
	private final List<Integer> frameEnds = new ArrayList<>();
	private int time;

	@Implementation
	protected static Movie decodeStream(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(ImageIO.createImageInputStream(is));
			IIOMetadataNode screen = node(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
			int w = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
			int h = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
			// Frames may cover only a part of the screen: each is drawn over the ones before it.
			BufferedImage composed = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			// Movie's constructor refuses a native handle of 0.
			Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
			ShadowMovie shadow = Shadow.extract(movie);
			int end = 0;
			for (int i = 0; i < reader.getNumImages(true); i++) {
				Object tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode descriptor = node(tree, "ImageDescriptor");
				IIOMetadataNode control = node(tree, "GraphicControlExtension");
				BufferedImage frame = reader.read(i);
				int x = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
				int y = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
				composed.createGraphics().drawImage(frame, x, y, null);
				shadow.frames.add(Bitmap.createBitmap(composed.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888));
				end += control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
				shadow.frameEnds.add(end);
				if (control != null && control.getAttribute("disposalMethod").equals("restoreToBackgroundColor")) {
					composed.setRGB(x, y, frame.getWidth(), frame.getHeight(), new int[frame.getWidth() * frame.getHeight()], 0, frame.getWidth());
				}
			}
			return movie;
		} catch (IOException e) {
			return null;
		}
	}

	private static IIOMetadataNode node(Object tree, String name) {
		return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
	}

	@Implementation
	protected int duration() {
		return frameEnds.isEmpty() ? 0 : frameEnds.get(frameEnds.size() - 1);
	}

	@Implementation
	protected boolean setTime(int relativeMilliseconds) {
		boolean changed = frame(relativeMilliseconds) != frame(time);
		time = relativeMilliseconds;
		return changed;
	}

	@Implementation
	protected void draw(Canvas canvas, float x, float y) {
		canvas.drawBitmap(frames.get(frame(time)), x, y, null);
	}

	private int frame(int t) {
		int i = 0;
		while (i < frameEnds.size() - 1 && t >= frameEnds.get(i)) {
			i++;
		}
		return i;
	}
}
