import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int[] intData;

	public static int frameCounter;
	
	public static int cursor2;
	public static final byte[] PNG_PLTE_TYPE = "PLTE".getBytes();
	public static final byte[] PNG_IEND_TYPE = "IEND".getBytes();
	public static final byte[] PNG_IDAT_TYPE = "IDAT".getBytes();
		
	public static short[][] levelMap;

	public static byte[] data = new byte[35394];

	public static int bufferOffset;

	public static int bufferLength;
	private static boolean hasPendingInput = false;

	public static int drawColor;

	public static int clipX = 0;

	public static int clipY = 0;

	public static int clipHeight = 320;

	public static int frameTime;

	public static int menuCursorX;

	public static int frameDelta;

	public static int warningMessageFlag;

	public static int blinkStart;

	public static int animFrame2;

	public static byte[] settings;

	public static boolean isPlaying;

	public static boolean canContinue;

	public static boolean isLevelComplete;

	public static boolean running = true;

	public static int keyQueueLength = 0;

	public static boolean gameOver;
	public static Graphics graphics;

	public static boolean isDialogShown = false;

	public static boolean hasSave;

	public static ByteArrayOutputStream saveBuffer;

	public static DataOutputStream saveDataStream;

	public static ByteArrayInputStream loadBytesStream;
	public static DataInputStream dataReader;

	public static boolean hasUpdated;

	public static boolean needsRedraw;
	public static Screen midlet;
	public static Thread gameThread;

	public static GameScreen instance;
	public static int cursorPulse;
	public static boolean exitRequested;
	public static int selectedIndex;

	public static int[] primarySlots = new int[5];
	public static int[] secondarySlots = new int[5];
	public static int[] childIndexes = new int[8];
	public static int experience;
	public static int panelIndex;
	public static int startLevel;
	public static int cellSize;
	public static int warningTimer;
	public static int boardHeight;
	public static int boardWidth;

	public static int cameraY;
	public static int cursorY2;
	public static int entityIndex;

	public static int dialogX;

	public static int panelWidth;
	public static int jumpVelocity;

	public static int gravity;

	public static byte[] levelBytes;
	public static byte[] paletteBytes;
	public static int combo;
	public static int popupTimer;
	public static int coinCount;

	public static boolean isTitleActive;
	public static int shotCooldown;
	public static int reloadTimer;
	public static boolean isPaused;
	public static int animA;
	public static int animB;
	public static int animC;
	public static int animD;
	public static int animE;
	public static int animF;
	public static int animG;
	public static int animH;
	public static int animI;
	public static int animJ;
	public static int animK;
	public static int animL;
	public static int animM;
	public static int animN;
	public static int animO;
	public static boolean finished;
	public static int animP;
	public static int animQ;
	public static int animR;
	public static int animS;
	public static int animStep;
	public static int animNextTime;
	public static int animV;
	public static int animW;
	public static int animX;
	public static int animY;
	public static int animZ;
	public static int animEnd;

	public static int selectedRow;
	public static int lastKey;
	public static int boardX;

	public static int boardY;
	public static int extraA;
	public static int dropInterval;
	public static int deadline;
	public static int bestScore;
	public static int bestScoreHard;
	public static boolean hintShown;
	public static int brightness;
	public static int difficulty;
	public static int effectSound;
	public static int controlScheme;
	public static int lastInputKey;
	public static int dialogStep;
	public static int deadline2;
	public static int dialogEndTime;
	public static int downKey;
	public static int fireKey;
	public static int jumpKey;
	public static int listTop;
	public static int listHeight;
	public static int listLeft;
	public static int cancelKey;
	public static int keyRepeat;
	public static int pressStartTime;
	public static int heldKey;
	public static int nextRepeatTime;
	public static int lastKeyCode;
	public static boolean exitFlag;

	public static int dialogIndex;
	public static int dialogLines;
	public static int gameState;
	public static int dialogTimer;
	public static int dialogChar;
	public static int choiceIndex;
	public static int choiceCount;
	public static int choiceResult;
	public static boolean choiceMade;
	public static int endingTimer;
	public static int endingIndex;
	
	/**
	 * Draws a 9-slice frame around a centre point. Corners are anchored with TOP|LEFT (20),
	 * TOP|RIGHT (24), BOTTOM|LEFT (36) and BOTTOM|RIGHT (40); the edges tile in steps of 9
	 * horizontally and 14 vertically, and the last tile may stop short of the corner.
	 */
	private static void drawBox(int centerX, int centerY, int width, int height, boolean showCenter) {
	    int left   = centerX - (width  >> 1);
	    int top    = centerY - (height >> 1);
	    int right  = left + width;
	    int bottom = top  + height;

	    graphics.setColor(0);
	    // The black fill is inset 5 pixels on each side so it sits under the frame edges.
	    graphics.fillRect(left + 5, top + 5, width - 10, height - 10);

	    drawSprite(112, left, top, 20, 0);
	    for (int x = left + 15; x < right - 15; x += 9) {
	        drawSprite(113, x, top, 20, 0);
	    }
	    drawSprite(114, right, top, 24, 0);

	    for (int y = top + 11; y < bottom - 11; y += 14) {
	        drawSprite(115, left, y, 20, 0);
	    }
	    for (int y = top + 11; y < bottom - 11; y += 14) {
	        drawSprite(116, right, y, 24, 0);
	    }

	    drawSprite(109, left, bottom, 36, 0);
	    for (int x = left + 15; x < right - 15; x += 9) {
	        drawSprite(110, x, bottom, 36, 0);
	    }
	    drawSprite(111, right, bottom, 40, 0);

	    if (showCenter) {
	        // Anchor 3 is HCENTER|VCENTER.
	        drawSprite(117, centerX, centerY, 3, 0);
	    }
	}
	private static void tickPrompt() {
	    if (!isWaiting()) 
	        return;
	    
	    // deadline2 of -1 means no pending step; after it fires once it is cleared, and the prompt
	    // moves to step 1 for 1000 time units.
	    if (deadline2 != -1 && (choiceCount > deadline2) && (dialogStep == 0)) {
	        dialogStep++;
	        dialogEndTime = choiceCount + 1000;
	        initSprites(controlScheme);
	        deadline2 = -1;
	    }

	    if (isWaiting()) {
	        if (dialogStep == 1) 
	        	updateSprites(controlScheme);
	    }
	}
	
	private static void drawSelectionPanel() {
	    if (!isWaiting())
	        return;

	    // The panel centre is offset 113 from the board origin on each axis; (107 - 95) is 12.
	    int x = (boardX + 101) + (107 - 95);
	    int y = (boardY + 101) + (107 - 95);
	    int height = dialogHeight();
	    int width  = dialogWidth();
	    boolean verticalFlag = false;

	    if (dialogStep == 0) {
	        verticalFlag = true;    
	    }

	    drawBox(x, y, width, height, verticalFlag);

	    if (dialogStep == 1) {
	        switch (controlScheme) {
	        case 9:
	            int baseX = boardX + 5;
	            int baseY = boardY + 5;

	            int iconX = (baseX + (101 - 5)) + (107 - 95);
	            int iconY = (baseY + (101 - 5)) + (107 - 95);
	            
	            drawSprite(animS, iconX, iconY, 3, 0);
	            break;

	        case 12:
	            baseX = boardX + 5;
	            baseY = boardY + 5;

	            iconX = (baseX + (101 - 5)) + (107 - 95);
	            iconY = (baseY + (101 - 5)) + (107 - 95);
	            
	            // Sprite ids from 86 upward are indexed by downKey.
	            int icon = 86 + downKey;
	            drawSprite(icon, iconX, iconY, 3, 0);
	            break;
	        }

	        drawSprites(false);
			drawExplosions(false);
			return;
		}	        

		graphics.setColor(lastInputKey);
		drawColor = 0;
		drawTextPage(cursorY2, boardHeight, boardWidth, entityIndex);
	}

	private static int getMaxLevel() {
		if (!choiceMade) return dialogChar;
		return choiceIndex;
	}

	private static void initLevelSelect() {
		// Starts the selector at the highest unlocked level, clamped to at least 1 so an empty
		// progress value still shows level 1.
		keyRepeat = getMaxLevel();

	    if (keyRepeat < 1) {
	        keyRepeat = 1;
	    }

	    pressStartTime = 0;
	    heldKey = 0;
	    nextRepeatTime = 0;
	    lastKeyCode = 3;
	    fireKey = getFontHeight(513);
	    jumpKey = getStringWidth(1024, "<");
	    listTop = 62 + fireKey + 1;
	    listHeight = jumpKey * 4 + getFontHeight(1024);
	    // Centres the selector row on x = 120 in a 240-wide layout; cancelKey is used as the right
	    // edge of that row.
	    listLeft = 120 - (listHeight >> 1);
	    cancelKey = listLeft + listHeight;
	}

	private static void startSelectedLevel() {
	    int level = keyRepeat;
	    int offset = 0;

	    if (keyRepeat > 1) {
	        // Level n starts at offset (n - 1) * 5000; for example, level 3 gives 10000.
	        offset = (keyRepeat - 1) * 5000;
	    }

	    int startOffset = offset;
	    loadLevel(level, startOffset);
	}

	private static void clearScrollState() {
		heldKey = 0;
	}
		
	private static void handleHoldRepeat(boolean allowDecrement, boolean allowIncrement) {
	    // While a direction key is held, the level steps once every 500 time units; handleKeyPress
	    // pushes the first repeat 500 units ahead so a single press is not counted twice.
	    if ((heldKey != 0) && frameTime > nextRepeatTime) {
	    	nextRepeatTime = frameTime + 500;

	        if (containsKey(heldKey, 131091) && allowIncrement) {
	            incrementLevel();
	        }

	        if (containsKey(heldKey, 131089) && allowDecrement) {
	            decrementLevel();
	        }
	    }
	}
	
	private static void handleKeyPress(int key) {
	    heldKey = 0;
	    nextRepeatTime = frameTime + 500;

	    if (containsKey(key, 196612)) {
	        startSelectedLevel();
	        exitRequested = true;
	        return;
	    }

	    if (containsKey(key, 43)) {
	        handleSoftKey(14, 1);
	        return;
	    }

	    if (containsKey(key, 131089)) {
	        heldKey = key;
	        // lastKeyCode 3 means idle; 1 and 2 mark the left or right arrow as pressed so it is
	        // drawn highlighted, and further presses are ignored until drawLevelArrows sets it
	        // back to 3.
	        if (lastKeyCode == 3) {
	            decrementLevel();
	            pressStartTime = frameTime;
	            lastKeyCode = 1;
	        }
	        return;
	    }

	    if (containsKey(key, 131091)) {
	        heldKey = key;
	        if (lastKeyCode == 3) {
	            incrementLevel();
	            pressStartTime = frameTime;
	            lastKeyCode = 2;
	        }
	    }
	}
	
	private static void incrementLevel() {
		// The upper bound is re-read from getMaxLevel each time, so it follows whichever progress
		// counter choiceMade selects.
		if (keyRepeat < getMaxLevel()) {
			keyRepeat++;
	    }       
    }
	
	private static void decrementLevel() {
		if (keyRepeat > 1) {
			keyRepeat--;
	    }       
    }

	private static void drawLevelArrows() {
	    boolean canDecrement = false;
	    
	    if (keyRepeat > 1) 
	    	canDecrement = true;
	    
	    boolean leftEnabled = canDecrement;
	    boolean canIncrement = false;
	    
	    if ((getMaxLevel() > 1) && (keyRepeat < getMaxLevel())) 
	    	canIncrement = true;
	        
	    boolean rightEnabled = canIncrement;
	    // Rounds the font height down to an even number so the triangle's midpoint falls on a
	    // whole pixel; for example, 15 becomes 14, with the mid point 7 down.
	    int arrowSize = getFontHeight(1024) - (getFontHeight(1024) % 2);
	    
	    int leftX = listLeft;
	    int arrowMidY = listTop + (arrowSize >> 1);
	    int arrowTipX  = listLeft + (arrowSize >> 1);
	    int arrowTop = listTop;
	    int arrowTipX2 = listLeft + (arrowSize >> 1);
	    int arrowBottom = listTop + arrowSize;
	    
	    graphics.setColor(8105727);
	    // Drawn one pixel down and to the left in the frame colour as a shadow under the arrow
	    // drawn next; the alpha is forced to opaque.
	    DirectUtils.getDirectGraphics(graphics).fillTriangle(leftX - 1, arrowMidY + 1, arrowTipX - 1, arrowTop + 1, arrowTipX2 - 1, arrowBottom + 1, 0xFF000000 | (graphics.getColor() & 0xFFFFFF));

	    String text;
	    
	    if ((lastKeyCode == 1) || 
	        (lastKeyCode == 2)) {
	        if (frameTime >= pressStartTime) 
	        	lastKeyCode = 3;            
	    }
	    
	    handleHoldRepeat(leftEnabled, rightEnabled);
	    
	    // Grey when the arrow is disabled, white while pressed, and dark otherwise.
	    if (!leftEnabled) 
	    	graphics.setColor(12303291);
	    else if (lastKeyCode == 1) 
	    	graphics.setColor(16777215);
	    else 
	    	graphics.setColor(3355435);

	    DirectUtils.getDirectGraphics(graphics).fillTriangle(leftX, arrowMidY, arrowTipX, arrowTop, arrowTipX2, arrowBottom, 0xFF000000 | (graphics.getColor() & 0xFFFFFF));
	    text = new StringBuffer().append(keyRepeat).toString();
	    graphics.setColor(3355435);
	    drawColor = 8105727;
	    // The number is placed one sixteenth of the font height below the row top, since the
	    // height is shifted right by 4.
	    drawText(1024, text, 120, listTop + (getFontHeight(1024) >> (1 + 2)), 17);

	    int rightX = cancelKey;
	    int rightMidY = listTop + (arrowSize >> 1);
	    int rightTipX = cancelKey - (arrowSize >> 1);
	    int rightTop = listTop;
	    int rightTipX2 = cancelKey - (arrowSize >> 1);
	    int rightBottom = listTop + arrowSize;
	    
	    graphics.setColor(8105727);
	    DirectUtils.getDirectGraphics(graphics).fillTriangle(rightX - 1, rightMidY + 1, rightTipX - 1, rightTop + 1, rightTipX2 - 1, rightBottom + 1, 0xFF000000 | (graphics.getColor() & 0xFFFFFF));
	   
	    if (!rightEnabled) 
	    	graphics.setColor(12303291);
	    else if (lastKeyCode == 2) 
	    	graphics.setColor(16777215);
	    else
	    	graphics.setColor(3355435);

	    DirectUtils.getDirectGraphics(graphics).fillTriangle(rightX, rightMidY, rightTipX, rightTop, rightTipX2, rightBottom, 0xFF000000 | (graphics.getColor() & 0xFFFFFF));
	    drawSoftKeys(49, 7);
	}

	private static void loadSettings() {
	    isTitleActive = false;
	    dialogIndex   = 0;
	    dialogLines   = 1;
	    gameState     = 0;
	    dialogTimer   = 0;
	    combo         = -1;
	    endingIndex   = -1;
	    endingTimer   = -1;
	    choiceMade    = false;
	    coinCount     = 0;

	    // On the first run (settings[10] is 0) settings[9] is cleared and the marker is set and
	    // saved, so this runs only once until the marker is reset.
	    if (settings[10] == 0) {
	        settings[9]  = 0;
	        settings[10] = 1;
	        saveOptions();
	    }

	    initProgress();
	    // Bytes are masked with 0xFF so stored values 128 to 255 read back positive.
	    dialogChar  = settings[5] & 0xFF;
	    choiceIndex = settings[6] & 0xFF;
	    bestScore     = settings[7] & 0xFF;
	    bestScoreHard = settings[8] & 0xFF;

	    initArrays();
	}
			
	/**
	 * Clears the save-valid flag before writing so a failed or interrupted write leaves
	 * settings[11] at 0 and loadGame ignores the record; it is set back to 1 only after
	 * writeRecord returns.
	 */
	private static void saveGame(int lines, int index) {
		settings[11] = 0;
	        	      	        
		try {
			saveBuffer = new ByteArrayOutputStream();
			saveDataStream = new DataOutputStream(saveBuffer);
			// Record layout is int, int, boolean in this order; loadGame reads the same three
			// fields in the same order, so both must change together.
			saveDataStream.writeInt(lines);
			saveDataStream.writeInt(index);
			saveDataStream.writeBoolean(choiceMade);
			byte[] bytes = saveBuffer.toByteArray();
			saveBuffer = null;
			saveDataStream = null;
			writeRecord("savegame", bytes);
			settings[11] = 1;
			saveOptions();
		} catch (Exception e) {
		}
		flushSave();
	}
		
	private static void loadGame() {
		dialogIndex = 0;
	    dialogLines = 1;
	    choiceMade = false;

	    // The record is read only when the flag says the last save completed; otherwise the
	    // defaults set above (index 0, lines 1, no choice) stand.
	    if (settings[11] == 1) {
	    	byte[] bytes = readRecord("savegame");

	    	if (bytes != null) {
		    	try {
			    	loadBytesStream = new ByteArrayInputStream(bytes);
				    dataReader = new DataInputStream(loadBytesStream);
				    dialogLines = dataReader.readInt();
				    dialogIndex = dataReader.readInt();
				    choiceMade = dataReader.readBoolean();
				    loadBytesStream = null;
				    dataReader = null;
	            } catch (Exception e) {
	            }
	        }
	    }
	}

	private static void resetSave() {
		settings[11] = 0;
		flushSave();
		saveOptions();
	}
	
	private static void startNewGame() {
	    choiceCount = 0;
	    choiceResult = 0;
	    combo = 0;
	    
	    loadImageGroup(3);
	    loadStrings(3);
	    loadSoundGroup(1);
	    
	    exitFlag = false;
	    needsRedraw = true;
	    resetGame();
	    resetLevel();
	    combo = -1;
	}
	
	private static void resumeGame() {
		releaseGame();
	}

	private static void requestExit() {
		exitFlag = true;
	}

	private static void restartLevel() {
	    resetSave();

	    int choiceFlag = choiceMade ? 1 : 0;
	    requestExit();
	    setState(0);

	    int savedIndex = dialogIndex;
	    dialogIndex = 0;
	    dialogLines = 1;

	    beginSession(choiceFlag, savedIndex);
	}

	/**
	 * While a prompt is waiting, any direction, tap or hint key only calls markTick and is not
	 * passed on to the board.
	 */
	private static void handleInput(int key) {
	    if (isWaiting()) {
	        if (containsKey(key, 131089) || containsKey(key, 99) ||
	            containsKey(key, 105) || containsKey(key, 131091) ||
	            containsKey(key, 101) || containsKey(key, 107) ||
	            containsKey(key, 131093)|| containsKey(key, 131095)|| containsKey(key, 131097)|| containsKey(key, 44)) {
	        	markTick();
	            return;
	        }
	    }

	    // In state 5 the same key set ends the move instead of moving the cursor.
	    if (gameState == 5 &&
	        (containsKey(key, 131089) || containsKey(key, 99) ||
	         containsKey(key, 105) || containsKey(key, 131091) ||
	         containsKey(key, 101) || containsKey(key, 107) ||
	         containsKey(key, 131093)|| containsKey(key, 131095)|| containsKey(key, 131097)|| containsKey(key, 44))
	    ) {
	        finishMove();
	        return;
	    }
	    
	    if (gameState == 1) {
	        // Each key maps to a cursor step (dx, dy): for example 99 moves (-1, -1) and 107 moves
	        // (1, 1); 131097 taps the current cell.
	        if (containsKey(key, 131089)) {
	            moveCursorBy(-1, 0);
	        } else if (containsKey(key, 99)) {
	            moveCursorBy(-1, -1);
	        } else if (containsKey(key, 105)) {
	            moveCursorBy(-1, 1);
	        } else if (containsKey(key, 131091)) {
	            moveCursorBy(1, 0);
	        } else if (containsKey(key, 101)) {
	            moveCursorBy(1, -1);
	        } else if (containsKey(key, 107)) {
	            moveCursorBy(1, 1);
	        } else if (containsKey(key, 131093)) {
	            moveCursorBy(0, -1);
	        } else if (containsKey(key, 131095)) {
	            moveCursorBy(0, 1);
	        } else if (containsKey(key, 131097)) {
	            handleTap();
	        } else if (containsKey(key, 44)) {
	            tryHint();
	        }
	    }

	    if (containsKey(key, 43)) {
	    	pauseGame();
	    }

	    // dialogTimer of -1 is a debug-style mode where keys change settings directly; every key
	    // returns afterwards, so none of the handling below runs.
	    if (dialogTimer == -1) {
	        if (containsKey(key, 92)) {
	        	lastKey = selectedRow;
	        	updateProgressBar();
	        } else if (containsKey(key, 85)) {
	        	setState(2);
	        } else if (containsKey(key, 98)) {
	            if (choiceMade) choiceIndex++; else dialogChar++;
	            // Both counters wrap to 0 after 20 so each fits in one settings byte, read back
	            // unsigned in loadSettings.
	            if (dialogChar  > 20) dialogChar  = 0;
	            if (choiceIndex > 20) choiceIndex = 0;
	            settings[5] = (byte)dialogChar;
	            settings[6] = (byte)choiceIndex;
	            saveOptions();
	        } else if (containsKey(key, 99)) {
	            settings[8] = 0;
	            bestScoreHard = 0;
	            settings[7] = 0;
	            bestScore     = 0;
	            settings[10]  = 0;
	            settings[5]   = 0;
	            settings[6]   = 0;
	            saveOptions();
	        } else if (containsKey(key, 101)) {
	            clearCellMarks();
	        }
	        return;
	    }

	    // Key 107 moves the sequence back to step 1 from 0 and to 0 from any other step.
	    if (containsKey(key, 107)) {
	        int next = 0;
	        
	        if (dialogTimer == 0) 
	        	next = 1;
	        dialogTimer = next;
	        return;
	    }

	    // Key 85 advances the sequence 1 → 2 → -1; from any other step it resets to 0, so -1 is
	    // reached only by 107 followed by 85 twice.
	    if (containsKey(key, 85)) {
	        if (dialogTimer == 2) {
	            dialogTimer = -1;
	            return;
	        }
	        if (dialogTimer == 1) {
	            dialogTimer = 2;
	            return;
	        }
	        dialogTimer = 0;
	    }
	}

	private static boolean updateFrame() {
	    if (exitFlag)
	    	return false;
		
	    choiceResult = frameDelta;

	    // Caps a single frame's step at 200 so a long stall, such as a paused thread, advances the
	    // game clock by at most 200 instead of jumping past deadlines.
	    if (choiceResult > 200) {
	    	choiceResult = 200;
	    }

	    // choiceCount is the game clock that every deadline here compares against: deadline,
	    // deadline2, endingIndex, brightness and dialogEndTime.
	    choiceCount += choiceResult;
	    hasUpdated = true;
	    updateEffects();

	    // endingIndex of -1 means nothing is scheduled; it is reset before scheduleNow runs so the
	    // event fires only once.
	    if (endingIndex != -1 && choiceCount > endingIndex) {
	    	endingIndex = -1;
	        scheduleNow(endingTimer);
	    }

	    switch (gameState) {
	        case 0:
	            // State 0 lasts one frame: the first update moves straight to state 4 and shows
	            // menu 1.
	            setState(4);
	            break;

	        case 1:
	            tick();
	            updateProgressBar();
	            break;

	        case 2:
	            tick();
	            updateProgressBar();
	            
	            if (!isWaiting()) {
	                if (controlScheme == 3 || hintShown) {
	                    scheduleNow(3);
	                    showMenu(0, 2100);
	                    hintShown = false;
	                } else {
	                    restartLevel();
	                }
	            }
	            break;

	        case 3:
	            tick();
	            if (!isWaiting()) {
	                if (controlScheme == 2) {
	                    if (recordBestScore()) {
	                        showMenu(5, 3000);
	                    } else {
	                        showMenu(4, 2000);
	                    }
	                } else if (controlScheme == 5) {
	                    showMenu(4, 2000);
	                } else if (controlScheme == 4) {
	                    beginMove();
	                }
	            }
	            break;

	        case 4:
	            tick();
	            if (!isWaiting()) {
	            	difficulty = 512;
		            brightness = choiceCount + difficulty;
		            effectSound = 1007;
	            }

	            if (!isWaiting()) {
	            	boolean handled = false;

	                if (controlScheme == 1) {
	                    handled = true;
	                    // Only extraA values 1 to 8 open a menu; 0 or any other value falls
	                    // through to normal play below.
	                    switch (5 + extraA) {
	                        case 5:  handled = false; break;
	                        case 6:  showMenu(5 + extraA, 6500); break;
	                        case 7:  showMenu(5 + extraA, 5500); break;
	                        case 8:  showMenu(5 + extraA, 5500); break;
	                        case 9:  showMenu(5 + extraA, 5500); break;
	                        case 10: showMenu(5 + extraA, 5500); break;
	                        case 11: showMenu(5 + extraA, 5500); break;
	                        case 12: showMenu(12, 7000); break;
	                        case 13: showMenu(13, 10500); break;
	                        default: handled = false; break;
	                    }
	                }

	                // Play starts (state 1) only when no menu was shown for this scheme and
	                // offset.
	                if (!handled) {
	                	stopMusic();
	                	isPaused = false;
	                	scheduleNow(7);
	                	refreshBoard();
	                	setState(1);
	                }
	            }
	            break;

	        case 5: 
	            if (!finished) {
	                tick();
	                updateProgressBar();
	            }
		    if (!finished && isSelectionReady()) {
		                computeDistances();
		            }

		    if (!finished && isCancelReady()) {
		                cancelMove();
		            }

		    // Checked even when finished is true, so the level can still advance after the move
		    // has ended.
		    if (restoreAndCheckEnd()) {
		        dialogLines++;
		        resetLevel();
		    }
		    break; 

		default: break;
	    }

	    return true;
	}

	private static void setState(int state) {
    	switch (state) {
        case 1:
            // Entering play sets the next drop deadline one dropInterval ahead of the current
            // clock.
            deadline = choiceCount + dropInterval;
            break;

        case 2:
        	resetSave();
    		scheduleNow(9);
    		showMenu(3, 2100);
            break;

        case 3:
        	scheduleNow(4);
            showMenu(2, 3000);
            // Saves dialogLines + 1 so a later load resumes at the next line rather than replaying
            // the one just finished.
            saveGame(dialogLines + 1, dialogIndex);
            flagAllCells();
            break;

        case 4:
        	showMenu(1, 2000);
            break;

        default:
            break;
    	}

    	// The state is assigned after the switch, so code in the cases still sees the previous
    	// gameState.
    	gameState = state;
	}

	private static void renderFrame() {
		if (gameState == 0) {
			drawTitleScreen(false, false, false);
	    } else {
	        if (needsRedraw) {
	        	drawSoftKeys(-1, -1);
	        }

	        drawBoard(false);
	        drawBanner();
	        drawFlags();
	        drawNodes();
	        drawMarkers();
	        drawSprites(true);
	        drawHint();

	        if (gameState == 1 || gameState == 5) {
	        	drawCursor();
	        }
	        drawExplosions(true);

	        if (choiceMade) {
	        	drawTimer();
	        }
			drawEffects();
	        drawSelectionHint();
			drawSelectionPanel();
	    }
	    needsRedraw = false;
	}
	
	// World coordinates are 16.16 fixed point; one cell spans 24 pixels.
	private static int toScreenX(int worldX) {
	    return boardX + ((worldX * 24) >> 16);
	}

	private static int toScreenY(int worldY) {
	    return boardY + ((worldY * 24) >> 16);
	}

	private static int toWorldX(int screenX) {
	    // Inverse of toScreenX; integer division truncates toward zero, so points left of or above
	    // the board round toward the board edge.
	    return ((screenX - boardX) * 65536) / 24;
	}

	private static int toWorldY(int screenY) {
	    return ((screenY - boardY) * 65536) / 24;
	}
	
	public GameScreen() {
		super(false);
	}

	/**
	 * The thread is created here but not started; the caller must start it.
	 */
	public GameScreen(Screen midlet) {
		super(false);
		GameScreen.midlet = midlet;
	    instance = this;
	    setFullScreenMode(true);
	    gameThread = new Thread(this);
	}
}
