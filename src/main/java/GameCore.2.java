import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static holder of the game loop, state machine and shared UI/game state. Instances hold only an
 * image and an offset; nearly everything else is static and is touched from the loop under the
 * lock on app.
 */
public final class GameCore {
	private Image image;
	private int offset;
	private static boolean[] flags = new boolean[3];
	private static boolean keysPending = false;
	private static GameCanvas canvas;
	public static DogDash app;
	private static int frameCounter = 0;
	public static Thread[] threads = new Thread[5];
	private static boolean musicEnabled = true;
	private static boolean firstRun = true;
	private static boolean paused2 = false;
	public static int screenWidth;
	private static int centerY;
	private static int arrowX;
	private static boolean drawBackground;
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
	private static boolean enabled = true;
	public static boolean active = true;
	private static boolean demoPlayed = false;
	private static boolean soundOn;
	private static boolean gameOver;
	private static int phase;
	private static boolean dialogVisible;
	private static GameCore[] subScreens;
	private static char[][] glyphRowsD;
	public static int[] hfValues;
	private static int[] difficultyScores;
	public static int maxPoints;
	private static int[] comboTimes;
	private static int[] comboValues;
	private static int modeChoice;
	private static boolean[] lanesBlocked;
	private static int prevCounter;
	private static int bestScore;
	private static int lastScore;
	public static boolean canAfford;
	private static Command backCommand;
	private static char[] charBuffer;
	private static char[] helpChars;
	private static char[] menuChars;
	private static char[] optionChars;
	private static char[] bannerChars;
	private static char[] okLabel;
	private static char[] quitChars;
	private static boolean redrawNeeded;
	private static int barHeight;
	public static int activeMusicId;
	private static int pendingCost;
	private static String statusText;
	private static int nextState;
	private static boolean backRequested;
	private static boolean busyFlag;
	private static boolean[] checkedOptions;
	private static String highScoreName;
	private static int colorTop;
	private static int accentColor;
	private static GameCore dogSprite;
	private static int baseX2;
	private static int cash;
	private static int bank;
	private static int lastScrollX;
	private static int bounceTimer;
	private static int bounceOffset;
	private static boolean animationsEnabled;
	public static int gameMode;
	private static int worldNum;
	private static int levelNum;
	private static int goalLimit;
	private static int altTarget;
	private static int maxLives;
	private static int lives;
	private static int ammo;
	private static boolean exitRequested;
	private static boolean[] itemChecked;
	private static boolean cheatsEnabled;
	private static boolean endOfDemo;
	public static int activeIndex;
	private static boolean hasMarker;
	private static int bonusMultiplier;
	private static int gamesPlayed;
	private static int highScore;
	private static int bonusX;
	private static String[] menuLabels;
	private static int loadProgress;
	private static String loadingText;
	private static Object[] layoutCache;
	private static String[] dialogTexts;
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
	private static GameCore[] childScreens;
	private static int pageCount;
	private static int lastPageItems;
	private static int scoreBase;
	private static int scoreTotal;
	private static boolean confirmed;
	private static final Object[] emptyArgsA;
	private static boolean challengeMode;
	private static boolean hasFooter;
	private static Font2 rngMain;
	private static Font2 highlightFont;
	private static Font2 gameplayScene;
	private static int hudX;
	private static int hudY;
	private static int progress;
	private static int blinkTick;
	private static int bound;
	private static boolean actionPending;
	private static int cursor;
	private static boolean doubleStep;
	private static int maxCursor;
	private static int scrollOffset3;
	private static int blinkTimer;

	/**
	 * Runs frames until another thread takes over as loaderThread. The thread that enters becomes
	 * renderThread; on exit renderThread is cleared so a later caller can claim it.
	 */
	public static void runGameLoop() {
		Thread thread = Thread.currentThread();
		// only one thread runs the loop at a time
		synchronized(canvas) {
			// A second caller waits here while a loop is active. If it is not the current
			// loaderThread it gives up at once instead of running a competing loop.
			while(renderThread != null) {
				if(loaderThread != thread) {
					return;
				}
				long wait = 50L;

				try {
					Thread.sleep(wait);
				} catch (InterruptedException ignored) {
				}
			}

			renderThread = thread;
		}

		do {
			// After a pause, stale key state is dropped so keys pressed while paused don't fire on
			// resume.
			if(paused2) {
				clearAllKeys();
				bestScore = 0;
			}

			paused2 = false;
			long now;
			long frameTime;
			// spin until at least 10 ms have passed since the last frame
			while((frameTime = (now = System.currentTimeMillis()) - startTime) < 10L) {
			}

			startTime = now;
			// A frame gap longer than frameCounter ms is treated like a suspend. hide/show
			// notifications are replayed so the canvas resets whatever it ties to visibility. A
			// frameCounter of zero or less turns this check off.
			if(frameCounter > 0 && frameTime > (long)frameCounter) {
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
			// until firstRun is cleared elsewhere.
			if(firstRun) {
				long wait = 50L;

				try {
					Thread.sleep(wait);
				} catch (InterruptedException ignored) {
				}
			} else {
				// All state updates for a frame happen under the lock on app, so other code that
				// locks app sees whole frames only.
				synchronized(app) {
					// prevCounter keeps the count from the frame before and lastScore restarts at
					// zero. Code below tests prevCounter != 0 as "something happened last frame".
					prevCounter = lastScore;
					lastScore = 0;
					if(redrawNeeded) {
						clearAllKeys();
					}

					int delta = (int)frameTime;
					// List/scroll handling only runs while actionPending. blinkTick builds up
					// frame time for cursor blinking.
					if(actionPending) {
						blinkTick += delta;
						boolean upPressed = keyDown(262400);
						boolean downPressed = keyDown(4224);
						boolean firePressed = keyDown(16809984);
						boolean upHeld = keyPressedNow(262400);
						boolean downHeld = keyPressedNow(4224);
						if(state == 36 && cheatsEnabled && keyPressedNow(512)) {
							showMessage(new StringBuffer().append(loadString(570360349)).append("$Name: DOGDASH_20090721-2338_J $\n\n").toString(), (String)null);
						}

						// auto-repeat while a direction key is held
						if(upHeld || downHeld) {
							if(!upPressed && !downPressed) {
								if((blinkTimer -= delta) <= 0) {
									if(upHeld) {
										upPressed = true;
									} else if(downHeld) {
										downPressed = true;
									}

									blinkTimer = 150;
								}
							} else {
								blinkTimer = 500;
							}
						}

						int visibleRows = bound;
						switch(hudY) {
						case 1:
						case 7:
							if(upPressed) {
								scrollToItem(cursor - 1);
								// In the paged grid (hudY 7) with doubleStep, every sixth slot is
								// skipped. Moving onto an index that is a multiple of 6 steps once
								// more, so that slot is never the resting cursor.
								if(hudY == 7 && doubleStep && cursor % 6 == 0) {
									scrollToItem(cursor - 1);
								}
								break;
							}

							if(downPressed) {
								scrollToItem(cursor + 1);
								if(hudY == 7 && doubleStep && cursor % 6 == 0) {
									scrollToItem(cursor + 1);
								}
							}
							break;
						case 2:
						case 5:
							// Scroll only when the content (maxCursor rows) is taller than the
							// visible rows. The lower bound stops at maxCursor - (bound - 4) so
							// the last row stays in view.
							if(maxCursor > visibleRows) {
								int step = highlightFont.getStep();
								if(upPressed) {
									scrollOffset3 = Math.max(0, scrollOffset3 - step);
									break;
								}

								if(downPressed) {
									scrollOffset3 = Math.min(maxCursor - (bound - 4), scrollOffset3 + step);
								}
							}
							break;
						case 4:
							// The first frame in hudY 4 locks lane 0 with hudX. Later frames wait
							// for timer 0 to run out or for fire, then move to hudY 6.
							if(!lanesBlocked[0]) {
								lockLane(0, hudX);
								break;
							}

							if(!advanceTimer(0, delta) && !firePressed) {
								break;
							}

							hudY = 6;
							break;
						default:
							break;
						}
					}

					// Saved before the state switch so state 14 can react to the hudY that was in
					// effect at the start of this frame.
					int prevHudY = hudY;
					boolean backPressed = keyDown(8388608);
					boolean selectPressed = keyDown(16809984);
					boolean cheatPressed = keyDown(512);
					int newState = 0;
					animX = gemCount;
					animY = alignedX;
					if(cheatsEnabled && cheatPressed && state == 18) {
						hasFooter = true;
					}

					// States 100 and above are in-game states; lower numbers are menu/front-end
					// states handled in the else branch.
					if(state >= 100) {
						// While barHeight is positive, deaths builds up frame time. Every 500 ms
						// it drops by 500 and barHeight is set to -20.
						if(barHeight > 0 && (deaths += delta) > 500) {
							deaths -= 500;
							barHeight = -20;
						}

						int next = 0;
						int currentState = state;
						int gameState;
						gameUpdate: {
							// While busyFlag is set, the current game state is wrapped as a screen
							// and the game goes to the pause menu (39).
							if(busyFlag) {
								runAsScreen(currentState);
								gameState = 39;
							} else {
								if(checkedOptions[1]) {
									actionPending = false;
									checkedOptions[1] = false;
								}

								// Option 0 holds the game on nextState until the player acts. In
								// state 103 only the keys 16777216 or 32768 count; elsewhere any
								// activity last frame does. Until then gameState stays 0, which
								// means no change.
								if(checkedOptions[0]) {
									boolean proceed = prevCounter != 0;
									if(state == 103) {
										proceed = keyDown(16777216) || keyDown(32768);
									}

									if(proceed) {
										if((next = nextState) == 38 || next == 18) {
											backRequested = true;
										}

										highScoreName = null;
										checkedOptions[0] = false;
										checkedOptions[1] = true;
									}

									gameState = next;
								} else {
									if(cheatsEnabled) {
										if(keyDown(1024)) {
											baseX2 += 1000;
											cash += 1000;
											bank += 1000;
											animationsEnabled = true;
										}

										if(gameMode == 0 && keyDown(512)) {
											if(dialogVisible) {
												ammo = 0;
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
										long wait = 50L;

										try {
											Thread.sleep(wait);
										} catch (InterruptedException ignored) {
										}

										if(threads[4] == null) {
											next = 103;
											hasMarker = true;
											bonusMultiplier = 0;
											break;
										}

										// Loading progress in percent, with lives counting loaded
										// steps out of 14. State 102 below uses 4 steps.
										progress = 100 * lives / 14;
										System.out.print(new StringBuffer().append("").append(100).toString());
										// hasMarker turns on every 500 ms of loading, for example
										// for a blinking indicator.
										if((bonusMultiplier += delta) >= 500) {
											hasMarker = true;
											bonusMultiplier = 0;
										}
										break;
									}
									case 102: {
										long wait = 50L;

										try {
											Thread.sleep(wait);
										} catch (InterruptedException ignored) {
										}

										if(threads[4] == null) {
											next = 103;
											break;
										}

										progress = 100 * lives / 4;
										if((bonusMultiplier += delta) >= 500) {
											hasMarker = true;
											bonusMultiplier = 0;
										}
										break;
									}
									case 104: {
										boolean menuPressed = keyDown(2097152);
										boolean shopPressed = keyDown(4194304);
										// Phases 5 and 7 of the in-game dialog must not be broken
										// into by the menu key.
										if(dialogVisible && phase == 5 || dialogVisible && phase == 7) {
											menuPressed = false;
										}

										if(!menuPressed && !busyFlag) {
											if(shopPressed && gameMode == 1) {
												next = 110;
											} else {
												if(tickState(delta)) {
													break;
												}

												if(!dialogVisible) {
													handleKeys(delta);
												}
											}
										} else {
											runAsScreen(104);
											next = 39;
											resetState();
										}

										// Mode 1 ends once bounceOffset reaches maxLives; the bank
										// is kept as the pending score.
										if(gameMode == 1 && bounceOffset >= maxLives) {
											pendingCost = bank;
											next = 105;
											break;
										}

										// Mode 0 ends when the base is destroyed and the board is
										// clear. Reaching goalLimit leads to state 108, otherwise
										// to 106.
										if(gameMode == 0 && Board.baseDestroyed && Board.allClear()) {
											if(baseX2 >= goalLimit) {
												next = 108;
												break;
											}

											next = 106;
										}
										break;
									}
									case 105:
									case 106:
										if(busyFlag) {
											runAsScreen(currentState);
											next = 39;
											resetState();
											break;
										}

										if(handleInput() == 0) {
											if(gameMode == 0) {
												if(baseX2 < goalLimit) {
													baseX2 = lastScrollX;
													bank = bounceTimer;
													nextState = 102;
												} else {
													if(baseX2 >= altTarget) {
														// Level flags are kept in a 5x5 table, indexed
														// (world-1)*5 + (level-1). For example world 2,
														// level 3 gives index 7.
														itemChecked[(worldNum - 1) * 5 + levelNum - 1] = true;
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
														resetLevel();
														nextState = 117;
													} else {
														// A score is recorded only for a passed level that
														// qualifies for the table. The label is the finished
														// world-level, taken before the counters move on.
														if(baseX2 >= goalLimit && isAboveThreshold(bank, gameMode)) {
															statusText = new StringBuffer().append(loadString(570360343)).append(" ").append(finishedWorld).append("-").append(finishedLevel).toString();
															insertEntry(bank, statusText, gameMode);
															saveSettings();
														}

														resetLevel();
														nextState = 102;
													}
												}
											}

											// Ending on the score or menu screens (38 or 18) also
											// sets backRequested, the same as the proceed path
											// above.
											if((next = nextState) != 38 && next != 18) {
												break;
											}

											backRequested = true;
										}
										break;
									case 107:
										if(busyFlag) {
											runAsScreen(currentState);
											next = 39;
											resetState();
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
										if(busyFlag) {
											runAsScreen(currentState);
											next = 39;
											resetState();
											break;
										}

										if(handleInput() == 0) {
											next = 106;
										}
										break;
									case 109: {
										boolean menuPressed = keyDown(2097152);
										boolean buyPressed = keyDown(4194304) || keyDown(16777216);
										if(busyFlag) {
											runAsScreen(109);
											next = 39;
											resetState();
											break;
										}

										if(!tickState(delta)) {
											enterState(4096);
											if(worldNum == 2) {
												enterState(512);
											} else if(worldNum == 3) {
												enterState(2048);
											} else if(worldNum == 4) {
												enterState(1024);
											}

											if(menuPressed) {
												next = 110;
												break;
											}

											if(buyPressed) {
												// A pathOrder of -1 marks a slot that cannot be
												// built on. An existing unit can only be upgraded
												// below its max stage; an empty slot 1..9 can be
												// built. Both need cash >= the slot cost.
												if(Board.pathOrder[activeIndex] != -1) {
													if(Board.units[activeIndex] != null && ((Unit)Board.units[activeIndex]).kind != -1) {
														if(Board.units[activeIndex].getStage() < Board.units[activeIndex].getMaxStage() && cash >= getTileIndex(activeIndex)) {
															if(getSecondarySprite(activeIndex) != null) {
																dogSprite = getSecondarySprite(activeIndex);
															}

															next = 114;
														}
														break;
													}

													if(activeIndex >= 1 && activeIndex <= 9 && cash >= getTileIndex(activeIndex)) {
														if(getSecondarySprite(activeIndex) != null) {
															dogSprite = getSecondarySprite(activeIndex);
														}

														next = 114;
													}
												}
												break;
											}

											// Number keys jump straight to a grid slot 1..9.
											if(keyDown(524288)) {
												activeIndex = 1;
											} else if(keyDown(262144)) {
												activeIndex = 2;
											} else if(keyDown(131072)) {
												activeIndex = 3;
											} else if(keyDown(65536)) {
												activeIndex = 4;
											} else if(keyDown(32768)) {
												activeIndex = 5;
											} else if(keyDown(16384)) {
												activeIndex = 6;
											} else if(keyDown(8192)) {
												activeIndex = 7;
											} else if(keyDown(4096)) {
												activeIndex = 8;
											} else if(keyDown(2048)) {
												activeIndex = 9;
											}

											// no moving off the edge of the 3x3 grid
											if((activeIndex == 1 || activeIndex == 4 || activeIndex == 7) && keyDown(64) || (activeIndex == 1 || activeIndex == 2 || activeIndex == 3) && keyDown(256) || (activeIndex == 3 || activeIndex == 6 || activeIndex == 9) && keyDown(32)) {
												break;
											}

											// Left and right step by 1, up and down by 3 in the
											// row-major 3x3 grid. The result is then clamped; an
											// index below 1 becomes 0.
											if(keyDown(64)) {
												--activeIndex;
											} else if(keyDown(32)) {
												++activeIndex;
											} else if(keyDown(256)) {
												activeIndex -= 3;
											} else if(keyDown(128)) {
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
										if(busyFlag) {
											runAsScreen(110);
											next = 39;
											resetState();
											break;
										}

										switch(handleInput()) {
										case 0:
										case 570360330:
											next = 104;
											if(gameMode == 0) {
												baseX2 = 0;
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
										if(busyFlag) {
											runAsScreen(111);
											next = 39;
											resetState();
											break;
										}

										switch(handleInput()) {
										case 0:
										case 570360356:
											next = 110;
											break;
										case 570360271:
											loadItems(loadString(570360336), comboValues);
											next = 113;
											break;
										case 570360308:
											loadItems(loadString(570360336), comboTimes);
											next = 113;
											break;
										default:
											break;
										}
										break;
									case 112:
										if(busyFlag) {
											runAsScreen(112);
											next = 39;
											resetState();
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
										if(busyFlag) {
											runAsScreen(113);
											next = 39;
											resetState();
											break;
										}

										int choice;
										if((choice = handleInput()) == 0) {
											next = 111;
											break;
										}

										// A choice is taken as the accent colour if it matches
										// comboValues, otherwise as colorTop if it matches
										// comboTimes. Any other value leaves the state as it is.
										if(choice != comboValues[0] && choice != comboValues[1] && choice != comboValues[2] && choice != comboValues[3]) {
											if(choice != comboTimes[0] && choice != comboTimes[1] && choice != comboTimes[2] && choice != comboTimes[3]) {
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
										if(busyFlag) {
											runAsScreen(114);
											next = 39;
											resetState();
											break;
										}

										int choice;
										if((choice = handleInput()) == 0) {
											next = 109;
											break;
										}

										if(choice == 1) {
											// Cost is taken before the board changes. Cash was
											// checked against the same getTileIndex value in state
											// 109.
											cash -= getTileIndex(activeIndex);
											if(Board.units[activeIndex] != null && ((Unit)Board.units[activeIndex]).kind != -1) {
												Board.units[activeIndex].setStage(Board.units[activeIndex].getStage() + 1);
											} else {
												Board.units[activeIndex].build(Board.pathOrder[activeIndex], activeIndex, 0);
											}

											refreshSlot(activeIndex);
											Board.recalculate();
											next = 109;
										}
										break;
									}
									case 115:
									case 116: {
										if(busyFlag) {
											runAsScreen(currentState);
											next = 39;
											resetState();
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
											// difficultyScores[0..2]. If cash is short, the screen
											// stays as it is.
											if(currentState == 116 && activeMusicId != 1 || currentState == 115 && activeMusicId != 0) {
												if(Player2.getLevel() <= 2 && difficultyScores[Player2.getLevel()] <= cash) {
													cash -= difficultyScores[Player2.getLevel()];
													Player2.increaseLevel();
													next = 112;
													break;
												}

												next = currentState;
												break;
											}

											if(CursorController.getBonus() <= 2 && difficultyScores[CursorController.getBonus()] <= cash) {
												cash -= difficultyScores[CursorController.getBonus()];
												CursorController.addBonus();
												next = 112;
												break;
											}

											next = currentState;
										}
										break;
									}
									case 117:
										if(busyFlag) {
											runAsScreen(currentState);
											next = 39;
											resetState();
											break;
										}

										if(handleInput() == 0) {
											if(isAboveThreshold(pendingCost = bank, gameMode)) {
												if(activeMusicId == 0) {
													statusText = loadString(570360350);
												} else {
													statusText = loadString(570360310);
												}

												next = 38;
												break;
											}

											next = 18;
											confirmed = false;
										}
										break;
									default:
										break;
									}

									// Entering play sets the top step by mode: 8 for mode 0, 24
									// for mode 1.
									if(next == 104) {
										if(gameMode == 0) {
											setTopStep(8);
										} else {
											setTopStep(24);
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
								pendingCost = bank;
								if(gameMode == 0) {
									statusText = new StringBuffer().append("").append(loadString(570360343)).append(" ").append(highScore).append("-").append(gamesPlayed).toString();
								} else if(activeMusicId == 0) {
									statusText = loadString(570360350);
								} else {
									statusText = loadString(570360310);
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
							// coinsCollected, here 48.
							if(stackDepth > 0) {
								if(state == 23) {
									newState = 20;
								} else if(!dialogAnswered) {
									newState = 1;
								}
							} else if(state == 18) {
								dialogTexts[0] = loadString(570360176);
								coinsCollected = 48;
								newState = 40;
								pushFlags();
							} else if(state == 43) {
								newState = 18;
							}
						}

						boolean handled = false;
						if(state == 24) {
							int selected = cursor;
							if(cheatsEnabled && hasFooter && selectPressed) {
								// Levels are stored six to a world: world = index/6 + 1, level =
								// index%6. For example index 13 gives world 3, level 1.
								worldNum = selected / 6 + 1;
								levelNum = selected % 6;
								newState = 37;
							} else if(selectPressed && selected <= (pageCount - 1) * 6 + lastPageItems) {
								worldNum = selected / 6 + 1;
								levelNum = selected % 6;
								newState = 37;
							}

							handled = true;
						} else if(state == 20) {
							int world = cursor + 1;
							if(selectPressed && world <= pageCount) {
								worldNum = world;
								levelNum = 1;
								newState = 23;
							}

							handled = true;
						} else if(state == 22) {
							int target = 0;
							if(keyDown(8388608)) {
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
									activeMusicId = 1;
									target = 37;
								} else {
									activeMusicId = 0;
									target = 37;
								}
							}

							newState = target;
						} else if(state == 21) {
							int target = 0;
							if(keyDown(8388608)) {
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
								modeChoice = 0;
							} else if(selected == 1) {
								modeChoice = 1;
							} else {
								modeChoice = 2;
							}

							newState = 22;
							handled = true;
						}

						if(selectPressed && !handled && layoutCache != null) {
							int selectedIndex = ((int[])layoutCache[1])[3];
							int selectedId = 0;
							if(((int[])layoutCache[0]).length > selectedIndex) {
								selectedId = ((int[])layoutCache[0])[selectedIndex];
							}

							switch(state) {
							case 18:
								exitRequested = false;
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
									coinsCollected = 48;
									pushFlags();
									newState = 40;
									break;
								}

								newState = 19;
								break;
							case 19:
								if(selectedId == 570360190) {
									startMode(0);
									if(hasRecord(1)) {
										newState = 24;
										break;
									}

									if(hasRecord(1)) {
										newState = 22;
										break;
									}

									newState = 21;
									break;
								}

								if(selectedId == 570360191 && !flags[2]) {
									startMode(1);
									newState = 20;
								}
								break;
							case 20: {
								int world;
								if((world = cursor + 1) > pageCount) {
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
									coinsCollected = 34;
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
										resetState();
									} else {
										// stateStack entries keep the state number in the low 16
										// bits.
										int previous = stateStack[stackDepth - 1] & 0xffff;
										playSound(721551914, false);
										if(previous == 39) {
											endOfDemo = true;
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
									coinsCollected = 100;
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
										coinsCollected = 18;
										newState = 40;
									}

									confirmed = false;
								} else {
									// Any other pause-menu choice pops one level back to the state
									// that was interrupted, then clears the stack.
									newState = stateStack[--stackDepth] & 0xffff;
									stackDepth = 0;
								}

								bestScore = 0;
								break;
							default:
								break;
							}

							if(newState != 0) {
								pushFlags();
							}

							switch(state) {
							case 4:
								selectTable(menuLabels[((int[])layoutCache[1])[3]]);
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
									newState = coinsCollected;
								} else {
									newState = dialogFallbackState;
									dialogAnswered = false;
								}

								autoPauseEnabled = selectedId == 570360346;
								break;
							case 41:
								resetState();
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
							initDisplay();
							applyLayoutOff(false);
							onResize(((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());
							boolean loaded = false;
							// If reading the saved settings fails, the record is deleted and
							// defaults are used, so a corrupt save cannot stop start-up.
							if(hasRecord(0)) {
								try {
									byte[] data = readRecord(0, 1);
									DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
									gameOver = stream.readBoolean();
									readMeta(stream);
									loaded = true;
								} catch (IOException ex) {
									deleteRecord(0);
								}
							}

							if(!loaded) {
								gameOver = false;
								loadingText = loadString(570360337);
								resetMeta();
							}

							if(flags[2]) {
								if(hasRecord(2)) {
									demoCounter = readRecord(2, 1)[0];
								} else {
									demoCounter = demoPlayLimit;
								}
							}

							setMode(0);
							rngMain = defaultRenderer = new Font2(144117704977023499L);
							highlightFont = defaultRenderer;
							gameplayScene = defaultRenderer;
							if(loadProgress == -1) {
								newState = 4;
								break;
							}

							newState = 5;
							break;
						}
						case 5:
							decodeTable(decodeInts(621609408));
							headerScreen = new GameCore(loadResource(33554957));
							removeCached(33554957);
							confirmed = false;
							okLabel = loadString(570360374).toCharArray();
							quitChars = loadString(570360348).toCharArray();
							menuChars = loadString(570360356).toCharArray();
							bannerChars = loadString(570360405).toCharArray();
							helpChars = loadString(570360395).toCharArray();
							optionChars = loadString(570360392).toCharArray();
							rngMain = defaultRenderer = new Font2(144117704977023499L);
							highlightFont = defaultRenderer;
							gameplayScene = defaultRenderer;
							newState = 6;
							break;
						case 7:
						case 8:
							soundOn = autoPauseEnabled;
							if(autoPauseEnabled) {
								gameOver = false;
							}

							challengeMode = false;
							newState = 9;
							break;
						case 9: {
							animSpeed += Math.min(delta, 200);
							if(selectPressed) {
								newState = 12;
								break;
							}

							if(animSpeed > 1500) {
								newState = 10;
								break;
							}

							// A parabolic bounce every 500 ms. With bounce in -250..249,
							// bounce²/62500 runs from 1 down to 0, so animY goes from amplitude at
							// the edges to 0 at mid-cycle. Meanwhile animX slides in over 1500 ms.
							int bounce = animSpeed % 500 - 250;
							animY = amplitude * (bounce * bounce) / 62500;
							animX = screenWidth - baseX + baseX * (1500 - animSpeed) / 1500;
							activeChild = childScreens[0];
							break;
						}
						case 10:
							if(selectPressed) {
								newState = 12;
								break;
							}

							if(advanceTimer(1, delta)) {
								++animSpeed;
							}

							if(animSpeed < childScreens.length) {
								activeChild = childScreens[animSpeed];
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

							// Loading percent; the +1 avoids dividing by zero when scoreTotal is
							// 0.
							progress = (scoreBase + bonusX) * 100 / (scoreTotal + 1);
							break;
						case 13:
							if(!selectPressed && !advanceTimer(1, delta)) {
								animSpeed += delta;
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
							resetState();
							newState = 100;
							break;
						case 38:
							if(gameMode == 0) {
								statusText = new StringBuffer().append(loadString(570360343)).append(" ").append("").append(5).append("-").append(5).toString();
							}

							insertEntry(pendingCost, statusText, gameMode);
							saveSettings();
							if(gameMode == 0) {
								newState = 31;
								break;
							}

							newState = 32;
							break;
						case 46:
							lastError = deferredUrl;
							newState = 48;
							break;
						default:
							break;
						}
					}

					if(newState != 0) {
						processState2(newState);
					}

					if(layoutCache != null) {
						((int[])emptyArgsA[0])[0] = delta;
						applyLayout(0, 3, emptyArgsA, layoutCache);
					}

					if(keysPending) {
						clearAllKeys();
					}
				}

				// State 48 exits. If a URL is pending it is opened through the platform before the
				// MIDlet is destroyed, with a one-second wait so the request can start. Errors are
				// ignored.
				if(state == 48) {
					loaderThread = null;
					if(lastError != null) {
						MIDlet midlet = app;
						String url = lastError;

						try {
							midlet.platformRequest(url);
							long wait = 1000L;

							try {
								Thread.sleep(wait);
							} catch (InterruptedException ignored) {
							}

							midlet.notifyDestroyed();
						} catch (Exception ignored) {
						}
					} else {
						app.notifyDestroyed();
					}
				}
			}

			if(!firstRun) {
				musicEnabled = true;
				if(drawBackground && graphics != null) {
					paintScreen(graphics);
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
				long wait = delay;

				try {
					Thread.sleep(wait);
				} catch (InterruptedException ignored) {
				}
			}
		} while(loaderThread == renderThread);

		renderThread = null;
	}

}
