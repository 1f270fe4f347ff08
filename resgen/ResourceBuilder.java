/*
 * Generates the game's resource files from code and two text inputs. It writes a length-prefixed
 * string table, two bitmap fonts (each a PNG strip plus a big-endian glyph table), paletted PNG
 * pictures, several .spg packages and two MIDI files. Shapes are drawn into Pic, a grid of palette
 * indices, and png encodes a Pic with a palette by hand. Inside a package each item is a four-byte
 * little-endian length followed by its bytes, at a fixed offset, and Package checks that items fit
 * and do not overlap. Sprite packages hold PNGs split in two, with the palette chunks kept apart
 * in pal.spg.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Writes every file the game loads from /res: the strings, the two bitmap fonts, the placeholder
 * pictures and sounds, and the data packages at the offsets RacingCanvas reads them from.
 *
 * Run from the repository root: java resgen/ResourceBuilder.java
 * Inputs: resgen/strings.txt (the strings) and resgen/tracks.txt (the road tables).
 */
public class ResourceBuilder {
    /**
     * Both paths are relative, so they resolve against the working directory; every generated file
     * goes under OUT.
     */
    static final Path OUT = Paths.get("src/main/resources/res");
    static final Path IN = Paths.get("resgen");
    /**
     * One RGB body colour per car, indexed by car 0 to 5, shared by the menu car pictures in
     * ui.spg and the sprite palettes in pal.spg.
     */
    static final int[] CAR_COLORS = {0xd02020, 0x2050d0, 0xe0c020, 0x20a040, 0xe07010, 0x9030c0};
    /** Lean of the cabin in each of a car's 8 frames: 2, 4, 5 lean left, 3, 6, 7 right. */
    static final int[] LEAN = {0, 0, -3, 3, -2, -5, 2, 5};
    /** Widths of opponent sizes 2 to 8; sizes 0 and 1 are the player's frames 0 and 1. */
    static final int[] OPPONENT_WIDTHS = {44, 36, 30, 24, 18, 12, 8};
    /** TrackState's road: rows below the horizon and the half width of row y. */
    static final int ROAD_ROWS = 171;

    public static void main(String[] args) throws IOException {
        // Every writer resolves its file under OUT, so the directory must exist before any of them
        // runs; createDirectories also succeeds when it already exists.
        Files.createDirectories(OUT);
        writeStrings();
        writeFont("font10", 9, 10);
        writeFont("font14", 13, 14);
        writePictures();
        writeUi();
        writePalettesAndSprites();
        writeBackdrops();
        writeBinData();
        writeSounds();
    }

    // ---- strings ----

    static void writeStrings() throws IOException {
        // Slots 0 to 185; an index absent from strings.txt stays null and is written as an empty
        // string, so every slot keeps its place in the table.
        String[] texts = new String[186];
        for (String line : Files.readAllLines(IN.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Each line is an index, a tab and the text. A line without a tab, or with an index
            // outside 0 to 185, throws, and a repeated index keeps the later text.
            int tab = line.indexOf('\t');
            texts[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String text : texts) {
            // getBytes replaces characters outside ISO-8859-1 with '?'. Each entry is a two-byte
            // little-endian length and then the bytes, so "OK" becomes 02 00 4F 4B.
            byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.ISO_8859_1);
            // write keeps only the low eight bits, so the mask and the shift split lengths up to
            // 65535 into two bytes.
            out.write(bytes.length & 0xff);
            out.write(bytes.length >> 8);
            out.write(bytes);
        }
        // The run fails before the file is written if the table exceeds 32768 bytes, so an
        // oversized table is never written.
        check(out.size() <= 32768, "strings fit the 32768-byte buffer");
        Files.write(OUT.resolve("cUItext_en.bin"), out.toByteArray());
    }

    // ---- fonts: a glyph strip and its table, as BitmapFont reads them ----

    static void writeFont(String name, int pointSize, int height) throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, pointSize);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        // The glyphs are the 95 printable ASCII codes, 32 (space) to 126.
        int first = 32;
        int count = 95;
        // The table holds first, count and height, then an (x, width) pair per glyph: 3 + 95 * 2 =
        // 193 shorts, or 386 bytes.
        short[] table = new short[3 + count * 2];
        table[0] = (short) first;
        table[1] = (short) count;
        table[2] = (short) height;
        int x = 0;
        for (int index = 0; index < count; index++) {
            // Each glyph gets one extra column for its shadow, and x accumulates the widths, so
            // the glyphs sit side by side in the strip without gaps.
            int width = metrics.charWidth((char) (first + index)) + 1;
            table[3 + index * 2] = (short) x;
            table[4 + index * 2] = (short) width;
            x += width;
        }
        BufferedImage strip = new BufferedImage(x, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = strip.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.setFont(font);
        // Fonts 12 rows high or less draw one row lower, so font10 uses baseline 11 minus the
        // descent and font14 uses 14 minus it.
        int baseline = height - metrics.getDescent() + (height > 12 ? 0 : 1);
        for (int index = 0; index < count; index++) {
            String glyph = String.valueOf((char) (first + index));
            // The black copy sits one pixel right and one down from the white one, which is drawn
            // last and stays on top; undrawn pixels stay transparent in the ARGB strip.
            graphics.setColor(Color.BLACK);
            graphics.drawString(glyph, table[3 + index * 2] + 1, baseline);
            graphics.setColor(Color.WHITE);
            graphics.drawString(glyph, table[3 + index * 2], baseline - 1);
        }
        ImageIO.write(strip, "png", OUT.resolve(name + ".png").toFile());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The shorts go out big-endian, high byte first; write drops all but the low eight bits of
        // its argument.
        for (short value : table) {
            out.write(value >> 8);
            out.write(value);
        }
        Files.write(OUT.resolve(name + ".bin"), out.toByteArray());
    }

    // ---- pictures drawn as palette indices ----

    static final class Pic {
        /**
         * One byte per pixel, row-major at row * width + column, each a palette index; a new
         * picture is all index 0.
         */
        final int width;
        final int height;
        final byte[] pixels;

        Pic(int width, int height) {
            this.width = width;
            this.height = height;
            this.pixels = new byte[width * height];
        }

        /**
         * Fills the w by h box at x, y, clipped to the picture, so boxes partly or wholly outside
         * are allowed; it returns this so that calls chain.
         */
        Pic rect(int x, int y, int w, int h, int index) {
            for (int row = Math.max(0, y); row < Math.min(height, y + h); row++) {
                for (int column = Math.max(0, x); column < Math.min(width, x + w); column++) {
                    pixels[row * width + column] = (byte) index;
                }
            }
            return this;
        }

        /**
         * Colours the pixels whose centres lie inside the ellipse inscribed in the box; each pixel
         * goes through rect, so the ellipse is clipped to the picture.
         */
        Pic oval(int x, int y, int w, int h, int index) {
            for (int row = 0; row < h; row++) {
                for (int column = 0; column < w; column++) {
                    // Maps the pixel centre to -1..1 across the box: in a 6-wide box, column 0
                    // gives -0.83 and column 5 gives 0.83.
                    double dx = (column + 0.5) / w * 2 - 1;
                    double dy = (row + 0.5) / h * 2 - 1;
                    if (dx * dx + dy * dy <= 1) {
                        rect(x + column, y + row, 1, 1, index);
                    }
                }
            }
            return this;
        }

        /** Fills the triangle a, b, c. */
        Pic triangle(int ax, int ay, int bx, int by, int cx, int cy, int index) {
            // Every pixel of the picture is tested, so the triangle is clipped without extra work;
            // d1 to d3 give which side of each edge the pixel centre lies on.
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    double px = column + 0.5;
                    double py = row + 0.5;
                    double d1 = (px - bx) * (ay - by) - (ax - bx) * (py - by);
                    double d2 = (px - cx) * (by - cy) - (bx - cx) * (py - cy);
                    double d3 = (px - ax) * (cy - ay) - (cx - ax) * (py - ay);
                    // A pixel is filled unless it is on opposite sides of two edges, so either
                    // winding works and centres exactly on an edge are filled.
                    boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
                    boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
                    if (!(negative && positive)) {
                        pixels[row * width + column] = (byte) index;
                    }
                }
            }
            return this;
        }
    }

    /** A palette: RGB colours, index 0 transparent when transparent is set. */
    static int[] palette(int... colors) {
        // Each int is 0xRRGGBB; the array is used as given, so its length is the number of PLTE
        // entries.
        return colors;
    }

    /**
     * Encodes pic as an indexed-colour PNG (colour type 3). bitDepth must divide 8, and every
     * pixel index must be below 2 to the power bitDepth.
     */
    static byte[] png(Pic pic, int[] palette, boolean transparent, int bitDepth) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Pixels per byte, packed from the high bits; at depth 2, four pixels share a byte.
        int perByte = 8 / bitDepth;
        for (int row = 0; row < pic.height; row++) {
            // Each scanline starts with filter type 0 (none), as PNG requires before the raw
            // bytes.
            raw.write(0);
            for (int column = 0; column < pic.width; column += perByte) {
                int packed = 0;
                for (int part = 0; part < perByte; part++) {
                    // Past the right edge, the partly filled last byte is padded with index 0.
                    int index = column + part < pic.width ? pic.pixels[row * pic.width + column + part] & 0xff : 0;
                    check(index < (1 << bitDepth), "palette index fits the bit depth");
                    // At depth 2 the indices 1, 2, 0, 3 pack as 1 << 6 | 2 << 4 | 0 << 2 | 3 =
                    // 0x63.
                    packed |= index << (8 - bitDepth * (part + 1));
                }
                raw.write(packed);
            }
        }
        // Deflater's default output is a zlib stream, header and checksum included, which is what
        // IDAT holds.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        // Loops until finished, since each deflate call fills at most the 64 KiB buffer.
        while (!deflater.finished()) {
            zipped.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, pic.width);
        writeInt(header, pic.height);
        // Bit depth, colour type 3, then compression, filter and interlace methods 0. The 13-byte
        // IHDR makes the signature plus the IHDR chunk 8 + 25 = 33 bytes.
        header.write(new byte[] {(byte) bitDepth, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        ByteArrayOutputStream colors = new ByteArrayOutputStream();
        for (int color : palette) {
            colors.write(color >> 16);
            colors.write(color >> 8);
            colors.write(color);
        }
        chunk(out, "PLTE", colors.toByteArray());
        if (transparent) {
            // A one-byte tRNS gives palette entry 0 alpha 0; entries past the listed ones stay
            // opaque.
            chunk(out, "tRNS", new byte[] {0});
        }
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /**
     * A chunk is its data length, four type bytes, the data and a CRC-32 over type and data, with
     * the integers big-endian.
     */
    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    /** The palette chunks of a paletted PNG: PLTE and tRNS, whole. */
    static byte[] paletteChunks(byte[] png) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Skips the 33 bytes of signature and IHDR, then steps chunk by chunk by length + 12,
        // copying each PLTE and tRNS chunk whole, length and CRC included.
        for (int at = 33; at < png.length;) {
            int length = readInt(png, at);
            String type = new String(png, at + 4, 4, StandardCharsets.ISO_8859_1);
            if (type.equals("PLTE") || type.equals("tRNS")) {
                out.write(png, at, length + 12);
            }
            at += length + 12;
        }
        return out.toByteArray();
    }

    /** The image part of a paletted PNG: the chunks after the palette, then signature and IHDR. */
    static byte[] imageChunks(byte[] png) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Same walk as paletteChunks, but keeps every other chunk; for the PNGs made here, that
        // leaves IDAT and IEND.
        for (int at = 33; at < png.length;) {
            int length = readInt(png, at);
            String type = new String(png, at + 4, 4, StandardCharsets.ISO_8859_1);
            if (!type.equals("PLTE") && !type.equals("tRNS")) {
                out.write(png, at, length + 12);
            }
            at += length + 12;
        }
        // The signature and IHDR are appended after those chunks, not before them.
        out.write(png, 0, 33);
        return out.toByteArray();
    }

    /**
     * Reads big-endian, the same layout writeInt writes.
     */
    static int readInt(byte[] data, int at) {
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }

    /**
     * Aborts the whole run, naming the rule that failed.
     */
    static void check(boolean condition, String what) {
        if (!condition) {
            throw new IllegalStateException("failed: " + what);
        }
    }

    // ---- packages ----

    static final class Package {
        final String name;
        final byte[] data;
        /**
         * Maps each placed offset to its full size with the length prefix, kept sorted by offset
         * for write's overlap check.
         */
        final TreeMap<Integer, Integer> items = new TreeMap<>();

        Package(String name, int size) {
            this.name = name;
            // data starts zero-filled, so gaps and unfilled offsets read as zeros, and the file is
            // always exactly size bytes.
            this.data = new byte[size];
        }

        void put(int offset, byte[] item) {
            // Placing again at an offset is accepted only with an item of the same length, and the
            // first bytes are kept; a different length fails the run.
            Integer placed = items.get(offset);
            if (placed != null) {
                check(placed == item.length + 4, name + " item at " + offset + " placed once");
                return;
            }
            // For example, a 100-byte item at 32000 in ui's 32469 bytes needs 32000 + 4 + 100 =
            // 32104 bytes.
            check(offset + 4 + item.length <= data.length, name + " item at " + offset + " fits the package");
            // The length prefix is little-endian, low byte first.
            data[offset] = (byte) item.length;
            data[offset + 1] = (byte) (item.length >> 8);
            data[offset + 2] = (byte) (item.length >> 16);
            data[offset + 3] = (byte) (item.length >> 24);
            System.arraycopy(item, 0, data, offset + 4, item.length);
            items.put(offset, item.length + 4);
        }

        /**
         * The values are big-endian inside the item, unlike the little-endian length that put adds
         * in front of them.
         */
        void putInts(int offset, int[] values) {
            byte[] bytes = new byte[values.length * 4];
            for (int index = 0; index < values.length; index++) {
                bytes[index * 4] = (byte) (values[index] >> 24);
                bytes[index * 4 + 1] = (byte) (values[index] >> 16);
                bytes[index * 4 + 2] = (byte) (values[index] >> 8);
                bytes[index * 4 + 3] = (byte) values[index];
            }
            put(offset, bytes);
        }

        /** Checks that no item runs into the next offset, then writes the package. */
        void write(int... otherOffsets) throws IOException {
            // For each item, finds the first start after its offset among the items and
            // otherOffsets, and fails if the item runs past it; the last item is bounded only by
            // put's fit check.
            List<Integer> starts = new ArrayList<>(items.keySet());
            for (int offset : otherOffsets) {
                starts.add(offset);
            }
            starts.sort(null);
            for (Map.Entry<Integer, Integer> item : items.entrySet()) {
                for (int start : starts) {
                    if (start > item.getKey()) {
                        check(item.getKey() + item.getValue() <= start, name + " item at " + item.getKey()
                                + " ends before " + start);
                        break;
                    }
                }
            }
            Files.write(OUT.resolve(name + ".spg"), data);
        }
    }

    // ---- plain pictures ----

    static void writePicture(String name, Pic pic, int[] palette) throws IOException {
        // Plain pictures carry their whole palette and no tRNS, so index 0 shows as its listed
        // colour, which is black in these palettes.
        Files.write(OUT.resolve(name + ".png"), png(pic, palette, false, 8));
    }

    static void writePictures() throws IOException {
        // A 240 by 320 backdrop in index 1, with a 46-row top band and a 30-row bottom band in
        // index 2, each edged by a 2-row index-3 line at rows 46 and 288.
        Pic backdrop = new Pic(240, 320).rect(0, 0, 240, 320, 1).rect(0, 0, 240, 46, 2).rect(0, 46, 240, 2, 3)
                .rect(0, 290, 240, 30, 2).rect(0, 288, 240, 2, 3);
        writePicture("ui_backdrop", backdrop, palette(0, 0x101830, 0x203060, 0xc0a020));
        Pic logo = new Pic(120, 50).rect(0, 0, 120, 50, 1).rect(4, 4, 112, 42, 2).triangle(20, 40, 60, 10, 100, 40, 3);
        writePicture("logo", logo, palette(0, 0xffffff, 0x2040a0, 0xe0e0ff));
        String[] splashes = {"splash_cm", "splash_rgl", "splash_toca"};
        int[][] colors = {{0xffffff, 0xc02020, 0x202020}, {0x000000, 0x20a0c0, 0xffffff}, {0x000000, 0xe0a020, 0xffffff}};
        for (int index = 0; index < splashes.length; index++) {
            // The oval narrows by 20 and moves right by 10 per splash, so it stays centred on x
            // 80: 20..140, 30..130, 40..120.
            Pic splash = new Pic(160, 100).rect(0, 0, 160, 100, 1).oval(20 + index * 10, 10, 120 - index * 20, 80, 2)
                    .rect(40, 45, 80, 10, 3);
            writePicture(splashes[index], splash, palette(0, colors[index][0], colors[index][1], colors[index][2]));
        }
    }

    // ---- ui.spg ----

    static void writeUi() throws IOException {
        // Every item in ui.spg is a full PNG with its own palette.
        Package ui = new Package("ui", 32469);
        int[] white = palette(0, 0xffffff, 0xc0a020);
        // Two 8 by 10 arrows, the first with its point on the left edge and the second on the
        // right.
        ui.put(5629, png(new Pic(8, 10).triangle(8, 0, 0, 5, 8, 10, 1), white, true, 8));
        ui.put(5860, png(new Pic(8, 10).triangle(0, 0, 8, 5, 0, 10, 1), white, true, 8));
        // Main-menu pictures 3-8: career cup, championship flag, quick-race car, options wheel,
        // help sign and about badge.
        int[] menuPictures = {6088, 7702, 9073, 10017, 10682, 11428};
        int[] menuColors = palette(0, 0xffffff, 0x304060, 0xc0a020, 0x101010);
        Pic[] icons = {
                new Pic(100, 80).oval(25, 5, 50, 45, 3).rect(45, 45, 10, 20, 3).rect(30, 65, 40, 10, 3),
                new Pic(100, 80).rect(20, 5, 4, 70, 1).rect(24, 5, 56, 40, 1),
                new Pic(100, 80).rect(10, 35, 80, 20, 3).rect(28, 22, 40, 15, 3).oval(18, 48, 18, 18, 4)
                        .oval(64, 48, 18, 18, 4),
                new Pic(100, 80).oval(20, 5, 60, 60, 1).oval(35, 20, 30, 30, 2).rect(46, 0, 8, 70, 1),
                new Pic(100, 80).triangle(50, 5, 15, 70, 85, 70, 3).rect(46, 25, 8, 25, 4).rect(46, 56, 8, 8, 4),
                new Pic(100, 80).oval(20, 5, 60, 60, 1).rect(45, 30, 10, 28, 2).rect(45, 15, 10, 10, 2)};
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 7; x++) {
                // Covers icon 1's board with a 7 by 4 grid of 8 by 10 cells (56 by 40, matching
                // the 24, 5, 56, 40 rect) in alternating indices 1 and 4.
                icons[1].rect(24 + x * 8, 5 + y * 10, 8, 10, (x + y) % 2 == 0 ? 1 : 4);
            }
        }
        for (int index = 0; index < menuPictures.length; index++) {
            ui.put(menuPictures[index], png(icons[index], menuColors, true, 8));
        }
        int[] carPictures = {12117, 13649, 15929, 17652, 19194, 20912};
        for (int car = 0; car < carPictures.length; car++) {
            // Colour 3 of each car picture is that car's CAR_COLORS entry; these pictures have no
            // tRNS.
            Pic picture = new Pic(160, 90).rect(0, 0, 160, 90, 1).rect(2, 2, 156, 86, 2)
                    .rect(20, 40, 120, 25, 3).rect(45, 22, 65, 20, 3).rect(52, 26, 24, 14, 4).rect(80, 26, 24, 14, 4)
                    .oval(30, 55, 24, 24, 5).oval(106, 55, 24, 24, 5).rect(20, 80, 120, 3, 5);
            ui.put(carPictures[car], png(picture, palette(0, 0xffffff, 0x304060, CAR_COLORS[car], 0x90c0e0, 0x101010),
                    false, 8));
        }
        int[] classPictures = {22517, 23442, 25542};
        for (int level = 0; level < classPictures.length; level++) {
            Pic picture = new Pic(160, 90).rect(0, 0, 160, 90, 1).rect(2, 2, 156, 86, 2).oval(40, 5, 80, 80, 3);
            // Level n draws n + 1 stripes, each 10 by 40 and 20 apart, spanning x 70 - 10n to 80 +
            // 10n; that is one stripe at level 0 and three at level 2.
            for (int stripe = 0; stripe <= level; stripe++) {
                picture.rect(70 - level * 10 + stripe * 20, 25, 10, 40, 4);
            }
            ui.put(classPictures[level], png(picture, palette(0, 0xffffff, 0x304060, 0xc0a020, 0x202020), false, 8));
        }
        // The panel frames text drawn before it, so its inside is clear.
        ui.put(26490, png(new Pic(200, 110).rect(0, 0, 200, 110, 1).rect(3, 3, 194, 104, 0), palette(0, 0xc0a020),
                true, 8));
        int[] signs = {28832, 29155, 29470, 29773, 30076, 30393};
        for (int sign = 0; sign < signs.length; sign++) {
            // Signs 0-2 point left, sharpest first; 3-5 point right, mildest first. Sharper bends
            // get more chevrons.
            int chevrons = sign < 3 ? 3 - sign : sign - 2;
            Pic picture = new Pic(32, 32).rect(0, 0, 32, 32, 1).rect(2, 2, 28, 28, 2);
            // The chevron count falls from 3 to 1 for signs 0 to 2 and rises from 1 to 3 for signs
            // 3 to 5, each chevron 6 pixels further in.
            for (int chevron = 0; chevron < chevrons; chevron++) {
                int x = 8 + chevron * 6;
                if (sign < 3) {
                    picture.triangle(x + 8, 6, x, 16, x + 8, 26, 1);
                } else {
                    // Right-pointing chevrons mirror the left ones about the middle of the 32-wide
                    // sign through 32 - x.
                    picture.triangle(32 - x - 8, 6, 32 - x, 16, 32 - x - 8, 26, 1);
                }
            }
            ui.put(signs[sign], png(picture, palette(0, 0x101010, 0xf0c000), true, 8));
        }
        ui.put(30723, png(new Pic(12, 8).oval(0, 0, 12, 8, 1), palette(0, 0x808080), true, 8));
        ui.put(30932, png(new Pic(6, 4).rect(0, 0, 6, 4, 1), palette(0, 0xff2020), true, 8));
        ui.put(31560, png(new Pic(6, 6).oval(0, 0, 6, 6, 1), palette(0, 0xff8000), true, 8));
        // The rings take the top-left 40 by 40 of the 48 by 48 picture; the index 3 bar lies on
        // row 43, columns 18 to 39.
        Pic dial = new Pic(48, 48).oval(0, 0, 40, 40, 1).oval(2, 2, 36, 36, 2).rect(18, 43, 22, 2, 3);
        ui.put(32044, png(dial, palette(0, 0xffffff, 0x202020, 0x404040), true, 8));
        ui.write();
    }

    // ---- pal.spg, car.spg, road.spg and edge.spg ----

    static final int[] CAR_FRAME_OFFSETS = {4, 1579, 2896, 4406, 6000, 7364, 8847, 10224, 11744, 13362, 14743, 16378,
            17995, 19450, 21018, 22442, 24113, 26044, 27703, 29711, 31658, 33428, 35361, 37096, 39065, 40934, 42535,
            44569, 46543, 48260, 50185, 51905, 53816, 55645, 57232, 59108, 61002, 62673, 64565, 66206, 68179, 69923,
            71480, 73217, 74979, 76553, 78326, 79935};
    static final int[] OPPONENT_OFFSETS = {4, 1579, 81772, 82909, 83873, 84657, 85313, 85816, 86180, 11744, 13362,
            86449, 87713, 88762, 89624, 90296, 90828, 91237, 24113, 26044, 91507, 92951, 94121, 95083, 95875, 96486,
            96925, 39065, 40934, 97247, 98600, 99715, 100669, 101433, 102006, 102431, 53816, 55645, 102719, 104069,
            105191, 106139, 106887, 107476, 107896, 68179, 69923, 108196, 109550, 110667, 111570, 112326, 112912,
            113316};
    /**
     * Offsets in pal.spg of each car's palette chunks, spaced 1052 bytes apart.
     */
    static final int[] CAR_PALETTES = {4, 1056, 2108, 3160, 4212, 5264};
    static final int[] ROAD_PALETTES = {6316, 7121, 7185, 7249, 7313, 7377, 7441};
    static final int[] EDGE_PALETTES = {7889, 8001, 8113, 8225, 8337, 8449, 8561};

    /** A car seen from behind, scale 1 at 56 by 36, its cabin leaning by lean pixels. */
    static Pic car(int width, int lean) {
        // Keeps the 56:36 ratio with at least 4 rows: width 56 gives 36, and width 8 gives 8 * 36
        // / 56 = 5.
        int height = Math.max(4, width * 36 / 56);
        Pic pic = new Pic(width, height);
        // At width 56, the body covers rows 17 to 31, leaving 4 rows below it. The cabin covers
        // rows 4 to 17 at x 9 + lean, 37 wide, overlapping the body by one row. The index 2 window
        // is 29 by 9 at row 7.
        int body = height * 11 / 20;
        pic.rect(0, height - body, width, body - height / 8, 1);
        pic.rect(width / 6 + lean * width / 56, height / 8, width * 2 / 3, height - body - height / 8 + 1, 1);
        pic.rect(width / 6 + width / 14 + lean * width / 56, height / 5, width * 2 / 3 - width / 7, height / 4, 2);
        // At width 56, two index 4 blocks, 8 by 3, sit a quarter of the way down the body, inset 4
        // pixels from each side.
        pic.rect(width / 14, height - body + body / 4, width / 7, Math.max(1, body / 5), 4);
        pic.rect(width - width / 14 - width / 7, height - body + body / 4, width / 7, Math.max(1, body / 5), 4);
        // Two index 3 blocks fill the bottom corners, each a fifth of the width and a fifth of the
        // height.
        pic.rect(0, height - height / 5, width / 5, height / 5, 3);
        pic.rect(width - width / 5, height - height / 5, width / 5, height / 5, 3);
        return pic;
    }

    static void writePalettesAndSprites() throws IOException {
        Package pal = new Package("pal", 8673);
        Package cars = new Package("car", 113622);
        for (int car = 0; car < 6; car++) {
            int[] colors = palette(0, CAR_COLORS[car], 0x203040, 0x101010, 0xffe0a0);
            // A 1 by 1 PNG is made only for its palette chunks; the frames below use the same
            // colours, so their stripped indices match this palette.
            pal.put(CAR_PALETTES[car], paletteChunks(png(new Pic(1, 1), colors, true, 8)));
            for (int frame = 0; frame < 8; frame++) {
                // Frame f of car n goes to CAR_FRAME_OFFSETS[n * 8 + f], 48 frames in all.
                cars.put(CAR_FRAME_OFFSETS[frame + car * 8], imageChunks(png(car(56, LEAN[frame]), colors, true, 8)));
            }
            // Sizes 2 to 8 of car n go to OPPONENT_OFFSETS[n * 9 + size], at widths 44 down to 8
            // with no lean.
            for (int size = 2; size < 9; size++) {
                cars.put(OPPONENT_OFFSETS[size + car * 9],
                        imageChunks(png(car(OPPONENT_WIDTHS[size - 2], 0), colors, true, 8)));
            }
            // Sizes 0 and 1 are not placed; this check ensures their offsets point at frames 0 and
            // 1 of the same car.
            check(OPPONENT_OFFSETS[car * 9] == CAR_FRAME_OFFSETS[car * 8]
                    && OPPONENT_OFFSETS[car * 9 + 1] == CAR_FRAME_OFFSETS[car * 8 + 1], "sizes 0, 1 are frames 0, 1");
        }
        cars.write();
        // The road: row y of the image is asphalt out to TrackState's edges, lanes -300 and 340
        // around its centre; image 0 is the light band, image 1 the dark one.
        int half = ROAD_ROWS * 320 / 150 + 40;
        // half is 171 * 320 / 150 + 40 = 364 + 40 = 404, so the road image is 808 by 171, centred
        // on x 404.
        Package road = new Package("road", 6427);
        int[] offsets = {4, 3147};
        int[] asphalt = {0x707070, 0x5c5c5c, 0x806850, 0x6c5840, 0x5870a0, 0x606060, 0x8a8a80};
        for (int band = 0; band < 2; band++) {
            Pic pic = new Pic(half * 2, ROAD_ROWS);
            for (int y = 0; y < ROAD_ROWS; y++) {
                // Row 0 (edge 40) spans x 364 to 443; row 170 (edge 362 + 40 = 402) spans x 2 to
                // 805.
                int edge = y * 320 / 150 + 40;
                pic.rect(half - edge, y, edge * 2, 1, 1 + band);
            }
            // Two-bit images, with band 0 in index 1 and band 1 in index 2, so a road palette
            // shows band 0 in its light colour and band 1 in its dark one; imageChunks drops the
            // placeholder palette.
            road.put(offsets[band], imageChunks(png(pic, palette(0, 0, 0, 0), true, 2)));
        }
        road.write();
        for (int index = 0; index < ROAD_PALETTES.length; index++) {
            int light = asphalt[index];
            // The dark colour is about three quarters of each channel, made by halving and
            // quartering with masks that stop bits crossing channels: 0x707070 gives 0x383838 +
            // 0x1c1c1c = 0x545454.
            int dark = (light >> 1 & 0x7f7f7f) + (light >> 2 & 0x3f3f3f);
            pal.put(ROAD_PALETTES[index], paletteChunks(png(new Pic(1, 1), palette(0, light, dark, 0), true, 2)));
        }
        // Four shapes, coloured by the palettes: a post, a board on a post, and two strips for
        // kerbs and lines (colour 1 and colour 2 of a palette).
        Package edge = new Package("edge", 311);
        // Each edge shape is a 2-bit image using only indices 1 and 2, so any edge palette can
        // colour it; the two posts have a 3- or 7-row index 1 top over an index 2 pole.
        edge.put(4, imageChunks(png(new Pic(4, 12).rect(0, 0, 4, 3, 1).rect(1, 3, 2, 9, 2), palette(0, 0, 0, 0), true, 2)));
        edge.put(80, imageChunks(png(new Pic(4, 12).rect(0, 0, 4, 7, 1).rect(1, 7, 2, 5, 2), palette(0, 0, 0, 0), true, 2)));
        edge.put(157, imageChunks(png(new Pic(40, 4).rect(0, 0, 40, 4, 1), palette(0, 0, 0, 0), true, 2)));
        edge.put(234, imageChunks(png(new Pic(40, 4).rect(0, 0, 40, 4, 2), palette(0, 0, 0, 0), true, 2)));
        edge.write();
        // 7889: white line and grey; 8561: kerb red and white; the rest roadside colours.
        int[][] edgeColors = {{0xf0f0f0, 0x606060}, {0xf0f0f0, 0x303030}, {0x208020, 0x603010},
                {0xe0e020, 0x404040}, {0x2060e0, 0xd0d0d0}, {0xe06020, 0x505050}, {0xe02020, 0xf0f0f0}};
        // Each edge palette has four entries (0, colour 1, colour 2, 0) to match the 2-bit images.
        for (int index = 0; index < EDGE_PALETTES.length; index++) {
            pal.put(EDGE_PALETTES[index], paletteChunks(png(new Pic(1, 1),
                    palette(0, edgeColors[index][0], edgeColors[index][1], 0), true, 2)));
        }
        pal.write();
    }

    // ---- back.spg ----

    static void writeBackdrops() throws IOException {
        // Offsets of nine far ridges 40 rows high and eight near ridges 28 rows high, stored as
        // full PNGs.
        int[] far = {4, 1730, 2781, 4577, 5765, 7689, 8543, 11389, 12371};
        int[] near = {14011, 15434, 16825, 17904, 18998, 20377, 21059, 24204};
        Package back = new Package("back", 25786);
        for (int index = 0; index < far.length; index++) {
            // The far colour rises by 8 per channel per index, from 0x6070a0 to 0xa0b0e0 at index
            // 8, without carrying between channels; seeds run 0 to 8 and the hill counts cycle 2,
            // 3, 4.
            back.put(far[index], png(skyline(40, index, 2 + index % 3), palette(0, 0x6070a0 + index * 0x080808,
                    0x8090c0), true, 8));
        }
        for (int index = 0; index < near.length; index++) {
            // Near ridges use seeds 9 to 16 with 1 or 2 hills; the index * 0x040800 step adds 4
            // red and 8 green per index, reaching 0x4ba22a at index 7.
            back.put(near[index], png(skyline(28, index + 9, 1 + index % 2), palette(0, 0x2f6a2a + index * 0x040800,
                    0x1f4a1a), true, 8));
        }
        back.write();
    }

    /** A 160-wide ridge that repeats from its right edge to its left one. */
    static Pic skyline(int height, int seed, int hills) {
        Pic pic = new Pic(160, height);
        for (int x = 0; x < 160; x++) {
            // Both sines complete whole cycles (hills and hills + 3) across 160 columns, so column
            // 160 would equal column 0 and the strip tiles without a seam.
            double wave = Math.sin(2 * Math.PI * x * hills / 160 + seed) * 0.35
                    + Math.sin(2 * Math.PI * x * (hills + 3) / 160 + seed * 2) * 0.15;
            // wave stays within -0.5 to 0.5, so top lies between -0.05 and 0.95 of the height; a
            // negative top is clamped to row 0.
            int top = (int) (height * (0.45 - wave));
            // The ridge is filled from its top downward (rect clips at the bottom), then the
            // bottom three rows are overdrawn in index 2.
            pic.rect(x, Math.max(0, top), 1, height, 1);
            pic.rect(x, height - 3, 1, 3, 2);
        }
        return pic;
    }

    // ---- bindata.spg ----

    static final int[] TRACK_DATA_OFFSETS = {4, 240, 452, 776, 972, 1168, 1324, 1584, 1852, 2120, 2348, 2488, 2700,
            2880, 3004, 3264, 3556, 3816, 3980, 4240, 4452, 4856, 5100, 5336, 5492, 5776, 6116};
    static final int[] TRACK_MAP_OFFSETS = {6608, 6820, 7096, 7340, 7664, 7788, 7976, 8228, 8408, 8660, 8848, 9028,
            9344, 9516, 9712, 9900, 10136, 10324, 10512, 10796, 11024, 11324, 11536, 11788, 11920, 12148, 12496};
    static final int CURVE_SAMPLES = 236;
    static final int MAP_SIZE = 120;

    static void writeBinData() throws IOException {
        // For each of the 27 tracks, holds a segment list and a minimap outline, followed by the
        // roadside table at 6360, the curve table at 12764, the layout at 13712 and the kind table
        // at 14364.
        Package bin = new Package("bindata", 14800);
        Map<String, Integer> kindIndex = new HashMap<>();
        List<int[]> kinds = new ArrayList<>();
        // Six ints per track at track * 6 + n, taken from words 9 to 14 of the track's line.
        int[] layout = new int[27 * 6];
        int[] curveTable = new int[CURVE_SAMPLES];
        // A bend's strength along its length, out of 256: a smoothstep rise over the first
        // quarter, flat at 256 and then a mirrored fall; samples 0 and 235 are 0, sample 29 is
        // 126, and samples 59 to 176 are 256.
        for (int sample = 0; sample < CURVE_SAMPLES; sample++) {
            double along = sample / (double) (CURVE_SAMPLES - 1);
            double ramp = Math.min(1, Math.min(along, 1 - along) / 0.25);
            curveTable[sample] = (int) Math.round(256 * ramp * ramp * (3 - 2 * ramp));
        }
        for (String line : Files.readAllLines(IN.resolve("tracks.txt"), StandardCharsets.UTF_8)) {
            // A blank line splits to a single empty word and matches neither keyword, so it is
            // skipped like any other line.
            String[] words = line.trim().split("\\s+");
            // Kinds are numbered in file order and must come before the tracks that name them;
            // otherwise get returns null and unboxing it throws.
            if (words[0].equals("kind")) {
                kindIndex.put(words[1], kinds.size());
                kinds.add(new int[] {Integer.parseInt(words[2]), Integer.parseInt(words[3])});
            } else if (words[0].equals("track")) {
                int track = Integer.parseInt(words[1]);
                int lap = Integer.parseInt(words[3]);
                int push = Integer.parseInt(words[5]);
                int scenery = Integer.parseInt(words[7]);
                for (int color = 0; color < 6; color++) {
                    layout[track * 6 + color] = Integer.parseInt(words[9 + color]);
                }
                List<int[]> segments = new ArrayList<>();
                int weights = 0;
                for (int word = 16; word < words.length; word++) {
                    String[] parts = words[word].split("\\*");
                    segments.add(new int[] {kindIndex.get(parts[0]), Integer.parseInt(parts[1])});
                    weights += Integer.parseInt(parts[1]);
                }
                // The weights become steps that add up to the lap's steps.
                int steps = lap / 1500;
                // Push, scenery, then a (kind index, steps) pair per segment.
                int[] data = new int[2 + segments.size() * 2];
                data[0] = push;
                data[1] = scenery;
                int given = 0;
                for (int index = 0; index < segments.size(); index++) {
                    // Each segment gets its rounded-down share and the last takes the rest: lap
                    // 90000 gives 60 steps, and weights 1, 2, 1 give 15, 30 and 60 - 45 = 15.
                    int length = index == segments.size() - 1 ? steps - given
                            : segments.get(index)[1] * steps / weights;
                    given += length;
                    data[2 + index * 2] = segments.get(index)[0];
                    data[3 + index * 2] = length;
                }
                bin.putInts(TRACK_DATA_OFFSETS[track], data);
                // The outline fills its slot up to the next track's map offset, or up to 12764 for
                // track 26, less the 4-byte prefix, at 8 bytes per x, y pair; track 0 gets (6820 -
                // 6608 - 4) / 8 = 26 points.
                int points = ((track + 1 < 27 ? TRACK_MAP_OFFSETS[track + 1] : 12764) - TRACK_MAP_OFFSETS[track] - 4) / 8;
                bin.putInts(TRACK_MAP_OFFSETS[track], outline(data, kinds, curveTable, points));
            }
        }
        // The kind table gives each kind's curve and second number in kind-index order.
        int[] segmentTable = new int[kinds.size() * 2];
        for (int index = 0; index < kinds.size(); index++) {
            segmentTable[index * 2] = kinds.get(index)[0];
            segmentTable[index * 2 + 1] = kinds.get(index)[1];
        }
        // Roadside kinds: (roadsideImages index, lane, spacing).
        bin.putInts(6360, new int[] {4, 0, -420, 1500, 0, 460, 1500, 2, -520, 4500, 6, 540, 6000});
        // The curve table takes 4 + 944 bytes and ends at 13712, where the layout starts; the
        // layout's 4 + 648 bytes end at 14364, where the kind table starts.
        bin.putInts(12764, curveTable);
        bin.putInts(13712, layout);
        bin.putInts(14364, segmentTable);
        bin.write();
    }

    /**
     * The minimap outline: the lap driven with its bends turning the heading, the closing gap
     * spread along it, scaled into MAP_SIZE and sampled at points evenly spaced by distance.
     */
    static int[] outline(int[] data, List<int[]> kinds, int[] curveTable, int points) {
        List<Double> bends = new ArrayList<>();
        // Each segment expands to steps * 16 unit samples, and each sample's bend is the kind's
        // curve scaled by the curve table at its place in the segment.
        for (int pair = 2; pair < data.length; pair += 2) {
            int curve = kinds.get(data[pair])[0];
            int length = data[pair + 1] * 16;
            for (int along = 0; along < length; along++) {
                // along * 235 / length spreads the segment over the whole table: in a 160-sample
                // segment, sample 80 reads entry 117.
                bends.add(curve * curveTable[along * (CURVE_SAMPLES - 1) / length] / 256.0);
            }
        }
        double turning = 0;
        for (double bend : bends) {
            turning += bend;
        }
        int samples = bends.size();
        double[] xs = new double[samples + 1];
        double[] ys = new double[samples + 1];
        double heading = 0;
        for (int sample = 0; sample < samples; sample++) {
            // The bends are rescaled so the heading turns exactly 2π over the lap whatever the
            // curve values, and each sample advances one unit along the heading.
            heading += bends.get(sample) * 2 * Math.PI / turning;
            xs[sample + 1] = xs[sample] + Math.cos(heading);
            ys[sample + 1] = ys[sample] + Math.sin(heading);
        }
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int sample = 0; sample <= samples; sample++) {
            // Sample i is shifted back by i / samples of the end's offset, so sample 0 stays put
            // and the last sample lands on it, closing the loop.
            xs[sample] -= xs[samples] * sample / samples;
            ys[sample] -= ys[samples] * sample / samples;
            minX = Math.min(minX, xs[sample]);
            minY = Math.min(minY, ys[sample]);
            maxX = Math.max(maxX, xs[sample]);
            maxY = Math.max(maxY, ys[sample]);
        }
        // A single scale for both axes keeps the proportions, with the longer side spanning
        // MAP_SIZE.
        double scale = MAP_SIZE / Math.max(maxX - minX, maxY - minY);
        int[] result = new int[points * 2];
        for (int point = 0; point < points; point++) {
            // Samples are unit steps, so picking every samples / points-th one spaces the points
            // evenly by distance; the closing sample is not repeated.
            int sample = point * samples / points;
            result[point * 2] = (int) Math.round((xs[sample] - minX) * scale);
            result[point * 2 + 1] = (int) Math.round((ys[sample] - minY) * scale);
        }
        return result;
    }

    // ---- sounds: one-track MIDI files ----

    static void writeSounds() throws IOException {
        // At 96 ticks per quarter note, 48 ticks is an eighth note; the music uses program 0.
        Files.write(OUT.resolve("music.mid"), midi(0, new int[] {72, 76, 79, 76, 77, 81, 79, 72}, 48));
        // The engine: a low note on a saw-like patch, held.
        Files.write(OUT.resolve("engine.mid"), midi(81, new int[] {33, 33}, 192));
    }

    /** A type-0 MIDI file playing the notes one after another, each ticks long. */
    static byte[] midi(int program, int[] notes, int ticks) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Program change on channel 0 at delta 0.
        track.write(new byte[] {0, (byte) 0xc0, (byte) program});
        for (int note : notes) {
            // Note-on at velocity 100, delta 0 after the previous note-off, so the notes run back
            // to back; the delta written next holds the note for ticks.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
            writeDelta(track, ticks);
            track.write(new byte[] {(byte) 0x80, (byte) note, 0});
        }
        // End-of-track meta event, which closes the track chunk.
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("MThd".getBytes(StandardCharsets.ISO_8859_1));
        writeInt(out, 6);
        // Format 0, one track, 96 ticks per quarter note.
        out.write(new byte[] {0, 0, 0, 1, 0, 96});
        out.write("MTrk".getBytes(StandardCharsets.ISO_8859_1));
        writeInt(out, track.size());
        out.write(track.toByteArray());
        return out.toByteArray();
    }

    static void writeDelta(ByteArrayOutputStream out, int ticks) {
        // Writes the delta as a MIDI variable-length number of one or two bytes: 48 becomes 0x30,
        // and 192 becomes 0x81 0x40.
        if (ticks > 127) {
            out.write(0x80 | ticks >> 7);
        }
        out.write(ticks & 0x7f);
    }
}
