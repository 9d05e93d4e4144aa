/*
 * Builds the game's binary packs from text sources. main turns the three text banks into one d1
 * pack, parses the token files of d0, n0 and r0 into maps keyed by entry number, and compiles
 * every sprite source into the s0 to s3 group packs. sprites must run before d0 is written,
 * because it stores the font's character map and the sprite directory as d0 entries 1 and 2 in the
 * same map. Every pack goes through write, which lays out the count and offset table; list first
 * turns a sparse map into a list without gaps.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's data packs from the text sources beside it: java Pack.java SOURCE OUTPUT.
 * A pack is a 2-byte little-endian count, that many 4-byte offsets, then the entries; the count is
 * one more than the entries. Sources (see README.md):
 * <ul>
 * <li>d1/bank0*.txt to bank2*.txt: one text a line, "id text"; missing ids are empty;</li>
 * <li>d0/, n0/, r0/: byte tokens after "[entry]" markers: numbers are bytes, w:N a short, l:N eight
 * bytes, "text" its characters, { ... } its contents after their length byte, ';' a comment;</li>
 * <li>sprites/ID.txt: one sprite each (layout in Sprite.java); d0 entry 1 (the font's character
 * map) and entry 2 (group and entry of each of the 265 sprite ids) are made from them;</li>
 * <li>c0, c1, c2: blank 96 x 65 images.</li>
 * </ul>
 */
public final class Pack
{
	public static void main(final String[] args) throws Exception
	{
		final File source = new File(args[0]);
		final File output = new File(args[1]);
		output.mkdirs();
		final List<byte[]> banks = new ArrayList<byte[]>();
		for (int bank = 0; bank < 3; bank++)
		{
			// Each bank becomes one d1 entry, so d1 always holds entries 0, 1 and 2, with bank 0
			// first.
			banks.add(texts(new File(source, "d1"), "bank" + bank));
		}
		write(new File(output, "d1"), banks);
		final TreeMap<Integer, byte[]> tables = entries(new File(source, "d0"));
		// Puts d0 entries 1 and 2 into tables, replacing any entries with those numbers from the
		// d0 sources.
		sprites(new File(source, "sprites"), output, tables);
		write(new File(output, "d0"), list(tables));
		write(new File(output, "n0"), list(entries(new File(source, "n0"))));
		write(new File(output, "r0"), list(entries(new File(source, "r0"))));
		for (int i = 0; i < 3; i++)
		{
			ImageIO.write(new BufferedImage(96, 65, BufferedImage.TYPE_INT_RGB), "png", new File(output, "c" + i));
		}
	}

	/**
	 * Offsets count from the first entry byte, after the 2 + 4 * count header. The extra final
	 * offset marks the end of the last entry, so a reader gets entry i's length as offset i+1
	 * minus offset i. Example: entries of 3 and 5 bytes give count 3 and offsets 0, 3 and 8.
	 */
	private static void write(final File file, final List<byte[]> entries) throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final int count = entries.size() + 1;
		out.write(count & 0xff);
		out.write(count >> 8);
		int offset = 0;
		for (int i = 0; i < count; i++)
		{
			final byte[] offsetBytes = { (byte) offset, (byte) (offset >> 8), (byte) (offset >> 16), (byte) (offset >> 24) };
			out.write(offsetBytes);
			// The final pass writes only the running total, which is where the data ends.
			if (i < entries.size())
			{
				offset += entries.get(i).length;
			}
		}
		for (final byte[] entry : entries)
		{
			out.write(entry);
		}
		try (FileOutputStream stream = new FileOutputStream(file))
		{
			out.writeTo(stream);
		}
	}

	/**
	 * Lists entries from 0 up to the highest key, with an empty entry in each gap: keys 0 and 3
	 * give four entries, of which 1 and 2 are empty. An empty map gives an empty list, which write
	 * stores as count 1 with a single zero offset.
	 */
	private static List<byte[]> list(final TreeMap<Integer, byte[]> entries)
	{
		final List<byte[]> result = new ArrayList<byte[]>();
		for (int i = 0; !entries.isEmpty() && i <= entries.lastKey(); i++)
		{
			result.add(entries.containsKey(i) ? entries.get(i) : new byte[0]);
		}
		return result;
	}

	/**
	 * A 2-byte count, then each text ended by a zero byte.
	 */
	private static byte[] texts(final File folder, final String bank) throws Exception
	{
		// Lines are keyed by the number before their first space, and the TreeMap sorts them
		// whatever order listFiles returns the files in.
		final TreeMap<Integer, String> texts = new TreeMap<Integer, String>();
		for (final File file : folder.listFiles())
		{
			for (final String line : file.getName().startsWith(bank) ? Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<String>())
			{
				// Appending a space makes a line without one split at its end: "12 hello" gives id
				// 12 and text "hello", while "12" gives id 12 and an empty text.
				final int space = (line + " ").indexOf(' ');
				// Blank lines are skipped before parsing. A second text for an id already seen, in
				// this file or another file of the bank, throws.
				if (!line.trim().isEmpty() && texts.put(Integer.valueOf(line.substring(0, space)), space < line.length() ? line.substring(space + 1) : "") != null)
				{
					throw new IllegalArgumentException(file + ": text " + line.substring(0, space) + " written twice");
				}
			}
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The count runs to the highest id plus one, so ids 0 and 4 give five texts, three of them
		// only a zero byte; an empty bank is just the count 0.
		final int count = texts.isEmpty() ? 0 : texts.lastKey() + 1;
		out.write(count & 0xff);
		out.write(count >> 8);
		for (int i = 0; i < count; i++)
		{
			out.write((texts.containsKey(i) ? texts.get(i) : "").getBytes(StandardCharsets.ISO_8859_1));
			out.write(0);
		}
		return out.toByteArray();
	}

	private static TreeMap<Integer, byte[]> entries(final File folder) throws Exception
	{
		final TreeMap<Integer, byte[]> entries = new TreeMap<Integer, byte[]>();
		final File[] files = folder.listFiles();
		Arrays.sort(files);
		for (final File file : files)
		{
			final List<String> tokens = tokens(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
			int index = -1;
			int pos = 0;
			while (pos < tokens.size())
			{
				final String token = tokens.get(pos++);
				// A stray "}" at the top level also ends up here, because bytes stops at it
				// without consuming it.
				if (!token.startsWith("["))
				{
					throw new IllegalArgumentException(file + ": bytes before an entry marker: " + token);
				}
				index = Integer.parseInt(token.substring(1, token.length() - 1));
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				pos = bytes(tokens, pos, out, file + " [" + index + "]");
				// An entry number already used, in this file or an earlier one, throws.
				if (entries.put(index, out.toByteArray()) != null)
				{
					throw new IllegalArgumentException(file + ": entry " + index + " written twice");
				}
			}
		}
		return entries;
	}

	/**
	 * A quoted string is one token, quotes included, so spaces and semicolons inside it are kept.
	 * Each brace is a token of its own, and other tokens run until whitespace, a brace or ';'.
	 * Example: w:300{1 "a;b"} gives w:300, {, 1, "a;b" and }. A carriage return left over from
	 * splitting on "\n" counts as whitespace.
	 */
	private static List<String> tokens(final String text)
	{
		final List<String> tokens = new ArrayList<String>();
		for (String line : text.split("\n"))
		{
			int pos = 0;
			while (pos < line.length())
			{
				final char c = line.charAt(pos);
				if (c == ';')
				{
					break;
				}
				if (Character.isWhitespace(c))
				{
					pos++;
					continue;
				}
				int end = pos + 1;
				if (c == '"')
				{
					end = line.indexOf('"', pos + 1) + 1;
				}
				else if (c != '{' && c != '}')
				{
					while (end < line.length() && !Character.isWhitespace(line.charAt(end)) && "{};".indexOf(line.charAt(end)) < 0)
					{
						end++;
					}
				}
				tokens.add(line.substring(pos, end));
				pos = end;
			}
		}
		return tokens;
	}

	/**
	 * Writes tokens up to the next entry marker or the closing brace of this block; returns the
	 * position after them.
	 */
	private static int bytes(final List<String> tokens, int pos, final ByteArrayOutputStream out, final String where) throws Exception
	{
		// Stops without consuming the marker or the brace, so entries can read the next marker and
		// the caller of a block can check for its closing brace.
		while (pos < tokens.size() && !tokens.get(pos).startsWith("[") && !tokens.get(pos).equals("}"))
		{
			final String token = tokens.get(pos++);
			if (token.equals("{"))
			{
				final ByteArrayOutputStream block = new ByteArrayOutputStream();
				pos = bytes(tokens, pos, block, where);
				// Nested blocks count toward the length of the block around them; a length byte
				// holds at most 255.
				if (pos >= tokens.size() || !tokens.get(pos++).equals("}") || block.size() > 255)
				{
					throw new IllegalArgumentException(where + ": unclosed or too long block");
				}
				out.write(block.size());
				block.writeTo(out);
			}
			else if (token.startsWith("\""))
			{
				final byte[] text = token.substring(1, token.length() - 1).getBytes(StandardCharsets.ISO_8859_1);
				out.write(text, 0, text.length);
			}
			else
			{
				final int size = token.startsWith("w:") ? 2 : token.startsWith("l:") ? 8 : 1;
				// Long.decode accepts decimal, "0x" or "#" hexadecimal, and a leading minus sign.
				final long value = Long.decode(size == 1 ? token : token.substring(2));
				// The -128 to 255 range lets signed offsets and unsigned values both fit in one
				// byte. w: and l: values keep only their low 16 or 64 bits.
				if (size == 1 && (value < -128 || value > 255))
				{
					throw new IllegalArgumentException(where + ": not a byte: " + token);
				}
				for (int i = 0; i < size; i++)
				{
					// Little endian: w:300 writes 0x2C, then 0x01.
					out.write((int) (value >> 8 * i));
				}
			}
		}
		return pos;
	}

	/**
	 * Sprite id N goes to group min(N / 64, 3); ids without a source point at an empty sprite.
	 */
	private static void sprites(final File folder, final File output, final TreeMap<Integer, byte[]> tables) throws Exception
	{
		final List<List<byte[]>> groups = new ArrayList<List<byte[]>>();
		for (int group = 0; group < 4; group++)
		{
			groups.add(new ArrayList<byte[]>());
		}
		// Entry 0 of group 0 is the empty sprite; the directory's zeros point ids without a source
		// at it.
		final byte[] empty = { 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 };
		// Read with the layout in Sprite.java, the twelve bytes are one palette holding one black
		// colour, a 1 by 0 atlas, and no modules, frames or animations.
		groups.get(0).add(empty);
		final byte[] directory = new byte[265 * 2];
		final byte[] characters = new byte[256];
		Arrays.fill(characters, (byte) 255);
		for (int id = 0; id < 265; id++)
		{
			final File file = new File(folder, id + ".txt");
			if (file.exists())
			{
				// Ids 0 to 63 go to group 0, 64 to 127 to group 1, 128 to 191 to group 2, and 192
				// to 264 all to group 3. A source for id 0 becomes entry 1 of group 0, after the
				// empty sprite.
				final int group = Math.min(id / 64, 3);
				directory[id * 2] = (byte) group;
				directory[id * 2 + 1] = (byte) groups.get(group).size();
				groups.get(group).add(sprite(file, id == 1 ? characters : null));
			}
		}
		for (int c = 'a'; c <= 'z'; c++)
		{
			// A lower-case letter without its own glyph takes the upper-case one 32 codes below:
			// 'a' takes 'A'.
			if (characters[c] == (byte) 255)
			{
				characters[c] = characters[c - 32];
			}
		}
		tables.put(1, characters);
		tables.put(2, directory);
		for (int group = 0; group < 4; group++)
		{
			write(new File(output, "s" + group), groups.get(group));
		}
	}

	/**
	 * Lines: "palette RRGGBB ..." (index 0 is clear), "module W H FILL", "module W H" followed by
	 * H rows of W characters ('.' is 0, then 1-9 and a-z), "glyph C" followed by 5 rows (C a
	 * character, or "space"), "frame" then per part module, dx, dy, flags ("@K" for slot K), and
	 * "anim" then per step a frame and a delay.
	 */
	private static byte[] sprite(final File file, final byte[] characters) throws Exception
	{
		// Makes one pass over the lines: palettes and modules are collected in lists, while frames
		// and animations are written straight into their own buffers. The entry is then written in
		// the order Sprite.load reads it.
		final List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		final List<int[]> palettes = new ArrayList<int[]>();
		final List<int[]> modules = new ArrayList<int[]>();
		final List<String[]> pixels = new ArrayList<String[]>();
		final ByteArrayOutputStream frames = new ByteArrayOutputStream();
		final ByteArrayOutputStream anims = new ByteArrayOutputStream();
		int frameCount = 0;
		int animCount = 0;
		for (int l = 0; l < lines.size(); l++)
		{
			final String line = lines.get(l).replaceAll(";.*", "").trim();
			if (line.isEmpty())
			{
				continue;
			}
			final String[] words = line.split("\\s+");
			if (words[0].equals("palette"))
			{
				final int[] colours = new int[words.length - 1];
				for (int i = 1; i < words.length; i++)
				{
					colours[i - 1] = Integer.parseInt(words[i], 16);
				}
				palettes.add(colours);
			}
			else if (words[0].equals("module") && words.length == 4)
			{
				// A filled module gets a null pixel slot, so it takes no space in the atlas.
				modules.add(new int[] { Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]) });
				pixels.add(null);
			}
			else if (words[0].equals("module") || words[0].equals("glyph"))
			{
				final int height = words[0].equals("glyph") ? 5 : Integer.parseInt(words[2]);
				final String[] rows = new String[height];
				for (int row = 0; row < height; row++)
				{
					// The pixel rows are the following lines; advancing l keeps the loop from
					// reading them as commands. Only trim applies to them, so ';' in a row is not
					// treated as a comment.
					rows[row] = lines.get(++l).trim();
				}
				if (words[0].equals("glyph"))
				{
					characters[words[1].equals("space") ? ' ' : words[1].charAt(0)] = (byte) modules.size();
				}
				// Width comes from the first row. Shorter rows are padded with 0 when written, and
				// rows longer than the atlas width are cut.
				modules.add(new int[] { rows[0].length(), height, 0 });
				pixels.add(rows);
			}
			else if (words[0].equals("frame"))
			{
				frameCount++;
				frames.write((words.length - 1) / 4);
				for (int i = 1; i + 3 < words.length; i += 4)
				{
					final boolean slot = words[i].startsWith("@");
					// A negative dx or dy is written as its low byte, which Sprite.load reads back
					// as a signed byte: -3 becomes 0xFD.
					frames.write(Integer.parseInt(slot ? words[i].substring(1) : words[i]));
					frames.write(Integer.parseInt(words[i + 1]));
					frames.write(Integer.parseInt(words[i + 2]));
					frames.write(Integer.parseInt(words[i + 3]) | (slot ? 0x80 : 0));
				}
			}
			else if (words[0].equals("anim"))
			{
				animCount++;
				anims.write((words.length - 1) / 2);
				for (int i = 1; i < words.length; i++)
				{
					anims.write(Integer.parseInt(words[i]));
				}
			}
			else
			{
				throw new IllegalArgumentException(file + ": line " + (l + 1));
			}
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(palettes.size());
		// Only palette 0's colour count is stored, so every palette needs that many colours for
		// the reader to stay aligned.
		out.write(palettes.get(0).length);
		for (final int[] colours : palettes)
		{
			for (final int colour : colours)
			{
				out.write(colour >> 16);
				out.write(colour >> 8);
				out.write(colour);
			}
		}
		// The pixel modules are stacked in one column of the atlas.
		int width = 1;
		int height = 0;
		for (int m = 0; m < modules.size(); m++)
		{
			if (pixels.get(m) != null)
			{
				width = Math.max(width, modules.get(m)[0]);
				height += modules.get(m)[1];
			}
		}
		out.write(width);
		out.write(width >> 8);
		out.write(height);
		out.write(height >> 8);
		for (final String[] rows : pixels)
		{
			for (int row = 0; rows != null && row < rows.length; row++)
			{
				for (int col = 0; col < width; col++)
				{
					// Character.digit in base 36 maps '1' to '9' to 1 to 9, and 'a' to 'z' to 10
					// to 35. '.' and columns past a row's end give 0, the clear index.
					out.write(col < rows[row].length() && rows[row].charAt(col) != '.' ? Character.digit(rows[row].charAt(col), 36) : 0);
				}
			}
		}
		out.write(modules.size());
		int y = 0;
		for (int m = 0; m < modules.size(); m++)
		{
			final int[] module = modules.get(m);
			out.write(module[0]);
			out.write(module[1]);
			out.write(module[2]);
			// Pixel modules sit at x 0 and at the running y: heights 5 then 7 give y 0 and 5.
			if (module[2] == 0)
			{
				final byte[] place = { 0, 0, (byte) y, (byte) (y >> 8) };
				out.write(place);
				y += module[1];
			}
		}
		out.write(frameCount);
		frames.writeTo(out);
		out.write(animCount);
		anims.writeTo(out);
		return out.toByteArray();
	}
}
