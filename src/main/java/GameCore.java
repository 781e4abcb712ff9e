import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameCore {
   private Image image;
   // Width in the low 12 bits, height in the next 12, flag bits above.
   private int packedSize;
   private int drawFlags;
   private static boolean[] flags = new boolean[3];
   private static boolean clearAllKeysFlag = false;
   private static GameCanvas canvas;
   public static DogDash app;
   private static int idleThreshold = 0;
   public static Thread[] threads = new Thread[5];
   public static int activeThread;
   private static boolean repaintPending = true;
   private static boolean screenHidden = true;
   private static boolean wasHidden = false;
   public static Display display;
   public static int screenHeight;
   public static int screenWidth;
   private static int centerY;
   private static int centerX;
   private static boolean useDoubleBuffer;
   private static Image backBuffer = null;
   private static Graphics backBufferGraphics = null;
   private static String exitUrl = null;
   private static long startTime;
   private static long lastTime;
   private static long elapsedTime;
   public static int frameIndex = 0;
   private static Thread loopThread;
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
   private static String upsellUrl;
   private static boolean enabled = true;
   public static boolean ignoreNotify = true;
   private static int canvasVariance;
   private static String midletVersion;
   private static boolean clearScreenPending = true;
   private static boolean demoPlayed = false;
   private static boolean releaseAllKeys = false;
   private static boolean soundOn;
   private static boolean gameOver;
   private static Player audioPlayer;
   private static int dialogKind;
   private static boolean dialogVisible;
   private static GameCore[] dialogSprites;
   private static GameCore currentSprite;
   private static String currentText;
   private static int[] dialogValues;
   private static char[][] textLines;
   private static char[][] secondTextLines;
   private static char[][] leftColumnLines;
   private static char[][] rightColumnLines;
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
   private static int scrollY;
   private static int scrollContentHeight;
   private static int thumbLength;
   private static int trackLength;
   private static int thumbOffset;
   private static int secondBlockTop;
   private static boolean scrollable;
   private static String[] dialogRows;
   private static int lineStart;
   private static int lineLength;
   private static boolean cancelPressed;
   private static boolean keySelect;
   private static boolean keyUp;
   private static boolean keyDown;
   private static boolean keyLeft;
   private static boolean keyRight;
   private static int optionCount;
   public static int[] tfValues;
   public static int[] hfValues;
   public static int[][] serviceTimes;
   public static int[][] costValues;
   private static int[][] counters;
   private static int[] speedPrices;
   public static int maxPoints;
   public static int serviceBonus;
   private static int serviceBonusBase;
   private static int[] topColors;
   private static int[] accentColors;
   private static int doubleStep;
   private static int[][] difficultyTableA;
   private static int[][] difficultyTableB;
   private static int[][] difficultyTableC;
   public static char levelType;
   private static int introducedBreed;
   private static int[] world1TopColors;
   private static int[] world2TopColors;
   private static int[] world3TopColors;
   private static int[] world4TopColors;
   private static int[] world5TopColors;
   private static int[] world1AccentColors;
   private static int[] world2AccentColors;
   private static int[] world3AccentColors;
   private static int[] world4AccentColors;
   private static int[] world5AccentColors;
   private static Random random;
   private static boolean[] timerRunning;
   private static int[] timerRemaining;
   private static int[] timerReload;
   private static Stack clipStack;
   private static int pressedKeys;
   private static int heldKeys;
   private static int pendingPresses;
   private static int leftKeyCode;
   private static int rightKeyCode;
   private static int backKeyCode;
   public static boolean softkeysReversed;
   private static Command plusCommand;
   private static Command minusCommand;
   private static char[] leftSoftkeyLabel;
   private static char[] rightSoftkeyLabel;
   private static char[] helpChars;
   private static char[] backLabel;
   private static char[] optionChars;
   private static char[] pauseLabel;
   private static char[] okLabel;
   private static char[] quitChars;
   private static boolean redrawNeeded;
   private static GameCore softkeySprite;
   private static int leftSoftkeyFrame;
   private static int rightSoftkeyFrame;
   private static int rightMargin;
   private static int leftMargin;
   private static boolean walkmanKill;
   private static int softkeyLeftIndex;
   private static int softkeyRightIndex;
   private static boolean keyTransEnabled;
   private static int[] customKeyTable;
   private static final char[] spaceChars;
   private static int barHeight;
   private static int[] bitMasks;
   private static int[] pairIndices;
   private static Board board;
   public static CursorController staff;
   public static int staffChoice;
   public static Player2 helper;
   private static GameCore jukeboxReadySprite;
   private static int pendingScore;
   private static String entryLabel;
   private static int nextState;
   private static int[] savedScreenSize;
   private static boolean leavingPlay;
   private static boolean pausePending;
   private static boolean[] keyWaitFlags;
   private static String introMessage;
   private static int colorTop;
   private static int accentColor;
   public static GameCore hudPanel;
   private static GameCore endlessHudPanel;
   private static GameCore goalIcon;
   private static GameCore expertGoalIcon;
   private static GameCore storeSprite;
   private static GameCore coinSprite;
   private static GameCore levelIcon;
   private static GameCore cashIcon;
   private static GameCore bankIcon;
   private static GameCore backKeyIcon;
   public static GameCore okKeyIcon;
   private static GameCore hudCorner;
   private static GameCore pauseKeyIcon;
   private static GameCore shopKeyIcon;
   private static GameCore floorSprite;
   public static GameCore cornerSprite;
   private static GameCore livesPanel;
   private static GameCore lifeIcon;
   public static GameCore[] sprites;
   private static GameCore nextStageSprite;
   private static GameCore[][] stationStageSprites;
   public static int streakBonusTotal;
   public static int streakTotal;
   private static int levelEarnings;
   private static int cash;
   private static int bank;
   private static int levelStartCash;
   private static int levelStartBank;
   private static int lostCount;
   public static int servedCount;
   private static boolean hudDirty;
   public static Font2 largeFont;
   public static Font2 smallFont;
   public static int gameMode;
   private static int worldNum;
   private static int levelNum;
   private static int furthestWorld;
   private static int furthestLevel;
   private static int goalLimit;
   private static int expertGoal;
   private static int maxLives;
   private static int loadStep;
   private static int tutorialsSeen;
   private static int activeTutorial;
   private static int tutorialTimer;
   private static boolean slotLabelsShown;
   private static GameCore labelIcon;
   private static String[] slotNames;
   private static boolean[] expertPassed;
   private static boolean cheatsEnabled;
   private static boolean colorResetPending;
   private static boolean stopMusicPending;
   private static int previousWorld;
   private static byte[] saveBuffer;
   public static int activeIndex;
   public static int queueFocus;
   private static boolean digit8Pressed;
   private static boolean loadingLabelOn;
   private static int loadingLabelTimer;
   private static int slotLabelTimer;
   private static int statusY;
   private static int gamesPlayed;
   private static int highScore;
   private static int panelOffset;
   private static SpriteAnimator staffAnimator0;
   private static SpriteAnimator staffAnimator1;
   private static int lastLength;
   private static boolean showTextIds;
   private static boolean noCaching;
   private static int preloadIndex;
   private static boolean paused;
   private static int currentFile;
   private static int fileOffset;
   private static int[] entryOffsets;
   private static int[] entryIds;
   private static DataInputStream dataStream;
   private static byte[] lastBytes;
   private static byte[] copyBuffer;
   private static Hashtable cacheMap;
   private static String[] tableNames;
   private static String[] tableLabels;
   private static int[] tableFiles;
   private static int[] indexMap;
   private static int tableIndex;
   private static short[] blockSizes;
   private static GameCore[] resourceSprites;
   private static byte[] slotFlags;
   private static short[] slotResources;
   private static boolean[] sectionLoaded;
   private static short[] sectionFrameCounts;
   static byte[][] frameLayerCounts;
   static short[][][] layerSlots;
   static int[][][] layerCoords;
   private static short[] sequenceCounts;
   private static short[][] sequenceLengths;
   static short[][][] sequenceFrames;
   static int[][][] sequenceTimes;
   private static byte[] maskCounts;
   private static boolean[][] maskPrepared;
   private static byte[][][] sectionMasks;
   private static String loadingText;
   private static int[] careerScores;
   private static int[] endlessScores;
   private static String[] careerNames;
   private static String[] endlessNames;
   private static int loadedCount;
   private static Object[] currentMenu;
   private static String[] dialogTexts;
   private static boolean firstMenuEntry;
   private static boolean dialogAnswered;
   public static int state;
   private static Font2 defaultRenderer;
   private static boolean answeredYes;
   private static int dialogYesState;
   private static int dialogFallbackState;
   private static int dialogNextState;
   private static String msgText;
   private static String deferredUrl;
   private static int[] stateStack;
   private static int stackDepth;
   private static int softkeyHideTimer;
   private static int animX;
   private static int animY;
   private static int slideDistance;
   private static int amplitude;
   private static int introCounter;
   private static int headerX;
   private static int headerY;
   private static GameCore headerScreen;
   private static GameCore activeChild;
   private static GameCore bannerMenu;
   private static GameCore[] childScreens;
   private static int reachedWorld;
   private static int reachedLevel;
   private static int preloadSteps;
   private static int effectDuration;
   private static int childIndex;
   private static boolean menuMusicStarted;
   private static final Object[] updateArgs;
   private static final Object[] callArgs;
   private static boolean soundQuestionShown;
   private static boolean allLevelsOpen;
   private static Font2 textFont;
   private static Font2 rowFont;
   private static Font2 selectedFont;
   private static GameCore contentView;
   private static GameCore panelBanner;
   private static Object[] contentItems;
   private static int[] contentOffsets;
   private static int[] listScores;
   private static int splashTime;
   private static int panelMode;
   private static int progress;
   private static int blinkTick;
   private static char[] titleChars;
   private static char[] footerChars;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static int alignFlags;
   private static boolean panelActive;
   private static int[] alignResult;
   private static int cursor;
   private static boolean doubleStepFlag;
   private static char[][] textRows;
   private static int rowsShown;
   private static int panelTextHeight;
   private static int panelScrollY;
   private static int keyRepeatTimer;
   private static boolean dirty;
   private static boolean resetBoundsOnMode;
   private static int lastOpenItem;
   private static int currentSaveSlot;
   private static int splashCount;
   private static Font2 labelFont;

   static {
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      new StringBuffer();
      new Hashtable();
      System.currentTimeMillis();
      soundOn = true;
      gameOver = true;
      audioPlayer = null;
      dialogVisible = false;
      dialogSprites = null;
      currentSprite = null;
      currentText = null;
      dialogValues = null;
      textLines = null;
      secondTextLines = null;
      leftColumnLines = null;
      rightColumnLines = null;
      headerPart = null;
      footerPart = null;
      contentTop = 0;
      gapSize = 0;
      scrollY = -1;
      scrollContentHeight = -1;
      thumbLength = -1;
      trackLength = -1;
      thumbOffset = -1;
      secondBlockTop = -1;
      scrollable = false;
      dialogRows = null;
      lineStart = 0;
      lineLength = 0;
      // One score per difficulty level, indexed from 0.
      speedPrices = new int[]{800, 1200, 1800};
      maxPoints = 5000;
      // Six rows of three values; the first column rises with each row, and the other two fall.
      difficultyTableA = new int[][]{{2500, 9000, 12000}, {5000, 7000, 10000}, {10000, 5000, 8000}, {20000, 3000, 6000}, {30000, 2000, 4000}, {45000, 1000, 3000}};
      difficultyTableB = new int[][]{{3500, 8000, 11000}, {6000, 6000, 9000}, {11000, 4000, 7000}, {21000, 2000, 5000}, {31000, 1000, 3000}, {46000, 500, 2000}};
      difficultyTableC = new int[][]{{4500, 7000, 10000}, {6000, 5000, 8000}, {12000, 3000, 6000}, {22000, 1000, 4000}, {32000, 500, 2000}, {47000, 250, 1000}};
      introducedBreed = -1;
      world1TopColors = new int[]{11497523, 16638859, 12627668, 15170950};
      world2TopColors = new int[]{5421551, 4956995, 13488486, 12615746};
      world3TopColors = new int[]{10057405, 8175544, 13610969, 8542912};
      world4TopColors = new int[]{2462136, 15449279, 12035562, 13681911};
      world5TopColors = new int[]{7113691, 12951468, 7460301, 5601225};
      world1AccentColors = new int[]{10909512, 8828048, 11904696, 11841670};
      world2AccentColors = new int[]{14200946, 12752729, 15454624, 14251643};
      world3AccentColors = new int[]{10727119, 8234929, 14802859, 15252704};
      world4AccentColors = new int[]{12491431, 10976954, 10658033, 9736922};
      world5AccentColors = new int[]{12375032, 11903677, 12092375, 8871335};
      // This local array is not stored anywhere, so it has no effect after the block ends.
      int[] wheel = new int[]{0, 1, 2, 3, 3, 3, 2, 1, 0};
      // The seed comes from the clock, so the sequence differs on each run.
      random = new Random(System.currentTimeMillis());
      timerRunning = new boolean[5];
      timerRemaining = new int[5];
      timerReload = new int[5];
      clipStack = new Stack();
      redrawNeeded = false;
      rightMargin = 0;
      leftMargin = 0;
      walkmanKill = false;
      keyTransEnabled = true;
      customKeyTable = null;
      // A one-character array holding a single space.
      spaceChars = new char[]{' '};
      barHeight = 0;
      // Entry i is 1 << i; the last is bit 31, which is Integer.MIN_VALUE.
      bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456, 536870912, 1073741824, Integer.MIN_VALUE};
      pairIndices = new int[]{4, 0};
      jukeboxReadySprite = null;
      colorTop = 15170950;
      accentColor = 11841670;
      lostCount = 0;
      servedCount = 0;
      hudDirty = true;
      gameMode = 0;
      worldNum = 1;
      levelNum = 1;
      furthestWorld = 0;
      furthestLevel = 0;
      maxLives = 5;
      loadStep = 0;
      tutorialsSeen = 0;
      activeTutorial = 0;
      tutorialTimer = 0;
      slotLabelsShown = false;
      cheatsEnabled = false;
      colorResetPending = true;
      stopMusicPending = true;
      previousWorld = 1;
      activeIndex = 1;
      queueFocus = 0;
      digit8Pressed = false;
      loadingLabelOn = true;
      panelOffset = -1;
      copyBuffer = new byte[128];
      cacheMap = new Hashtable();
      careerScores = new int[5];
      endlessScores = new int[5];
      careerNames = new String[5];
      endlessNames = new String[5];
      loadedCount = 0;
      dialogTexts = new String[7];
      firstMenuEntry = true;
      dialogAnswered = false;
      // The state starts at 2, and a dialog falls back to state 1.
      state = 2;
      dialogFallbackState = 1;
      // The state stack holds at most 10 entries.
      stateStack = new int[10];
      stackDepth = 0;
      reachedWorld = 0;
      reachedLevel = 0;
      // A single-element array holding an int[1].
      updateArgs = new Object[]{new int[1]};
      callArgs = new Object[1];
      soundQuestionShown = false;
      allLevelsOpen = false;
      new Hashtable();
      new Vector(0, 1);
      alignResult = new int[2];
      doubleStepFlag = false;
      dirty = true;
      resetBoundsOnMode = true;
      lastOpenItem = 0;
      // -1 means no save slot has been chosen yet.
      currentSaveSlot = -1;
      splashCount = 0;
   }

   public final int getWidth() {
      // The mask 4095 keeps the low 12 bits, e.g. a packed value of 0x0200F0 gives a width of 240.
      return this.packedSize & 4095;
   }

   public final int getHeight() {
      // The mask 16773120 is 0xFFF000, keeping bits 12-23 only, so the flag bits do not leak into
      // the height.
      return (this.packedSize & 16773120) >>> 12;
   }

   private void setSize(int width, int height) {
      // No masking is done: a width of 4096 or more would corrupt the height, and a height of 4096
      // or more would corrupt the flag bits.
      this.packedSize = width | height << 12;
   }

   private void setFlag(int bit) {
      // Bit 0 lands at bit 24, so bits 0-7 fill bits 24-31 of the packed size.
      this.packedSize = this.packedSize | 1 << bit + 24;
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
      this.drawFrame(g, x, y, Graphics.TOP | Graphics.LEFT, 0);
   }

   public final void drawAt(Graphics g, int x, int y, int transform) {
      this.drawFrame(g, x, y, Graphics.TOP | Graphics.LEFT, transform);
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
         g.drawRegion(this.image, this.drawFlags & 32767, (this.drawFlags & -1073741825) >>> 15, this.getWidth(), this.getHeight(), transform, x, y, anchor);
      }

   }

   private void drawRegionAt(Graphics g, int srcX, int width, int height, int x, int y) {
      g.drawRegion(this.image, srcX, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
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
         getAppPropertyOr("Glu-Orientation-Text", null);
         String keyTrans;
         // An empty property is treated the same as a missing one.
         if ((keyTrans = getAppPropertyOr("Glu-Key-Trans", null)) != null && !keyTrans.equals("")) {
            try {
               int start = 0;
               Vector parts = new Vector();
               int space;

               // Splits on single spaces, so two spaces in a row give an empty token,
               // Integer.parseInt throws, and the table is left unset.
               for(start = 0; (space = keyTrans.indexOf(' ', start)) != -1; start = space + 1) {
                  parts.addElement(keyTrans.substring(start, space));
               }

               parts.addElement(keyTrans.substring(start));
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
         flags[2] = parseBool(getAppPropertyOr("Glu-Demo-Enabled", (String)null));
      } else {
         midletVersion = getAppPropertyOr("MIDlet-Version", "1.0.0");
         showTextIds = parseBool(getAppPropertyOr("Glu-Test-Localisation", null));
         releaseAllKeys = parseBool(getAppPropertyOr("Glu-Release-All-Keys", null));
         selectTable(getAppPropertyOr("Glu-Locale", null));
         // The defaults are used only when the property is missing; a value that is present but
         // not a number throws.
         leftKeyCode = Integer.parseInt(getAppPropertyOr("Glu-Left-Key-Code", String.valueOf(-202)));
         rightKeyCode = Integer.parseInt(getAppPropertyOr("Glu-Right-Key-Code", String.valueOf(-203)));
         backKeyCode = Integer.parseInt(getAppPropertyOr("Glu-Back-Key-Code", String.valueOf(255)));

         // A reversed softkey setting swaps the two priorities passed to the commands below.
         if (softkeysReversed = parseBool(getAppPropertyOr("Glu-Softkey-Reverse", null))) {
            softkeyLeftIndex = 2;
            softkeyRightIndex = 1;
         } else {
            softkeyLeftIndex = 1;
            softkeyRightIndex = 2;
         }

         softkeySprite = new GameCore(loadBytes(33554896));
         okLabel = "OK".toCharArray();
         plusCommand = new Command("+", Command.SCREEN, softkeyLeftIndex);
         minusCommand = new Command("-", Command.SCREEN, softkeyRightIndex);
         parseBool(getAppPropertyOr("Glu-No-Gameplay-Sounds", "false"));
         rightMargin = Integer.parseInt(getAppPropertyOr("Glu-Right-Softkey-Offset", String.valueOf(0)));
         leftMargin = Integer.parseInt(getAppPropertyOr("Glu-Left-Softkey-Offset", String.valueOf(0)));
         walkmanKill = parseBool(getAppPropertyOr("Glu-Walkman-Button-Kill", "false"));
         gapSize = Integer.parseInt(getAppPropertyOr("Glu-Win-Screen-Height", String.valueOf(0)));
         clearAllKeysFlag = parseBool(getAppPropertyOr("Glu-Clear-All-Keys", "false"));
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

         // This overwrites the default of true for ignoreNotify with the property value.
         ignoreNotify = parseBool(getAppPropertyOr("Glu-Ignore-Notify", null));
         flags[0] = parseBool(getAppPropertyOr("Glu-Upsell-Enabled", null));
         if (flags[0]) {
            upsellUrl = getAppPropertyOr("Glu-Upsell-URL", null);
         }

         // Any Wap type other than "2" turns off both demo and upsell, even if they were enabled
         // above.
         if (!(choiceKey = getAppPropertyOr("Glu-Wap-Type", "0")).equals("2")) {
            flags[2] = false;
            flags[0] = false;
         }

         useDoubleBuffer = parseBool(getAppPropertyOr("Glu-Use-Double-Buffer", null));
         cheatsEnabled = parseBool(getAppPropertyOr("Glu-Cheats-Enable", null));
         idleThreshold = Integer.parseInt(getAppPropertyOr("Glu-Idle-Threshold", "0"));
      }
   }

   private static void saveSettings() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
         DataOutputStream out = new DataOutputStream(stream);
         // The boolean must come first, matching the order in which the slot is read back.
         out.writeBoolean(gameOver);
         writeScores(out);
         // Pad the record to 512 bytes.
         int remaining = 512 - stream.size();

         while(remaining-- > 0) {
            stream.write(0);
         }

         stream.close();
         writeRecord(0, 1, stream.toByteArray());
      } catch (IOException e) {
      }
   }

   public static void onResize(int width, int fullHeight) {
      // The usable height excludes canvasVariance, so every layout value below is based on the
      // reduced height.
      int height = fullHeight - canvasVariance;
      // The back buffer is created again only when it grows, so a smaller resize keeps the larger
      // buffer.
      if (useDoubleBuffer && (backBuffer == null || height > screenHeight || width > screenWidth)) {
         // The old reference is dropped before the new image is allocated, so both buffers need
         // not be held at once.
         backBuffer = null;
         backBuffer = Image.createImage(width, height);
         backBufferGraphics = backBuffer.getGraphics();
      }

      screenWidth = width;
      // Horizontal centre, e.g. a width of 176 gives 88; the unsigned shift halves a non-negative
      // width.
      centerX = width >>> 1;
      screenHeight = height;
      // Vertical centre of the reduced height, e.g. 208 minus a variance of 0 gives 104.
      centerY = height >>> 1;
   }
	private static boolean keysPending = false;
	private static int modeChoice;
	private static int pageCount;
	private static int lastPageItems;
	private static int scoreBase;
	private static int scoreTotal;

	/**
	 * Runs frames until another thread takes over as loopThread. The thread that enters becomes
	 * renderThread; on exit renderThread is cleared so a later caller can claim it.
	 */
	public static void runGameLoop() {
		Thread thread = Thread.currentThread();
		// only one thread runs the loop at a time
		synchronized(canvas) {
			// A second caller waits here while a loop is active. If it is not the current
			// loopThread it gives up at once instead of running a competing loop.
			while(renderThread != null) {
				if(loopThread != thread) {
					return;
				}
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ignored) {
				}
			}

			renderThread = thread;
		}

		do {
			// After a pause, stale key state is dropped so keys pressed while paused don't fire on
			// resume.
			if(wasHidden) {
				clearKeys();
				heldKeys = 0;
			}

			wasHidden = false;
			long now;
			long frameTime;
			// spin until at least 10 ms have passed since the last frame
			while((frameTime = (now = System.currentTimeMillis()) - startTime) < 10L) {
			}

			startTime = now;
			// A frame gap longer than idleThreshold ms is treated like a suspend. hide/show
			// notifications are replayed so the canvas resets whatever it ties to visibility. A
			// idleThreshold of zero or less turns this check off.
			if(idleThreshold > 0 && frameTime > idleThreshold) {
				canvas.hideNotify();
				canvas.showNotify();
			}

			// Gaps over one second (for example after a suspend) reuse the previous frame time, so
			// timers and animations don't jump forward by the whole gap.
			if(frameTime > 1000L) {
				frameTime = lastTime;
			}

			lastTime = frameTime;
			// On the first run nothing is updated or painted; the loop only idles at 50 ms steps
			// until screenHidden is cleared elsewhere.
			if(screenHidden) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ignored) {
				}
			} else {
				// All state updates for a frame happen under the lock on app, so other code that
				// locks app sees whole frames only.
				synchronized(app) {
					// pressedKeys keeps the count from the frame before and pendingPresses restarts
					// at zero. Code below tests pressedKeys != 0 as "something happened last
					// frame".
					pressedKeys = pendingPresses;
					pendingPresses = 0;
					if(redrawNeeded) {
						clearKeys();
					}

					int delta = (int)frameTime;
					// List/scroll handling only runs while panelActive. blinkTick builds up
					// frame time for cursor blinking.
					if(panelActive) {
						blinkTick += delta;
						boolean upPressed = hasPressed(262400);
						boolean downPressed = hasPressed(4224);
						boolean firePressed = hasPressed(16809984);
						boolean upHeld = hasHeld(262400);
						boolean downHeld = hasHeld(4224);
						if(state == 36 && cheatsEnabled && hasHeld(512)) {
							showMessage(loadString(570360349) + "$Name: DOGDASH_20090721-2338_J $\n\n", null);
						}

						// auto-repeat while a direction key is held
						if(upHeld || downHeld) {
							if(!upPressed && !downPressed) {
								if((keyRepeatTimer -= delta) <= 0) {
									if(upHeld) {
										upPressed = true;
									} else if(downHeld) {
										downPressed = true;
									}

									keyRepeatTimer = 150;
								}
							} else {
								keyRepeatTimer = 500;
							}
						}

						int visibleRows = clipHeight;
						switch(panelMode) {
						case 1:
						case 7:
							if(upPressed) {
								scrollToItem(cursor - 1);
								// In the paged grid (panelMode 7) with doubleStepFlag, every sixth
								// slot is skipped. Moving onto an index that is a multiple of 6
								// steps once more, so that slot is never the resting cursor.
								if(panelMode == 7 && doubleStepFlag && cursor % 6 == 0) {
									scrollToItem(cursor - 1);
								}
								break;
							}

							if(downPressed) {
								scrollToItem(cursor + 1);
								if(panelMode == 7 && doubleStepFlag && cursor % 6 == 0) {
									scrollToItem(cursor + 1);
								}
							}
							break;
						case 2:
						case 5:
							// Scroll only when the content (panelTextHeight rows) is taller than
							// the visible rows. The lower bound stops at panelTextHeight -
							// (clipHeight - 4) so the last row stays in view.
							if(panelTextHeight > visibleRows) {
								int step = rowFont.getHeight();
								if(upPressed) {
									panelScrollY = Math.max(0, panelScrollY - step);
									break;
								}

								if(downPressed) {
									panelScrollY = Math.min(panelTextHeight - (clipHeight - 4), panelScrollY + step);
								}
							}
							break;
						case 4:
							// The first frame in panelMode 4 locks lane 0 with splashTime. Later
							// frames wait for timer 0 to run out or for fire, then move to
							// panelMode 6.
							if(!timerRunning[0]) {
								startTimer(0, splashTime);
								break;
							}

							if(!advanceTimer(0, delta) && !firePressed) {
								break;
							}

							panelMode = 6;
							break;
						default:
							break;
						}
					}

					// Saved before the state switch so state 14 can react to the panelMode that was
					// in effect at the start of this frame.
					int prevHudY = panelMode;
					boolean backPressed = hasPressed(8388608);
					boolean selectPressed = hasPressed(16809984);
					boolean cheatPressed = hasPressed(512);
					int newState = 0;
					animX = headerX;
					animY = headerY;
					if(cheatsEnabled && cheatPressed && state == 18) {
						allLevelsOpen = true;
					}

					// States 100 and above are in-game states; lower numbers are menu/front-end
					// states handled in the else branch.
					if(state >= 100) {
						// While barHeight is positive, softkeyHideTimer builds up frame time. Every
						// 500 ms it drops by 500 and barHeight is set to -20.
						if(barHeight > 0 && (softkeyHideTimer += delta) > 500) {
							softkeyHideTimer -= 500;
							barHeight = -20;
						}

						int next = 0;
						int currentState = state;
						int gameState;
						gameUpdate: {
							// While pausePending is set, the current game state is wrapped as a
							// screen and the game goes to the pause menu (39).
							if(pausePending) {
								pushState(currentState);
								gameState = 39;
							} else {
								if(keyWaitFlags[1]) {
									panelActive = false;
									keyWaitFlags[1] = false;
								}

								// Option 0 holds the game on nextState until the player acts. In
								// state 103 only the keys 16777216 or 32768 count; elsewhere any
								// activity last frame does. Until then gameState stays 0, which
								// means no change.
								if(keyWaitFlags[0]) {
									boolean proceed = pressedKeys != 0;
									if(state == 103) {
										proceed = hasPressed(16777216) || hasPressed(32768);
									}

									if(proceed) {
										if((next = nextState) == 38 || next == 18) {
											leavingPlay = true;
										}

										introMessage = null;
										keyWaitFlags[0] = false;
										keyWaitFlags[1] = true;
									}

									gameState = next;
								} else {
									if(cheatsEnabled) {
										if(hasPressed(1024)) {
											levelEarnings += 1000;
											cash += 1000;
											bank += 1000;
											hudDirty = true;
										}

										if(gameMode == 0 && hasPressed(512)) {
											if(dialogVisible) {
												activeTutorial = 0;
											}

											gameState = 108;
											break gameUpdate;
										}
									}

									switch(currentState) {
									case 100:
										next = 101;
										break;
									case 101: {
										try {
											Thread.sleep(50L);
										} catch (InterruptedException ignored) {
										}

										if(threads[4] == null) {
											next = 103;
											loadingLabelOn = true;
											loadingLabelTimer = 0;
											break;
										}

										// Loading progress in percent, with loadStep counting loaded
										// steps out of 14. State 102 below uses 4 steps.
										progress = 100 * loadStep / 14;
										System.out.print("" + 100);
										// loadingLabelOn turns on every 500 ms of loading, for
										// example for a blinking indicator.
										if((loadingLabelTimer += delta) >= 500) {
											loadingLabelOn = true;
											loadingLabelTimer = 0;
										}
										break;
									}
									case 102: {
										try {
											Thread.sleep(50L);
										} catch (InterruptedException ignored) {
										}

										if(threads[4] == null) {
											next = 103;
											break;
										}

										progress = 100 * loadStep / 4;
										if((loadingLabelTimer += delta) >= 500) {
											loadingLabelOn = true;
											loadingLabelTimer = 0;
										}
										break;
									}
									case 104: {
										boolean menuPressed = hasPressed(2097152);
										boolean shopPressed = hasPressed(4194304);
										// Phases 5 and 7 of the in-game dialog must not be broken
										// into by the menu key.
										if(dialogVisible && dialogKind == 5 || dialogVisible && dialogKind == 7) {
											menuPressed = false;
										}

										if(!menuPressed && !pausePending) {
											if(shopPressed && gameMode == 1) {
												next = 110;
											} else {
												if(tickTutorial(delta)) {
													break;
												}

												if(!dialogVisible) {
													handleKeys(delta);
												}
											}
										} else {
											pushState(104);
											next = 39;
											stopSound();
										}

										// Mode 1 ends once lostCount reaches maxLives; the bank
										// is kept as the pending score.
										if(gameMode == 1 && lostCount >= maxLives) {
											pendingScore = bank;
											next = 105;
											break;
										}

										// Mode 0 ends when the base is destroyed and the board is
										// clear. Reaching goalLimit leads to state 108, otherwise
										// to 106.
										if(gameMode == 0 && Board.timeUp && Board.allClear()) {
											if(levelEarnings >= goalLimit) {
												next = 108;
												break;
											}

											next = 106;
										}
										break;
									}
									case 105:
									case 106:
										if(pausePending) {
											pushState(currentState);
											next = 39;
											stopSound();
											break;
										}

										if(handleInput() == 0) {
											if(gameMode == 0) {
												if(levelEarnings < goalLimit) {
													levelEarnings = levelStartCash;
													bank = levelStartBank;
													nextState = 102;
												} else {
													if(levelEarnings >= expertGoal) {
														// Level flags are kept in a 5x5 table, indexed
														// (world-1)*5 + (level-1). For example world 2,
														// level 3 gives index 7.
														expertPassed[(worldNum - 1) * 5 + levelNum - 1] = true;
													}

													int finishedWorld = worldNum;
													int finishedLevel = levelNum;
													// Levels go 1..5 within each world. Going past world
													// 5 clamps to 5-5 and sends the player to the final
													// state 117.
													if(++levelNum > 5) {
														worldNum++;
														levelNum = 1;
													}

													if(worldNum > 5) {
														worldNum = 5;
														levelNum = 5;
														saveState();
														nextState = 117;
													} else {
														// A score is recorded only for a passed level that
														// qualifies for the table. The label is the finished
														// world-level, taken before the counters move on.
														if(levelEarnings >= goalLimit && isAboveThreshold(bank, gameMode)) {
															entryLabel = loadString(570360343) + " " + finishedWorld + "-" + finishedLevel;
															insertEntry(bank, entryLabel, gameMode);
															saveSettings();
														}

														saveState();
														nextState = 102;
													}
												}
											}

											// Ending on the score or menu screens (38 or 18) also
											// sets leavingPlay, the same as the proceed path
											// above.
											if((next = nextState) != 38 && next != 18) {
												break;
											}

											leavingPlay = true;
										}
										break;
									case 107:
										if(pausePending) {
											pushState(currentState);
											next = 39;
											stopSound();
											break;
										}

										if(handleInput() == 0) {
											if(levelNum == 1) {
												next = 104;
												break;
											}

											next = 110;
										}
										break;
									case 108:
										if(pausePending) {
											pushState(currentState);
											next = 39;
											stopSound();
											break;
										}

										if(handleInput() == 0) {
											next = 106;
										}
										break;
									case 109: {
										boolean menuPressed = hasPressed(2097152);
										boolean buyPressed = hasPressed(4194304) || hasPressed(16777216);
										if(pausePending) {
											pushState(109);
											next = 39;
											stopSound();
											break;
										}

										if(!tickTutorial(delta)) {
											showTutorial(4096);
											if(worldNum == 2) {
												showTutorial(512);
											} else if(worldNum == 3) {
												showTutorial(2048);
											} else if(worldNum == 4) {
												showTutorial(1024);
											}

											if(menuPressed) {
												next = 110;
												break;
											}

											if(buyPressed) {
												// A station kind of -1 marks a slot that cannot be
												// built on. An existing unit can only be upgraded
												// below its max stage; an empty slot 1..9 can be
												// built. Both need cash >= the slot cost.
												if(Board.stationKinds[activeIndex] != -1) {
													if(Board.stations[activeIndex] != null && Board.stations[activeIndex].kind != -1) {
														if(Board.stations[activeIndex].getStage() < Board.stations[activeIndex].getMaxStage() && cash >= getUpgradeCost(activeIndex)) {
															if(getNextStageSprite(activeIndex) != null) {
																nextStageSprite = getNextStageSprite(activeIndex);
															}

															next = 114;
														}
														break;
													}

													if(activeIndex >= 1 && activeIndex <= 9 && cash >= getUpgradeCost(activeIndex)) {
														if(getNextStageSprite(activeIndex) != null) {
															nextStageSprite = getNextStageSprite(activeIndex);
														}

														next = 114;
													}
												}
												break;
											}

											// Number keys jump straight to a grid slot 1..9.
											if(hasPressed(524288)) {
												activeIndex = 1;
											} else if(hasPressed(262144)) {
												activeIndex = 2;
											} else if(hasPressed(131072)) {
												activeIndex = 3;
											} else if(hasPressed(65536)) {
												activeIndex = 4;
											} else if(hasPressed(32768)) {
												activeIndex = 5;
											} else if(hasPressed(16384)) {
												activeIndex = 6;
											} else if(hasPressed(8192)) {
												activeIndex = 7;
											} else if(hasPressed(4096)) {
												activeIndex = 8;
											} else if(hasPressed(2048)) {
												activeIndex = 9;
											}

											// no moving off the edge of the 3x3 grid
											if((activeIndex == 1 || activeIndex == 4 || activeIndex == 7) && hasPressed(64) || (activeIndex == 1 || activeIndex == 2 || activeIndex == 3) && hasPressed(256) || (activeIndex == 3 || activeIndex == 6 || activeIndex == 9) && hasPressed(32) || (activeIndex == 7 || activeIndex == 8 || activeIndex == 9) && hasPressed(128)) {
												break;
											}

											// Left and right step by 1, up and down by 3 in the
											// row-major 3x3 grid. The result is then clamped; an
											// index below 1 becomes 0.
											if(hasPressed(64)) {
												--activeIndex;
											} else if(hasPressed(32)) {
												++activeIndex;
											} else if(hasPressed(256)) {
												activeIndex -= 3;
											} else if(hasPressed(128)) {
												activeIndex += 3;
											}

											if(activeIndex > 9) {
												activeIndex = 9;
											}

											if(activeIndex < 1) {
												activeIndex = 0;
											}
										}
										break;
									}
									case 110:
										if(pausePending) {
											pushState(110);
											next = 39;
											stopSound();
											break;
										}

										switch(handleInput()) {
										case 0:
										case 570360330:
											next = 104;
											if(gameMode == 0) {
												levelEarnings = 0;
											}
											break;
										case 570360292:
											next = 109;
											break;
										case 570360304:
											next = 112;
											break;
										case 570360318:
											next = 111;
											break;
										default:
											break;
										}
										break;
									case 111:
										if(pausePending) {
											pushState(111);
											next = 39;
											stopSound();
											break;
										}

										switch(handleInput()) {
										case 0:
										case 570360356:
											next = 110;
											break;
										case 570360271:
											showColorDialog(loadString(570360336), accentColors);
											next = 113;
											break;
										case 570360308:
											showColorDialog(loadString(570360336), topColors);
											next = 113;
											break;
										default:
											break;
										}
										break;
									case 112:
										if(pausePending) {
											pushState(112);
											next = 39;
											stopSound();
											break;
										}

										switch(handleInput()) {
										case 0:
										case 570360356:
											next = 110;
											break;
										case 570360310:
											next = 116;
											break;
										case 570360350:
											next = 115;
											break;
										default:
											break;
										}
										break;
									case 113: {
										if(pausePending) {
											pushState(113);
											next = 39;
											stopSound();
											break;
										}

										int choice;
										if((choice = handleInput()) == 0) {
											next = 111;
											break;
										}

										// A choice is taken as the accent colour if it matches
										// accentColors, otherwise as colorTop if it matches
										// topColors. Any other value leaves the state as it is.
										if(choice != accentColors[0] && choice != accentColors[1] && choice != accentColors[2] && choice != accentColors[3]) {
											if(choice != topColors[0] && choice != topColors[1] && choice != topColors[2] && choice != topColors[3]) {
												break;
											}

											colorTop = choice;
											next = 111;
											break;
										}

										accentColor = choice;
										next = 111;
										break;
									}
									case 114: {
										if(pausePending) {
											pushState(114);
											next = 39;
											stopSound();
											break;
										}

										int choice;
										if((choice = handleInput()) == 0) {
											next = 109;
											break;
										}

										if(choice == 1) {
											// Cost is taken before the board changes. Cash was
											// checked against the same getUpgradeCost value in state
											// 109.
											cash -= getUpgradeCost(activeIndex);
											if(Board.stations[activeIndex] != null && Board.stations[activeIndex].kind != -1) {
												Board.stations[activeIndex].upgradeTo(Board.stations[activeIndex].getStage() + 1);
											} else {
												Board.stations[activeIndex].spawn(Board.stationKinds[activeIndex], activeIndex, 0);
											}

											loadSprite(activeIndex);
											Board.computePositions();
											next = 109;
										}
										break;
									}
									case 115:
									case 116: {
										if(pausePending) {
											pushState(currentState);
											next = 39;
											stopSound();
											break;
										}

										int choice;
										if((choice = handleInput()) == 0) {
											next = 112;
											break;
										}

										if(choice == 1) {
											// Which track the screen belongs to decides whether
											// the Player2 level or the CursorController bonus is
											// upgraded. Each goes up to three steps priced by
											// speedPrices[0..2]. If cash is short, the screen
											// stays as it is.
											if(currentState == 116 && staffChoice != 1 || currentState == 115 && staffChoice != 0) {
												if(Player2.getLevel() <= 2 && speedPrices[Player2.getLevel()] <= cash) {
													cash -= speedPrices[Player2.getLevel()];
													Player2.increaseLevel();
													next = 112;
													break;
												}

												next = currentState;
												break;
											}

											if(CursorController.getLevel() <= 2 && speedPrices[CursorController.getLevel()] <= cash) {
												cash -= speedPrices[CursorController.getLevel()];
												CursorController.increaseLevel();
												next = 112;
												break;
											}

											next = currentState;
										}
										break;
									}
									case 117:
										if(pausePending) {
											pushState(currentState);
											next = 39;
											stopSound();
											break;
										}

										if(handleInput() == 0) {
											if(isAboveThreshold(pendingScore = bank, gameMode)) {
												if(staffChoice == 0) {
													entryLabel = loadString(570360350);
												} else {
													entryLabel = loadString(570360310);
												}

												next = 38;
												break;
											}

											next = 18;
											menuMusicStarted = false;
										}
										break;
									default:
										break;
									}

									// Entering play sets the top step by mode: 8 for mode 0, 24
									// for mode 1.
									if(next == 104) {
										if(gameMode == 0) {
											setSoftkeys(8);
										} else {
											setSoftkeys(24);
										}
									}

									gameState = next;
								}
							}
						}

						newState = gameState;
						// demo build limits
						if(flags[2]) {
							if(state == 104) {
								demoTimeElapsed += delta;
							}

							if(demoTimeLimit > 0 && demoTimeElapsed > demoTimeLimit) {
								msgText = demoTimeExpPrompt;
								newState = 43;
							}

							if(demoGameLimit > 0 && gamesPlayed > demoGameLimit) {
								pendingScore = bank;
								if(gameMode == 0) {
									entryLabel = new StringBuffer().append("").append(loadString(570360343)).append(" ").append(highScore).append("-").append(gamesPlayed).toString();
								} else if(staffChoice == 0) {
									entryLabel = loadString(570360350);
								} else {
									entryLabel = loadString(570360310);
								}

								saveSettings();
								msgText = demoTimeExpPrompt;
								newState = 43;
							}
						}
					} else {
						if(backPressed) {
							// Back within a pushed menu returns to the parent. From the main menu
							// (18) it opens the confirm dialog (40), whose yes answer goes to
							// dialogYesState, here 48.
							if(stackDepth > 0) {
								if(state == 23) {
									newState = 20;
								} else if(!dialogAnswered) {
									newState = 1;
								}
							} else if(state == 18) {
								dialogTexts[0] = loadString(570360176);
								dialogYesState = 48;
								newState = 40;
								pushCurrentState();
							} else if(state == 43) {
								newState = 18;
							}
						}

						boolean handled = false;
						if(state == 24) {
							int selected = cursor;
							if(cheatsEnabled && allLevelsOpen && selectPressed) {
								// Levels are stored six to a world: world = index/6 + 1, level =
								// index%6. For example index 13 gives world 3, level 1.
								worldNum = selected / 6 + 1;
								levelNum = selected % 6;
								newState = 37;
							} else if(selectPressed && selected <= (reachedWorld - 1) * 6 + reachedLevel) {
								worldNum = selected / 6 + 1;
								levelNum = selected % 6;
								newState = 37;
							}

							handled = true;
						} else if(state == 20) {
							int world = cursor + 1;
							if(selectPressed && world <= reachedWorld) {
								worldNum = world;
								levelNum = 1;
								newState = 23;
							}

							handled = true;
						} else if(state == 22) {
							int target = 0;
							if(hasPressed(8388608)) {
								if(gameMode == 1) {
									target = 23;
								} else {
									target = 1;
								}
							}

							int choice;
							if((choice = handleInput()) != -1) {
								if(choice == 0) {
									if(gameMode == 1) {
										target = 23;
									} else {
										target = 1;
									}
								} else if(choice != 570360350 && choice != 1) {
									staffChoice = 1;
									target = 37;
								} else {
									staffChoice = 0;
									target = 37;
								}
							}

							newState = target;
						} else if(state == 21) {
							int target = 0;
							if(hasPressed(8388608)) {
								target = 1;
							}

							int choice = handleInput();
							if(choice != -1) {
								target = 22;
							}

							newState = target;
						} else if(state == 23 && selectPressed) {
							int selected;
							if((selected = cursor) == 0) {
								difficultyIndex = 0;
							} else if(selected == 1) {
								difficultyIndex = 1;
							} else {
								difficultyIndex = 2;
							}

							newState = 22;
							handled = true;
						}

						if(selectPressed && !handled && currentMenu != null) {
							int selectedIndex = ((int[])currentMenu[1])[3];
							int selectedId = 0;
							if(((int[])currentMenu[0]).length > selectedIndex) {
								selectedId = ((int[])currentMenu[0])[selectedIndex];
							}

							switch(state) {
							case 18:
								slotLabelsShown = false;
								dialogAnswered = false;
								if(selectedId != 570360166 && selectedId != 570360340) {
									if(selectedId == 570360167) {
										newState = 30;
										break;
									}

									if(selectedId == 570360180) {
										newState = 33;
										break;
									}

									if(selectedId == 570360181) {
										newState = 35;
										break;
									}

									if(selectedId == 570360182) {
										newState = 36;
										break;
									}

									if(selectedId == 570360240) {
										newState = 44;
										break;
									}

									if(flags[2] && selectedId == -3) {
										dialogNextState = 1;
										newState = 42;
										break;
									}

									dialogTexts[0] = loadString(570360176);
									dialogYesState = 48;
									pushCurrentState();
									newState = 40;
									break;
								}

								newState = 19;
								break;
							case 19:
								if(selectedId == 570360190) {
									setGameMode(0);
									if(hasRecords(1)) {
										newState = 24;
										break;
									}

									if(hasRecords(1)) {
										newState = 22;
										break;
									}

									newState = 21;
									break;
								}

								if(selectedId == 570360191 && !flags[2]) {
									setGameMode(1);
									newState = 20;
								}
								break;
							case 20: {
								int world;
								if((world = cursor + 1) > reachedWorld) {
									worldNum = world;
									newState = 23;
								}
								break;
							}
							case 22:
								newState = 37;
								break;
							case 23:
								newState = 37;
								break;
							case 24: {
								int selected;
								worldNum = (selected = cursor) / 6 + 1;
								levelNum = selected % 6;
								newState = 37;
								break;
							}
							case 25: {
								int level = 1 + (selectedId - 570360205);
								worldNum = 0;
								levelNum = level;
								newState = 37;
								break;
							}
							case 30:
								if(selectedId == 570360187) {
									newState = 31;
									break;
								}

								if(selectedId == 570360188) {
									newState = 32;
								}
								break;
							case 31:
							case 32:
								if(stackDepth == 0) {
									newState = 18;
								}
								break;
							case 33:
								if(selectedId == 570360175) {
									dialogTexts[0] = loadString(570360177);
									dialogYesState = 34;
									newState = 40;
									break;
								}

								if(selectedId == 570360168) {
									boolean wasSoundOn = soundOn;
									boolean wasGameOver = gameOver;
									// Toggles soundOn. gameOver stays as it was; the & with true
									// changes nothing.
									soundOn = !wasSoundOn || false & wasSoundOn;
									gameOver = true & wasGameOver;
									if(wasSoundOn) {
										stopSound();
									} else {
										// stateStack entries keep the state number in the low 16
										// bits.
										int previous = stateStack[stackDepth - 1] & 0xffff;
										playSound(721551914, false);
										if(previous == 39) {
											stopMusicPending = true;
										}
									}
								}

								buildMenu(-5, selectedIndex);
								break;
							case 39:
								dialogAnswered = false;
								if(selectedId == 570360185) {
									dialogTexts[0] = loadString(570360178);
									Board.resetGame();
									dialogYesState = 100;
									newState = 40;
								} else if(selectedId == 570360181) {
									newState = 35;
								} else if(selectedId == 570360180) {
									newState = 33;
								} else if(selectedId == 570360171) {
									dialogTexts[0] = loadString(570360178);
									if(flags[2]) {
										msgText = demoPlayExpText;
										newState = 43;
									} else {
										dialogYesState = 18;
										newState = 40;
									}

									menuMusicStarted = false;
								} else {
									// Any other pause-menu choice pops one level back to the state
									// that was interrupted, then clears the stack.
									newState = stateStack[--stackDepth] & 0xffff;
									stackDepth = 0;
								}

								heldKeys = 0;
								break;
							default:
								break;
							}

							if(newState != 0) {
								pushCurrentState();
							}

							switch(state) {
							case 4:
								selectTable(tableNames[((int[])currentMenu[1])[3]]);
								newState = 5;
								if(flags[2]) {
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
									// A demo with no limits set is still held to one game.
									if(demoPlayLimit == 0 && demoTimeLimit == 0 && demoGameLimit == 0) {
										demoGameLimit = 1;
									}
								}
								break;
							case 40:
								if(selectedId == 570360346) {
									newState = dialogYesState;
								} else {
									newState = dialogFallbackState;
									dialogAnswered = false;
								}

								answeredYes = selectedId == 570360346;
								break;
							case 41:
								stopSound();
								// Writes the remaining demo plays minus one to record 2, once per
								// session. The in-memory counter is left unchanged.
								if(flags[2] && demoPlayLimit > 0 && !demoPlayed) {
									--demoCounter;
									byte[] record = new byte[]{(byte)demoCounter};
									++demoCounter;
									writeRecord(2, 1, record);
								}

								demoPlayed = true;
								newState = 100;
								break;
							case 42:
								newState = 48;
								break;
							case 43:
								dialogNextState = 48;
								newState = 42;
								if(msgText.equals(demoTimeExpPrompt)) {
									dialogAnswered = true;
								}
								break;
							default:
								break;
							}
						}

						switch(state) {
						case 2:
							state = 3;
							break;
						case 3: {
							loadIndex();
							loadSettings(false);
							onResize(canvas.getWidth(), canvas.getHeight());
							boolean loaded = false;
							// If reading the saved settings fails, the record is deleted and
							// defaults are used, so a corrupt save cannot stop start-up.
							if(hasRecords(0)) {
								try {
									byte[] data = readRecord(0, 1);
									DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
									gameOver = stream.readBoolean();
									readScores(stream);
									loaded = true;
								} catch (IOException ex) {
									deleteStore(0);
								}
							}

							if(!loaded) {
								gameOver = false;
								loadingText = loadString(570360337);
								resetScores();
							}

							if(flags[2]) {
								if(hasRecords(2)) {
									demoCounter = readRecord(2, 1)[0];
								} else {
									demoCounter = demoPlayLimit;
								}
							}

							setMode(0);
							textFont = defaultRenderer = new Font2(144117704977023499L);
							rowFont = defaultRenderer;
							selectedFont = defaultRenderer;
							if(tableIndex == -1) {
								newState = 4;
								break;
							}

							newState = 5;
							break;
						}
						case 5:
							loadAll(decodeInts(621609408));
							headerScreen = new GameCore(loadResource(33554957));
							removeCached(33554957);
							menuMusicStarted = false;
							okLabel = loadString(570360374).toCharArray();
							quitChars = loadString(570360348).toCharArray();
							backLabel = loadString(570360356).toCharArray();
							pauseLabel = loadString(570360405).toCharArray();
							helpChars = loadString(570360395).toCharArray();
							optionChars = loadString(570360392).toCharArray();
							textFont = defaultRenderer = new Font2(144117704977023499L);
							rowFont = defaultRenderer;
							selectedFont = defaultRenderer;
							newState = 6;
							break;
						case 7:
						case 8:
							soundOn = answeredYes;
							if(answeredYes) {
								gameOver = false;
							}

							soundQuestionShown = false;
							newState = 9;
							break;
						case 9: {
							introCounter += Math.min(delta, 200);
							if(selectPressed) {
								newState = 12;
								break;
							}

							if(introCounter > 1500) {
								newState = 10;
								break;
							}

							// A parabolic bounce every 500 ms. With bounce in -250..249,
							// bounce²/62500 runs from 1 down to 0, so animY goes from amplitude at
							// the edges to 0 at mid-cycle. Meanwhile animX slides in over 1500 ms.
							int bounce = introCounter % 500 - 250;
							animY = amplitude * (bounce * bounce) / 62500;
							animX = screenWidth - slideDistance + slideDistance * (1500 - introCounter) / 1500;
							activeChild = childScreens[0];
							break;
						}
						case 10:
							if(selectPressed) {
								newState = 12;
								break;
							}

							if(advanceTimer(1, delta)) {
								++introCounter;
							}

							if(introCounter < childScreens.length) {
								activeChild = childScreens[introCounter];
								break;
							}

							newState = 11;
							break;
						case 11:
							if(!selectPressed && !advanceTimer(1, delta)) {
								break;
							}

							newState = 12;
							break;
						case 12:
							if(threads[0] == null) {
								progress = 100;
								newState = 13;
								break;
							}

							// Loading percent; the +1 avoids dividing by zero when progressLimit is
							// 0.
							progress = (preloadSteps + preloadIndex) * 100 / (progressLimit + 1);
							break;
						case 13:
							if(!selectPressed && !advanceTimer(1, delta)) {
								introCounter += delta;
								break;
							}

							headerScreen = null;
							newState = 14;
							break;
						case 14:
							if(prevHudY == 6) {
								newState = 14;
							}
							break;
						case 17:
							newState = 18;
							break;
						case 37:
							stopSound();
							newState = 100;
							break;
						case 38:
							if(gameMode == 0) {
								entryLabel = loadString(570360343) + " " + 5 + "-" + 5;
							}

							insertEntry(pendingScore, entryLabel, gameMode);
							saveSettings();
							if(gameMode == 0) {
								newState = 31;
								break;
							}

							newState = 32;
							break;
						case 46:
							exitUrl = deferredUrl;
							newState = 48;
							break;
						default:
							break;
						}
					}

					if(newState != 0) {
						changeState(newState);
					}

					if(currentMenu != null) {
						((int[])updateArgs[0])[0] = delta;
						menuAction(0, 3, updateArgs, currentMenu);
					}

					if(clearAllKeysFlag) {
						clearKeys();
					}
				}

				// State 48 exits. If a URL is pending it is opened through the platform before the
				// MIDlet is destroyed, with a one-second wait so the request can start. If the
				// request fails, the MIDlet is destroyed at once.
				if(state == 48) {
					loopThread = null;
					if(exitUrl != null) {
						try {
							app.platformRequest(exitUrl);
							try {
								Thread.sleep(1000L);
							} catch (InterruptedException ignored) {
							}

							app.notifyDestroyed();
						} catch (Exception e) {
							app.notifyDestroyed();
						}
					} else {
						app.notifyDestroyed();
					}
				}
			}

			if(!screenHidden) {
				repaintPending = true;
				if(useDoubleBuffer && backBufferGraphics != null) {
					paintScreen(backBufferGraphics);
				}

				canvas.repaint();
			}

			redrawNeeded = false;
			long delay = 100L;
			// For frameIndex 0, the sleep is max(-frameTime, Config.minimumDelay). Since frameTime
			// is at least 10, this is effectively Config.minimumDelay.
			if(frameIndex == 0) {
				delay = Math.max(0L - frameTime, Config.minimumDelay);
			}

			elapsedTime += frameTime;
			if(delay > 0L) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException ignored) {
				}
			}
		} while(loopThread == renderThread);

		renderThread = null;
	}
  private static String noteText;
  private static String labelText;
  private static boolean optionOn = true;
  private static boolean optionSet;
  private static int dialogX;
  private static int dialogY;
  public static int[][] dataTable;
  private static Stack stack;
  private static Command command;

  /**
   * Paints one frame under the app lock. When useDoubleBuffer is set and g is not the back-buffer
   * graphics, only the back buffer is copied. Any exception is swallowed and only clears
   * redrawNeeded, so a failing frame is skipped rather than ending the paint thread.
   */
  public static void paintScreen(Graphics g) {
    try {
      synchronized (app) {
        if (!useDoubleBuffer || g == backBufferGraphics) {
          // repaintPending acts as a one-shot repaint request here: it is cleared at the end of
          // every painted frame, so a second paint with no new request draws nothing.
          if (!repaintPending) {
            redrawNeeded = false;
            return;
          }

          // clearScreenPending forces one full clear to black. States 9 to 13 set it again, so the
          // next frame after leaving them starts from a blank screen.
          if (clearScreenPending) {
            resetClip(g);
            fillScreen(g, 0);
            clearScreenPending = false;
          }

          // States below 100 are loading, splash and menu screens. States from 104 up are in-game
          // views. States 100 to 103 draw no body here and fall through to the shared overlays
          // below.
          if (state < 100) {
            switch (state) {
              case 2:
              case 3:
              case 5:
                resetClip(g);
                fillScreen(g, 0);
                g.setColor(0xFFFFFF);
                g.drawString("...", centerX, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                break;

              case 17:
                resetClip(g);
                fillScreen(g, bgBlueMid);
                g.setColor(0xFFFFFF);
                g.drawString(loadString(570360173), centerX, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                break;

              // State 21 draws its banner and then falls through on purpose, so that it also gets
              // the dialog that state 22 draws alone.
              case 21:
                fillScreen(g, bgBlueMid);
                if (bannerMenu != null) {
                  bannerMenu.drawAnchored(g, centerX, 0, Graphics.HCENTER | Graphics.TOP);
                }
              // fall
              case 22:
                drawDialog(g);
                break;

              case 9:
              case 10:
              case 11:
                clearScreenPending = true;
                if (activeChild != null) {
                  activeChild.draw(g, animX, animY);
                }
                break;

              case 12:
                clearScreenPending = true;
                headerScreen.draw(g, headerX, headerY);
                break;

              case 13:
                clearScreenPending = true;
                g.setColor(0x000000);
                headerScreen.draw(g, headerX, headerY);
                // Sets how many pixels thick each of the ten horizontal lines is, so they widen as
                // introCounter grows. The shift by 2 multiplies by 4. For example, height 60 and
                // introCounter 500 give (60*500*4)/1000/10/3 + 1 = 5 lines per band, and
                // introCounter 0 still gives 1.
                int step = (headerScreen.getHeight() * introCounter << 2) / 1000 / 10 / 3 + 1;
                for (int i = 0; i < 10; ++i) {
                  int lineWidth = headerScreen.getWidth();
                  int y = animY + headerScreen.getHeight() * i / 10;
                  for (int jj = 0; jj < step; ++jj) {
                    g.drawLine(animX, y + jj, animX + lineWidth, y + jj);
                  }
                }
                break;
            }
          } else if (state >= 104) {

            // Clips off the soft-key bar at the bottom, whose height is the hudPanel sprite
            // height, so the game view never paints over it.
            g.setClip(0, 0, screenWidth, screenHeight - hudPanel.getHeight());
            g.setColor(colorTop);
            g.fillRect(0, 0, screenWidth, 23);
            // Darkens colorTop by halving each channel. Clearing the low bit of red and green
            // first keeps a bit from sliding into the channel below. For example, 0x2B8CE4 becomes
            // 0x15466F.
            g.setColor((colorTop & ~0x00010100) >> 1);
            g.fillRect(0, 23, screenWidth, 2);
            g.setColor(accentColor);
            g.fillRect(0, 25, screenWidth, screenHeight - 25 - hudPanel.getHeight());

            if (state >= 104 && state <= 108) {
              drawStations(g);

              if (activeIndex != 0) {
                drawSelectionCorners(g);
              }

              // Whichever of staff and helper sits higher on screen is drawn first, so the
              // lower one overlaps it and depth looks right.
              if (CursorController.cursorY < Player2.posY) {
                staff.draw(g);
                helper.paint(g);
              } else {
                helper.paint(g);
                staff.draw(g);
              }

              Board.paintFront(g);
              drawBottomBar(g);

              Board.paintEnds(g);
              Board.paintGoal(g);

              // This clip is replaced by the next line before anything is drawn, so only the
              // playfield clip stays in effect.
              g.setClip(screenWidth - 24, screenHeight - hudPanel.getHeight(), screenWidth, screenHeight);

              g.setClip(0, 0, screenWidth, screenHeight - hudPanel.getHeight());
            } else if (state == 109 || state == 114) {
              for (int i = 1; i <= 9; ++i) {
                if (sprites[i] != null) {
                  sprites[i].drawAnchored(g, Board.slotPos[i][0], Board.slotPos[i][1], Graphics.HCENTER | Graphics.VCENTER);
                }
              }
              if (getNextStageSprite(activeIndex) != null) {
                int cost = getUpgradeCost(activeIndex);
                int x = Board.slotPos[activeIndex][0];
                int y = Board.slotPos[activeIndex][1];
                defaultRenderer.drawString(g, "$" + cost, x, y, Graphics.HCENTER | Graphics.VCENTER);
              }
              String costTxt = null;
              // Chooses the status text for the selected slot. An empty slot comes first. Next is
              // a unit whose kind is set and whose stage has reached maxStage. Then the text
              // depends on whether cash covers the slot cost.
              if (sprites[activeIndex] == null) {
                costTxt = loadString(570360296);
              } else if (Board.stations[activeIndex].kind != -1
                         && Board.stations[activeIndex].stage >= Board.stations[activeIndex].maxStage) {
                costTxt = loadString(570360276);
              } else if (cash >= getUpgradeCost(activeIndex)) {
                costTxt = loadString(570360361);
              } else {
                costTxt = loadString(570360341);
              }
              g.setColor(0x3c9cfd);
              // Widens the backing box by 4 pixels beyond the text, 2 on each side, and centres it
              // on screenWidth/2 and the status line.
              int boxWidth = defaultRenderer.measure(costTxt.toCharArray()) + 4;
              g.fillRect(screenWidth / 2 - boxWidth / 2, getStatusY() - (defaultRenderer.getHeight() >> 1), boxWidth,
                         defaultRenderer.getHeight());
              defaultRenderer.drawString(g, costTxt, screenWidth / 2, getStatusY(), Graphics.HCENTER | Graphics.VCENTER);
              drawBottomBar(g);
              if (activeIndex != 0) {
                drawSelectionCorners(g);
              }
            } else if (state >= 110) {
              drawStations(g);
              drawBottomBar(g);
            }

            drawHud(g);
            Board.paintTimerBar(g);
            if (dialogVisible) {
              drawDialog(g);
            }

            resetClip(g);
          }

          paint(g);

          if (redrawNeeded) {
            redrawNeeded = false;
          }

          // callArgs is shared and its first slot is overwritten with the current Graphics each
          // frame before the layout runs.
          if (currentMenu != null) {
            callArgs[0] = g;
            menuAction(0, 2, callArgs, currentMenu);
          }

          if (state == 14 && flags[2] && childIndex == 2) {
            labelFont.drawString(g, loadString(570360355), centerX, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
          }

          // soft key icons along the bottom edge
          if (barHeight > 0) {
            resetClip(g);
            // softkeySprite holds three equal frames side by side, and an index of -1 hides that
            // key.
            int frameW = softkeySprite.getWidth() / 3;
            if (state < 104) {
              // softkeysReversed swaps which frame goes on the left key and which on the right.
              int leftKeyFrame = softkeysReversed ? rightSoftkeyFrame : leftSoftkeyFrame;
              if (leftKeyFrame != -1) {
                softkeySprite.drawRegionAt(g, frameW * leftKeyFrame, frameW, barHeight, 0 + leftMargin, screenHeight - barHeight);
              }
              int rightKeyFrame = softkeysReversed ? leftSoftkeyFrame : rightSoftkeyFrame;
              if (rightKeyFrame != -1) {
                softkeySprite.drawRegionAt(g, frameW * rightKeyFrame, frameW, barHeight, screenWidth - frameW - rightMargin,
                                      screenHeight - barHeight);
              }
            }
          }

          // While hidden by hideScreen, wasHidden blanks the whole frame over everything drawn
          // above.
          if (wasHidden) {
            resetClip(g);
            fillScreen(g, 0);
          }
        } else {
          g.drawImage(backBuffer, 0, 0, 0);
        }
        repaintPending = false;
        redrawNeeded = false;
      }
    } catch (Exception e) {
      redrawNeeded = false;
    }
  }

  /**
   * Called when the app loses the screen. It stops audio, and on the first hide after a show it
   * drops the loader thread reference, marks the screen paused and asks for a full clear on
   * return.
   */
  protected static void hideScreen() {
    stopSound();
    hudDirty = true;

    if (!screenHidden) {
      loopThread = null;
      screenHidden = true;
      paused = true;
      // pausePending is left alone in state 101.
      if (state != 101) {
        pausePending = true;
      }
      heldKeys = 0;

      clearScreenPending = true;
      dirty = true;
    }
    wasHidden = true;
  }

  /**
   * Called when the app regains the screen. Only the first call after a hide does anything,
   * because screenHidden guards it. That call resets the timing base and starts a new loader thread
   * only if hideScreen cleared the old one.
   */
  protected static void showScreen() {
    dirty = true;
    if (screenHidden) {
      screenHidden = false;
      paused = false;

      // Loading states 2, 3 and 5 repaint at once and are not blanked.
      if (state == 2 || state == 3 || state == 5) {
        clearScreenPending = false;
        wasHidden = false;
        repaintPending = true;
      }
      startTime = System.currentTimeMillis();
      lastTime = 1000L;

      if (loopThread == null) {
        (loopThread = new Thread(canvas)).start();
      }
    }
  }

  /**
   * Returns the trimmed JAD or manifest property, or def when it is absent.
   */
  public static String getAppPropertyOr(String key, String def) {
    String prop = app.getAppProperty(key);
    if (prop == null) {
      return def;
    }
    return prop.trim();
  }

  /**
   * Starts a fresh worker on app and records its slot. An earlier thread in the same slot is not
   * stopped.
   */
  private static void startWorker(int slot) {
    activeThread = slot;
    threads[slot] = new Thread(app);
    threads[slot].start();
  }

  /*******************audio ************************************/

  private static Player createPlayer(int soundId) {
    Player player = null;
    String mimeType = null;
    // The top bits of the sound id choose the format: 0x0B for MIDI, 0x0A for MP3, and anything
    // else is treated as WAV.
    switch (soundId & 0x1F000000) {
      case 0x0B000000:
        mimeType = "audio/midi";
        break;

      case 0x0A000000:
        mimeType = "audio/mpeg";
        break;

      default:
        mimeType = "audio/x-wav";
        break;
    }
    // Returns null when the stream or the player cannot be created; the stream is then closed.
    InputStream stream = null;
    try {
      player = Manager.createPlayer(stream = openStream(soundId), mimeType);
    } catch (Exception e) {
      try {
        stream.close();
      } catch (Exception ignored) {
      }
    }
    return player;
  }

  /**
   * Only one sound plays at a time, because any current player is closed first. A null player from
   * createPlayer makes start throw, and that is swallowed, so the sound is silently skipped.
   */
  private static void playSound(int sound, boolean loop) {
    if (!soundOn || sound == 0) {
      return;
    }
    if (!soundOn || sound == 0) {
      return;
    }
    stopSound();
    Player player = null;
    audioPlayer = player = createPlayer(sound);
    try {

      // Rewinding with setMediaTime before start depends on device settings, and prefetch applies
      // only when it is enabled.
      if (Config.useSoundMediaTime) {
        if (Config.useSoundPrefetch) {
          player.prefetch();
        }
        player.setMediaTime(0L);
      }
      player.start();
    } catch (Exception e) {
    }
  }

  /**
   * Stops and closes the current player. Deallocation is skipped when prefetch mode is on. Close
   * runs outside the try, so it still runs after a failing stop.
   */
  private static void stopSound() {
    Player player;
    if ((player = audioPlayer) == null) {
      return;
    }
    try {
      player.stop();
      if (!Config.useSoundPrefetch) {
        player.deallocate();
      }
    } catch (Exception e) {
    }
    player.close();
    audioPlayer = null;
  }

  /**
   * Loads the shared dialog sprites only once. font falls back to defaultRenderer when it has not
   * been set.
   */
  private static void initMenus() {
    noCaching = true;
    if (dialogSprites == null) {
      if (dialogSprites == null) {
        dialogSprites = new GameCore[6];
      }
      if (dialogSprites[5] == null) {
        dialogSprites[5] = new GameCore(loadBytes(570819115));
      }
    }

    if (headerPart == null) {
      footerPart = new GameCore(loadBytes(570819135));
      headerPart = new GameCore(loadBytes(570819097));

    }
    noCaching = false;

    if (font == null) {
      font = defaultRenderer;
    }
  }

  public static boolean isDialogVisible() {
    return dialogVisible;
  }


  private static int dialogWidth;
  private static int dialogHeight;
  private static int dialogSelection;
  private static Font2 font;


  private static void showMenuDialog(GameCore content, String title, String message) {
    setSoftkeys(I_ACTION_FADE_IN);
    dialogKind = 1;
    dialogVisible = true;
    currentSprite = content;
    currentText = title;
    dialogX = 0;
    dialogWidth = screenWidth;
    dialogY = screenHeight / 2 - dialogHeight / 2;
    // Row 2 of a wrapText result is used as the list of wrapped lines, and its length is the line
    // count.
    textLines = font.wrapText(message, dialogWidth - 18);
    dialogHeight = font.getHeight() * (2 + 1);
    if (content != null) {
      dialogHeight += content.getHeight();
    }

    dialogHeight += font.getHeight() * textLines[2].length;
    // Places the dialog so it ends two lines above the status line, clamped to the top of the
    // screen.
    dialogY = getStatusY() - dialogHeight - (font.getHeight() << 1);
    if (dialogY < 0) {
      dialogY = 0;
    }
  }

  private static void showChoiceDialog(String caption, int[] items) {
    setSoftkeys(I_ACTION_FADE_IN);
    dialogKind = 0;
    dialogVisible = true;
    dialogSelection = 0;
    currentText = caption;
    dialogValues = items;
    // Each item row takes the line height plus 4 pixels. Two extra rows are kept for the caption
    // and margins, plus 32 pixels.
    dialogHeight = (font.getHeight() + 4) * (items.length + 2) + 32;
    dialogX = 5;
    dialogY = centerY - dialogHeight / 2;
    dialogWidth = screenWidth - 10;
  }

  private static void showColorDialog(String caption, int[] colors) {

    dialogKind = 2;
    dialogVisible = true;
    dialogSelection = 0;
    currentText = caption;
    dialogValues = colors;
    dialogHeight = font.getHeight() + 4 + 32 + 30;
    dialogX = 0;
    dialogY = centerY - dialogHeight / 2;
    dialogWidth = screenWidth;
    setSoftkeys(I_ACTION_FADE_IN);
  }

  /**
   * Loads string ids firstTextId and firstTextId + 1 as two text blocks, each beside its own icon,
   * and then unloads them.
   */
  private static void showTwoTextDialog(int firstTextId) {
    scrollY = 0;
    scrollContentHeight = -1;
    thumbLength = -1;
    trackLength = -1;
    thumbOffset = -1;
    scrollable = false;
    secondBlockTop = 0;
    dialogKind = 3;
    dialogVisible = true;
    dialogSelection = 0;
    currentText = null;
    dialogX = 0;
    dialogWidth = screenWidth;
    textLines = font.wrapText(loadString(firstTextId), dialogWidth - headerPart.getWidth() - 18);
    secondBlockTop = max(textLines[2].length * font.getHeight(), headerPart.getHeight()) + 5;
    secondTextLines = font.wrapText(loadString(firstTextId + 1), dialogWidth - footerPart.getWidth() - 18);
    scrollContentHeight = secondBlockTop + max(secondTextLines[2].length * font.getHeight(), footerPart.getHeight()) + 3;
    // When the content does not fit, a scrollbar is set up. The track is screenHeight-19 pixels, and
    // the thumb is track squared over content height. For example, a track of 301 and content of
    // 602 give a thumb of 150.
    if ((dialogHeight = screenHeight) <= scrollContentHeight + 10) {
      scrollable = true;
      scrollY = 0;
      trackLength = screenHeight - 19;
      thumbLength = trackLength * trackLength / scrollContentHeight;
      thumbOffset = 0;
    }

    contentTop = 4;
    dialogY = 0;
    unloadAll(new int[]{firstTextId, firstTextId + 1});
    setSoftkeys(I_ACTION_PUSH_UP);
  }

  /**
   * Splits only on newline, whatever split holds. Consecutive newlines give empty entries, a
   * trailing newline adds no empty last entry, and an empty string gives no rows.
   */
  private static String[] splitLines(String text, char split) {
    int startIndex = 0, endIndex = 0;
    Vector vector = new Vector();

    while ((endIndex = text.indexOf('\n', startIndex)) != -1) {
      vector.addElement(text.substring(startIndex, endIndex));
      startIndex = endIndex + 1;
    }
    if (startIndex < text.length()) {
      vector.addElement(text.substring(startIndex));
    }

    String[] result = new String[vector.size()];
    for (int i = 0; i < result.length; ++i) {
      result[i] = (String) vector.elementAt(i);
    }
    return result;
  }

  /**
   * dialogValues packs the result values in the fixed order the dialog painter reads them: world,
   * level, score, total, served, lost.
   */
  private static void showScoreDialog(int world, int level, int score, int total, int served, int lost) {

    setSoftkeys(I_ACTION_PUSH_UP);
    dialogKind = 4;
    dialogVisible = true;
    dialogSelection = 0;
    if (gameMode == 1) {
      dialogRows = splitLines(loadString(570360286), '\n');
    } else {
      // Outside mode 1, the heading depends on whether score reached goalLimit.
      if (score >= goalLimit) {
        dialogRows = splitLines(loadString(570360357), '\n');
      } else {
        dialogRows = splitLines(loadString(570360309), '\n');
      }
    }
    int h = font.getHeight() * (6 + dialogRows.length);
    dialogX = 0;
    dialogWidth = screenWidth;
    dialogHeight = h + 35;
    dialogY = centerY - dialogHeight / 2;
    dialogValues = new int[6];
    dialogValues[0] = served;
    dialogValues[1] = lost;
    dialogValues[2] = score;
    dialogValues[3] = total;
    dialogValues[4] = world;
    dialogValues[5] = level;
  }

  private static void showMessage(String str) {
    scrollY = 0;
    scrollContentHeight = -1;
    thumbLength = -1;
    trackLength = -1;
    thumbOffset = -1;
    scrollable = false;
    secondBlockTop = 0;
    setSoftkeys(I_ACTION_PUSH_UP);
    dialogKind = 5;
    dialogVisible = true;
    dialogSelection = 0;
    currentText = null;
    dialogX = 0;
    dialogWidth = screenWidth;
    textLines = font.wrapText(str, dialogWidth - 18);
    scrollContentHeight = textLines[2].length * font.getHeight() + 3;
    dialogHeight = screenHeight;
    contentTop = 3;
    dialogY = 0;
    if (dialogHeight <= scrollContentHeight + 10) {
      scrollable = true;
      scrollY = 0;
      trackLength = screenHeight - 19;
      thumbLength = trackLength * trackLength / scrollContentHeight;
      thumbOffset = 0;
    }
  }

  private static void clearDialog() {
    dialogVisible = false;
    currentText = null;
    leftColumnLines = null;
    rightColumnLines = null;
  }

  static final int I_ACTION_PUSH_UP = 1;
  static final int I_ACTION_FADE_IN = 3;

    private static final int bgBlueDark = 3754669;

    private static final int bgBlueMid = 2854116;

    private static void drawDialog(Graphics graphics) {
        graphics.setColor(bgBlueDark);
        graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
        graphics.setColor(bgBlueMid);
        graphics.fillRect(dialogX + 3, dialogY + 3, dialogWidth - 6, dialogHeight - 6);
        switch (dialogKind) {
            case 0: {
                font.drawString(graphics, currentText, dialogX + dialogWidth / 2, dialogY + 12, Graphics.HCENTER | Graphics.TOP);
                int y = dialogY + 16 + (font.getHeight() << 1);
                for (int i = 0; i < dialogValues.length; i++) {
                    if (i == dialogSelection) {
                        graphics.setColor(0);
                        graphics.drawLine(dialogX + dialogWidth / 4, y + font.getHeight(), dialogX + dialogWidth / 4 * 3, y + font.getHeight());
                    }
                    font.drawString(graphics, loadString(dialogValues[i]), dialogX + dialogWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                    y += font.getHeight() + 4;
                }
                return;
            }
            case 1: {
                int centerX = screenWidth / 2;
                int midY = dialogY + dialogHeight / 2;
                int lineHeight = font.getHeight();
                int halfSprite = 0;
                if (currentSprite != null) {
                    halfSprite = currentSprite.getHeight() / 2;
                } else {
                    midY -= lineHeight;
                }
                font.drawString(graphics, currentText, centerX, midY - halfSprite - font.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
                if (currentSprite != null) {
                    currentSprite.drawAnchored(graphics, centerX, midY, Graphics.HCENTER | Graphics.VCENTER);
                }
                int y = midY + halfSprite;
                for (int i = 0; i < textLines[1].length; i++) {
                    lineStart = textLines[1][i];
                    lineLength = textLines[2][i];
                    font.drawChars(graphics, textLines[0], lineStart, lineLength, centerX, y, 0, 0, screenWidth, screenHeight, Graphics.HCENTER | Graphics.TOP);
                    y += lineHeight;
                }
                return;
            }
            case 2: {
                // Unlike the other phases, this title is centred without dialogX.
                font.drawString(graphics, currentText, dialogWidth / 2, dialogY + 12, Graphics.HCENTER | Graphics.TOP);
                // Swatches are 32 pixels apart and centred as a row. The selected one gets a black
                // 33x33 frame behind its 30x30 fill.
                int x = dialogX + dialogWidth / 2 - 32 * dialogValues.length / 2;
                int y = dialogY + 16 + font.getHeight();
                for (int i = 0; i < dialogValues.length; i++) {
                    if (i == dialogSelection) {
                        graphics.setColor(0);
                        graphics.fillRect(x - 2, y - 2, 33, 33);
                    }
                    graphics.setColor(dialogValues[i]);
                    graphics.fillRect(x + 1, y + 1, 30, 30);
                    x += 32;
                }
                dialogSprites[5].drawAnchored(graphics, dialogX + dialogWidth / 2, dialogY + dialogHeight, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            case 3: {
                dialogSprites[5].drawAnchored(graphics, dialogX + dialogWidth / 2, dialogY + dialogHeight, Graphics.HCENTER | Graphics.BOTTOM);
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int top = scrollY + 4;
                // The clip leaves out the top 4 pixels and the bottom sprite so scrolled text
                // cannot draw over them. The clip saved above is put back after both sections.
                graphics.setClip(0, 4, screenWidth, dialogHeight - 4 - dialogSprites[5].getHeight());
                headerPart.draw(graphics, 5, top);
                int lineHeight = font.getHeight();
                int line = 0;
                // Lines start at the scroll offset and are only drawn once they are at least 4
                // pixels down. The loop stops at the last line or at the top of the bottom sprite
                // minus 6, whichever comes first.
                for (int lineY = top; line < textLines[1].length && lineY < dialogHeight - dialogSprites[5].getHeight() - 6; lineY += lineHeight, line++) {
                    if (lineY >= 4) {
                        lineStart = textLines[1][line];
                        lineLength = textLines[2][line];
                        font.drawChars(graphics, textLines[0], lineStart, lineLength, 10 + headerPart.getWidth(), lineY, 0, 0, screenWidth, screenHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The second section starts below the header block.
                int sectionY = top + (secondBlockTop + 3);
                footerPart.drawAnchored(graphics, dialogX + dialogWidth - 18 + 8, sectionY, Graphics.TOP | Graphics.RIGHT);
                int row = 0;
                for (; row < secondTextLines[1].length && sectionY < dialogHeight - dialogSprites[5].getHeight() - 6; sectionY += lineHeight, row++) {
                    if (sectionY >= 4) {
                        lineStart = secondTextLines[1][row];
                        lineLength = secondTextLines[2][row];
                        font.drawChars(graphics, secondTextLines[0], lineStart, lineLength, 5, sectionY, 0, 0, screenWidth, screenHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                if (scrollable) {
                    // Thumb position in proportion to the scroll: scrollY is zero or below, so
                    // the result is zero or above. scrollContentHeight must not be zero.
                    thumbOffset = -scrollY * thumbLength / scrollContentHeight;
                    graphics.setColor(16777215);
                    graphics.drawRect(screenWidth - 9, 4, 4, trackLength);
                    graphics.fillRect(screenWidth - 7, 6 + thumbOffset, 1, thumbLength);
                }
                return;
            }
            case 4: {
                int y = dialogY + 15;
                int leftX = dialogX + 5;
                int rightX = dialogX + dialogWidth - 5;
                int lineHeight = font.getHeight();
                for (int i = 0; i < dialogRows.length; i++) {
                    font.drawString(graphics, dialogRows[i], centerX, y, Graphics.HCENTER | Graphics.TOP);
                    y += lineHeight;
                }
                if (gameMode == 0) {
                    font.drawString(graphics,
                            loadString(570360343) + ": " + dialogValues[4] + "-" + dialogValues[5], centerX, y, Graphics.HCENTER | Graphics.TOP);
                }
                y += lineHeight;
                font.drawString(graphics, loadString(570360283), leftX, y, Graphics.TOP | Graphics.LEFT);
                font.drawString(graphics, "" + dialogValues[0], rightX, y, Graphics.TOP | Graphics.RIGHT);
                y += lineHeight;
                font.drawString(graphics, loadString(570360303), leftX, y, Graphics.TOP | Graphics.LEFT);
                font.drawString(graphics, "" + dialogValues[1], rightX, y, Graphics.TOP | Graphics.RIGHT);
                y += lineHeight;
                font.drawString(graphics, loadString(570360387), leftX, y, Graphics.TOP | Graphics.LEFT);
                font.drawString(graphics, "" + dialogValues[2], rightX, y, Graphics.TOP | Graphics.RIGHT);
                y += lineHeight;
                if (gameMode == 0) {
                    font.drawString(graphics, loadString(570360398), leftX, y, Graphics.TOP | Graphics.LEFT);
                    font.drawString(graphics, "" + dialogValues[3], rightX, y, Graphics.TOP | Graphics.RIGHT);
                }
                dialogSprites[5].drawAnchored(graphics, dialogX + dialogWidth / 2, dialogY + dialogHeight, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            case 5:
                drawScrollText(graphics);
                return;
            case 6: {
                selectedFont.drawString(graphics, currentText, dialogX + dialogWidth / 2, dialogY + 12, Graphics.HCENTER | Graphics.TOP);
                // This y is built from dialogX and not dialogY, unlike the other rows of
                // this dialog.
                int y = dialogX + dialogHeight / 4 * 3;
                if (dialogSelection == 0) {
                    selectedFont.drawString(graphics, loadString(570360350), dialogWidth / 4, y, Graphics.HCENTER | Graphics.TOP);
                    rowFont.drawString(graphics, loadString(570360310), dialogWidth / 4 * 3, y, Graphics.HCENTER | Graphics.TOP);
                } else {
                    rowFont.drawString(graphics, loadString(570360350), dialogWidth / 4, y, Graphics.HCENTER | Graphics.TOP);
                    selectedFont.drawString(graphics, loadString(570360310), dialogWidth / 4 * 3, y, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.setColor(16777215);
                // The white frame fits the highlighted label with 2 pixels of padding on each
                // side.
                int boxWidth = rowFont.stringWidth(dialogSelection == 0 ? loadString(570360350) : loadString(570360310)) + 4;
                int boxHeight = rowFont.getHeight() + 4;
                graphics.drawRect((dialogSelection == 0 ? dialogWidth / 4 : dialogWidth / 4 * 3) - (boxWidth >> 1), y - 2, boxWidth, boxHeight);
                int leftY = contentTop;
                int lineHeight = font.getHeight();
                for (int i = 0; i < leftColumnLines[1].length; i++) {
                    lineStart = leftColumnLines[1][i];
                    lineLength = leftColumnLines[2][i];
                    font.drawChars(graphics, leftColumnLines[0], lineStart, lineLength, dialogWidth / 4, leftY, 0, 0, screenWidth, screenHeight, Graphics.HCENTER | Graphics.TOP);
                    leftY += lineHeight;
                }
                int rightY = contentTop;
                for (int i = 0; i < rightColumnLines[1].length; i++) {
                    lineStart = rightColumnLines[1][i];
                    lineLength = rightColumnLines[2][i];
                    font.drawChars(graphics, rightColumnLines[0], lineStart, lineLength, dialogWidth / 4 * 3, rightY, 0, 0, screenWidth, screenHeight, Graphics.HCENTER | Graphics.TOP);
                    rightY += lineHeight;
                }
                return;
            }
            case 7:
                drawScrollTwoSections(graphics);
                return;
            case 8:
                drawPictureDialog(graphics);
                break;
            default:
                break;
        }
    }

    private static void drawPictureDialog(Graphics graphics) {
        int top = dialogY + 15;
        headerPart.draw(graphics, dialogX + 5, top);
        int lineY = top + headerPart.getHeight();
        int lineHeight = font.getHeight();
        for (int i = 0; i < textLines[1].length; i++) {
            lineStart = textLines[1][i];
            lineLength = textLines[2][i];
            font.drawChars(graphics, textLines[0], lineStart, lineLength, screenWidth / 2, lineY, 0, 0, screenWidth, screenHeight, Graphics.HCENTER | Graphics.TOP);
            lineY += lineHeight;
        }
        footerPart.drawAnchored(graphics, dialogX + dialogWidth - 5, dialogY + dialogHeight - 15 + 9, Graphics.BOTTOM | Graphics.RIGHT);
        dialogSprites[5].drawAnchored(graphics, dialogX + dialogWidth / 2, dialogY + dialogHeight, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private static void drawScrollText(Graphics graphics) {
        int lineY = scrollY + contentTop;
        int lineHeight = font.getHeight();
        int line = 0;
        // A line is skipped while lineY is under 2 but still advances the count, so text scrolled
        // above the top keeps its place in the list.
        for (; line < textLines[1].length && lineY < dialogHeight - dialogSprites[5].getHeight() - 6; lineY += lineHeight, line++) {
            if (lineY >= 2) {
                lineStart = textLines[1][line];
                lineLength = textLines[2][line];
                font.drawChars(graphics, textLines[0], lineStart, lineLength, 5, lineY, 0, 0, screenWidth, screenHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        dialogSprites[5].drawAnchored(graphics, dialogX + dialogWidth / 2, dialogY + dialogHeight, Graphics.HCENTER | Graphics.BOTTOM);
        if (scrollable) {
            thumbOffset = -scrollY * thumbLength / scrollContentHeight;
            graphics.setColor(16777215);
            graphics.drawRect(screenWidth - 9, 4, 4, trackLength);
            graphics.fillRect(screenWidth - 7, 6 + thumbOffset, 1, thumbLength);
        }
    }

    private static void drawScrollTwoSections(Graphics graphics) {
        int lineY = scrollY + contentTop;
        int lineHeight = font.getHeight();
        int line = 0;
        for (; line < textLines[1].length && lineY < dialogHeight - dialogSprites[5].getHeight() - 6; lineY += lineHeight, line++) {
            if (lineY >= 4) {
                lineStart = textLines[1][line];
                lineLength = textLines[2][line];
                font.drawChars(graphics, textLines[0], lineStart, lineLength, 5, lineY, 0, 0, screenWidth, screenHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The second section follows the first after one blank line.
        int sectionY = lineY + font.getHeight();
        int row = 0;
        for (; row < secondTextLines[1].length && sectionY < dialogHeight - dialogSprites[5].getHeight() - 6; sectionY += lineHeight, row++) {
            if (sectionY >= 4) {
                lineStart = secondTextLines[1][row];
                lineLength = secondTextLines[2][row];
                font.drawChars(graphics, secondTextLines[0], lineStart, lineLength, 5, sectionY, 0, 0, screenWidth, screenHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        dialogSprites[5].drawAnchored(graphics, dialogX + dialogWidth / 2, dialogY + dialogHeight, Graphics.HCENTER | Graphics.BOTTOM);
        if (scrollable) {
            thumbOffset = -scrollY * thumbLength / scrollContentHeight;
            graphics.setColor(16777215);
            graphics.drawRect(screenWidth - 9, 4, 4, trackLength);
            graphics.fillRect(screenWidth - 7, 6 + thumbOffset, 1, thumbLength);
        }
    }

    private static int handleInput() {
        if (dialogKind == 1) {
            cancelPressed = hasPressed(2097152);
            keySelect = hasPressed(4194304) || hasPressed(16809984);
            if (cancelPressed) {
                clearDialog();
                return 0;
            }
            if (keySelect) {
                clearDialog();
                return 1;
            }
        } else if (dialogKind != 0 && dialogKind != 6) {
            if (dialogKind == 2) {
                cancelPressed = hasPressed(2097152);
                keySelect = hasPressed(4194304) || hasPressed(16809984);
                keyUp = hasPressed(65600);
                keyDown = hasPressed(16416);
                heldKeys = 0;
                if (cancelPressed) {
                    clearDialog();
                    return 0;
                }
                if (keySelect) {
                    // The stored value is read before clearDialog runs, in case clearing changes
                    // dialogValues or the selection.
                    int selected = dialogValues[dialogSelection];
                    clearDialog();
                    return selected;
                }
                if (keyUp) {
                    if (--dialogSelection < 0) {
                        dialogSelection = dialogValues.length - 1;
                    }
                } else if (keyDown && ++dialogSelection == dialogValues.length) {
                    dialogSelection = 0;
                }
            } else if (dialogKind == 3 || dialogKind == 4 || dialogKind == 5 || dialogKind == 7 || dialogKind == 8) {
                if ((dialogKind == 3 || dialogKind == 5 || dialogKind == 7) && scrollable) {
                    if (hasPressed(262400)) {
                        // Scrolling moves 2 pixels per press. The offset can go no higher than 0
                        // and no lower than trackLength - scrollContentHeight, so the end of the
                        // content stops at the visible height.
                        if ((scrollY += 2) > 0) {
                            scrollY = 0;
                        }
                    } else if (hasPressed(4224)) {
                        scrollY -= 2;
                        if (trackLength - scrollY > scrollContentHeight) {
                            scrollY = trackLength - scrollContentHeight;
                        }
                    }
                }
                keySelect = hasPressed(16809984);
                // In dialog kind 5, key 4194304 does not close the dialog unless state is 21; only
                // 16809984 counts here.
                if (dialogKind == 5 && state != 21 && hasPressed(4194304)) {
                    keySelect = false;
                }
                heldKeys = 0;
                if (keySelect) {
                    clearDialog();
                    return 0;
                }
            }
        } else {
            cancelPressed = hasPressed(2097152);
            keySelect = hasPressed(4194304) || hasPressed(16809984);
            keyLeft = hasPressed(262400);
            keyRight = hasPressed(4224);
            heldKeys = 0;
            if (dialogKind == 0) {
                optionCount = dialogValues.length;
            } else {
                optionCount = 2;
            }
            // Phase 6 moves with up and down instead of left and right, overwriting the values
            // read above.
            if (dialogKind == 6) {
                keyLeft = hasPressed(65600);
                keyRight = hasPressed(16416);
            }
            if (cancelPressed) {
                clearDialog();
                return 0;
            }
            if (keySelect) {
                if (dialogKind == 0) {
                    int selected = dialogValues[dialogSelection];
                    clearDialog();
                    return selected;
                }
                clearDialog();
                // Choices with no id list return 1-based positions, so 0 is left free to mean
                // cancel and -1 to mean no input this frame.
                return dialogSelection + 1;
            }
            if (keyLeft) {
                if (--dialogSelection < 0) {
                    dialogSelection = optionCount - 1;
                }
            } else if (keyRight && ++dialogSelection == optionCount) {
                dialogSelection = 0;
            }
        }
        return -1;
    }

    public static int getDialogKind() {
        return dialogKind;
    }

    private static void loadWorldStations(int world, boolean placeUnits) {
        // Each world is 20 apart from the previous one, starting from serviceBonusBase at world 1.
        serviceBonus = serviceBonusBase + (world - 1) * 20;
        Hashtable stationTable;
        loadProperties(stationTable = new Hashtable(), "/stations.txt");
        final String stationKeyPrefix = "l" + world + "_s";
        final String startKeyPrefix = "l" + world + "_start_s";
        final String upKeyPrefix = "l" + world + "_up_s";
        // Levels have stations 1 to 9. Every key must be present in the table, otherwise equals or
        // parseInt is called on null and throws.
        for (int i = 1; i <= 9; ++i) {
            final String stationLetter = (String)stationTable.get(stationKeyPrefix + i);
            // Station letters other than b, g, a, j, p and m leave the kind at -1. Note that j
            // maps to 5 and p to 3.
            int kind = -1;
            if (stationLetter.equals("b")) {
                kind = 0;
            }
            else if (stationLetter.equals("g")) {
                kind = 1;
            }
            else if (stationLetter.equals("a")) {
                kind = 2;
            }
            else if (stationLetter.equals("j")) {
                kind = 5;
            }
            else if (stationLetter.equals("p")) {
                kind = 3;
            }
            else if (stationLetter.equals("m")) {
                kind = 4;
            }
            Board.stationKinds[i] = kind;
            Board.maxStages[i] = Integer.parseInt((String)stationTable.get(upKeyPrefix + i));
            if (placeUnits) {
                // A unit is restarted only when its start flag is exactly "y" and its station has
                // a known kind.
                if (((String)stationTable.get(startKeyPrefix + i)).equals("y") && Board.stationKinds[i] != -1) {
                    Board.stations[i].spawn(kind, i, 0);
                }
                else {
                    Board.stations[i].resetState();
                }
            }
        }
        CreatureHand.clearQueue();
        // Only worlds 1 to 5 choose palettes. For any other world the previous topColors and
        // accentColors stay, and on first use they are null, so the reads below would throw.
        switch (world) {
            case 1: {
                topColors = world1TopColors;
                accentColors = world1AccentColors;
                break;
            }
            case 2: {
                topColors = world2TopColors;
                accentColors = world2AccentColors;
                break;
            }
            case 3: {
                topColors = world3TopColors;
                accentColors = world3AccentColors;
                break;
            }
            case 4: {
                topColors = world4TopColors;
                accentColors = world4AccentColors;
                break;
            }
            case 5: {
                topColors = world5TopColors;
                accentColors = world5AccentColors;
                break;
            }
            default:
                break;
        }
        colorTop = topColors[0];
        accentColor = accentColors[0];
    }

    /**
     * The flag changes the result only for york, shitzu, german, manx and persian. Any other name
     * that is not listed returns -1.
     */
    private static int mapNameToIndex(final String name, final boolean b) {
        int breed = -1;
        if (name.equals("york")) {
            if (!b) {
                breed = 3;
            }
            else {
                breed = 0;
            }
        }
        else if (name.equals("shitzu")) {
            if (!b) {
                breed = 4;
            }
            else {
                breed = 1;
            }
        }
        else if (name.equals("german")) {
            if (!b) {
                breed = 3;
            }
            else {
                breed = 2;
            }
        }
        else if (name.equals("beagle")) {
            breed = 3;
        }
        else if (name.equals("poodle")) {
            breed = 4;
        }
        else if (name.equals("siam")) {
            breed = 5;
        }
        else if (name.equals("shorthair")) {
            breed = 6;
        }
        else if (name.equals("manx")) {
            if (!b) {
                breed = 9;
            }
            else {
                breed = 7;
            }
        }
        else if (name.equals("persian")) {
            if (!b) {
                breed = 6;
            }
            else {
                breed = 8;
            }
        }
        else if (name.equals("abyssinian")) {
            breed = 9;
        }
        else if (name.equals("cat") || name.equals("c")) {
            breed = Unit.nextBreed(1);
        }
        else if (name.equals("dog") || name.equals("d")) {
            breed = Unit.nextBreed(0);
        }
        else if (name.equals("-")) {
            breed = Unit.nextBreed(2);
        }
        return breed;
    }

    static int min(final int a, final int b) {
        int result;
        if (a > b) {
            result = b;
        }
        else {
            result = a;
        }
        return result;
    }

    private static int max(final int a, final int b) {
        int result;
        if (a < b) {
            result = b;
        }
        else {
            result = a;
        }
        return result;
    }

    private static byte[] readBytes(final DataInputStream dataInputStream, final int length) throws IOException {
        final byte[] bytes = new byte[length];
        dataInputStream.readFully(bytes);
        return bytes;
    }

    /**
     * Big-endian read of four bytes starting at offset; each byte is masked after shifting so sign
     * extension of a negative byte cannot spill into higher bits. Needs offset + 3 < data.length.
     */
    private static int readInt(final byte[] data, final int offset) {
        return (data[offset] << 24 & 0xFF000000) | (data[offset + 1] << 16 & 0xFF0000) | (data[offset + 2] << 8 & 0xFF00) | (data[offset + 3] & 0xFF);
    }

    /**
     * Big-endian write of the low 32 bits of value into data[offset..offset+3]; returns value
     * unchanged so the call can be used inline.
     */
    private static int writeInt(final byte[] data, final int offset, final int value) {
        data[offset] = (byte)(value >> 24);
        data[offset + 1] = (byte)(value >> 16);
        data[offset + 2] = (byte)(value >> 8);
        data[offset + 3] = (byte)value;
        return value;
    }

    /**
     * Big-endian write of value into array[offset] and array[offset + 1]; returns value unchanged.
     */
    private static short writeShort(final byte[] array, final int offset, final short value) {
        array[offset] = (byte)(value >> 8);
        array[offset + 1] = (byte)value;
        return value;
    }

    /**
     * Fills the table from a resource of "key:value" lines. A missing resource leaves the table
     * unchanged.
     */
    private static void loadProperties(final Hashtable table, final String path) {
        InputStream resourceAsStream;
        if ((resourceAsStream = table.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        final InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
        final StringBuffer sb = new StringBuffer();
        // Reading is resumed after a read error.
        while (true) {
            // An IOException goes back into the outer loop and reading continues from the same
            // reader. The loop ends only at end of stream, so a stream that keeps failing never
            // returns.
            try {
                int read;
                while ((read = inputStreamReader.read()) != -1) {
                    // Only a newline (10) ends an entry, so a last line without one is dropped.
                    // Each stored line must contain a colon; an empty or colon-less line makes
                    // substring throw.
                    if (read == 10) {
                        final String line;
                        final int colon = (line = sb.toString().trim()).indexOf(':');
                        // The key and value are split at the first colon and the line is trimmed
                        // as a whole, so spaces next to the colon stay in both parts. A repeated
                        // key replaces the earlier value.
                        table.put(line.substring(0, colon), line.substring(colon + 1));
                        sb.setLength(0);
                        continue;
                    }
                    sb.append((char)read);
                }
                try {
                    inputStreamReader.close();
                } catch (IOException ex) {}
                return;
            }
            catch (IOException ex) {}
        }
    }

    public static byte[] loadResource(int index) {
        // Only indices whose bits under 0x1F000000 equal 0x6000000 and whose bits under 0xFF0000
        // are zero are merged; every other index goes straight to loadBytes.
        if ((index & 0x1F000000) == 0x6000000) {
            int entry = index & 0x7FFF;
            if ((index & 0xFF0000) == 0) {
                // A base resource with an overlay copied in at offset 41.
                int baseIndex = indexMap[entry];
                // indexMap must hold at least entry + 3 elements, since the overlay index is read
                // two slots after the base index.
                int overlayIndex = indexMap[entry + 2];
                byte[] base = loadResource(baseIndex);
                byte[] overlay = loadBytes(overlayIndex);
                // With no overlay the base is returned as loaded, with no copy.
                if (overlay == null) {
                    return base;
                }
                // The merged array keeps the base length, so the overlay must fit in base.length -
                // 41 bytes or arraycopy throws.
                byte[] merged = new byte[base.length];
                System.arraycopy(base, 0, merged, 0, base.length);
                System.arraycopy(overlay, 0, merged, 41, overlay.length);
                return merged;
            }
        }
        return loadBytes(index);
    }

    public static int randomBetween(final int low, final int high) {
        // Picks a value in the closed range low..high by integer-dividing a non-negative random
        // number into high - low + 1 buckets. Example: low = 3, high = 5 gives a divisor of
        // MAX_VALUE / 3 + 1, so the quotient is 0, 1 or 2 and the result 3, 4 or 5. Math.abs of
        // Integer.MIN_VALUE stays negative, which can give low - 1. high must be at least low or
        // the divisor goes to zero or below.
        return low + Math.abs(random.nextInt()) / (Integer.MAX_VALUE / (high - low + 1) + 1);
    }
   private static int rCount;
   private static int sCount;
   private static int tCount;

   /**
    * Binary search over values[0..high], assuming ascending order. A negative high means search
    * the whole array. The from argument is never read; the search always starts at index 0.
    * Returns the index of a match or -1.
    */
   public static int searchSorted(int[] values, int key, int from, int high) {
      if (high < 0) {
         high = values.length - 1;
      }

      int low = 0;
      while(low <= high) {
         // The shift binds looser than +, so this is (low + high) / 2; with low=2, high=7 it gives
         // 4.
         int mid = low + high >> 1;
         int value = values[mid];
         if(key < value) {
            high = mid - 1;
         } else {
            // Reached only when key >= value, so key <= value here means equality.
            if(key <= value) {
               return mid;
            }

            low = mid + 1;
         }
      }

      return -1;
   }

   public static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         ;
      }

   }

   /**
    * Store names are "dogdash_" plus the slot number, so slot 3 uses "dogdash_3".
    */
   private static String storeName(int slot) {
      return "dogdash_" + slot;
   }

   private static void deleteStore(int slot) {
      try {
         RecordStore.deleteRecordStore(storeName(slot));
      } catch (Exception e) {
         ;
      }

   }

   /**
    * True only if the slot's store opens without being created and holds at least one record. A
    * missing store counts as empty.
    */
   private static boolean hasRecords(int slot) {
      RecordStore store = null;
      int count = 0;

      try {
         store = RecordStore.openRecordStore(storeName(slot), false);
         count = store.getNumRecords();
      } catch (Exception e) {
         ;
      }

      closeStore(store);
      return count != 0;
   }

   /**
    * Always reads record 1 of the slot's store, whatever recordIndex is. Returns null if the store
    * is missing or unreadable.
    */
   private static byte[] readRecord(int slot, int recordIndex) {
      RecordStore store = null;
      byte[] data = null;

      try {
         store = RecordStore.openRecordStore(storeName(slot), false);
         data = store.getRecord(1);
      } catch (Exception e) {
         ;
      }

      closeStore(store);
      return data;
   }

   /**
    * Keeps one record per slot: it overwrites record 1 or adds it the first time. The store is
    * created only if opening it fails. recordIndex is never read.
    */
   private static boolean writeRecord(int slot, int recordIndex, byte[] data) {
      boolean written = false;
      RecordStore store = null;
      String name = storeName(slot);

      try {
         try {
            store = RecordStore.openRecordStore(name, false);
         } catch (Exception e) {
            // Passing null to closeStore does nothing, because closeStore skips null.
            closeStore(null);
            store = RecordStore.openRecordStore(name, true);
         }

         store.setRecord(1, data, 0, data.length);
         written = true;
      } catch (InvalidRecordIDException e) {
         // the store has no first record yet
         try {
            store.addRecord(data, 0, data.length);
            written = true;
         } catch (Exception e2) {
            ;
         }
      } catch (Exception e) {
         ;
      }

      closeStore(store);
      return written;
   }

   private static void closeStore(RecordStore store) {
      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Replaces "%0s", "%1s" and so on with args[i], then turns any leftover "%s" into a plain "s".
    * A null arg becomes "".
    */
   private static String fillArgs(String text, String[] args) {
      for(int i = 0; i < args.length; ++i) {
         text = replaceAll(text, "%" + i + "s", args[i]);
      }

      text = replaceAll(text, "%s", "s");
      return text;
   }

   private static String replaceAll(String text, String pattern, String replacement) {
      if(replacement == null) {
         replacement = "";
      }

      int index;
      // Each pass rebuilds text with the first match replaced. The loop only ends when the pattern
      // no longer occurs, so a replacement that contains its own pattern never stops.
      for(; (index = text.indexOf(pattern)) != -1; text = text.substring(0, index) + replacement + text.substring(index + pattern.length())) {
         ;
      }

      return text;
   }

   public static boolean parseBool(String value) {
      // Only "true" in any case, or exactly "1", is true. Null and every other string are false.
      if(value != null && ("true".equals(value.toLowerCase()) || "1".equals(value))) {
         return true;
      }

      return false;
   }

   /**
    * Arms timer index for duration ticks. timerReload[index] is the reload amount, and it is
    * zeroed here, so the timer fires once.
    */
   private static void startTimer(int index, int duration) {
      timerReload[index] = 0;
      timerRemaining[index] = duration;
      timerRunning[index] = true;
   }

   /**
    * Counts timer index down by delta. It returns true on the tick the timer reaches zero or
    * below. The timer reloads by timerReload[index] if that is positive; otherwise the timer
    * stops. With 5 left and delta 8, it returns true and the new value is -3 plus the reload.
    */
   private static boolean advanceTimer(int index, int delta) {
      boolean expired = false;
      if(timerRunning[index]) {
         timerRemaining[index] -= delta;
         if(timerRemaining[index] <= 0) {
            if(timerReload[index] > 0) {
               timerRemaining[index] += timerReload[index];
            } else {
               timerRunning[index] = false;
            }

            expired = true;
         }
      }

      return expired;
   }

   private static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Each pushClip must be matched by a popClip on the same Graphics. popClip on an empty stack
    * throws EmptyStackException.
    */
   public static void pushClip(Graphics g) {
      clipStack.push(new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
   }

   public static void popClip(Graphics g) {
      int[] clip = (int[])clipStack.pop();
      g.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   private static void resetClip(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   public static void onKeyEvent(int keyCode, boolean pressed) {
      // Input is ignored while state is 2, 3, 5 or 16, or while a redraw is pending.
      if(state != 2 && state != 5 && state != 3 && state != 16 && !redrawNeeded) {
         if(keyTransEnabled && customKeyTable != null) {
            // customKeyTable holds (from, to) pairs. Every pair whose from matches is applied in
            // order, so a later pair can remap an earlier result.
            for(int i = 0; i < customKeyTable.length; i += 2) {
               if(customKeyTable[i] == keyCode) {
                  keyCode = customKeyTable[i + 1];
               }
            }
         }

         // With Glu-Walkman-Button-Kill, key code -22 changes to state 48 (exit) before the normal
         // handling.
         if(walkmanKill && keyCode == -22) {
            changeState(48);
         }

         int flag = keyFlag(keyCode);
         if(pressed) {
            // leftSide picks which soft command a soft key fires. softkeysReversed swaps the
            // mapping, so the left key reaches minusCommand and the right key reaches plusCommand.
            int leftSide = 1;
            int rightSide = -1;
            if(softkeysReversed) {
               leftSide = -1;
               rightSide = 1;
            }

            boolean handled;
            softkey: {
               // Soft keys are matched by their code or its negation, because devices report soft
               // keys with either sign.
               if(keyCode != leftKeyCode && keyCode != -leftKeyCode) {
                  if(keyCode != rightKeyCode && keyCode != -rightKeyCode) {
                     handled = false;
                     break softkey;
                  }

                  leftSide = rightSide;
               }

               Command command = plusCommand;
               char[] label = leftSoftkeyLabel;
               if(leftSide == -1) {
                  command = minusCommand;
                  label = rightSoftkeyLabel;
               }

               // A soft key whose label is blank fires nothing, yet still counts as handled, so it
               // never becomes a game key.
               if(label != spaceChars) {
                  handleCommand(command);
               }

               handled = true;
            }

            if(handled) {
               return;
            }

            if(keyCode == backKeyCode) {
               addFlags(10485760);
               return;
            }

            // The two flags tested here are only recorded as presses (pendingPresses) and never as
            // held (heldKeys).
            if(flag != 4194304 && flag != 2097152) {
               heldKeys |= flag;
            }

            addFlags(flag);
         } else {
            // A key release clears the released key's held flag, or all held flags with
            // releaseAllKeys.
            heldKeys &= ~flag;
            if(releaseAllKeys) {
               heldKeys = 0;
            }

         }
      }
   }

   private static void clearKeys() {
      heldKeys = 0;
      pressedKeys = 0;
      pendingPresses = 0;
   }

   /**
    * Digits, '*' and '#' (codes 35, 42, 48–57) map to fixed bits. Other keys go through the canvas
    * game action. Unknown keys and lookup failures map to a catch-all bit.
    */
   private static int keyFlag(int keyCode) {
      switch(keyCode) {
      case Canvas.KEY_POUND:
         return 1024;
      case Canvas.KEY_STAR:
         return 512;
      case Canvas.KEY_NUM0:
         return 1048576;
      case Canvas.KEY_NUM1:
         return 524288;
      case Canvas.KEY_NUM2:
         return 262144;
      case Canvas.KEY_NUM3:
         return 131072;
      case Canvas.KEY_NUM4:
         return 65536;
      case Canvas.KEY_NUM5:
         return 32768;
      case Canvas.KEY_NUM6:
         return 16384;
      case Canvas.KEY_NUM7:
         return 8192;
      case Canvas.KEY_NUM8:
         return 4096;
      case Canvas.KEY_NUM9:
         return 2048;
      default:
         int action = 0;

         try {
            action = canvas.getGameAction(keyCode);
         } catch (Exception e) {
            ;
         }

         switch(action) {
         case Canvas.UP:
            return 256;
         case Canvas.LEFT:
            return 64;
         case Canvas.RIGHT:
            return 32;
         case Canvas.DOWN:
            return 128;
         case Canvas.FIRE:
            return 16777232;
         case Canvas.GAME_A:
            return 8;
         case Canvas.GAME_B:
            return 4;
         case Canvas.GAME_C:
            return 2;
         case Canvas.GAME_D:
            return 1;
         default:
            return 33554432;
         }
      }
   }

   private static boolean hasHeld(int mask) {
      return (heldKeys & mask) != 0;
   }

   private static boolean hasPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   private static void addFlags(int mask) {
      pendingPresses |= mask;
   }

   /**
    * A command whose priority matches the left soft-key index posts the left-key flags, but only
    * when a left label is shown. The right soft-key priority always posts the back flags.
    */
   public static void handleCommand(Command command) {
      if(command != null) {
         int priority;
         if((priority = command.getPriority()) == softkeyLeftIndex) {
            if(leftSoftkeyLabel != spaceChars) {
               addFlags(20971520);
            }
         } else if(priority == softkeyRightIndex) {
            addFlags(10485760);
         }

      }
   }

   /**
    * Bits of mode pick the labels. mode & 21 chooses the left label and mode & 74 the right.
    * Because 32 is not in the mask 21, case 32 can never match, and mode 1|4 falls to the default.
    */
   private static void setSoftkeys(int mode) {
      switch(mode & 21) {
      case 1:
         leftSoftkeyLabel = okLabel;
         leftSoftkeyFrame = 0;
         break;
      case 4:
         leftSoftkeyLabel = helpChars;
         leftSoftkeyFrame = 0;
         break;
      case 16:
         leftSoftkeyLabel = optionChars;
         leftSoftkeyFrame = 4;
         break;
      case 32:
         leftSoftkeyLabel = quitChars;
         leftSoftkeyFrame = 5;
         break;
      default:
         leftSoftkeyLabel = spaceChars;
         leftSoftkeyFrame = -1;
      }

      switch(mode & 74) {
      case 2:
         rightSoftkeyLabel = backLabel;
         rightSoftkeyFrame = 1;
         break;
      case 8:
         rightSoftkeyLabel = pauseLabel;
         rightSoftkeyFrame = 2;
         break;
      case 64:
         rightSoftkeyLabel = null;
         rightSoftkeyFrame = 1;
         break;
      default:
         rightSoftkeyLabel = spaceChars;
         rightSoftkeyFrame = -1;
      }

      // softkeySprite must be non-null before the first call, or this throws NullPointerException.
      barHeight = softkeySprite.getHeight();
   }

   // Ring buffer layout: [0] = head index, [1] = item count, items start at index 2.
   public static int[] makeBuffer(int capacity) {
      int[] buffer = null;
      if(capacity > 0) {
         buffer = new int[capacity + 2];
      }

      return buffer;
   }

   public static boolean isEmpty(int[] buffer) {
      return buffer[1] == 0;
   }

   public static int peekFirst(int[] buffer) {
      int value;
      if(buffer[1] == 0) {
         value = -1;
      } else {
         // Returns -1 when empty. Stored values of -1 therefore cannot be told apart from an empty
         // buffer.
         value = buffer[buffer[0] + 2];
      }

      return value;
   }

   public static int peekAt(int[] buffer, int offset) {
      int value;
      if(buffer[1] == 0) {
         value = -1;
      } else {
         // Wraps modulo capacity as pushLast does: with capacity 4, head 3 and offset 1, this reads
         // item slot 0.
         value = buffer[(buffer[0] + offset) % (buffer.length - 2) + 2];
      }

      return value;
   }

   public static int popFirst(int[] buffer) {
      int value;
      // A stored -1 cannot be popped: peekFirst reports it as empty, so nothing is removed.
      if((value = peekFirst(buffer)) != -1) {
         buffer[0]++;
         if(buffer[0] == buffer.length - 2) {
            buffer[0] = 0;
         }

         --buffer[1];
      }

      return value;
   }

   public static void pushLast(int[] buffer, int value) {
      int count;
      // A push to a full buffer is silently dropped.
      if((count = buffer[1]) < buffer.length - 2) {
         // The tail wraps modulo capacity: with capacity 4, head 3 and count 2, the value goes to
         // item slot 1.
         buffer[(buffer[0] + count) % (buffer.length - 2) + 2] = value;
         ++buffer[1];
      }

   }

   public static int sizeOf(int[] buffer) {
      return buffer[1];
   }

   public static void clearBuffer(int[] buffer) {
      buffer[0] = 0;
      buffer[1] = 0;
   }

   /**
    * Bit i comes from bitMasks[i], so bitMasks must be at least as long as flags.
    */
   private static int packMask(boolean[] flags) {
      int length = flags.length;
      int mask = 0;

      for(int i = 0; i < length; ++i) {
         int bit = bitMasks[i];
         if(flags[i]) {
            mask |= bit;
         }
      }

      return mask;
   }

   /**
    * Returns the low count bits set: count 3 gives 7. Count 0 or less gives 0. Count 32 gives 0
    * because the shift overflows.
    */
   private static int maskOf(int count) {
      int mask = 1;

      for(int i = 0; i < count; i++) {
         mask <<= 1;
      }

      return mask - 1;
   }

   private static Object[] menuAction(int unused, int action, Object[] args, Object[] result) {
      switch (action) {
         case 0: {
            // data[5] is written below, so pairIndices[0] must be at least 4.
            int total = 2 + pairIndices[0];
            Object[] data = new Object[total];
            System.arraycopy(args, 0, data, 0, 2);
            data[5] = args[2];
            int[] info = (int[]) data[1];
            String[] labels = null;
            String[] labels2 = null;
            if (info[2] < 0) {
               labels = (String[]) buildLabels(0, 0, data);
               labels2 = (String[]) buildLabels(0, 1, data);
            }

            data[3] = labels;
            data[4] = labels2;
            int infoCount = info[1];
            String first = labels2 == null ? null : labels2[0];
            String second = labels2 == null ? null : labels2[1];
            setMode(1);
            Object[] packed = splitByMask(labels, infoCount);
            contentItems = (Object[]) packed[0];
            contentOffsets = (int[]) packed[1];
            cursor = 0;
            setTexts(first, second);
            refresh();
            int index = 0;

            // Places the cursor on the item whose offset equals info[3]. If none matches, index
            // ends at contentOffsets.length.
            while (index < contentOffsets.length && info[3] != contentOffsets[index]) {
               ++index;
            }

            scrollToItem(index);
            result = data;
            break;
         }
         case 1: {
            if (result != null) {
               result[2] = args[0];
            }

            int[] bounds = (int[]) args[0];
            setBounds(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4]);
            break;
         }
         case 2:
            paint((Graphics) args[0]);
            break;
         case 3:
            ((int[]) result[1])[3] = contentOffsets[cursor];
      }

      return result;
   }

   private static void loadPhase(int part) {
      switch (part) {
         case 1:
            if (livesPanel == null) {
               // noCaching is raised while images load. If a load throws, it stays true,
               // because no finally resets it.
               noCaching = true;
               backKeyIcon = new GameCore(loadBytes(570819065));
               okKeyIcon = new GameCore(loadBytes(570819058));
               coinSprite = new GameCore(loadBytes(587137506));
               shopKeyIcon = new GameCore(loadBytes(587137575));
               levelIcon = new GameCore(loadBytes(587137606));
               cashIcon = new GameCore(loadBytes(587137495));
               bankIcon = new GameCore(loadBytes(587137535));
               pauseKeyIcon = new GameCore(loadBytes(570819063));
               hudCorner = new GameCore(loadBytes(570819110));
               livesPanel = new GameCore(loadBytes(570819117));
               lifeIcon = new GameCore(loadBytes(570819132));
               labelIcon = new GameCore(loadBytes(570556847));
               noCaching = false;
            }
            break;
         case 2:
            noCaching = true;
            // Only rows 0–5 are filled. Rows 3–5 fill only columns 0 and 1, and rows 6–8 stay
            // null, so callers must null-check the frames.
            if (stationStageSprites == null) {
               stationStageSprites = new GameCore[9][5];
               stationStageSprites[0][0] = new GameCore(loadBytes(570819140));
               stationStageSprites[0][1] = new GameCore(loadBytes(570819130));
               stationStageSprites[0][2] = new GameCore(loadBytes(570819066));
               stationStageSprites[0][3] = new GameCore(loadBytes(570819039));
               stationStageSprites[0][4] = new GameCore(loadBytes(570819030));
               stationStageSprites[1][0] = new GameCore(loadBytes(570819054));
               stationStageSprites[1][1] = new GameCore(loadBytes(570819052));
               stationStageSprites[1][2] = new GameCore(loadBytes(570819081));
               stationStageSprites[1][3] = new GameCore(loadBytes(570819123));
               stationStageSprites[1][4] = new GameCore(loadBytes(570819156));
               stationStageSprites[2][0] = new GameCore(loadBytes(570819127));
               stationStageSprites[2][1] = new GameCore(loadBytes(570819120));
               stationStageSprites[2][2] = new GameCore(loadBytes(570819077));
               stationStageSprites[2][3] = new GameCore(loadBytes(570819122));
               stationStageSprites[2][4] = new GameCore(loadBytes(570819022));
               stationStageSprites[3][0] = new GameCore(loadBytes(570819138));
               stationStageSprites[3][1] = new GameCore(loadBytes(570819037));
               stationStageSprites[4][0] = new GameCore(loadBytes(570819041));
               stationStageSprites[4][1] = new GameCore(loadBytes(570819141));
               stationStageSprites[5][0] = new GameCore(loadBytes(570819118));
               stationStageSprites[5][1] = new GameCore(loadBytes(570819080));
            }

            if (floorSprite == null) {
               floorSprite = new GameCore(loadBytes(570819053));
            }

            noCaching = false;
            break;
         case 3:
            noCaching = true;
            if (hudPanel == null) {
               hudPanel = new GameCore(loadBytes(570819076));
               endlessHudPanel = new GameCore(loadBytes(570819074));
               goalIcon = new GameCore(loadBytes(587137623));
               expertGoalIcon = new GameCore(loadBytes(587137601));
            }

            if (storeSprite == null) {
               storeSprite = new GameCore(loadBytes(570819075));
            }

            noCaching = false;
      }
   }
    private static int difficultyIndex;

    private static void processState(int step) {
        gamesPlayed = levelNum;
        highScore = worldNum;

        switch(step) {
            case 0:
                Board.resetGame();
                activeTutorial = 0;
                if (gameMode == 1) {
                    loadWorldStations(worldNum, true);
                    if (difficultyIndex == 0) {
                        Board.paceTable = difficultyTableA;
                    } else {
                        if (difficultyIndex == 1) {
                            Board.paceTable = difficultyTableB;
                        } else {
                            Board.paceTable = difficultyTableC;
                        }
                    }

                    accentColor = accentColors[0];
                    colorTop = topColors[0];
                    tutorialsSeen = 16777215;
                } else {
                    if (hasRecords(1)) {
                        byte[] data = readRecord(1, 1);
                        // Save layout, version 1: 4-byte ints for cash, bank, furthest world and
                        // level, then 25 expert flags, then tutorialsSeen, the staff choice, and the
                        // staff's and the helper's speed levels, then one spare byte and nine
                        // station stage bytes. This read order must match saveState exactly.
                        int pos = 0;
                        int version = readInt(data, 0);
                        pos += 4;
                        if (version == 1) {
                            cash = readInt(data, 4);
                            pos += 4;
                            bank = readInt(data, 8);
                            pos += 4;
                            furthestWorld = readInt(data, 12);
                            pos += 4;
                            furthestLevel = readInt(data, 16);
                            pos += 4;

                            for(int row = 0; row < 5; row++) {
                                for(int col = 0; col < 5; col++) {
                                    int cell = readInt(data, pos);
                                    expertPassed[row * 5 + col] = cell > 0;
                                    pos += 4;
                                }
                            }

                            tutorialsSeen = readInt(data, pos);
                            pos += 4;
                            staffChoice = readInt(data, pos);
                            pos += 4;
                            CursorController.setLevel(readInt(data, pos));
                            pos += 4;
                            Player2.setLevel(readInt(data, pos));
                            pos += 4;
                            // Skips the spare byte that saveState writes as 0 before the unit
                            // stages.
                            pos++;
                            // Progress is flattened to one index, five levels per world; world 2
                            // level 3 gives (2-1)*5+3-1 = 7.
                            int savedIdx = (worldNum - 1) * 5 + levelNum - 1;
                            int cursorIdx = (furthestWorld - 1) * 5 + furthestLevel - 1;
                            // Saved units are used only past the first level of a world and when
                            // the current level is at most one beyond the stored cursor; otherwise
                            // the level is loaded fresh.
                            if (levelNum != 1 && savedIdx <= cursorIdx + 1) {
                                loadWorldStations(worldNum, false);
                                if (savedIdx >= cursorIdx) {
                                    for(int slot = 0; slot < 9; ++slot) {
                                        byte value;
                                        // A stored byte of -1 marks an empty slot; any other value
                                        // is the stage the unit is restored at. Slots start at 1,
                                        // so byte slot maps to unit slot+1.
                                        if ((value = data[pos + slot]) != -1) {
                                            Board.stations[slot + 1].spawn(Board.stationKinds[slot + 1], slot + 1, value);
                                        } else {
                                            Board.stations[slot + 1].resetState();
                                        }

                                        ++pos;
                                    }
                                } else {
                                    loadWorldStations(worldNum, true);
                                }

                                CreatureHand.clearQueue();
                            } else {
                                loadWorldStations(worldNum, true);
                            }
                        } else {
                            // An unknown save version is not read further; play restarts at world
                            // 1, level 1.
                            levelNum = 1;
                            worldNum = 1;
                            loadWorldStations(1, true);
                        }
                    } else {
                        levelNum = 1;
                        worldNum = 1;
                        tutorialsSeen = 0;
                        loadWorldStations(worldNum, true);
                    }

                    Hashtable props = new Hashtable();
                    loadProperties(props, "/loc" + worldNum + "_lev" + levelNum + ".txt");
                    // parseInt and charAt throw if the keys gl, ex, ui, pnum or a numbered t, p or
                    // s key is missing from the level file.
                    goalLimit = Integer.parseInt((String)props.get("gl"));
                    expertGoal = Integer.parseInt((String)props.get("ex"));
                    levelType = ((String)props.get("ui")).charAt(0);
                    int lnbIndex = mapNameToIndex((String)props.get("lnb"), true);

                    for(int idx = 0; idx < Unit.breedOrder.length; ++idx) {
                        if (Unit.breedOrder[idx] == lnbIndex) {
                            Unit.turnCount = idx;
                        }
                    }

                    // turnCount is capped at 4, and levelType becomes '-' when the cap applies.
                    if (Unit.turnCount > 4) {
                        Unit.turnCount = 4;
                        levelType = '-';
                    }

                    int count;
                    Board.arrivalTypes = new int[count = Integer.parseInt((String)props.get("pnum"))];
                    Board.arrivalDelays = new int[count];
                    Board.arrivalStops = new int[count];
                    // timeLeft starts at 1000 and grows by every arrival delay in milliseconds, so
                    // two arrivals 5 and 10 seconds apart give 1000+5000+10000 = 16000.
                    Board.timeLeft = 1000;

                    for(int idx = 0; idx < count; ++idx) {
                        // Arrival keys are numbered from 1 (t1, p1, s1) while the arrays are indexed
                        // from 0.
                        Board.arrivalDelays[idx] = Integer.parseInt((String)props.get("t" + (idx + 1))) * 1000;
                        Board.timeLeft += Board.arrivalDelays[idx];
                        String breedName = (String)props.get("p" + (idx + 1));
                        Board.arrivalTypes[idx] = mapNameToIndex(breedName, false);
                        String stopsText = (String)props.get("s" + (idx + 1));
                        int stopsCode = -1;
                        // Stop codes map to stop sets 0 to 6; "bga" and "***" both give 6, "*"
                        // and "**" are rolled with Unit.rollValue, and any other code leaves -1.
                        if (stopsText.equals("b")) {
                            stopsCode = 0;
                        } else if (stopsText.equals("g")) {
                            stopsCode = 1;
                        } else if (stopsText.equals("a")) {
                            stopsCode = 2;
                        } else if (stopsText.equals("bg")) {
                            stopsCode = 3;
                        } else if (stopsText.equals("ba")) {
                            stopsCode = 4;
                        } else if (stopsText.equals("ga")) {
                            stopsCode = 5;
                        } else if (!stopsText.equals("bga") && !stopsText.equals("***")) {
                            if (stopsText.equals("*")) {
                                stopsCode = Unit.rollValue(1);
                            } else if (stopsText.equals("**")) {
                                stopsCode = Unit.rollValue(2);
                            }
                        } else {
                            stopsCode = 6;
                        }

                        Board.arrivalStops[idx] = stopsCode;
                    }

                    if (levelType == 'p') {
                        introducedBreed = Board.arrivalTypes[0];
                    } else {
                        introducedBreed = -1;
                    }

                    // The first level of a world clears cash, earnings, streaks and speed levels;
                    // bank is cleared only at the very start of world 1.
                    if (levelNum == 1) {
                        cash = 0;
                        levelEarnings = 0;
                        streakTotal = 0;
                        streakBonusTotal = 0;
                        CursorController.resetLevel();
                        Player2.resetLevel();
                        if (worldNum == 1) {
                            bank = 0;
                        }
                    }

                    lostCount = 0;
                    servedCount = 0;
                    levelStartBank = bank;
                    levelStartCash = cash;
                    // The combo colors are reset on a world change, on a first level, or when a
                    // reload was requested; otherwise they carry over between levels.
                    if (previousWorld != worldNum || levelNum == 1 || colorResetPending) {
                        colorResetPending = false;
                        accentColor = accentColors[0];
                        colorTop = topColors[0];
                    }

                    previousWorld = worldNum;
                }
                break;
            case 1:
                loadSprites();
                break;
            case 2:
            default:
                break;
            case 3:
                stopMusicPending = true;
        }

        System.gc();
    }

    /**
     * Writes the layout that processState reads for version 1. Buffer size 160 covers 4 + 16 + 100
     * + 16 + 1 + 9 = 146 bytes used; a reused buffer is zeroed first so no old bytes remain.
     */
    private static void saveState() {
        if (saveBuffer == null) {
            saveBuffer = new byte[160];
        } else {
            for(int idx = 0; idx < saveBuffer.length; ++idx) {
                saveBuffer[idx] = 0;
            }
        }

        int pos = 0;
        writeInt(saveBuffer, 0, 1);
        pos += 4;
        writeInt(saveBuffer, 4, cash);
        pos += 4;
        writeInt(saveBuffer, 8, bank);
        pos += 4;
        int cur = (worldNum - 1) * 5 + levelNum - 1;
        int cursorIdx = (furthestWorld - 1) * 5 + furthestLevel - 1;
        // Stores whichever is further, the current level or the saved furthest, so progress never
        // moves backward.
        if (cur > cursorIdx) {
            writeInt(saveBuffer, 12, worldNum);
        } else {
            writeInt(saveBuffer, 12, furthestWorld);
        }

        pos += 4;
        if (cur > cursorIdx) {
            writeInt(saveBuffer, 16, levelNum);
        } else {
            writeInt(saveBuffer, 16, furthestLevel);
        }

        pos += 4;

        int r;
        int c;
        for(r = 0; r < 5; ++r) {
            int rowBase = r * 5;

            for(c = 0; c < 5; ++c) {
                int flag;
                if (expertPassed[rowBase + c]) {
                    flag = 1;
                } else {
                    flag = 0;
                }

                writeInt(saveBuffer, pos, flag);
                pos += 4;
            }
        }

        writeInt(saveBuffer, pos, tutorialsSeen);
        pos += 4;
        writeInt(saveBuffer, pos, staffChoice);
        pos += 4;
        writeInt(saveBuffer, pos, CursorController.getLevel());
        pos += 4;
        writeInt(saveBuffer, pos, Player2.getLevel());
        pos += 4;
        // Spare byte is always 0; processState skips it.
        saveBuffer[pos] = 0;
        ++pos;

        // A station slot with no station or kind -1 is written as -1, which processState restores as an
        // empty slot.
        for(c = 0; c < 9; ++c) {
            if (Board.stations[c + 1] != null && Board.stations[c + 1].kind != -1) {
                saveBuffer[c + pos] = (byte)Board.stations[c + 1].getStage();
            } else {
                saveBuffer[c + pos] = -1;
            }

            ++pos;
        }

        writeRecord(1, 1, saveBuffer);
    }

    private static void loadSprites() {
        if (sprites == null) {
            sprites = new GameCore[11];
        } else {
            for(int idx = 0; idx < sprites.length; ++idx) {
                sprites[idx] = null;
            }
        }

        for(int idx = 0; idx < 11; ++idx) {
            loadSprite(idx);
        }

    }

    private static void loadSprite(int slot) {
        GameCore sprite;
        if ((sprite = getSprite(slot)) != null) {
            sprites[slot] = sprite;
        }

    }

    /**
     * Frame for the next stage: index 1 for an empty slot, stage+2 for a live unit, null once the
     * unit is at its max stage.
     */
    private static GameCore getNextStageSprite(int slot) {
        if (slot > Board.stations.length - 1) {
            return null;
        } else if (Board.stationKinds[slot] == -1) {
            return null;
        } else if (Board.stations[slot] == null || Board.stations[slot].kind == -1) {
            return stationStageSprites[Board.stationKinds[slot]][1];
        } else {
            return Board.stations[slot].getStage() >= Board.stations[slot].getMaxStage() ? null : stationStageSprites[Board.stationKinds[slot]][Board.stations[slot].getStage() + 2];
        }
    }

    /**
     * Frame for the current stage: index 0 for an empty slot, stage+1 for a live unit, null only
     * when the stage is beyond max. Slots past the stations array or with station kind -1 have no
     * sprite.
     */
    public static GameCore getSprite(int slot) {
        if (slot > Board.stations.length - 1) {
            return null;
        } else if (Board.stationKinds[slot] == -1) {
            return null;
        } else if (Board.stations[slot] == null || Board.stations[slot].kind == -1) {
            return stationStageSprites[Board.stationKinds[slot]][0];
        } else {
            return Board.stations[slot].getStage() > Board.stations[slot].getMaxStage() ? null : stationStageSprites[Board.stationKinds[slot]][Board.stations[slot].getStage() + 1];
        }
    }

    /**
     * Only slots 1 to 9 have a cost; -1 means no cost. A live unit reports its next upgrade cost,
     * an empty slot the base cost for its path.
     */
    private static int getUpgradeCost(int slot) {
        if (slot <= 9 && slot >= 1) {
            if (Board.stationKinds[slot] == -1) {
                return -1;
            } else {
                if (Board.stations[slot] != null && Board.stations[slot].kind != -1) {
                    return Board.stations[slot].getNextCost();
                }

                return costValues[Board.stationKinds[slot]][0];
            }
        } else {
            return -1;
        }
    }

    /**
     * Keeps levelEarnings, cash and bank moving by the same amount and marks the HUD for a redraw.
     */
    public static void addMoney(int amount) {
        levelEarnings += amount;
        cash += amount;
        bank += amount;
        hudDirty = true;
    }

    public static int getBank() {
        return bank;
    }

    public static void countLostPet() {
        ++lostCount;
        hudDirty = true;
    }

    private static void setGameMode(int mode) {
        if (mode == 0) {
            Unit.turnCount = 1;
        } else {
            Unit.turnCount = 4;
        }

        gameMode = mode;
    }

    private static void switchSound(int sound) {
        stopSound();
        if (sound >= 0) {
            playSound(sound, false);
        }
    }

    private static void handleKeys(int dt) {
        if (!pausePending) {
            int key = -1;
            digit8Pressed = false;
            // Keys are checked as bit flags, one per keypad digit 1 to 9, with the first match
            // taking priority; only digit 8 sets digit8Pressed.
            if (hasPressed(524288)) {
                activeIndex = 1;
                key = 1;
                clearModeFlag();
            } else if (hasPressed(262144)) {
                activeIndex = 2;
                key = 2;
                clearModeFlag();
            } else if (hasPressed(131072)) {
                activeIndex = 3;
                key = 3;
                clearModeFlag();
            } else if (hasPressed(65536)) {
                activeIndex = 4;
                key = 4;
                clearModeFlag();
            } else if (hasPressed(32768)) {
                activeIndex = 5;
                key = 5;
                clearModeFlag();
            } else if (hasPressed(16384)) {
                activeIndex = 6;
                key = 6;
                clearModeFlag();
            } else if (hasPressed(8192)) {
                activeIndex = 7;
                key = 7;
                clearModeFlag();
            } else if (hasPressed(4096)) {
                activeIndex = 8;
                key = 8;
                clearModeFlag();
                digit8Pressed = true;
            } else if (hasPressed(2048)) {
                activeIndex = 9;
                key = 9;
                clearModeFlag();
            } else if (hasPressed(1048576)) {
                // Pressing this key while already on index 0 advances the hand selection before
                // index 0 is selected again.
                if (activeIndex == 0) {
                    CreatureHand.moveSelection(1, true);
                }

                activeIndex = 0;
                key = 0;
                queueFocus = 1;
            }

            // Directional keys move the selection over the 3x3 keypad, stopping at its edges
            if ((activeIndex != 1 && activeIndex != 4 && activeIndex != 7 || !hasPressed(64)) && (activeIndex != 1 && activeIndex != 2 && activeIndex != 3 || !hasPressed(256)) && (activeIndex != 3 && activeIndex != 6 && activeIndex != 9 || !hasPressed(32))) {
                // Moving down from the bottom row (7, 8, 9) leaves the keypad for index 0, unless
                // digit 8 was pressed this frame.
                if (activeIndex != 7 && activeIndex != 8 && activeIndex != 9 || !hasPressed(128)) {
                    if (activeIndex == 0) {
                        // At index 0 up jumps to the keypad's 8, and left and right step the hand
                        // selection instead.
                        if (hasPressed(256)) {
                            activeIndex = 8;
                            queueFocus = 0;
                        } else if (hasPressed(32)) {
                            CreatureHand.selectNext(0);
                        } else if (hasPressed(64)) {
                            CreatureHand.selectNext(1);
                        }
                    } else if (hasPressed(64)) {
                        --activeIndex;
                    } else if (hasPressed(32)) {
                        ++activeIndex;
                    } else if (hasPressed(256)) {
                        activeIndex -= 3;
                    } else if (hasPressed(128)) {
                        activeIndex += 3;
                    }
                } else if (!digit8Pressed) {
                    activeIndex = 0;
                    queueFocus = 1;
                }
            }

            // This key fires whichever index is selected, overriding any digit pressed this frame.
            if (hasPressed(16777216)) {
                key = activeIndex;
            }

            if (key != -1) {
                CursorController.pushKey(key);
            }

            staff.update(dt);
            helper.update(dt);
            Board.update(dt);

            // update runs on slots 1 to 10 only, while tick below covers every slot including 0.
            for(int slot = 1; slot < 11; ++slot) {
                if (Board.stations[slot] != null && Board.stations[slot].kind != -1) {
                    Board.stations[slot].update(dt);
                }
            }

            staff.tick(dt);
            helper.tick(dt);

            for(int index = 0; index < Board.stations.length; ++index) {
                if (Board.stations[index] != null && Board.stations[index].kind != -1) {
                    Board.stations[index].tick(dt);
                }
            }

            // Out-of-range timeouts (zero, negative, or above 3000 ms) clear the slot labels;
            // otherwise the timeout counts down by dt.
            if (slotLabelTimer <= 0 || slotLabelTimer > 3000) {
                slotLabelsShown = false;
            } else {
                slotLabelTimer -= dt;
            }
        }
    }

    /**
     * queueFocus 1 marks the selection as being on index 0; a digit key takes it off.
     */
    private static void clearModeFlag() {
        if (queueFocus == 1) {
            queueFocus = 0;
        }

    }
    public static Font2 numberFont;
    public static Font2 labelRenderer;

    /**
     * Runs every init step for the current state in one call: state 101 runs steps 0 to 14, state
     * 102 runs steps 0 to 4, and any other state runs only step 0, which does nothing. The step
     * counter is kept in loadStep, so loadStep is always overwritten here.
     */
    public static void initGame() {
        loadStep = 0;
        int lastStep = 0;
        // The last step is inclusive because the loop below tests with <=. For state 101, steps 2
        // to 5 and 14 hit the default case and do nothing.
        if (state == 101) {
            lastStep = 14;
        } else if (state == 102) {
            lastStep = 4;
        }

        //inits variables, one step per pass
        while (loadStep <= lastStep) {
            // A fresh table is built each time step 0 runs, so keys from an earlier load never
            // carry over.
            Hashtable config;

            if (state == 101) {
                switch (loadStep) {
                    case 0: //loads gameconfig
                        //init arrays if null
                        if (tfValues == null) {
                            // The arrays are allocated once. After that they are zeroed in place,
                            // so any code holding a reference to them keeps a live array.
                            tfValues = new int[10];
                            hfValues = new int[10];
                            serviceTimes = new int[6][4];
                            costValues = new int[6][4];
                            counters = new int[6][4];
                        } else {
                            //reinit arrays
                            for (int i = 0; i < tfValues.length; ++i) {
                                // Only the first four columns of each row are cleared. This
                                // matches the fixed width of 4 used when the arrays are allocated.
                                tfValues[i] = hfValues[i] = 0;
                            }
                            for (int row = 0; row < serviceTimes.length; ++row) {
                                for (int col = 0; col < 4; ++col) {
                                    serviceTimes[row][col] =  (costValues[row][col] = counters[row][col] = 0);
                                }
                            }
                        }
                        //Now load the config file

                        config = new Hashtable();
                        // Every key read below must be present and numeric. A missing key gives
                        // null and a bad value fails Integer.parseInt, and either one aborts init
                        // at this step.
                        loadProperties(config, "/gameconfig.txt");
                        tfValues[0] = Integer.parseInt((String) config.get("york_tf"));
                        tfValues[1] = Integer.parseInt((String) config.get("shitzu_tf"));
                        tfValues[2] = Integer.parseInt((String) config.get("german_tf"));
                        tfValues[3] = Integer.parseInt((String) config.get("beagle_tf"));
                        tfValues[4] = Integer.parseInt((String) config.get("poodle_tf"));
                        tfValues[5] = Integer.parseInt((String) config.get("siam_tf"));
                        tfValues[6] = Integer.parseInt((String) config.get("shorthair_tf"));
                        tfValues[7] = Integer.parseInt((String) config.get("manx_tf"));
                        tfValues[8] = Integer.parseInt((String) config.get("persian_tf"));
                        tfValues[9] = Integer.parseInt((String) config.get("abyssinian_tf"));
                        hfValues[0] = Integer.parseInt((String) config.get("york_hf"));
                        hfValues[1] = Integer.parseInt((String) config.get("shitzu_hf"));
                        hfValues[2] = Integer.parseInt((String) config.get("german_hf"));
                        hfValues[3] = Integer.parseInt((String) config.get("beagle_hf"));
                        hfValues[4] = Integer.parseInt((String) config.get("poodle_hf"));
                        hfValues[5] = Integer.parseInt((String) config.get("siam_hf"));
                        hfValues[6] = Integer.parseInt((String) config.get("shorthair_hf"));
                        hfValues[7] = Integer.parseInt((String) config.get("manx_hf"));
                        hfValues[8] = Integer.parseInt((String) config.get("persian_hf"));
                        hfValues[9] = Integer.parseInt((String) config.get("abyssinian_hf"));
                        serviceTimes[0][0] = Integer.parseInt((String) config.get("bath_time_1"));
                        serviceTimes[0][1] = Integer.parseInt((String) config.get("bath_time_2"));
                        serviceTimes[0][2] = Integer.parseInt((String) config.get("bath_time_3"));
                        serviceTimes[0][3] = Integer.parseInt((String) config.get("bath_time_4"));
                        serviceTimes[1][0] = Integer.parseInt((String) config.get("groom_time_1"));
                        serviceTimes[1][1] = Integer.parseInt((String) config.get("groom_time_2"));
                        serviceTimes[1][2] = Integer.parseInt((String) config.get("groom_time_3"));
                        serviceTimes[1][3] = Integer.parseInt((String) config.get("groom_time_4"));
                        serviceTimes[2][0] = Integer.parseInt((String) config.get("acc_time_1"));
                        serviceTimes[2][1] = Integer.parseInt((String) config.get("acc_time_2"));
                        serviceTimes[2][2] = Integer.parseInt((String) config.get("acc_time_3"));
                        serviceTimes[2][3] = Integer.parseInt((String) config.get("acc_time_4"));
                        // Rows 3 to 5 have only one tier, so only column 0 is loaded for them.
                        // Their columns 1 to 3 stay 0 from the allocation or the reset above.
                        serviceTimes[3][0] = Integer.parseInt((String) config.get("play_time"));
                        serviceTimes[4][0] = Integer.parseInt((String) config.get("massage_time"));
                        serviceTimes[5][0] = Integer.parseInt((String) config.get("jukebox_time"));
                        costValues[0][0] = Integer.parseInt((String) config.get("bath_cost_1"));
                        costValues[0][1] = Integer.parseInt((String) config.get("bath_cost_2"));
                        costValues[0][2] = Integer.parseInt((String) config.get("bath_cost_3"));
                        costValues[0][3] = Integer.parseInt((String) config.get("bath_cost_4"));
                        costValues[1][0] = Integer.parseInt((String) config.get("groom_cost_1"));
                        costValues[1][1] = Integer.parseInt((String) config.get("groom_cost_2"));
                        costValues[1][2] = Integer.parseInt((String) config.get("groom_cost_3"));
                        costValues[1][3] = Integer.parseInt((String) config.get("groom_cost_4"));
                        costValues[2][0] = Integer.parseInt((String) config.get("acc_cost_1"));
                        costValues[2][1] = Integer.parseInt((String) config.get("acc_cost_2"));
                        costValues[2][2] = Integer.parseInt((String) config.get("acc_cost_3"));
                        costValues[2][3] = Integer.parseInt((String) config.get("acc_cost_4"));
                        costValues[3][0] = Integer.parseInt((String) config.get("play_cost"));
                        costValues[4][0] = Integer.parseInt((String) config.get("massage_cost"));
                        costValues[5][0] = Integer.parseInt((String) config.get("jukebox_cost"));
                        serviceBonusBase = Integer.parseInt((String) config.get("service_bonus"));
                        // This runs after the time and cost tables are filled, so initSlotTables sees
                        // the loaded values.
                        initSlotTables();
                        break;
                    case 1:
                        initMenus();
                        Unit.loadSprites();
                        slotNames = new String[10];
                        for (int slot = 0; slot < 10; ++slot) {
                            // The resource ids are consecutive, so slot n reads id base + 220 + n.
                            // Each string is dropped from the cache as soon as it is copied into
                            // slotNames.
                            slotNames[slot] = loadString(220 + slot + 570360024);
                            removeCached(220 + slot + 570360024);
                        }
                        break;
                    case 6:
                        lostCount = 0;
                        servedCount = 0;
                        cash = 0;
                        bank = 0;
                        levelEarnings = 0;
                        streakTotal = 0;
                        streakBonusTotal = 0;
                        // The board gets the height left between the floor sprite and the bottom
                        // bar. For example, a 320 px screen with a 40 px floor and a 30 px bar
                        // gives 250. The floor sprite and hudPanel must already be loaded, which
                        // earlier steps take care of.
                        int boardHeight = screenHeight - floorSprite.getHeight() - hudPanel.getHeight();
                        // The board is created and laid out only on the first pass. Later passes
                        // only restart the round, so the board keeps its first size even if the
                        // screen changes.
                        if (board == null) {
                            board = new Board();
                            Board.initLevel(screenWidth, boardHeight);
                        } else {
                            Board.restartRound();
                        }
                        break;
                    case 7:
                        processState(0);
                        break;
                    case 8:
                        processState(1);
                        break;
                    case 9:
                        processState(2);
                        break;
                    case 10:
                        processState(3);
                        break;
                    case 11:
                        if (staff == null) {
                            staff = new CursorController();
                        }
                        if (helper == null) {
                            helper = new Player2();
                        }
                        CursorController.init();
                        Player2.init();
                        // Bonus and level progress are reset only in mode 1 or on level 1.
                        // Otherwise they carry over between levels, while the held items are
                        // always cleared.
                        if (gameMode == 1 || levelNum == 1) {
                            CursorController.resetLevel();
                            Player2.resetLevel();
                        }
                        break;



                    case 12:
                        // The flag is raised only while these two sprites are being built. The
                        // constructors may read it.
                        noCaching = true;
                        if (cornerSprite == null) {
                            cornerSprite = new GameCore(loadBytes(570819047), 15);
                        }

                        if (jukeboxReadySprite == null) {
                            jukeboxReadySprite = new GameCore(loadBytes(570819129));
                        }
                        noCaching = false;
                        break;
                    case 13:
                        // The renderers are filled only if still unset, so a renderer set
                        // elsewhere before this step is kept.
                        if (numberFont == null) {
                            numberFont = defaultRenderer;
                            labelRenderer = defaultRenderer;
                        }
                        break;
                    default:
                        break;
                }
                // A collection is requested after each step of state 101 to free loading garbage
                // before the next step.
                System.gc();
            } else if (state == 102) {
                processState(loadStep);
            }
            ++loadStep;
        }

    }


    /**
     * Events are single bits. Each bit is recorded in tutorialsSeen for good, so a message shows at
     * most once per session. A message also waits until activeTutorial is 0, meaning no other
     * message is on screen. The 3000 stored in tutorialTimer is counted down by tickTutorial.
     */
    public static void showTutorial(int event) {
        // each message shows only once and only when none is pending; event 65536 always passes
        if ((tutorialsSeen & event) == 0 && activeTutorial == 0 || event == 65536) {
            tutorialsSeen |= event;
            activeTutorial = event;
            tutorialTimer = 3000;
            switch (activeTutorial) {
                case 1: {
                    String message = fillArgs(loadString(570360220),
                            new String[] {loadString(570360243)});
                    showMessage(message);
                    break;
                }
                case 2: {
                    String message = fillArgs(loadString(570360221), new String[] {loadString(570360243)});
                    showMessage(message);
                    break;
                }
                case 4:
                    showMessage(loadString(570360222));
                    break;
                case 8: {
                    String message = fillArgs(loadString(570360223), new String[] {loadString(570360243)});
                    showMessage(message);
                    break;
                }
                case 16:
                    showMessage(loadString(570360224));
                    break;
                case 32:
                    showMessage(loadString(570360225));
                    break;
                case 64:
                    showMessage(loadString(570360226));
                    break;
                case 128:
                    showMessage(loadString(570360227));
                    break;
                case 256:
                    showMessage(loadString(570360228));
                    break;
                case 512:
                    showMessage(loadString(570360229));
                    break;
                case 1024:
                    showMessage(loadString(570360230));
                    break;
                case 2048:
                    showMessage(loadString(570360231));
                    break;
                case 4096:
                    showMessage(loadString(570360232));
                    break;
                case 8192:
                    slotLabelsShown = true;
                    showMessage(loadString(570360233));
                    break;
                case 16384:
                    showMessage(loadString(570360234));
                    break;
                case 32768:
                    showMessage(loadString(570360235));
                    break;
                case 65536:
                    // A value of -1 means there is no level to describe. In that case only the
                    // redraw flag is set.
                    if (introducedBreed != -1) {
                        int textId = Unit.resourceFor(introducedBreed);
                        int titleId = 570360211;

                        scrollY = 0;
                        // -1 marks the scroll fields as unused until the overflow check below sets
                        // them.
                        scrollContentHeight = thumbLength = trackLength = thumbOffset = -1;
                        scrollable = false;
                        secondBlockTop = 0;
                        setSoftkeys(1);
                        dialogKind = 7;
                        dialogVisible = true;
                        dialogSelection = 0;
                        currentText = null;

                        dialogX = 0;

                        dialogWidth = screenWidth;
                        // The text is wrapped 18 px narrower than the screen. Row 2 of the wrap
                        // result holds the lines, so line count times line height gives the block
                        // height.
                        textLines = font.wrapText(loadString(titleId), dialogWidth - 18);
                        int titleHeight = textLines[2].length * font.getHeight();
                        secondTextLines = font.wrapText(loadString(textId), dialogWidth - 18);
                        // The total height is the title, the body, one spare line and 3 px of
                        // padding.
                        scrollContentHeight =
                                titleHeight + (secondTextLines[2].length * font.getHeight()) + font.getHeight() + 3;
                        dialogHeight = screenHeight;
                        dialogY = 0;
                        contentTop = 4;
                        // text taller than the screen: set up scrolling
                        if (dialogHeight <= (scrollContentHeight + 10)) {
                            scrollable = true;
                            scrollY = 0;
                            int trackHeight = screenHeight - 19;
                            trackLength = trackHeight;
                            thumbLength = (trackHeight * trackHeight) / scrollContentHeight;
                            thumbOffset = 0;
                        }
                        // Both strings are released once they are wrapped, because only the
                        // wrapped copies are used from here on.
                        unloadAll(new int[] {titleId, textId});
                        setSoftkeys(0);
                    }
                    hudDirty = true;
                    break;
                case 131072: {
                    String message = fillArgs(loadString(570360236),
                            new String[] {slotNames[0], slotNames[1], slotNames[1], slotNames[4]});
                    showMessage(message);
                    break;
                }
                case 262144:
                    showMessage(loadString(570360237));
                    break;
                default:
                    break;
            }
        }
        // A redraw is always requested, even when the event was rejected.
        hudDirty = true;
    }

    /**
     * Returns false when no message is pending, so the caller can run normal play. While a message
     * is up, this consumes input and counts down its time by delta.
     */
    private static boolean tickTutorial(int delta) {
        if (activeTutorial != 0) {
            int result = handleInput();
            tutorialTimer -= delta;
            if (result == 0) {
                hudDirty = true;
                int old = activeTutorial;
                activeTutorial = 0;
                // some messages are followed by another one
                if (old == 8192) {
                    showTutorial(131072);
                } else if (old == 131072) {
                    showTutorial(262144);
                } else if (old == 262144) {
                    slotLabelTimer = 3000;
                } else if (old == 1) {
                    showTutorial(2);
                }
            }
            // A result of -1 means input was not handled. Any other result resets the top step: to
            // 24 in mode 1 or states 109 to 116, and to 8 otherwise.
            if (result != -1) {
                if (gameMode != 0 || (state >= 109 && state <= 116)) {
                    setSoftkeys(24);
                } else {
                    setSoftkeys(8);
                }
            }
            if (gameMode == 0 && dialogVisible && dialogKind == 5) {
                setSoftkeys(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs pushCurrentState as if in newState, then puts the real state back. Nothing else is
     * changed for good.
     */
    private static void pushState(int newState) {
        int old = state;
        state = newState;
        pushCurrentState();
        state = old;
    }

    private static void drawStations(Graphics graphics) {
        Creature station;
        // Slot 0 is skipped here and is drawn by drawBottomBar. Slots with a null unit or kind -1
        // are skipped.
        for (int i = 1; i <= 9; ++i) {
            if ((station = Board.stations[i]) != null && station.kind != -1) {
                // This offset is half of sprite 1's size and is used for every slot. It shifts the
                // label to the cell's top-left.
                int halfWidth = sprites[1].getWidth() / 2;
                int halfHeight = sprites[1].getHeight() / 2;
                if (station.kind == 0) {
                    sprites[i].drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], Graphics.HCENTER | Graphics.VCENTER);
                } else if (station.kind == 1) {
                    sprites[i].drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], Graphics.HCENTER | Graphics.VCENTER);
                } else if (station.kind == 2) {
                    sprites[i].drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], Graphics.HCENTER | Graphics.VCENTER);
                } else if (station.kind == 5) {
                    sprites[i].drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], Graphics.HCENTER | Graphics.VCENTER);
                    if (Creature.jukeboxReady) {
                        jukeboxReadySprite.drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (station.kind == 4) {
                    sprites[i].drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], Graphics.HCENTER | Graphics.VCENTER);
                } else if (station.kind == 3) {
                    sprites[i].drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], Graphics.HCENTER | Graphics.VCENTER);
                }
                if (slotLabelsShown) {
                    labelIcon.drawAnchored(graphics, Board.slotPos[i][0] - halfWidth,
                            (Board.slotPos[i][1] - halfHeight), Graphics.HCENTER | Graphics.VCENTER);
                    labelRenderer.drawString(graphics, slotNames[i],
                                    (Board.slotPos[i][0] - halfWidth + 1),
                                    (Board.slotPos[i][1] - halfHeight + 2), Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        Board.paint(graphics);
    }

    /**
     * The value is computed once and cached, with 0 meaning not yet computed. It will not follow a
     * later change in screen size.
     */
    private static int getStatusY() {
        if (statusY == 0) {
            statusY = screenHeight - hudPanel.getHeight() - (hudPanel.getHeight() / 2);
        }
        return statusY;
    }

    private static void drawBottomBar(Graphics graphics) {
        // The floor is hidden in states 109 to 116.
        if (state < 109 || state > 116) {
            floorSprite.drawAnchored(graphics, screenWidth / 2,
                    screenHeight - hudPanel.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (slotLabelsShown) {
            labelIcon.drawAnchored(graphics, labelIcon.getWidth(),
                    Board.slotPos[0][1], Graphics.HCENTER | Graphics.VCENTER);

            labelRenderer.drawString(graphics, slotNames[0],
                                    labelIcon.getWidth() + 1,
                                    Board.slotPos[0][1] + 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawHud(Graphics graphics) {
        if ((state < 109 || state > 116) && gameMode == 1) {
            livesPanel.drawAnchored(graphics, 0,
                    screenHeight - hudPanel.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            for (int i = 0; i < (maxLives - lostCount); ++i) {
                    lifeIcon.drawAnchored(graphics, 6 + (i * 10),
                            screenHeight - hudPanel.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // Only the life markers are drawn every call. The panel below is drawn only after a redraw
        // request, and the flag is cleared so later calls skip it.
        if (!hudDirty) {
            return;
        }

        hudDirty = false;
        resetClip(graphics);
        // -1 means the offset is not set yet. It is fixed on the first draw from softkeysReversed
        // and is not recomputed if softkeysReversed later flips.
        if (panelOffset == -1) {
            if (softkeysReversed) {
                panelOffset = 0;
            } else {
                panelOffset = hudCorner.getWidth() - pauseKeyIcon.getWidth();

            }
        }
        if (softkeysReversed) {
            hudCorner.drawAnchored(graphics, screenWidth,
                    screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            hudCorner.drawAnchored(graphics, 0,
                    screenHeight, Graphics.BOTTOM | Graphics.LEFT);

            // The clip limits this third arrow to the part right of the bubble's midpoint. The
            // clip is then set back to the full screen.
            graphics.setClip((pauseKeyIcon.getWidth() -
                            (pauseKeyIcon.getWidth() / 2)), 0, screenWidth,
                            screenHeight);

            hudCorner.drawAnchored(graphics, pauseKeyIcon.getWidth(),
                    screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            hudCorner.drawAnchored(graphics, 0,
                    screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            hudCorner.drawAnchored(graphics, screenWidth,
                    screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

            graphics.setClip((screenWidth - pauseKeyIcon.getWidth()), 0,
                            (screenWidth - pauseKeyIcon.getWidth()) + pauseKeyIcon.getWidth() / 2,
                            screenHeight);

            hudCorner.drawAnchored(graphics, (screenWidth - pauseKeyIcon.getWidth()),
                    screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (state == 106 || state == 117 || state == 105) {
            drawSpriteAt(graphics, okKeyIcon, true, false);
        } else if (state < 109) {
            if (!dialogVisible || dialogKind != 5 && dialogKind != 3 && dialogKind != 7) {
                drawSpriteAt(graphics, pauseKeyIcon, false, false);
            }
        } else if (!dialogVisible || dialogKind != 5) {
            drawSpriteAt(graphics, backKeyIcon, false, false);
        }
        if (softkeysReversed) {
            if (gameMode == 0) {
                hudPanel.drawAnchored(graphics, pauseKeyIcon.getWidth(),
                        screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                endlessHudPanel.drawAnchored(graphics, pauseKeyIcon.getWidth(),
                        screenHeight, Graphics.BOTTOM | Graphics.LEFT);

                drawSpriteAt(graphics, shopKeyIcon, true, true);
            }
        } else if (gameMode == 0) {
            hudPanel.drawAnchored(graphics, hudCorner.getWidth(), screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            endlessHudPanel.drawAnchored(graphics, hudCorner.getWidth(), screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            drawSpriteAt(graphics, shopKeyIcon, true, true);
        }

        // The 48, 82 and 116 x positions are the slots for the counters, all shifted by
        // panelOffset.
        if (gameMode == 0) {
            levelIcon.drawAnchored(graphics, (48 + panelOffset),
                    screenHeight - hudPanel.getHeight() + 4, Graphics.HCENTER | Graphics.TOP);
            numberFont.drawString(graphics,
                            String.valueOf(highScore) + "-" + String.valueOf(gamesPlayed),
                            (48 + panelOffset),
                            (screenHeight - 5), Graphics.HCENTER | Graphics.VCENTER);
        }
        if (gameMode == 1) {
            bankIcon.drawAnchored(graphics, (82 + panelOffset),
                    screenHeight - hudPanel.getHeight() + 4, Graphics.HCENTER | Graphics.TOP);

            numberFont.drawString(graphics,
                            "" + bank,
                            (82 + panelOffset),
                        (screenHeight - 5), Graphics.HCENTER | Graphics.VCENTER);

            cashIcon.drawAnchored(graphics, (116 + panelOffset),
                    screenHeight - hudPanel.getHeight() + 4, Graphics.HCENTER | Graphics.TOP);
            numberFont.drawString(graphics,
                            "" + cash,
                            (116 + panelOffset),
                        (screenHeight - 5), Graphics.HCENTER | Graphics.VCENTER);
        } else if (state < 109) {
            cashIcon.drawAnchored(graphics, (82 + panelOffset),
                    screenHeight - hudPanel.getHeight() + 4, Graphics.HCENTER | Graphics.TOP);
            numberFont.drawString(graphics,
                            "" + levelEarnings,
                            (82 + panelOffset), (screenHeight - 5), Graphics.HCENTER | Graphics.VCENTER);
            int target = goalLimit;
            // Once the goal is reached, the display switches to the second target and a different
            // icon.
            if (levelEarnings >= goalLimit) {
                target = expertGoal;
                expertGoalIcon.drawAnchored(graphics, (116 + panelOffset),
                        screenHeight - hudPanel.getHeight() + 4, Graphics.HCENTER | Graphics.TOP);

            } else {
                goalIcon.drawAnchored(graphics, (116 + panelOffset),
                        screenHeight - hudPanel.getHeight() + 4, Graphics.HCENTER | Graphics.TOP);
            }
            numberFont.drawString(graphics,
                            "" + target,
                            (116 + panelOffset),
                        (screenHeight - 5), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            cashIcon.drawAnchored(graphics, (82 + panelOffset),
                    screenHeight - hudPanel.getHeight() + 4, Graphics.HCENTER | Graphics.TOP);
            numberFont.drawString(graphics,
                            "" + cash,
                            (82 + panelOffset),
                        (screenHeight - 5), Graphics.HCENTER | Graphics.VCENTER);
        }
        if (state == 109) {
            if (!dialogVisible || dialogKind != 5) {
                drawSpriteAt(graphics, backKeyIcon, false, false);
                drawSpriteAt(graphics, coinSprite, true, true);
            }
        } else if (state >= 114) {
            if (state == 117 && dialogKind == 8) {
                drawSpriteAt(graphics, okKeyIcon, true, false);
            } else {
                drawSpriteAt(graphics, backKeyIcon, false, false);
                drawSpriteAt(graphics, coinSprite, true, true);
            }
        } else if (state >= 110
                ) {
            drawSpriteAt(graphics, backKeyIcon, false, false);
            drawSpriteAt(graphics, okKeyIcon, true, false);
        }

        if (dialogVisible && dialogKind == 3) {
            drawSpriteAt(graphics, okKeyIcon, true, false);
        }
        if (gameMode == 1 && state == 105 && dialogKind == 4) {
            drawSpriteAt(graphics, okKeyIcon, true, false);
        }
    }

    /**
     * Draws the sprite in the left or the right bottom corner. When withBanner is set, the sprite
     * is centred on the banner drawn under it.
     */
    private static void drawSpriteAt(Graphics graphics, GameCore sprite, boolean leftSoftkey, boolean withBanner) {
        // left soft-key sprites go to the left corner, unless softkeysReversed swaps the sides
        if ((!softkeysReversed && leftSoftkey) || (softkeysReversed && !leftSoftkey)) {
            if (withBanner) {   //banner at the bottom-left, sprite centred on it
                hudCorner.drawAnchored(graphics, 0,
                        screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                sprite.drawAnchored(graphics, (0 + (hudCorner.getWidth()
                        / 2)),
                        (screenHeight - (hudCorner.getHeight() / 2)),
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {    //sprite anchored bottom-left
                sprite.drawAnchored(graphics, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            if (withBanner) {   //draw right aligned banner and sprite
                hudCorner.drawAnchored(graphics, screenWidth, screenHeight,
                        Graphics.BOTTOM | Graphics.RIGHT);
                sprite.drawAnchored(graphics, (screenWidth - (hudCorner.getWidth()
                        / 2)),
                        (screenHeight - (hudCorner.getHeight() / 2)),
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {
                sprite.drawAnchored(graphics, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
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

    private static Random randomGen;
    private static boolean[] overwriteData;
    private static Stack param_actives;

    public static boolean canUndo;

    private static Command createMsgBox;

    private static char[] savePath;
    private static Board fontA;

    private static void drawSelectionCorners(Graphics g) {
        int halfW;
        int halfH;
        // Corner size comes from the selected unit, then from the selected sprite in states 109
        // and 114, and otherwise from one third of sprite 1's size.
        if (Board.stations[activeIndex] != null && Board.stations[activeIndex].kind != -1) {
            halfW = Board.stations[activeIndex].getWidth() / 2;
            halfH = Board.stations[activeIndex].getHeight() / 2;
        } else if ((state == 109 || state == 114)
                && sprites[activeIndex] != null) {
            halfW = sprites[activeIndex].getWidth() / 2;
            halfH = sprites[activeIndex].getHeight() / 2;
        } else {
            halfW = sprites[1].getWidth() / 6;
            halfH = sprites[1].getHeight() / 6;
        }
        // Draws four corner marks around the slot centre: as it is at the top left, mirrored at the
        // top right, flipped at the bottom left and turned half round at the bottom right.
        cornerSprite.drawAnchored(g, Board.slotPos[activeIndex][0] - halfW, Board.slotPos[activeIndex][1] - halfH, Graphics.HCENTER | Graphics.VCENTER);
        cornerSprite.drawFrame(g, Board.slotPos[activeIndex][0] + halfW, Board.slotPos[activeIndex][1] - halfH, Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_MIRROR);
        cornerSprite.drawFrame(g, Board.slotPos[activeIndex][0] - halfW, Board.slotPos[activeIndex][1] + halfH, Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_MIRROR_ROT180);
        cornerSprite.drawFrame(g, Board.slotPos[activeIndex][0] + halfW, Board.slotPos[activeIndex][1] + halfH, Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_ROT180);
    }

    /**
     * Type 0 returns the first panel; any other value returns the second. Each panel loads its
     * section only on first use and is then reused.
     */
    public static SpriteAnimator getStaffAnimator(int character) {
        if (character == 0) {
            if (staffAnimator0 == null) {
                staffAnimator0 = new SpriteAnimator();
                loadSection(0, 0);
                staffAnimator0.setGroup(0);
            }
            staffAnimator0.setOffset(Board.pathPos[2][0], Board.pathPos[2][1]);
            staffAnimator0.play(3, false, 0);
            return staffAnimator0;
        }
        if (staffAnimator1 == null) {
            staffAnimator1 = new SpriteAnimator();
            loadSection(1, 0);
            staffAnimator1.setGroup(1);
        }
        staffAnimator1.setOffset(Board.pathPos[1][0], Board.pathPos[1][1]);
        staffAnimator1.play(3, false, 0);
        return staffAnimator1;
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
            int tableCount = dis.readUnsignedByte();
            tableNames = new String[tableCount];
            tableLabels = new String[tableCount];
            tableFiles = new int[tableCount];
            for (int i = 0; i < tableCount; i++) {
                tableNames[i] = dis.readUTF();
                tableLabels[i] = dis.readUTF();
                tableFiles[i] = dis.readInt();
            }
            dis.close();
        } catch (IOException e) {
        }
    }

    private static void selectTable(String table) {
        tableIndex = 0;
        // "multi" selects -1. A name that is not found selects table 0.
        if (!"multi".equals(table)) {
            for (int i = 0; i < tableNames.length; i++) {
                if (tableNames[i].equals(table)) {
                    tableIndex = i;
                    break;
                }
            }
        } else {
            tableIndex = -1;
        }
        // The cache is cleared because ids with file number 0xFF now resolve to a different file.
        cacheMap.clear();
    }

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
        // While noCaching is set, nothing loaded here stays in the cache.
        if (noCaching) {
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
            byte[] cached = null;
            // Ids of type 0x01000000 always bypass the cache and are read fresh.
            if ((uid & 0x1F000000) != 0x01000000) {
                cached = (byte[]) cacheMap.get(key);
            }
            // While noCaching is set, each cache entry is dropped as soon as it is used, so loading
            // fills no cache.
            if (noCaching) {
                cacheMap.remove(key);
            }
            if (cached != null) {
                lastLength = cached.length;
                return new DataInputStream(new ByteArrayInputStream(cached));
            }
            DataInputStream dis;
            // Bit 0x20000000 marks an entry packed inside a directory file: bits 16-23 give the
            // file number and the low 15 bits the entry id.
            if ((uid & 0x20000000) != 0) {
                int fileNumber = (uid >>> 16) & 0xFF;
                int entryId = uid & 0x7FFF;
                // File number 0xFF means the file of the table chosen by selectTable, so the same
                // id can resolve to different files.
                if (fileNumber == 0xFF) {
                    fileNumber = tableFiles[tableIndex] & 0x7FFF;
                }
                if (fileNumber != currentFile) {
                    loadDirectory(fileNumber);
                }
                int entryIndex = 0;
                while (entryIndex < entryIds.length && (entryIds[entryIndex] & 0x7FFF) != entryId) {
                    entryIndex++;
                }
                int pos = entryOffsets[entryIndex];
                int len = entryOffsets[entryIndex + 1] - pos;
                // The directory stream only moves forward, so an entry behind the current position
                // forces the file to be reopened from the start.
                if (pos < fileOffset) {
                    loadDirectory(fileNumber);
                }
                int skip;
                if ((skip = pos - fileOffset) > 0) {
                    // skip may pass over fewer bytes than asked; the rest are read and dropped.
                    readBytes(dataStream, skip - (int) dataStream.skip(skip));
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
            entryOffsets = new int[flags + 1];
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
                entryOffsets[i] = byInt ? dataStream.readInt() : dataStream.readUnsignedShort();
            }
            // One extra offset closes the last entry, so each entry's length is offsets[i + 1] -
            // offsets[i].
            entryOffsets[flags] = dataStream.readInt();
        } catch (IOException e) {
        }
    }

    public static String loadString(int uid) {
        // In debug mode, text from the current table's file shows as its numeric id.
        if (showTextIds && (uid & 0x20000000) != 0 && ((uid >> 16) & 0xFF) == 0xFF) {
            return String.valueOf(uid);
        }
        // Ids 0 and 0x7FFF stand for "no text".
        if (uid == 0 || uid == 0x7FFF) {
            return null;
        }
        try {
            byte[] bytes = null;
            Integer key = new Integer(uid);
            Object cached;
            if ((cached = cacheMap.get(key)) instanceof String) {
                return (String) cached;
            }
            // A byte array cached under this id is decoded directly instead of being loaded again.
            if ((bytes = (byte[]) cached) == null) {
                bytes = loadBytes(uid);
            }
            String text;
            if (bytes.length == 1 && bytes[0] == 0) {
                text = "";
            } else {
                text = new String(bytes, "UTF-8");
            }
            // Once decoded, the string replaces the raw bytes in the cache, except while
            // noCaching is set.
            if (noCaching) {
                cacheMap.remove(key);
            } else {
                cacheMap.put(key, text);
            }
            return text;
        } catch (Exception e) {
        }
        return null;
    }

    private static int[] decodeInts(int uid) {
        // Type 0x05000000 is a list: a short count followed by that many int ids.
        if ((uid & 0x1F000000) == 0x05000000) {
            try {
                DataInputStream dis = openStream(uid);
                int[] ids = new int[dis.readShort()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = dis.readInt();
                }
                dis.close();
                return ids;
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

    private static byte[][] loadAll(int[] uids) {
        byte[][] data = new byte[uids.length][];
        preloadIndex = 0;
        // preloadIndex is a static field, so another thread can watch how far the loading has got.
        for (; preloadIndex < uids.length; preloadIndex++) {
            // While paused, loading waits in 100 ms steps before it fetches the next item.
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
            }
            data[preloadIndex] = loadBytes(uids[preloadIndex]);
            // Yields every five items so other threads can run during long loads.
            if (preloadIndex % 5 == 0) {
                Thread.yield();
            }
        }
        return data;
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

    private static void initSlotTables() {
        // Runs only once; later calls return at once.
        if (sectionLoaded != null) {
            return;
        }
        try {
            DataInputStream dis = openStream(50332249);
            removeCached(50332249);
            blockSizes = new short[2];
            for (int i = 0; i < 2; i++) {
                blockSizes[i] = dis.readShort();
            }
            resourceSprites = new GameCore[36];
            slotResources = new short[88];
            slotFlags = new byte[88];
            // There are 88 slots; each one has a short resource index into resourceSprites (36
            // entries) and a flag byte.
            for (int i = 0; i < 88; i++) {
                slotResources[i] = dis.readShort();
                slotFlags[i] = dis.readByte();
            }
            sectionLoaded = new boolean[4];
            sectionFrameCounts = new short[4];
            frameLayerCounts = new byte[4][];
            layerSlots = new short[4][][];
            layerCoords = new int[4][][];
            sequenceCounts = new short[4];
            sequenceLengths = new short[4][];
            sequenceFrames = new short[4][][];
            sequenceTimes = new int[4][][];
            maskCounts = new byte[4];
            maskPrepared = new boolean[4][];
            sectionMasks = new byte[4][][];
            dis.close();
        } catch (Exception e) {
        }
    }

    public static void loadSection(int section, int reserved) {
        try {
            if (!sectionLoaded[section]) {
                sectionLoaded[section] = true;
                DataInputStream dis = openStream(section + 50332250);
                removeCached(section + 50332250);
                short count = dis.readShort();
                sectionFrameCounts[section] = count;
                frameLayerCounts[section] = new byte[count];
                layerSlots[section] = new short[count][];
                layerCoords[section] = new int[count][];
                for (int i = 0; i < count; i++) {
                    byte layerCount = dis.readByte();
                    frameLayerCounts[section][i] = layerCount;
                    layerSlots[section][i] = new short[layerCount];
                    layerCoords[section][i] = new int[layerCount];
                    for (int k = 0; k < layerCount; k++) {
                        layerSlots[section][i][k] = dis.readShort();
                        // Two signed shorts packed into one int: the first goes in the high half,
                        // the second in the low half. The 0xFFFF mask keeps a negative low half
                        // from overwriting the high half, e.g. (1, -1) becomes 0x0001FFFF.
                        layerCoords[section][i][k] = dis.readShort() << 16 | 0xFFFF & dis.readShort();
                    }
                }
                short altCount = dis.readShort();
                sequenceCounts[section] = altCount;
                sequenceLengths[section] = new short[altCount];
                sequenceFrames[section] = new short[altCount][];
                sequenceTimes[section] = new int[altCount][];
                for (int i = 0; i < altCount; i++) {
                    byte sequenceLength = dis.readByte();
                    sequenceLengths[section][i] = sequenceLength;
                    sequenceFrames[section][i] = new short[sequenceLength];
                    sequenceTimes[section][i] = new int[sequenceLength];
                    for (int k = 0; k < sequenceLength; k++) {
                        sequenceFrames[section][i][k] = dis.readShort();
                        // Stored times are multiplied by 10 on load.
                        sequenceTimes[section][i][k] = 10 * dis.readShort();
                    }
                }
                byte maskCount = dis.readByte();
                maskCounts[section] = maskCount;
                maskPrepared[section] = new boolean[maskCount];
                sectionMasks[section] = new byte[maskCount][];
                for (int i = 0; i < maskCount; i++) {
                    int bits = dis.readUnsignedShort();
                    // Mask layout: a 2-byte bit count, then the bytes read from the stream. For
                    // example, 20 bits gives a 24-byte array, of which 5 bytes are filled from
                    // offset 2.
                    byte[] mask = new byte[bits + 4];
                    writeShort(mask, 0, (short) bits);
                    dis.readFully(mask, 2, 2 + (bits + 7) / 8);
                    sectionMasks[section][i] = mask;
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        // Element 0 of maskPrepared serves as an "already prepared" flag, so the resource pass
        // below runs once per section.
        if (!maskPrepared[section][0]) {
            maskPrepared[section][0] = true;
            // bit set of the resources that still have to be loaded
            byte[] pending = new byte[9];
            // pending has the same form as a mask: 36 bits after a 4-byte header, 36 bits taking 5
            // bytes, so 4 + 5 = 9 bytes.
            writeShort(pending, 0, (short) 36);
            int[] ids = null;
            // first pass collects and loads the missing resources, second pass hands them to the sprites
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < 88; slot++) {
                    // Mask 0 of the section selects which of the 88 slots it uses.
                    if (testBit(sectionMasks[section][0], slot)) {
                        short resource = slotResources[slot];
                        GameCore sprite = getSlotSprite(slot, true);
                        byte flags = slotFlags[slot];
                        // Bit (flags + 24) of packedSize marks a frame already built for this
                        // slot's flags, so that slot is skipped.
                        if ((sprite.packedSize & 1 << flags + 24) == 0) {
                            if (pass == 0) {
                                if (sprite.image == null) {
                                    int added = 0;
                                    int index = 4 + resource / 8;
                                    byte old = pending[index];
                                    if (!testBit(pending, resource)) {
                                        pending[index] = (byte) (old | 1 << resource % 8);
                                        added = 1;
                                    }
                                    writeShort(pending, 2, (short) (readShort(pending) + added));
                                } else {
                                    sprite.loadImage(null, flags);
                                }
                            } else {
                                // This byte array is normally in the cache already, since
                                // loadAll loaded every pending id at the end of pass 0.
                                sprite.loadImage(loadBytes(toResourceId(resource)), flags);
                            }
                        }
                    }
                }
                if (pass == 0) {
                    ids = new int[readShort(pending)];
                    int idCount = 0;
                    for (int k = 0; k < 36; k++) {
                        if (testBit(pending, k)) {
                            ids[idCount++] = toResourceId(k);
                        }
                    }
                    loadAll(ids);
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
            width = sprite.getWidth();
            height = sprite.getHeight();
        } else {
            width = sprite.getHeight();
            height = sprite.getWidth();
        }
        // Width in the high 16 bits, height in the low 16 bits.
        return width << 16 | height;
    }

    static GameCore getSlotSprite(int slot, boolean create) {
        GameCore sprite = resourceSprites[slotResources[slot]];
        if (create && sprite == null) {
            sprite = new GameCore();
            resourceSprites[slotResources[slot]] = sprite;
        }
        return sprite;
    }

    static byte getSlotFlags(int slot) {
        return slotFlags[slot];
    }

    private static int toResourceId(int index) {
        int block = 0;
        int rest = index;
        // blockSizes splits the resource indexes into consecutive blocks. With sizes {20, 16},
        // index 25 lies in block 1, and the block number goes into bits 16-23 of the id.
        while (rest >= blockSizes[block]) {
            rest -= blockSizes[block++];
        }
        return 571146846 + (block << 16) + index;
    }

    private static void readScores(DataInputStream dis) throws IOException {
        loadedCount = dis.readInt();
        for (int i = 0; i < 5; i++) {
            careerNames[i] = dis.readUTF();
            careerScores[i] = dis.readInt();
        }
        for (int i = 0; i < 5; i++) {
            endlessNames[i] = dis.readUTF();
            endlessScores[i] = dis.readInt();
        }
    }

    private static void writeScores(DataOutputStream dos) throws IOException {
        dos.writeInt(loadedCount);
        for (int i = 0; i < 5; i++) {
            dos.writeUTF(careerNames[i]);
            dos.writeInt(careerScores[i]);
        }
        for (int i = 0; i < 5; i++) {
            dos.writeUTF(endlessNames[i]);
            dos.writeInt(endlessScores[i]);
        }
    }

    /**
     * Resets both score tables to five zero scores with a single-space label.
     */
    private static void resetScores() {
        if (loadingText == null) {
            loadingText = loadString(570360337);
        }
        for (int i = 0; i < 5; i++) {
            careerScores[i] = 0;
            careerNames[i] = " ";
            endlessScores[i] = 0;
            endlessNames[i] = " ";
        }
    }

    /**
     * Each table holds five scores in descending order, so a score enters only if it is greater
     * than the fifth one.
     */
    private static boolean isAboveThreshold(int score, int table) {
        return table == 0 ? score > careerScores[4] : score > endlessScores[4];
    }

    private static void insertEntry(int score, String name, int table) {
        if (table == 0) {
            int slot = findSlot(score, table);
            // Entries below the insertion point move down one place and the fifth is dropped.
            for (int i = 4; i > slot; i--) {
                careerScores[i] = careerScores[i - 1];
                careerNames[i] = careerNames[i - 1];
            }
            careerScores[slot] = score;
            careerNames[slot] = name;
        } else {
            int slot = findSlot(score, table);
            for (int i = 4; i > slot; i--) {
                endlessScores[i] = endlessScores[i - 1];
                endlessNames[i] = endlessNames[i - 1];
            }
            endlessScores[slot] = score;
            endlessNames[slot] = name;
        }
    }

    /**
     * Returns the index at which frm keeps the order descending; equal scores go after existing
     * ones. With {90, 70, 50, 30, 10} and 60, it returns 2.
     */
    private static int findSlot(int score, int table) {
        if (table == 0) {
            for (int i = 4; i > 0; i--) {
                if (score > careerScores[i]
                        && score <= careerScores[i - 1]) {
                    return i;
                }
            }
            return 0;
        }
        for (int i = 4; i > 0; i--) {
            if (score > endlessScores[i]
                    && score <= endlessScores[i - 1]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Keeps bit 2 of flip, moves bit 0 or 1 of flip depending on slotTransform >> 2, then XORs
     * the result with slotTransform. For example flip = 5, slotTransform = 4 gives
     * (4 | 2 | 0) ^ 4 = 2.
     */
    public static int combineTransforms(int flip, int slotTransform) {
        return slotTransform ^ (flip & 4 | (flip << (slotTransform >> 2) & 2) | (flip >> (slotTransform >> 2) & 1));
    }

    // Leaves the current state and sets up the screen of the given one.
    private static void changeState(int requestedState) {
        // Every state change forces a full repaint, whatever state is entered.
        redrawNeeded = true;
        // Memory held by the high-score screen is dropped once a back request is pending, and the
        // collector is asked to run so the next screen can allocate on a small heap.
        if (leavingPlay) {
            savedScreenSize = null;
            introMessage = null;
            leavingPlay = false;
            System.gc();
        }

        int selection = 0;
        // This first switch is exit work for the state being left, run before the target state is
        // chosen.
        switch(state) {
            case 33:
                // Leaving state 33 writes the settings out, so changes made there outlast the
                // screen.
                saveSettings();
                break;
            case 40:
                // Leaving the dialog state 40 clears its text and resets its answer targets, so
                // the next dialog never shows stale text or jumps to an old state.
                dialogTexts[0] = null;
                dialogYesState = 0;
                dialogFallbackState = 1;
                break;
            default:
                break;
        }

        // newState starts as the request but may be redirected below; state is only assigned once,
        // at the end.
        int newState = requestedState;
        int softkeyMask = 0;
        switch(requestedState) {
            case 1:
                // Returning from states 21 or 22 also tears down their dialog before the stack is
                // popped.
                if (state == 22 || state == 21) {
                    clearDialog();
                }

                if (stackDepth > 0) {
                    // stack entries hold the state in the low 16 bits and the selection above them
                    int entry = stateStack[--stackDepth];
                    // For example an entry of 0x00030012 pops back to state 18 (0x12) with
                    // selection 3 restored through dx.
                    newState = entry & 0xFFFF;
                    selection = entry >>> 16;
                }
                break;
            case 6:
                // State 6 becomes a generic dialog in state 40, with 7 as the answer target and 8
                // as the fallback.
                dialogYesState = 7;
                dialogFallbackState = 8;
                dialogTexts[0] = loadString(570360305);
                newState = 40;
                soundQuestionShown = true;
                break;
            case 14:
                // Each pass through state 14 shows the next child screen; after the last one the
                // list is dropped and the flow moves on to state 17.
                if (childIndex < childScreens.length) {
                    activeChild = childScreens[childIndex];
                    ++childIndex;
                } else {
                    childScreens = null;
                    childIndex = 0;
                    activeChild = null;
                    newState = 17;
                    panelActive = false;
                }
                break;
            case 34:
                // Resetting a game clears steps 0 to 3, the meta data and the level cursor back to
                // the first column and row.
                for(int i = 0; i < 4; ++i) {
                    deleteStore(i);
                }

                resetScores();
                furthestLevel = 1;
                furthestWorld = 1;
                reachedLevel = 1;
                reachedWorld = 1;
                // Dropping expertPassed makes state 100 or the save reader build a fresh 25-entry
                // table.
                expertPassed = null;
                newState = 1;
                break;
            case 37:
                // State 37 is only redirected when flags[2] is set; otherwise it stays 37 and
                // shows its own message below.
                if (flags[2]) {
                    // A play limit of zero means unlimited; with a limit set and no plays left,
                    // the expiry message in state 43 is shown instead of the demo info in state
                    // 41.
                    if (demoPlayLimit != 0 && demoCounter <= 0) {
                        msgText = demoPlayExpText;
                        newState = 43;
                    } else {
                        newState = 41;
                    }
                }
                break;
            case 42:
                deferredUrl = demoUrl;
                dialogTexts[0] = demoUpgradePrompt;
                dialogYesState = 46;
                dialogFallbackState = dialogNextState;
                newState = 40;
                // A depth of 1 lets the dialog count as having a way back, which decides the
                // topStep bit 2 further down.
                stackDepth = 1;
                break;
            case 44:
                // Only the choice key "2" leads to the link dialog; any other value goes straight
                // to state 45.
                if ("2".equals(choiceKey)) {
                    deferredUrl = upsellUrl;
                    dialogTexts[0] = loadString(570360242);
                    dialogYesState = 46;
                    newState = 40;
                } else {
                    newState = 45;
                }
                break;
            default:
                break;
        }

        // States of 100 and above are in-game screens: they clear the back stack and never take
        // the menu layout path below.
        if (newState >= 100) {
            stackDepth = 0;
            pausePending = false;
            hudDirty = true;
            switch(newState) {
                case 100:
                    savedScreenSize = new int[10];
                    // Slots 6 and 7 of savedScreenSize keep the screen size; they are halved later
                    // to center the high-score message.
                    savedScreenSize[6] = screenWidth;
                    savedScreenSize[7] = screenHeight;
                    keyWaitFlags = new boolean[2];
                    if (expertPassed == null) {
                        // 25 entries hold the 5 by 5 grid of world and level flags read in state
                        // 19.
                        expertPassed = new boolean[25];
                    }
                    break;
                case 101:
                    loadStep = 0;
                    state = newState;
                    startWorker(4);
                    setSoftkeys(0);
                    setBounds(centerX, centerY, 2 * screenWidth / 3, 10, 16);
                    showProgressBar(loadString(570360173));
                    progress = 0;
                    panelActive = true;
                    break;
                case 102:
                    loadStep = 0;
                    // State 102 differs from 101 only by stopping the sound first.
                    stopSound();
                    state = newState;
                    startWorker(4);
                    setSoftkeys(0);
                    setBounds(centerX, centerY, 2 * screenWidth / 3, 10, 16);
                    showProgressBar(loadString(570360173));
                    progress = 0;
                    panelActive = true;
                    break;
                case 103:
                    heldKeys = 0;
                    introMessage = loadString(570360320);
                    // Game mode 0 follows with state 107, any other mode with state 104.
                    if (gameMode == 0) {
                        nextState = 107;
                    } else {
                        nextState = 104;
                    }

                    setSoftkeys(1);
                    break;
                case 104:
                    panelActive = false;
                    if (stopMusicPending) {
                        // A pending stop ends the menu music once (sound 0 plays nothing), then
                        // the flag is cleared so it does not repeat.
                        switchSound(0);
                        stopMusicPending = false;
                    }

                    if (gameMode == 0) {
                        setSoftkeys(8);
                    } else {
                        setSoftkeys(24);
                    }

                    barHeight = -20;
                    hudDirty = true;
                    showTutorial(1);
                    // World 1 level 2 also shows tutorial 8192 after tutorial 1.
                    if (worldNum == 1 && levelNum == 2) {
                        showTutorial(8192);
                    }

                    // In dialog phases 5 and 7 the top step goes back to 0, overriding the value
                    // set above.
                    if (dialogVisible && dialogKind == 5 || dialogVisible && dialogKind == 7) {
                        setSoftkeys(0);
                    }
                    break;
                case 105:
                    panelActive = false;
                    setSoftkeys(1);
                    barHeight = -20;
                    hudDirty = true;
                    showScoreDialog(worldNum, levelNum, levelEarnings, bank, servedCount, lostCount);
                    if (gameMode == 1) {
                        // Only mode 1 checks the score against the table; a qualifying score leads
                        // to state 38, anything else back to the menu in state 18.
                        if (isAboveThreshold(pendingScore, gameMode)) {
                            if (staffChoice == 0) {
                                entryLabel = loadString(570360350);
                            } else {
                                entryLabel = loadString(570360310);
                            }

                            nextState = 38;
                        } else {
                            nextState = 18;
                            menuMusicStarted = false;
                        }
                    } else {
                        nextState = 18;
                        menuMusicStarted = false;
                    }
                    break;
                case 106: {
                    panelActive = false;
                    switchSound(-1);
                    // The leading space keeps the text a string even when pendingScore is 0.
                    entryLabel = " " + pendingScore;
                    // The level values are copied before the checks, and the entry is added with
                    // these copies after the score has been saved.
                    int world = worldNum;
                    int level = levelNum;
                    int levelScore = levelEarnings;
                    int totalScore = bank;
                    if (gameMode == 1) {
                        if (isAboveThreshold(pendingScore, gameMode)) {
                            insertEntry(pendingScore, entryLabel, gameMode);
                            saveSettings();
                            nextState = 38;
                        } else {
                            nextState = 18;
                            menuMusicStarted = false;
                        }
                    } else {
                        // Outside mode 1 a lost level leads to state 102, which resets the game
                        // and restarts.
                        nextState = 102;
                    }

                    showScoreDialog(world, level, levelScore, totalScore, servedCount, lostCount);
                    break;
                }
                case 107: {
                    panelActive = false;
                    setSoftkeys(3);
                    barHeight = -20;
                    hudDirty = true;
                    // Five levels per world, both 1-based: world 2 level 3 gives index 7.
                    int textIndex = (worldNum - 1) * 5 + levelNum - 1;
                    // Text ids step by 2 per level, so world 2 level 3 shows id 570360078.
                    int textId = 570360064 + textIndex * 2;
                    showTwoTextDialog(textId);
                    break;
                }
                case 108: {
                    panelActive = false;
                    setSoftkeys(3);
                    barHeight = -20;
                    hudDirty = true;
                    int textIndex = (worldNum - 1) * 5 + levelNum - 1;
                    // This uses the same per-level indexing as state 107 on its own base, so world
                    // 1 level 1 shows id 570360114.
                    int textId = 570360114 + textIndex * 2;
                    showTwoTextDialog(textId);
                    break;
                }
                case 109:
                    panelActive = false;
                    setSoftkeys(3);
                    barHeight = -20;
                    hudDirty = true;
                    queueFocus = 0;
                    // An index of 0 is replaced by 8 so the screen opens on a valid entry.
                    if (activeIndex == 0) {
                        activeIndex = 8;
                    }
                    break;
                case 110: {
                    panelActive = false;
                    setSoftkeys(3);
                    barHeight = -20;
                    hudDirty = true;
                    int[] choiceIds = new int[]{570360292, 570360304, 570360318};
                    String message = loadString(570360336);
                    showChoiceDialog(message, choiceIds);
                    break;
                }
                case 111: {
                    panelActive = false;
                    setSoftkeys(3);
                    barHeight = -20;
                    hudDirty = true;
                    int[] choiceIds = new int[]{570360308, 570360271};
                    String message = loadString(570360336);
                    showChoiceDialog(message, choiceIds);
                    break;
                }
                case 112: {
                    panelActive = false;
                    setSoftkeys(6);
                    barHeight = -20;
                    hudDirty = true;
                    int[] choiceIds = new int[]{570360350, 570360310};
                    String message = loadString(570360336);
                    showChoiceDialog(message, choiceIds);
                    break;
                }
                case 113:
                    panelActive = false;
                    break;
                case 114: {
                    panelActive = false;
                    setSoftkeys(3);
                    barHeight = -20;
                    hudDirty = true;
                    String prefix = "";
                    // The extra prefix text is only added when the unit on this path slot has kind
                    // 0, 1 or 2, exists and has a kind other than -1.
                    if ((Board.stationKinds[activeIndex] == 0 || Board.stationKinds[activeIndex] == 2 || Board.stationKinds[activeIndex] == 1) && Board.stations[activeIndex] != null && Board.stations[activeIndex].kind != -1) {
                        prefix = loadString(570360338);
                    }

                    showMenuDialog(nextStageSprite, loadString(Board.stationNameIds[Board.stationKinds[activeIndex]]), prefix + loadString(570360342) + "$" + getUpgradeCost(activeIndex));
                    break;
                }
                case 115:
                    panelActive = false;
                    if (staffChoice == 0) {
                        String msg = null;
                        // A bonus at or beyond the end of the cost table has no next price, so the
                        // other text is shown instead.
                        if (CursorController.getLevel() < speedPrices.length) {
                            int statusTextId;
                            // The status text depends on whether cash covers the next price.
                            if (cash >= speedPrices[CursorController.getLevel()]) {
                                statusTextId = 570360361;
                            } else {
                                statusTextId = 570360341;
                            }

                            msg = loadString(570360338) + loadString(570360342) + "$" + speedPrices[CursorController.getLevel()] + "\n" + loadString(statusTextId);
                        } else {
                            msg = "\n\n" + loadString(570360276);
                        }

                        showMenuDialog(null, loadString(570360350), msg);
                    } else if (staffChoice == 1) {
                        String msg = null;
                        if (Player2.getLevel() < speedPrices.length) {
                            int statusTextId;
                            if (cash >= speedPrices[Player2.getLevel()]) {
                                statusTextId = 570360361;
                            } else {
                                statusTextId = 570360341;
                            }

                            msg = loadString(570360338) + loadString(570360342) + "$" + speedPrices[Player2.getLevel()] + "\n" + loadString(statusTextId);
                        } else {
                            msg = "\n\n" + loadString(570360276);
                        }

                        showMenuDialog(null, loadString(570360350), msg);
                    }
                    break;
                case 116:
                    panelActive = false;
                    if (staffChoice == 1) {
                        String msg = null;
                        if (CursorController.getLevel() < speedPrices.length) {
                            int statusTextId;
                            if (cash >= speedPrices[CursorController.getLevel()]) {
                                statusTextId = 570360361;
                            } else {
                                statusTextId = 570360341;
                            }

                            msg = loadString(570360338) + loadString(570360342) + "$" + speedPrices[CursorController.getLevel()] + "\n" + loadString(statusTextId);
                        } else {
                            msg = "\n\n" + loadString(570360276);
                        }

                        showMenuDialog(null, loadString(570360310), msg);
                    } else if (staffChoice == 0) {
                        String msg = null;
                        if (Player2.getLevel() < speedPrices.length) {
                            int statusTextId;
                            if (cash >= speedPrices[Player2.getLevel()]) {
                                statusTextId = 570360361;
                            } else {
                                statusTextId = 570360341;
                            }

                            msg = loadString(570360338) + loadString(570360342) + "$" + speedPrices[Player2.getLevel()] + "\n" + loadString(statusTextId);
                        } else {
                            msg = "\n\n" + loadString(570360276);
                        }

                        showMenuDialog(null, loadString(570360310), msg);
                    }
                    break;
                case 117: {
                    panelActive = false;
                    nextState = 18;
                    menuMusicStarted = false;
                    int key = 570360312;
                    setSoftkeys(1);
                    dialogKind = 8;
                    dialogVisible = true;
                    dialogSelection = 0;
                    currentText = null;
                    dialogX = 15;
                    dialogWidth = screenWidth - 30;
                    int widthA2 = dialogWidth - 20;
                    textLines = font.wrapText(loadString(key), widthA2);
                    // The height adds the wrapped lines of row 2 to the header and footer heights
                    // and a margin of 18.
                    dialogHeight = textLines[2].length * font.getHeight() + headerPart.getHeight() + footerPart.getHeight() + 18;
                    // This centers the panel vertically, less the gap.
                    dialogY = screenHeight / 2 - dialogHeight / 2 - gapSize;
                    unloadAll(new int[]{key});
                    break;
                }
                default:
                    break;
            }

            // introMessage is only set by state 103 or the high-score screen, so this overlay
            // runs only while it is set.
            if (introMessage != null) {
                panelActive = true;
                // Halving the stored width and height places the message at the screen center.
                setBounds(savedScreenSize[6] >>> 1, savedScreenSize[7] >>> 1, 0, 0, 432);
                showMessage(introMessage, null);
                setSoftkeys(0);
                keyWaitFlags[0] = true;
            }
        } else {
            labelFont = selectedFont;
            // States 7 and 8 use the textFont renderer; every other menu state uses selectedFont.
            if (newState == 8 || newState == 7) {
                labelFont = textFont;
            }

            switch(newState) {
                case 4:
                    setMenuBounds(centerX, centerY, 0, 240);
                    // dx puts back the selection popped from the stack, so the menu reopens on the
                    // row it was left on.
                    currentMenu = menuAction(0, 0, new Object[]{tableFiles, new int[]{maskOf(tableFiles.length), maskOf(tableFiles.length), -1, selection}, null}, null);
                    softkeyMask = 1;
                    break;
                case 9: {
                    panelActive = false;
                    int h = headerScreen.getHeight();
                    childScreens = new GameCore[3];
                    // The first two children are new copies of the header at 36 and 48; the last
                    // is the header itself.
                    childScreens[0] = new GameCore(headerScreen, 36, h);
                    childScreens[1] = new GameCore(headerScreen, 48, h);
                    childScreens[2] = headerScreen;
                    introCounter = 0;
                    // For example a screen width of 240 and a header 100 wide give a slideDistance
                    // of 170 and a headerX of 70.
                    slideDistance = screenWidth + headerScreen.getWidth() >> 1;
                    amplitude = (screenHeight - h) / 2;
                    headerX = (screenWidth - headerScreen.getWidth()) / 2;
                    headerY = amplitude;
                    playSound(721551921, false);
                    break;
                }
                case 10:
                    introCounter = 0;
                    animX = headerX;
                    animY = headerY;
                    startTimer(1, 250);
                    // The 250 ms stored here matches the delay just scheduled.
                    timerReload[1] = 250;
                    break;
                case 11:
                    activeChild = headerScreen;
                    startTimer(1, 800);
                    break;
                case 12:
                    setBounds(centerX, headerY + headerScreen.getHeight() + defaultRenderer.getHeight() + 10 - 10, headerScreen.getWidth(), 10, 16);
                    showProgressBar(loadString(570360173));
                    startWorker(0);
                    break;
                case 13:
                    introCounter = 0;
                    panelActive = false;
                    startTimer(1, 1000);
                    stopSound();
                    playSound(721551914, false);
                    break;
                case 14:
                    if (activeChild != null) {
                        setBounds(centerX, centerY, 0, 0, 816);
                        setMode(4);
                        contentView = activeChild;
                        // splashCount is counted up each time a child is shown in this state.
                        splashCount++;
                        splashTime = 3000;
                        refresh();
                    }
                    break;
                case 18: {
                    if (bannerMenu == null) {
                        // The noCaching flag is held only while the banner loads, and the
                        // banner is built once and then reused.
                        noCaching = true;
                        bannerMenu = new GameCore(loadResource(587137500));
                        noCaching = false;
                    }

                    panelBanner = bannerMenu;
                    setMenuBounds(centerX, centerY, 0, 464);
                    // The first and third columns appear only when flags[2] or flags[0] is set.
                    int itemWidth = packMask(new boolean[]{flags[2], true, flags[0], true, true, true, true, true});
                    int titleKey;
                    if (flags[2]) {
                        titleKey = 570360340;
                    } else {
                        titleKey = 570360166;
                    }

                    currentMenu = menuAction(0, 0, new Object[]{new int[]{-3, titleKey, 570360240, 570360167, 570360180, 570360181, 570360182, 570360183}, new int[]{itemWidth, itemWidth, -2, selection}, new int[]{32767, 32767}}, null);
                    deferredUrl = null;
                    softkeyMask = 3;
                    stackDepth = 0;
                    // The first entry to the menu only clears firstMenuEntry and marks the music as
                    // started; a later entry with sound on starts it when it is not playing yet.
                    if (!firstMenuEntry && !menuMusicStarted && soundOn) {
                        playSound(721551914, false);
                        menuMusicStarted = true;
                    } else if (firstMenuEntry) {
                        firstMenuEntry = false;
                        menuMusicStarted = true;
                    }
                    break;
                }
                case 19: {
                    if (hasRecords(1)) {
                        byte[] data = readRecord(1, 1);
                        int offset = 0;
                        // Save layout: a flag int, 8 skipped bytes, reachedWorld, reachedLevel,
                        // then 25 ints for the 5 by 5 grid (4 bytes each).
                        int saveFlag = readInt(data, offset);
                        if (saveFlag == 1) {
                            offset += 12;
                            reachedWorld = readInt(data, offset);
                            offset += 4;
                            reachedLevel = readInt(data, offset);
                            offset += 4;
                            if (expertPassed == null) {
                                expertPassed = new boolean[25];
                            }

                            for(int row = 0; row < 5; ++row) {
                                int rowStart = row * 5;

                                for(int col = 0; col < 5; ++col) {
                                    int value = readInt(data, offset);
                                    // Any positive value marks the entry as checked.
                                    expertPassed[rowStart + col] = value > 0;
                                    offset += 4;
                                }
                            }
                        } else {
                            // A missing or unflagged save falls back to world 1, level 1.
                            reachedWorld = 1;
                            reachedLevel = 1;
                        }
                    } else {
                        reachedWorld = 1;
                        reachedLevel = 1;
                    }

                    setMenuBounds(centerX, screenHeight - 2 * barHeight, 0, 408);
                    int itemWidth = packMask(new boolean[]{true, true});
                    currentMenu = menuAction(0, 0, new Object[]{new int[]{570360190, 570360191}, new int[]{itemWidth, itemWidth, -2, selection}, new int[]{570360166, 32767}}, null);
                    softkeyMask = 1;
                    currentSaveSlot = 0;
                    break;
                }
                case 20: {
                    // reachedWorld is 1-based and the list offset is 0-based.
                    int offset = reachedWorld - 1;
                    setBounds(0, screenHeight - 2 * barHeight + 15, 0, 0, 393);
                    showItems(new String[]{loadString(570360200), loadString(570360201), loadString(570360202), loadString(570360203), loadString(570360204)}, packMask(new boolean[]{true, true, true, true, true}), loadString(570360192), offset);
                    doubleStepFlag = false;
                    softkeyMask = 1;
                    panelActive = true;
                    break;
                }
                case 21:
                    panelActive = false;
                    setMode(0);
                    showMessage(loadString(570360210));
                    softkeyMask = 1;
                    break;
                case 22: {
                    panelActive = false;
                    setMode(0);
                    String text = loadString(570360197);
                    int[] ids = new int[]{570360198, 570360199};
                    setSoftkeys(3);
                    dialogKind = 6;
                    dialogVisible = true;
                    dialogSelection = 0;
                    currentText = text;
                    dialogValues = ids;
                    dialogHeight = screenHeight;
                    dialogX = 0;
                    dialogY = 0;
                    dialogWidth = screenWidth;
                    // Each column is wrapped to two fifths of the content width, so a width of 240
                    // gives 96.
                    leftColumnLines = font.wrapText(loadString(ids[0]), dialogWidth / 5 << 1);
                    rightColumnLines = font.wrapText(loadString(ids[1]), dialogWidth / 5 << 1);
                    contentTop = dialogX + dialogWidth / 3 - 12;
                    unloadAll(new int[]{ids[0], ids[1]});
                    softkeyMask = 3;
                    break;
                }
                case 23: {
                    setMenuBounds(centerX, screenHeight - 2 * barHeight + 15, 0, 408);
                    int itemWidth = packMask(new boolean[]{true, true, true});
                    currentMenu = menuAction(0, 0, new Object[]{new int[]{570360194, 570360195, 570360196}, new int[]{itemWidth, itemWidth, -2, selection}, new int[]{570360193, 32767}}, null);
                    softkeyMask = 3;
                    break;
                }
                case 24: {
                    // Six entries per world (a header and five levels): world 2 level 3 gives
                    // offset 9.
                    int offset = (reachedWorld - 1) * 6 + reachedLevel;
                    setBounds(0, screenHeight - defaultRenderer.getHeight() - 5, 0, screenHeight - 2 * barHeight - 2, 264);
                    showItems(new String[]{loadString(570360200), loadString(570360205), loadString(570360206), loadString(570360207), loadString(570360208), loadString(570360209), loadString(570360201), loadString(570360205), loadString(570360206), loadString(570360207), loadString(570360208), loadString(570360209), loadString(570360202), loadString(570360205), loadString(570360206), loadString(570360207), loadString(570360208), loadString(570360209), loadString(570360203), loadString(570360205), loadString(570360206), loadString(570360207), loadString(570360208), loadString(570360209), loadString(570360204), loadString(570360205), loadString(570360206), loadString(570360207), loadString(570360208), loadString(570360209)}, packMask(new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true}), loadString(570360192), offset);
                    doubleStepFlag = true;
                    softkeyMask = 1;
                    panelActive = true;
                    break;
                }
                case 30: {
                    setMenuBounds(centerX, screenHeight - 2 * barHeight, 0, 408);
                    int itemWidth = packMask(new boolean[]{true, true});
                    currentMenu = menuAction(0, 0, new Object[]{new int[]{570360187, 570360188}, new int[]{itemWidth, itemWidth, -2, selection}, new int[]{570360186, 32767}}, null);
                    softkeyMask = 1;
                    break;
                }
                case 31:
                    setBounds(centerX, screenHeight - defaultRenderer.getHeight(), 3 * screenWidth / 4, 0, 152);
                    showNumberedList(careerNames, careerScores, loadString(570360167));
                    // When coming from state 38, the list clears the back stack so back does not
                    // go to the score screen.
                    if (state == 38) {
                        stackDepth = 0;
                        softkeyMask = 1;
                    }
                    break;
                case 32:
                    setBounds(centerX, screenHeight - defaultRenderer.getHeight(), 3 * screenWidth / 4, 0, 152);
                    showNumberedList(endlessNames, endlessScores, loadString(570360167));
                    if (state == 38) {
                        stackDepth = 0;
                        softkeyMask = 1;
                    }
                    break;
                case 33:
                    buildMenu(-5, selection);
                    softkeyMask = 4;
                    break;
                case 35: {
                    setBounds(0, screenHeight - selectedFont.getHeight(), 0, screenHeight - selectedFont.getHeight() * 3, 264);
                    String text = fillArgs(loadString(570360179), new String[]{loadString(570360238)});
                    showMessage(text, loadString(570360181));
                    break;
                }
                case 36: {
                    String text = fillArgs(loadString(570360393), new String[]{loadString(570360400), midletVersion, loadString(570360352), loadString(570360169), loadString(570360170), ""});
                    setBounds(0, screenHeight - selectedFont.getHeight(), 0, screenHeight - selectedFont.getHeight() * 3, 264);
                    showMessage(text, loadString(570360182));
                    break;
                }
                case 37:
                    showMessage(loadString(570360173), null);
                    setBounds(centerX, centerY + 20, 0, 0, 240);
                    stackDepth = 0;
                    heldKeys = 0;
                    break;
                case 39: {
                    setMenuBounds(centerX, centerY + 10, 0, 464);
                    int itemWidth = packMask(new boolean[]{true, true, true, true});
                    currentMenu = menuAction(0, 0, new Object[]{new int[]{570360184, 570360180, 570360181, 570360171}, new int[]{itemWidth, itemWidth, -3, selection}, new int[]{570360172, 32767}}, null);
                    softkeyMask = 1;
                    break;
                }
                case 40: {
                    // the dialog text may hold a title and a body split by '|'
                    String dialogText = dialogTexts[0];
                    String title = dialogText;
                    String text = null;
                    if (dialogText != null) {
                        int index = dialogText.indexOf('|');
                        if (index != -1) {
                            title = dialogText.substring(0, index);
                            text = dialogText.substring(index + 1);
                        }
                    }

                    dialogTexts[1] = title;
                    dialogTexts[2] = text;
                    if (dialogTexts[1] != null && dialogTexts[1].length() != 0) {
                        dialogTexts[1].toCharArray();
                    }

                    if (dialogTexts[2] != null && dialogTexts[2].length() != 0) {
                        dialogTexts[2].toCharArray();
                    }

                    labelFont = textFont;
                    int noId = 570360354;
                    int yesId = 570360346;
                    if (soundQuestionShown) {
                        setMenuBounds(centerX, centerY, screenWidth, 408);
                    } else {
                        setMenuBounds(centerX, screenHeight - 2 * barHeight, 0, 408);
                    }

                    int[] ids = new int[]{noId, yesId};
                    int[] menuInfo = new int[]{3, 3, -6, selection};
                    int[] titleIds = new int[]{-1, -2};
                    currentMenu = menuAction(0, 0, new Object[]{ids, menuInfo, titleIds}, null);
                    // temp is the dialog text before the split. It must not be null here, since
                    // equals is called on it.
                    if (!dialogText.equals("Upgrade Options") && !dialogText.equals(loadString(570360176))) {
                        softkeyMask = 1;
                    } else {
                        softkeyMask = 3;
                    }
                    break;
                }
                case 41: {
                    String text = "";
                    // Each demo limit that is set adds a line; the time limit is stored in
                    // milliseconds and shown in seconds.
                    if (demoPlayLimit > 0) {
                        text = text + "\n" + replaceAll(loadString(570360406), "%U", "" + demoCounter);
                    }

                    if (demoTimeLimit > 0) {
                        text = text + "\n" + replaceAll(loadString(570360360), "%U", "" + demoTimeLimit / 1000);
                    }

                    if (demoGameLimit > 0) {
                        text = text + "\n" + replaceAll(loadString(570360353), "%U", "" + demoGameLimit);
                    }

                    setBounds(centerX, centerY, 0, 0, 240);
                    showMessage(text, loadString(570360355));
                    stackDepth = 1;
                    softkeyMask = 3;
                    break;
                }
                case 43: {
                    String text = replaceAll(msgText, "|", "\n");
                    setBounds(centerX, centerY, 0, 0, 240);
                    showMessage(text, loadString(570360367));
                    // The time-expiry message clears the stack so no back route remains; other
                    // messages keep one level to go back to.
                    if (demoTimeExpPrompt.equals(msgText)) {
                        stackDepth = 0;
                        softkeyMask = 3;
                    } else {
                        stackDepth = 1;
                        softkeyMask = 3;
                    }
                    break;
                }
                case 45: {
                    String text = replaceAll(loadString(570360241), "|", "\n");
                    text = replaceAll(text, "%0s", deferredUrl);
                    setBounds(centerX, centerY, 0, 0, 240);
                    showMessage(text, null);
                    break;
                }
                case 46:
                case 48:
                    panelActive = false;
                    stackDepth = 0;
                    break;
                default:
                    break;
            }

            // Bit 2 of topStep only shows when there is a state to go back to and no dialog answer
            // is pending.
            if (!dialogAnswered && stackDepth > 0) {
                softkeyMask |= 2;
            }

            setSoftkeys(softkeyMask);
            dirty = true;
            clearScreenPending = true;
        }

        // State 1 means go back. changeState runs again with it so the popped state goes through
        // the full setup, and the return keeps state from being overwritten with 1.
        if (newState == 1) {
            changeState(newState);
            return;
        }

        state = newState;
    }
    private static Graphics bufferGraphics = null;
    private static int timer;
    public static int[] tableValues;
    private static boolean loadingSprites;
    private static GameCore[] iconSprites;
    private static int progressLimit;
    private static int textOffset;

    public static void initialize() {
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
        }
        int[] preloadIds = decodeInts(621609409);
        int[] resourceIds = {570819034, 587137500};
        progressLimit = 59;
        progressLimit = 89;
        preloadSteps = 0;
        loadAll(preloadIds);
        noCaching = true;
        iconSprites = new GameCore[resourceIds.length];
        for (int i = 0; i < resourceIds.length; i++) {
            iconSprites[i] = new GameCore(loadBytes(resourceIds[i]));
            preloadSteps++;
        }
        noCaching = false;
        decodeInts(0);
        preloadSteps += 5;
        loadString(570360337);
        initMenus();
        preloadSteps += 5;
        loadPhase(1);
        preloadSteps += 5;
        loadPhase(2);
        preloadSteps += 5;
        loadPhase(3);
    }

    private static Object[] buildLabels(int mode, int kind, Object[] layout) {
        String[] result;
        int[] ids;
        if (kind == 0) {
            int special = ((int[]) layout[1])[2];
            ids = (int[]) layout[0];
            result = new String[ids.length];
            for (int i = 0; i < result.length; i++) {
                String label;
                if (special == -1) {
                    label = tableLabels[i];
                } else if (special == -5) {
                    if (i == 0) {
                        label = loadString(570360168) + " " + (soundOn ? loadString(570360164) : loadString(570360165));
                    } else if (i == 1) {
                        label = loadString(570360174) + " " + (gameOver ? loadString(570360164) : loadString(570360165));
                    } else {
                        label = null;
                    }
                } else {
                    label = null;
                }

                if (label == null) {
                    int id = ids[i];
                    label = id >= 0 ? loadString(id) : dialogTexts[-id];
                }
                result[i] = label;
            }
            return result;
        }
        if (kind == 1) {
            ids = (int[]) layout[5];
            if (ids == null) return null;
            return new String[]{ids[0] >= 0 ? loadString(ids[0]) : dialogTexts[-ids[0]], ids[1] >= 0 ? loadString(ids[1]) : dialogTexts[-ids[1]]};
        }
        return null;
    }

    private static Object[] setMenuBounds(int x, int y, int width, int anchor) {
        return menuAction(0, 1, new Object[]{new int[]{x, y, width, 0, anchor}}, currentMenu);
    }

    private static void buildMenu(int max, int selection) {
        int top = stateStack[stackDepth - 1] & 0xffff;
        boolean showReset = true;
        if (top == 39 || flags[2]) {
            showReset = false;
        }
        int itemMask = packMask(new boolean[]{true, !enabled, showReset});
        int bottomY = screenHeight - 2 * softkeySprite.getHeight();
        setMenuBounds(0, bottomY, 0, 392);
        currentMenu = menuAction(0, 0, new Object[]{new int[]{570360168, 570360174, 570360175}, new int[]{itemMask, itemMask, -5, selection}, new int[]{570360180, 32767}}, null);
    }

    private static void setMode(int mode) {
        panelActive = false;
        panelMode = mode;
        if (resetBoundsOnMode) {
            clipX = 0;
            clipY = 0;
            clipWidth = screenWidth;
            clipHeight = screenHeight;
            alignFlags = 0;
        } else {
            resetBoundsOnMode = true;
        }
        contentView = null;
        contentItems = null;
        textRows = null;
        progress = 0;
        setTexts(null, null);
        currentSaveSlot = -1;
    }

    private static void showItems(String[] items, int itemMask, String title, int selected) {
        setMode(7);
        Object[] result = splitByMask(items, itemMask);
        contentItems = items;
        contentOffsets = (int[]) result[1];
        setTexts(title, null);
        lastOpenItem = selected;
        refresh();
        panelTextHeight = items.length * textFont.getHeight();
        cursor = lastOpenItem;
        scrollToItem(cursor);
    }

    private static void setTexts(String label, String footer) {
        titleChars = null;
        footerChars = null;
        if (label != null) {
            titleChars = label.toCharArray();
        }
        if (footer != null) {
            footerChars = footer.toCharArray();
        }
    }

    private static void showMessage(String body, String title) {
        setMode(2);
        contentItems = new String[]{body};
        setTexts(title, null);
        refresh();
    }

    private static void showProgressBar(String title) {
        setMode(3);
        textOffset = 0;
        setTexts(title, null);
        refresh();
    }

    private static void showNumberedList(String[] items, int[] scores, String title) {
        setMode(5);
        contentItems = items;
        listScores = scores;
        setTexts(title, null);
        refresh();
    }

    private static void refresh() {
        String text = null;
        switch (panelMode) {
            case 3:
                placeRegion(clipWidth, clipHeight);
                break;
            case 1:
            case 7:
                StringBuffer buffer = new StringBuffer(200);
                for (int i = 0; i < contentItems.length; i++) {
                    buffer.append('\u000b').append(contentItems[i]).append('\n');
                }
                text = buffer.toString();
                break;
            case 5:
                text = formatNumbered();
                break;
            case 2:
                text = (String) contentItems[0];
                break;
            case 4:
                placeRegion(contentView.getWidth(), contentView.getHeight());
                break;
        }
        if (text != null) {
            layoutText(text);
        }
        panelActive = true;
    }

    private static String formatNumbered() {
        int spaceW = textFont.charWidth(' ');
        StringBuffer buffer = new StringBuffer(200);
        String[] prefixes = new String[listScores.length];
        int maxPrefixW = 0;
        for (int i = 0; i < prefixes.length; i++) {
            prefixes[i] = String.valueOf(i + 1);
            maxPrefixW = Math.max(maxPrefixW, textFont.stringWidth(prefixes[i]));
        }
        int totalPrefixW = maxPrefixW + textFont.stringWidth(". ");
        for (int i = 0; i < listScores.length; i++) {
            String scoreText = String.valueOf(listScores[i]);
            int availWidth = clipWidth - 4 - 4 - 1 - totalPrefixW - textFont.stringWidth((String) contentItems[i]) - textFont.stringWidth(scoreText);
            int padCount = maxPrefixW - textFont.stringWidth(prefixes[i]);
            // '\u0002' pads by single pixels, ' ' by a whole space width
            while (--padCount >= 0) {
                buffer.append('\u0002');
            }
            buffer.append(prefixes[i]).append(". ").append(contentItems[i]);
            int spaces = availWidth / spaceW;
            int extraPixels = availWidth - spaces * spaceW;
            while (--spaces >= 0) {
                buffer.append(' ');
            }
            while (--extraPixels >= 0) {
                buffer.append('\u0002');
            }
            buffer.append(scoreText).append('\n');
        }
        return buffer.toString();
    }

    private static void layoutText(String text) {
        if (text != null) {
            textRows = textFont.wrapText(text, clipWidth - 4 - 4);
            int rowCount = textRows[1].length;
            rowsShown = Math.min(rowCount, (clipHeight - 4) / rowFont.getHeight());
            panelTextHeight = rowCount * rowFont.getHeight();
            panelScrollY = 0;
            int maxLineWidth = 0;
            if ((alignFlags & 64) != 0) {
                for (int i = 0; i < textRows[3].length; i++) {
                    maxLineWidth = Math.max(textRows[3][i], maxLineWidth);
                }
            } else {
                maxLineWidth = clipWidth;
            }
            placeRegion(maxLineWidth + 4 + 4, rowsShown * rowFont.getHeight() + 4);
        }
    }

    private static void scrollToItem(int index) {
        if (panelMode == 1 || panelMode == 7) {
            cursor = (index + contentItems.length) % contentItems.length;
            if (panelTextHeight > clipHeight - 4) {
                int rowHeight = rowFont.getHeight();
                int cutOff = panelScrollY % rowHeight;
                int firstVisible = panelScrollY / rowHeight + (cutOff > 0 ? 1 : 0);
                int lastVisible = firstVisible + (rowsShown - ((rowHeight - cutOff) % rowHeight > (clipHeight - 4) % rowHeight ? 2 : 1));
                if (cursor < firstVisible) {
                    panelScrollY = cursor * rowHeight;
                } else if (cursor > lastVisible) {
                    panelScrollY = (cursor + 1) * rowHeight - (clipHeight - 4);
                }
            }
        }
    }

    private static void paint(Graphics g) {
        if (!panelActive) {
            return;
        }
        if (!dirty) {
            try {
                Thread.sleep(85L);
            } catch (InterruptedException e) {
            }
            return;
        }
        int panelX = clipX;
        int panelY = clipY;
        int panelWidth = clipWidth;
        int panelHeight = clipHeight;
        if (panelMode != 3) {
            fillScreen(g, 0);
        }
        if (soundQuestionShown) {
            fillScreen(g, bgBlueMid);
        }
        if (panelBanner != null) {
            fillScreen(g, bgBlueMid);
            if (panelMode == 1 || panelMode == 5 || (panelMode == 7 && state == 20)) {
                panelBanner.drawAnchored(g, centerX, 0, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if ((panelMode != 3 || loadingLabelOn) && (titleChars != null || footerChars != null)) {
            int lineH = rowFont.getHeight() + 2;
            int cx = panelX + (panelWidth >> 1);
            int lineY = panelY;
            if (footerChars != null) {
                lineY -= lineH;
                labelFont.drawChars(g, footerChars, cx, lineY);
            }
            if (titleChars != null) {
                labelFont.drawChars(g, titleChars, cx, lineY - lineH);
            }
        }
        if (panelMode != 4 && panelMode != 3) {
            g.setColor(15906560);
            g.setColor(16777215);
            panelY += 2;
            panelHeight -= 4;
            panelX += 2;
            panelWidth -= 4;
        }
        switch (panelMode) {
            case 1:
            case 7: {
                int highlightWidth = panelWidth - (panelTextHeight > panelHeight ? 4 : 0);
                g.setColor(15906560);
                g.fillRect(panelX, panelY + cursor * rowFont.getHeight() - panelScrollY, highlightWidth, rowFont.getHeight());
                break;
            }
            case 2:
            case 5:
                break;
            case 3: {
                g.setClip(panelX, panelY, panelWidth, panelHeight);
                g.setColor(0);
                g.fillRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
                g.setColor(15906560);
                g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
                if (progress > 100) {
                    progress = 100;
                }
                g.fillRect(panelX + 2, panelY + 2, (panelWidth - 4) * progress / 100, panelHeight - 4);
                dirty = true;
                return;
            }
            case 4: {
                g.setClip(panelX, panelY, panelWidth, panelHeight);
                if (splashCount == 1) {
                    fillScreen(g, 0);
                } else {
                    fillScreen(g, bgBlueMid);
                }
                contentView.drawAnchored(g, panelX + panelWidth / 2, panelY + panelHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            default:
                return;
        }
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        if (textRows != null) {
            if (panelTextHeight > panelHeight) {
                int barH = Math.max(10, (panelHeight << 10) / panelTextHeight * panelHeight >> 10);
                g.fillRect(panelX + panelWidth - 4 + 1, panelY + ((panelScrollY << 10) / (panelTextHeight - panelHeight) * (panelHeight - barH) >> 10), 3, barH);
            } else {
                panelX += 2;
            }
            int rowHeight = rowFont.getHeight();
            int cutOff = panelScrollY % rowHeight;
            int y = panelY - cutOff;
            int startRow = panelScrollY / rowHeight;
            int endRow = startRow + rowsShown;
            if (cutOff > 0) {
                ++endRow;
            }
            if (textRows[1].length > rowsShown && (rowHeight - cutOff) % rowHeight < panelHeight % rowHeight) {
                ++endRow;
            }
            for (int row = startRow; row < endRow; row++) {
                int x = panelX;
                int shown = 1;
                int anchor = Graphics.TOP | Graphics.LEFT;
                int skip = 0;
                char[] texts = textRows[0];
                char[] offsets = textRows[1];
                char[] lengths = textRows[2];
                // leading control characters: blink, center, right-align
                while (true) {
                    boolean shouldStop = false;
                    char control = texts[offsets[row] + skip];
                    switch (control) {
                        case '\u0003': {
                            shown = blinkTick % 500 < 250 ? 1 : 0;
                            break;
                        }
                        case '\u000b': {
                            anchor = Graphics.HCENTER | Graphics.TOP;
                            x = panelX + (panelWidth >> 1) - (panelWidth % 2 << 1);
                            break;
                        }
                        case '\f': {
                            anchor = Graphics.TOP | Graphics.RIGHT;
                            x += clipWidth - 4 - 4;
                            break;
                        }
                        default: {
                            shouldStop = true;
                            break;
                        }
                    }
                    if (shouldStop) break;
                    ++skip;
                }
                if (shown != 0) {
                    if (state == 18 || state == 19 || state == 23 || state == 33 || state == 34 || state == 39 || state == 40 || state == 30 || state == 7 || state == 8 || state == 4 || state == 5 || state == 20 || state == 24) {
                        int margin = 0;
                        if (state == 4 || state == 5) {
                            margin = 15;
                        }
                        if (row == cursor) {
                            selectedFont.drawChars(g, texts, offsets[row] + skip, lengths[row] - skip, x, y, panelX - margin, panelY, panelWidth + (margin << 1), panelHeight, anchor);
                        } else {
                            rowFont.drawChars(g, texts, offsets[row] + skip, lengths[row] - skip, x, y, panelX - margin, panelY, panelWidth + (margin << 1), panelHeight, anchor);
                        }
                        if (flags[2] && state == 19 && row > currentSaveSlot) {
                            textFont.drawString(g, "~", panelX, y);
                        }
                    } else {
                        textFont.drawChars(g, texts, offsets[row] + skip, lengths[row] - skip, x, y, panelX, panelY, panelWidth, panelHeight + 3, anchor);
                    }
                    if (panelMode == 7) {
                        if (row > lastOpenItem) {
                            if (!cheatsEnabled || !allLevelsOpen || gameMode != 0) {
                                textFont.drawString(g, "~", panelX, y);
                            }
                        } else if (state == 24 && row > 0) {
                            if (row == 1 || row % 6 != 0) {
                                if (expertPassed[row - row / 6 - 1]) {
                                    textFont.drawString(g, "*", panelX, y);
                                }
                            }
                        }
                    }
                }
                y += rowHeight;
            }
        }
    }

    private static void setBounds(int x, int y, int width, int height, int anchor) {
        panelActive = false;
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        alignFlags = anchor;
        alignAxis(clipX, clipWidth, screenWidth, (alignFlags & 16) != 0, (alignFlags & 2) != 0, (alignFlags & 256) != 0, (alignFlags & 64) != 0);
        clipX = alignResult[0];
        clipWidth = alignResult[1];
        alignAxis(clipY, clipHeight, screenHeight, (alignFlags & 32) != 0, (alignFlags & 8) != 0, (alignFlags & 512) != 0, (alignFlags & 128) != 0);
        clipY = alignResult[0];
        clipHeight = alignResult[1];
        resetBoundsOnMode = false;
    }

    private static void placeRegion(int w, int h) {
        alignAxisSimple(clipX, clipWidth, w, (alignFlags & 16) != 0, (alignFlags & 2) != 0, (alignFlags & 64) != 0);
        clipX = alignResult[0];
        clipWidth = alignResult[1];
        alignAxisSimple(clipY, clipHeight, h, (alignFlags & 32) != 0, (alignFlags & 8) != 0, (alignFlags & 128) != 0);
        clipY = alignResult[0];
        clipHeight = alignResult[1];
        alignFlags = 0;
    }

    private static void alignAxis(int pos, int size, int screen, boolean centered, boolean end, boolean keepStart, boolean keepEnd) {
        if (keepStart || keepEnd) {
            if (centered) {
                size = screen;
            } else if (end) {
                size = pos;
            } else {
                size = screen - pos;
            }
        }
        if (centered) {
            pos -= size >> 1;
        } else if (end) {
            pos -= size;
        }
        alignResult[0] = pos;
        alignResult[1] = size;
    }

    private static void alignAxisSimple(int pos, int size, int contentSize, boolean centered, boolean end, boolean fitContent) {
        if (fitContent) {
            if (centered) {
                pos += size - contentSize >> 1;
            } else if (end) {
                pos = size - contentSize;
            }
            size = contentSize;
        }
        alignResult[0] = pos;
        alignResult[1] = size;
    }

    // stores the current state together with the menu's fourth layout value in the upper half
    private static void pushCurrentState() {
        stateStack[stackDepth++] = state | ((int[]) currentMenu[1])[3] << 16;
    }
}
