import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: writes the packed resource files the game reads into the given folder (the jar's
 * root), in the formats set out by GameCore's loadIndex, loadDirectory, openStream, loadString,
 * decodeInts, initSlotTables and loadSection. Everything is a placeholder: each image is one flat
 * colour, each sound a MIDI file with no notes and each text entry empty.
 */
public final class ResourceGenerator {
    /** The string tables named in the index, each with the directory file that holds it. */
    private static final String[] TABLES = {"en", "fr"};
    /**
     * Parallel to TABLES: table t lives in directory file TABLE_FILES[t], written under its
     * lower-case hex name, so "en" goes to file "10" and "fr" to "11".
     */
    private static final int[] TABLE_FILES = {0x10, 0x11};

    /** Overlay images made by toResourceId: 20 in file 0x0B, then 16 in file 0x0C. */
    private static final int[] OVERLAY_BLOCKS = {20, 16};
    /**
     * Overlay resource n is entry 0x25E + n. The 36 resources run 0x25E to 0x281: 0x25E to 0x271
     * in file 0x0B and 0x272 to 0x281 in file 0x0C. OVERLAY_BLOCKS must add up to 36 to match
     * OVERLAY_SIZES.
     */
    private static final int OVERLAY_FIRST_ENTRY = 0x25E;

    private final File out;

    private ResourceGenerator(File out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        new ResourceGenerator(out).writeAll();
    }

    private void writeAll() throws IOException {
        // Single files: the soft-key strip (three frames side by side), the station work icon and
        // the title header.
        write("1d0", png(0x1D0, 48, 12));
        write("1e0", png(0x1E0, 12, 12));
        write("20d", png(0x20D, 120, 50));
        write("259", slotTables());
        for (int group = 0; group < 4; group++) {
            // Files 0x25A to 0x25D are named "25a" to "25d", since toHexString gives lower case
            // with no padding.
            write(Integer.toHexString(0x25A + group), animation(group));
        }

        // A TreeMap keeps each directory's entries in ascending id order, so directory writes them
        // sorted and the bytes are the same on every run.
        Map<Integer, byte[]> file2 = new TreeMap<Integer, byte[]>();
        file2.put(0x1AF, png(0x1AF, 10, 10));
        file2.put(0x22A, silentMidi());
        file2.put(0x231, silentMidi());
        write("2", directory(file2));

        Map<Integer, byte[]> file6 = new TreeMap<Integer, byte[]>();
        // FILE6_IMAGES is read in triples, so its length must stay a multiple of 3.
        for (int i = 0; i < FILE6_IMAGES.length; i += 3) {
            file6.put(FILE6_IMAGES[i], png(FILE6_IMAGES[i], FILE6_IMAGES[i + 1], FILE6_IMAGES[i + 2]));
        }
        write("6", directory(file6));

        // resource counts across both blocks, 0 to 35, and picks each size pair at 2 * resource in
        // OVERLAY_SIZES.
        int resource = 0;
        for (int block = 0; block < OVERLAY_BLOCKS.length; block++) {
            Map<Integer, byte[]> overlays = new TreeMap<Integer, byte[]>();
            for (int i = 0; i < OVERLAY_BLOCKS[block]; i++, resource++) {
                int entry = OVERLAY_FIRST_ENTRY + resource;
                overlays.put(entry, png(entry, OVERLAY_SIZES[2 * resource], OVERLAY_SIZES[2 * resource + 1]));
            }
            // Block 0 goes to file "b" and block 1 to file "c".
            write(Integer.toHexString(0x0B + block), directory(overlays));
        }

        Map<Integer, byte[]> file13 = new TreeMap<Integer, byte[]>();
        file13.put(0x1CC, index());
        // As in preloadIds, an id's low 16 bits are the entry and the byte above is its file.
        // 0x0200020D has 0x20D, the single file "20d" written above.
        file13.put(0x1C0, idList(new int[]{0x0200020D}));
        file13.put(0x1C1, idList(PRELOAD));
        write("d", directory(file13));

        // Each string table holds every text id the code names or computes (all empty), and the
        // images that the code reads from the chosen table's file.
        for (int t = 0; t < TABLES.length; t++) {
            Map<Integer, byte[]> table = new TreeMap<Integer, byte[]>();
            // 0xD8 to 0x258 inclusive is 385 empty entries. TABLE_IMAGES ids lie inside that
            // range, so the images must be put after this loop to replace those empty entries.
            for (int entry = 0xD8; entry <= 0x258; entry++) {
                table.put(entry, new byte[0]);
            }
            for (int i = 0; i < TABLE_IMAGES.length; i += 3) {
                table.put(TABLE_IMAGES[i], png(TABLE_IMAGES[i], TABLE_IMAGES[i + 1], TABLE_IMAGES[i + 2]));
            }
            write(Integer.toHexString(TABLE_FILES[t]), directory(table));
        }
    }

    /** File 6 images: entry, width, height. */
    private static final int[] FILE6_IMAGES = {
        // stations: empty slot, then one frame per stage (bath 0, groom 1, accessories 2)
        0x244, 30, 20, 0x23A, 32, 26, 0x1FA, 34, 28, 0x1DF, 36, 30, 0x1D6, 40, 30,
        0x1EE, 30, 20, 0x1EC, 32, 26, 0x209, 34, 28, 0x233, 36, 30, 0x254, 40, 30,
        0x237, 30, 20, 0x230, 32, 26, 0x205, 34, 28, 0x232, 36, 30, 0x1CE, 40, 30,
        // play, massage and jukebox: empty slot and their one stage
        0x242, 30, 20, 0x1DD, 34, 28, 0x1E1, 30, 20, 0x245, 34, 28, 0x22E, 30, 20, 0x208, 34, 28,
        0x239, 36, 28, 0x1ED, 176, 30,
        // pets
        0x1FB, 14, 17, 0x1FC, 14, 17, 0x218, 14, 17, 0x247, 14, 17, 0x1EA, 14, 17,
        // service markers, count badge, selection corner, state icons
        0x253, 8, 8, 0x24C, 8, 8, 0x21F, 8, 8, 0x1E5, 8, 8, 0x1E6, 8, 8, 0x1EB, 10, 10,
        0x1E7, 6, 6, 0x1F3, 8, 8, 0x20F, 8, 8, 0x20E, 8, 8, 0x1D3, 8, 8, 0x23C, 8, 8,
        // bottom bar: the HUD bars, corner pieces and the lives panel
        0x204, 116, 24, 0x202, 116, 24, 0x226, 30, 24, 0x1F7, 30, 24, 0x1F9, 30, 24, 0x1F2, 30, 24,
        0x22D, 60, 24,
        // dialog pieces and the rest
        0x22B, 16, 8, 0x219, 20, 20, 0x23F, 20, 20, 0x1DA, 16, 16, 0x203, 16, 16,
    };

    /** Images in the string tables' files: entry, width, height. */
    private static final int[] TABLE_IMAGES = {
        0x1DC, 140, 40, 0x20C, 100, 20, 0x1E2, 16, 12, 0x227, 16, 12,
        0x1D7, 12, 8, 0x1FF, 12, 8, 0x241, 12, 8, 0x246, 12, 8, 0x257, 12, 8,
    };

    /** Overlay image sizes, width and height for each of the 36 resources. */
    private static final int[] OVERLAY_SIZES = new int[72];

    static {
        // Every overlay starts at 8 by 8. The loops below overwrite resources 0 to 18, and 19 to
        // 35 keep this size. This block must stay below the OVERLAY_SIZES declaration.
        for (int i = 0; i < 36; i++) {
            OVERLAY_SIZES[2 * i] = 8;
            OVERLAY_SIZES[2 * i + 1] = 8;
        }
        // 0-3: the two staff members, two frames each
        for (int i = 0; i < 4; i++) {
            OVERLAY_SIZES[2 * i] = 14;
            OVERLAY_SIZES[2 * i + 1] = 22;
        }
        // 4-8: a station's work bar, growing
        for (int i = 0; i < 5; i++) {
            // Widths are 4, 8, 12, 16 and 20, each 4 high.
            OVERLAY_SIZES[2 * (4 + i)] = 4 * (i + 1);
            OVERLAY_SIZES[2 * (4 + i) + 1] = 4;
        }
        // 9-18: the level's timer bar, shrinking
        for (int i = 0; i < 10; i++) {
            // Integer division: i = 0 gives 26, i = 1 gives 24 and i = 9 gives 3, so the width
            // never reaches 0, which BufferedImage would reject.
            OVERLAY_SIZES[2 * (9 + i)] = 26 - 26 * i / 10;
            OVERLAY_SIZES[2 * (9 + i) + 1] = 6;
        }
    }

    /** Ids preloaded while the loading bar fills: the play images and sounds. */
    private static final int[] PRELOAD = preloadIds();

    /**
     * This runs during class initialisation, so PRELOAD must stay declared after FILE6_IMAGES and
     * TABLE_IMAGES, or they are still null here. The length is one id per image plus the 4 fixed
     * ids at the end; adding a fixed id means changing both.
     */
    private static int[] preloadIds() {
        int[] ids = new int[FILE6_IMAGES.length / 3 + TABLE_IMAGES.length / 3 + 4];
        int n = 0;
        for (int i = 0; i < FILE6_IMAGES.length; i += 3) {
            // The entry goes in the low 16 bits and file 6 in bits 16 to 23.
            ids[n++] = 0x22060000 | FILE6_IMAGES[i];
        }
        for (int i = 0; i < TABLE_IMAGES.length; i += 3) {
            // Table images carry 0xFF in the file byte rather than 0x10 or 0x11, since the same
            // entry sits in every table's file.
            ids[n++] = 0x22FF0000 | TABLE_IMAGES[i];
        }
        ids[n++] = 0x220201AF;
        ids[n++] = 0x2B02022A;
        ids[n++] = 0x2B020231;
        ids[n++] = 0x020001E0;
        return ids;
    }

    /** Slot tables: the overlay block sizes, then for each of 88 slots its resource and flags. */
    private static byte[] slotTables() throws IOException {
        // Two shorts hold the block sizes (20, 16), then come 88 three-byte records of a resource
        // short and a flags byte: 4 + 264 = 268 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int i = 0; i < OVERLAY_BLOCKS.length; i++) {
            data.writeShort(OVERLAY_BLOCKS[i]);
        }
        for (int slot = 0; slot < 88; slot++) {
            // Slot n shows resource n % 36, so slots 0 to 35 map to themselves and the animation
            // sections can use slot numbers as resource numbers.
            data.writeShort(slot % 36);
            data.writeByte(0);
        }
        return bytes.toByteArray();
    }

    /**
     * An animation section. Groups 0 and 1 are the staff (sequences 0-3: sideways, down, up,
     * standing), group 2 a station's work bar and group 3 the level's timer bar (sequence 0 each).
     * Slot n shows overlay resource n.
     */
    private static byte[] animation(int group) throws IOException {
        int[] slots;
        int x;
        int y;
        int[][] sequences;
        int time;
        // Each offset is minus half the widest frame and minus its height or half of it. The 14 by
        // 22 staff frames get (-7, -22), which puts the point at their bottom centre. The 20 by 4
        // work bar gets (-10, -2) and the 26 by 6 timer bar (-13, -3).
        if (group < 2) {
            slots = new int[]{2 * group, 2 * group + 1};
            x = -7;
            y = -22;
            // Sequence entries index into slots; they are not slot numbers. Every frame lasts
            // time.
            sequences = new int[][]{{0, 1}, {0, 1}, {0, 1}, {0}};
            time = 15;
        } else if (group == 2) {
            slots = new int[]{4, 5, 6, 7, 8};
            x = -10;
            y = -2;
            sequences = new int[][]{{0, 1, 2, 3, 4}};
            time = 20;
        } else {
            slots = new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
            x = -13;
            y = -3;
            sequences = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
            time = 100;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Each slot record is a byte 1, then the slot, x and y as shorts. After them come the
        // sequences, each a frame-count byte (at most 255 frames) and index/time short pairs.
        data.writeShort(slots.length);
        for (int i = 0; i < slots.length; i++) {
            data.writeByte(1);
            data.writeShort(slots[i]);
            data.writeShort(x);
            data.writeShort(y);
        }
        data.writeShort(sequences.length);
        for (int s = 0; s < sequences.length; s++) {
            data.writeByte(sequences[s].length);
            for (int f = 0; f < sequences[s].length; f++) {
                data.writeShort(sequences[s][f]);
                data.writeShort(time);
            }
        }
        // One mask over the 88 slots: the slots this section shows.
        byte[] mask = new byte[11];
        for (int i = 0; i < slots.length; i++) {
            // Slot s sets bit s % 8 of byte s / 8, so slot 9 sets bit 1 of byte 1. Slots must stay
            // below 88 to fit the 11 bytes.
            mask[slots[i] / 8] |= 1 << slots[i] % 8;
        }
        // One mask follows: its slot total of 88, its set-bit count, then the 11 mask bytes.
        data.writeByte(1);
        data.writeShort(88);
        data.writeShort(slots.length);
        data.write(mask);
        return bytes.toByteArray();
    }

    /** The index: no indirect ids, then each string table's name, label and file. */
    private static byte[] index() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // An empty indirect-id count comes first, then a byte table count, so at most 255 tables.
        data.writeInt(0);
        data.writeByte(TABLES.length);
        for (int t = 0; t < TABLES.length; t++) {
            // writeUTF writes a two-byte length, then modified UTF-8. The name is written twice,
            // as both name and label.
            data.writeUTF(TABLES[t]);
            data.writeUTF(TABLES[t]);
            data.writeInt(TABLE_FILES[t]);
        }
        return bytes.toByteArray();
    }

    private static byte[] idList(int[] ids) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The count is a short, so at most 65535 ids.
        data.writeShort(ids.length);
        for (int i = 0; i < ids.length; i++) {
            data.writeInt(ids[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * A directory file: flags (bit 14: int offsets), entry count, each entry's id and offset, and
     * a closing int offset, then the entries' bytes.
     */
    private static byte[] directory(Map<Integer, byte[]> entries) throws IOException {
        int count = entries.size();
        // The header is 4 bytes of flags and count, 4 per entry (id and short offset) and 4 for
        // the closing offset. Offsets count from the file start: three 100-byte entries give 20,
        // 120 and 220 and close at 320, the file length.
        int header = 4 + 4 * count + 4;
        int size = header;
        for (byte[] entry : entries.values()) {
            size += entry.length;
        }
        // Short offsets cannot pass 0xFFFF. Above that every offset becomes an int, which adds 2
        // header bytes per entry.
        boolean byInt = size > 0xFFFF;
        if (byInt) {
            header += 2 * count;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(byInt ? 0x4000 : 0);
        data.writeShort(count);
        int offset = header;
        for (Map.Entry<Integer, byte[]> entry : entries.entrySet()) {
            data.writeShort(entry.getKey());
            if (byInt) {
                data.writeInt(offset);
            } else {
                data.writeShort(offset);
            }
            // With the closing offset, an entry's length is the next offset minus its own. An
            // empty entry shares its offset with the one after it.
            offset += entry.getValue().length;
        }
        data.writeInt(offset);
        // This iterates the same TreeMap as the offsets loop, so the bytes follow the order their
        // offsets were counted.
        for (byte[] entry : entries.values()) {
            data.write(entry);
        }
        return bytes.toByteArray();
    }

    /** A PNG of one flat colour, the colour picked from the id so that images differ. */
    private static byte[] png(int id, int width, int height) throws IOException {
        // TYPE_INT_RGB has no alpha. Width and height must be positive, or the constructor throws
        // IllegalArgumentException.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Each id steps the hue by the golden-ratio fraction, which spreads near ids apart: 464
        // (0x1D0) gives about 0.77, and 465 about 0.39.
        int color = Color.HSBtoRGB((id * 0.618034f) % 1f, 0.55f, 0.9f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A standard MIDI file with one track that holds only its end. */
    private static byte[] silentMidi() {
        // The header chunk has length 6, format 0, one track and 96 ticks per quarter note. The
        // 4-byte track is delta 0 plus the end-of-track event FF 2F 00.
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    private void write(String name, byte[] bytes) throws IOException {
        FileOutputStream file = new FileOutputStream(new File(out, name));
        file.write(bytes);
        file.close();
    }
}
