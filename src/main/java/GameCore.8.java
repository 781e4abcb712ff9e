import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore {
    private Image cachedImage;
    private int frameCount;
    private int loadSize;

    private static boolean[] loadFlags = new boolean[3];

    private static int incrementValue = 0;
    private static boolean isFirstFrame = true;
    private static boolean canProcess = true;
    private static boolean canDraw;

    private static int[] modeFlags;
    private static char[][] menuTable;
    private static GameCore lastMenu;

    public static int[] hfValues;
    public static int[][] costValues;

    private static Random randomGen;
    private static boolean[] overwriteData;
    private static Stack param_actives;

    public static boolean canUndo;

    private static Command createMsgBox;

    private static char[] savePath;
    private static Board fontA;

    public static CursorController hero;
    public static Player2 dialogPanel;

    public static GameCore logoSprite;
    public static GameCore[] sprites;
    public static int activeIndex;

    private static SpriteAnimator menuCache;
    private static SpriteAnimator altMenuCache;
    private static int lastLength;

    private static boolean debugMode;
    private static boolean initializing;
    private static int bonusX;
    private static boolean paused;

    private static int currentFile;
    private static int fileOffset;
    private static int[] entryIds;
    private static int[] columnOffsets;
    private static DataInputStream dataStream;
    private static byte[] lastBytes;
    private static byte[] copyBuffer;
    private static Hashtable cacheMap;
    private static String[] menuLabels;
    private static String[] itemLabels;
    private static int[] menuOptions;
    private static int[] indexMap;
    private static int loadProgress;

    private static short[] blockSizes;
    private static GameCore[] overlaySprites;
    private static byte[] slotFlags;
    private static short[] slotSection;
    private static boolean[] initialized;
    private static short[] entityTypes;
    static byte[][] mapLayers;
    static short[][][] frameIds;
    static int[][][] frameCoords;
    private static short[] altCounts;
    private static short[][] altKinds;
    static short[][][] altIds;
    static int[][][] altTimes;
    private static byte[] compressedData;
    private static boolean[][] collisionMap;
    private static byte[][][] frameData;
    private static String loadingText;
    private static int[] menuIds;
    private static int[] musicVolumes;
    private static String[] menuLabels2;
    private static String[] soundPaths;
    private static int loadedCount;

    public static int state;

    private static void drawSelectionCorners(Graphics g) {
        int halfW;
        int halfH;
        // Corner size comes from the selected unit, then from the selected sprite in states 109
        // and 114, and otherwise from one third of sprite 1's size.
        if (Board.units[activeIndex] != null && ((Creature) Board.units[activeIndex]).kind != -1) {
            halfW = Board.units[activeIndex].getWidth() / 2;
            halfH = Board.units[activeIndex].getHeight() / 2;
        } else if ((state == 109 || state == 114)
                && sprites[activeIndex] != null) {
            halfW = sprites[activeIndex].getWidth2() / 2;
            halfH = sprites[activeIndex].getHeight2() / 2;
        } else {
            halfW = sprites[1].getWidth2() / 6;
            halfH = sprites[1].getHeight2() / 6;
        }
        // Draws four corner marks around the slot centre: the default frame at the top left, frame
        // 2 at the top right, frame 1 at the bottom left and frame 3 at the bottom right.
        logoSprite.drawAnchored(g, Board.slotPos[activeIndex][0] - halfW, Board.slotPos[activeIndex][1] - halfH, Graphics.HCENTER | Graphics.VCENTER);
        logoSprite.drawFrame(g, Board.slotPos[activeIndex][0] + halfW, Board.slotPos[activeIndex][1] - halfH, Graphics.HCENTER | Graphics.VCENTER, 2);
        logoSprite.drawFrame(g, Board.slotPos[activeIndex][0] - halfW, Board.slotPos[activeIndex][1] + halfH, Graphics.HCENTER | Graphics.VCENTER, 1);
        logoSprite.drawFrame(g, Board.slotPos[activeIndex][0] + halfW, Board.slotPos[activeIndex][1] + halfH, Graphics.HCENTER | Graphics.VCENTER, 3);
    }

    /**
     * Type 0 returns the first panel; any other value returns the second. Each panel loads its
     * section only on first use and is then reused.
     */
    public static SpriteAnimator getPanel(int type) {
        if (type == 0) {
            if (menuCache == null) {
                menuCache = new SpriteAnimator();
                loadSection(0, 0);
                menuCache.setGroup(0);
            }
            menuCache.setOffset(Board.pathPos[2][0], Board.pathPos[2][1]);
            menuCache.play(3, false, 0);
            return menuCache;
        }
        if (altMenuCache == null) {
            altMenuCache = new SpriteAnimator();
            loadSection(1, 0);
            altMenuCache.setGroup(1);
        }
        altMenuCache.setOffset(Board.pathPos[1][0], Board.pathPos[1][1]);
        altMenuCache.play(3, false, 0);
        return altMenuCache;
    }

    private static void loadIndex() {
        try {
            // Index file layout: an int count and that many int ids, then an unsigned byte table
            // count, and for each table two UTF strings and an int.
            DataInputStream dis = openStream(537723340);
            indexMap = new int[dis.readInt()];
            for (int i = 0; i < indexMap.length; i++) {
                indexMap[i] = dis.readInt();
            }
            int n = dis.readUnsignedByte();
            menuLabels = new String[n];
            itemLabels = new String[n];
            menuOptions = new int[n];
            for (int i = 0; i < n; i++) {
                menuLabels[i] = dis.readUTF();
                itemLabels[i] = dis.readUTF();
                menuOptions[i] = dis.readInt();
            }
            dis.close();
        } catch (IOException e) {
        }
    }

    private static void selectTable(String table) {
        loadProgress = 0;
        // "multi" selects -1. A name that is not found selects table 0.
        if (!"multi".equals(table)) {
            for (int i = 0; i < menuLabels.length; i++) {
                if (menuLabels[i].equals(table)) {
                    loadProgress = i;
                    break;
                }
            }
        } else {
            loadProgress = -1;
        }
        // The cache is cleared because ids with file number 0xFF now resolve to a different file.
        cacheMap.clear();
    }

    // --- Data loading ---

    public static byte[] loadBytes(int uid) {
        if ((uid & 0x1F000000) == 0x06000000) {
            uid = indexMap[uid & 0x7FFF];
        }
        byte[] data = null;
        Integer key = new Integer(uid);
        Object cached;
        if ((cached = cacheMap.get(key)) instanceof byte[]) {
            data = (byte[]) cached;
        }
        if (data == null) {
            DataInputStream dis = openStream(uid);
            if (dis != null) {
                try {
                    // A packed entry was already read in full by openStream, so its bytes are
                    // reused and nothing more is read.
                    if (lastBytes != null) {
                        data = lastBytes;
                        dis.close();
                    } else if (lastLength >= 0) {
                        data = readBytes(dis, lastLength);
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int len = 0;
                        while ((len = dis.read(copyBuffer)) != -1) {
                            baos.write(copyBuffer, 0, len);
                        }
                        data = baos.toByteArray();
                        baos.close();
                        dis.close();
                    }
                    if (data != null) {
                        cacheMap.put(key, data);
                    }
                } catch (IOException e) {
                }
            }
        }
        // While initializing, nothing loaded here stays in the cache.
        if (initializing) {
            cacheMap.remove(key);
        }
        return data;
    }

    public static DataInputStream openStream(int uid) {
        // Ids whose type field (bits 24-28) equals 0x06000000 are indirect: the low 15 bits index
        // indexMap, which holds the real id.
        if ((uid & 0x1F000000) == 0x06000000) {
            uid = indexMap[uid & 0x7FFF];
        }
        // lastLength and lastBytes tell loadBytes how to read the returned stream; both are reset
        // so an earlier call's values never leak in.
        lastLength = -1;
        lastBytes = null;
        try {
            Integer key = new Integer(uid);
            byte[] b = null;
            // Ids of type 0x01000000 always bypass the cache and are read fresh.
            if ((uid & 0x1F000000) != 0x01000000) {
                b = (byte[]) cacheMap.get(key);
            }
            // While initializing, each cache entry is dropped as soon as it is used, so loading
            // fills no cache.
            if (initializing) {
                cacheMap.remove(key);
            }
            if (b != null) {
                lastLength = b.length;
                return new DataInputStream(new ByteArrayInputStream(b));
            }
            DataInputStream dis;
            // Bit 0x20000000 marks an entry packed inside a directory file: bits 16-23 give the
            // file number and the low 15 bits the entry id.
            if ((uid & 0x20000000) != 0) {
                int f = (uid >>> 16) & 0xFF;
                int index = uid & 0x7FFF;
                // File number 0xFF means the file of the table chosen by selectTable, so the same
                // id can resolve to different files.
                if (f == 0xFF) {
                    f = menuOptions[loadProgress] & 0x7FFF;
                }
                if (f != currentFile) {
                    loadDirectory(f);
                }
                int idx = 0;
                while (idx < entryIds.length && (entryIds[idx] & 0x7FFF) != index) {
                    idx++;
                }
                int pos = columnOffsets[idx];
                int len = columnOffsets[idx + 1] - pos;
                // The directory stream only moves forward, so an entry behind the current position
                // forces the file to be reopened from the start.
                if (pos < fileOffset) {
                    loadDirectory(f);
                }
                int skip;
                if ((skip = pos - fileOffset) > 0) {
                    dataStream.skip(skip);
                }
                // An empty entry becomes one zero byte, which loadString reads as the empty
                // string.
                if (len == 0) {
                    lastBytes = new byte[1];
                } else {
                    lastBytes = readBytes(dataStream, len);
                }
                dis = new DataInputStream(new ByteArrayInputStream(lastBytes));
                // fileOffset must track exactly how far dataStream has been read; the next skip is
                // computed from it.
                fileOffset = fileOffset + (skip + len);
            } else {
                // 资源描述器打开方式
                String name;
                // The resource name is "/" plus the low 15 bits in lowercase hex, e.g. 0x1A2
                // becomes "/1a2".
                InputStream is = (name = "/" + Integer.toHexString(uid & 0x7FFF)).getClass().getResourceAsStream(name);
                if (is == null) {
                    return null;
                }
                dis = new DataInputStream(is);
            }
            return dis;
        } catch (IOException e) {
            return null;
        }
    }

    private static void loadDirectory(int uid) {
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            // Header: a flags short (bit 15 = ids are consecutive, bit 14 = offsets are ints),
            // then the entry count.
            int flags = (dataStream = openStream(currentFile = uid & 0x7FFF)).readUnsignedShort();
            boolean consecutive = (flags & 0x8000) != 0;
            boolean byInt = (flags & 0x4000) != 0;
            entryIds = new int[flags = dataStream.readUnsignedShort()];
            columnOffsets = new int[flags + 1];
            // Offset of the first data byte: 2 flags + 2 count + 2 per short offset + 4 for the
            // final int offset. With 3 entries and short offsets that gives 4 + 6 + 4 = 14, plus 2
            // more when consecutive.
            fileOffset = 4 + (flags << 1) + 4;
            if (byInt) {
                // Int offsets take 4 bytes each, so 2 more per entry.
                fileOffset += flags << 1;
            }
            int firstId = 0;
            if (consecutive) {
                firstId = dataStream.readUnsignedShort();
                fileOffset += 2;
            }
            for (int i = 0; i < flags; i++) {
                if (consecutive) {
                    entryIds[i] = firstId + i;
                } else {
                    entryIds[i] = dataStream.readUnsignedShort();
                    fileOffset += 2;
                }
                // Entries are tagged with the file and the packed-entry bit so they have the same
                // form as the uids openStream accepts.
                entryIds[i] |= (currentFile << 16) | 0x20000000;
                columnOffsets[i] = byInt ? dataStream.readInt() : dataStream.readUnsignedShort();
            }
            // One extra offset closes the last entry, so each entry's length is offsets[i + 1] -
            // offsets[i].
            columnOffsets[flags] = dataStream.readInt();
        } catch (IOException e) {
        }
    }

    // --- Text loading ---

    public static String loadString(int uid) {
        // In debug mode, text from the current table's file shows as its numeric id.
        if (debugMode && (uid & 0x20000000) != 0 && ((uid >> 16) & 0xFF) == 0xFF) {
            return String.valueOf(uid);
        }
        // Ids 0 and 0x7FFF stand for "no text".
        if (uid == 0 || uid == 0x7FFF) {
            return null;
        }
        try {
            byte[] b = null;
            Integer key = new Integer(uid);
            Object cachedStr;
            if ((cachedStr = cacheMap.get(key)) instanceof String) {
                return (String) cachedStr;
            }
            // A byte array cached under this id is decoded directly instead of being loaded again.
            if ((b = (byte[]) cachedStr) == null) {
                b = loadBytes(uid);
            }
            String s;
            if (b.length == 1 && b[0] == 0) {
                s = "";
            } else {
                s = new String(b, "UTF-8");
            }
            // Once decoded, the string replaces the raw bytes in the cache, except while
            // initializing.
            if (initializing) {
                cacheMap.remove(key);
            } else {
                cacheMap.put(key, s);
            }
            return s;
        } catch (Exception e) {
        }
        return null;
    }

    // --- Binary data loading ---

    private static int[] decodeInts(int uid) {
        // Type 0x05000000 is a list: a short count followed by that many int ids.
        if ((uid & 0x1F000000) == 0x05000000) {
            try {
                DataInputStream dis = openStream(uid);
                int[] r = new int[dis.readShort()];
                for (int i = 0; i < r.length; i++) {
                    r[i] = dis.readInt();
                }
                dis.close();
                return r;
            } catch (Exception e) {
            }
        }
        // Type 0x08000000 names a directory file; its entry ids, tagged by loadDirectory, are
        // returned.
        if ((uid & 0x1F000000) == 0x08000000) {
            loadDirectory(uid);
            return entryIds;
        }
        // Any other id stands for itself as a one-element list.
        return new int[]{uid};
    }

    private static byte[][] decodeTable(int[] uids) {
        byte[][] r = new byte[uids.length][];
        bonusX = 0;
        // bonusX is a static field, so another thread can watch how far the loading has got.
        for (; bonusX < uids.length; bonusX++) {
            // While paused, loading waits in 100 ms steps before it fetches the next item.
            while (paused) {
                long sleepStep = 100L;
                try {
                    Thread.sleep(sleepStep);
                } catch (InterruptedException ignored) {
                }
            }
            r[bonusX] = loadBytes(uids[bonusX]);
            // Yields every five items so other threads can run during long loads.
            if (bonusX % 5 == 0) {
                Thread.yield();
            }
        }
        return r;
    }

    private static void unloadAll(int[] uids) {
        for (int i = 0; i < uids.length; i++) {
            // Ids with bit 0x40000000 set stay in the cache.
            if ((uids[i] & 0x40000000) == 0) {
                removeCached(uids[i]);
            }
        }
    }

    private static void removeCached(int uid) {
        cacheMap.remove(new Integer(uid));
    }

    // --- Map loading ---

    private static void initSlotTables() {
        // Runs only once; later calls return at once.
        if (initialized != null) {
            return;
        }
        try {
            DataInputStream dis = openStream(50332249);
            removeCached(50332249);
            blockSizes = new short[2];
            for (int i = 0; i < 2; i++) {
                blockSizes[i] = dis.readShort();
            }
            overlaySprites = new GameCore[36];
            slotSection = new short[88];
            slotFlags = new byte[88];
            // There are 88 slots; each one has a short resource index into overlaySprites (36
            // entries) and a flag byte.
            for (int i = 0; i < 88; i++) {
                slotSection[i] = dis.readShort();
                slotFlags[i] = dis.readByte();
            }
            initialized = new boolean[4];
            entityTypes = new short[4];
            mapLayers = new byte[4][];
            frameIds = new short[4][][];
            frameCoords = new int[4][][];
            altCounts = new short[4];
            altKinds = new short[4][];
            altIds = new short[4][][];
            altTimes = new int[4][][];
            compressedData = new byte[4];
            collisionMap = new boolean[4][];
            frameData = new byte[4][][];
            dis.close();
        } catch (Exception e) {
        }
    }

    public static void loadSection(int section, int reserved) {
        try {
            if (!initialized[section]) {
                initialized[section] = true;
                DataInputStream dis = openStream(section + 50332250);
                removeCached(section + 50332250);
                short count = dis.readShort();
                entityTypes[section] = count;
                mapLayers[section] = new byte[count];
                frameIds[section] = new short[count][];
                frameCoords[section] = new int[count][];
                for (int i = 0; i < count; i++) {
                    byte n = dis.readByte();
                    mapLayers[section][i] = n;
                    frameIds[section][i] = new short[n];
                    frameCoords[section][i] = new int[n];
                    for (int k = 0; k < n; k++) {
                        frameIds[section][i][k] = dis.readShort();
                        // Two signed shorts packed into one int: the first goes in the high half,
                        // the second in the low half. The 0xFFFF mask keeps a negative low half
                        // from overwriting the high half, e.g. (1, -1) becomes 0x0001FFFF.
                        frameCoords[section][i][k] = dis.readShort() << 16 | 0xFFFF & dis.readShort();
                    }
                }
                short altCount = dis.readShort();
                altCounts[section] = altCount;
                altKinds[section] = new short[altCount];
                altIds[section] = new short[altCount][];
                altTimes[section] = new int[altCount][];
                for (int i = 0; i < altCount; i++) {
                    byte n = dis.readByte();
                    altKinds[section][i] = (short) n;
                    altIds[section][i] = new short[n];
                    altTimes[section][i] = new int[n];
                    for (int k = 0; k < n; k++) {
                        altIds[section][i][k] = dis.readShort();
                        // Stored times are multiplied by 10 on load.
                        altTimes[section][i][k] = 10 * dis.readShort();
                    }
                }
                byte maskCount = dis.readByte();
                compressedData[section] = maskCount;
                collisionMap[section] = new boolean[maskCount];
                frameData[section] = new byte[maskCount][];
                for (int i = 0; i < maskCount; i++) {
                    byte[][] masks = frameData[section];
                    int bits = dis.readUnsignedShort();
                    // Mask layout: a 2-byte bit count, then the bytes read from the stream. For
                    // example, 20 bits gives a 24-byte array, of which 5 bytes are filled from
                    // offset 2.
                    byte[] mask = new byte[bits + 4];
                    putShort(mask, 0, (short) bits);
                    dis.readFully(mask, 2, 2 + (bits + 7) / 8);
                    masks[i] = mask;
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        // Element 0 of collisionMap serves as an "already prepared" flag, so the resource pass
        // below runs once per section.
        if (!collisionMap[section][0]) {
            collisionMap[section][0] = true;
            // bit set of the resources that still have to be loaded
            byte[] pending = new byte[9];
            // pending has the same form as a mask: 36 bits after a 4-byte header, 36 bits taking 5
            // bytes, so 4 + 5 = 9 bytes.
            putShort(pending, 0, (short) 36);
            int[] ids = null;
            // first pass collects and loads the missing resources, second pass hands them to the sprites
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < 88; slot++) {
                    // Mask 0 of the section selects which of the 88 slots it uses.
                    if (isBitSet(frameData[section][0], slot)) {
                        short resource = slotSection[slot];
                        GameCore sprite = getSlotSprite(slot, true);
                        byte flags = slotFlags[slot];
                        // Bit (flags + 24) of frameCount marks a frame already built for this
                        // slot's flags, so that slot is skipped.
                        if ((sprite.frameCount & 1 << flags + 24) == 0) {
                            if (pass == 0) {
                                if (sprite.cachedImage == null) {
                                    int added = 0;
                                    int index = 4 + resource / 8;
                                    byte old = pending[index];
                                    if (!isBitSet(pending, resource)) {
                                        pending[index] = (byte) (old | 1 << resource % 8);
                                        added = 1;
                                    }
                                    putShort(pending, 2, (short) (bitCount(pending) + added));
                                } else {
                                    sprite.loadFrame(null, flags);
                                }
                            } else {
                                // This byte array is normally in the cache already, since
                                // decodeTable loaded every pending id at the end of pass 0.
                                sprite.loadFrame(loadBytes(toResourceId(resource)), flags);
                            }
                        }
                    }
                }
                if (pass == 0) {
                    ids = new int[bitCount(pending)];
                    int n = 0;
                    for (int k = 0; k < 36; k++) {
                        if (isBitSet(pending, k)) {
                            ids[n++] = toResourceId(k);
                        }
                    }
                    decodeTable(ids);
                } else {
                    // The raw resource bytes are released once the sprites have taken them.
                    unloadAll(ids);
                }
            }
        }
    }

    static int getSlotSize(int slot) {
        GameCore sprite = getSlotSprite(slot, false);
        int width;
        int height;
        // Flag bit 4 marks a slot drawn rotated, so width and height swap.
        if ((slotFlags[slot] & 4) == 0) {
            width = sprite.getWidth2();
            height = sprite.getHeight2();
        } else {
            width = sprite.getHeight2();
            height = sprite.getWidth2();
        }
        // Width in the high 16 bits, height in the low 16 bits.
        return width << 16 | height;
    }

    static GameCore getSlotSprite(int slot, boolean create) {
        GameCore sprite = overlaySprites[slotSection[slot]];
        if (create && sprite == null) {
            sprite = new GameCore();
            overlaySprites[slotSection[slot]] = sprite;
        }
        return sprite;
    }

    static byte getSlotFlags(int slot) {
        return slotFlags[slot];
    }

    private static int toResourceId(int i) {
        int j = 0;
        int rest = i;
        // blockSizes splits the resource indexes into consecutive blocks. With sizes {20, 16},
        // index 25 lies in block 1, and the block number goes into bits 16-23 of the id.
        while (rest >= blockSizes[j]) {
            rest -= blockSizes[j++];
        }
        return 571146846 + (j << 16) + i;
    }

    private static void readMeta(DataInputStream dis) throws IOException {
        loadedCount = dis.readInt();
        for (int i = 0; i < 5; i++) {
            menuLabels2[i] = dis.readUTF();
            menuIds[i] = dis.readInt();
        }
        for (int i = 0; i < 5; i++) {
            soundPaths[i] = dis.readUTF();
            musicVolumes[i] = dis.readInt();
        }
    }

    private static void writeMeta(DataOutputStream dos) throws IOException {
        dos.writeInt(loadedCount);
        for (int i = 0; i < 5; i++) {
            dos.writeUTF(menuLabels2[i]);
            dos.writeInt(menuIds[i]);
        }
        for (int i = 0; i < 5; i++) {
            dos.writeUTF(soundPaths[i]);
            dos.writeInt(musicVolumes[i]);
        }
    }

    /**
     * Resets both score tables to five zero scores with a single-space label.
     */
    private static void resetMeta() {
        if (loadingText == null) {
            loadingText = loadString(570360337);
        }
        for (int i = 0; i < 5; i++) {
            menuIds[i] = 0;
            menuLabels2[i] = " ";
            musicVolumes[i] = 0;
            soundPaths[i] = " ";
        }
    }

    /**
     * Each table holds five scores in descending order, so a score enters only if it is greater
     * than the fifth one.
     */
    private static boolean isAboveThreshold(int frame, int boxId) {
        return boxId == 0 ? frame > menuIds[4] : frame > musicVolumes[4];
    }

    private static void insertEntry(int frame, String info, int boxId) {
        if (boxId == 0) {
            int r = findSlot(frame, boxId);
            // Entries below the insertion point move down one place and the fifth is dropped.
            for (int i = 4; i > r; i--) {
                menuIds[i] = menuIds[i - 1];
                menuLabels2[i] = menuLabels2[i - 1];
            }
            menuIds[r] = frame;
            menuLabels2[r] = info;
        } else {
            int r = findSlot(frame, boxId);
            for (int i = 4; i > r; i--) {
                musicVolumes[i] = musicVolumes[i - 1];
                soundPaths[i] = soundPaths[i - 1];
            }
            musicVolumes[r] = frame;
            soundPaths[r] = info;
        }
    }

    /**
     * Returns the index at which frm keeps the order descending; equal scores go after existing
     * ones. With {90, 70, 50, 30, 10} and 60, it returns 2.
     */
    private static int findSlot(int frm, int boxId) {
        if (boxId == 0) {
            for (int i = 4; i > 0; i--) {
                if (frm > menuIds[i]
                        && frm <= menuIds[i - 1]) {
                    return i;
                }
            }
            return 0;
        }
        for (int i = 4; i > 0; i--) {
            if (frm > musicVolumes[i]
                    && frm <= musicVolumes[i - 1]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Keeps bit 2 of w, moves bit 0 or 1 of w depending on r >> 2, then XORs the result with r.
     * For example w = 5, r = 4 gives 4 ^ 4 = 0... in full: (4 | 2 | 0) ^ 4 = 2.
     */
    public static int mixBits(int w, int r) {
        return r ^ (w & 4 | (w << (r >> 2) & 2) | (w >> (r >> 2) & 1));
    }
}
