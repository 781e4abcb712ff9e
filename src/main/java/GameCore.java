import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCore {
   private Image image;
   // Width in the low 12 bits, height in the next 12, flag bits above.
   private int offset;
   private int drawFlags;
   private static boolean[] flags = new boolean[3];
   private static boolean clearAllKeysFlag = false;
   private static GameCanvas canvas;
   public static DogDash app;
   private static int frameCounter = 0;
   public static Thread[] threads = new Thread[5];
   public static int activeThread;
   private static boolean musicEnabled = true;
   private static boolean firstRun = true;
   private static boolean paused2 = false;
   public static Display display;
   public static int screenHeight;
   public static int screenWidth;
   private static int centerY;
   private static int arrowX;
   private static boolean drawBackground;
   private static Image backBuffer = null;
   private static Graphics graphics = null;
   private static String lastError = null;
   private static long startTime;
   private static long lastTime;
   private static long elapsedTime;
   public static int frameIndex = 0;
   private static Thread loaderThread;
   private static Thread renderThread;
   private static String demoUrl;
   private static String demoUpgradePrompt;
   private static String demoPlayExpText;
   private static String demoTimeExpPrompt;
   private static int demoPlayLimit;
   private static int demoCounter;
   private static int demoTimeLimit;
   private static int demoTimeElapsed;
   private static int demoGameLimit;
   private static String choiceKey;
   private static String choiceText;
   private static boolean enabled = true;
   public static boolean active = true;
   private static int canvasVariance;
   private static String midletVersion;
   private static boolean visible = true;
   private static boolean demoPlayed = false;
   private static boolean releaseAllKeys = false;
   private static boolean soundOn;
   private static boolean gameOver;
   private static Player audioPlayer;
   private static int phase;
   private static boolean dialogVisible;
   private static GameCore[] subScreens;
   private static GameCore currentSprite;
   private static String currentText;
   private static int[] classIds;
   private static char[][] titleLines;
   private static char[][] cacheTable;
   private static char[][] glyphRowsC;
   private static char[][] glyphRowsD;
   private static GameCore headerPart;
   private static GameCore footerPart;
   private static int contentTop;
   private static int contentBottom;
   private static int contentLeft;
   private static int contentRight;
   private static int lineHeight;
   private static int lineCount;
   private static int gapSize;
   private static Font2 bodyFont;
   private static int lastIndexH;
   private static int lastIndexI;
   private static int lastIndexJ;
   private static int lastIndexK;
   private static int lastIndexL;
   private static int lastIndexM;
   private static boolean scrollable;
   private static String[] dialogRows;
   private static int drawX;
   private static int drawY;
   private static boolean inputLocked;
   private static boolean keySelect;
   private static boolean keyUp;
   private static boolean keyDown;
   private static boolean keyLeft;
   private static boolean keyRight;
   private static int optionCount;
   public static int[] tfValues;
   public static int[] hfValues;
   public static int[][] grid;
   public static int[][] costValues;
   private static int[][] counters;
   private static int[] difficultyScores;
   public static int maxPoints;
   public static int levelBaseY;
   private static int comboCount;
   private static int[] comboTimes;
   private static int[] comboValues;
   private static int doubleStep;
   private static int[][] difficultyTableA;
   private static int[][] difficultyTableB;
   private static int[][] difficultyTableC;
   public static char levelType;
   private static int lastLevel;
   private static int[] paletteA;
   private static int[] paletteB;
   private static int[] paletteC;
   private static int[] paletteD;
   private static int[] paletteE;
   private static int[] paletteF;
   private static int[] paletteG;
   private static int[] paletteH;
   private static int[] paletteI;
   private static int[] paletteJ;
   private static Random random;
   private static boolean[] lanesBlocked;
   private static int[] slotScores;
   private static int[] rowHeights;
   private static Stack history;
   private static int prevCounter;
   private static int bestScore;
   private static int lastScore;
   private static int leftKeyCode;
   private static int rightKeyCode;
   private static int backKeyCode;
   public static boolean canAfford;
   private static Command backCommand;
   private static Command minusCommand;
   private static char[] charBuffer;
   private static char[] textLabelB;
   private static char[] helpChars;
   private static char[] menuChars;
   private static char[] optionChars;
   private static char[] bannerChars;
   private static char[] okLabel;
   private static char[] quitChars;
   private static boolean redrawNeeded;
   private static GameCore okSprite;
   private static int leftIndex;
   private static int optionB;
   private static int rightMargin;
   private static int leftMargin;
   private static boolean walkmanKill;
   private static int softkeyLeftIndex;
   private static int softkeyRightIndex;
   private static boolean notifyEnabled;
   private static int[] customKeyTable;
   private static final char[] spaceChars;
   private static int barHeight;
   private static int[] bitMasks;
   private static int[] pairIndices;
   private static Board fontHolder;
   public static CursorController hero;
   public static int activeMusicId;
   public static Player2 dialogPanel;
   private static GameCore accessorySprite;
   private static int pendingCost;
   private static String statusText;
   private static int nextState;
   private static int[] highScores;
   private static boolean backRequested;
   private static boolean busyFlag;
   private static boolean[] checkedOptions;
   private static String highScoreName;
   private static int colorTop;
   private static int accentColor;
   public static GameCore instance;
   private static GameCore moodSprite;
   private static GameCore happyIcon;
   private static GameCore helpSprite;
   private static GameCore storeSprite;
   private static GameCore coinSprite;
   private static GameCore moneyIcon;
   private static GameCore gameOverSprite;
   private static GameCore costIcon;
   private static GameCore coinSprite2;
   public static GameCore cursorSprite;
   private static GameCore arrowSprite;
   private static GameCore bubbleSprite;
   private static GameCore bannerSprite;
   private static GameCore floorSprite;
   public static GameCore logoSprite;
   private static GameCore badgeSprite;
   private static GameCore rightArrow;
   public static GameCore[] sprites;
   private static GameCore dogSprite;
   private static GameCore[][] animationFrames;
   public static int cameraX;
   public static int cameraY;
   private static int baseX2;
   private static int cash;
   private static int bank;
   private static int lastScrollX;
   private static int bounceTimer;
   private static int bounceOffset;
   public static int costA;
   private static boolean animationsEnabled;
   public static Font2 largeFont;
   public static Font2 smallFont;
   public static int gameMode;
   private static int worldNum;
   private static int levelNum;
   private static int cursorRow;
   private static int cursorColumn;
   private static int goalLimit;
   private static int altTarget;
   private static int maxLives;
   private static int lives;
   private static int bgColor;
   private static int ammo;
   private static int shotCount;
   private static boolean exitRequested;
   private static GameCore labelIcon;
   private static String[] slotNames;
   private static boolean[] itemChecked;
   private static boolean cheatsEnabled;
   private static boolean reloadPending;
   private static boolean endOfDemo;
   private static int difficultyLevel;
   private static byte[] saveBuffer;
   public static int activeIndex;
   public static int frameDelay;
   private static boolean fastFlag;
   private static boolean hasMarker;
   private static int bonusMultiplier;
   private static int comboTimeout;
   private static int statusY;
   private static int gamesPlayed;
   private static int highScore;
   private static int panelOffset;
   private static SpriteAnimator menuCache;
   private static SpriteAnimator altMenuCache;
   private static int lastLength;
   private static boolean debugMode;
   private static boolean initializing;
   private static int bonusX;
   private static boolean paused;
   private static int currentFile;
   private static int fileOffset;
   private static int[] columnOffsets;
   private static int[] entryIds;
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
   private static Object[] layoutCache;
   private static String[] dialogTexts;
   private static boolean reopenFlag;
   private static boolean dialogAnswered;
   public static int state;
   private static Font2 defaultRenderer;
   private static boolean autoPauseEnabled;
   private static int coinsCollected;
   private static int dialogFallbackState;
   private static int dialogNextState;
   private static String msgText;
   private static String deferredUrl;
   private static int[] stateStack;
   private static int stackDepth;
   private static int deaths;
   private static int animX;
   private static int animY;
   private static int baseX;
   private static int amplitude;
   private static int animSpeed;
   private static int gemCount;
   private static int alignedX;
   private static GameCore headerScreen;
   private static GameCore activeChild;
   private static GameCore bannerMenu;
   private static GameCore[] childScreens;
   private static int effectTimer;
   private static int columnSelection;
   private static int effectIndex;
   private static int effectDuration;
   private static int childIndex;
   private static boolean confirmed;
   private static final Object[] emptyArgsA;
   private static final Object[] callArgs;
   private static boolean challengeMode;
   private static boolean hasFooter;
   private static Font2 rngMain;
   private static Font2 highlightFont;
   private static Font2 gameplayScene;
   private static GameCore contentView;
   private static GameCore currentChild;
   private static Object[] contentItems;
   private static int[] contentOffsets;
   private static int[] frameCounts;
   private static int hudX;
   private static int hudY;
   private static int progress;
   private static int blinkTick;
   private static char[] labelA;
   private static char[] footerChars;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int bound;
   private static int alignFlags;
   private static boolean actionPending;
   private static int[] alignResult;
   private static int cursor;
   private static boolean doubleStepFlag;
   private static char[][] textRows;
   private static int textX;
   private static int maxCursor;
   private static int scrollOffset3;
   private static int blinkTimer;
   private static boolean dirty;
   private static boolean autoSaveOn;
   private static int lastItem;
   private static int currentSaveSlot;
   private static int anchorMode;
   private static Font2 activeMenu;

   static {
      Font.getFont(0, 0, 8);
      new StringBuffer();
      new Hashtable();
      System.currentTimeMillis();
      soundOn = true;
      gameOver = true;
      audioPlayer = null;
      dialogVisible = false;
      subScreens = null;
      currentSprite = null;
      currentText = null;
      classIds = null;
      titleLines = null;
      cacheTable = null;
      glyphRowsC = null;
      glyphRowsD = null;
      headerPart = null;
      footerPart = null;
      contentTop = 0;
      gapSize = 0;
      lastIndexH = -1;
      lastIndexI = -1;
      lastIndexJ = -1;
      lastIndexK = -1;
      lastIndexL = -1;
      lastIndexM = -1;
      scrollable = false;
      dialogRows = null;
      drawX = 0;
      drawY = 0;
      // One score per difficulty level, indexed from 0.
      difficultyScores = new int[]{800, 1200, 1800};
      maxPoints = 5000;
      // Six rows of three values; the first column rises with each row, and the other two fall.
      difficultyTableA = new int[][]{{2500, 9000, 12000}, {5000, 7000, 10000}, {10000, 5000, 8000}, {20000, 3000, 6000}, {30000, 2000, 4000}, {45000, 1000, 3000}};
      difficultyTableB = new int[][]{{3500, 8000, 11000}, {6000, 6000, 9000}, {11000, 4000, 7000}, {21000, 2000, 5000}, {31000, 1000, 3000}, {46000, 500, 2000}};
      difficultyTableC = new int[][]{{4500, 7000, 10000}, {6000, 5000, 8000}, {12000, 3000, 6000}, {22000, 1000, 4000}, {32000, 500, 2000}, {47000, 250, 1000}};
      lastLevel = -1;
      paletteA = new int[]{11497523, 16638859, 12627668, 15170950};
      paletteB = new int[]{5421551, 4956995, 13488486, 12615746};
      paletteC = new int[]{10057405, 8175544, 13610969, 8542912};
      paletteD = new int[]{2462136, 15449279, 12035562, 13681911};
      paletteE = new int[]{7113691, 12951468, 7460301, 5601225};
      paletteF = new int[]{10909512, 8828048, 11904696, 11841670};
      paletteG = new int[]{14200946, 12752729, 15454624, 14251643};
      paletteH = new int[]{10727119, 8234929, 14802859, 15252704};
      paletteI = new int[]{12491431, 10976954, 10658033, 9736922};
      paletteJ = new int[]{12375032, 11903677, 12092375, 8871335};
      // This local array is not stored anywhere, so it has no effect after the block ends.
      int[] wheel = new int[]{0, 1, 2, 3, 3, 3, 2, 1, 0};
      // The seed comes from the clock, so the sequence differs on each run.
      random = new Random(System.currentTimeMillis());
      lanesBlocked = new boolean[5];
      slotScores = new int[5];
      rowHeights = new int[5];
      history = new Stack();
      redrawNeeded = false;
      rightMargin = 0;
      leftMargin = 0;
      walkmanKill = false;
      notifyEnabled = true;
      customKeyTable = null;
      // A one-character array holding a single space.
      spaceChars = new char[]{' '};
      barHeight = 0;
      // Entry i is 1 << i; the last is bit 31, which is Integer.MIN_VALUE.
      bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456, 536870912, 1073741824, Integer.MIN_VALUE};
      pairIndices = new int[]{4, 0};
      accessorySprite = null;
      colorTop = 15170950;
      accentColor = 11841670;
      bounceOffset = 0;
      costA = 0;
      animationsEnabled = true;
      gameMode = 0;
      worldNum = 1;
      levelNum = 1;
      cursorRow = 0;
      cursorColumn = 0;
      maxLives = 5;
      lives = 0;
      bgColor = 0;
      ammo = 0;
      shotCount = 0;
      exitRequested = false;
      cheatsEnabled = false;
      reloadPending = true;
      endOfDemo = true;
      difficultyLevel = 1;
      activeIndex = 1;
      frameDelay = 0;
      fastFlag = false;
      hasMarker = true;
      panelOffset = -1;
      copyBuffer = new byte[128];
      cacheMap = new Hashtable();
      menuIds = new int[5];
      musicVolumes = new int[5];
      menuLabels2 = new String[5];
      soundPaths = new String[5];
      loadedCount = 0;
      dialogTexts = new String[7];
      reopenFlag = true;
      dialogAnswered = false;
      // The state starts at 2, and a dialog falls back to state 1.
      state = 2;
      dialogFallbackState = 1;
      // The state stack holds at most 10 entries.
      stateStack = new int[10];
      stackDepth = 0;
      effectTimer = 0;
      columnSelection = 0;
      // A single-element array holding an int[1].
      emptyArgsA = new Object[]{new int[1]};
      callArgs = new Object[1];
      challengeMode = false;
      hasFooter = false;
      new Hashtable();
      new Vector(0, 1);
      alignResult = new int[2];
      doubleStepFlag = false;
      dirty = true;
      autoSaveOn = true;
      lastItem = 0;
      // -1 means no save slot has been chosen yet.
      currentSaveSlot = -1;
      anchorMode = 0;
   }

   public final int getWidth2() {
      // The mask 4095 keeps the low 12 bits, e.g. a packed value of 0x0200F0 gives a width of 240.
      return this.offset & 4095;
   }

   public final int getHeight2() {
      // The mask 16773120 is 0xFFF000, keeping bits 12-23 only, so the flag bits do not leak into
      // the height.
      return (this.offset & 16773120) >>> 12;
   }

   private void setSize(int width, int height) {
      // No masking is done: a width of 4096 or more would corrupt the height, and a height of 4096
      // or more would corrupt the flag bits.
      this.offset = width | height << 12;
   }

   private void setFlag(int bit) {
      // Bit 0 lands at bit 24, so bits 0-7 fill bits 24-31 of the packed size.
      this.offset = this.offset | 1 << bit + 24;
   }

   protected GameCore() {
   }

   protected GameCore(byte[] data) {
      this.loadImage(data, 0);
   }

   private GameCore(byte[] data, int unusedMode) {
      // 15 has bits 0-3 set, so loadImage runs for bits 3, 2, 1 and 0 in that order; the image is
      // decoded only on the first call.
      for(int bit = 7; bit >= 0; --bit) {
         if ((15 & 1 << bit) != 0) {
            this.loadImage(data, bit);
         }
      }

   }

   private GameCore(GameCore source, int width, int height) {
      // Width and height must each fit in 12 bits (0-4095); larger values spill into the
      // neighbouring field.
      this.setSize(width, height);
      // Flag bit 0 is stored at bit 24 of the packed size, above the two 12-bit dimension fields.
      this.setFlag(0);
      this.image = source.image;
      // Only bit 30 is set, so the region starts at source (0,0) until other bits are added to
      // drawFlags.
      this.drawFlags = 1073741824;
   }

   private void loadImage(byte[] data, int bit) {
      // The bytes are decoded once; later calls only add a flag bit and keep the first image and
      // size.
      if (this.image == null) {
         this.image = Image.createImage(data, 0, data.length);
         this.setSize(this.image.getWidth(), this.image.getHeight());
      }

      this.setFlag(bit);
   }

   public final void draw(Graphics g, int x, int y) {
      this.drawFrame(g, x, y, 20, 0);
   }

   public final void drawAt(Graphics g, int x, int y, int transform) {
      this.drawFrame(g, x, y, 20, transform);
   }

   public final void drawAnchored(Graphics g, int x, int y, int anchor) {
      this.drawFrame(g, x, y, anchor, 0);
   }

   public final void drawFrame(Graphics g, int x, int y, int anchor, int transform) {
      // Bit 30 marks a sub-region: source x in bits 0-14, source y above it.
      if ((this.drawFlags & 1073741824) == 0 && transform == 0) {
         g.drawImage(this.image, x, y, anchor);
      } else {
         // Bit 30 is masked off before the shift, so the source y is bits 15-29. A region built
         // from another image always takes this path even with no transform.
         g.drawRegion(this.image, this.drawFlags & 32767, (this.drawFlags & -1073741825) >>> 15, this.getWidth2(), this.getHeight2(), transform, x, y, anchor);
      }

   }

   private void drawRegionAt(Graphics g, int srcX, int width, int height, int x, int y) {
      g.drawRegion(this.image, srcX, 0, width, height, 0, x, y, 20);
   }

   // Picks the items whose bit is set in the mask; returns the items and their indices.
   private static Object[] splitByMask(Object[] items, int mask) {
      int length = items.length;
      int index = 0;
      // bitMasks has 32 entries, so a longer items array would overrun it without this limit.
      int limit = Math.min(length, 32);
      int count = 0;

      // The first pass only counts, so both result arrays can be sized exactly before the second
      // pass fills them.
      for(int i = 0; i < limit; ++i) {
         int bitMask;
         // Each mask entry is a single bit, so this tests whether bit i of mask is set.
         if (((bitMask = bitMasks[i]) & mask) == bitMask) {
            ++count;
         }
      }

      Object[] picked = new Object[count];
      int[] pickedIndices = new int[count];
      int next = 0;

      for(int i = 0; i < limit; ++i) {
         int bitMask;
         if (((bitMask = bitMasks[i]) & mask) == bitMask) {
            picked[next] = items[i];
            pickedIndices[next++] = i;
         }
      }

      return new Object[]{picked, pickedIndices};
   }

   private static boolean testBit(byte[] data, int bit) {
      // The bit field starts at byte 4; bit 10 is read from data[5] with mask 1 << 2.
      return (data[4 + bit / 8] & 1 << bit % 8) != 0;
   }

   private static int readShort(byte[] data) {
      int pos = 0;
      // Takes bytes 2 and 3 big-endian as an unsigned value, e.g. 0x01 and 0x2C give 300.
      return 0xFFFF & (short)(data[2] << 8 & 65280 | data[3] & 255);
   }

   public static GameCanvas createCanvas() {
      canvas = new GameCanvas();
      display = Display.getDisplay(app);
      // The property value is subtracted from the canvas height in onResize, so it must parse as
      // an int or startup throws.
      canvasVariance = Integer.parseInt(getAppPropertyOr("Glu-Canvas-Variance", "0"));
      // Screen sizes are set here so that code running after canvas creation sees valid
      // dimensions.
      onResize(canvas.getWidth(), canvas.getHeight());
      return canvas;
   }

   public static void loadSettings(boolean early) {
      if (early) {
         getAppPropertyOr("Glu-Orientation-Text", (String)null);
         String keyTrans;
         // An empty property is treated the same as a missing one.
         if ((keyTrans = getAppPropertyOr("Glu-Key-Trans", (String)null)) != null && !keyTrans.equals("")) {
            try {
               int start = 0;
               String keyList = keyTrans;
               Vector parts = new Vector();
               int space;

               // Splits on single spaces, so two spaces in a row give an empty token,
               // Integer.parseInt throws, and the table is left unset.
               for(start = 0; (space = keyList.indexOf(' ', start)) != -1; start = space + 1) {
                  parts.addElement(keyList.substring(start, space));
               }

               parts.addElement(keyList.substring(start));
               String[] tokens = new String[parts.size()];
               parts.copyInto(tokens);
               // Key codes come in pairs.
               if ((tokens.length & 1) == 0) {
                  int[] codes = new int[tokens.length];

                  for(int i = 0; i < codes.length; ++i) {
                     codes[i] = Integer.parseInt(tokens[i]);
                  }

                  // The table is assigned only after every token parses, so a bad token leaves the
                  // earlier value in place.
                  customKeyTable = codes;
               }
            } catch (Exception e) {
            }
         }

         // This is read in the early pass because the late pass depends on it to decide whether to
         // load the demo settings.
         flags[2] = readFlag(getAppPropertyOr("Glu-Demo-Enabled", (String)null));
      } else {
         midletVersion = getAppPropertyOr("MIDlet-Version", "1.0.0");
         releaseAllKeys = readFlag(getAppPropertyOr("Glu-Release-All-Keys", (String)null));
         selectTable(getAppPropertyOr("Glu-Locale", (String)null));
         // The defaults are used only when the property is missing; a value that is present but
         // not a number throws.
         leftKeyCode = Integer.parseInt(getAppPropertyOr("Glu-Left-Key-Code", String.valueOf(-202)));
         rightKeyCode = Integer.parseInt(getAppPropertyOr("Glu-Right-Key-Code", String.valueOf(-203)));
         backKeyCode = Integer.parseInt(getAppPropertyOr("Glu-Back-Key-Code", String.valueOf(255)));

         // A reversed softkey setting swaps the two priorities passed to the commands below.
         if (canAfford = readFlag(getAppPropertyOr("Glu-Softkey-Reverse", (String)null))) {
            softkeyLeftIndex = 2;
            softkeyRightIndex = 1;
         } else {
            softkeyLeftIndex = 1;
            softkeyRightIndex = 2;
         }

         okSprite = new GameCore(loadBytes(33554896));
         okLabel = "OK".toCharArray();
         backCommand = new Command("+", 1, softkeyLeftIndex);
         minusCommand = new Command("-", 1, softkeyRightIndex);
         readFlag(getAppPropertyOr("Glu-No-Gameplay-Sounds", "false"));
         rightMargin = Integer.parseInt(getAppPropertyOr("Glu-Right-Softkey-Offset", String.valueOf(0)));
         leftMargin = Integer.parseInt(getAppPropertyOr("Glu-Left-Softkey-Offset", String.valueOf(0)));
         walkmanKill = readFlag(getAppPropertyOr("Glu-Walkman-Button-Kill", "false"));
         gapSize = Integer.parseInt(getAppPropertyOr("Glu-Win-Screen-Height", String.valueOf(0)));
         clearAllKeysFlag = readFlag(getAppPropertyOr("Glu-Clear-All-Keys", "false"));
         if (flags[2]) {
            demoUrl = getAppPropertyOr("Glu-Demo-URL", (String)null);
            dialogTexts[3] = getAppPropertyOr("Glu-Demo-Menu", loadString(570360408));
            demoPlayLimit = Integer.parseInt(getAppPropertyOr("Glu-Demo-Play-Limit", "0"));
            demoTimeLimit = Integer.parseInt(getAppPropertyOr("Glu-Demo-Time-Limit", "0"));
            demoGameLimit = Integer.parseInt(getAppPropertyOr("Glu-Demo-Game-Limit", "0"));
            getAppPropertyOr("Glu-Demo-Info-Text", loadString(570360273));
            demoPlayExpText = getAppPropertyOr("Glu-Demo-Play-Exp", loadString(570360382));
            demoTimeExpPrompt = getAppPropertyOr("Glu-Demo-Time-Exp-Prompt", loadString(570360401));
            demoUpgradePrompt = getAppPropertyOr("Glu-Demo-Upgrade-Prompt", loadString(570360381));
            getAppPropertyOr("Glu-Demo-Upgrade-URL-Text", (String)null);
            getAppPropertyOr("Glu-Demo-Unavailable-Text", loadString(570360376));
            // With no limit configured, the demo still allows one game.
            if (demoPlayLimit == 0 && demoTimeLimit == 0 && demoGameLimit == 0) {
               demoGameLimit = 1;
            }
         }

         // This overwrites the default of true for active with the property value.
         active = readFlag(getAppPropertyOr("Glu-Ignore-Notify", (String)null));
         flags[0] = readFlag(getAppPropertyOr("Glu-Upsell-Enabled", (String)null));
         if (flags[0]) {
            choiceText = getAppPropertyOr("Glu-Upsell-URL", (String)null);
         }

         // Any Wap type other than "2" turns off both demo and upsell, even if they were enabled
         // above.
         if (!(choiceKey = getAppPropertyOr("Glu-Wap-Type", "0")).equals("2")) {
            flags[2] = false;
            flags[0] = false;
         }

         drawBackground = readFlag(getAppPropertyOr("Glu-Use-Double-Buffer", (String)null));
         cheatsEnabled = readFlag(getAppPropertyOr("Glu-Cheats-Enable", (String)null));
         debugMode = readFlag(getAppPropertyOr("Glu-Test-Localisation", (String)null));
         frameCounter = Integer.parseInt(getAppPropertyOr("Glu-Idle-Threshold", "0"));
      }
   }

   private static void saveSettings() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
         DataOutputStream out = new DataOutputStream(stream);
         // The boolean must come first, matching the order in which the slot is read back.
         out.writeBoolean(gameOver);
         writeMeta(out);
         // Pad the record to 512 bytes.
         int remaining = 512 - stream.size();

         while(remaining-- > 0) {
            stream.write(0);
         }

         stream.close();
         writeSlot(0, 1, stream.toByteArray());
      } catch (IOException e) {
      }
   }

   public static void onResize(int width, int fullHeight) {
      // The usable height excludes canvasVariance, so every layout value below is based on the
      // reduced height.
      int height = fullHeight - canvasVariance;
      // The back buffer is created again only when it grows, so a smaller resize keeps the larger
      // buffer.
      if (drawBackground && (backBuffer == null || height > screenHeight || width > screenWidth)) {
         // The old reference is dropped before the new image is allocated, so both buffers need
         // not be held at once.
         backBuffer = null;
         backBuffer = Image.createImage(width, height);
         graphics = backBuffer.getGraphics();
      }

      screenWidth = width;
      // Horizontal centre, e.g. a width of 176 gives 88; the unsigned shift halves a non-negative
      // width.
      arrowX = width >>> 1;
      screenHeight = height;
      // Vertical centre of the reduced height, e.g. 208 minus a variance of 0 gives 104.
      centerY = height >>> 1;
   }

}
