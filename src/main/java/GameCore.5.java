import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameCore {
   private Image image;
   private static GameCanvas canvas;
   public static int screenHeight;
   public static int screenWidth;
   private static int rCount;
   private static int sCount;
   private static String lastError = null;
   private static long startTime;
   private static long lastTime;
   private static long elapsedTime;
   public static int frameIndex = 0;
   private static Thread loaderThread;
   private static Thread renderThread;
   private static String demoUpgradePrompt;
   private static int tCount;
   private static boolean enabled = true;
   public static boolean active = true;
   private static boolean visible = true;
   private static boolean releaseAllKeys = false;
   private static boolean gameOver;
   private static Player audioPlayer;
   private static char[][] titleLines;
   private static char[][] cacheTable;
   private static String[] dialogRows;
   public static int[] tfValues;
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
   private static boolean walkmanKill;
   private static int softkeyLeftIndex;
   private static int softkeyRightIndex;
   private static boolean notifyEnabled;
   private static int[] customKeyTable;
   private static final char[] spaceChars;
   private static int barHeight;
   private static int[] bitMasks;
   private static int[] pairIndices;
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
   private static GameCore badgeSprite;
   private static GameCore rightArrow;
   private static GameCore[][] animationFrames;
   private static GameCore labelIcon;
   private static boolean initializing;
   public static int state;
   private static Object[] contentItems;
   private static int[] contentOffsets;
   private static int cursor;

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
   private static String labelFor(int slot) {
      return new StringBuffer().append(String.valueOf("dogdash")).append("_").append(String.valueOf(slot)).toString();
   }

   private static void deleteStore(int slot) {
      try {
         RecordStore.deleteRecordStore(labelFor(slot));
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
         store = RecordStore.openRecordStore(labelFor(slot), false);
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
         store = RecordStore.openRecordStore(labelFor(slot), false);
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
      String name = labelFor(slot);

      try {
         try {
            store = RecordStore.openRecordStore(name, false);
         } catch (Exception e) {
            // Passing null to closeStore does nothing, because closeStore skips null.
            closeStore((RecordStore)null);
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
         text = replaceAll(text, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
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
      for(; (index = text.indexOf(pattern)) != -1; text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + pattern.length())).toString()) {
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
    * Arms a lane timer for duration ticks. rowHeights[lane] is the reload amount, and it is zeroed
    * here, so the timer fires once.
    */
   private static void startLane(int lane, int duration) {
      rowHeights[lane] = 0;
      slotScores[lane] = duration;
      lanesBlocked[lane] = true;
   }

   /**
    * Counts the lane's timer down by delta. It returns true on the tick the timer reaches zero or
    * below. The timer reloads by rowHeights[lane] if that is positive; otherwise the lane is
    * unblocked. With 5 left and delta 8, it returns true and the new value is -3 plus the reload.
    */
   private static boolean isAboveThreshold(int lane, int delta) {
      boolean expired = false;
      if(lanesBlocked[lane]) {
         slotScores[lane] -= delta;
         if(slotScores[lane] <= 0) {
            if(rowHeights[lane] > 0) {
               slotScores[lane] += rowHeights[lane];
            } else {
               lanesBlocked[lane] = false;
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
      history.push(new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
   }

   public static void popClip(Graphics g) {
      int[] clip = (int[])history.pop();
      g.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   private static void resetClip(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   public static void mapNameToIndex(int keyCode, boolean pressed) {
      // Input is ignored while state is 2, 3, 5 or 16, or while a redraw is pending.
      if(state != 2 && state != 5 && state != 3 && state != 16 && !redrawNeeded) {
         if(notifyEnabled && customKeyTable != null) {
            // customKeyTable holds (from, to) pairs. Every pair whose from matches is applied in
            // order, so a later pair can remap an earlier result.
            for(int i = 0; i < customKeyTable.length; i += 2) {
               if(customKeyTable[i] == keyCode) {
                  keyCode = customKeyTable[i + 1];
               }
            }
         }

         // Key code -22 is turned into the '0' key (48) before the normal handling.
         if(walkmanKill && keyCode == -22) {
            processState2(48);
         }

         int flag = keyFlag(keyCode);
         if(pressed) {
            int code = keyCode;
            int spare = 0;
            // leftSide picks which soft command a soft key fires. canAfford swaps the mapping, so
            // the left key reaches minusCommand and the right key reaches backCommand.
            int leftSide = 1;
            int rightSide = -1;
            if(canAfford) {
               leftSide = -1;
               rightSide = 1;
            }

            boolean handled;
            softkey: {
               // Soft keys are matched by their code or its negation, because devices report soft
               // keys with either sign.
               if(code != leftKeyCode && code != -leftKeyCode) {
                  if(code != rightKeyCode && code != -rightKeyCode) {
                     handled = false;
                     break softkey;
                  }

                  leftSide = rightSide;
               }

               Command command = backCommand;
               char[] label = charBuffer;
               if(leftSide == -1) {
                  command = minusCommand;
                  label = textLabelB;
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

            int heldFlag = flag;
            // The two flags tested here are only recorded as presses (lastScore) and never as held
            // (bestScore).
            if(flag != 4194304 && heldFlag != 2097152) {
               bestScore |= heldFlag;
            }

            addFlags(flag);
         } else {
            // Any key release clears all held flags, not just the released key's flag.
            bestScore = 0;
            if(releaseAllKeys) {
               bestScore = 0;
            }

         }
      }
   }

   private static void clearFlags() {
      bestScore = 0;
      prevCounter = 0;
      lastScore = 0;
   }

   /**
    * Digits, '*' and '#' (codes 35, 42, 48–57) map to fixed bits. Other keys go through the canvas
    * game action. Unknown keys and lookup failures map to a catch-all bit.
    */
   private static int keyFlag(int keyCode) {
      switch(keyCode) {
      case 35:
         return 1024;
      case 42:
         return 512;
      case 48:
         return 1048576;
      case 49:
         return 524288;
      case 50:
         return 262144;
      case 51:
         return 131072;
      case 52:
         return 65536;
      case 53:
         return 32768;
      case 54:
         return 16384;
      case 55:
         return 8192;
      case 56:
         return 4096;
      case 57:
         return 2048;
      default:
         int action = 0;

         try {
            action = ((Canvas)canvas).getGameAction(keyCode);
         } catch (Exception e) {
            ;
         }

         switch(action) {
         case 1:
            return 256;
         case 2:
            return 64;
         case 5:
            return 32;
         case 6:
            return 128;
         case 8:
            return 16777232;
         case 9:
            return 8;
         case 10:
            return 4;
         case 11:
            return 2;
         case 12:
            return 1;
         default:
            return 33554432;
         }
      }
   }

   private static boolean hasHeld(int mask) {
      return (bestScore & mask) != 0;
   }

   private static boolean hasPressed(int mask) {
      return (prevCounter & mask) != 0;
   }

   private static void addFlags(int mask) {
      lastScore |= mask;
   }

   /**
    * A command whose priority matches the left soft-key index posts the left-key flags, but only
    * when a left label is shown. The right soft-key priority always posts the back flags.
    */
   public static void handleCommand(Command command) {
      if(command != null) {
         int priority;
         if((priority = command.getPriority()) == softkeyLeftIndex) {
            if(charBuffer != spaceChars) {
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
         charBuffer = okLabel;
         leftIndex = 0;
         break;
      case 4:
         charBuffer = helpChars;
         leftIndex = 0;
         break;
      case 16:
         charBuffer = optionChars;
         leftIndex = 4;
         break;
      case 32:
         charBuffer = quitChars;
         leftIndex = 5;
         break;
      default:
         charBuffer = spaceChars;
         leftIndex = -1;
      }

      switch(mode & 74) {
      case 2:
         textLabelB = menuChars;
         optionB = 1;
         break;
      case 8:
         textLabelB = bannerChars;
         optionB = 2;
         break;
      case 64:
         textLabelB = null;
         optionB = 1;
         break;
      default:
         textLabelB = spaceChars;
         optionB = -1;
      }

      // okSprite must be non-null before the first call, or this throws NullPointerException.
      barHeight = okSprite.getHeight2();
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
         // No wrap is applied, so head+offset must stay below capacity. With capacity 4, head 3
         // and offset 1, this reads past the items.
         value = buffer[buffer[0] + 2 + offset];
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
      int n = count;
      int mask = 1;

      for(int i = 0; i < n; i++) {
         mask <<= 1;
      }

      return mask - 1;
   }

   private static Object[] handleState(int unused, int state, Object[] args, Object[] result) {
      switch (state) {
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

   private static void loadPhase(int phase) {
      switch (phase) {
         case 1:
            if (badgeSprite == null) {
               // initializing is raised while images load. If a load throws, it stays true,
               // because no finally resets it.
               initializing = true;
               coinSprite2 = new GameCore(loadBytes(570819065));
               cursorSprite = new GameCore(loadBytes(570819058));
               coinSprite = new GameCore(loadBytes(587137506));
               bannerSprite = new GameCore(loadBytes(587137575));
               moneyIcon = new GameCore(loadBytes(587137606));
               gameOverSprite = new GameCore(loadBytes(587137495));
               costIcon = new GameCore(loadBytes(587137535));
               bubbleSprite = new GameCore(loadBytes(570819063));
               arrowSprite = new GameCore(loadBytes(570819110));
               badgeSprite = new GameCore(loadBytes(570819117));
               rightArrow = new GameCore(loadBytes(570819132));
               labelIcon = new GameCore(loadBytes(570556847));
               initializing = false;
            }
            break;
         case 2:
            initializing = true;
            // Only rows 0–5 are filled. Rows 3–5 fill only columns 0 and 1, and rows 6–8 stay
            // null, so callers must null-check the frames.
            if (animationFrames == null) {
               animationFrames = new GameCore[9][5];
               animationFrames[0][0] = new GameCore(loadBytes(570819140));
               animationFrames[0][1] = new GameCore(loadBytes(570819130));
               animationFrames[0][2] = new GameCore(loadBytes(570819066));
               animationFrames[0][3] = new GameCore(loadBytes(570819039));
               animationFrames[0][4] = new GameCore(loadBytes(570819030));
               animationFrames[1][0] = new GameCore(loadBytes(570819054));
               animationFrames[1][1] = new GameCore(loadBytes(570819052));
               animationFrames[1][2] = new GameCore(loadBytes(570819081));
               animationFrames[1][3] = new GameCore(loadBytes(570819123));
               animationFrames[1][4] = new GameCore(loadBytes(570819156));
               animationFrames[2][0] = new GameCore(loadBytes(570819127));
               animationFrames[2][1] = new GameCore(loadBytes(570819120));
               animationFrames[2][2] = new GameCore(loadBytes(570819077));
               animationFrames[2][3] = new GameCore(loadBytes(570819122));
               animationFrames[2][4] = new GameCore(loadBytes(570819022));
               animationFrames[3][0] = new GameCore(loadBytes(570819138));
               animationFrames[3][1] = new GameCore(loadBytes(570819037));
               animationFrames[4][0] = new GameCore(loadBytes(570819041));
               animationFrames[4][1] = new GameCore(loadBytes(570819141));
               animationFrames[5][0] = new GameCore(loadBytes(570819118));
               animationFrames[5][1] = new GameCore(loadBytes(570819080));
            }

            if (floorSprite == null) {
               floorSprite = new GameCore(loadBytes(570819053));
            }

            initializing = false;
            break;
         case 3:
            initializing = true;
            if (instance == null) {
               instance = new GameCore(loadBytes(570819076));
               moodSprite = new GameCore(loadBytes(570819074));
               happyIcon = new GameCore(loadBytes(587137623));
               helpSprite = new GameCore(loadBytes(587137601));
            }

            if (storeSprite == null) {
               storeSprite = new GameCore(loadBytes(570819075));
            }

            initializing = false;
      }
   }
}
