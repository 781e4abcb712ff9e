import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// This file is one section of a larger class. It holds the main paint entry point,
// audio playback, and the routines that set up the dialog and menu states.
// Members used here and declared in other sections:
//   protected GameCore(byte[] data)
//   public final int getWidth2()
//   public final int getHeight2()
//   public final void draw(Graphics g, int x, int y)
//   public final void drawAnchored(Graphics g, int x, int y, int anchor)
//   private void drawRegionAt(Graphics g, int srcX, int w, int h, int x, int y)
//   private static int getStatusY()
//   public static String loadString(int code)
//   private static GameCore getSecondarySprite(int index)
//   private static int getTileIndex(int index)
//   public static byte[] loadBytes(int code)
//   public static DataInputStream openStream(int code)
//   private static void setTopStep(int step)
//   private static int max(int a, int b)
//   private static void unloadAll(int[] ids)
//   private static void drawDialog(Graphics g)
//   private static void drawIndicator(Graphics g)
//   private static void drawBottomBar(Graphics g)
//   private static void paintScreen2(Graphics g)
//   private static void drawSelectionCorners(Graphics g)
//   private static void drawBody(Graphics g)
//   private static void paint(Graphics g)
//   private static void fillBackground(Graphics g, int color)
//   private static void runLayout(int a, int b, Object[] args, Object[] layout)
public final class GameCore {
  private Image image;
  private static boolean[] flags = new boolean[3];
  private static GameCanvas canvas;
  public static DogDash app;
  public static int screenW;
  public static int screenH;
  public static Thread[] threads = new Thread[5];
  public static int activeThread;
  private static boolean musicEnabled = true;
  private static boolean firstRun = true;
  private static boolean paused2 = false;
  private static int centerY;
  private static int arrowX;
  private static boolean drawBackground;
  private static boolean visible = true;
  private static Image backBuffer = null;
  private static Graphics graphics = null;
  private static long startTime;
  private static long lastTime;
  private static Thread loaderThread;
  private static String noteText;
  private static String labelText;
  private static boolean optionOn = true;
  private static boolean soundOn;
  private static boolean optionSet;

  private static Player audioPlayer;
  private static int phase;
  private static boolean dialogVisible;
  private static GameCore[] subScreens;
  private static char[][] cacheTable;
  private static char[][] glyphRowsC;
  private static char[][] glyphRowsD;
  private static GameCore headerPart;
  private static GameCore footerPart;
  private static int contentTop;
  private static int scrollOffset;
  private static int animStep;
  private static String[] dialogRows;
  public static int[][] dataTable;
  private static Stack stack;
  private static int bestScore;
  private static Command command;
  private static boolean redrawNeeded;
  private static int cash;
  private static boolean animationsEnabled;
  public static int gameMode;
  private static int goalLimit;
  private static boolean initializing;
  private static boolean paused;
  private static Object[] layoutCache;
  public static int state;
  private static int animX;
  private static int animY;
  private static int animSpeed;
  private static int gemCount;
  private static int alignedX;
  private static GameCore headerScreen;
  private static GameCore activeChild;
  private static GameCore bannerMenu;
  private static int childIndex;
  private static final Object[] callArgs;

  private static boolean dirty;
  private static Font2 defaultRenderer;
  private static Font2 activeMenu;

  /**
   * Paints one frame under the app lock. When drawBackground is set and g is not the back-buffer
   * graphics, only the back buffer is copied. Any exception is swallowed and only clears
   * redrawNeeded, so a failing frame is skipped rather than ending the paint thread.
   */
  public static void paintScreen(Graphics g) {
    try {
      synchronized (app) {
        if (!drawBackground || g == graphics) {
          // musicEnabled acts as a one-shot repaint request here: it is cleared at the end of
          // every painted frame, so a second paint with no new request draws nothing.
          if (!musicEnabled) {
            redrawNeeded = false;
            return;
          }

          // visible forces one full clear to black. States 9 to 13 set it again, so the next frame
          // after leaving them starts from a blank screen.
          if (visible) {
            drawBody(g);
            fillBackground(g, 0);
            visible = false;
          }

          // States below 100 are loading, splash and menu screens. States from 104 up are in-game
          // views. States 100 to 103 draw no body here and fall through to the shared overlays
          // below.
          if (state < 100) {
            switch (state) {
              case 2:
              case 3:
              case 5:
                drawBody(g);
                fillBackground(g, 0);
                g.setColor(0xFFFFFF);
                g.drawString("...", arrowX, screenH / 2, 17);
                break;

              case 17:
                drawBody(g);
                fillBackground(g, 0x2B8CE4);
                g.setColor(0xFFFFFF);
                g.drawString(loadString(570360173), arrowX, screenH / 2, 17);
                break;

              // State 21 draws its banner and then falls through on purpose, so that it also gets
              // the dialog that state 22 draws alone.
              case 21:
                fillBackground(g, 0x2B8CE4);
                if (bannerMenu != null) {
                  bannerMenu.drawAnchored(g, arrowX, 0, 17);
                }
              // fall
              case 22:
                drawDialog(g);
                break;

              case 9:
              case 10:
              case 11:
                visible = true;
                if (activeChild != null) {
                  activeChild.draw(g, animX, animY);
                }
                break;

              case 12:
                visible = true;
                headerScreen.draw(g, gemCount, alignedX);
                break;

              case 13:
                visible = true;
                g.setColor(0x000000);
                headerScreen.draw(g, gemCount, alignedX);
                // Sets how many pixels thick each of the ten horizontal lines is, so they widen as
                // animSpeed grows. The shift by 2 multiplies by 4. For example, height 60 and
                // animSpeed 500 give (60*500*4)/1000/10/3 + 1 = 5 lines per band, and animSpeed 0
                // still gives 1.
                int step = (headerScreen.getHeight2() * animSpeed << 2) / 1000 / 10 / 3 + 1;
                for (int i = 0; i < 10; ++i) {
                  int lineWidth = headerScreen.getWidth2();
                  int y = animY + headerScreen.getHeight2() * i / 10;
                  for (int jj = 0; jj < step; ++jj) {
                    g.drawLine(animX, y + jj, animX + lineWidth, y + jj);
                  }
                }
                break;
            }
          } else if (state >= 104) {

            // Clips off the soft-key bar at the bottom, whose height is the instance sprite
            // height, so the game view never paints over it.
            g.setClip(0, 0, screenW, screenH - instance.getHeight2());
            g.setColor(colorTop);
            g.fillRect(0, 0, screenW, 23);
            // Darkens colorTop by halving each channel. Clearing the low bit of red and green
            // first keeps a bit from sliding into the channel below. For example, 0x2B8CE4 becomes
            // 0x15466F.
            g.setColor((colorTop & ~0x00010100) >> 1);
            g.fillRect(0, 23, screenW, 2);
            g.setColor(accentColor);
            g.fillRect(0, 25, screenW, screenH - 25 - instance.getHeight2());

            if (state >= 104 && state <= 108) {
              drawIndicator(g);

              if (activeIndex != 0) {
                drawSelectionCorners(g);
              }

              // Whichever of hero and dialogPanel sits higher on screen is drawn first, so the
              // lower one overlaps it and depth looks right.
              if (CursorController.cursorY < Player2.posY) {
                hero.draw(g);
                dialogPanel.paint(g);
              } else {
                dialogPanel.paint(g);
                hero.draw(g);
              }

              Board.paintFront(g);
              drawBottomBar(g);

              Board.paintEnds(g);
              Board.paintGoal(g);

              // This clip is replaced by the next line before anything is drawn, so only the
              // playfield clip stays in effect.
              g.setClip(screenW - 24, screenH - instance.getHeight2(), screenW, screenH);

              g.setClip(0, 0, screenW, screenH - instance.getHeight2());
            } else if (state == 109 || state == 114) {
              for (int i = 1; i <= 9; ++i) {
                if (sprites[i] != null) {
                  sprites[i].drawAnchored(g, Board.slotPos[i][0], Board.slotPos[i][1], 3);
                }
              }
              if (getSecondarySprite(activeIndex) != null) {
                int cost = getTileIndex(activeIndex);
                int x = Board.slotPos[activeIndex][0];
                int y = Board.slotPos[activeIndex][1];
                defaultRenderer.drawText(g, "$" + cost, x, y, 3);
              }
              String costTxt = null;
              // Chooses the status text for the selected slot. An empty slot comes first. Next is
              // a unit whose kind is set and whose stage has reached maxStage. Then the text
              // depends on whether cash covers the slot cost.
              if (sprites[activeIndex] == null) {
                costTxt = loadString(570360296);
              } else if (((Creature) Board.units[activeIndex]).kind != -1
                         && Board.units[activeIndex].stage >= Board.units[activeIndex].maxStage) {
                costTxt = loadString(570360276);
              } else if (cash >= getTileIndex(activeIndex)) {
                costTxt = loadString(570360361);
              } else {
                costTxt = loadString(570360341);
              }
              g.setColor(0x3c9cfd);
              // Widens the backing box by 4 pixels beyond the text, 2 on each side, and centres it
              // on screenW/2 and the status line.
              int tx = defaultRenderer.measure(costTxt.toCharArray()) + 4;
              g.fillRect(screenW / 2 - tx / 2, getStatusY() - (defaultRenderer.getLineHeight() >> 1), tx,
                         defaultRenderer.getLineHeight());
              defaultRenderer.drawText(g, costTxt, screenW / 2, getStatusY(), 3);
              drawBottomBar(g);
              if (activeIndex != 0) {
                drawSelectionCorners(g);
              }
            } else if (state >= 110) {
              drawIndicator(g);
              drawBottomBar(g);
            }

            paintScreen2(g);
            Board.paintHealthBar(g);
            if (dialogVisible) {
              drawDialog(g);
            }

            drawBody(g);
          }

          paint(g);

          if (redrawNeeded) {
            redrawNeeded = false;
          }

          // callArgs is shared and its first slot is overwritten with the current Graphics each
          // frame before the layout runs.
          if (layoutCache != null) {
            callArgs[0] = g;
            runLayout(0, 2, callArgs, layoutCache);
          }

          if (state == 14 && flags[2] && childIndex == 2) {
            activeMenu.drawText(g, loadString(570360355), arrowX, screenH, 33);
          }

          // soft key icons along the bottom edge
          if (barHeight > 0) {
            drawBody(g);
            // okSprite holds three equal frames side by side, and an index of -1 hides that key.
            int frameW = okSprite.getWidth2() / 3;
            if (state < 104) {
              // canAfford swaps which frame goes on the left key and which on the right.
              int okIndex = canAfford ? optionB : leftIndex;
              if (okIndex != -1) {
                okSprite.drawRegionAt(g, frameW * okIndex, frameW, barHeight, 0 + leftMargin, screenH - barHeight);
              }
              int cancelIndex = canAfford ? leftIndex : optionB;
              if (cancelIndex != -1) {
                okSprite.drawRegionAt(g, frameW * cancelIndex, frameW, barHeight, screenW - frameW - rightMargin,
                                      screenH - barHeight);
              }
            }
          }

          // While hidden by hideScreen, paused2 blanks the whole frame over everything drawn
          // above.
          if (paused2) {
            drawBody(g);
            fillBackground(g, 0);
          }
        } else {
          g.drawImage(backBuffer, 0, 0, 0);
        }
        musicEnabled = false;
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
    resetState();
    animationsEnabled = true;

    if (!firstRun) {
      loaderThread = null;
      firstRun = true;
      paused = true;
      // busyFlag is left alone in state 101.
      if (state != 101) {
        busyFlag = true;
      }
      bestScore = 0;

      visible = true;
      dirty = true;
    }
    paused2 = true;
  }

  /**
   * Called when the app regains the screen. Only the first call after a hide does anything,
   * because firstRun guards it. That call resets the timing base and starts a new loader thread
   * only if hideScreen cleared the old one.
   */
  protected static void showScreen() {
    dirty = true;
    if (firstRun) {
      firstRun = false;
      paused = false;

      // Loading states 2, 3 and 5 repaint at once and are not blanked.
      if (state == 2 || state == 3 || state == 5) {
        visible = false;
        paused2 = false;
        musicEnabled = true;
      }
      startTime = System.currentTimeMillis();
      lastTime = 1000L;

      if (loaderThread == null) {
        (loaderThread = new Thread(canvas)).start();
      }
    }
  }

  /**
   * Returns the trimmed JAD or manifest property, or def when it is absent.
   */
  public static String getAppPropertyOr(String p, String def) {
    String prop = ((MIDlet) app).getAppProperty(p);
    if (prop == null) {
      return def;
    }
    return prop.trim();
  }

  /**
   * Starts a fresh worker on app and records its slot. An earlier thread in the same slot is not
   * stopped.
   */
  private static void clearIndex(int index) {
    activeThread = index;
    threads[index] = new Thread(app);
    threads[index].start();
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
    // Returns null when the stream or the player cannot be created.
    try {
      player = Manager.createPlayer(openStream(soundId), mimeType);
    } catch (Exception e) {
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
    resetState();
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
  private static void resetState() {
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
    initializing = true;
    if (subScreens == null) {
      if (subScreens == null) {
        subScreens = new GameCore[6];
      }
      if (subScreens[5] == null) {
        subScreens[5] = new GameCore(loadBytes(570819115));
      }
    }

    if (headerPart == null) {
      footerPart = new GameCore(loadBytes(570819135));
      headerPart = new GameCore(loadBytes(570819097));

    }
    initializing = false;

    if (font == null) {
      font = defaultRenderer;
    }
  }

  public static boolean isDialogVisible() {
    return dialogVisible;
  }

  private static GameCore currentSprite;
  private static String currentText;
  private static int[] classIds;
  private static char[][] titleLines;


  private static int contentWidth;
  private static int contentHeight;
  private static int scrollOffset2;
  private static Font2 font;
  private static int lastIndexH;
  private static int lastIndexI;
  private static int lastIndexJ;
  private static int lastIndexK;
  private static int lastIndexL;
  private static int lastIndexM;
  private static boolean scrollable;


  private static void showMenuDialog(GameCore content, String text, String okCaption) {
    setTopStep(I_ACTION_FADE_IN);
    phase = 1;
    dialogVisible = true;
    currentSprite = content;
    currentText = text;
    scrollOffset = 0;
    contentWidth = screenW;
    animStep = screenH / 2 - contentHeight / 2;
    // Row 2 of a wrapText result is used as the list of wrapped lines, and its length is the line
    // count.
    titleLines = font.wrapText(okCaption, contentWidth - 18);
    contentHeight = font.getLineHeight() * (2 + 1);
    if (content != null) {
      contentHeight += content.getHeight2();
    }

    contentHeight += font.getLineHeight() * titleLines[2].length;
    // Places the dialog so it ends two lines above the status line, clamped to the top of the
    // screen.
    animStep = getStatusY() - contentHeight - (font.getLineHeight() << 1);
    if (animStep < 0) {
      animStep = 0;
    }
  }

  private static void showChoiceDialog(String caption, int[] items) {
    setTopStep(I_ACTION_FADE_IN);
    phase = 0;
    dialogVisible = true;
    scrollOffset2 = 0;
    currentText = caption;
    classIds = items;
    // Each item row takes the line height plus 4 pixels. Two extra rows are kept for the caption
    // and margins, plus 32 pixels.
    contentHeight = (font.getLineHeight() + 4) * (items.length + 2) + 32;
    scrollOffset = 5;
    animStep = centerY - contentHeight / 2;
    contentWidth = screenW - 10;
  }

  private static void loadItems(String msg, int[] items) {

    phase = 2;
    dialogVisible = true;
    scrollOffset2 = 0;
    currentText = msg;
    classIds = items;
    contentHeight = font.getLineHeight() + 4 + 32 + 30;
    scrollOffset = 0;
    animStep = centerY - contentHeight / 2;
    contentWidth = screenW;
    setTopStep(I_ACTION_FADE_IN);
  }

  /**
   * Loads string ids i and i+1 as two text blocks, each beside its own icon, and then unloads
   * them.
   */
  private static void showYesNoDialog(int i) {
    lastIndexH = 0;
    lastIndexI = -1;
    lastIndexJ = -1;
    lastIndexK = -1;
    lastIndexL = -1;
    scrollable = false;
    lastIndexM = 0;
    phase = 3;
    dialogVisible = true;
    scrollOffset2 = 0;
    currentText = null;
    scrollOffset = 0;
    contentWidth = screenW;
    titleLines = font.wrapText(loadString(i), contentWidth - headerPart.getWidth2() - 18);
    lastIndexM = max(titleLines[2].length * font.getLineHeight(), headerPart.getHeight2()) + 5;
    cacheTable = font.wrapText(loadString(i + 1), contentWidth - footerPart.getWidth2() - 18);
    lastIndexI = lastIndexM + max(cacheTable[2].length * font.getLineHeight(), footerPart.getHeight2()) + 3;
    // When the content does not fit, a scrollbar is set up. The track is screenH-19 pixels, and
    // the thumb is track squared over content height. For example, a track of 301 and content of
    // 602 give a thumb of 150.
    if ((contentHeight = screenH) <= lastIndexI + 10) {
      scrollable = true;
      lastIndexH = 0;
      lastIndexK = screenH - 19;
      lastIndexJ = lastIndexK * lastIndexK / lastIndexI;
      lastIndexL = 0;
    }

    contentTop = 4;
    animStep = 0;
    unloadAll(new int[]{i, i + 1});
    setTopStep(I_ACTION_PUSH_UP);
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
   * classIds packs the result values in the fixed order the dialog painter reads them: board,
   * tile, score, record, cash, bonus.
   */
  private static void showScoreDialog(int cashValue, int bonus, int score, int newRecord, int boardIdx, int tileIdx) {

    setTopStep(I_ACTION_PUSH_UP);
    phase = 4;
    dialogVisible = true;
    scrollOffset2 = 0;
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
    int h = font.getLineHeight() * (6 + dialogRows.length);
    scrollOffset = 0;
    contentWidth = screenW;
    contentHeight = h + 35;
    animStep = centerY - contentHeight / 2;
    classIds = new int[6];
    classIds[0] = boardIdx;
    classIds[1] = tileIdx;
    classIds[2] = score;
    classIds[3] = newRecord;
    classIds[4] = cashValue;
    classIds[5] = bonus;
  }

  private static void showMessage(String str) {
    lastIndexH = 0;
    lastIndexI = -1;
    lastIndexJ = -1;
    lastIndexK = -1;
    lastIndexL = -1;
    scrollable = false;
    lastIndexM = 0;
    setTopStep(I_ACTION_PUSH_UP);
    phase = 5;
    dialogVisible = true;
    scrollOffset2 = 0;
    currentText = null;
    scrollOffset = 0;
    contentWidth = screenW;
    titleLines = font.wrapText(str, contentWidth - 18);
    lastIndexI = titleLines[2].length * font.getLineHeight() + 3;
    contentHeight = screenH;
    contentTop = 3;
    animStep = 0;
    if (contentHeight <= lastIndexI + 10) {
      scrollable = true;
      lastIndexH = 0;
      lastIndexK = screenH - 19;
      lastIndexJ = lastIndexK * lastIndexK / lastIndexI;
      lastIndexL = 0;
    }
  }

  private static void clearDialog() {
    dialogVisible = false;
    currentText = null;
    glyphRowsC = null;
    glyphRowsD = null;
  }

  static final int I_ACTION_PUSH_UP = 1;
  static final int I_ACTION_FADE_IN = 3;

  public static boolean canAfford;
  private static GameCore okSprite;
  private static int leftIndex;
  private static int optionB;
  private static int rightMargin;
  private static int leftMargin;
  private static int barHeight;
  public static CursorController hero;

  public static Player2 dialogPanel;

  private static boolean busyFlag;

  private static int colorTop;
  private static int accentColor;
  public static GameCore instance;
  public static GameCore[] sprites;
  public static int activeIndex;
}
