/*
 * Draws a panel of performance text lines over a bar graph as a Drawable. read parses one
 * immutable Reading from the stream, update stores it and turns its dp values into pixel bounds in
 * the top right corner, and draw renders everything in dp by scaling the canvas by the stored
 * density. Nothing is drawn until update has run and produced non-empty bounds.
 */
package dev.oneo.nsgo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A panel of performance numbers: text lines over a graph of bars, drawn in the top right corner.
 */
final class PerfPanel extends Drawable {
	/** One bar of the graph: `x` and `width` are fractions of the graph's width. */
	record Bar(float x, float y, float width, float height, int color) {
	}

	/** A reading as read from the stream. */
	record Reading(String[] lines, float width, float margin, float pad, float graph, float font, float radius, int background, int text, Bar[] bars) {
	}

	/**
	 * Shared by update and draw; its text size is the reading's font in dp, which works because
	 * draw scales the canvas by density.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Reading reading;
	private float density;

	PerfPanel() {
		paint.setTypeface(Typeface.MONOSPACE);
	}

	/**
	 * Field order: text lines joined by newlines, six floats, two colours, a bar count, then each
	 * bar as four floats and a colour.
	 */
	static Reading read(DataInputStream stream) throws IOException {
		String[] lines = Protocol.readString(stream).split("\n");
		float width = stream.readFloat(), margin = stream.readFloat(), pad = stream.readFloat(), graph = stream.readFloat(), font = stream.readFloat(), radius = stream.readFloat();
		int background = Text.argb(stream.readInt()), text = Text.argb(stream.readInt());
		int count = stream.readInt();
		// each bar takes 20 bytes: the count cannot exceed what is left
		if(count < 0 || count > stream.available()/20) throw new IOException("invalid performance trace size");
		Bar[] bars = new Bar[count];
		for(int i = 0; i < count; i++) bars[i] = new Bar(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat(), Text.argb(stream.readInt()));
		return new Reading(lines, width, margin, pad, graph, font, radius, background, text, bars);
	}

	/**
	 * Takes a new reading and sets the bounds in the top right corner, inside the insets.
	 *
	 * `width` comes in dp and is clamped to the room left between the insets and margins.
	 */
	void update(Reading reading, int surface, int top, int left, int right, float density) {
		this.reading = reading;
		this.density = density;
		paint.setTextSize(reading.font());

		// Margin is converted from dp to pixels and taken on both sides of the room between the
		// insets.
		int margin = Math.round(reading.margin()*density);
		int padded = surface - left - right - 2*margin;
		// The width can come out negative when insets and margins exceed the surface; setBounds
		// then gets an empty rectangle and draw shows nothing.
		int width = Math.min(Math.round(reading.width()*density), padded);
		// Three pads (top, between graph and text, bottom) plus graph plus lines: pad 4, graph 40,
		// three lines of 14 at density 2 give (12 + 40 + 42) * 2 = 188 pixels.
		int height = Math.round((3F*reading.pad() + reading.graph() + reading.lines().length*paint.getFontSpacing())*density);
		int rightEdge = surface - right - margin;
		int topEdge = top + margin;
		setBounds(rightEdge - Math.max(0, width), topEdge, rightEdge, topEdge + height);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Reading reading = this.reading;
		Rect bounds = getBounds();
		if(reading == null || bounds.isEmpty()) return;

		canvas.save();
		canvas.clipRect(bounds);
		canvas.translate(bounds.left, bounds.top);
		// From here on every coordinate is in dp.
		canvas.scale(density, density);
		float width = bounds.width()/density, height = bounds.height()/density;
		paint.setColor(reading.background());
		canvas.drawRoundRect(0, 0, width, height, reading.radius(), reading.radius(), paint);

		// Bar x and width are fractions of the plot width inside the pads, while bar y and height
		// are plain dp.
		float inner = reading.pad(), plot = Math.max(0, width - 2F*inner);
		for(Bar bar : reading.bars()) {
			float x = inner + bar.x()*plot, y = inner + bar.y();
			paint.setColor(bar.color());
			canvas.drawRect(x, y, x + bar.width()*plot, y + bar.height(), paint);
		}

		paint.setColor(reading.text());
		// ascent is negative, so subtracting it puts the first baseline one line height below the
		// graph and the pad after it.
		float y = 2F*inner + reading.graph() - paint.ascent();
		for(String line : reading.lines()) {
			canvas.drawText(line, inner, y, paint);
			y += paint.getFontSpacing();
		}
		canvas.restore();
	}

	/**
	 * Alpha and colour filters are ignored; colours come only from the reading.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
