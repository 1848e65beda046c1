import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the two data archives src/main/resources/df and src/main/resources/dv.
 *
 * Each chunk is placed at its offset from OffsetTable and must fit the span up to the next offset;
 * the rest of the span is zeros. A chunk that outgrows its span stops the program with an error.
 * Art is a blank placeholder: flat rectangles per frame, sized for the code that draws them.
 *
 * Run from the project folder after a compile:
 *     mvn -q compile && java -cp target/classes tools/MakeArchives.java
 */
public class MakeArchives {

    // ---------------------------------------------------------------- colours

    static final int CLEAR = 0;
    /**
     * ARGB: the top byte is alpha, so CLEAR, 0, is fully transparent.
     */
    static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF, GREY = 0xFF808080, DARK = 0xFF404040;
    static final int RED = 0xFFD02020, GREEN = 0xFF20A040, BLUE = 0xFF2060D0, YELLOW = 0xFFE5BC00;
    static final int ORANGE = 0xFFE07020, BROWN = 0xFF805020, SAND = 0xFFC8A060, SKY = 0xFF80B0E0;
    static final int PURPLE = 0xFF8040A0, CYAN = 0xFF30B0B0, WOOD = 0xFF604020, PINK = 0xFFE080A0;

    // ---------------------------------------------------------------- images

    /** An ARGB picture built from flat rectangles. */
    static final class Img {
        final int w, h;
        final int[] px;

        Img(int w, int h) {
            this.w = w;
            this.h = h;
            this.px = new int[w * h];
        }

        Img fill(int x, int y, int fw, int fh, int c) {
            // Clipped to the image: parts outside it are cut off, not errors.
            for (int j = Math.max(0, y); j < Math.min(h, y + fh); j++) {
                for (int i = Math.max(0, x); i < Math.min(w, x + fw); i++) {
                    px[j * w + i] = c;
                }
            }
            return this;
        }

        /** A flat rectangle with a one-pixel border of another colour. */
        Img box(int x, int y, int bw, int bh, int c, int border) {
            fill(x, y, bw, bh, border);
            // The inner fill is 2 smaller each way; under 3 pixels wide or high only the border
            // shows.
            return fill(x + 1, y + 1, bw - 2, bh - 2, c);
        }

        /** A one-pixel frame with a clear inside. */
        Img outline(int x, int y, int bw, int bh, int c) {
            // Four 1-pixel sides: top, bottom, left, right.
            fill(x, y, bw, 1, c).fill(x, y + bh - 1, bw, 1, c);
            return fill(x, y, 1, bh, c).fill(x + bw - 1, y, 1, bh, c);
        }
    }

    /** A strip of equal frames, frame i filled with colours[i] and a black border. */
    static Img strip(int fw, int fh, int... colours) {
        Img img = new Img(fw * colours.length, fh);
        for (int i = 0; i < colours.length; i++) {
            // A CLEAR frame stays transparent but still takes its width.
            if (colours[i] != CLEAR) {
                img.box(i * fw, 0, fw, fh, colours[i], BLACK);
            }
        }
        return img;
    }

    /** Ten digit glyphs: glyph d is a bar (d + 1) tenths of the cell high, so the value can be told. */
    static Img digits(int gw, int gh, int colour) {
        Img img = new Img(gw * 10, gh);
        for (int d = 0; d < 10; d++) {
            // Never under 1 pixel: for gh 7, digit 0 is max(1, 6 / 10) = 1 high and digit 9 is 6
            // high.
            int bar = Math.max(1, (gh - 1) * (d + 1) / 10);
            // Bars stand on the row above the bottom, with one clear column after each glyph.
            img.fill(d * gw, gh - 1 - bar, gw - 1, bar, colour);
        }
        return img;
    }

    static byte[] png(Img img) {
        Map<Integer, Integer> palette = new LinkedHashMap<>();
        // CLEAR is palette index 0 in every image; the LinkedHashMap keeps first-seen order for
        // PLTE.
        palette.put(CLEAR, 0);
        for (int c : img.px) {
            palette.putIfAbsent(c, palette.size());
        }
        // An indexed PNG at bit depth 8 holds at most 256 colours.
        if (palette.size() > 256) {
            throw new IllegalStateException("too many colours");
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < img.h; y++) {
            // Each scanline starts with filter type 0, none.
            raw.write(0);
            for (int x = 0; x < img.w; x++) {
                raw.write(palette.get(img.px[y * img.w + x]));
            }
        }
        byte[] plte = new byte[palette.size() * 3];
        byte[] trns = new byte[palette.size()];
        int i = 0;
        for (int c : palette.keySet()) {
            plte[i * 3] = (byte) (c >> 16);
            plte[i * 3 + 1] = (byte) (c >> 8);
            plte[i * 3 + 2] = (byte) c;
            // tRNS carries each palette entry's alpha.
            trns[i++] = (byte) (c >>> 24);
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Drains the deflater 4096 bytes at a time until the stream is done.
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        try {
            d.writeInt(img.w);
            d.writeInt(img.h);
            // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace 0.
            d.write(new byte[] {8, 3, 0, 0, 0});
            pngChunk(out, "IHDR", ihdr.toByteArray());
            pngChunk(out, "PLTE", plte);
            pngChunk(out, "tRNS", trns);
            pngChunk(out, "IDAT", z.toByteArray());
            pngChunk(out, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        // The CRC covers type and data but not the length.
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- tables

    /**
     * One animation sequence: frames, step lengths (10 ms ticks), the sequence after the last step
     * (-1 freeze, -2 hide), the sequence a hit starts (-1: a hit does nothing), and per-step
     * transforms and x / y offsets.
     */
    static final class Seq {
        int[] frames, durations, transforms, dx, dy;
        int next, onHit;

        Seq(int[] frames, int duration, int next, int onHit) {
            this.frames = frames;
            this.durations = new int[frames.length];
            java.util.Arrays.fill(this.durations, duration);
            this.transforms = new int[frames.length];
            this.dx = new int[frames.length];
            this.dy = new int[frames.length];
            this.next = next;
            this.onHit = onHit;
        }

        /**
         * Every step gets the same offset.
         */
        Seq move(int x, int y) {
            java.util.Arrays.fill(dx, x);
            java.util.Arrays.fill(dy, y);
            return this;
        }

        Seq turn(int transform) {
            java.util.Arrays.fill(transforms, transform);
            return this;
        }
    }

    static Seq seq(int frame, int duration, int next, int onHit) {
        return new Seq(new int[] {frame}, duration, next, onHit);
    }

    static Seq seq(int[] frames, int duration, int next, int onHit) {
        return new Seq(frames, duration, next, onHit);
    }

    /** A count byte, then per row a count byte and its items of itemSize bytes. */
    static void table(ByteArrayOutputStream out, List<int[]> rows, int itemSize) {
        if (rows == null) {
            // Count 0: the reader gives null for this table.
            out.write(0);
            return;
        }
        // Counts are single bytes; a count of 128 or more reads back as negative and gives null.
        out.write(rows.size());
        for (int[] row : rows) {
            out.write(row.length);
            for (int v : row) {
                if (itemSize == 2) {
                    // Pairs are big-endian; write keeps only the low 8 bits of each.
                    out.write(v >> 8);
                }
                out.write(v);
            }
        }
    }

    /** The six tables that ResourceLoader.loadSection reads; all-zero D, E and F tables are left out. */
    static byte[] section(Seq... seqs) {
        // a to f must stay in the order loadSection reads them.
        List<int[]> a = new ArrayList<>(), b = new ArrayList<>(), c = new ArrayList<>();
        List<int[]> d = new ArrayList<>(), e = new ArrayList<>(), f = new ArrayList<>();
        boolean anyD = false, anyE = false, anyF = false;
        for (Seq s : seqs) {
            a.add(s.frames);
            b.add(s.durations);
            // Each c row is the next sequence, then the hit sequence.
            c.add(new int[] {s.next, s.onHit});
            d.add(s.transforms);
            e.add(s.dx);
            f.add(s.dy);
            for (int i = 0; i < s.frames.length; i++) {
                anyD |= s.transforms[i] != 0;
                anyE |= s.dx[i] != 0;
                anyF |= s.dy[i] != 0;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table(out, a, 1);
        table(out, b, 2);
        table(out, c, 1);
        // Left-out tables read as null, not as zeros.
        table(out, anyD ? d : null, 1);
        table(out, anyE ? e : null, 1);
        table(out, anyF ? f : null, 1);
        return out.toByteArray();
    }

    static byte[] matrix(int itemSize, int[]... rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table(out, java.util.Arrays.asList(rows), itemSize);
        return out.toByteArray();
    }

    static int[] row(int length, int value) {
        int[] r = new int[length];
        java.util.Arrays.fill(r, value);
        return r;
    }

    // ---------------------------------------------------------------- sound

    /** A short type-0 MIDI file: the given notes, one after another. */
    static byte[] midi(int... notes) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // At delta 0, program change on channel 0 to instrument 25.
        track.write(new byte[] {0, (byte) 0xC0, 25}, 0, 3);
        for (int n : notes) {
            // Note on at velocity 100, then note off 0x60 = 96 ticks later, one quarter at 96
            // ticks per quarter; 96 fits one length byte.
            track.write(new byte[] {0, (byte) 0x90, (byte) n, 100, 0x60, (byte) 0x80, (byte) n, 0}, 0, 8);
        }
        // End-of-track meta event.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        try {
            d.writeBytes("MThd");
            d.writeInt(6);
            // Format 0, one track, 96 ticks per quarter note.
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            d.writeInt(track.size());
            d.write(track.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- archives

    static byte[] archive(String name, int first, int last, Map<Integer, byte[]> chunks) {
        int[] off = OffsetTable.offsets;
        // Runs to the end of the last chunk's span; spans with no chunk stay zero.
        byte[] data = new byte[off[last + 1]];
        for (Map.Entry<Integer, byte[]> chunk : chunks.entrySet()) {
            int i = chunk.getKey();
            byte[] bytes = chunk.getValue();
            int span = off[i + 1] - off[i];
            // A chunk outside first..last, or longer than its span, stops the build instead of
            // running into the next chunk.
            if (i < first || i > last || bytes.length > span) {
                throw new IllegalStateException(name + ": chunk " + i + " is " + bytes.length
                        + " bytes and does not fit its span of " + span);
            }
            System.arraycopy(bytes, 0, data, off[i], bytes.length);
        }
        return data;
    }

    static Map<Integer, byte[]> df() {
        Map<Integer, byte[]> c = new LinkedHashMap<>();
        c.put(47, png(new Img(100, 60).box(0, 0, 100, 60, BROWN, YELLOW)));
        c.put(48, png(new Img(9, 9).outline(0, 0, 9, 9, RED).fill(4, 4, 1, 1, RED)));
        c.put(49, png(new Img(10, 8).box(0, 0, 10, 8, RED, BLACK)));
        c.put(50, png(digits(6, 7, WHITE)));
        c.put(51, png(digits(8, 10, YELLOW)));
        // 33 glyphs, 5 pixels apart.
        Img letters = new Img(5 * 33, 7);
        for (int g = 0; g < 33; g++) {
            letters.fill(g * 5, 1, 4, 5, WHITE);
        }
        c.put(52, png(letters));
        // font 8: 0 fire, 1..5 the shot markers' frames, 7 and 8 the fort's tiles, 9 the cursor
        c.put(53, png(strip(12, 12, ORANGE, YELLOW, WHITE, RED, BLUE, ORANGE, GREY, WOOD, BROWN, WHITE)));
        // shot markers: sequence s flashes frame s + 1, then hides
        Seq[] markers = new Seq[5];
        for (int s = 0; s < 5; s++) {
            // Marker s shows frame s + 1 for 12 ticks and then hides.
            markers[s] = seq(s + 1, 12, -2, -1);
        }
        c.put(54, section(markers));
        c.put(55, midi(60, 64, 67, 72));
        c.put(56, midi(67, 65, 64, 62, 60));
        int[] shutter = new int[12];
        java.util.Arrays.fill(shutter, DARK);
        shutter[1] = GREY;
        // Twelve 32-pixel tiles, all dark but tile 1.
        c.put(57, png(strip(32, 32, shutter)));
        c.put(58, png(strip(16, 32, BLUE, RED, GREEN, DARK)));
        // left and right shutter, win and fail panel
        c.put(59, matrix(1, row(2, 1), row(2, 1), row(2, 1), row(2, 1)));
        c.put(60, matrix(1, row(2, 2), row(2, 2), row(2, 2), row(2, 2)));
        c.put(61, matrix(1, row(8, 1), row(8, 3), row(8, 3), row(8, 1)));
        c.put(62, matrix(1, row(8, 2), row(8, 4), row(8, 4), row(8, 2)));
        return c;
    }

    static Map<Integer, byte[]> dv() {
        Map<Integer, byte[]> c = new LinkedHashMap<>();
        c.put(2, png(new Img(80, 16).box(0, 0, 80, 16, RED, YELLOW)));
        // backdrop A; darker boxes mark the gun fight's windows
        Img a = new Img(128, 128).fill(0, 0, 128, 128, SAND).fill(0, 0, 128, 40, SKY);
        int[][] windows = {{12, 9, 13, 18}, {56, 9, 13, 18}, {101, 8, 13, 18}, {4, 64, 25, 15}, {54, 61, 18, 30},
            {96, 64, 19, 14}};
        for (int[] r : windows) {
            // One pixel wider on each side, so the border lies outside the window's own rectangle.
            a.box(r[0] - 1, r[1] - 1, r[2] + 2, r[3] + 2, DARK, BLACK);
        }
        c.put(3, png(a));
        c.put(4, png(new Img(128, 160).fill(0, 0, 128, 160, SAND).fill(0, 0, 128, 60, SKY).fill(0, 150, 128, 10, BROWN)));
        c.put(5, png(new Img(128, 30).box(0, 0, 128, 30, DARK, YELLOW)));
        int[] eventColours = {RED, ORANGE, YELLOW, GREEN, CYAN, BLUE, PURPLE, PINK, BROWN};
        for (int e = 0; e < 9; e++) {
            c.put(6 + e, png(new Img(28, 28).box(0, 0, 28, 28, eventColours[e], BLACK)));
        }
        c.put(15, png(strip(20, 24, WOOD, DARK)));
        // the getaway: 0 and 1 run, 2 flinch, 3 caught, 4 scenery
        c.put(16, png(strip(24, 28, RED, ORANGE, YELLOW, GREY, SAND)));
        c.put(17, section(
                seq(0, 10, 0, -1),
                seq(new int[] {0, 1, 0, 1}, 10, 1, 4).move(1, 0),
                seq(3, 30, 3, -1),
                seq(3, 10, 3, -1),
                seq(2, 60, 1, 4)));
        // the horde: 0 and 1 fall, 2 and 3 go down when hit
        c.put(18, png(strip(16, 20, RED, ORANGE, GREY, DARK)));
        c.put(19, section(
                seq(new int[] {0, 1}, 20, 0, 1).move(0, 1),
                seq(new int[] {2, 3}, 15, -2, -1)));
        // buffalo: 0 and 1 run, 2 hit, 3 down
        c.put(20, png(strip(24, 20, BROWN, WOOD, RED, DARK)));
        // Eight directions, 2 pixels per step.
        int[][] ways = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {2, -2}, {-2, 2}, {-2, -2}};
        Seq[] buffalo = new Seq[10];
        for (int s = 0; s < 8; s++) {
            // Each running sequence loops into itself.
            buffalo[s] = seq(new int[] {0, 1}, 10, s, -1).move(ways[s][0], ways[s][1]);
        }
        // A hit shows for 40 ticks, then the down sequence, which loops.
        buffalo[8] = seq(2, 40, 9, -1);
        buffalo[9] = seq(3, 10, 9, -1);
        c.put(21, section(buffalo));
        Img tiles = new Img(176, 34);
        int[] ground = {SAND, SKY, SKY, SAND, SAND, SAND, BROWN, WOOD};
        for (int t = 0; t < 8; t++) {
            // Eight ground tiles, 22 by 34.
            tiles.fill(t * 22, 0, 22, 34, ground[t]);
        }
        c.put(22, png(tiles));
        c.put(23, png(new Img(128, 128).fill(0, 0, 128, 128, GREY).fill(0, 56, 128, 4, DARK).fill(0, 96, 128, 4, DARK)));
        c.put(24, png(strip(22, 26, DARK, BROWN, ORANGE, DARK, BROWN, ORANGE)));
        // jailbreak men: 0 in the cell, 1 and 2 run, 3 at the wall and falling, 4 hit
        c.put(25, png(strip(14, 18, ORANGE, YELLOW, ORANGE, GREEN, RED)));
        c.put(26, section(
                seq(0, 10, 0, -1),
                seq(new int[] {1, 2}, 8, 1, 3).move(-2, 0),
                seq(new int[] {1, 2}, 8, 2, 3).move(2, 0).turn(2),
                seq(4, 20, -2, -1),
                seq(4, 20, -2, -1),
                seq(3, 10, 7, 3),
                seq(3, 10, 8, 3),
                seq(3, 3, 7, 3).move(0, 4),
                seq(3, 3, 8, 3).move(0, 4),
                seq(0, 10, 9, 3)));
        // triple duel: 0 and 1 walk, 2 draws (shoot him), 3 gives a gift (don't), 4 stands, 5 fires,
        // 6 and 7 fall
        c.put(27, png(strip(28, 60, BROWN, WOOD, RED, GREEN, GREY, YELLOW, ORANGE, DARK)));
        c.put(28, section(
                seq(new int[] {0, 1}, 5, 0, 9).move(0, 3),
                seq(new int[] {0, 1}, 5, 1, -1).move(0, -6),
                seq(4, 10, 3, 9),
                seq(4, 10, 4, 9),
                seq(4, 100, 4, 9),
                seq(4, 20, 4, 9),
                seq(2, 80, 8, 9),
                seq(3, 60, 1, 9),
                seq(5, 30, 1, 9),
                seq(new int[] {6, 7}, 20, -2, -1),
                seq(new int[] {6, 7}, 20, -2, -1),
                seq(3, 60, 1, 9)));
        // sniper scopes, one per difficulty: a frame with a mark at the shot point
        int[] scopes = {96, 80, 64};
        for (int i = 0; i < 3; i++) {
            int s = scopes[i];
            // The bars cross at (s / 2 - 1, s / 2 - 6), 6 pixels above the centre; for 96 that is
            // (47, 42).
            c.put(29 + i, png(new Img(s, s).outline(0, 0, s, s, BLACK).outline(1, 1, s - 2, s - 2, BLACK)
                    .fill(s / 2 - 4, s / 2 - 6, 7, 1, RED).fill(s / 2 - 1, s / 2 - 9, 1, 7, RED)));
        }
        // 0 old man, 1 old man down, 2 and 3 showdown end, 4 hat. MicroEmulator 2.0.4 reads the
        // pixels of frame 0 only when it tests a hit pixel by pixel, so the hat on the head is frame 0
        // turned by 90 degrees (a bar right above the man's head), and frame 4 is the hat in flight.
        Img sheet = new Img(120, 36);
        // Frame 0 is an upright 6 by 24 bar; turned by 90 degrees it lies flat above the head.
        sheet.box(0, 12, 6, 24, BROWN, BLACK).box(24, 30, 24, 6, BROWN, BLACK);
        sheet.box(48, 0, 24, 36, YELLOW, BLACK).box(72, 0, 24, 36, YELLOW, BLACK).box(96, 0, 24, 6, BROWN, BLACK);
        c.put(32, png(sheet));
        c.put(33, section(
                seq(0, 10, 0, 1).turn(5),
                seq(4, 2, 1, -1).move(0, -6)));
        c.put(34, section(
                seq(0, 10, 0, 2),
                seq(0, 10, 1, -1),
                seq(1, 10, 3, -1).move(0, 2),
                seq(1, 10, 3, -1)));
        // gun fight: 0 to 2 bandit, 3 to 5 innocent (frames 0 to 2 shifted by 3)
        c.put(35, png(strip(14, 18, RED, RED, DARK, GREEN, GREEN, DARK)));
        Seq[] gun = new Seq[16];
        // Sequences 0 to 3 are the ones a hit sends to sequence 4.
        gun[0] = seq(0, 3, 0, 4);
        gun[1] = seq(0, 70, 2, 4);
        gun[2] = seq(1, 25, 3, 4);
        gun[3] = seq(0, 3, 3, 4);
        gun[4] = seq(2, 25, -3, -1);
        // Sequences 5 to 13 fill the table up to 14 and 15.
        for (int s = 5; s < 14; s++) {
            gun[s] = seq(0, 10, -3, -1);
        }
        gun[14] = seq(2, 3, 14, -1);
        gun[15] = seq(2, 10, 15, -1);
        c.put(36, section(gun));
        c.put(37, png(strip(32, 16, WOOD, BROWN)));
        int[][] patterns = new int[9][];
        int[] words = {0xF7DE, 0xEEEE, 0xDBB7, 0xFEFE, 0xBDEF, 0x7BDE, 0xEF7B, 0xDFDF, 0xF7F7};
        for (int r = 0; r < 9; r++) {
            // Row r takes words r, r + 3, r + 5 and r + 7, counted modulo 9.
            patterns[r] = new int[] {words[r], words[(r + 3) % 9], words[(r + 5) % 9], words[(r + 7) % 9]};
        }
        // Written as big-endian pairs, since every word needs 16 bits.
        c.put(38, matrix(2, patterns));
        c.put(39, png(strip(12, 24, GREEN, DARK, BLUE, DARK)));
        c.put(40, png(strip(50, 40, BROWN, RED)));
        // showdown, Slim: 0 idle, 1 draws, 2 fires, 3 hit, 4 falls, 5 dodges
        c.put(41, png(strip(52, 60, BROWN, RED, YELLOW, ORANGE, DARK, GREY, BROWN)));
        c.put(42, section(
                seq(0, 10, 0, 4),
                seq(1, 60, 2, 3),
                seq(2, 30, 7, -1),
                seq(3, 30, 6, -1),
                seq(5, 30, 5, -1),
                seq(5, 10, 5, -1),
                seq(4, 10, 6, -1),
                seq(2, 10, 7, -1),
                seq(4, 10, 8, -1)));
        c.put(43, png(new Img(40, 40).box(0, 0, 40, 40, YELLOW, RED)));
        c.put(44, png(strip(24, 18, DARK, GREY, DARK)));
        c.put(45, section(seq(new int[] {0, 1}, 6, 0, -1).move(3, 0)));
        return c;
    }

    public static void main(String[] args) throws IOException {
        // An optional first argument picks the output folder.
        String dir = args.length > 0 ? args[0] : "src/main/resources";
        Files.createDirectories(Paths.get(dir));
        // df holds chunks 47 to 62 and dv chunks 0 to 45, both placed by the same offset table.
        Files.write(Paths.get(dir, "df"), archive("df", 47, 62, df()));
        Files.write(Paths.get(dir, "dv"), archive("dv", 0, 45, dv()));
        System.out.println("wrote " + dir + "/df and " + dir + "/dv");
    }
}
