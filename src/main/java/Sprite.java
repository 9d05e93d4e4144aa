/*
 * Loads one sprite entry into parallel arrays and draws it through MIDP Graphics. load parses the
 * palettes, the pixel atlas, the modules, the frames with precomputed bounds, and the animation
 * steps. draw turns an animation step into a frame; drawFrame places each part module and recurses
 * into the drawn actor's slot sprites; the module draw builds and caches one RGB image per
 * palette, module and facing. For the font sprite, drawLines lays out text using the glyph map in
 * data, and all sprites share the static result arrays and a one-shot text range.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of an "/s" pack: palettes, modules, frames made of modules and animations made of
 * frames. Entry layout, counts unsigned bytes, shorts little endian:
 * <ul>
 * <li>palette count P, colours per palette C, then P * C colours of 3 bytes (r, g, b);</li>
 * <li>atlas width and height (shorts), then width * height palette indices (0 is clear);</li>
 * <li>module count, then per module w, h, fill and, when fill is 0, its atlas x and y (shorts).
 * Fill 0 draws the atlas pixels, 255 draws nothing (a box that only counts for bounds), any other
 * value fills the rectangle with that palette entry;</li>
 * <li>frame count, then per frame a part count and per part module, dx, dy (signed) and flags.
 * Part flag 1 mirrors the part; 0x80 makes the part a slot of the actor being drawn
 * (GameCanvas.drawnActor): its sprite and palette, frame 0, at dx, dy;</li>
 * <li>animation count, then per animation a length and per step a frame and a delay in game frames
 * (0 holds the frame).</li>
 * </ul>
 * The font (sprite 1) draws text: d0 entry 1 maps each byte to a glyph module, 255 for none.
 */
public final class Sprite
{
	/**
	 * Counts the module images built by draw, across all sprites.
	 */
	public static int activeCount;
	/**
	 * Width of each line from the last drawLines call; it has room for sixteen lines, so maxLines
	 * must not exceed 16.
	 */
	public static int[] glyphWidths = new int[16];
	/**
	 * Left, top, right and bottom of the last laid-out text.
	 */
	public static int[] textBounds = new int[4];
	private static int rangeFrom;
	/**
	 * A negative rangeTo means no range is pending.
	 */
	private static int rangeTo = -1;
	public int drawMode;
	/**
	 * The text code reads this as the map from byte value to glyph module, with 255 meaning none.
	 */
	public byte[] data;
	public byte[] imageData;
	public short[] moduleX;
	public short[] moduleY;
	public short[] moduleW;
	public short[] moduleH;
	public byte[] moduleFlags;
	public byte[][] frameModules;
	public byte[][] frameOffsets;
	public byte[][] frameFlags;
	/**
	 * Per frame, the box min x, min y, max x, max y of its non-slot parts, relative to the frame
	 * origin.
	 */
	public int[][] frameRects;
	public short[] animFrames;
	public short[] animOffsets;
	/**
	 * animFrames and frameTimes are flat over all steps; animOffsets gives each animation's first
	 * step and animLengths its number of steps.
	 */
	public short[] animLengths;
	public byte[] frameTimes;
	public int[][] palettes;
	public int paletteCount;
	/**
	 * Per palette: the module images built for it, the mirrored ones after the plain ones.
	 */
	public Image[][] frameCache;
	/**
	 * A copy of each palette as it was when its images were built, compared on each draw to detect
	 * recolouring.
	 */
	private int[][] cachedPalettes;

	/**
	 * night is 1 for a sprite requested at night, whose palettes are darkened. Facing needs no
	 * second copy, since it is mirrored per draw.
	 */
	public final void load(final byte[] source, int pos, final int night)
	{
		paletteCount = source[pos++] & 0xff;
		final int colours = source[pos++] & 0xff;
		// Room for the recoloured palettes that loadSpriteGroups adds after palette 0.
		palettes = new int[paletteCount + 32][];
		for (int p = 0; p < paletteCount; p++)
		{
			palettes[p] = new int[colours];
			for (int c = 0; c < colours; c++)
			{
				int rgb = (source[pos] & 0xff) << 16 | (source[pos + 1] & 0xff) << 8 | source[pos + 2] & 0xff;
				if (night == 1)
				{
					// Halves each channel and adds 0x10, 0x18 and 0x30 to red, green and blue, so
					// white becomes 0x8F97AF. After halving each channel is at most 0x7F, so the
					// addition never carries into the next channel.
					rgb = (rgb >> 1 & 0x7f7f7f) + 0x101830;
				}
				palettes[p][c] = rgb;
				pos += 3;
			}
		}
		// imageData keeps the atlas width in its first two bytes, then the pixels row by row.
		final int atlasSize = 2 + (GameCanvas.readShort(source, pos) & 0xffff) * (GameCanvas.readShort(source, pos + 2) & 0xffff);
		imageData = new byte[atlasSize];
		System.arraycopy(source, pos, imageData, 0, 2);
		System.arraycopy(source, pos + 4, imageData, 2, atlasSize - 2);
		// Skips the four size bytes and the pixels: a 10 by 4 atlas gives atlasSize 42 and moves
		// pos by 44.
		pos += atlasSize + 2;
		final int modules = source[pos++] & 0xff;
		moduleX = new short[modules];
		moduleY = new short[modules];
		moduleW = new short[modules];
		moduleH = new short[modules];
		moduleFlags = new byte[modules];
		for (int m = 0; m < modules; m++)
		{
			moduleW[m] = (short) (source[pos++] & 0xff);
			moduleH[m] = (short) (source[pos++] & 0xff);
			moduleFlags[m] = source[pos++];
			// Only pixel modules carry atlas coordinates; filled modules and empty boxes keep x
			// and y at 0.
			if (moduleFlags[m] == 0)
			{
				moduleX[m] = GameCanvas.readShort(source, pos);
				moduleY[m] = GameCanvas.readShort(source, pos + 2);
				pos += 4;
			}
		}
		final int frames = source[pos++] & 0xff;
		frameModules = new byte[frames][];
		frameOffsets = new byte[frames][];
		frameFlags = new byte[frames][];
		frameRects = new int[frames][4];
		for (int f = 0; f < frames; f++)
		{
			final int parts = source[pos++] & 0xff;
			frameModules[f] = new byte[parts];
			frameOffsets[f] = new byte[parts * 2];
			frameFlags[f] = new byte[parts];
			frameRects[f][0] = frameRects[f][1] = 32767;
			frameRects[f][2] = frameRects[f][3] = -32768;
			for (int p = 0; p < parts; p++)
			{
				frameModules[f][p] = source[pos++];
				frameOffsets[f][p * 2] = source[pos++];
				frameOffsets[f][p * 2 + 1] = source[pos++];
				frameFlags[f][p] = source[pos++];
				// Slot parts are left out of the bounds, because their sprite is only known at
				// draw time.
				if ((frameFlags[f][p] & 0x80) == 0)
				{
					final int module = frameModules[f][p] & 0xff;
					frameRects[f][0] = Math.min(frameRects[f][0], frameOffsets[f][p * 2]);
					frameRects[f][1] = Math.min(frameRects[f][1], frameOffsets[f][p * 2 + 1]);
					frameRects[f][2] = Math.max(frameRects[f][2], frameOffsets[f][p * 2] + moduleW[module]);
					frameRects[f][3] = Math.max(frameRects[f][3], frameOffsets[f][p * 2 + 1] + moduleH[module]);
				}
			}
			// A frame with no non-slot part still has min above max, so it gets an all-zero box
			// instead.
			if (frameRects[f][0] > frameRects[f][2])
			{
				frameRects[f] = new int[4];
			}
		}
		final int anims = source[pos++] & 0xff;
		animOffsets = new short[anims];
		animLengths = new short[anims];
		int steps = 0;
		// This first pass scans ahead without moving pos, to size the flat step arrays. Lengths 2
		// and 3 give offsets 0 and 2 and five steps.
		for (int a = 0, scan = pos; a < anims; a++)
		{
			animOffsets[a] = (short) steps;
			animLengths[a] = (short) (source[scan] & 0xff);
			steps += animLengths[a];
			scan += 1 + 2 * animLengths[a];
		}
		animFrames = new short[steps];
		frameTimes = new byte[steps];
		for (int a = 0, step = 0; a < anims; a++)
		{
			// Skips the length byte already read by the first pass.
			pos++;
			for (int s = 0; s < animLengths[a]; s++, step++)
			{
				animFrames[step] = (short) (source[pos++] & 0xff);
				frameTimes[step] = source[pos++];
			}
		}
	}

	public final int getFrameCount(final int anim)
	{
		return animLengths[anim];
	}

	public final int getFrameDelay(final int anim, final int aframe)
	{
		return frameTimes[animOffsets[anim] + aframe] & 0xff;
	}

	public final void draw(final Graphics g, final int anim, final int aframe, final int x, final int y, final int flags, final int ox, final int oy)
	{
		drawFrame(g, animFrames[animOffsets[anim] + aframe], x, y, flags, ox, oy);
	}

	public final void measure(final int[] rect, final int anim, final int aframe, final int x, final int y, final int flags, final int ox, final int oy)
	{
		getFrameBounds(rect, animFrames[animOffsets[anim] + aframe], x, y, flags, ox, oy);
	}

	/**
	 * Flag value 1 mirrors the frame around x.
	 */
	public final void drawFrame(final Graphics g, final int frame, int x, int y, final int flags, final int ox, final int oy)
	{
		// Subtracting ox, oy makes that point of the frame land on x, y.
		x -= ox;
		y -= oy;
		for (int p = 0; p < frameModules[frame].length; p++)
		{
			final int part = frameModules[frame][p] & 0xff;
			// The part's own mirror bit and the requested one cancel each other out.
			final int mirror = (flags ^ frameFlags[frame][p]) & 1;
			int dx = frameOffsets[frame][p * 2];
			final int dy = frameOffsets[frame][p * 2 + 1];
			// For a slot part, the module byte is an index into the drawn actor's spriteIds and
			// drawMode arrays.
			if ((frameFlags[frame][p] & 0x80) != 0)
			{
				final Sprite slot = GameCanvas.sprites[GameCanvas.drawnActor.spriteIds[part]];
				if (slot != null)
				{
					slot.drawMode = GameCanvas.drawnActor.drawMode[part];
					// Only dx is mirrored here; the slot sprite mirrors its own frame 0 from the
					// flag passed in.
					slot.drawFrame(g, 0, (flags & 1) != 0 ? x - dx : x + dx, y + dy, mirror, 0, 0);
				}
				continue;
			}
			if ((flags & 1) != 0)
			{
				// Mirrors the part about x: with dx 3 and width 5 it is placed at x - 8, covering
				// what x + 3 to x + 8 covered unmirrored.
				dx = -dx - moduleW[part];
			}
			draw(g, part, x + dx, y + dy, mirror);
		}
	}

	public final void getFrameBounds(final int[] rect, final int frame, final int x, final int y, final int flags, final int ox, final int oy)
	{
		// Mirroring negates and swaps the horizontal extremes, so left becomes -maxX and right
		// becomes -minX.
		rect[0] = x - ox + ((flags & 1) != 0 ? -frameRects[frame][2] : frameRects[frame][0]);
		rect[1] = y - oy + frameRects[frame][1];
		rect[2] = x - ox + ((flags & 1) != 0 ? -frameRects[frame][0] : frameRects[frame][2]);
		rect[3] = y - oy + frameRects[frame][3];
	}

	public final void measure(final int[] rect, final int module, final int x, final int y)
	{
		rect[0] = x;
		rect[1] = y;
		rect[2] = x + moduleW[module];
		rect[3] = y + moduleH[module];
	}

	/**
	 * Draws one module with its top left at x, y in palette drawMode (palette 0 if that one is
	 * missing); flag value 1 mirrors it.
	 */
	public final void draw(final Graphics g, final int module, final int x, final int y, final int flags)
	{
		final int mode = drawMode >= 0 && drawMode < paletteCount && palettes[drawMode] != null ? drawMode : 0;
		final int[] palette = palettes[mode];
		final int fill = moduleFlags[module] & 0xff;
		if (fill != 0)
		{
			// Fill 255 draws nothing. Any other fill paints a plain rectangle in that palette
			// colour, without building an image.
			if (fill != 255)
			{
				g.setColor(palette[fill]);
				g.fillRect(x, y, moduleW[module], moduleH[module]);
			}
			return;
		}
		final int modules = moduleW.length;
		if (frameCache == null)
		{
			// Rows are allocated for every palette slot, including the spare recolour slots.
			frameCache = new Image[palettes.length][];
			cachedPalettes = new int[palettes.length][];
		}
		// A palette recoloured since its images were built gets new ones.
		if (frameCache[mode] == null || !same(cachedPalettes[mode], palette))
		{
			// Drops the whole palette row, so every module rebuilds its images in the new colours.
			frameCache[mode] = new Image[2 * modules];
			cachedPalettes[mode] = new int[palette.length];
			System.arraycopy(palette, 0, cachedPalettes[mode], 0, palette.length);
		}
		// Plain images use indices 0 to modules-1; mirrored ones use modules to 2*modules-1.
		final int index = module + (flags & 1) * modules;
		if (frameCache[mode][index] == null)
		{
			final int w = moduleW[module];
			final int h = moduleH[module];
			final int[] argb = new int[w * h];
			final int atlasWidth = GameCanvas.readShort(imageData, 0);
			for (int row = 0; row < h; row++)
			{
				for (int col = 0; col < w; col++)
				{
					final int colour = imageData[2 + moduleX[module] + (moduleY[module] + row) * atlasWidth + col] & 0xff;
					// Index 0 becomes fully transparent and other indices opaque; mirroring writes
					// each column to w - 1 - col.
					argb[row * w + ((flags & 1) != 0 ? w - 1 - col : col)] = colour == 0 ? 0 : 0xff000000 | palette[colour];
				}
			}
			frameCache[mode][index] = Image.createRGBImage(argb, w, h, true);
			activeCount++;
		}
		// Anchor 20 is TOP | LEFT.
		g.drawImage(frameCache[mode][index], x, y, 20);
	}

	private static boolean same(final int[] a, final int[] b)
	{
		for (int i = 0; i < a.length; i++)
		{
			if (a[i] != b[i])
			{
				return false;
			}
		}
		return a.length == b.length;
	}

	/**
	 * The next text draw takes only the characters from index from to index to.
	 */
	public static void setTextRange(final int from, final int to)
	{
		rangeFrom = from;
		rangeTo = to;
	}

	/**
	 * Mode 0 draws whole texts again.
	 */
	public static void setFontMode(final int mode)
	{
		rangeTo = -1;
	}

	/**
	 * Drops what drawing built and the text range.
	 */
	public final void reset()
	{
		frameCache = null;
		// rangeTo is static, so clearing it drops a range set for any sprite.
		rangeTo = -1;
	}

	public final void drawText(final Graphics g, final String text, final int x, final int y, final int anchor)
	{
		// String.getBytes uses the platform default charset, and each resulting byte is looked up
		// in the glyph map.
		drawText(g, text.getBytes(), x, y, anchor);
	}

	public final void drawText(final Graphics g, final byte[] text, final int x, final int y, final int anchor)
	{
		int from = 0;
		int to = text.length;
		if (rangeTo >= 0)
		{
			// The range is clamped to the text and used only once: a range of 2 to 100 on a
			// 10-byte text draws bytes 2 to 10.
			from = Math.min(rangeFrom, to);
			to = Math.min(rangeTo, to);
			rangeTo = -1;
		}
		drawLines(g, text, from, to, x, y, 1000, 1, anchor);
	}

	public final void measureText(final Graphics g, final byte[] text, final int x, final int y, final int anchor)
	{
		// Without Graphics only glyphWidths and textBounds are filled; a pending range is neither
		// used nor cleared.
		drawLines(null, text, 0, text.length, x, y, 1000, 1, anchor);
	}

	/**
	 * Word-wraps text from byte start into w by h (lines of 7 pixels) and returns where the next
	 * page starts, or -1 when the text ended on this page.
	 */
	public final int drawWrapped(final Graphics g, final byte[] text, final int start, final int x, final int y, final int w, final int h, final int anchor)
	{
		// h 20 gives two lines, and any height below 7 still gives one.
		return drawLines(g, text, start, text.length, x, y, w, Math.max(1, h / 7), anchor);
	}

	/**
	 * Lays out at most maxLines lines of text[from..to) no wider than w, anchored as MIDP anchors
	 * (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32), and draws them when g is not
	 * null. Leaves the line widths in glyphWidths and the rectangle in textBounds; returns the
	 * index after the last line, or -1 when the text was used up.
	 */
	private int drawLines(final Graphics g, final byte[] text, int from, final int to, final int x, final int y, final int w, final int maxLines, final int anchor)
	{
		final int[] starts = new int[maxLines];
		final int[] ends = new int[maxLines];
		int lines = 0;
		while (lines < maxLines && from < to)
		{
			int end = from;
			int width = 0;
			int lineEnd = from;
			int lineWidth = 0;
			while (end < to && text[end] != '\n')
			{
				// Each glyph width includes one pixel of spacing, so a line's width is the sum
				// minus 1, and it fits while that is at most w.
				final int next = width + glyphWidth(text[end]);
				if (next - 1 > w)
				{
					break;
				}
				width = next;
				end++;
				// A break may fall after a glyph followed by a space, a newline or the end of the
				// range, and the last such point that fits ends the line. Example: with glyphs 5
				// wide including spacing and w 12, "ab cd" ends its first line after "ab" at width
				// 9, because adding the space would reach 14.
				if (end == to || text[end] == ' ' || text[end] == '\n')
				{
					lineEnd = end;
					lineWidth = width - 1;
				}
			}
			if (lineEnd == from)
			{
				// When no break point fits, as with one long word or a range starting at a
				// newline, the line is cut at the last glyph that fits. It still takes at least
				// one byte, so the layout always moves on.
				lineEnd = Math.max(end, from + 1);
				lineWidth = width - 1;
			}
			starts[lines] = from;
			ends[lines] = lineEnd;
			glyphWidths[lines++] = Math.max(lineWidth, 0);
			from = lineEnd;
			// Skipping every space and newline after a break means that several newlines in a row
			// leave no blank lines.
			while (from < to && (text[from] == ' ' || text[from] == '\n'))
			{
				from++;
			}
		}
		int top = y;
		if ((anchor & 2) != 0)
		{
			// Lines are 7 pixels tall: VCENTER puts half the total height above y, and BOTTOM puts
			// all of it plus 1.
			top = y - lines * 7 / 2;
		}
		else if ((anchor & 32) != 0)
		{
			top = y - lines * 7 - 1;
		}
		textBounds[0] = 32767;
		textBounds[2] = -32768;
		for (int line = 0; line < lines; line++)
		{
			int left = x;
			if ((anchor & 1) != 0)
			{
				left = x - glyphWidths[line] / 2;
			}
			else if ((anchor & 8) != 0)
			{
				left = x - glyphWidths[line];
			}
			textBounds[0] = Math.min(textBounds[0], left);
			textBounds[2] = Math.max(textBounds[2], left + glyphWidths[line]);
			for (int i = starts[line]; g != null && i < ends[line]; i++)
			{
				final int glyph = data[text[i] & 0xff] & 0xff;
				if (glyph != 255)
				{
					// Glyphs sit one pixel below the top of their line. Unmapped bytes are not
					// drawn and advance by glyphWidth, which is 0 for them.
					draw(g, glyph, left, top + line * 7 + 1, 0);
				}
				left += glyphWidth(text[i]);
			}
		}
		textBounds[1] = top;
		textBounds[3] = top + lines * 7;
		if (lines == 0)
		{
			textBounds[0] = textBounds[2] = x;
		}
		// Returns where the next page starts when the range was not used up.
		return from < to ? from : -1;
	}

	private int glyphWidth(final byte c)
	{
		final int glyph = data[c & 0xff] & 0xff;
		return glyph == 255 ? 0 : moduleW[glyph] + 1;
	}
}
