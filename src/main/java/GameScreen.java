/*
 * Runs a single-canvas puzzle game on the MIDP platform, using the device's UI, lighting and sound
 * extensions. A thread built over run() loads packed resources and turns each packed image into an
 * in-memory PNG. It then loops: it reads the key events queued by the event thread, advances text
 * entry, the menus or the play state, and waits for a repaint that paint draws from the same
 * static state. Menus are a stack of nodes described by tables in indexTable. Play runs on its own
 * millisecond clock through states set by setState, over an 8 by 8 board of cells whose colour
 * bits merge when two cells are combined, with special cells, bombs and timed marks. Options,
 * score tables, the last player name and one save slot are kept in record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Game canvas: shared static state, the PNG encoder for packed images,
// image and sound loading, and the font and text drawing helpers.
public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * CRC-32 lookup table of 256 entries, built on first use by buildCrcTable and null until then.
     */
    public static int[] buffer;
    /**
     * Running CRC-32 register for the chunk writeChunk is emitting; it is seeded with -1 per chunk
     * and stored inverted.
     */
    public static int crc;
    /**
     * Write position into data while encodePng builds a PNG; appendBytes and appendInt advance it.
     */
    public static int frameCounter;
    /**
     * Length in bytes of the last PNG encodePng built; loadImage passes that prefix of data to
     * Image.createImage.
     */
    public static int cursor2;
    /**
     * True when the image being encoded is stored as RGBA (palette index 255) rather than as
     * palette indices.
     */
    public static boolean alphaFlag;
    /**
     * Four-byte chunk type codes; writeChunk writes each one after the chunk length and includes
     * it in the chunk CRC.
     */
    public static final byte TYPE_IHDR[] = "IHDR".getBytes();
    public static final byte PNG_PLTE_TYPE[] = "PLTE".getBytes();
    public static final byte TYPE_TRNS[] = "tRNS".getBytes();
    public static final byte PNG_IEND_TYPE[] = "IEND".getBytes();
    public static final byte PNG_IDAT_TYPE[] = "IDAT".getBytes();
    /**
     * Palettes read by loadPalettes: levelMap[p][i] is the RGB565 colour of index i, and entry 0
     * stays zero because it is never read.
     */
    public static short[][] levelMap;
    /**
     * Set once the palette resource has been read in full, so loadPalettes reads it only once.
     */
    public static boolean palettesLoaded = false;
    /**
     * Scratch payload of the PNG chunk being written; its 4096 bytes bound the stored-block sizes
     * encodePng picks.
     */
    public static byte[] buffer2 = new byte[4096];
    /**
     * Shared image buffer: raw pixels are read into its upper end and the PNG is written from
     * offset 0 upward.
     */
    public static byte[] data = new byte[35394];
    /**
     * Palette index of the image being decoded; 255 means four bytes per pixel with alpha and no
     * palette.
     */
    public static int bufferOffset;
    /**
     * When true encodePng swaps width and height; loadImage clears it before every encode.
     */
    public static boolean soundEnabled;
    /**
     * First dimension read from an image header, used as the width while soundEnabled is false.
     */
    public static int bufferLength;
    /**
     * Second dimension read from an image header, used as the height while soundEnabled is false.
     */
    public static int loadedCount;
    /**
     * Decoded images by global index; loadImageGroup fills one group's slice, and a null first
     * slot means the group is not loaded yet.
     */
    public static Image[] images = new Image[160];
    /**
     * One flag per sound group, set once loadSoundGroup has read that group.
     */
    private static boolean[] soundLoaded;
    /**
     * Sound id of the music that owns player, or -1; stopMusic does nothing while it is -1.
     */
    private static int currentMusicId;
    /**
     * Encoded music clips by slot, handed to a new Player every time they are played.
     */
    private static byte[][] musicData;
    /**
     * Listener attached to every music player; it ignores every event.
     */
    private static PlayerListener musicListener = new PlayerListener() {

        public final void playerUpdate(Player player, String s, Object obj) {
        }

    };
    /**
     * The one music Player; playMusic always goes through stopMusic before creating the next.
     */
    private static Player player;
    /**
     * Volume control of the current player, looked up again on every setVolume.
     */
    private static VolumeControl volumeControl;
    /**
     * Sound objects for type 2 effects, indexed by the slot in indexTable[41 + id].
     */
    private static Sound sounds[];
    /**
     * Id of the effect last started with Sound.play, or -1, so a new effect first stops the
     * previous one.
     */
    private static int currentSoundId;
    /**
     * Set by initSound; while false the sound tables are not allocated, so loadSoundGroup calls
     * initSound first and stopMusic returns at once.
     */
    private static boolean hasPendingInput = false;
    /**
     * Fonts picked by the low seven bits of a form value: 0 selects this small bold proportional
     * font, 1 the medium one, 2 the large one and 16 the small plain system font (font2).
     */
    public static Font font = Font.getFont(64, 1, 8);
    public static Font fontBoldMedium = Font.getFont(64, 1, 0);
    public static Font fontBoldLarge = Font.getFont(64, 1, 16);
    public static Font font2 = Font.getFont(0, 0, 8);
    /**
     * Colour of the shadow or outline that drawText adds; the text itself uses the current
     * Graphics colour.
     */
    public static int drawColor;
    /**
     * Cache used by applyFont to skip setFont when the same Graphics, frame and font were set
     * last; paint resets fontKey so each paint sets its font once.
     */
    public static int fontKey = -1;
    public static int activeKey = -1;
    public static Graphics fontGraphics = null;
    /**
     * Current clip rectangle kept by setClip; screenWidth and screenHeight hold the clip size, not
     * the display's.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Count of updateTiming calls since resetFrameState; it is also part of applyFont's cache key.
     */
    public static int frame;
    /**
     * Smoothed milliseconds since hudY, advanced by updateTiming; menu, intro and text-entry
     * timers compare against it.
     */
    public static int frameTime;
    /**
     * Play time accumulated from frameDelta while inPlay is set and hasSolution is false.
     */
    public static int menuCursorX;
    /**
     * Milliseconds frameTime moved in the last updateTiming, never negative, and 10 after a raw
     * jump of more than a second.
     */
    public static int frameDelta;
    /**
     * Toggled every 300 ms of frameTime; menus set it true on a key so highlights show at once.
     */
    public static boolean blinkPhase;
    public static int blinkStart;
    public static boolean hasSolution;
    /**
     * Raw milliseconds since hudY at the last updateTiming.
     */
    public static int layoutY;
    /**
     * Value of frameTime before the last updateTiming step.
     */
    public static int moveCount2;
    /**
     * Number of valid timestamps in scoreSlots, rising to 4.
     */
    public static int animTick;
    /**
     * Average step over the stored timestamps, used to advance frameTime.
     */
    public static int animFrame2;
    /**
     * Start timestamp from System.currentTimeMillis that layoutY and frameTime count from.
     */
    public static int hudY;
    /**
     * The last four raw timestamps, oldest first.
     */
    public static int scoreSlots[] = new int[4];
    /**
     * Twelve option bytes kept in the 'ropt' record: 0 sound on, 1 vibration, 2 lights, 3 volume 0
     * to 64, 5 and 6 unlocked levels of the two modes, 7 and 8 best times, 9 and 10 set on first
     * run, 11 set when a save exists.
     */
    public static byte settings[];
    /**
     * Sixteen bytes from the index resource; header[id] is the type of sound id, where 1, 4, 9 and
     * 15 are music formats and 2 an effect.
     */
    public static byte header[];
    /**
     * 255 shorts from the index resource addressed by fixed offsets: image group bounds, sound
     * ranges and slots, string groups, key lists, and the menu node and item tables.
     */
    public static short indexTable[];
    /**
     * 36 ints from the index resource: the string offset, sound group offsets and per-sound
     * lengths.
     */
    public static int cellOffsets[];
    /**
     * False until initGame has done its early loading; tickFrame drives the loading repaint only
     * once it is set.
     */
    public static boolean canContinue;
    /**
     * Set when image group 0 is in; the loading screen then draws its images instead of plain
     * text.
     */
    public static boolean resourcesLoaded;
    /**
     * Volume from the saved options, held aside because loadOptions zeroes settings[3] until
     * runAction 9 restores it.
     */
    public static byte boardStyle;
    /**
     * Asks the next drawFrame to draw only the small loading box and is cleared once drawn; the
     * arrow and soft-key drawers skip drawing while it is set.
     */
    public static boolean hidden;
    public static int resourceId;
    /**
     * Stream of the one resource currently open; openResource closes any earlier one first.
     */
    public static DataInputStream resourceStream;
    /**
     * The lights stay on while this is true and the lights option is set.
     */
    public static boolean running = true;
    public static long lastLightsTime = 0L;
    /**
     * The 78 UI strings, all read in one pass by loadStrings.
     */
    public static String labelTexts[] = new String[78];
    /**
     * Key queue of stored key values (key code plus 50), filled by the event thread and emptied by
     * dispatchKeys.
     */
    public static int counters[] = new int[20];
    /**
     * Held state for each stored key value from 0 to 109.
     */
    public static boolean flags[] = new boolean[110];
    /**
     * Parallel to counters: true for a press, false for a release.
     */
    public static boolean itemSelected[] = new boolean[20];
    /**
     * Time of the last key press; after 10 s without one the idle menu loop may sleep on lock.
     */
    public static int cursorPulse = 0;
    /**
     * Set by every queued key event; the repaint waits clear it and spin again, so they end only
     * after a yield with no key arriving.
     */
    public static boolean gameOver;
    /**
     * Graphics of the paint in progress, used by every draw helper; it is only meaningful during
     * paint.
     */
    public static Graphics graphics;
    /**
     * Set by requestRepaint so paint draws only repaints this code asked for.
     */
    public static boolean isDialogShown = false;
    public static boolean hasSave;
    /**
     * Temporary streams for record serialisation, set back to null after each use.
     */
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveDataStream;
    public static ByteArrayInputStream loadBytesStream;
    public static DataInputStream dataReader;
    /**
     * A game has been started and its level not yet freed.
     */
    public static boolean inGame;
    /**
     * The play screen is active rather than the menus.
     */
    public static boolean inPlay;
    /**
     * Paint draws the loading screen instead of the current screen while waitForRepaint runs.
     */
    public static boolean showingLoading;
    /**
     * The canvas is hidden; run and editText only sleep while it is set.
     */
    public static boolean hidden2;
    /**
     * This pass changed the screen, so run requests a repaint and waits for it.
     */
    public static boolean hasUpdated;
    public static boolean needsRedraw;
    public static Screen midlet;
    /**
     * Thread running run(); stopGame sets it to null, which every loop in run and editText checks
     * in order to end.
     */
    public static Thread gameThread;
    public static GameScreen instance;
    public static int cursorPulseZ;
    /**
     * Guards the key queue and is the monitor that the idle loop waits on and keyPressed notifies.
     */
    public static Object lock = new Object();
    /**
     * Set by drawMenu when a plain menu is drawn; with 10 s without keys it lets run wait on lock.
     */
    public static boolean idleFlag;
    /**
     * Set by menu actions to leave the menu loop; updateState then returns false and run starts or
     * resumes play.
     */
    public static boolean exitRequested;
    /**
     * The intro is showing; menu keys only end it.
     */
    public static boolean inTitle;
    /**
     * A confirmation dialog is open over the menu.
     */
    public static boolean inDialog;
    /**
     * The intro animation has been started.
     */
    public static boolean isBusy;
    public static boolean isFinished;
    public static int selectedIndexA;
    public static String dialogText;
    /**
     * Menu navigation stack of node ids, five deep, with its top at lastKey.
     */
    public static int screenStack[] = new int[5];
    /**
     * Cursor saved for each level of the stack, restored by popMenu.
     */
    public static int cursorStack[] = new int[5];
    /**
     * Item ids of the shown entries of the current list node, up to 8.
     */
    public static int childIndexes[] = new int[8];
    public static int lastKeyB;
    public static int cursorB;
    public static int childCountB;
    public static int bonusB;
    public static int nodeArg1B;
    public static int healthB;
    public static int ammoB;
    public static int panelIB;
    public static int damageB;
    public static int armorB;
    public static int experienceB;
    public static int goldB;
    /**
     * Score table of 50 ints in five columns of ten: score, place, level, time in seconds and
     * player id; entry i of column c is at i + 10 * c.
     */
    public static int[] levelData;
    /**
     * Twenty strings: ten names, then ten extra texts.
     */
    public static String[] labels;
    /**
     * Number of lines wrapText fits into the page height, at least 1.
     */
    public static int linesPerPage;
    /**
     * Number of lines wrapText produced.
     */
    public static int colCount;
    /**
     * Number of pages those lines fill.
     */
    public static int cursorX;
    /**
     * colCount minus linesPerPage: the largest first-line offset that still fills a page.
     */
    public static int cursorY;
    /**
     * Anchor of each wrapped line, or -65535 for a line holding a label and a right-aligned value.
     */
    public static int[] lineFlags = new int[150];
    public static String[] lineText = new String[150];
    /**
     * Right-aligned value text of lines flagged -65535.
     */
    public static String[] messages = new String[150];
    /**
     * Wrapped text is complete; drawTextPage draws nothing while wrapText is rebuilding it.
     */
    public static boolean hasPendingInput2;
    /**
     * layoutText results: unusedIndex, moveCount, hintCount and cellSize are the box's x, y, width
     * and height, and boardHeight and boardWidth the text origin.
     */
    public static int unusedIndex;
    public static int moveCount;
    public static int hintCount;
    public static int cellSize;
    public static int boardHeight;
    public static int boardWidth;
    public static int cameraY;
    public static int cursorY2;
    public static int entityIndex;
    public static int hitCount;
    /**
     * Arguments of the last wrapText call made with copySource, so run can wrap the same text
     * again when play resumes.
     */
    public static int dialogX;
    public static int comboCount;
    public static int dialogWidth;
    public static String hint;
    /**
     * Text being edited by editText and returned when entry ends.
     */
    public static String message;
    /**
     * Label index of the left soft key during text entry.
     */
    public static int messageTimer;
    /**
     * Text entry is active; dispatchKeys sends keys to handleTextKey.
     */
    public static boolean inSubmenu;
    /**
     * Maximum length of the entered text.
     */
    public static int jumpVelocity;
    /**
     * Digit key last pressed, or -1 when the next press starts a new character.
     */
    public static int gravity;
    /**
     * frameTime of the last text key, used for the one-second cycling window.
     */
    public static int animFrame;
    /**
     * Which character of the current digit's group is showing.
     */
    public static int ceilingY;
    /**
     * Per-digit start offsets into paletteBytes.
     */
    public static byte[] levelBytes;
    /**
     * Characters available to text entry.
     */
    public static byte[] paletteBytes;
    public static boolean textEntryDone;
    /**
     * Cleared when entry starts; the first edit then empties the initial text.
     */
    public static boolean rightHeld;
    public static int bulletCount;
    public static int combo;
    public static int menuPage;
    public static int coinCount;
    public static boolean isTitleActive;
    public static int shotCooldown;
    public static int reloadTimer;
    public static boolean isPaused;
    public static int animA;
    public static String playerName;
    public static boolean isBossActive;
    public static int animB;
    public static int[] bossX;
    public static int[] bossY;
    public static int[] bossVx;
    public static int[] bossVy;
    public static int[] bossState;
    public static int animC;
    public static int animD;
    public static int animE;
    public static int animF;
    public static int bulletVx;
    public static int bulletVy;
    public static boolean isCheatOn;
    public static int columnOffset;
    public static int animG;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyVx;
    public static int[] enemyVy;
    public static int[] enemyHp;
    public static int[] enemyType;
    /**
     * Shared generator, created on first use by nextRandom.
     */
    public static Random random;
    public static int[] effectSlots;
    public static int animH;
    public static int animI;
    public static int animJ;
    /**
     * Indices collected by floodFillMark, up to 64.
     */
    public static int[] pathLengths;
    public static int[] levelWidths;
    public static int[] cellFlags;
    /**
     * Board of 64 cells at row * 8 + column, followed by 16 sprite cells for the message-box
     * animations.
     */
    public static Cell[] cells;
    public static int cellCount;
    /**
     * Copy taken by saveBoardState when a level starts and restored for the replay.
     */
    public static Cell[] cellBackup;
    /**
     * Target index of the level's first move, replayed when the level is won.
     */
    public static int animK;
    /**
     * Source index of the level's first move.
     */
    public static int animL;
    public static int animM;
    /**
     * Per-cell distances computed for the replay.
     */
    public static byte[] cellHints;
    /**
     * Moves made so far in this level.
     */
    public static int animN;
    /**
     * Deadline of the current replay step on the game clock.
     */
    public static int animO;
    public static boolean bonusEarned;
    public static boolean bonusReady;
    public static boolean bonusActive;
    public static boolean finished;
    /**
     * Screen positions of the 16 sprite cells' slots.
     */
    public static int[] cellXs;
    public static int[] cellYs;
    /**
     * Number of timed marks in the extended mode, at most 58.
     */
    public static int animP;
    public static int[] enemyRow;
    public static int[] enemyCol;
    /**
     * Stage of each mark from 0 to 5, raised once per dropInterval.
     */
    public static int[] enemyTimers;
    public static int animQ;
    /**
     * Number of bombs in the level, up to 4.
     */
    public static int bombCount;
    public static int[] bombRows;
    public static int[] bombColumns;
    /**
     * Cursor frame sprite, bouncing between 40 and 42.
     */
    public static int cursorFrame;
    public static int cursorFrameStep;
    public static int cursorFrameTime;
    /**
     * Displayed width of the progress bar, 0 to 203.
     */
    public static int animV;
    public static int animW;
    public static int animX;
    /**
     * Displayed score, easing toward gameScore.
     */
    public static int animY;
    /**
     * Selected cell index, or -1.
     */
    public static int animZ;
    public static int selectedRow;
    public static int selectedCol;
    /**
     * Target cell of the move being resolved, or -1.
     */
    public static int anchorIndex;
    public static int sourceIndex;
    /**
     * Cell where a special cell may be created, or -1.
     */
    public static int specialIndex;
    /**
     * Time the pending move is resolved, or -1.
     */
    public static int resolveTime;
    /**
     * Window in which the cells around cursorRow and cursorCol bulge outward after a special cell
     * fires.
     */
    public static int highlightEndTime;
    public static int highlightStartTime;
    public static int cursorRow;
    public static int cursorCol;
    /**
     * The two cells of the last pair found by findPath.
     */
    public static int pathStartRow;
    public static int pathStartCol;
    public static int pathEndRow;
    public static int pathEndCol;
    /**
     * Time a hint was asked for, or -1 when none shows.
     */
    public static int hintStartTime;
    public static int hintDeadline;
    public static int counterX;
    public static int infoY;
    public static int controlX;
    public static int controlY;
    public static int blinkTime;
    public static int blinkDir;
    /**
     * Cells to clear to finish the level.
     */
    public static int maxProgress;
    public static int matchedCount;
    /**
     * Cells still clearing, recounted by updateGems each step.
     */
    public static int clearingCount;
    public static boolean gemsFalling;
    public static boolean gemsFlashing;
    public static boolean gemsVanishing;
    public static boolean swapping;
    /**
     * Number of cells marked by the last floodFillMark.
     */
    public static int bestScore2;
    public static boolean highlightDirty;
    /**
     * Next time update checks that the board still has a move, or -1.
     */
    public static int hintCheckTime;
    public static boolean blinkOn;
    /**
     * Sparkle sprite of special cells, cycling 34 to 37.
     */
    public static int sparkleFrame;
    public static int sparkleFrameTime;
    /**
     * Board cursor row and column.
     */
    public static int cursorRow2;
    public static int cursorCol2;
    /**
     * Board origin from computeLayout; cells start 5 pixels inside it.
     */
    public static int boardX;
    public static int boardY;
    public static int frameRate;
    public static boolean firstLoad;
    public static int dialogX2;
    public static boolean hasDialog;
    public static int barWidth;
    public static int dialogY;
    /**
     * Level records read from b0; entry 0 is the number of defined levels.
     */
    public static int iconIndices[];
    /**
     * Number of ordinary kinds randomizeCell draws from.
     */
    public static int fadeTimer;
    /**
     * Cells to clear for the level.
     */
    public static int fadeLevel;
    /**
     * Percent chance that a new cell becomes the wildcard kind 6.
     */
    public static int dropChance;
    /**
     * When set, a cell moved onto specialIndex becomes special (0x400).
     */
    public static boolean flagSpecial;
    /**
     * Kind 4 may appear in new cells.
     */
    public static boolean flagBonusA;
    /**
     * Kind 5 may appear in new cells.
     */
    public static boolean flagBonusB;
    /**
     * Selects the tutorial box shown before play, 5 + extraA.
     */
    public static int extraA;
    public static int extraB;
    public static int comboTextTime;
    public static String currentLabel;
    public static int bonusX;
    public static int bonusY;
    /**
     * Number of records in levelTable, taken from its first byte.
     */
    public static int levelTableCount;
    /**
     * Milliseconds between mark stages; shortened on repeated passes.
     */
    public static int dropInterval;
    /**
     * Next time the marks advance.
     */
    public static int deadline;
    public static byte[] levelTable;
    /**
     * Best level times in 5-second units; 0 means none yet.
     */
    public static int bestScore;
    public static int bestScoreHard;
    /**
     * Game-clock time when the level started.
     */
    public static int playTime;
    /**
     * Which special effect the last resolved move fired.
     */
    public static boolean bombTriggered;
    public static boolean lineTriggered;
    public static boolean colorTriggered;
    public static int triggerRow;
    public static int triggerColumn;
    public static int barMargin;
    public static int menuCount;
    public static boolean hintShown;
    public static int bannerX;
    public static int minSize;
    public static int availHeight;
    /**
     * An effect end time, length and id on the game clock; resolveMatches starts one only when
     * none is set (effectEndTime below 0).
     */
    public static int effectEndTime;
    public static int effectDuration;
    public static int effectId;
    /**
     * Id of the open message box, or -1.
     */
    public static int controlScheme;
    /**
     * Game-clock time at which the open box closes.
     */
    public static int nextTick;
    /**
     * Text colour of the box.
     */
    public static int lastInputKey;
    public static int fontStyle;
    /**
     * The box is the taller animated kind, for ids 6 and up.
     */
    public static boolean controlsInverted;
    /**
     * 0 while the box shows its text, 1 once its animation runs.
     */
    public static int dialogStep;
    /**
     * Time the tutorial text gives way to the animation, or -1.
     */
    public static int deadline2;
    /**
     * Time setTimers starts the scheme's movements, or -1.
     */
    public static int dialogEndTime;
    /**
     * Step counter of scheme 12.
     */
    public static int downKey;
    /**
     * Level-picker geometry: fireKey is the title font height, jumpKey the width of '<', and
     * listTop, listLeft and cancelKey bound the arrow row.
     */
    public static int fireKey;
    public static int jumpKey;
    public static int listTop;
    public static int listHeight;
    public static int listLeft;
    public static int cancelKey;
    /**
     * Level currently chosen on the level picker.
     */
    public static int keyRepeat;
    public static int pressStartTime;
    /**
     * Stored key value held for auto-repeat, or 0.
     */
    public static int heldKey;
    public static int nextRepeatTime;
    /**
     * 3 when idle, 1 or 2 when the left or right arrow was just pressed.
     */
    public static int lastKeyCode;
    /**
     * Set to end play; updateFrame then returns false.
     */
    public static boolean exitFlag;
    public static int gameScore;
    public static int currentLevel;
    /**
     * Play state: 0 start, 1 playing, 2 no move left, 3 level cleared, 4 level intro, 5 replay of
     * the first move.
     */
    public static int gameState;
    /**
     * Progress through the key sequence that handleInput watches; -1 once complete.
     */
    public static int dialogTimer;
    public static int unlockedNormal;
    public static int unlockedExtended;
    /**
     * Game clock in milliseconds, advanced by updateFrame and reset when a game starts.
     */
    public static int choiceCount;
    /**
     * Milliseconds of the last game step, at most 200.
     */
    public static int choiceResult;
    /**
     * Plays the timed-mark variant with its own unlocks and best time.
     */
    public static boolean extendedMode;
    /**
     * Sound id and game-clock time of one delayed sound; an endingIndex of -1 disables it.
     */
    public static int endingTimer;
    public static int endingIndex;
    public static int directStartOff;
    public static int dotCounter;
    public static int keyQueueLength = 0;
    /**
     * Set when paint finishes a requested frame; the waits spin on it.
     */
    public static boolean paintDone;
    public static boolean dialogsInitialized;
    /**
     * Item waiting on the confirmation dialog.
     */
    public static int selectedIndex;
    /**
     * Top index of the menu stack, -1 when empty.
     */
    public static int lastKey;
    /**
     * Highlighted entry of a list node.
     */
    public static int cursor;
    public static int childCount;
    /**
     * Type of the current node: 0 list, 1 text page, 2 custom panel.
     */
    public static int bonus;
    public static int titleIndex;
    /**
     * First list row drawn, scrolled to keep cursor visible.
     */
    public static int firstVisibleIdx;
    /**
     * Node to open above the main menu the next time it is built, or -1.
     */
    public static int ammo;
    /**
     * Node to open instead of the pause node, or -1.
     */
    public static int panelI;
    /**
     * First shown line of a text node.
     */
    public static int damage;
    public static int visibleRows;
    /**
     * Page shown in the confirmation dialog.
     */
    public static int dialogLine;
    /**
     * Score table currently loaded into levelData, or -1.
     */
    public static int gold;
    public static int sliderStep;
    public static int pendingCount;
    public static int rowGap;
    public static boolean[] stateFlags = new boolean[20];
    public static int experience;
    /**
     * Extra pixels between menu rows, 0 to 2.
     */
    public static int lineGap;
    public static boolean inputChanged;
    public static int currentTime;
    public static int cursorPulseTimer;
    public static boolean stateChanged;
    public static int stackDepth;
    public static int health;
    public static int armor;
    public static int linesCount;
    public static int listCount;
    public static int panelIndex;
    public static int lastIdleTime;
    /**
     * Frames of the loading bar drawn; -1 hides it.
     */
    public static int loadingTicks;
    public static int loadingFrame;
    public static int dotCount;
    public static boolean backgroundReady;
    public static int introStart;
    public static boolean newHighScore;
    /**
     * Score shown on the name-entry screen.
     */
    public static int score;
    public static int[] twinkleX;
    public static int[] twinkleY;
    public static int[] twinkleTime;
    public static int[] twinkleFrame;
    public static int[] twinkleStep;
    public static int nextSpawnTime;
    public static int twinkleClock;
    public static int sweepX;
    public static int sweepY;
    public static int sweepStartY;
    public static int sweepEndY;
    public static boolean sweepVisible;
    public static int particleIndex;
    public static int nextParticleTime;
    public static int[] particleStartX;
    public static int[] particleStartY;
    public static int[] particleEndX;
    public static int[] particleEndY;
    public static int[] particleEndTime;
    public static int[] particleSprite;
    public static int levelSelection;
    public static int levelScroll;
    public static int levelCount;
    public static int menuState;
    public static int menuOption;
    public static int selectedColumn;
    public static int levelNumber;
    public static int levelMode;
    public static int unlockedBonus;
    public static boolean bonusMode;
    public static int[] pixels;
    public static int frameCount;
    public static byte[] readBuffer = new byte[4096];
    private static boolean initialized = false;
    public static byte[] resourceData;
    public static int[] imageOffsets;
    public static byte language;
    public static boolean vibrationEnabled = true;
    public static String[] texts = new String[78];
    public static DataInputStream input;
    public static int menuSelection;
    public static int menuScroll;
    public static int nextState;
    public static int stateTime;
    public static int pauseTime;
    public static int highScore;
    public static int lives;
    public static int bestLevel;
    public static int loadProgress;
    public static byte[] saveData;
    public static byte[] settingsData;
    /**
     * Twelve sparks of four ints each: world x, world y, size, and expiry on the game clock, 0
     * when free.
     */
    public static int[] sparks;
    public static int nextSpark;
    public static int sparkTargetRow;
    public static int sparkTargetColumn;
    public static int[] tierTable;
    /**
     * First sprite of each kind; a cell's colour bits minus one are added to it.
     */
    public static int[] gemFrames;
    public static int[] boardBuffer;
    public static int gemCapacity;
    public static int fallingCount;
    public static int spawnCount;
    public static int removedCount;
    public static byte[] gemQueue;
    public static int queueHead;
    public static int tutorialTime;
    public static boolean tutorialDone;
    public static boolean tutorialMoved;
    public static boolean tutorialMatched;
    public static int[] hintRows;
    public static int[] hintColumns;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectFrame;
    public static int effectCount;
    public static int messageId;
    public static int panelX;
    public static int boardBottom;
    public static int highlightRow;
    public static int highlightColumn;
    public static int panelTextX;
    public static int panelTextY;
    public static int panelLeft;
    public static int panelTop;
    public static int blinkSign;
    public static int targetCount;
    public static int clearedCount;
    public static int cursorColumn;
    public static int layoutWidth;
    public static boolean firstInit;
    public static boolean logoFits;
    public static int logoX;
    public static int logoY;
    public static int[] frameTable;
    public static String comboText;
    public static int comboTextX;
    public static int comboTextY;
    public static int sideMargin;
    public static int topGap;
    public static int barLeft;
    public static int topSpace;
    public static int barRight;
    /**
     * Start and strength of the screen shake.
     */
    public static int shakeStart;
    public static int shakeStrength;
    public static int gameMode;
    public static int y_offset = 0;
    public static int currentScreenWidth = 240;
    public static int currentScreenHeight = 320;
    public static int endLevelTime;
    public static boolean clearBoard;
    public static int paintSeq;
    public static int shakeVec;
    public static boolean isOverlayPositionValid;
    public static int jumpCnt;
    public static int savedDialogIndex;
    public static int lastType;
    public static int repeatTimer;
    public static int tickCount;
    public static int hintEnd;
    public static int hintLevel;
    public static String infoText;
    public static int currentType;
    public static int[] intData;
    public static int clipHeight = 320;
    public static int warningMessageFlag;
    public static boolean isPlaying;
    public static int[] primarySlots = new int[5];
    public static int[] secondarySlots = new int[5];
    public static int warningTimer;
    public static int panelWidth;
    public static int popupTimer;
    public static int animEnd;

	/**
	 * One board or sprite cell. kind is its piece type (6 matches most others), flags hold three
	 * colour bits and state bits (8 sliding, 0x10 marked, 0x20 fading in, 0x40 clearing, 0x80
	 * hidden, 0x100 moving to the anchor, 0x200 emptied, 0x400 special, 0x800 vanishing, 0x1000
	 * reachable, 0x2000 drawn at x and y, 0x4000 warned).
	 */
	static final class Cell {
		public int kind;
		public int flags;
		/**
		 * Pixel position an animation starts from, or the drawing place under flag 0x2000.
		 */
		public int x;
		public int y;
		/**
		 * Game-clock end of the running animation, and its length for interpolation.
		 */
		public int endTime;
		public int duration;
	}

    /**
     * Fills the standard CRC-32 table that PNG chunks require, using the reflected polynomial;
     * each entry is its index run through eight shift-and-xor steps.
     */
    private static void buildCrcTable()
    {
        buffer = new int[256];
        for(int i = 0; i < 256; i++)
        {
            int j = i;
            for(int k = 0; k < 8; k++)
                if((j & 1) != 0)
                    j = 0xedb88320 ^ j >>> 1;
                else
                    j >>>= 1;

            buffer[i] = j;
        }

    }

    /**
     * Folds the first length bytes into crc, one table lookup per byte; writeChunk seeds crc with
     * -1 and stores its complement.
     */
    private static void updateCrc(byte bytes[], int length)
    {
        if(buffer == null)
            buildCrcTable();
        for(int i = 0; i < length; i++)
            crc = buffer[(crc ^ bytes[i]) & 0xff] ^ crc >>> 8;

    }

    /**
     * Writes value big-endian at offset in buffer2, the byte order PNG uses for sizes and
     * checksums.
     */
    private static void putInt(int offset, int value)
    {
        buffer2[offset] = (byte)(value >>> 24);
        buffer2[offset + 1] = (byte)(value >>> 16 & 0xff);
        buffer2[offset + 2] = (byte)(value >>> 8 & 0xff);
        buffer2[offset + 3] = (byte)(value & 0xff);
    }

    /**
     * Copies the first length bytes to data at frameCounter, advancing it.
     */
    private static void appendBytes(byte[] bytes, int length)
    {
        for(int i = 0; i < length; i++)
            data[frameCounter++] = bytes[i];

    }

    /**
     * Appends value to data big-endian.
     */
    private static void appendInt(int value)
    {
        data[frameCounter++] = (byte)(value >>> 24);
        data[frameCounter++] = (byte)(value >>> 16);
        data[frameCounter++] = (byte)(value >>> 8);
        data[frameCounter++] = (byte)value;
    }

    /**
     * Emits one PNG chunk from buffer2: length, four-byte type, the payload, then the CRC over
     * type and payload. The payload must already sit in buffer2 from index 0.
     */
    private static void writeChunk(byte[] type, int length)
    {
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(buffer2, length);
        updateCrc(type, 4);
        updateCrc(buffer2, length);
        appendInt(~crc);
    }

    // Builds a PNG file into data from the raw pixels stored at the given offset
    // and returns the offset just past the pixels read.
    private static int encodePng(int offset)
    throws Exception
    {
        // Each image is written from data[0], starting with the PNG file signature.
        frameCounter = 0;
        appendBytes((new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10
        }), 8);
        // soundEnabled swaps the header dimensions; loadImage always clears it, so there width is
        // bufferLength and height loadedCount.
        int width = soundEnabled ? loadedCount : bufferLength;
        int height = soundEnabled ? bufferLength : loadedCount;
        int palette = bufferOffset;
        putInt(0, width);
        putInt(4, height);
        // IHDR: bit depth 8; colour type 6 (RGBA) for palette 255, otherwise 3 (indexed);
        // compression, filter and interlace all 0.
        buffer2[8] = 8;
        alphaFlag = palette == 255;
        if(alphaFlag)
            buffer2[9] = 6;
        else
            buffer2[9] = 3;
        buffer2[10] = 0;
        buffer2[11] = 0;
        buffer2[12] = 0;
        writeChunk(TYPE_IHDR, 13);
        if(palette != 255)
        {
            // Each RGB565 entry is widened to 8 bits per channel by repeating its top bits in the
            // low ones: a 5-bit 31 becomes (31 << 3) + (31 >> 2) = 255 and a 6-bit 63 becomes 252
            // + 3 = 255, so full intensity stays full.
            for(int i = 1; i < levelMap[palette].length; i++)
            {
                short color = levelMap[palette][i];
                int component = color >> 11 & 0x1f;
                buffer2[i * 3] = (byte)((component << 3) + (component >> 2));
                component = color >> 5 & 0x3f;
                buffer2[i * 3 + 1] = (byte)((component << 2) + (component >> 4));
                component = color & 0x1f;
                buffer2[i * 3 + 2] = (byte)((component << 3) + (component >> 2));
            }

            // The palette chunk is followed by a one-byte tRNS chunk, which gives an alpha to
            // palette index 0 only.
            writeChunk(PNG_PLTE_TYPE, levelMap[palette].length * 3 + 3);
            writeChunk(TYPE_TRNS, 1);
        }
        // The first IDAT carries only the two-byte zlib header; the image follows as stored
        // (uncompressed) deflate blocks, one per later IDAT chunk, whose data PNG readers join.
        buffer2[0] = 120;
        buffer2[1] = -38;
        writeChunk(PNG_IDAT_TYPE, 2);
        // Adler-32 of the uncompressed stream, each sum kept modulo 65521 as zlib requires,
        // appended after the last block.
        int adlerA = 1;
        int adlerB = 0;
        int total;
        // Each row is preceded by one filter byte, so the stream holds (width + 1) * height
        // positions; a 10 by 4 image gives 44.
        int remaining = total = (width + 1) * height;
        int position = 0;
        do
        {
            // Block sizes keep each chunk inside buffer2's 4096 bytes after the 5-byte block
            // header: indexed positions are one byte, so up to 4087; RGBA positions are up to four
            // bytes, so 1015 of them give at most 4060 bytes.
            int blockLength = remaining;
            if(palette != 255 || blockLength <= 1015)
            {
                if(blockLength > 4087)
                    blockLength = 4087;
            } else
            {
                blockLength = 1015;
            }
            remaining -= blockLength;
            if(palette == 255)
            {
                int out = 0;
                for(int n = 0; n < blockLength; n++)
                {
                    int alpha = 0;
                    // Position 0 of each row is the filter byte 0 (no filter); every other
                    // position consumes one source pixel.
                    if(position % (width + 1) != 0)
                    {
                        // Source pixels are stored blue, green, red, alpha and are written red,
                        // green, blue, alpha; the corrections turn Java's signed bytes into 0 to
                        // 255 for the checksum.
                        int blue = data[offset];
                        offset++;
                        int green = data[offset];
                        offset++;
                        int red = data[offset];
                        offset++;
                        int a = data[offset];
                        offset++;
                        if(a < 0)
                            a += 256;
                        if(red < 0)
                            red += 256;
                        if(green < 0)
                            green += 256;
                        if(blue < 0)
                            blue += 256;
                        buffer2[out + 5] = (byte)red;
                        adlerA += red;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        out++;
                        buffer2[out + 5] = (byte)green;
                        adlerA += green;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        out++;
                        buffer2[out + 5] = (byte)blue;
                        adlerA += blue;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        out++;
                        alpha = a;
                    }
                    position++;
                    // The alpha byte, or the filter byte for a row start, comes last; out counts
                    // real bytes and becomes the block length.
                    buffer2[out + 5] = (byte)alpha;
                    if(alpha < 0)
                        alpha += 256;
                    adlerA += alpha;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                    out++;
                }

                blockLength = out;
            } else
            {
                for(int n = 0; n < blockLength; n++)
                {
                    int value = 0;
                    if(position % (width + 1) != 0)
                    {
                        value = data[offset];
                        offset++;
                    }
                    position++;
                    buffer2[n + 5] = (byte)value;
                    if(value < 0)
                        value += 256;
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                }

            }
            // Block header: byte 0 marks the final block, then LEN and its ones' complement NLEN,
            // little-endian as deflate requires. For 4087 bytes LEN is F7 0F and NLEN is 08 F0.
            if(remaining == 0)
                buffer2[0] = 1;
            else
                buffer2[0] = 0;
            buffer2[1] = (byte)(blockLength & 0xff);
            buffer2[2] = (byte)(blockLength >>> 8 & 0xff);
            buffer2[3] = (byte)((char)-1 - blockLength & 0xff);
            buffer2[4] = (byte)((char)-1 - blockLength >>> 8 & 0xff);
            writeChunk(PNG_IDAT_TYPE, blockLength + 5);
        } while(remaining > 0);
        // The Adler-32 value goes last, big-endian with sum B in the high half, in its own IDAT
        // chunk; IEND then closes the file.
        putInt(0, adlerB << 16 | adlerA);
        writeChunk(PNG_IDAT_TYPE, 4);
        writeChunk(PNG_IEND_TYPE, 0);
        // cursor2 holds the PNG length; the returned offset is where the source pixels ended.
        cursor2 = frameCounter;
        return offset;
    }

    /**
     * Reads the 'p' resource once: a count byte, then per palette a length byte and length - 1
     * big-endian shorts for indices 1 onward. An error leaves palettesLoaded false, so a later
     * call reads again.
     */
    private static void loadPalettes()
    {
        if(palettesLoaded)
            return;
        try
        {
            openResource("p", 0L);
            // Bytes are read signed, so values above 127 are corrected by adding 256.
            int count = resourceStream.readByte();
            if(count < 0)
                count += 256;
            levelMap = new short[count][];
            for(int i = 0; i < count; i++)
            {
                int length = resourceStream.readByte();
                if(length < 0)
                    length += 256;
                levelMap[i] = new short[length];
                for(int j = 1; j < length; j++)
                    levelMap[i][j] = resourceStream.readShort();

            }
            palettesLoaded = true;
        }
        catch(Exception exception) { }
    }

    private static Image createImage(byte[] buffer, int offset, int length)
    {
        return Image.createImage(buffer, offset, length);
    }

    private static int getImageHeight(int i)
    {
        return images[i].getHeight();
    }

    private static int getImageWidth(int i)
    {
        return images[i].getWidth();
    }

    /**
     * Loads images indexTable[32 + group] up to indexTable[33 + group] from resource 'g' plus the
     * group number, such as 'g2'. A non-null first slot means the group is already in. tickFrame
     * runs before each image so the loading screen keeps moving.
     */
    private static void loadImageGroup(int group)
    {
        int index = indexTable[32 + group];
        loadPalettes();
        if(images[index] != null)
            return;
        try
        {
            openResource((new StringBuffer()).append("g").append(group).toString(), 0L);
            for(; index < indexTable[32 + (group + 1)]; index = loadImage(index))
                tickFrame(2, index);

            closeResourceStream();
        }
        catch(Exception exception) { }
    }

    /**
     * Reads one packed image: two unsigned shorts (the width and height encodePng uses), a palette
     * byte, the pixels, then a trailing byte that is skipped. An error leaves the slot null, but
     * the next index is always returned so the group loop still advances.
     */
    private static int loadImage(int index)
    {
        try
        {
            bufferLength = resourceStream.readUnsignedShort();
            loadedCount = resourceStream.readUnsignedShort();
            bufferOffset = resourceStream.readUnsignedByte();
            // Pixels go at the top of data, ending one byte before its end; a 20 by 10 RGBA image
            // is 20 * 4 * 10 = 800 bytes, read into data[34593] to data[35392].
            int size = (bufferOffset == 255 ? bufferLength * 4 : bufferLength) * loadedCount;
            int start = 35394 - size - 1;
            readFully(start, size, data);
            soundEnabled = false;
            encodePng(start);
            images[index] = createImage(data, 0, cursor2);
            resourceStream.readByte();
        }
        catch(Exception exception) { }
        return index + 1;
    }

    /**
     * Draws image number image with its anchor point at (x, y). The offset from that point to the
     * top-left corner is worked out here from the image size and the anchor, and the image is then
     * drawn at that corner.
     */
    private static void drawSprite(int image, int x, int y, int anchor, int transform)
    {
        int width = getImageWidth(image);
        int height = getImageHeight(image);
        // For transforms 1, 3, 6 and 7 width and height swap before the anchor offset is taken.
        if(transform == 1 || transform == 3 || transform == 6 || transform == 7)
        {
            int swap = width;
            width = height;
            height = swap;
        }
        int left = x - getAnchorX(anchor, width);
        int top = y - getAnchorY(anchor, height);
        graphics.drawImage(images[image], left, top, 0);
    }

    /**
     * Maps a level from 0 to 64 onto the player's 0 to 100 scale: level * 100 >> 6, so 64 gives
     * 100 and 48 gives 75; the following * 256 >> 8 leaves the value as it is. Without a player
     * nothing happens.
     */
    private static void setVolume(int level)
    {
        if(player != null)
        {
            int volume = (level * 100 >> 6) * 256 >> 8;
            if(volume > 100)
                volume = 100;
            else
            if(volume < 0)
                volume = 0;
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
    }

    /**
     * Allocates the tables for two sound groups and 15 slots each of music data and effects, and
     * marks sound as initialised.
     */
    private static void initSound()
    {
        player = null;
        currentMusicId = -1;
        soundLoaded = new boolean[2];
        musicData = new byte[15][];
        sounds = new Sound[15];
        currentSoundId = -1;
        for(int i = 0; i < 2; i++)
            soundLoaded[i] = false;

        hasPendingInput = true;
    }

    /**
     * Reads one sound group from resource 's' once. Its ids run from indexTable[39 + group] for
     * indexTable[37 + group] entries, the group starts at byte cellOffsets[4 + first], and each
     * sound's length is cellOffsets[20 + id].
     */
    private static void loadSoundGroup(int group)
    {
        if(!hasPendingInput)
            initSound();
        if(soundLoaded[group])
            return;
        short first = indexTable[39 + group];
        short count = indexTable[37 + group];
        int offset = cellOffsets[4 + first];
        try
        {
            openResource("s", offset);
            for(int id = first; id < first + count; id++)
            {
                tickFrame(3, id);
                byte type = header[id];
                int length = cellOffsets[20 + id];
                // Music types 1, 4, 9 and 15 keep their bytes for a Player and type 2 becomes a
                // Sound; other types are skipped so the next sound still starts at the right byte.
                switch(type)
                {
                case 1:
                case 4:
                case 9:
                case 15:
                    {
                        short slot = indexTable[41 + id];
                        musicData[slot] = new byte[length];
                        readFully(0, length, musicData[slot]);
                        break;
                    }

                case 2:
                    {
                        short slot = indexTable[41 + id];
                        byte bytes[] = new byte[length];
                        readFully(0, length, bytes);
                        sounds[slot] = new Sound(bytes, 1);
                        break;
                    }

                default:
                    skipFully(length);
                    break;
                }
            }

            soundLoaded[group] = true;
        }
        catch(Exception exception) { }
    }

    /**
     * Replaces any music with a new Player over the bytes stored in slot. loops 1 keeps the
     * Player's default single play, 0 becomes -1 (play without end), and other counts pass
     * through. Volume comes from settings[3] after prefetch. Failures are ignored.
     */
    private static void playMusic(int slot, String contentType, int loops)
    {
        stopMusic();
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(musicData[slot]), contentType);
            player.prefetch();
            player.addPlayerListener(musicListener);
            setVolume(settings[3]);
            if(loops != 1)
            {
                if(loops == 0)
                    loops = -1;
                player.setLoopCount(loops);
            }
            player.start();
        }
        catch(Exception exception) { }
    }

    /**
     * Starts sound id when sound is on (settings[0]) and its type is non-zero. Music is stopped
     * first, even for an effect. The type picks the content type for music (1 MIDI, 4 AMR, 9 MPEG,
     * 15 AAC) and records currentMusicId; type 2 stops the effect that was playing and plays a
     * Sound with the loop count given.
     */
    private static void playSound(int id, int loops)
    {
        byte type = header[id];
        if(settings[0] != 0 && type != 0)
        {
            stopMusic();
            short slot = indexTable[41 + id];
            switch(type)
            {
            case 1:
                playMusic(slot, "audio/midi", loops);
                currentMusicId = id;
                return;

            case 2:
                if(currentSoundId != -1)
                    stopSound(currentSoundId);
                try
                {
                    sounds[slot].play(loops);
                }
                catch(Exception exception) { }
                currentSoundId = id;
                break;

            case 4:
                playMusic(slot, "audio/amr", loops);
                currentMusicId = id;
                return;

            case 9:
                playMusic(slot, "audio/mpeg", loops);
                currentMusicId = id;
                return;

            case 15:
                playMusic(slot, "audio/aac", loops);
                currentMusicId = id;
                return;

            default:
                break;
            }
        }
    }

    /**
     * Stops effect id only when it is the one playing; for any other type it stops whatever music
     * is playing.
     */
    private static void stopSound(int id)
    {
        short slot = indexTable[41 + id];
        byte type;
        if((type = header[id]) == 2)
        {
            if(id == currentSoundId)
            {
                currentSoundId = -1;
                try
                {
                    sounds[slot].stop();
                }
                catch(Exception exception) { }
            }
        } else
        {
            if(type != 2)
            {
                stopMusic();
                return;
            }
        }
    }

    /**
     * Stops and closes the player only when music was started and the sound tables exist, then
     * forgets both.
     */
    private static void stopMusic()
    {
        if(currentMusicId == -1 || !hasPendingInput)
            return;
        try
        {
            player.stop();
            player.close();
        }
        catch(Exception exception) { }
        player = null;
        currentMusicId = -1;
    }

    /**
     * Horizontal distance from the left edge to the anchor point: HCENTER (1) gives half the
     * width, RIGHT (8) the full width, and LEFT or none gives 0.
     */
    private static int getAnchorX(int anchor, int width)
    {
        if((anchor & 1) != 0)
            return width >> 1;
        if((anchor & 8) != 0)
            return width;
        return 0;
    }

    /**
     * Vertical distance from the top to the anchor point: VCENTER (2) gives half the height,
     * BOTTOM (0x20) the full height, otherwise 0.
     */
    private static int getAnchorY(int anchor, int height)
    {
        if((anchor & 2) != 0)
            return height >> 1;
        if((anchor & 0x20) != 0)
            return height;
        return 0;
    }

    // Bit 0x200 draws a drop shadow, bit 0x400 an outline, in drawColor.
    private static void drawText(int form, String text, int x, int y, int anchor)
    {
        // Only the low seven bits pick the font; the higher bits are the effect flags.
        applyFont(graphics, form & 0x7f);
        // The effect copies are drawn in drawColor first, then the saved colour is put back for
        // the main text, which is drawn last so it sits on top.
        int prevColor = graphics.getColor();
        graphics.setColor(drawColor);
        if((form & 0x200) != 0)
            graphics.drawString(text, x - 1, y + 1, anchor);
        if((form & 0x400) != 0)
        {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(prevColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Measures text in the font that form selects.
     */
    private static int getStringWidth(int form, String text)
    {
        Font font;
        return (font = getFont(form)).stringWidth(text);
    }

    /**
     * Maps the low seven bits of form to one of four fonts: 0, 1, 2 or 16; any other value gives
     * null.
     */
    private static Font getFont(int form)
    {
        switch(form & 0x7f)
        {
        case 0:
            return font;

        case 1:
            return fontBoldMedium;

        case 2:
            return fontBoldLarge;

        case 16:
            return font2;

        default:
            return null;
        }
    }

    /**
     * Sets the font on g unless the same font was already set on the same Graphics in the same
     * frame, saving repeated setFont calls within one paint.
     */
    private static void applyFont(Graphics g, int form)
    {
        int fontId = (form &= 0x7f);
        if(fontGraphics == g && activeKey == frame && fontKey == fontId)
            return;
        fontGraphics = g;
        activeKey = frame;
        fontKey = fontId;
        g.setFont(getFont(form));
    }

    /**
     * Line height of the font form selects, or -1 for any other value. Form 1024 (outline flag
     * over font 0) is the size of menu text.
     */
    private static int getFontHeight(int form)
    {
        switch(form & 0x7f)
        {
        case 0:
            return font.getHeight();

        case 1:
            return fontBoldMedium.getHeight();

        case 2:
            return fontBoldLarge.getHeight();

        case 16:
            return font2.getHeight();

        default:
            return -1;
        }
    }

    /**
     * Stores the clip rectangle and applies it to the current Graphics.
     */
    private static void setClip(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        screenWidth = width;
        screenHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, screenWidth, screenHeight);
    }

    /**
     * Restarts every clock from now: hudY becomes time zero, so layoutY and frameTime count from
     * 0.
     */
    private static void resetTiming() {
        hudY = (int) System.currentTimeMillis();
        frameTime = 0;
        layoutY = 0;
        moveCount2 = 0;
        resetFrameState();
    }

    /**
     * Clears the frame counters and averages; frameTime is set to the real time since hudY, so the
     * smoothed clock does not fall back to 0 when called mid-run.
     */
    private static void resetFrameState() {
        frame = 0;
        animTick = 0;
        frameDelta = 0;
        menuCursorX = 0;
        hasSolution = false;
        frameTime = (int) System.currentTimeMillis() - hudY;
        for (int index = 0; index < 4; index++) {
            scoreSlots[index] = 0;
        }
        lastLightsTime = 0L;
        blinkPhase = true;
        blinkStart = 0;
    }

    /**
     * Advances the smoothed clock once per loop pass and derives frameDelta, the step that menus
     * and play consume.
     */
    private static void updateTiming() {
        frame++;
        moveCount2 = frameTime;
        layoutY = (int) System.currentTimeMillis() - hudY;
        int delta = layoutY - moveCount2;
        for (int slot = 0; slot < 3; slot++) {
            scoreSlots[slot] = scoreSlots[slot + 1];
        }
        scoreSlots[3] = layoutY;
        if (animTick < 4) {
            animTick++;
        }
        // The average divides the span from the oldest kept timestamp to now by the count of
        // timestamps kept.
        animFrame2 = (layoutY - scoreSlots[4 - animTick]) / animTick;
        frameDelta = frameTime;
        frameTime += animFrame2;
        // frameTime then closes a quarter of its remaining gap to real time, so drift cannot build
        // up. For example frameTime 1000, average step 30 and real time 1040 give 1030, then 1030
        // + (10 >> 2) = 1032, and frameDelta is 32.
        frameTime += (layoutY - frameTime) >> 2;
        frameDelta = frameTime - frameDelta;
        // A raw jump of more than a second either way counts as a 10 ms step, so timers do not
        // leap forward after a stall.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inPlay && !hasSolution) {
            menuCursorX += frameDelta;
        }
        if (frameTime - blinkStart > 300) {
            blinkPhase = !blinkPhase;
            blinkStart = frameTime;
        }
    }

    /**
     * Reads the 12-byte 'ropt' record; a missing or wrongly sized record gives defaults with
     * sound, vibration and lights on and volume 0. The saved volume moves to boardStyle and
     * settings[3] starts at 0 on every launch, so sound stays silent until runAction 9 restores
     * it, using 48 if it was 0.
     */
    private static void loadOptions() {
        settings = readRecord("ropt");
        if (settings == null || settings.length != 12) {
            settings = new byte[12];
            for (int index = 0; index < 12; index++) {
                settings[index] = 0;
            }
            settings[0] = 1;
            settings[1] = 1;
            settings[2] = 1;
            settings[3] = 0;
        }
        boardStyle = settings[3];
        settings[3] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", settings);
    }

    /**
     * Reads the 'i' index resource: 16 header bytes, 255 shorts into indexTable and 36 ints into
     * cellOffsets. Every table offset used elsewhere comes from here; an I/O error leaves the
     * tables partly filled.
     */
    private static void loadResources() {
        try {
            openResource("i", 0);
            header = new byte[16];
            readFully(0, 16, header);
            indexTable = new short[255];
            for (int index = 0; index < 255; index++) {
                indexTable[index] = resourceStream.readShort();
            }
            cellOffsets = new int[36];
            for (int index = 0; index < 36; index++) {
                cellOffsets[index] = resourceStream.readInt();
            }
            closeResourceStream();
        } catch (IOException ex) {}
    }

    /**
     * Chooses what paint shows: the small loading box or full loading screen during
     * waitForRepaint, the name entry, the menus, or the playfield.
     */
    private static void drawFrame() {
        if (showingLoading) {
            if (hidden) {
                String text = labelTexts[20];
                // One to three dots cycle, one more per call.
                for (int dots = 0; dots < 1 + dotCounter % 3; dots++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                dotCounter++;
                int textWidth;
                // The box is as wide as the text with three dots plus a quarter, so it does not
                // resize as dots change; 80 pixels of text give a 100-pixel box.
                int boxWidth = (textWidth = getStringWidth(0, new StringBuffer().append(labelTexts[20]).append("...").toString())) + (textWidth >> 2);
                int height = font.getHeight();
                // The box is two lines tall and the text's bottom sits at y 160, which puts the
                // line in the middle of the box.
                int boxY = 160 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(5541794);
                graphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                drawText(0, text, 120 - (getStringWidth(0, new StringBuffer().append(labelTexts[20]).append("...").toString()) >> 1), 160, 36);
                hidden = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if (inSubmenu) {
            drawNameEntry();
            return;
        }
        if (!inPlay) {
            drawMenu();
            return;
        }
        renderFrame();
    }

    /**
     * Runs around each resource load; once loading has begun it keeps the clock moving and,
     * through repaintWhileLoading, repaints the loading screen at most every 200 ms.
     */
    private static void tickFrame(int ticks, int delay) {
        if (!canContinue) {
            return;
        }
        updateTiming();
        repaintWhileLoading();
        needsRedraw = true;
    }

    /**
     * Draws the small loading box once, blocking until paint has done it.
     */
    private static void beginLoadingText() {
        hidden = true;
        waitForRepaint();
    }

    /**
     * When the canvas is hidden: during the intro the key value at indexTable[4] is fed in
     * (keyPressed adds back the 50 taken off here), music stops, play drops to the pause menu, and
     * hidden2 makes the loops sleep.
     */
    public final void hideNotify() {
        if (inTitle && !inDialog) {
            instance.keyPressed(indexTable[4] - 50);
        }
        needsRedraw = true;
        stopMusic();
        if (inPlay) {
            pauseGame();
        }
        hidden2 = true;
    }

    /**
     * When shown again: keys held while hidden are dropped, a repaint is forced, and the same key
     * is fed in during the intro.
     */
    public final void showNotify() {
        clearKeys();
        needsRedraw = true;
        hasUpdated = true;
        if (inTitle && !inDialog) {
            instance.keyPressed(indexTable[4] - 50);
        }
        hidden2 = false;
    }

    /**
     * Returns record 1 of the named store, or null when the store or the record is missing or
     * unreadable; the store is never created here.
     */
    private static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] record = null;
        try {
            record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception ex) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}
        return record;
    }

    /**
     * Writes data as record 1, creating the store, adding the record when it is empty and
     * replacing it otherwise. Returns false on any failure; the store is closed whenever it was
     * opened.
     */
    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
            ok = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}
        return ok;
    }

    private static void closeResourceStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }
            resourceStream = null;
        }
    }

    /**
     * Opens class resource '/' plus name and skips offset bytes, looping because one skip may move
     * less than asked. The previous stream is closed first and exceptions are swallowed.
     */
    private static void openResource(String name, long offset) {
        try {
            tickFrame(4, (int) offset);
            closeResourceStream();
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
            while (offset > 0) {
                offset -= stream.skip(offset);
            }
            resourceStream = stream;
        } catch (Exception ex) {
        }
    }

    /**
     * Reads length bytes into bytes from offset, repeating read because one call may return fewer.
     */
    private static void readFully(int offset, int length, byte[] bytes) throws IOException {
        int count;
        for (; length > 0; length -= count) {
            count = resourceStream.read(bytes, offset, length);
            offset += count;
        }
    }

    /**
     * Skips count bytes, repeating because skip may move less than asked.
     */
    private static void skipFully(long count) throws IOException {
        while (count > 0) {
            count -= resourceStream.skip(count);
        }
    }

    /**
     * Reads length bytes at offset of resource 'b' plus id, such as 'b0', reusing bytes when it is
     * large enough.
     */
    private static byte[] readByteBlock(int id, int offset, int length, byte[] bytes) {
        if (bytes == null || bytes.length < length) {
            bytes = new byte[length];
        }
        try {
            openResource(new StringBuffer("b").append(id).toString(), offset);
            readFully(0, length, bytes);
            closeResourceStream();
        } catch (IOException ex) {}
        return bytes;
    }

    /**
     * Reads length / 4 big-endian ints at offset of resource 'b' plus id; 928 bytes give 232 ints.
     */
    private static int[] readIntBlock(int id, int offset, int length, int[] ints) {
        if (ints == null || ints.length < length >> 2) {
            ints = new int[length >> 2];
        }
        try {
            openResource(new StringBuffer("b").append(id).toString(), offset);
            for (int index = 0; index < length >> 2; index++) {
                ints[index] = resourceStream.readInt();
            }
            closeResourceStream();
            return ints;
        } catch (IOException ex) {
        }
        return ints;
    }


    /**
     * When the vibration option is on, restarts vibration at strength 50 of 100 for duration
     * milliseconds.
     */
    private static void vibrate(int duration) {
        if (settings[1] != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sets the display lights to full while running and the lights option is on, otherwise off.
     */
    private static void updateLights() {
        boolean on = false;
        if (running && settings[2] != 0) {
            on = true;
        }
        boolean lit = on;
        try {
            DeviceControl.setLights(0, lit ? 100 : 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads all 78 strings in one pass from resource 'l' at cellOffsets[0]; it returns early when
     * the string indexTable[27 + id] names is already present, so a loaded set is not read twice.
     */
    private static void loadStrings(int id) {
        if (labelTexts[indexTable[27 + id]] != null) {
            return;
        }
        try {
            openResource("l", cellOffsets[0]);
            for (int i = 0; i < 78; i++) {
                labelTexts[i] = resourceStream.readUTF();
            }
            closeResourceStream();
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the first '%' plus index with replacement; two characters are cut, so index must be
     * one digit. 'Level %1' with '7' gives 'Level 7'; text without the marker comes back
     * unchanged.
     */
    private static String replacePlaceholder(String text, String replacement, int index) {
        int pos;
        if ((pos = text.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
            return text;
        }
        String result;
        return result = new StringBuffer().append(text.substring(0, pos)).append(replacement).append(text.substring(pos + 2, text.length())).toString();
    }

    /**
     * Empties the queue under the lock and forgets every held key, so a later release finds its
     * flag false and is ignored.
     */
    private static void clearKeys() {
        synchronized (lock) {
            keyQueueLength = 0;
        }
        for (int i = 0; i < 110; i++) {
            flags[i] = false;
        }
    }

    /**
     * Queues a press for the game thread. Every press, even one out of range, wakes the idle loop
     * waiting on lock and renews cursorPulse.
     */
    public final void keyPressed(int keyCode) {
        cursorPulse = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }
        // Codes are stored plus 50, so only -50 to 59 fit flags; others are dropped here.
        boolean tooHigh = keyCode + 50 >= 110;
        boolean tooLow = keyCode < -50;
        if (tooHigh | tooLow) {
            return;
        }
        gameOver = true;
        // The queue arrays hold 20 entries; when 19 are pending the whole queue and held-key state
        // are dropped rather than overflowing. The event thread queues under the lock that
        // dispatchKeys empties the queue under.
        synchronized (lock) {
            if (keyQueueLength >= 19) {
                clearKeys();
            }
            keyCode += 50;
            counters[keyQueueLength] = keyCode;
            itemSelected[keyQueueLength] = true;
            keyQueueLength++;
        }
    }

    /**
     * Queues a release the same way; releases neither wake the idle loop nor renew cursorPulse.
     */
    public final void keyReleased(int keyCode) {
        boolean tooHigh = keyCode + 50 >= 110;
        boolean tooLow = keyCode < -50;
        if (tooHigh | tooLow) {
            return;
        }
        gameOver = true;
        synchronized (lock) {
            if (keyQueueLength >= 19) {
                clearKeys();
            }
            keyCode += 50;
            counters[keyQueueLength] = keyCode;
            itemSelected[keyQueueLength] = false;
            keyQueueLength++;
        }
    }

    /**
     * Runs queued events on the game thread in their order. A press sets its held flag and goes to
     * text entry, the menus or play, whichever is active; a release reaches only the menus, and
     * only for a key still held.
     */
    private static void dispatchKeys() {
        for (int index = 0; ; index++) {
            // The end is checked and the queue emptied in one step under the lock, so a key that
            // comes while the handlers run is dispatched in this pass instead of being dropped;
            // handlers that call clearKeys reset the length, ending the loop early.
            synchronized (lock) {
                if (index >= keyQueueLength) {
                    keyQueueLength = 0;
                    break;
                }
            }
            int key = counters[index];
            if (itemSelected[index]) {
                flags[key] = true;
                if (inSubmenu) {
                    handleTextKey(key);
                } else if (!inPlay) {
                    handleKeyPress(key);
                } else {
                    handleInput(key);
                }
            } else if (flags[key]) {
                flags[key] = false;
                if (!inPlay) {
                    handleKeyRelease(key);
                }
            }
        }
    }

    // Values below 65536 are a single key; otherwise the high 16 bits give a count
    // and the low 16 bits a start index of keys listed in indexTable.
    private static boolean containsKey(int key, int packed) {
        if (packed < 65536) {
            boolean found = false;
            if (key == packed) {
                found = true;
            }
            return found;
        }
        for (int index = 0; index < packed >> 16; index++) {
            // For example 196612 is 0x30004: the three key values at indexTable[4], [5] and [6].
            if (indexTable[(packed & (char) -1) + index] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps stored values 98 to 107, the number keys (codes 48 to 57) plus 50, to digits 0 to 9,
     * and anything else to -1.
     */
    private static int digitIndex(int key) {
        int digit;
        if ((digit = key - 98) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    /**
     * Asks for a repaint from this code and forces it through serviceRepaints, which returns after
     * paint has run.
     */
    private void requestRepaint() {
        paintDone = false;
        isDialogShown = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws only when requestRepaint asked, so repaints the system requests on its own leave the
     * screen alone. The font cache is reset because the Graphics may be new; paintDone tells the
     * waiting loop the frame is out.
     */
    public final void paint(Graphics canvasGraphics) {
        fontKey = -1;
        if (!isDialogShown) {
            return;
        }
        isDialogShown = false;
        DirectUtils.getDirectGraphics(canvasGraphics);
        graphics = canvasGraphics;
        drawFrame();
        paintDone = true;
    }

    /**
     * Draws the loading screen at once and spins until paint has shown it. When a requested paint
     * is still outstanding it returns without drawing.
     */
    private static void waitForRepaint() {
        if (!paintDone) {
            return;
        }
        hasUpdated = false;
        showingLoading = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while (!paintDone);
        showingLoading = false;
        needsRedraw = true;
    }

    /**
     * One-time start-up, in order: clocks, options, the first sound group, menu state, settings
     * and strings. canContinue then lets tickFrame animate the loading screen while image group 0
     * loads, and resourcesLoaded switches that screen from text to its images.
     */
    private static void initGame() {
        if (canContinue) {
            return;
        }
        resetTiming();
        loadOptions();
        loadSoundGroup(0);
        resetMenus();
        loadSettings();
        loadStrings(0);
        canContinue = true;
        loadImageGroup(0);
        resourcesLoaded = true;
    }

    /**
     * Thread body. After loading it loops: each pass updates the clock and lights, dispatches
     * keys, advances text entry, play or the menus, and repaints. When play ends (updateFrame
     * false) the level is freed and the menus return; when the menus end (updateState false) a new
     * game starts or play resumes. While hidden it sleeps 100 ms per pass.
     */
    public final void run() {
        canContinue = false;
        gold = -1;
        paintDone = true;
        loadResources();
        initGame();
        inGame = false;
        inPlay = false;
        showingLoading = false;
        hasUpdated = false;
        needsRedraw = true;
        inSubmenu = false;
        hidden = false;
        hidden2 = false;
        refreshMenu();
        clearKeys();
        mainLoop:
        while (true) {
            if (gameThread == null) {
                return;
            }
            idleFlag = false;
            do {
                if (!hidden2) {
                    updateTiming();
                    // lastLightsTime is set to layoutY each time, so the lights are refreshed on
                    // nearly every pass.
                    if (layoutY - lastLightsTime >= 0L) {
                        updateLights();
                        lastLightsTime = layoutY;
                    }
                    dispatchKeys();
                    // gameThread is cleared by stopGame from another thread; it is re-checked
                    // after each step that may take long so the loop ends promptly.
                    if (gameThread == null) {
                        return;
                    }
                    // Text entry runs its own loop inside editText; here it only marks the screen
                    // for repainting.
                    if (inSubmenu) {
                        needsRedraw = false;
                        hasUpdated = true;
                    } else if (inPlay) {
                        if (!updateFrame()) {
                            if (gameThread == null) {
                                return;
                            }
                            resumeGame();
                            resetFrameState();
                            inGame = false;
                            inPlay = false;
                            needsRedraw = true;
                            hasUpdated = false;
                            refreshMenu();
                            clearKeys();
                        }
                    } else if (!updateState()) {
                        if (gameThread == null) {
                            return;
                        }
                        hasUpdated = false;
                        needsRedraw = true;
                        inPlay = true;
                        // A new game starts only when none is in progress; coming back from the
                        // pause menu keeps the board and wraps the saved text again.
                        if (!inGame) {
                            clearDialog();
                            resetFrameState();
                            inGame = true;
                            startNewGame();
                        } else if (hint != null) {
                            wrapText(dialogX, hint, comboCount, dialogWidth, false);
                        }
                        clearKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    // The wait ends once paint is done and a yield passes with no key event
                    // arriving.
                    if (hasUpdated) {
                        instance.requestRepaint();
                        do {
                            gameOver = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {}
                        } while (!paintDone || gameOver);
                        hasUpdated = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {}
                    }
                    // Sleep until a key arrives when idle in the menus for a while
                    boolean waitAllowed = !inPlay & idleFlag;
                    boolean timedOut = false;
                    if (cursorPulse + 10000 < (int) System.currentTimeMillis()) {
                        timedOut = true;
                    }
                    if (waitAllowed & timedOut) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception ex) {
                                cursorPulse = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    // Back to the top, which checks gameThread and starts the next pass.
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
            } while (gameThread != null);
            return;
        }
    }

    /**
     * Ends the game thread at its next check, stops music and saves the options.
     */
    public static void stopGame() {
        gameThread = null;
        stopMusic();
        saveOptions();
    }

    private static void exitApp() {
        midlet.dismiss();
    }

    /**
     * Leaves play for the in-game menu without freeing the board; refreshMenu opens node 2, or the
     * node in panelI.
     */
    private static void pauseGame() {
        stopMusic();
        inPlay = false;
        needsRedraw = true;
        refreshMenu();
    }

    /**
     * Initial menu state: title showing, no pending nodes, no confirmation open.
     */
    private static void resetMenus() {
        inTitle = true;
        ammo = -1;
        isBusy = false;
        dialogsInitialized = false;
        titleIndex = -1;
        panelI = -1;
        inDialog = false;
    }

    /**
     * Queues node value to open above the main menu the next time refreshMenu builds it.
     */
    private static void setPending(int value) {
        ammo = value;
    }

    /**
     * Builds the menu for the current mode. In the title the intro assets load, sound is switched
     * off and the confirmation of item 9 opens if that item asks for one. Otherwise the stack
     * restarts: in game with the pause node 2 or panelI, else with main node 0 and then the node
     * kept by setPending.
     */
    private static void refreshMenu() {
        if (inTitle) {
            loadImageGroup(1);
            loadStrings(1);
            settings[0] = 0;
            confirmSelection(9);
        } else {
            // The row count fits rows of font height plus lineGap into 235 pixels, for example a
            // 16-pixel font with gap 4 gives 11 rows.
            visibleRows = 235 / (getFontHeight(1024) + lineGap);
            exitRequested = false;
            clearSelection();
            if (inGame) {
                if (panelI != -1) {
                    pushMenu(panelI);
                    panelI = -1;
                } else {
                    pushMenu(2);
                }
                stopMusic();
            } else {
                loadImageGroup(2);
                loadStrings(2);
                if (!dialogsInitialized) {
                    finishLoading();
                    dialogsInitialized = true;
                }
                pushMenu(0);
                if (ammo != -1) {
                    pushMenu(ammo);
                    ammo = -1;
                }
            }
        }
    }

    private static void clearDialog() {
        dialogText = null;
    }

    /**
     * Menu logic per pass; it returns false only after a menu action set exitRequested. In the
     * title it drives the intro until a confirmation is open.
     */
    private static boolean updateState() {
        if (inTitle) {
            if (!inDialog) {
                if (!isBusy) {
                    startIntro();
                    isBusy = true;
                }
                updateIntro();
            }
            hasUpdated = true;
            return true;
        }
        if (exitRequested) {
            return false;
        }
        // Keep the cursor inside the visible window of rows
        while (firstVisibleIdx > cursor) {
            firstVisibleIdx--;
        }
        while (firstVisibleIdx + visibleRows <= cursor) {
            firstVisibleIdx++;
        }
        if (bonus == 0) {
            getFontHeight(1024);
        }
        hasUpdated = true;
        return true;
    }

    /**
     * Items whose second field is 1 ask first: the dialog shows labelTexts[5] with %1 replaced by
     * the item's caption, wrapped to 218 by 235 pixels, and false is returned so the caller waits.
     * With the dialog open, or for other items, it returns true.
     */
    private static boolean confirmSelection(int index) {
        short confirm = indexTable[143 + (index * 4 + 1)];
        if (!inDialog && confirm == 1) {
            inDialog = true;
            selectedIndex = index;
            dialogText = replacePlaceholder(labelTexts[5], labelTexts[indexTable[143 + (index * 4 + 3)]], 1);
            wrapText(1024, dialogText, 218, 235, false);
            dialogLine = 0;
            return false;
        }
        return true;
    }

    /**
     * Performs action on item index, 1 for select and 2 or 3 for the step keys. The item's four
     * fields at indexTable[143 + index * 4] are type, parameter, state and caption. Type 1 opens
     * node parameter, 4 toggles option byte parameter and applies it, 5 changes the volume (select
     * toggles mute), and 2 and 3 run an action or game choice after confirmation.
     */
    private static void handleSoftKey(int index, int action) {
        short itemType = indexTable[143 + index * 4];
        short soundId = indexTable[143 + (index * 4 + 1)];
        if (itemType == 1 && action == 1) {
            pushMenu(soundId);
        }
        if (itemType == 4 && action == 1) {
            settings[soundId] = (byte) (1 - settings[soundId]);
            saveOptions();
            if (soundId == 0) {
                stopMusic();
            }
            if (soundId == 1 && settings[1] != 0) {
                vibrate(160);
            }
            if (soundId == 2) {
                updateLights();
            }
            updateSetting(soundId);
        }
        if (itemType == 5) {
            if (action == 1) {
                changeVolume(soundId, 100);
            }
            if (action == 2) {
                changeVolume(soundId, 1);
            }
            if (action == 3) {
                changeVolume(soundId, -1);
            }
            if (soundId == 0 && settings[soundId] == 0) {
                stopMusic();
            }
            saveOptions();
            updateSetting(soundId);
        }
        if (itemType == 2 && action == 1 && confirmSelection(index)) {
            runAction(index);
        }
        if (itemType == 3 && action == 1 && confirmSelection(index)) {
            handleMenuSelection(index);
        }
    }

    /**
     * Action items by id: 12 leaves the menu, 5 closes the application, 14 goes back one level, 15
     * confirms the open dialog by running its item, 16 dismisses it, 7 resets both score tables,
     * and 9 restores the saved volume, using 48 if it was 0, and switches sound on.
     */
    private static void runAction(int id) {
        if (id == 12) {
            exitRequested = true;
        }
        if (id == 5) {
            exitApp();
        }
        if (id == 14) {
            popMenu();
        }
        if (id == 15) {
            // inDialog is still true here, so confirmSelection lets the pending item through
            // instead of asking again.
            handleSoftKey(selectedIndex, 1);
            inDialog = false;
        }
        if (id == 16) {
            inDialog = false;
        }
        if (id == 7) {
            resetAllScores();
        }
        if (id == 9) {
            settings[3] = boardStyle;
            if (settings[3] == 0) {
                settings[3] = 48;
            }
            settings[0] = 1;
            setVolume(settings[3]);
        }
    }

    /**
     * Menu key handling: first the open dialog, then the title, then by node type. Stored value 43
     * (key code -7) goes back one level, or at the top level of the in-game menu resumes play.
     */
    private static void handleKeyPress(int keyCode) {
        if (inDialog) {
            if (containsKey(keyCode, 196612)) {
                handleSoftKey(15, 1);
            }
            if (containsKey(keyCode, 43)) {
                handleSoftKey(16, 1);
            }
            // Moves the dialog scroll line within 0 to cursorX - 1.
            if (containsKey(keyCode, 131072) && --dialogLine < 0) {
                dialogLine = 0;
            }
            if (containsKey(keyCode, 131074) && ++dialogLine >= cursorX - 1) {
                dialogLine = cursorX - 1;
            }
            return;
        }
        if (inTitle) {
            // The title ends only on one of the four keys at indexTable[7] to [10], and only once
            // the intro is running.
            if (isBusy && containsKey(keyCode, 262151)) {
                inTitle = false;
                refreshMenu();
                clearKeys();
            }
            return;
        }
        switch (bonus) {
            case 0:
                {
                    int step = 0;
                    if (containsKey(keyCode, 131072)) {
                        step = -1;
                    }
                    if (containsKey(keyCode, 131074)) {
                        step = 1;
                    }
                    // Move the cursor, skipping entries that are not selectable
                    while (step != 0) {
                        blinkPhase = true;
                        blinkStart = frameTime;
                        cursor += step;
                        if (cursor < 0) {
                            cursor = childCount - 1;
                        }
                        if (cursor >= childCount) {
                            cursor = 0;
                        }
                        short skipFlag;
                        // Stepping stops only on an entry whose state field is 0, so state 1
                        // entries are passed over.
                        if ((skipFlag = indexTable[143 + (childIndexes[cursor] * 4 + 2)]) == 0) {
                            step = 0;
                        }
                    }
                    int cell = childIndexes[cursor];
                    // The keys at indexTable[4] to [6] act with mode 1; the pairs at
                    // indexTable[11] and [13] act with modes 2 and 3, which volume rows take as up
                    // and down.
                    if (containsKey(keyCode, 196612) || containsKey(keyCode, 131083) || containsKey(keyCode, 131085)) {
                        int mode = 1;
                        if (containsKey(keyCode, 196612)) {
                            mode = 1;
                        } else if (containsKey(keyCode, 131083)) {
                            mode = 2;
                        } else if (containsKey(keyCode, 131085)) {
                            mode = 3;
                        }
                        handleSoftKey(cell, mode);
                    }
                    break;
                }
            case 1:
                // Text pages scroll a whole page at a time, kept within 0 to cursorY.
                if (containsKey(keyCode, 131074)) {
                    damage += linesPerPage;
                }
                if (containsKey(keyCode, 131072)) {
                    damage -= linesPerPage;
                }
                if (damage > cursorY) {
                    damage = cursorY;
                }
                if (damage < 0) {
                    damage = 0;
                }
                break;
            case 2:
                handlePanelKey(keyCode, screenStack[lastKey]);
                if (containsKey(keyCode, 131072) || containsKey(keyCode, 131074)) {
                    blinkPhase = true;
                    blinkStart = frameTime;
                }
                return;
            default:
                break;
        }
        if (containsKey(keyCode, 43)) {
            if (lastKey == 0) {
                if (inGame) {
                    handleSoftKey(12, 1);
                }
            } else {
                handleSoftKey(14, 1);
            }
        }
    }

    /**
     * Releases only matter to custom panels, and the back key's release is ignored.
     */
    private static void handleKeyRelease(int keyCode) {
        if (bonus == 2 && !containsKey(keyCode, 43)) {
            handlePanelRelease(keyCode, screenStack[lastKey]);
        }
    }

    private static void clearSelection() {
        lastKey = -1;
    }


	/**
	 * Opens the node on top of the stack. Its record starts at indexTable[57 + indexTable[129 +
	 * node]]: type and title, then for a list a child count and item ids, or for a text page a
	 * source kind and id. List items with state 2 or id -1 are left out, and text pages are
	 * wrapped here once.
	 */
	private static void drawCurrentNode() {
		int nodeIndex = screenStack[lastKey];
		short entry = indexTable[129 + nodeIndex];
		bonus = indexTable[57 + (entry + 0)];
		titleIndex = indexTable[57 + (entry + 1)];
		childCount = 0;
		firstVisibleIdx = 0;
		if (bonus == 0) {
			int firstChild = -1;
			short child;
			for (int i = 3; i - 3 < indexTable[57 + (entry + 2)]; i++)
				if ((child = indexTable[57 + (entry + i)]) != -1 && indexTable[57 + 86 + (child * 4 + 2)] != 2) {
					childIndexes[childCount] = child;
					if (firstChild == -1)
						firstChild = childCount;
					childCount++;
				}


			// A cursor beyond the shortened list falls back to entry 0 when the list has any
			// entry.
			if (cursor >= childCount && firstChild > -1)
				cursor = firstChild;

		} else if (bonus == 1) {
			String title = "";
			short textEntry =  indexTable[57 + (entry + 2)];
			short textID =  indexTable[57 + (entry + 3)];
			switch (textEntry) {
			case 1:
				title = labelTexts[textID];
				// Node 3 gets labelTexts[48] after a blank line.
				if (nodeIndex == 3)
					title += "\n\n" + labelTexts[48];
				break;
			case 2:
				// Source kind 2 shows score table textID.
				if (textID < 256)
					title = serializeScores(textID);
				break;
			}
			wrapText(1024, title, 218, 235, false);
			damage = 0;
			childCount++;

		} else if (bonus == 2) {
			showNode(nodeIndex);
		}
		updateNode(nodeIndex);
	}

	/**
	 * Saves the current cursor, pushes node and opens it with the cursor on its first entry.
	 */
	private static void pushMenu(int node) {
		if (lastKey >= 0)
			cursorStack[lastKey] = cursor;
		lastKey++;
		screenStack[lastKey] = node;
		cursor = 0;
		drawCurrentNode();
	}

	/**
	 * Returns to the previous node with the cursor it had there.
	 */
	private static void popMenu() {
		lastKey--;
		cursor = cursorStack[lastKey];
		drawCurrentNode();
	}

	/**
	 * Scroll indicators at the bottom centre: a triangle pointing up above y 310 when left is set
	 * and one pointing down below it when right is set, each filled then outlined, with alpha
	 * forced opaque for the direct-graphics calls.
	 */
	private static void drawBottomArrows(boolean left, boolean right) {
		if (hidden)
			return;
		graphics.setColor(0x33332B);
		if (left)
			DirectUtils.getDirectGraphics(graphics).fillTriangle(112, 309, 121, 300, 130, 309
				, graphics.getColor() & 0x00FFFFFF | 0xFF000000);

		if (right)
			DirectUtils.getDirectGraphics(graphics).fillTriangle(112, 311, 121, 320, 130, 311
				, graphics.getColor() & 0x00FFFFFF | 0xFF000000);

		graphics.setColor(0x7BAEFF);
		if (left)
			DirectUtils.getDirectGraphics(graphics).drawTriangle(112, 309, 121, 300, 130, 309
				, graphics.getColor() & 0x00FFFFFF | 0xFF000000);

		if (right)
			DirectUtils.getDirectGraphics(graphics).drawTriangle(112, 311, 121, 320, 130, 311
				, graphics.getColor() & 0x00FFFFFF | 0xFF000000);
	}

	/**
	 * Triangles left and right of a centred row width pixels wide, as tall as the row; their depth
	 * is made odd, so half-height 10 gives 11. Arrows pushed in from the screen edge are kept
	 * inside it.
	 */
	private static void drawSideArrows(boolean left, boolean right, int width, int y) {
		if (hidden)
			return;
		int
			startY = y + ((getFontHeight(1024) + lineGap) >> 1),
			iterations = (getFontHeight(1024) + lineGap) >> 1,
			startX = 0x00000078 - (width >> 1), endX = 0x00000078 + (width >> 1);

		int limit = ((iterations & 1) != 0 ? iterations : iterations + 1);
		boolean stop = false;
		if (startX - limit < 0) {
			startX = limit;
			stop = true;
		}
		if (endX + limit >= 240) {
			endX = 240 - limit;
			stop = true;
		}

		// arrows clamped to the screen edge are only drawn during the blink phase
		if (stop && !blinkPhase)
			return;
		graphics.setColor(0x33332B);
		if (left)
			DirectUtils.getDirectGraphics(graphics).fillTriangle(startX - 1, startY - iterations, startX - limit, startY, startX - 1, startY + iterations
				, graphics.getColor() & 0x00FFFFFF | 0xFF000000);

		if (right)
			DirectUtils.getDirectGraphics(graphics).fillTriangle(endX + 1, startY - iterations, endX + limit, startY, endX + 1, startY + iterations
				, graphics.getColor() & 0x00FFFFFF | 0xFF000000);
	}

	/**
	 * Soft-key captions at the bottom corners, the left one with a TOP|LEFT anchor and the right
	 * one with TOP|RIGHT; -1 leaves a side empty.
	 */
	private static void drawSoftKeys(int index0, int index1) {
		if (hidden)
			return;


		drawColor = 0x7BAEFF;

		graphics.setColor(0x33332B);


		if (index0 != -1)
			drawText(1024, labelTexts[index0], 3, 301, 20);

		if (index1 != -1)
			drawText(1024, labelTexts[index1], 237, 301, 24);

	}

	/**
	 * Draws the menu screen: the confirmation dialog as a paged text, the intro in the title, or
	 * the current node as list rows, a text page or a custom panel. The right soft key shows label
	 * 7 below the top level and label 10 at the top during a game.
	 */
	private static void drawMenu() {
		setClip(0, 0, 240, 320);
		if (inDialog) {
			clearBackground();
			drawColor = 0x7BAEFF;
			graphics.setColor(0x33332B);
			drawTextPage(1024, 11, 62, dialogLine * linesPerPage);
			boolean up = false, down = false;
			if (dialogLine > 0) up = true;
			if (dialogLine < cursorX - 1) down = true;
			drawBottomArrows(up, down);
			drawSoftKeys(3, 4);
			return;
		} else if (inTitle) {
			drawIntro();
			drawSoftKeys(45, -1);
			return;
		} else {
			idleFlag = true;
			clearBackground();
			int y = 62, i2 = -1, i3 = -1;
			boolean up = false, down = false;
			if (lastKey > 0) i3 = 7;
			else if (inGame) i3 = 10;
			switch (bonus) {
			case 0:
				// Only visibleRows rows are drawn, starting at the scroll offset firstVisibleIdx.
				for (int i = firstVisibleIdx; i < childCount && i - firstVisibleIdx < visibleRows; i++) {
					int offset = childIndexes[i] << 2;
					short type = indexTable[57 + 86 + offset],
						type2 = indexTable[57 + 86 + (offset + 1)],
						directionOrState = indexTable[57 + 86 + (offset + 2)];
					short caption = indexTable[57 + 86 + (offset + 3)];
					String string = labelTexts[caption];
					int color = 0x33332B;


					// Toggle rows show their state: label 11 when the option byte is 1, else label
					// 12.
					if (type == 4)
						string = new StringBuffer().append(string).append(" : ").toString()
							+ ( (settings[type2] == 1) ? labelTexts[11] : labelTexts[12]);


					int x = 120, selectionX;
					// Slider rows add ' : ' and centre caption and 60-pixel bar as one unit,
					// moving the caption's centre left of the bar by half its width. Parameter 0
					// shows the volume in settings[3].
					if (type == 5) {
						selectionX = getStringWidth(1024, string += " : ");
						int barX = 120 - ((selectionX + getValueWidth()) >> 1) + selectionX;
						x = barX - (selectionX >> 1);
						if (type2 == 0)
							drawVolumeBar(barX, y, getValueWidth(), getFontHeight(1024) + lineGap, settings[3]);
						else
							drawVolumeBar(barX, y, getValueWidth(), getFontHeight(1024) + lineGap, settings[type2]);
					}


					// State 1 rows are greyed and never highlighted; the highlighted row sets the
					// left soft key: label 8 for toggles, 11 or 12 for sliders by whether their
					// value is non-zero, and 6 otherwise.
					if (directionOrState == 1)
						color = 0xBBBBBB;
					else if (i == cursor) {
						color = 0xFFFFFF;
						if (type == 4)
							i2 = 8;
						else if (type == 5) {
							if (type2 == 0)
								i2 = (settings[3] != 0 ? 1 : 0) + 11;
							else
								i2 = (settings[type2] != 0 ? 1 : 0) + 11;
						} else
							i2 = 6;
					}


					drawColor = 0x7BAEFF;
					graphics.setColor(color);
					drawText(1024, string, x, y, 17);


					if ((type == 5 || type == 6) && i == cursor)
						drawSideArrows(true, true,  getStringWidth(1024,
							labelTexts[indexTable[57 + 86 + (((offset >> 2) << 2) + 3)]]
							+ ( (type == 5) ? " : " : "")) + ( (type == 5) ? getValueWidth() : 1) + 2 + 3, y);


					y += getFontHeight(1024) + lineGap;
				}
				if (firstVisibleIdx > 0) up = true;
				if (firstVisibleIdx < childCount - visibleRows) down = true;
				drawBottomArrows(up, down);
				drawSoftKeys(i2, i3);
				return;
			case 1:
				graphics.setColor(0x33332B);
				drawTextPage(1024, 11, 62, (damage));
				if ((damage) > 0) up = true;
				if ((damage) < cursorY) down = true;
				drawBottomArrows(up, down);
				drawSoftKeys(-1, i3);
				return;
			case 2:
				drawPanel(screenStack[lastKey]);
				break;
			}
		}
	}

	/**
	 * Only selection 0, the volume, is handled. settings[0] follows whether the volume is
	 * non-zero, and a step past either end wraps: 64 plus a step gives 0, 0 minus a step gives 64.
	 */
	private static void changeVolume(int selection, int direction) {


		switch (selection) {
		case 0: {
			byte lastAudibleOption = settings[3];

			// 100 toggles between mute and full volume, other values step by 8
			if (direction == 100) {
				if (settings[3] > 0)
					settings[3] = 0;
				else
					settings[3] = 64;

			} else {
				if (direction > 0) {
					if ((settings[3] += 64 >> 3) > 64)
						settings[3] = 0;

				} else if ((settings[3] -= 64 >> 3) < 0)
					settings[3] = 64;


			}

			if (settings[3] == 0)
				settings[0] = 0;
			else
				settings[0] = 1;

			if (settings[3] == 0 && lastAudibleOption != 0 || settings[3] != 0 && lastAudibleOption == 0) {
				updateSetting(3);
			}

			setVolume(settings[3]);
		}
		break;

		}
	}

	/**
	 * Slider bar width in pixels.
	 */
	private static int getValueWidth() {
		return 60;
	}

	/**
	 * Eight segments across w, lit while volume * 8 >> 6 exceeds their index, so volume 48 lights
	 * six. Widths use 8.8 fixed point: w 60 gives 1920, so segments step 7 pixels and are 6 wide.
	 */
	private static void drawVolumeBar(int x, int y, int w, int h, int volume) {
		int steps = 8, fixed = (w << 8) / steps, color[] = new int[]{0xFFFFFFFF, 0xFF444444};
		for (int i = 0; i < steps; i++) {
			if (((volume * steps) >> 6) > i)
				graphics.setColor(color[0]);
			else
				graphics.setColor(color[1]);
			graphics.fillRect(x + ((i) * (fixed >> 8)), y + 1, (fixed >> 8) - 1, h - 2);
		}
	}

	/**
	 *
	 * @param gameID the score table to update
	 * @param user the name shown for the entry
	 * @param score the score reached
	 * @param level the level reached
	 * @param playerID 0 for the local player
	 * @return the score ID in the list, or -1 in case it wasn't 'registered'
	 */
	private static int addScoreEntry(int gameID, String user, int score, int level, int playerID, String scoreExtra) {
		if (GameScreen.gold != gameID || levelData == null)
			loadScores(gameID);

		int index = -1;
		// Finds the first row the new score beats, shifts the rows below down in all five int
		// columns and both label columns, and writes the entry there; the tenth row falls off.
		for (int i = 0; i < 10; i++) {
			if (score > levelData[i]) {
				if (playerID == 0) { // local player, shift entire array
					for (int t = 9 - 1; t >= i; t--) {
						for (int t2 = 0; t2 < 5; t2++) {
							levelData[(t + 1) + t2 * 10] = levelData[t + t2 * 10];
						}
						for (int t2 = 0; t2 < 2; t2++) {
							labels[(t + 1) + t2 * 10] = labels[t + t2 * 10];
						}
					}
				} else {  // remote, shift scores until the registered entry from the player is found, or the score is replaced. If the player already has a better entry, return with -1
					int playerEntryIndex = -1;
					for (int t = 0; t < 10; t++)
						if (levelData[t + 10 * 4] == playerID)
							playerEntryIndex = t;

					if (playerEntryIndex == -1) {
						for (int t = 9 - 1; t >= i; t--) {
							for (int t2 = 0; t2 < 5; t2++) {
								levelData[(t + 1) + t2 * 10] = levelData[t + t2 * 10];
							}
							for (int t2 = 0; t2 < 2; t2++) {
								labels[(t + 1) + t2 * 10] = labels[t + t2 * 10];
							}
						}
					} else {
						if (playerEntryIndex >= i) {
							for (int t = playerEntryIndex - 1; t >= i; t--) {
								for (int t2 = 0; t2 < 5; t2++) {
									levelData[(t + 1) + t2 * 10] = levelData[t + t2 * 10];
								}
								for (int t2 = 0; t2 < 2; t2++) {
									labels[(t + 1) + t2 * 10] = labels[t + t2 * 10];
								}
							}
						} else {
							break;
						}
					}
				}
				// The place column is only a placeholder here; the renumbering below sets it.
				levelData[i] = score;
				levelData[i + 10] = i;
				levelData[i + 20] = level;
				levelData[i + 10 * 3] = (int) (System.currentTimeMillis() / 1000L);
				levelData[i + 4 * 10] = playerID;
				labels[i] = user;
				labels[i + 10] = (scoreExtra == null) ? "" : scoreExtra;
				index = i;
				break;
			}
		}
		if (index < 0)
			return -1;
		// Places are renumbered: equal scores share a place unless the entry is local (player id
		// 0), so two local 500s read 1 and 2 while a remote 500 after a 500 repeats the place.
		int lastScore = -1;
		int lastPosition = 1;
		for (int t = 0; t < 10; t++) {
			if (levelData[t] != lastScore || levelData[t + 4 * 10] == 0) {
				levelData[t + 10] = t + 1;
				lastPosition = t + 1;
				lastScore = levelData[t];
			} else {
				levelData[t + 10] = lastPosition;

			}
		}

		saveScores();
		return index;
	}

	/**
	 * Loads table gameID from record '420' plus the id, for example '4201'; a missing record fills
	 * and saves the defaults. levelData and labels are allocated on first use and gold remembers
	 * which table they hold.
	 */
	private static boolean loadScores(int gameID) {
		if (levelData == null) {
			levelData = new int[5 * 10];
			labels = new String[2 * 10];
		}
		GameScreen.gold = gameID;
		boolean loaded = false;
		byte[] data = null;
		if ((data = readRecord(new StringBuffer().append("420").append(
			gold).toString())) != null) {
			loaded = true;
			try {
				loadBytesStream = new ByteArrayInputStream(data);
				dataReader = new DataInputStream(loadBytesStream);
				for (int i = 0; i < levelData.length; i++) {

					GameScreen.levelData[i] = dataReader
						.readInt();
				}
				for (int i = 0; i < labels.length; i++) {
					labels[i] = dataReader.readUTF();
				}

				loadBytesStream = null;
				dataReader = null;
			} catch (Exception e) {
			}
		} else {
			initScores(gameID);
		}
		return loaded;
	}

	/**
	 * Writes the 50 ints, then the 20 labels as UTF strings, in the order loadScores reads them.
	 */
	private static boolean saveScores() {
		if (gold < 0)
			return false;
		boolean saved = false;
		try {
			saveBuffer = new ByteArrayOutputStream();
			saveDataStream = new DataOutputStream(saveBuffer);
			for (int i = 0; i < GameScreen.levelData.length; i++) {
				saveDataStream.writeInt(levelData[i]);
			}
			for (int i = 0; i < labels.length; i++) {
				saveDataStream.writeUTF(labels[i]);
			}
			byte[] rms = saveBuffer.toByteArray();
			saveBuffer = null;
			saveDataStream = null;
			saved = writeRecord(new StringBuffer().append("420").append(
				gold).toString(), rms);
		} catch (Exception e) {
		}
		return saved;
	}

	/**
	 * Overwrites both tables with defaults, then puts gold back.
	 */
	private static void resetAllScores() {
		int prevGame = gold;
		for (int i = 0; i < 2; i++) {
			initScores(i);
		}
		GameScreen.gold = prevGame;
	}

	/**
	 * Ten default rows: places 1 to 10, score and level 0, name 'GH', local player, timestamp now;
	 * the table is saved at once.
	 */
	private static void initScores(int gameID) {
		if (levelData == null) {
			levelData = new int[5 * 10];
			labels = new String[2 * 10];
		}
		gold = gameID;
		for (int i = 0; i < 10; i++) {
			levelData[i + 10] = i + 1;
			levelData[i] = getDefaultScore();
			levelData[i + 10 * 2] = getDefaultLevel();
			labels[i] = getDefaultName();
			levelData[i + 4 * 10] = 0;
			levelData[i + 10 * 3] = (int) (System.currentTimeMillis() / 1000L);

			labels[i + 10] = "";
		}
		saveScores();
	}

	/**
	 *
	 * @return A string in the form: char 20 <place> ' ' <label> char 21 <score>........
	 */
	private static String serializeScores(int gameID) {
		if (gold != gameID)
			loadScores(gameID);

		StringBuffer b = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			b.append('\u0014');
			b.append(levelData[i + 10]);
			b.append(' ');
			b.append(labels[i]);
			b.append('\u0015');
			b.append(levelData[i]);
		}

		return b.toString();
	}

	/**
	 * Splits the text into lines no wider than maxLineWidth and pages of maxHeight.
	 * Control chars 20, 21 and 22 switch the alignment of the following lines.
	 */
	private static void wrapText(int font, String lines, int maxLineWidth, int maxHeight,
		boolean copySource) {



		// With copySource the arguments are kept so run can wrap the same text again after play
		// resumes.
		if (copySource) {
			dialogX = font;
			hint = lines;
			comboCount = maxLineWidth;
			dialogWidth = maxHeight;

		}



		// lastBreakSeparatorIndex sits just before the current line's first character, lineBreak
		// is the last space seen, and _textAlignFlag is the anchor for new lines, starting at
		// TOP|HCENTER (17).
		int lastBreakSeparatorIndex = -1, wordWidth = 0, lineBreak = -1, _textAlignFlag = 17;
		for (int i = 0; i < 150; i++) {
			lineText[i] = null;
			messages[i] = null;
		}
		System.gc();
		hitCount = maxLineWidth;
		linesPerPage = maxHeight / getFontHeight(font);
		if (linesPerPage < 1)
			linesPerPage = 1;
		int tokenOffset, lastCheckedIndex;
		lastCheckedIndex = tokenOffset = (0);
		String textBegin = null;

		int textBeginIndex = -1;
		boolean needChange = false;
		int _tempStartTime = (int) System.currentTimeMillis();
		hasPendingInput2 = false;
		for (colCount = 0; tokenOffset < lines.length(); tokenOffset++) {
			// Outside active play a long wrap shows the loading box every 250 ms.
			if (!inGame || !inPlay && inGame) {

				if (((int) (System.currentTimeMillis() - _tempStartTime) > 250)) {
					beginLoadingText();
					_tempStartTime = (int) System.currentTimeMillis();
				}

			}
			needChange = true;
			int cut = 0, blindCheckIndex = tokenOffset, newLineFlag = -1;
			char cur;
			// A newline ends the line; chars 20, 22 and 21 switch to left, centred and right
			// anchors. In left mode the first 21 on a line instead splits it into a label and a
			// right-aligned value, acting as a space.
			if ((cur = lines.charAt(tokenOffset)) == '\n')
				;
			else if (cur == '\u0014')
				newLineFlag = 20;

			else if (cur == '\u0016')
				newLineFlag = 17;

			else if (cur == '\u0015') {
				if (_textAlignFlag == 20 && textBeginIndex < 0) {
					textBegin = lines.substring(lastBreakSeparatorIndex + 1, tokenOffset);
					textBeginIndex = tokenOffset;
					cur = ' ';
					needChange = false;
				} else {
					newLineFlag = 24;
				}
			} else {
				lastCheckedIndex = 1;
				needChange = false;
			}
			// An alignment char at the start of a line changes the anchor and is skipped; anywhere
			// else it first ends the current line.
			if (lastCheckedIndex == 0 && newLineFlag != -1) {
				_textAlignFlag = newLineFlag;
				needChange = false;

				newLineFlag = -1;
				lastBreakSeparatorIndex++;
			} else {
				// Measures from the line start through this character; once that reaches the
				// width, the line breaks at the value split, else at the last space, else two
				// characters back, and cut makes the next line begin at the first character left
				// out.
				if (!needChange && (wordWidth = getStringWidth(font, lines.substring(1 + (
					lastBreakSeparatorIndex), 1 + (
					tokenOffset)))) >= (
					hitCount)) {
					needChange = true;

					if (textBeginIndex >= 0) {
						blindCheckIndex = textBeginIndex;

						textBeginIndex = -1;
						newLineFlag = 24;


					} else if (lineBreak != -1)
						blindCheckIndex = lineBreak;
					else {
						blindCheckIndex = tokenOffset - 1;
						cut = 1;
					}
				}
			}


			if (cur == ' ')
				lineBreak = tokenOffset;


			// The last character always closes the final line.
			if (!needChange && tokenOffset == lines.length() - 1) {
				needChange = true;

				blindCheckIndex = lines.length();
			}


			if (needChange) {
				if (textBeginIndex >= 0) {
					lineText[colCount] = textBegin;
					messages[colCount] = lines.substring(1 + textBeginIndex, blindCheckIndex);
					lineFlags[colCount] = -65535;
					textBeginIndex = -1;
				} else {
					lineText[colCount] = lines.substring(1 + (
						lastBreakSeparatorIndex), blindCheckIndex);
					lineFlags[colCount] = _textAlignFlag;
				}
				// Scanning resumes at the break; the loop's increment steps over the separator.
				lastBreakSeparatorIndex = (blindCheckIndex);
				tokenOffset = (blindCheckIndex);
				if (cut != 0)
					lastBreakSeparatorIndex--;
				colCount++;
				lineBreak = -1;
				lastCheckedIndex = 0;
				if (newLineFlag != -1)
					_textAlignFlag = newLineFlag;

				// cameraY keeps the widest line for layoutText; wrapText itself never lowers it.
				if ((
					wordWidth = getStringWidth(font, lineText[colCount - 1])) > (
					cameraY))
					cameraY = wordWidth;

			}
		}

		// cursorX becomes the page count, the ceiling of colCount / linesPerPage: 12 lines at 5
		// per page give 3.
		cursorX = 0;
		while (cursorX * linesPerPage < colCount)
			cursorX++;
		cursorY = colCount - linesPerPage;
		hasPendingInput2 = true;
		hidden = false;
		System.gc();
	}

	/**
	 * Draws up to linesPerPage wrapped lines from offset, each at its stored anchor within the
	 * wrap width; value lines add the value right-aligned one width further on.
	 */
	private static void drawTextPage(int font, int x, int y, int offset) {
		if (!hasPendingInput2)
			return;
		for (int i = offset; i < offset + linesPerPage && i < colCount; i++) {
			if (i < 0 || i >= 150)
				continue;
			int textAlignFlag = lineFlags[i], newX = x;
			// -65535 marks a line holding a label and a right-aligned value
			boolean hasValue = false;
			if (textAlignFlag == -65535) {
				textAlignFlag = 20;
				hasValue = true;
			}
			if ((textAlignFlag & 1) != 0)
				newX = x + (hitCount >> 1);
			if ((textAlignFlag & 8) != 0)
				newX = x + hitCount;
			drawText(font, lineText[i], newX, y, textAlignFlag);
			if (hasValue)
				drawText(font, messages[i], newX + hitCount, y, 24);
			y += getFontHeight(font);
		}
	}

	/**
	 * Wraps text into a box at (x, y), width by height with padding, then fits the box to the
	 * text. Short text is centred vertically. The alignment bits shrink the box toward the text: 4
	 * and 8 vertically when it fits one page, 1 and 2 horizontally; both bits of a pair keep it
	 * centred. cursorY2 keeps the font and entityIndex the first line.
	 */
	private static void layoutText(int font, String text, int x, int y, int width, int height, int paddingX, int paddingY, int textAlignFlag, boolean force) {
		cameraY = 0;
		wrapText(font, text, (width - (paddingX << 1)), height - (paddingY << 1), force);
		unusedIndex = (x + paddingX);
		moveCount = (y + paddingY);
		hintCount = width - (paddingX << 1);
		cellSize = height - (paddingY << 1);
		boardHeight = unusedIndex;
		boardWidth = moveCount;
		int textHeight = 0;
		if ((textHeight = colCount * getFontHeight(font)) < cellSize)
			boardWidth += (cellSize >> 1) - (textHeight >> 1);
		if (textAlignFlag != 0) {
			int diff = 0;
			if (cursorX == 1) {
				diff = (height - (paddingY << 1)) - textHeight;



				if (
					(
					textAlignFlag & 4)
					!= 0
					&& (textAlignFlag & 8)
					!= 0) {
					moveCount += diff >> 1;
					cellSize -= diff;
				} else if (
					(
					textAlignFlag & 4)
					!= 0) {
					boardWidth = moveCount + cellSize - textHeight;
					moveCount = boardWidth;
					cellSize = textHeight;
				} else if (
					(
					textAlignFlag & 8)
					!= 0) {
					boardWidth = moveCount;
					cellSize = textHeight;
				}


			}

			diff = (width - (paddingX << 1)) - cameraY;



			if (
				(
				textAlignFlag & 1)
				!= 0
				&& (textAlignFlag & 2)
				!= 0) {
				unusedIndex += diff >> 1;
				hintCount -= diff;
			} else if (
				(
				textAlignFlag & 1)
				!= 0) {
				unusedIndex += diff >> 1;
				hintCount -= diff >> 1;
			} else if (
				(
				textAlignFlag & 2)
				!= 0) {
				hintCount -= diff >> 1;
			}


		}
		unusedIndex -= paddingX;
		moveCount -= paddingY;
		hintCount += (paddingX << 1);
		cellSize += (paddingY << 1);
		cursorY2 = (font);
		entityIndex = (0);
	}
	/**
	 * The first edit of an entry clears the initial text, so a stored name is replaced rather than
	 * appended to.
	 */
	private static void initStatusText() {
		if (!rightHeld) {
			rightHeld = true;
			message = "";
		}
	}


    // Runs a modal text-entry loop until the entry is confirmed or the game thread stops.
    private static String editText(String title, String initialValue, int maxLength, int itemCount) {
        messageTimer = maxLength;
        // Multi-tap tables from resource b0: 51 characters, then 11 offsets, where digit d's
        // characters run from offset d up to offset d + 1.
        paletteBytes = readByteBlock(0, 0, 51, null);
        levelBytes = readByteBlock(0, 51, 11, null);
        jumpVelocity = itemCount;
        if (initialValue == null) {
            message = "";
        } else {
            message = initialValue;
        }
        ceilingY = 0;
        inSubmenu = true;
        textEntryDone = false;
        gravity = -1;
        animFrame = frameTime;
        // Play is switched off during entry so dispatched keys reach handleTextKey, and restored
        // on return.
        boolean previousState = inPlay;
        inPlay = false;
        clearKeys();
        hasUpdated = true;
        needsRedraw = true;
        rightHeld = false;
        while ((!textEntryDone) && (gameThread != null)) {
            while (hidden2) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            // The difference is non-negative whenever layoutY has reached the last time, so
            // the lights are refreshed on nearly every pass.
            if ((layoutY - lastLightsTime) >= 0L) {
                updateLights();
                lastLightsTime = layoutY;
            }
            updateTiming();
            dispatchKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            do {
                // Waits until paintDone is set and gameOver stays clear after being reset,
                // yielding so the paint and input threads can run.
                gameOver = false;
                try {
                    Thread.yield();
                } catch (Exception e2) {
                }
            } while ((!paintDone) || gameOver);
            hasUpdated = false;
        }
        paletteBytes = null;
        levelBytes = null;
        inSubmenu = false;
        inPlay = previousState;
        return message;
    }

    /**
     * Stored value 46 (key code -4) ends the current character, so the next press of the same key
     * adds a new one. Digits add or cycle characters, the keys at indexTable[4] to [6] finish
     * entry, and the pair at indexTable[15] deletes the last character.
     */
    private static void handleTextKey(int key) {
        if (containsKey(key, 46)) {
            gravity = -1;
            return;
        }
        int digit = digitIndex(key);
        if (digit != -1) {
            initStatusText();
            // Pressing the same key again quickly cycles through its characters
            if ((gravity == digit) && ((frameTime - animFrame) < 1000)) {
                // Cycling wraps within the digit's group: a group of four characters goes 0, 1, 2,
                // 3, 0.
                if (++ceilingY == (levelBytes[digit + 1] - levelBytes[digit]))
                    ceilingY = 0;
                if (message.length() > 0)
                    message = message.substring(0, message.length() - 1);
                message = message + (char) paletteBytes[levelBytes[digit] + ceilingY];
            } else if ((gravity != digit) || ((frameTime - animFrame) >= 1000)) {
                ceilingY = 0;
                // At full length a new character replaces the last one.
                if (message.length() == jumpVelocity) {
                    message = message.substring(0, message.length() - 1);
                }
                message = message + (char) paletteBytes[levelBytes[digit] + ceilingY];
            }
            animFrame = frameTime;
            gravity = digit;
            return;
        }
        if (containsKey(key, 196612)) {
            textEntryDone = true;
            return;
        }
        if (containsKey(key, 131087)) {
            initStatusText();
            if (message.length() > 0) {
                message = message.substring(0, message.length() - 1);
                ceilingY = 0;
                blinkPhase = true;
            }
            animFrame = frameTime;
            gravity = -1;
        }
    }

    // Mixes two RGB colours; alpha runs from 0 (first colour) to 256 (second colour).
    private static int blendColor(int first, int second, int alpha) {
        // Red and blue are weighted together under mask 0xFF00FF and green under 0xFF00; the
        // weights sum to 256, so each product is the blend shifted up 8 bits, masked and shifted
        // back. Alpha 128 gives each channel's midpoint.
        return ((((((first & 16711935) * (256 - alpha)) + ((second & 16711935) * alpha)) & -16711936) | ((((first & 65280) * (256 - alpha)) + ((second & 65280) * alpha)) & 16711680))) >> 8;
    }

    /**
     * Fills steps horizontal bands, stepping colour and position in 8.8 fixed point; each band is
     * one pixel taller than the step so rounding leaves no gaps. Height 100 in 10 steps draws
     * 11-pixel bands every 10 pixels. Rectangles wholly off screen or with negative size draw
     * nothing.
     */
    private static void fillGradientRect(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
        if ((x < 240) && (x + width >= 0) && (y < 320) && (y + height >= 0) && (width >= 0) && (height >= 0)) {
            int step = (height << 8) / steps;
            int bandHeight = (step >> 8) + 1;
            int red = (topColor >> 16) & 255;
            int green = (topColor >> 8) & 255;
            int blue = topColor & 255;
            int redStep = ((((bottomColor >> 16) & 255) - red) << 8) / steps;
            int greenStep = ((((bottomColor >> 8) & 255) - green) << 8) / steps;
            int blueStep = (((bottomColor & 255) - blue) << 8) / steps;
            int redAcc = red << 8;
            int greenAcc = green << 8;
            int blueAcc = blue << 8;
            for (int pos = y << 8; pos < (y + height) << 8; pos += step) {
                if ((pos >> 8) >= 320) {
                    return;
                }
                graphics.setColor(((redAcc << 8) & 16711680) | (greenAcc & 65280) | ((blueAcc >> 8) & 255));
                graphics.fillRect(x, pos >> 8, width, bandHeight);
                redAcc += redStep;
                greenAcc += greenStep;
                blueAcc += blueStep;
            }
        }
    }

    /**
     * Shows the loading screen at most once per 200 ms of frameTime; if the clock went back, the
     * stamp is moved back so the next call repaints.
     */
    private static void repaintWhileLoading() {
        if (lastIdleTime > frameTime) {
            lastIdleTime = frameTime - 1000;
        }
        if (frameTime - lastIdleTime > 200) {
            waitForRepaint();
            lastIdleTime = frameTime;
        }
    }

    /**
     * Before the background is ready it shows the loading text with one to three dots. Once images
     * are loaded and loadingTicks is not -1 it draws the backdrop, logo and a bar of 24-pixel
     * pieces.
     */
    private static void drawLoadingScreen() {
        if (!resourcesLoaded || !backgroundReady) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            String text = labelTexts[20];
            dotCount++;
            if (dotCount > 3 || dotCount < 1) {
                dotCount = 1;
            }
            int textWidth = getStringWidth(0, text);
            for (int dot = 0; dot < dotCount; dot++) {
                text = new StringBuffer().append(text).append('.').toString();
            }
            drawText(0, text, 120 - (textWidth >> 1), 160, 36);
            if (!resourcesLoaded) {
                return;
            }
        }
        if (backgroundReady && loadingTicks >= 0) {
            drawBackdrop(false, false, false);
            drawSprite(4, 120, 31, 3, 0);
            drawSprite(3, 120, 317, 33, 0);
            graphics.setColor(16777215);
            drawColor = 8105727;
            drawText(512, labelTexts[34], 120, 162, 33);
            // The bar grows from 1 to 10 pieces and restarts every 11 frames; each restart
            // advances the piece's sprite through 6 to 11.
            int barLength = loadingTicks % 11;
            int spriteFrame = loadingFrame;
            if (barLength == 0) {
                loadingFrame = (loadingFrame + 1) % 6;
            } else {
                int barX = 0;
                if (barLength != 1) {
                    drawSprite(6 + spriteFrame, 0, 162, 20, 0);
                    barX += 24;
                    for (int piece = 1; piece < barLength - 1; piece++) {
                        drawSprite(6 + spriteFrame, barX, 162, 20, 0);
                        barX += 24;
                    }
                    drawSprite(6 + spriteFrame, barX, 162, 20, 0);
                } else {
                    drawSprite(6 + spriteFrame, 0, 162, 20, 0);
                }
            }
            loadingTicks++;
        }
    }

    /**
     * Resets the intro and allocates the twinkle and particle pools; an end time of -1 marks a
     * free slot.
     */
    private static void resetIntro() {
        introStart = 0;
        reloadTimer = 0;
        isPaused = false;
        lineGap = 0;
        sweepVisible = false;
        sweepX = 0;
        sweepY = 0;
        sweepStartY = 0;
        sweepEndY = 0;
        score = 0;
        twinkleX = new int[3];
        twinkleY = new int[3];
        twinkleFrame = new int[3];
        twinkleStep = new int[3];
        twinkleTime = new int[3];
        twinkleClock = frameTime;
        for (int slot = 0; slot < 3; slot++) {
            twinkleTime[slot] = -1;
        }
        nextSpawnTime = twinkleClock + 1500;
        particleIndex = 0;
        nextParticleTime = frameTime;
        particleStartX = new int[30];
        particleStartY = new int[30];
        particleEndX = new int[30];
        particleEndY = new int[30];
        particleEndTime = new int[30];
        particleSprite = new int[30];
        for (int slot = 0; slot < 30; slot++) {
            particleEndTime[slot] = -1;
        }
    }

    /**
     * Writes into the next of 30 slots in turn, overwriting the oldest; each particle lives 750
     * ms.
     */
    private static void addParticle(int startX, int startY, int endX, int endY, int sprite) {
        particleIndex++;
        if (particleIndex >= 30) {
            particleIndex = 0;
        }
        particleStartX[particleIndex] = startX;
        particleStartY[particleIndex] = startY;
        particleEndX[particleIndex] = endX;
        particleEndY[particleIndex] = endY;
        particleEndTime[particleIndex] = frameTime + 750;
        particleSprite[particleIndex] = sprite;
    }

    /**
     * Moves each live particle in a straight line from start to end: 375 ms into its life it is
     * halfway.
     */
    private static void drawParticles() {
        for (int slot = 0; slot < 30; slot++) {
            if (particleEndTime[slot] != -1 && frameTime < particleEndTime[slot]) {
                int elapsed = 750 - (particleEndTime[slot] - frameTime);
                int x = particleStartX[slot] + (particleEndX[slot] - particleStartX[slot]) * elapsed / 750;
                int y = particleStartY[slot] + (particleEndY[slot] - particleStartY[slot]) * elapsed / 750;
                drawSprite(particleSprite[slot], x, y, 3, 0);
            }
        }
    }

    /**
     * Once the menu images are in, shows or hides the continue entry and spreads spare height over
     * the gaps of seven menu rows, capped at 2 pixels. A 30-pixel font leaves 235 - 210 = 25, and
     * 25 / 6 = 4 is capped to 2.
     */
    private static void finishLoading() {
        updateContinueItem();
        backgroundReady = true;
        lineGap = 235 - getFontHeight(1024) * 7;
        lineGap /= 6;
        if (lineGap > 2) {
            lineGap = 2;
        }
        if (lineGap < 0) {
            lineGap = 0;
        }
        newHighScore = false;
    }

    /**
     * Sets the state field of menu item 0 (indexTable[145]): 0 shows it when a save exists, 2
     * hides it.
     */
    private static void updateContinueItem() {
        if (settings[11] == 1) {
            indexTable[145] = 0;
            return;
        }
        indexTable[145] = 2;
    }

    /**
     * Begins a run at level with score; the old save is dropped and the menu loop ends so play
     * starts.
     */
    private static void startLevel(int level, int score) {
        resetSave();
        currentLevel = level;
        gameScore = score;
        selectedRow = 0;
        exitRequested = true;
    }

    /**
     * Game choices: 1 and 22 start normal play and 23 extended play, through the level picker
     * (node 9) once more than level 1 is unlocked; 0 continues the save, 13 ends the running game,
     * 18 restarts the level, and 12 resumes after stopping the menu sounds.
     */
    private static void handleMenuSelection(int index) {
        if (index == 1 || index == 22 || index == 23) {
            boolean bonus = false;
            if (index == 23) {
                bonus = true;
            }
            extendedMode = bonus;
            if (extendedMode && unlockedExtended > 1 || !extendedMode && unlockedNormal > 1) {
                pushMenu(9);
            } else {
                startLevel(1, 0);
            }
        }
        if (index == 0) {
            loadGame();
            exitRequested = true;
        }
        if (index == 13) {
            exitRequested = true;
            requestExit();
        }
        if (index == 18) {
            resetLevel();
            exitRequested = true;
        }
        if (index == 12) {
            stopSound(0);
            stopSound(1);
            resumeFromPause();
            exitRequested = true;
        }
    }

    // Resuming from the pause menu: the menu music was stopped above, so it no longer counts as
    // playing.
    private static void resumeFromPause() {
        isPaused = false;
    }

    /**
     * Stamps the intro start and makes the sweep run from y 256 up to 32.
     */
    private static void startIntro() {
        introStart = frameTime;
        sweepStartY = 256;
        sweepEndY = 32;
    }

    /**
     * Draws the intro: each layer (sprite 13 from 200 ms, sprites 3 and 15 from 2 s, sprite 14
     * from 4 s) is drawn over the backdrop only in the region left of and below the sweeping
     * sprite, so it shows up behind the sweep.
     */
    private static void drawIntro() {
        setClip(0, 0, 240, 320);
        drawBackdrop(false, false, false);
        // The clip trails the sweep sprite by 23 pixels; between sweeps sweepX is 240 and sweepY
        // 0, so the newest layer covers the whole screen.
        int clipWidth = sweepX < 240 ? sweepX - 23 : sweepX;
        int clipTop = sweepY > 0 ? sweepY + 23 : sweepY;
        setClip(0, clipTop, clipWidth, 320 - clipTop);
        if (frameTime > introStart + 200) {
            drawBackdrop(false, false, false);
            drawSprite(13, 120, 160, 3, 0);
        }
        if (frameTime > introStart + 2000) {
            drawBackdrop(false, false, false);
            drawSprite(3, 120, 299, 33, 0);
            drawSprite(15, 120, 124, 3, 0);
        }
        if (frameTime > introStart + 4000) {
            drawBackdrop(false, false, false);
            drawSprite(14, 120, 160, 3, 0);
        }
        setClip(0, 0, 240, 320);
        if (sweepVisible && frameTime < introStart + 6000) {
            drawSprite(16, sweepX, sweepY, 3, 0);
        }
        drawParticles();
    }

    /**
     * Each 2-second cycle (the first delayed 200 ms) spends 1000 ms sweeping: x moves linearly
     * from 0 to 240 while y eases from sweepStartY to sweepEndY. With the intro values, phase 500
     * gives x 120 and y 256 - 224 + 56 = 88. After 6 s a key is fed in.
     */
    private static void updateIntro() {
        int phase = (frameTime - introStart) % 2000;
        if (frameTime - introStart < 2000) {
            phase -= 200;
        }
        if (phase >= 0 && phase < 1000) {
            int range = sweepEndY - sweepStartY;
            sweepX = phase * 240 / 1000;
            int remaining = 1000 - phase;
            sweepY = sweepStartY + range - remaining * remaining * range / 1000 / 1000;
            sweepVisible = true;
            // Every 20 ms a particle leaves the sweep toward a random point behind or below it,
            // using one of sprites 17 to 19.
            if (frameTime > nextParticleTime) {
                int targetX = sweepX - 160 - nextRandom() % 80;
                int targetY = sweepY + nextRandom() % 80 - 40;
                if (nextRandom() % 100 > 50) {
                    targetX = sweepX + nextRandom() % 80 - 40;
                    targetY = sweepY + 160 + nextRandom() % 80;
                }
                int sprite = nextRandom() % 3 + 17;
                addParticle(sweepX - 23, sweepY + 23, targetX, targetY, sprite);
                nextParticleTime = frameTime + 20;
            }
        } else {
            sweepX = 240;
            sweepY = 0;
            sweepVisible = false;
        }
        if (frameTime > introStart + 6000) {
            instance.keyPressed(indexTable[4] - 50);
        }
    }

    // Tiles the background sprite from the bottom row upwards, then adds the optional layers.
    private static void drawBackdrop(boolean withTwinkles, boolean withFrame, boolean withLogo) {
        int startY;
        // The empty loop finds the first row at or below the screen bottom on a 53-pixel grid from
        // 179, which is 338; rows are drawn upward from there with bottom-left anchors.
        for (startY = 179; startY < 320; startY += 53) {}
        for (int rowY = startY; rowY >= 0; rowY -= 53) {
            // Each row starts at its own offset: row 338 starts at -(338 * 155 % 43) = -16, with
            // tiles 69 pixels apart.
            for (int tileX = -(rowY * 155 % 43); tileX < 240; tileX += 69) {
                drawSprite(2, tileX, rowY, 36, 0);
            }
        }
        if (withTwinkles) {
            drawTwinkles();
        }
        if (withFrame && withTwinkles) {
            graphics.setColor(5541794);
            graphics.fillRect(0, 0, -18, 320);
            graphics.fillRect(259, 0, 240, 320);
            graphics.fillRect(0, 320, 240, 320);
            drawSprite(20, -18, 320, 36, 0);
            drawSprite(21, 259, 320, 40, 0);
        }
        if (withFrame && !withTwinkles) {
            graphics.setColor(5541794);
            graphics.fillRect(0, 0, -18, 320);
            graphics.fillRect(259, 0, 240, 320);
            graphics.fillRect(0, 320, 240, 320);
            drawSprite(0, -18, 320, 36, 0);
            drawSprite(1, 259, 320, 40, 0);
        }
        if (withLogo) {
            drawSprite(4, 120, 31, 3, 0);
        }
    }

    /**
     * Every 1500 ms a twinkle starts in a free slot of three at a random place in the top 106
     * pixels. Every 400 ms it steps through frames 22, 23, 24 and back down, and frees its slot on
     * reaching 22 again.
     */
    private static void drawTwinkles() {
        twinkleClock = frameTime;
        if (twinkleClock > nextSpawnTime) {
            nextSpawnTime = twinkleClock + 1500;
            int freeSlot = -1;
            for (int slot = 0; slot < 3; slot++) {
                if (twinkleTime[slot] == -1) {
                    freeSlot = slot;
                    break;
                }
            }
            if (freeSlot == -1) {
                return;
            }
            twinkleX[freeSlot] = nextRandom() % 240;
            twinkleY[freeSlot] = nextRandom() % 106;
            twinkleFrame[freeSlot] = 22;
            twinkleTime[freeSlot] = twinkleClock + 400;
            twinkleStep[freeSlot] = 1;
        }
        for (int slot = 0; slot < 3; slot++) {
            if (twinkleTime[slot] != -1 && twinkleClock > twinkleTime[slot]) {
                twinkleTime[slot] = twinkleClock + 400;
                if (twinkleFrame[slot] == 22 && twinkleStep[slot] == -1) {
                    twinkleTime[slot] = -1;
                } else if (twinkleFrame[slot] == 24 && twinkleStep[slot] == 1) {
                    twinkleStep[slot] = -1;
                } else {
                    twinkleFrame[slot] += twinkleStep[slot];
                }
            }
            if (twinkleTime[slot] != -1) {
                drawSprite(twinkleFrame[slot], twinkleX[slot], twinkleY[slot], 20, 0);
            }
        }
    }

    /**
     * Menu background for the node on top of the stack: without images, a flat fill; otherwise the
     * tiled backdrop, twinkles unless in a game, the frame for nodes other than 3, 5, 6, 7 and 8,
     * the logo for nodes 0, 3, 6, 7 and 8, and the node's title for the rest. An open dialog gets
     * only the frame.
     */
    private static void clearBackground() {
        int idx = screenStack[lastKey];
        boolean text = false;
        boolean selection = false;
        boolean color = false;
        boolean backdrop = true;
        if (!inPlay && inGame) {
            backdrop = false;
        }
        if (!backgroundReady) {
            graphics.setColor(3186627);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (!inDialog) {
            if (idx != 0 && idx != 3 && idx != 6 && idx != 8 && idx != 7) {
                color = true;
            } else {
                text = true;
            }
            if (backgroundReady && (idx == 7 || idx == 8 || idx == 6 || idx == 5 || idx == 3)) {
                selection = true;
            }
        }
        drawBackdrop(backdrop, !selection, text);
        if (color) {
            String message = labelTexts[titleIndex];
            if (idx == 0) {
                message = labelTexts[55];
            }
            graphics.setColor(2763298);
            drawColor = 8105727;
            drawText(513, message, 120, 20, 17);
        }
    }

    /**
     * After the sound option changes: switching it on starts the looping menu music (id 0) unless
     * it already plays, and item 17's state is 1 (greyed) while sound is off.
     */
    private static void updateSetting(int key) {
        if (key == 0) {
            if (settings[0] == 0) {
                isPaused = false;
            } else if (!isPaused) {
                stopSound(1);
                playSound(0, 0);
                isPaused = true;
            }
            indexTable[213] = (short) (settings[0] == 0 ? 1 : 0);
        }
    }

    /**
     * Custom panels: node 5 is a scrolled text page whose right soft key differs just after a new
     * high score; node 9 is the level picker.
     */
    private static void drawPanel(int mode) {
        if (mode == 5) {
            graphics.setColor(3355435);
            drawTextPage(1024, 11, 52, reloadTimer);
            boolean arrowUp = false;
            if (reloadTimer > 0) {
                arrowUp = true;
            }
            boolean arrowDown = false;
            if (reloadTimer + linesPerPage < colCount) {
                arrowDown = true;
            }
            drawBottomArrows(arrowUp, arrowDown);
            drawSoftKeys(-1, newHighScore ? 54 : 7);
        }
        if (mode == 9) {
            drawLevelArrows();
        }
    }

    private static void handlePanelKey(int key, int mode) {
        if (mode == 5) {
            if (containsKey(key, 43)) {
                newHighScore = false;
                handleSoftKey(14, 1);
            } else if (containsKey(key, 131074)) {
                reloadTimer++;
                // The scroll stays within 0 to cursorY.
                if (reloadTimer > cursorY) {
                    reloadTimer = cursorY;
                }
            } else if (containsKey(key, 131072)) {
                reloadTimer--;
                if (reloadTimer < 0) {
                    reloadTimer = 0;
                }
            }
        }
        if (mode == 9) {
            handleLevelSelectKey(key);
        }
    }

    private static void handlePanelRelease(int key, int mode) {
        if (mode == 9) {
            clearScrollState();
        }
    }

    /**
     * Work done when a node opens: the score nodes 12 and 13 wrap their table, node 1 refreshes
     * item 17's state, and node 0 starts the menu music when sound is on and it is not already
     * playing.
     */
    private static void updateNode(int key) {
        if (key == 12 || key == 13) {
            showNode(key);
        }
        if (key == 1) {
            indexTable[213] = (short) (settings[0] == 0 ? 1 : 0);
        }
        if (key == 0 && !isPaused && settings[0] == 1) {
            stopSound(1);
            playSound(0, 0);
            isPaused = true;
        }
    }

    /**
     * Node 12 shows table 0 and node 13 table 1; node 9 prepares the level picker.
     */
    private static void showNode(int key) {
        if (key == 12 || key == 13) {
            boolean normal = false;
            if (key == 12) {
                normal = true;
            }
            loadScores(1 - (normal ? 1 : 0));
            reloadTimer = 0;
            wrapText(1024, buildScoreText(), 218, 245, true);
        }
        if (key == 9) {
            initLevelSelect();
        }
    }

    private static String getDefaultName() {
        return "GH";
    }

    private static int getDefaultScore() {
        return 0;
    }

    private static int getDefaultLevel() {
        return 0;
    }

    /**
     * Ten rows of place, '. ' and name, then char 21 and the score, which wrapText turns into a
     * label with a right-aligned value.
     */
    private static String buildScoreText() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            buffer.append((char) 20);
            buffer.append(levelData[i + 10]);
            buffer.append(". ");
            buffer.append(labels[i]);
            buffer.append((char) 21);
            buffer.append(levelData[i]);
        }
        return buffer.toString();
    }

    /**
     * The last entered name from the 'hsname' record, or an empty string.
     */
    private static String readPlayerName() {
        String string = "";
        byte[] readRecord = readRecord("hsname");
        if (readRecord != null) {
            try {
                loadBytesStream = new ByteArrayInputStream(readRecord);
                dataReader = new DataInputStream(loadBytesStream);
                string = dataReader.readUTF();
                loadBytesStream = null;
                dataReader = null;
            } catch (Exception e) {
            }
        }
        return string;
    }

    private static void writePlayerName(String name) {
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveDataStream = new DataOutputStream(saveBuffer);
            saveDataStream.writeUTF(name);
            byte[] bytes = saveBuffer.toByteArray();
            saveBuffer = null;
            saveDataStream = null;
            writeRecord("hsname", bytes);
        } catch (Exception e) {
        }
    }

    /**
     * When scoreValue beats the tenth row of table mode, asks for a name of up to 8 characters
     * (pre-filled with the last one), inserts it, keeps the name, and queues the matching scores
     * node (12 for table 0, 13 for table 1) to open above the main menu.
     */
    private static void recordScore(int mode, int scoreValue) {
        loadScores(mode);
        score = scoreValue;
        newHighScore = false;
        if (scoreValue > levelData[9]) {
            playerName = readPlayerName();
            String enteredName = editText(labelTexts[32], playerName, 37, 8);
            addScoreEntry(mode, enteredName, scoreValue, 0, 0, null);
            writePlayerName(enteredName);
            int page = mode == 0 ? 1 : 0;
            setPending(13 - page);
            newHighScore = true;
            saveScores();
        }
    }

    /**
     * Name-entry screen: title, score, prompt, then a 122 by 26 box no higher than y 147 holding
     * the text with a caret line under it.
     */
    private static void drawNameEntry() {
        int fontHeight = getFontHeight(0);
        int baseTop = 0;
        String inputCopy = message;
        String scoreText = score + "";
        drawBackdrop(false, false, false);
        graphics.setColor(2763298);
        drawColor = 8105727;
        drawText(513, labelTexts[33], 120, 20, 17);
        baseTop = 20 + getFontHeight(513) + (fontHeight >> 1);
        drawText(513, scoreText, 120, baseTop, 17);
        baseTop += getFontHeight(513) + fontHeight;
        graphics.setColor(16777215);
        drawText(0, labelTexts[32], 120, baseTop, 17);
        baseTop += fontHeight + (fontHeight >> 3);
        if (baseTop < 147) {
            baseTop = 147;
        }
        int rectTop = baseTop;
        baseTop += 13 - (fontHeight >> 1);
        graphics.setColor(11393000);
        graphics.fillRect(59, rectTop, 122, 26);
        graphics.setColor(4737088);
        graphics.drawRect(59, rectTop, 122, 26);
        graphics.setColor(3355435);
        drawText(0, inputCopy, 59 + 7, baseTop, 20);
        String textToDraw = message;
        int len = textToDraw.length();
        int caretWidth;
        // The caret underlines either the next free position or the character still being cycled
        if ((len < 8) && ((len <= 0) || ((frameTime - animFrame) > 1000))) {
            caretWidth = getStringWidth(0, "_");
        } else {
            caretWidth = getStringWidth(0, textToDraw.substring(len - 1, len));
            textToDraw = textToDraw.substring(0, len - 1);
        }
        int caretOffsetX = 59 + 7 + getStringWidth(0, textToDraw);
        int caretBaseY = baseTop + fontHeight - 1;
        graphics.drawLine(caretOffsetX, caretBaseY, caretOffsetX + caretWidth, caretBaseY);
        drawSoftKeys(messageTimer, 36);
    }

    private static int absolute(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * A non-negative random int from a generator made on first use.
     */
    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return absolute(random.nextInt());
    }

	/**
	 * Frees all twelve spark slots by zeroing their expiry.
	 */
	private static void initSparks() {
		nextSpark = 0;
		if (sparks == null) {
			sparks = new int[48];
		}
		for (int i = 0; i < 12; i++) {
			sparks[i * 4 + 3] = 0;
		}
	}

	private static void freeSparks() {
		sparks = null;
		sparks = null;
	}

	/**
	 * Stores a spark in the next of 12 slots in turn, converted to world units; it lives 700 ms.
	 * The target cell is kept once for all sparks, not per spark.
	 */
	private static int addSpark(int x, int y, int size, int targetRow, int targetColumn) {
		int offset = nextSpark << 2;
		sparkTargetRow = targetRow;
		sparkTargetColumn = targetColumn;
		sparks[offset] = toWorldX(x);
		sparks[offset + 1] = toWorldY(y);
		sparks[offset + 2] = size;
		sparks[offset + 3] = choiceCount + 700;
		if (++nextSpark == 12) {
			nextSpark = 0;
		}
		return offset >> 2;
	}

	/**
	 * Moves each live spark up and right by choiceResult times a speed that depends on where it is
	 * relative to the target. Rows and columns here are 12-pixel steps, so the target cell is
	 * doubled to compare. Expired slots are zeroed.
	 */
	private static void updateSparks() {
		for (int i = 0; i < 48; i += 4) {
			if (sparks[i + 3] > choiceCount) {
				int row = (toScreenY(sparks[i + 1]) - (boardY + 5)) / 12;
				int column = (toScreenX(sparks[i]) - (boardX + 5)) / 12;
				int speedY = 80 - (row - (sparkTargetRow << 1)) * 10;
				int speedX = 80 + (column - (sparkTargetColumn << 1)) * 10;
				int dy = choiceResult * speedY;
				sparks[i + 1] -= dy;
				int dx = choiceResult * speedX;
				sparks[i] += dx;
			} else {
				sparks[i + 3] = 0;
			}
		}
	}

	/**
	 * Draws live sparks clipped to the 192-pixel board area.
	 */
	private static void drawSparks() {
		setClip(boardX + 5, boardY + 5, 192, 192);
		for (int i = 0; i < 48; i += 4) {
			if (sparks[i + 3] > choiceCount) {
				drawSprite(91, toScreenX(sparks[i]), toScreenY(sparks[i + 1]), 3, 0);
			}
		}
		setClip(0, 0, 240, 320);
	}

	/**
	 * Draws value with digit sprites baseFrame to baseFrame + 9, each right-aligned at x and
	 * moving left. For left anchors x first moves to the number's right end, for centre anchors by
	 * half its width. 305 with 8-pixel digits and spacing 1 is 27 wide; anchored left at 10, the 5
	 * ends at 37, the 0 at 28 and the 3 at 19.
	 */
	private static void drawNumber(int value, int x, int y, int spacing, int anchor, int baseFrame) {
		int width = numberWidth(value, spacing, baseFrame);
		if (anchor != 1 && anchor != 33 && anchor != 17 && anchor != 3) {
			if (anchor == 4 || anchor == 36 || anchor == 20 || anchor == 6) {
				x += width;
			}
		} else {
			x += width >> 1;
		}
		int digitAnchor;
		if (anchor != 2 && anchor != 3 && anchor != 6 && anchor != 10) {
			if (anchor != 16 && anchor != 17 && anchor != 20 && anchor != 24) {
				digitAnchor = 40;
			} else {
				digitAnchor = 24;
			}
		} else {
			digitAnchor = 10;
		}
		// digits are drawn from the last one leftwards
		do {
			int digit = value % 10;
			value /= 10;
			drawSprite(baseFrame + digit, x, y, digitAnchor, 0);
			x -= getImageWidth(baseFrame + digit) + spacing;
		} while (value > 0);
	}

	/**
	 * Sum of the digit widths plus spacing after each; 0 counts as one digit.
	 */
	private static int numberWidth(int value, int spacing, int baseFrame) {
		int width = 0;
		do {
			width += getImageWidth(baseFrame + value % 10) + spacing;
		} while ((value /= 10) > 0);
		return width;
	}

	/**
	 * Allocates the fixed-size level arrays and drops cells and sparks so initLevel rebuilds them.
	 */
	private static void allocateBoard() {
		firstInit = true;
		cellFlags = new int[64];
		gemFrames = new int[7];
		tierTable = new int[5];
		bombRows = new int[4];
		bombColumns = new int[4];
		enemyRow = new int[58];
		enemyCol = new int[58];
		enemyTimers = new int[58];
		cellXs = new int[16];
		cellYs = new int[16];
		cells = null;
		sparks = null;
	}

	/**
	 * Prepares a game: on the first call sets each kind's sprite base and the layout; then resets
	 * state and loads the level records (the extended set from b0 at 1288, the normal one at 62),
	 * the extended-mode table, and 80 cells (64 board, 16 sprite) that start hidden.
	 */
	private static void initLevel() {
		if (firstInit) {
			gemFrames[0] = 6;
			gemFrames[1] = 118;
			gemFrames[3] = 125;
			gemFrames[2] = 132;
			gemFrames[4] = 139;
			gemFrames[5] = 146;
			gemFrames[6] = 153;
			tierTable[0] = 0;
			tierTable[1] = 0;
			tierTable[2] = 1;
			tierTable[3] = 1;
			tierTable[4] = 2;
			computeLayout();
			firstInit = false;
			iconIndices = null;
			levelTable = null;
		}
		resetState();
		animY = 0;
		matchedCount = 0;
		maxProgress = 0;
		gemsFalling = false;
		gemsFlashing = false;
		gemsVanishing = false;
		bombCount = 0;
		bestScore2 = 0;
		cursorFrameTime = choiceCount + 350;
		cursorFrame = 40;
		cursorFrameStep = 1;
		specialIndex = -1;
		animP = 0;
		animQ = 0;
		hintCheckTime = -1;
		comboTextTime = -1;
		animV = 0;
		cursorRow2 = 4;
		cursorCol2 = 4;
		effectEndTime = -1;
		effectDuration = 0;
		effectId = -1;
		if (iconIndices == null) {
			if (extendedMode) {
				iconIndices = readIntBlock(0, 1288, 1448, null);
			} else {
				iconIndices = readIntBlock(0, 62, 928, null);
			}
		}
		if (levelTable == null) {
			levelTable = readByteBlock(0, 990, 298, null);
			levelTableCount = levelTable[0];
		}
		if (cells == null) {
			cellCount = 64;
			cellCount += 16;
			savedDialogIndex = 0;
			animN = 0;
			animK = 0;
			animL = 0;
			cellBackup = new Cell[cellCount];
			cellHints = new byte[cellCount];
			cells = new Cell[cellCount];
			for (int i = 0; i < cellCount; i++) {
				cells[i] = new Cell();
				cells[i].flags = 128;
				cellBackup[i] = new Cell();
			}
		}
		initSparks();
	}

	/**
	 * Releases the level's cells, tables and sparks.
	 */
	private static void freeLevel() {
		for (int i = 0; i < cellCount; i++) {
			cells[i] = null;
			cellBackup[i] = null;
		}
		cells = null;
		cellBackup = null;
		cellHints = null;
		iconIndices = null;
		levelTable = null;
		freeSparks();
	}

	// type 6 matches any type except 4 and 5
	private static boolean typesMatch(int first, int second) {
		boolean match = false;
		if (first == second || first == 6 && second != 4 && second != 5 || second == 6 && first != 4 && first != 5) {
			match = true;
		}
		return match;
	}

	/**
	 * Places the play screen for the 240-wide display. boardX 19 plus the 222-pixel board passes
	 * 236, so spare 18 gives boardX 9 - 3 = 6; boardY 61 with 39 pixels free above and below
	 * splits off a gap of 26, moving the board to y 74, its bottom to 276 and panelTop to 27.
	 */
	private static void computeLayout() {
		int offset = 0;
		layoutWidth = 240;
		boardX = 19;
		if (boardX < 0) {
			boardX = 0;
		}
		if (boardX + 222 > 120 + (layoutWidth >> 1) - 4) {
			int spare;
			if ((spare = layoutWidth - 222) < 0) {
				spare = 0;
			}
			boardX = 9 - spare / 6;
			if (boardX < 0) {
				boardX = 0;
			}
		}
		int right = 120 + (layoutWidth >> 1);
		// The panel centre is halfway between the board area and the screen's right edge less 19:
		// (6 + 202 + 240 - 19) >> 1 = 214, under the cap of 221.
		panelX = boardX + 202 + right - 19 >> 1;
		if (panelX > 221) {
			panelX = 221;
		}
		boardY = 39;
		if (boardY < 0) {
			boardY = 0;
		}
		boardY += 22;
		int above = boardY - 22;
		int below = 302 - (boardY + 202);
		int gap;
		if ((gap = (above + below) / 3) > 2000) {
			gap = 2000;
		}
		int shift = 0;
		if (above > 0 && below > 0) {
			boardY += below - gap;
			shift = gap;
			if (gap > 2000) {
				shift = 2000;
			}
		}
		topGap = gap;
		boardBottom = boardY + 101 + 101;
		if (boardBottom > 302) {
			boardBottom = 302;
		}
		panelTop = boardY - 21 - shift;
		panelLeft = panelX + 9 - 33;
		if (panelLeft + 67 > 240) {
			panelLeft = 173;
		}
		panelTextX = panelLeft + 33;
		panelTextY = panelTop + 10;
		sideMargin = 57;
		int width;
		if ((width = layoutWidth - 57 - 57) > 202) {
			width = 202;
		}
		barWidth = width;
		logoX = boardX + 1;
		logoY = boardY - 44 - shift - 1;
		// The logo is kept left of the panel; if that pushes it off screen logoFits is false and
		// it is not drawn. With the values above logoX becomes 173 - 179 = -6.
		if (logoX + 178 > panelLeft) {
			logoX = panelLeft - 178 - 1;
		}
		if (logoY < 0 && logoY > -1) {
			logoY = 0;
		}
		if (logoX < 0 && logoX > -1) {
			logoX = 0;
		}
		if (logoY >= 0 && logoX >= 0) {
			logoFits = true;
		} else {
			logoFits = false;
		}
		if (!logoFits) {
			logoX = boardX;
			logoY = boardY;
		}
		barLeft = 0;
		barRight = 240;
		// Here barLeft is 120 - 63 - 26 - 57 = -26, below 12, so the bar spans the full width.
		barLeft = 120 - (barWidth >> 1) - topGap - sideMargin;
		if (barLeft < 12) {
			barLeft = 0;
		}
		barRight = 240 - barLeft;
		topSpace = panelTop < boardY ? panelTop : boardY;
		if (logoFits && logoY < topSpace) {
			topSpace = logoY;
		}
		// With more than 81 pixels free above the board, the logo is centred in that space.
		if (topSpace > 81) {
			logoX = 120;
			logoY = (topSpace >> 1) + (topSpace >> 3);
			if (logoY + 54 > topSpace) {
				logoY = topSpace >> 1;
			}
		}
	}

	/**
	 * Whether a bomb sits at the cell.
	 */
	private static boolean isBombAt(int row, int column) {
		for (int i = 0; i < bombCount; i++) {
			if (bombRows[i] == row && bombColumns[i] == column) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs 700 ms after a move lands. If the target cell is marked it may fire a special: a bomb
	 * there marks the 3 by 3 block around it, kind 5 turns the block's ordinary kinds into
	 * wildcards, and kind 4 marks its whole row and column. Every marked cell then starts
	 * clearing, and sounds, shake and combo text follow the count.
	 */
	private static void resolveMatches() {
		resolveTime = -1;
		int row = -1;
		int column = -1;
		bombTriggered = false;
		lineTriggered = false;
		colorTriggered = false;
		triggerRow = 0;
		triggerColumn = 0;
		if ((cells[anchorIndex].flags & 0x10) != 0) {
			specialIndex = anchorIndex;
			row = anchorIndex / 8;
			column = anchorIndex % 8;
			triggerRow = row;
			triggerColumn = column;
			int top = 0;
			// The block is clamped to the board; rows 0 and 1 both give top row 0.
			if (row - 1 > 0) {
				top = row - 1;
			}
			int firstRow = top;
			int lastRow = row + 1 < 7 ? row + 1 : 7;
			int left = 0;
			if (column - 1 > 0) {
				left = column - 1;
			}
			int firstColumn = left;
			int lastColumn = column + 1 < 7 ? column + 1 : 7;
			highlightStartTime = choiceCount + 300;
			highlightEndTime = highlightStartTime + 500;
			cursorRow = row;
			cursorCol = column;
			if (isBombAt(row, column)) {
				bombTriggered = true;
				shakeScreen(10);
				for (int r = firstRow; r <= lastRow; r++) {
					for (int col = firstColumn; col <= lastColumn; col++) {
						int index = r * 8 + col;
						cells[index].flags |= 0x10;
						cells[index].endTime = choiceCount;
					}
				}
				if (effectEndTime < 0) {
					effectDuration = 768;
					effectEndTime = choiceCount + effectDuration;
					effectId = 1006;
				}
			} else if (cells[anchorIndex].kind == 5) {
				colorTriggered = true;
				playSound(14, 0);
				for (int r = firstRow; r <= lastRow; r++) {
					for (int col = firstColumn; col <= lastColumn; col++) {
						int index = r * 8 + col;
						if (cells[index].kind < 4) {
							cells[index].kind = 6;
						}
					}
				}
				if (effectEndTime < 0) {
					effectDuration = 1024;
					effectEndTime = choiceCount + effectDuration;
					effectId = 1004;
				}
			}
			if (cells[anchorIndex].kind == 4) {
				if (effectEndTime < 0) {
					effectDuration = 2048;
					effectEndTime = choiceCount + effectDuration;
					effectId = 1005;
				}
				lineTriggered = true;
				playSound(13, 0);
				for (int r = 0; r < 8; r++) {
					int index = r * 8 + column;
					cells[index].flags |= 0x10;
					cells[index].endTime = choiceCount;
				}
				for (int col = 0; col < 8; col++) {
					int index = row * 8 + col;
					cells[index].flags |= 0x10;
					cells[index].endTime = choiceCount;
				}
			}
		}
		int index = 0;
		for (int r = 0; r < 8; r++) {
			for (int col = 0; col < 8; col++) {
				if ((cells[index].flags & 0x10) != 0) {
					cells[index].flags |= 0x40;
					// Clearing is staggered 100 ms per step of Manhattan distance from the anchor;
					// without an anchor every cell clears at once.
					int distance = (r - row > 0 ? r - row : -(r - row)) + (col - column > 0 ? col - column : -(col - column));
					if (row == -1 || column == -1) {
						distance = 0;
					}
					int delay = distance * 100;
					cells[index].flags |= 7;
					cells[index].endTime = choiceCount + 1000 + delay;
					cells[index].duration = 1000;
					clearingCount++;
					if (effectId < 0) {
						if (cells[index].kind == 0) {
							effectId = 1000;
						}
						if (cells[index].kind == 1) {
							effectId = 1002;
						}
						if (cells[index].kind == 2) {
							effectId = 1001;
						}
						if (cells[index].kind == 3) {
							effectId = 1003;
						}
					}
					matchedCount++;
				}
				index++;
			}
		}
		// A single plain cell gets a short effect; more than one plays sound 12 with an effect 256
		// ms longer per cell, up to 3072. Three or more also vibrate (not during the replay) and
		// show a combo label: 3 gives label 39, 4 and 5 label 40, 6 and 7 label 41, more label 42.
		if (clearingCount == 1 && !bombTriggered && !lineTriggered && !colorTriggered) {
			playSound(11, 0);
			if (effectEndTime < 0) {
				effectDuration = 512;
				effectEndTime = choiceCount + effectDuration;
			}
		}
		// A bomb counts as a plain chain once it clears more than nine cells.
		int bigBomb = 0;
		if (clearingCount > 9 && bombTriggered) {
			bigBomb = 1;
		}
		int bigBombFlag = bigBomb;
		if (clearingCount > 1 && (!bombTriggered || bigBombFlag != 0) && !lineTriggered && !colorTriggered) {
			if (effectEndTime < 0) {
				effectDuration = 512 + 256 * clearingCount;
				if (effectDuration > 3072) {
					effectDuration = 3072;
				}
				effectEndTime = choiceCount + effectDuration;
			}
			playSound(12, 0);
			if (clearingCount >= 3) {
				if (gameState != 5) {
					vibrate(160);
				}
				comboTextTime = choiceCount + 1500;
				// The text starts two cells left of and two below the anchor, is kept on screen
				// and below the board top, then stored in world units so update can drift it.
				comboTextX = boardX + 5 + (column - 2) * 24 + 12;
				comboTextY = boardY + 5 + (row + 2) * 24 + 12;
				switch (clearingCount) {
					case 3:
						comboText = labelTexts[39];
						break;
					case 4:
					case 5:
						comboText = labelTexts[40];
						break;
					case 6:
					case 7:
						comboText = labelTexts[41];
						break;
					default:
						comboText = labelTexts[42];
						break;
				}
				int width = getStringWidth(1024, comboText);
				int height = getFontHeight(1024);
				if (comboTextX + width > 240) {
					comboTextX = 240 - width;
				}
				if (comboTextX < 0) {
					comboTextX = 0;
				}
				if (comboTextY - height < boardY + 5) {
					comboTextY = boardY + 5 + height;
				}
				if (comboTextY > 320 - height) {
					comboTextY = 320 - height;
				}
				comboTextX = toWorldX(comboTextX);
				comboTextY = toWorldY(comboTextY);
			}
		}
		anchorIndex = -1;
	}

	/**
	 * One game step: frame counters, combo text drift, the message box, cell animations, the swap,
	 * the timed marks, the timer blink, and in play or replay the pending resolve. With the board
	 * at rest it ends the level, moves the replay on, or checks every 3 s that a move remains.
	 */
	private static void update() {
		if (choiceCount > sparkleFrameTime) {
			sparkleFrame++;
			// Sparkle frames cycle 34 to 37 every 250 ms; the cursor frame bounces between 40 and
			// 42 every 350 ms.
			if (sparkleFrame > 37) {
				sparkleFrame = 34;
			}
			sparkleFrameTime = choiceCount + 250;
		}
		if (comboTextTime != -1) {
			if (choiceCount > comboTextTime) {
				comboTextTime = -1;
			} else {
				// The combo text drifts up and left by 20 world units per millisecond.
				int dy = choiceResult * 20;
				comboTextY -= dy;
				int dx = choiceResult * -20;
				comboTextX += dx;
			}
		}
		if (choiceCount > cursorFrameTime) {
			if (cursorFrame == 40 && cursorFrameStep == -1) {
				cursorFrameStep = 1;
			} else {
				cursorFrame += cursorFrameStep;
			}
			if (cursorFrame == 42) {
				cursorFrameStep = -1;
			}
			cursorFrameTime = choiceCount + 350;
		}
		tickPrompt();
		updateGems();
		finishSwap();
		if (extendedMode) {
			updateDrops();
		}
		if (choiceCount > blinkTime) {
			blinkTime = choiceCount + 1000;
			blinkDir = -blinkDir;
		}
		if (gameState == 1 || gameState == 5) {
			if (resolveTime != -1 && choiceCount >= resolveTime) {
				resolveMatches();
			}
			if (highlightEndTime != -1 && choiceCount > highlightEndTime) {
				highlightEndTime = -1;
			}
			boolean idle;
			if (idle = isBoardIdle()) {
				if (gameState == 5) {
					if (bonusReady && bonusActive && !bonusEarned) {
						bonusEarned = true;
						animO = choiceCount + 1000;
					}
					return;
				}
				// Enough cells cleared: the bar is set full and the level-complete state starts.
				if (matchedCount >= maxProgress) {
					hintStartTime = -1;
					animV = 203;
					setState(3);
					return;
				}
				if (hintCheckTime != -1 && choiceCount > hintCheckTime) {
					hintCheckTime = choiceCount + 3000;
					if (!findPath(false)) {
						hintStartTime = -1;
						setState(2);
					}
				}
			}
		}
	}

	/**
	 * Keeps colour bits 4 on up to ten cells and sets every other cell's colour bits to 1.
	 */
	private static void resetGemStates() {
		int kept = 0;
		for (int i = 0; i < cellCount; i++) {
			if ((cells[i].flags & 7) == 4 && kept < 10) {
				kept++;
			} else {
				cells[i].flags &= ~7;
				cells[i].flags |= 1;
			}
		}
	}

	/**
	 * Makes every board cell vanish over 2000 ms for the level end.
	 */
	private static void startClearAll() {
		for (int i = 0; i < 64; i++) {
			cells[i].flags |= 0x800;
			cells[i].endTime = choiceCount + 2000;
			cells[i].duration = 2000;
		}
	}

	/**
	 * For each board cell whose timed step is over: a slide ends at its slot (or the cell hides at
	 * the level end), fading in stops, vanishing hides it, and a clearing cell scores halfway and
	 * is emptied (0x200) at the end. It then recounts which animations still run.
	 */
	private static void updateGems() {
		int y = boardY + 5;
		int index = 0;
		if (!gemsFalling && !gemsFlashing && !gemsVanishing && clearingCount == 0) {
			return;
		}
		gemsFalling = false;
		gemsFlashing = false;
		gemsVanishing = false;
		clearingCount = 0;
		int landed = 0;
		for (int r = 0; r < 8; r++) {
			int x = boardX + 5;
			for (int col = 0; col < 8; col++) {
				if ((cells[index].flags & 8) != 0) {
					if (gameState == 3) {
						if (choiceCount > cells[index].endTime) {
							cells[index].flags &= ~8;
							cells[index].flags |= 0x80;
						}
					} else if (choiceCount > cells[index].endTime) {
						cells[index].flags &= ~8;
						cells[index].y = y;
						cells[index].x = x;
					}
				}
				// The warning flag is cleared every step; updateDrops sets it again while a mark
				// is in its warning stage.
				cells[index].flags &= ~0x4000;
				if ((cells[index].flags & 0x20) != 0 && choiceCount > cells[index].endTime) {
					cells[index].flags &= ~0x20;
				}
				if ((cells[index].flags & 0x800) != 0 && choiceCount > cells[index].endTime) {
					cells[index].flags &= ~0x800;
					cells[index].flags |= 0x80;
				}
				if ((cells[index].flags & 0x40) != 0) {
					// Halfway through, each marked cell scores once: 500 with a chain spark in a
					// plain chain of more than one cell, otherwise 250.
					if (choiceCount > cells[index].endTime - (cells[index].duration >> 1) && (cells[index].flags & 0x10) != 0) {
						cells[index].flags &= ~0x10;
						if (bestScore2 > 1 && !bombTriggered && !lineTriggered && !colorTriggered) {
							int offsetX = 12;
							int offsetY = 12;
							if (r == 0 || col == 7) {
								offsetY -= 12;
								offsetX -= 12;
							}
							addSpark(boardX + 5 + col * 24 + 12 + offsetX, boardY + 5 + r * 24 + 12 - offsetY, 50, triggerRow + 2, triggerColumn - 2);
							gameScore += 500;
						} else {
							gameScore += 250;
						}
					}
					if (choiceCount > cells[index].endTime) {
						cells[index].flags &= ~0x40;
						cells[index].flags &= ~0x10;
						cells[index].flags |= 0x200;
						landed = 1;
					}
				}
				if ((cells[index].flags & 8) != 0) {
					gemsFalling = true;
				}
				if ((cells[index].flags & 0x20) != 0) {
					gemsFlashing = true;
				}
				if ((cells[index].flags & 0x800) != 0) {
					gemsVanishing = true;
				}
				if ((cells[index].flags & 0x40) != 0) {
					clearingCount++;
				}
				x += 24;
				index++;
			}
			y += 24;
		}
		// When the last clearing cell is done, each column with an emptied cell is refilled from
		// its lowest one.
		if (landed != 0 && clearingCount == 0) {
			// scan each column from the bottom row up for the lowest emptied cell
			for (int col = 0; col < 8; col++) {
				int cell = 56 + col;
				int found = 0;
				for (int r = 7; found == 0 && r >= 0; r--) {
					if ((cells[cell].flags & 0x200) != 0) {
						// slideGem handles every emptied cell from that row up, so one call per
						// column is enough; each column found also scores 150.
						gameScore += 150;
						slideGem(r, col, 1, 0);
						found = 1;
					}
					cell -= 8;
				}
			}
			specialIndex = -1;
			return;
		}
	}

	private static boolean isBoardIdle() {
		// Nothing falls, fades in, fades out, moves or clears, and no move waits to be resolved.
		return !gemsFalling && !gemsFlashing && !gemsVanishing && !swapping && clearingCount == 0 && resolveTime == -1;
	}

	private static void shakeScreen(int strength) {
		// The board is drawn shifted sideways by up to strength pixels for strength * 50 ms.
		shakeStart = choiceCount;
		shakeStrength = strength;
	}

	/**
	 * When the moving cell arrives, the target takes the union of both cells' colour bits, and the
	 * source's kind if the target was a wildcard. The source is emptied and its line slides one
	 * step toward the target, closing the gap. The resolve follows 700 ms later. Returns whether
	 * the swap ended now.
	 */
	private static boolean finishSwap() {
		if (!swapping) {
			return false;
		}
		int source = sourceIndex;
		int target = anchorIndex;
		boolean finished = false;
		if (choiceCount > cells[source].endTime) {
			cells[source].flags &= ~0x100;
			int state = cells[source].flags & 7 | cells[target].flags & 7;
			cells[target].flags |= state;
			if (cells[target].kind == 6 && cells[source].kind != 6) {
				cells[target].kind = cells[source].kind;
			}
			int targetRow = target / 8;
			int targetColumn = target % 8;
			int sourceRow = sourceIndex / 8;
			int sourceColumn = sourceIndex % 8;
			int dRow = targetRow - sourceRow;
			int dColumn = targetColumn - sourceColumn;
			if (dRow > 1) {
				dRow = 1;
			}
			if (dRow < -1) {
				dRow = -1;
			}
			if (dColumn > 1) {
				dColumn = 1;
			}
			if (dColumn < -1) {
				dColumn = -1;
			}
			cells[source].flags |= 0x200;
			slideGem(sourceRow, sourceColumn, dRow, dColumn);
			animZ = -1;
			swapping = false;
			resolveTime = choiceCount + 700;
			finished = true;
		}
		return finished;
	}

    // Shifts the cells of a line back by the given step, skipping blocked cells (0x200),
    // then refills the freed cells at the end of the line.
    private static void slideGem(int row, int col, int dy, int dx) {
        // Walks from (row, col) against the direction (dy, dx) to the board edge; n counts emptied
        // cells passed so far.
        int j;
        int n = 0;
        int startRow = row;
        int startCol = col;
        int n2 = 0;
        while (startRow >= 0 && startRow < 8 && startCol >= 0 && startCol < 8) {
            j = startRow * 8 + startCol;
            if ((GameScreen.cells[j].flags & 0x200) != 0) {
                ++n;
            } else {
                // A cell moves n places forward, past the emptied cells, sliding in from its old
                // place over 600 ms.
                n2 = (startRow + dy * n) * 8 + (startCol + dx * n);
                GameScreen.copyCell(n2, j);
                GameScreen.cells[n2].flags |= 8;
                GameScreen.cells[n2].endTime = choiceCount + 600;
                GameScreen.cells[n2].duration = 600;
                gemsFalling = true;
                // A cell landing on specialIndex becomes special when the level allows it.
                if (specialIndex == n2 && GameScreen.flagSpecial) {
                    GameScreen.cells[n2].flags |= 0x400;
                }
            }
            startRow -= dy;
            startCol -= dx;
        }
        // The n cells left at the far end get new random contents that fade in over 400 ms.
        startRow += dy * n;
        startCol += dx * n;
        while (startRow >= 0 && startRow < 8 && startCol >= 0 && startCol < 8) {
            GameScreen.randomizeCell(startRow, startCol);
            j = startRow * 8 + startCol;
            GameScreen.cells[j].flags |= 0x20;
            GameScreen.cells[j].endTime = choiceCount + 400;
            GameScreen.cells[j].duration = 400;
            gemsFlashing = true;
            if (specialIndex == j && GameScreen.flagSpecial) {
                GameScreen.cells[j].flags |= 0x400;
            }
            startRow -= dy;
            startCol -= dx;
        }
    }

    /**
     * Copies every field of one cell into another.
     */
    private static void copyCell(int targetIndex, int resourceIndex) {
        GameScreen.cells[targetIndex].kind = GameScreen.cells[resourceIndex].kind;
        GameScreen.cells[targetIndex].flags = GameScreen.cells[resourceIndex].flags;
        GameScreen.cells[targetIndex].x = GameScreen.cells[resourceIndex].x;
        GameScreen.cells[targetIndex].y = GameScreen.cells[resourceIndex].y;
        GameScreen.cells[targetIndex].endTime = GameScreen.cells[resourceIndex].endTime;
        GameScreen.cells[targetIndex].duration = GameScreen.cells[resourceIndex].duration;
    }

    // Eases the displayed progress bar and score toward their current values.
    private static void updateProgressBar() {
        // limit is held below 203 until the goal is reached, so the bar shows full only on
        // completion; 30 of 60 cells gives 101.
        int limit = maxProgress != 0 ? 203 * matchedCount / maxProgress : 0;
        if (matchedCount < maxProgress && limit > 200) {
            limit = 200;
        }
        if (limit > 203) {
            limit = 203;
        }
        if (GameScreen.animV != limit) {
            if (GameScreen.gameState == 5) {
                GameScreen.animV = 0;
            } else {
                // Moves an eighth of the way per call plus a step of 1 so it always arrives: from
                // 0 toward 100 it goes to 13.
                GameScreen.animV = GameScreen.animV * 7 + limit >> 3;
                if (GameScreen.animV < limit) {
                    GameScreen.animV++;
                }
                if (GameScreen.animV > limit) {
                    GameScreen.animV--;
                }
            }
        }
        if (gameScore != GameScreen.animY && GameScreen.gameState != 5) {
            // The score moves 1/4 of the way per call, with the same ±1 nudge so it reaches
            // gameScore exactly. It is frozen while gameState is 5.
            GameScreen.animY = GameScreen.animY * 3 + gameScore >> 2;
            if (GameScreen.animY < gameScore) {
                GameScreen.animY++;
            }
            if (GameScreen.animY > gameScore) {
                GameScreen.animY--;
            }
        }
    }

    private static void loadLevel(int id) {
        boolean capped = false;
        boolean cycled = false;
        int actualLevel = id;
        // iconIndices[0] holds the number of defined levels. Higher ids reuse the last level, or
        // in extended mode wrap around. For example, with 10 levels, id 12 wraps to (12 - 1)
        // % 10 + 1 = 2.
        if (id > iconIndices[0]) {
            actualLevel = iconIndices[0];
            capped = true;
            if (extendedMode) {
                cycled = true;
                actualLevel = (id - 1) % iconIndices[0] + 1;
            }
        }
        int offset = 1;
        // Records are variable-length, so every record up to the wanted one has to be read in
        // order. The fields of the last record read are the ones left in effect. Record layout:
        // fadeTimer, fadeLevel, bombCount, then bombCount pairs of y and x, then flagSpecial, dropChance,
        // flagBonusA, flagBonusB, extraA, extraB.
        for (int level = 0; level < actualLevel; ++level) {
            fadeTimer = iconIndices[offset++];
            fadeLevel = iconIndices[offset++];
            bombCount = iconIndices[offset++];
            int mark = 0;
            while (mark < bombCount) {
                bombColumns[mark] = iconIndices[offset++];
                bombRows[mark] = iconIndices[offset++];
                ++mark;
            }
            boolean flag = false;
            if (iconIndices[offset++] == 1) {
                flag = true;
            }
            GameScreen.flagSpecial = flag;
            dropChance = iconIndices[offset++];
            flag = false;
            if (iconIndices[offset++] == 1) {
                flag = true;
            }
            GameScreen.flagBonusA = flag;
            flag = false;
            if (iconIndices[offset++] == 1) {
                flag = true;
            }
            GameScreen.flagBonusB = flag;
            extraA = iconIndices[offset++];
            extraB = iconIndices[offset++];
        }
        // Past the last defined level in normal mode: raise the target and pick random bonuses.
        if (capped && !cycled) {
            // Each level past the last adds one cell to the goal; with 10 levels, id 13 adds 3.
            fadeLevel += id - actualLevel;
            if (GameScreen.nextRandom() % 100 > 70) {
                GameScreen.flagBonusA = true;
                GameScreen.flagBonusB = false;
            } else {
                GameScreen.flagBonusA = false;
                GameScreen.flagBonusB = true;
            }
            dropChance = GameScreen.nextRandom() % 25;
        }
    }

    /**
     * New contents for a cell: a kind below fadeTimer, or with the bonus flags one extra roll each
     * for kinds 4 and 5; dropChance percent become wildcards; the colour bits are one of 1, 2 or
     * 4. fadeTimer 4 with both flags rolls 0 to 5, where 4 gives kind 4 and 5 gives kind 5.
     */
    private static void randomizeCell(int row, int col) {
        int i = row * 8 + col;
        int range = fadeTimer;
        if (GameScreen.flagBonusA) {
            ++range;
        }
        if (GameScreen.flagBonusB) {
            ++range;
        }
        int kind = GameScreen.nextRandom() % range;
        if (kind >= fadeTimer) {
            if (GameScreen.flagBonusA && kind == fadeTimer) {
                kind = 4;
            } else if (GameScreen.flagBonusB) {
                kind = 5;
            }
        }
        boolean falling = GameScreen.nextRandom() % 100 < dropChance;
        if (falling) {
            kind = 6;
        }
        int flags = GameScreen.nextRandom() % 3;
        flags = flags == 0 ? 1 : (flags == 1 ? 2 : 4);
        GameScreen.cells[i].kind = kind;
        GameScreen.cells[i].duration = 0;
        GameScreen.cells[i].endTime = choiceCount;
        GameScreen.cells[i].flags = flags;
    }

    /**
     * Starts currentLevel: resets timers and flags, records progress, loads the parameters, fills
     * the board until a move exists with the pieces dropping in, places the timed marks, snapshots
     * the board for the replay and opens the level intro.
     */
    private static void resetLevel() {
        int i;
        gemsFalling = false;
        gemsFlashing = false;
        gemsVanishing = false;
        swapping = false;
        highlightDirty = false;
        clearingCount = 0;
        blinkTime = choiceCount + 1000;
        blinkDir = 1;
        bombCount = 0;
        highlightEndTime = -1;
        highlightStartTime = -1;
        cursorRow = 0;
        cursorCol = 0;
        resolveTime = -1;
        hintStartTime = -1;
        bestScore2 = 0;
        GameScreen.cursorFrameTime = choiceCount + 350;
        GameScreen.cursorFrame = 40;
        GameScreen.cursorFrameStep = 1;
        specialIndex = -1;
        hintDeadline = 0;
        GameScreen.animN = 0;
        GameScreen.animO = -1;
        GameScreen.bonusEarned = false;
        GameScreen.bonusReady = false;
        GameScreen.bonusActive = false;
        GameScreen.finished = false;
        GameScreen.playTime = choiceCount;
        GameScreen.animP = 0;
        GameScreen.animQ = choiceCount + 50;
        bombTriggered = false;
        lineTriggered = false;
        colorTriggered = false;
        triggerRow = 0;
        triggerColumn = 0;
        hintCheckTime = choiceCount + 3000;
        comboTextTime = -1;
        hintShown = false;
        // The level number is clamped to at least 1, since loadLevel and the levelTable lookup
        // count from 1.
        if (currentLevel < 1) {
            currentLevel = 1;
        }
        if (currentLevel == 1) {
            GameScreen.animY = 0;
        }
        effectEndTime = -1;
        effectDuration = 0;
        effectId = -1;
        // Reaching a new level raises that mode's unlock count, capped at 255 to fit its option
        // byte.
        if (!extendedMode && currentLevel > unlockedNormal) {
            unlockedNormal = currentLevel < 255 ? currentLevel : 255;
            GameScreen.settings[5] = (byte)unlockedNormal;
            GameScreen.saveOptions();
        }
        if (extendedMode && currentLevel > unlockedExtended) {
            unlockedExtended = currentLevel < 255 ? currentLevel : 255;
            GameScreen.settings[6] = (byte)unlockedExtended;
            GameScreen.saveOptions();
        }
        GameScreen.loadLevel(currentLevel);
        maxProgress = fadeLevel;
        matchedCount = 0;
        GameScreen.animZ = -1;
        anchorIndex = -1;
        sourceIndex = -1;
        swapping = false;
        clearingCount = 0;
        highlightDirty = false;
        blinkOn = false;
        sparkleFrame = 34;
        sparkleFrameTime = choiceCount + 250;
        GameScreen.nextRandom();
        // spawn picks the drop-in pattern for this fill.
        int spawn = GameScreen.nextRandom() % 5;
        // Fill the board until it has a possible move; spawn picks the drop-in pattern.
        while (true) {
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 8; ++col) {
                    int y;
                    GameScreen.randomizeCell(row, col);
                    int x = boardX + 5 + col * 24;
                    // Each cell starts above its slot: pattern 0 drops whole rows in bands, 1
                    // staggers by row and column, and the others slant alternate rows in opposite
                    // directions.
                    if (spawn == 0) {
                        y = boardY + 5 - (96 * (8 - row) + (8 - row));
                    } else if (spawn == 1) {
                        y = boardY + 5 - ((8 - row) * 48 + col * 24);
                    } else if (row % 2 != 0 && spawn == 3 || row % 2 == 0 && spawn != 3) {
                        y = boardY + 5 - 96 * (8 - row) + (8 - col - 1) * 12;
                    } else {
                        y = boardY + 5 - 96 * (8 - row) + (col * 24 >> 1);
                    }
                    i = row * 8 + col;
                    GameScreen.cells[i].x = x;
                    GameScreen.cells[i].y = y;
                    GameScreen.cells[i].flags |= 8;
                    GameScreen.cells[i].duration = 600;
                    GameScreen.cells[i].endTime = choiceCount + 600;
                    gemsFalling = true;
                }
            }
            // A board without any possible move is thrown away and filled again.
            if (GameScreen.findPath(false)) break;
        }
        if (extendedMode) {
            // i cycles through the levelTableCount records, and stage counts full passes through them.
            // For example, with 5 records, level 7 gives i = 2 and stage = 1.
            i = (currentLevel - 1) % levelTableCount + 1;
            int stage = (currentLevel - 1) / levelTableCount;
            GameScreen.animP = 0;
            // Each record: drop interval in seconds, then one bit mask per board row.
            int offset = (i - 1) * 9 + 1;
            GameScreen.dropInterval = levelTable[offset++] * 1000;
            if (stage > 0) {
                // Each full pass through the table shortens the interval: pass 1 halves it, pass 2
                // quarters it, pass 3 divides it by 6.
                GameScreen.dropInterval /= 2 * stage;
            }
            for (int row = 0; row < 8; ++row) {
                byte n = levelTable[offset];
                int col = 0;
                // Bit col of a row mask places a mark at that column; at most 58 marks are kept.
                while (col < 8 && GameScreen.animP < 58) {
                    if ((n & 1 << col) != 0) {
                        GameScreen.enemyRow[GameScreen.animP] = row;
                        GameScreen.enemyCol[GameScreen.animP] = col;
                        GameScreen.enemyTimers[GameScreen.animP] = 0;
                        GameScreen.animP++;
                    }
                    ++col;
                }
                ++offset;
            }
        }
        GameScreen.deadline = choiceCount + GameScreen.dropInterval;
        GameScreen.animN = 0;
        // Defaults for the replayed first move, from cell 37 to cell 36 (row 4, columns 5 and 4),
        // used when no move is made.
        GameScreen.animK = 36;
        GameScreen.animL = GameScreen.animK + 1;
        GameScreen.saveBoardState();
        GameScreen.setState(4);
    }

    /**
     * Previews a move: when the selected cell can merge with the cell under the cursor and their
     * colour bits together make 7, the cells that would clear are flood-filled and marked (0x10);
     * otherwise every mark is cleared. Returns whether a preview was made.
     */
    private static boolean tryMergeSelected() {
        boolean mergeDone = false;
        int index = 0;
        if (GameScreen.animZ == -1) {
            return false;
        }
        int target = GameScreen.cursorRow2 * 8 + GameScreen.cursorCol2;
        if (GameScreen.canMerge(GameScreen.animZ, target)) {
            int f = (GameScreen.cells[GameScreen.animZ].flags & 7) | (GameScreen.cells[target].flags & 7);
            if (f == 7) {
                GameScreen.floodFillMark(GameScreen.cells[GameScreen.animZ].kind, GameScreen.cells[target].flags & 7, GameScreen.cursorRow2, GameScreen.cursorCol2);
                mergeDone = true;
            }
        }
        if (!mergeDone) {
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 8; ++col) {
                    GameScreen.cells[index].flags &= 0xFFFFFFEF;
                    ++index;
                }
            }
            return mergeDone;
        }
        return mergeDone;
    }

    /**
     * Extended-mode marks. While a box is open or during the replay the timer is pushed back.
     * Every dropInterval each mark's stage rises, to at most 5; stages 3 and 4 warn, and at 5 the
     * cell loses its highest colour bit unless it is busy or hinted, and the stage restarts.
     */
    private static void updateDrops() {
        if (GameScreen.isWaiting() || GameScreen.gameState == 5) {
            GameScreen.deadline = choiceCount + GameScreen.dropInterval;
            return;
        }
        int id = 0;
        if (GameScreen.deadline != -1 && choiceCount > GameScreen.deadline) {
            for (id = 0; id < GameScreen.animP; ++id) {
                if (GameScreen.enemyTimers[id] > 4) continue;
                ++GameScreen.enemyTimers[id];
            }
            GameScreen.deadline = choiceCount + GameScreen.dropInterval;
        }
        if (GameScreen.animQ != -1 && choiceCount > GameScreen.animQ) {
            // Two random numbers are drawn and dropped every 50 ms.
            GameScreen.nextRandom();
            GameScreen.nextRandom();
            GameScreen.animQ = choiceCount + 50;
        }
        boolean anyKindReverted = false;
        for (id = 0; id < GameScreen.animP; ++id) {
            int index = GameScreen.enemyRow[id] * 8 + GameScreen.enemyCol[id];
            Cell walls = GameScreen.cells[index];
            if (GameScreen.enemyTimers[id] >= 3 && GameScreen.enemyTimers[id] <= 4) {
                walls.flags |= 0x4000;
                continue;
            }
            if (GameScreen.enemyTimers[id] <= 4) continue;
            int oldKind = walls.flags & 7;
            // A cell that is animating or part of the current hint is left alone.
            boolean canRevert = (walls.flags & 8) != 0 || (walls.flags & 0x10) != 0 || (walls.flags & 0x40) != 0 || (walls.flags & 0x100) != 0 || (walls.flags & 0x200) != 0 || (walls.flags & 0x20) != 0 || (walls.flags & 0x80) != 0;
            if (GameScreen.hintStartTime != -1) {
                int row = index / 8;
                int col = index % 8;
                if (GameScreen.pathEndRow == row && GameScreen.pathEndCol == col || GameScreen.pathStartRow == row && GameScreen.pathStartCol == col) {
                    canRevert = true;
                }
            }
            if (!canRevert) {
                // Colour bits shift right: 7 becomes 3, 5 becomes 2, 2 becomes 1, and a cell
                // holding only bit 1 keeps it.
                if ((walls.flags & 4) != 0) {
                    anyKindReverted = true;
                    walls.flags &= 0xFFFFFFF8;
                    walls.flags |= oldKind >> 1;
                } else if ((walls.flags & 2) != 0) {
                    anyKindReverted = true;
                    walls.flags &= 0xFFFFFFF8;
                    walls.flags |= oldKind >> 1;
                }
            }
            walls.flags &= 0xFFFFBFFF;
            enemyTimers[id] = 0;
        }
        // A change plays sound 15 and, when the player can act, refreshes the move preview.
        if (anyKindReverted) {
            GameScreen.scheduleNow(15);
            if (GameScreen.canAct()) {
                GameScreen.tryMergeSelected();
            }
        }
    }

    /**
     * Marks (0x1000) every cell a selected special cell could merge with, anywhere on the board;
     * with useTouch or no special selection all those marks are cleared.
     */
    private static void updateHighlights(boolean useTouch) {
        if (GameScreen.animZ == -1) {
            useTouch = true;
        }
        boolean canLeave = !useTouch && (GameScreen.cells[GameScreen.animZ].flags & 0x400) != 0;
        highlightDirty = false;
        int index = 0;
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                boolean hover = !useTouch && canLeave && GameScreen.canMerge(GameScreen.animZ, index);
                if (hover) {
                    GameScreen.cells[index].flags |= 0x1000;
                    highlightDirty = true;
                } else {
                    GameScreen.cells[index].flags &= 0xFFFFEFFF;
                }
                ++index;
            }
        }
    }

    /**
     * Adds index to the flood fill when there is room, it is not already marked, its colour bits
     * equal targetKind and its kind matches sourceKind; its clear time is delayed 50 ms per step
     * from the cursor. Returns the new count.
     */
    private static int addReachable(int index, int sourceKind, int targetKind, int count) {
        if (count == 64 || (GameScreen.cells[index].flags & 0x10) != 0) {
            return count;
        }
        if ((GameScreen.cells[index].flags & 7) != targetKind) {
            return count;
        }
        if (GameScreen.typesMatch(GameScreen.cells[index].kind, sourceKind)) {
            GameScreen.cells[index].flags |= 0x10;
            GameScreen.cellFlags[count++] = index;
            int row = index / 8;
            int col = index % 8;
            int dy = GameScreen.cursorRow2 - row > 0 ? GameScreen.cursorRow2 - row : -(GameScreen.cursorRow2 - row);
            int dx = GameScreen.cursorCol2 - col > 0 ? GameScreen.cursorCol2 - col : -(GameScreen.cursorCol2 - col);
            GameScreen.cells[index].endTime = choiceCount + (dy + dx) * 50;
        }
        return count;
    }

    // Chebyshev distance from (row, col) to the nearest marked cell or the cursor.
    private static byte computeDistance(int row, int col) {
        int n = 100;
        for (int k = 0; k < bestScore2; ++k) {
            int r = GameScreen.cellFlags[k] / 8;
            int c = GameScreen.cellFlags[k] % 8;
            int h = r - row > 0 ? r - row : -(r - row);
            int w = c - col > 0 ? c - col : -(c - col);
            int s = h > w ? h : w;
            if (s >= n) continue;
            n = s;
        }
        int k = GameScreen.cursorRow2;
        int c = GameScreen.cursorCol2;
        int h = k - row > 0 ? k - row : -(k - row);
        int d = c - col > 0 ? c - col : -(c - col);
        int s = h > d ? h : d;
        if (s < n) {
            n = s;
        }
        return (byte)n;
    }

    // Breadth-first search over the eight neighbours, collecting matching cells into cellFlags.
    private static void floodFillMark(int sourceKind, int targetKind, int rootRow, int rootCol) {
        // cellFlags is the queue: read walks it while count grows, and cells are marked on entry
        // so none is added twice.
        int rootIndex = rootRow * 8 + rootCol;
        GameScreen.cellFlags[0] = rootIndex;
        GameScreen.cells[GameScreen.cellFlags[0]].flags |= 0x10;
        GameScreen.cells[rootIndex].endTime = choiceCount;
        int row = 0;
        int col = 0;
        int count = 1;
        int read = 0;
        while (read != count) {
            int baseIndex = GameScreen.cellFlags[read];
            row = baseIndex / 8;
            col = baseIndex % 8;
            if (row > 0) {
                if (col > 0) {
                    count = GameScreen.addReachable(baseIndex - 1 - 8, sourceKind, targetKind, count);
                }
                count = GameScreen.addReachable(baseIndex - 8, sourceKind, targetKind, count);
                if (col < 7) {
                    count = GameScreen.addReachable(baseIndex + 1 - 8, sourceKind, targetKind, count);
                }
            }
            if (col > 0) {
                count = GameScreen.addReachable(baseIndex - 1, sourceKind, targetKind, count);
            }
            if (col < 7) {
                count = GameScreen.addReachable(baseIndex + 1, sourceKind, targetKind, count);
            }
            if (row < 7) {
                if (col > 0) {
                    count = GameScreen.addReachable(baseIndex - 1 + 8, sourceKind, targetKind, count);
                }
                count = GameScreen.addReachable(baseIndex + 8, sourceKind, targetKind, count);
                if (col < 7) {
                    count = GameScreen.addReachable(baseIndex + 1 + 8, sourceKind, targetKind, count);
                }
            }
            ++read;
        }
        GameScreen.bestScore2 = count;
    }

    /**
     * dx moves columns and dy rows.
     */
    private static void moveCursorBy(int dx, int dy) {
        GameScreen.setCursor(GameScreen.cursorRow2 + dy, GameScreen.cursorCol2 + dx);
    }

    private static void setCursor(int row, int col) {
        if (swapping) {
            return;
        }
        // The cursor is clamped to the board, 0..7 on both axes. Nothing moves while swapping is
        // set.
        if (col < 0) {
            col = 0;
        }
        if (col > 7) {
            col = 7;
        }
        if (row < 0) {
            row = 0;
        }
        if (row > 7) {
            row = 7;
        }
        GameScreen.cursorRow2 = row;
        GameScreen.cursorCol2 = col;
        GameScreen.tryMergeSelected();
        blinkOn = false;
    }

    /**
     * True for the same cell and its eight neighbours.
     */
    private static boolean isAdjacent(int indexA, int indexB) {
        int ra = indexA / 8;
        int rb = indexB / 8;
        int ca = indexA % 8;
        int cb = indexB % 8;
        int dr = ra - rb;
        int dc = ca - cb;
        boolean adj = dr >= -1 && dr <= 1 && dc >= -1 && dc <= 1;
        return adj;
    }

    /**
     * Two cells merge when the first is special or they are neighbours, their colour bits share
     * none, and their kinds match.
     */
    private static boolean canMerge(int indexA, int indexB) {
        if (indexA == -1 || indexB == -1) {
            return false;
        }
        if ((GameScreen.cells[indexA].flags & 0x400) == 0 && !GameScreen.isAdjacent(indexA, indexB)) {
            return false;
        }
        if ((GameScreen.cells[indexA].flags & 7 & (GameScreen.cells[indexB].flags & 7)) != 0) {
            return false;
        }
        return GameScreen.typesMatch(GameScreen.cells[indexA].kind, GameScreen.cells[indexB].kind);
    }

    // Looks for two cells that can merge and keeps them as the path; with showHint the path is
    // shown as the hint.
    private static boolean findPath(boolean showHint) {
        // Scans pairs in order and stops at the first; hidden or emptied cells (0x280) are
        // skipped.
        for (int a = 0; a < 64; ++a) {
            for (int b = 0; b < 64; ++b) {
                if (a != b && (cells[a].flags & 0x280) == 0 && (cells[b].flags & 0x280) == 0 && canMerge(a, b)) {
                    pathStartRow = a / 8;
                    pathStartCol = a % 8;
                    pathEndRow = b / 8;
                    pathEndCol = b % 8;
                    if (showHint) {
                        hintStartTime = choiceCount;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // The player may act while playing and the board is at rest.
    private static boolean canAct() {
        return gameState == 1 && isBoardIdle();
    }

    // Selects a cell, deselects it when it is chosen again, or starts moving the selected cell
    // onto one it can merge with; finishSwap completes the move.
    private static void chooseCell(int index) {
        // Only a cell the selection can merge with starts a move; picking the selected cell again
        // clears the selection.
        if (animZ != -1 && index != animZ && canMerge(animZ, index)) {
            if (animN++ == 0) {
                // The first move of the level is the one replayed once the level is won.
                animL = animZ;
                animK = index;
            }
            sourceIndex = animZ;
            anchorIndex = index;
            cells[animZ].flags |= 0x100;
            cells[animZ].endTime = choiceCount + 300;
            cells[animZ].duration = 300;
            swapping = true;
            hintStartTime = -1;
            updateHighlights(true);
            return;
        }
        animZ = index == animZ ? -1 : index;
        updateHighlights(animZ == -1);
    }

    /**
     * Copies every cell into the backup for the replay.
     */
    private static void saveBoardState() {
        for (int id = 0; id < GameScreen.cellCount; ++id) {
            GameScreen.cellBackup[id].kind = GameScreen.cells[id].kind;
            GameScreen.cellBackup[id].flags = GameScreen.cells[id].flags;
            GameScreen.cellBackup[id].x = GameScreen.cells[id].x;
            GameScreen.cellBackup[id].y = GameScreen.cells[id].y;
            GameScreen.cellBackup[id].endTime = GameScreen.cells[id].endTime;
            GameScreen.cellBackup[id].duration = GameScreen.cells[id].duration;
        }
    }

    /**
     * Puts back the snapshot without marks, slides or hiding, clears the distances and resets each
     * mark's stage, ready for the replay.
     */
    private static void restoreBoardState() {
        for (int id = 0; id < GameScreen.cellCount; ++id) {
            GameScreen.cells[id].kind = GameScreen.cellBackup[id].kind;
            GameScreen.cells[id].flags = GameScreen.cellBackup[id].flags;
            GameScreen.cells[id].x = GameScreen.cellBackup[id].x;
            GameScreen.cells[id].y = GameScreen.cellBackup[id].y;
            GameScreen.cells[id].endTime = GameScreen.cellBackup[id].endTime;
            GameScreen.cells[id].duration = GameScreen.cellBackup[id].duration;
            if ((GameScreen.cells[id].flags & 0x10) != 0) {
                GameScreen.cells[id].flags &= 0xFFFFFFEF;
            }
            GameScreen.cells[id].flags &= 0xFFFFFFF7;
            GameScreen.cells[id].flags &= 0xFFFFFF7F;
            GameScreen.cellHints[id] = 0;
        }
        for (int id = 0; id < GameScreen.animP; ++id) {
            enemyTimers[id] = 0;
        }
    }

    /**
     * Clears state bits 0x8 to 0x2000 on all cells, keeping the colour bits and 0x4000.
     */
    private static void clearHighlightFlags() {
        for (int id = 0; id < GameScreen.cellCount; ++id) {
            GameScreen.cells[id].flags &= ~0x3ff8;
        }
    }

    /**
     * Starts the replay (state 5): restores the level's start board, selects the first move's
     * source with the cursor on it, keeps the score so the replay cannot change it, and waits 750
     * ms.
     */
    private static void beginMove() {
        GameScreen.restoreBoardState();
        GameScreen.animZ = GameScreen.animL;
        anchorIndex = GameScreen.animK;
        GameScreen.selectedRow = GameScreen.animZ / 8;
        GameScreen.selectedCol = GameScreen.animZ % 8;
        GameScreen.cursorRow2 = GameScreen.selectedRow;
        GameScreen.cursorCol2 = GameScreen.selectedCol;
        matchedCount = 0;
        gemsFalling = false;
        gemsFlashing = false;
        gemsVanishing = false;
        swapping = false;
        highlightDirty = false;
        clearingCount = 0;
        hintStartTime = -1;
        GameScreen.savedDialogIndex = gameScore;
        GameScreen.animO = choiceCount + 750;
        GameScreen.bonusEarned = false;
        GameScreen.bonusReady = false;
        GameScreen.bonusActive = false;
        GameScreen.finished = false;
        GameScreen.setState(5);
    }

    /**
     * Replay step two: moves the cursor to the target, previews the merge and stores each cell's
     * distance to the marked cells; the next step waits another 750 ms.
     */
    private static void computeDistances() {
        GameScreen.animO = choiceCount + 750;
        GameScreen.bonusReady = true;
        GameScreen.cursorRow2 = anchorIndex / 8;
        GameScreen.cursorCol2 = anchorIndex % 8;
        GameScreen.tryMergeSelected();
        int index = 0;
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                GameScreen.cellHints[index] = GameScreen.computeDistance(row, col);
                ++index;
            }
        }
    }

    /**
     * Replay step three: performs the move by choosing the target; skipped once the replay was cut
     * short.
     */
    private static void cancelMove() {
        if (GameScreen.finished) {
            return;
        }
        GameScreen.animO = -1;
        GameScreen.bonusActive = true;
        GameScreen.chooseCell(anchorIndex);
    }

    /**
     * Cuts the replay short: marks it done with its deadline already past, so updateFrame moves to
     * the next level, and clears all board activity.
     */
    private static void finishMove() {
        GameScreen.finished = true;
        GameScreen.bonusEarned = true;
        GameScreen.bonusReady = false;
        GameScreen.bonusActive = false;
        GameScreen.animO = choiceCount - 1;
        matchedCount = 0;
        gemsFalling = false;
        gemsFlashing = false;
        gemsVanishing = false;
        swapping = false;
        highlightDirty = false;
        clearingCount = 0;
        hintStartTime = -1;
        GameScreen.clearHighlightFlags();
    }

    /**
     * The replay's second step is due.
     */
    private static boolean isSelectionReady() {
        return !GameScreen.bonusReady && choiceCount > GameScreen.animO;
    }

    /**
     * The replay's third step is due.
     */
    private static boolean isCancelReady() {
        return !GameScreen.bonusActive && choiceCount > GameScreen.animO;
    }

    /**
     * Holds the score at its saved value during the replay and reports when it has ended, so the
     * next level can start.
     */
    private static boolean restoreAndCheckEnd() {
        gameScore = GameScreen.savedDialogIndex;
        return GameScreen.bonusEarned && choiceCount > GameScreen.animO;
    }

    // Stores the level time in 5-second steps if it beats the saved best.
    private static boolean recordBestScore() {
        // Rounds to the nearest 5 s: 62.4 s gives 64900 / 1000 = 64, then 64 / 5 * 5 = 60, stored
        // as 12. Times over 600 s are not kept, and only a time lower than a non-zero best
        // replaces it.
        int m_score_tmp = (choiceCount - GameScreen.playTime + 2500) / 1000 / 5 * 5;
        int currentBest = extendedMode ? bestScoreHard : bestScore;
        if (m_score_tmp < 5) {
            m_score_tmp = 5;
        }
        if (m_score_tmp > 600) {
            return false;
        }
        int div = m_score_tmp / 5;
        if (currentBest != 0 && div >= currentBest) {
            return false;
        }
        if (extendedMode) {
            bestScoreHard = div < 255 ? div : 255;
        } else {
            bestScore = div < 255 ? div : 255;
        }
        GameScreen.settings[7] = (byte)bestScore;
        GameScreen.settings[8] = (byte)bestScoreHard;
        GameScreen.saveOptions();
        return true;
    }


  /**
   * Board grid geometry: 8 by 8 cells of 24 pixels, plus 16 sprite cells after the 64 board cells.
   */
  private static final int GRID = 8;
  private static final int CELL_SIZE = 24;
  private static final int MAX_SPRITES = 16;
  private static final int MAX_CELLS = 64;

  // draws the board cells (clear) or the animated sprite cells (!clear)
  private static void drawSprites(boolean clear) {
    // Board cells are drawn at their grid slots; sprite cells use cellXs and cellYs for their
    // slots and stop after 16.
    int x0 = boardX + 5;
    int y0 = boardY + 5;
    int gridW = GRID * CELL_SIZE + 1;
    int gridH = GRID * CELL_SIZE + 1;
    setClip(x0 - 1, y0 - 1, gridW, gridH);
    int shift = 0;
    if (highlightEndTime != -1 && choiceCount > highlightStartTime) {
      // Fraction of the hint window already elapsed, scaled to 0..255; it assumes choiceCount has
      // not passed highlightEndTime, otherwise ratio exceeds 255 and the shift goes negative and is
      // skipped.
      int ratio = 255 * (choiceCount - highlightStartTime) / (highlightEndTime - highlightStartTime);
      shift = ratio <= 128
        ? ratio * 12 / 128
        : (255 - ratio) * 12 / 128;
    }
    int i = clear ? 0 : MAX_CELLS;
    boolean done = false;
    for (int row = 0; !done && row < GRID; row++) {
      int x = x0;
      for (int col = 0; !done && col < GRID; col++) {
        int y = y0;
        if (!clear) {
          int slot = i - MAX_CELLS;
          if (slot >= MAX_SPRITES) {
            done = true;
            break;
          }
          x = cellXs[slot];
          y = cellYs[slot];
        }
        // Hidden and emptied cells are not drawn.
        if ((cells[i].flags & 0x80) != 0
            || (cells[i].flags & 0x200) != 0) {
          x += CELL_SIZE;
          i++;
          continue;
        }

        int ax = 0;
        int ay = 0;
        int alpha = 100;
        int dur = cells[i].duration;
        // Flag 0x2000 draws the cell at its own x and y instead of its slot.
        if ((cells[i].flags & 0x2000) != 0) {
          ax = cells[i].x - x;
          ay = cells[i].y - y;
        }
        // Flag 8 slides the cell: the offset shrinks linearly as choiceCount nears endTime, so the
        // cell moves from target toward its own slot; a later flag below overrides this offset.
        // Once the slide is over, the cell is drawn in its own slot until update clears the flag.
        if ((cells[i].flags & 8) != 0 && choiceCount <= cells[i].endTime) {
          ax = (cells[i].x - x) * (cells[i].endTime - choiceCount) / dur;
          ay = (cells[i].y - y) * (cells[i].endTime - choiceCount) / dur;
        }
        // Moving onto the anchor: the offset grows from 0 to the full distance over the move.
        if ((cells[i].flags & 0x100) != 0) {
          ax = (cells[anchorIndex].x - cells[i].x)
            * (dur - (cells[i].endTime - choiceCount)) / dur;
          ay = (cells[anchorIndex].y - cells[i].y)
            * (dur - (cells[i].endTime - choiceCount)) / dur;
        }
        // Fading in: invisible for 200 ms, then alpha rises to 100 over the next 200 ms, so
        // drawCell shows it after 300 ms.
        if ((cells[i].flags & 0x20) != 0) {
          int elapsed = cells[i].duration - (cells[i].endTime - choiceCount);
          if (elapsed < 200) {
            alpha = 0;
          } else {
            elapsed -= 200;
            alpha = 100 * elapsed / 200;
          }
        }
        // Vanishing: full for 1000 ms, then falling to 0 over 1000 ms, so drawCell drops it after
        // 1500 ms.
        if ((cells[i].flags & 0x800) != 0) {
          int elapsed = cells[i].duration - (cells[i].endTime - choiceCount);
          if (elapsed < 1000) {
            alpha = 100;
          } else {
            elapsed -= 1000;
            alpha = 100 - 100 * elapsed / 1000;
          }
        }
        // During the bulge, still cells around cursorRow and cursorCol are pushed outward by
        // shift, which peaks at 12 pixels mid-window.
        if (shift > 0 && ax == 0 && ay == 0
            && row >= cursorRow - 1 && row <= cursorRow + 1
            && col >= cursorCol - 1 && col <= cursorCol + 1) {
          if (col == cursorCol - 1) ax -= shift;
          if (col == cursorCol + 1) ax += shift;
          if (row == cursorRow - 1) ay -= shift;
          if (row == cursorRow + 1) ay += shift;
        }

        drawCell(i, x + ax, y + ay, alpha);
        x += CELL_SIZE;
        i++;
      }
      y0 += CELL_SIZE;
    }
    setClip(0, 0, 240, 320);
  }

  /**
   * No message box open, with the default font and no pending timers.
   */
  private static void resetState() {
    controlScheme = -1;
    controlsInverted = false;
    dialogStep = 0;
    deadline2 = -1;
    fontStyle = 1;
    dialogEndTime = -1;
    downKey = 0;
  }

  // message box size; taller for the animated schemes
  private static int dialogHeight() {
    return controlsInverted ? 134 : 101;
  }

  /**
   * Box width, 151 pixels.
   */
  private static int dialogWidth() {
    return 101 + 50;
  }

  // opens the message box for the given scheme; it stays for 'delay' time units
  private static void showMenu(int id, int delay) {
    controlScheme = id;
    dialogEndTime = -1;
    dialogStep = 0;
    deadline2 = -1;
    controlsInverted = false;
    downKey = 0;
    // Ids 6 and up are tutorials: their text shows for 1500 ms before the animation.
    if (id >= 6) {
      controlsInverted = true;
      deadline2 = choiceCount + 1500;
    }
    lastInputKey = 0x20B7E9;
    String text;
    switch (id) {
      case 0:
        lastInputKey = 0xCC161C;
        text = labelTexts[62];
        break;
      case 1:
        lastInputKey = 0x20B7E9;
        // Box 1 names the level through %1; box 5 shows the new best time with minutes in %1 and
        // seconds in %2.
        text = replacePlaceholder(labelTexts[61], new StringBuffer().append(currentLevel).toString(), 1);
        break;
      case 2:
        lastInputKey = 0x20B7E9;
        text = labelTexts[65];
        break;
      case 3:
        lastInputKey = 0xCC161C;
        if (hintShown) {
          text = labelTexts[64];
        } else {
          text = labelTexts[63];
        }
        break;
      case 4:
        lastInputKey = 0x20B7E9;
        text = labelTexts[66];
        break;
      case 5:
        {
          lastInputKey = 0x20B7E9;
          String partial = replacePlaceholder(labelTexts[67], formatHours(), 1);
          text = replacePlaceholder(partial, formatTime(), 2);
          break;
        }
      case 6:
        text = labelTexts[68];
        fontStyle = 0;
        break;
      case 7:
        text = labelTexts[69];
        fontStyle = 0;
        break;
      case 8:
        text = labelTexts[70];
        fontStyle = 0;
        break;
      case 9:
        text = labelTexts[71];
        fontStyle = 0;
        break;
      case 10:
        text = labelTexts[72];
        fontStyle = 0;
        break;
      case 11:
        text = labelTexts[73];
        fontStyle = 0;
        break;
      case 12:
        text = labelTexts[74];
        fontStyle = 0;
        break;
      case 13:
        text = labelTexts[75];
        fontStyle = 0;
        break;
      default:
        controlScheme = -1;
        return;
    }
    // The box is centred 12 pixels right of and below the board's middle, padded 4 pixels, with
    // all four alignment bits so it shrinks to the text.
    int bx = boardX + 101 + 12;
    int by = boardY + 101 + 12;
    int h = dialogHeight();
    int w = dialogWidth();
    layoutText(fontStyle, text, bx - (w >> 1), by - (h >> 1), w, h, 4, 4, 0x0F, true);
    // The box stays open until choiceCount reaches nextTick; see isWaiting.
    nextTick = choiceCount + delay;
  }

  // places 16 sprite positions around the base position and sets their low flag bits
  private static void linkSprites(int idx, int base) {
    // The first cell's own position is one cell right of base, so it slides in from there; slots 1
    // to 15 form a grid from two columns left to one right and two rows up to one down of base.
    cells[idx].x = cellXs[base] + CELL_SIZE;
    cells[idx].y = cellYs[base];
    cellXs[base + 1] = cellXs[base];
    cellYs[base + 1] = cellYs[base];
    cellXs[base + 2] = cellXs[base] - CELL_SIZE;
    cellYs[base + 2] = cellYs[base];
    cellXs[base + 3] = cellXs[base] - CELL_SIZE;
    cellYs[base + 3] = cellYs[base] - CELL_SIZE;
    cellXs[base + 4] = cellXs[base];
    cellYs[base + 4] = cellYs[base] - CELL_SIZE;
    cellXs[base + 5] = cellXs[base] + CELL_SIZE;
    cellYs[base + 5] = cellYs[base] - CELL_SIZE;
    cellXs[base + 6] = cellXs[base] - CELL_SIZE;
    cellYs[base + 6] = cellYs[base] + CELL_SIZE;
    cellXs[base + 7] = cellXs[base];
    cellYs[base + 7] = cellYs[base] + CELL_SIZE;
    cellXs[base + 8] = cellXs[base] + CELL_SIZE;
    cellYs[base + 8] = cellYs[base] + CELL_SIZE;
    cellXs[base + 9] = cellXs[base] - CELL_SIZE - CELL_SIZE;
    cellYs[base + 9] = cellYs[base] + CELL_SIZE;
    cellXs[base + 10] = cellXs[base] - CELL_SIZE - CELL_SIZE;
    cellYs[base + 10] = cellYs[base];
    cellXs[base + 11] = cellXs[base] - CELL_SIZE - CELL_SIZE;
    cellYs[base + 11] = cellYs[base] - CELL_SIZE;
    cellXs[base + 12] = cellXs[base] - CELL_SIZE - CELL_SIZE;
    cellYs[base + 12] = cellYs[base] - CELL_SIZE - CELL_SIZE;
    cellXs[base + 13] = cellXs[base] - CELL_SIZE;
    cellYs[base + 13] = cellYs[base] - CELL_SIZE - CELL_SIZE;
    cellXs[base + 14] = cellXs[base];
    cellYs[base + 14] = cellYs[base] - CELL_SIZE - CELL_SIZE;
    cellXs[base + 15] = cellXs[base] + CELL_SIZE;
    cellYs[base + 15] = cellYs[base] - CELL_SIZE - CELL_SIZE;

    cells[idx].flags |= 4;
    cells[idx + 1].flags |= 3;
    cells[idx + 2].flags |= 4;
    cells[idx + 3].flags |= 1;
    cells[idx + 4].flags |= 6;
    cells[idx + 5].flags |= 2;
    cells[idx + 6].flags |= 1;
    cells[idx + 7].flags |= 4;
    cells[idx + 8].flags |= 5;
    cells[idx + 9].flags |= 2;
    cells[idx + 10].flags |= 3;
    cells[idx + 11].flags |= 4;
    cells[idx + 12].flags |= 2;
    cells[idx + 13].flags |= 1;
    cells[idx + 14].flags |= 2;
    cells[idx + 15].flags |= 4;
  }

  /**
   * Sets up the sprite cells for tutorial id: clears all 16, places the ones the scheme uses with
   * their colour bits, and hides the rest.
   */
  private static void initSprites(int id) {
    for (int i = 0; i < MAX_SPRITES; i++) {
      int idx = i + MAX_CELLS;
      cells[idx].flags &= ~0x3ff8;
      cells[idx].flags &= ~7;
      cells[idx].kind = 0;
      cells[idx].x = 0;
      cells[idx].y = 0;
      cells[idx].endTime = -1;
    }

    int used = 0;
    switch (id) {
      case 6:
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5);
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        cells[MAX_CELLS].x = cellXs[0];
        cells[MAX_CELLS].y = cellYs[0] - CELL_SIZE;
        cells[MAX_CELLS].flags |= 0x2000;
        cellXs[1] = cellXs[0];
        cellYs[1] = cellYs[0];
        cellXs[2] = cellXs[0] - CELL_SIZE;
        cellYs[2] = cellYs[0];
        cells[MAX_CELLS].flags |= 2;
        cells[MAX_CELLS + 1].flags |= 1;
        cells[MAX_CELLS + 2].flags |= 4;
        used = 3;
        break;

      case 7:
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5) + CELL_SIZE;
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        cells[MAX_CELLS].x = cellXs[0];
        cells[MAX_CELLS].y = cellYs[0];
        cells[MAX_CELLS].flags |= 0x400;
        cellXs[1] = cellXs[0] - CELL_SIZE;
        cellYs[1] = cellYs[0];
        cellXs[2] = cellXs[0] - CELL_SIZE - CELL_SIZE;
        cellYs[2] = cellYs[0];
        cellXs[3] = cellXs[0] - CELL_SIZE - CELL_SIZE - CELL_SIZE;
        cellYs[3] = cellYs[0];
        cells[MAX_CELLS].flags |= 3;
        cells[MAX_CELLS + 1].flags |= 2;
        cells[MAX_CELLS + 2].flags |= 4;
        cells[MAX_CELLS + 3].flags |= 1;
        used = 4;
        break;

      case 8:
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5) - CELL_SIZE;
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        cellXs[1] = cellXs[0];
        cellYs[1] = cellYs[0];
        cells[MAX_CELLS].x = cellXs[0] + CELL_SIZE;
        cells[MAX_CELLS].y = cellYs[0];
        cells[MAX_CELLS].flags |= 0x2000;
        cells[MAX_CELLS].flags |= 5;
        cells[MAX_CELLS + 1].flags |= 2;
        cells[MAX_CELLS].kind = 6;
        used = 2;
        break;

      case 9:
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5);
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        cells[MAX_CELLS].flags |= 0x2000;
        linkSprites(MAX_CELLS, 0);
        used = 9;
        break;

      case 10:
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5);
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        cells[MAX_CELLS].flags |= 0x2000;
        linkSprites(MAX_CELLS, 0);
        cells[MAX_CELLS].kind = 4;
        cells[MAX_CELLS + 1].kind = 4;
        used = 9;
        break;

      case 11:
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5);
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        cells[MAX_CELLS].flags |= 0x2000;
        linkSprites(MAX_CELLS, 0);
        cells[MAX_CELLS].kind = 5;
        cells[MAX_CELLS + 1].kind = 5;
        used = 9;
        break;

      case 12:
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5);
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        linkSprites(MAX_CELLS, 0);
        cells[MAX_CELLS].flags |= 4;
        cellXs[1] += CELL_SIZE;
        used = 9;
        break;

      case 13:
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5);
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        cells[MAX_CELLS].flags |= 0x10;
        cells[MAX_CELLS].flags |= 0x2000;
        cells[MAX_CELLS].endTime = choiceCount;
        cells[MAX_CELLS].duration = 0;
        linkSprites(MAX_CELLS, 0);
        used = 9;
        for (int k = 0; k < 9; k++) {
          cells[MAX_CELLS + k].flags &= ~7;
        }
        cells[MAX_CELLS].flags |= 3;
        cells[MAX_CELLS + 1].flags |= 4;
        cells[MAX_CELLS + 2].flags |= 4;
        cells[MAX_CELLS + 3].flags |= 4;
        cells[MAX_CELLS + 4].flags |= 1;
        cells[MAX_CELLS + 5].flags |= 2;
        cells[MAX_CELLS + 6].flags |= 1;
        cells[MAX_CELLS + 7].flags |= 1;
        cells[MAX_CELLS + 8].flags |= 1;
        cells[MAX_CELLS + 9].flags |= 2;
        cells[MAX_CELLS + 10].flags |= 1;
        cells[MAX_CELLS + 11].flags |= 2;
        cells[MAX_CELLS + 12].flags |= 1;
        cells[MAX_CELLS + 13].flags |= 2;
        cells[MAX_CELLS + 14].flags |= 2;
        cells[MAX_CELLS + 15].flags |= 1;
        break;

      default:
        break;
    }

    // hide sprites beyond 'used'
    for (int k = used; k < MAX_SPRITES; k++) {
      int idx = k + MAX_CELLS;
      cells[idx].flags |= 0x80;
    }
  }

  // starts the timed sprite animations for the given scheme
  private static void setTimers(int id) {
    // Most schemes start the first sprite cell sliding to its slot over 1200 ms.
    switch (id) {
      case 6:
        cells[MAX_CELLS].flags |= 8;
        cells[MAX_CELLS].flags &= ~0x2000;
        cells[MAX_CELLS].endTime = choiceCount + 1200;
        cells[MAX_CELLS].duration = 1200;
        break;
      case 7:
        cells[MAX_CELLS].flags |= 0x400;
        cells[MAX_CELLS].endTime = choiceCount + 600;
        cells[MAX_CELLS].duration = 600;
        break;
      case 8:
        cells[MAX_CELLS].flags |= 8;
        cells[MAX_CELLS].flags &= ~0x2000;
        cells[MAX_CELLS].endTime = choiceCount + 1200;
        cells[MAX_CELLS].duration = 1200;
        break;
      case 9:
        cells[MAX_CELLS].flags |= 8;
        cells[MAX_CELLS].flags &= ~0x2000;
        cells[MAX_CELLS].endTime = choiceCount + 1200;
        cells[MAX_CELLS].duration = 1200;
        break;
      case 10:
        cells[MAX_CELLS].flags |= 8;
        cells[MAX_CELLS].flags &= ~0x2000;
        cells[MAX_CELLS].endTime = choiceCount + 1200;
        cells[MAX_CELLS].duration = 1200;
        break;
      case 11:
        cells[MAX_CELLS].flags |= 8;
        cells[MAX_CELLS].flags &= ~0x2000;
        cells[MAX_CELLS].endTime = choiceCount + 1200;
        cells[MAX_CELLS].duration = 1200;
        break;
      case 12:
        cells[MAX_CELLS].endTime = choiceCount + 350;
        cells[MAX_CELLS].duration = 350;
        break;
      case 13:
        cells[MAX_CELLS + 1].flags |= 0x10;
        cells[MAX_CELLS + 1].endTime = choiceCount + 1200;
        cells[MAX_CELLS + 1].duration = 1200;
        cells[MAX_CELLS + 2].flags |= 0x10;
        cells[MAX_CELLS + 2].endTime = choiceCount + 2400;
        cells[MAX_CELLS + 2].duration = 2400;
        cells[MAX_CELLS + 3].flags |= 0x10;
        cells[MAX_CELLS + 3].endTime = choiceCount + 3600;
        cells[MAX_CELLS + 3].duration = 3600;
        break;
      default:
        break;
    }
  }

  // per-frame sprite animation step for the given scheme
  private static void updateSprites(int id) {
    if (dialogEndTime != -1 && choiceCount > dialogEndTime) {
      dialogEndTime = -1;
      setTimers(id);
    }
    switch (id) {
      case 6:
        // Scheme 6: once the first cell arrives, the second takes both colour bits and the first
        // hides; the third then slides onto the second's place, merges with it and clears.
        if (choiceCount > cells[MAX_CELLS].endTime && cells[MAX_CELLS].endTime != -1) {
          int newType = (cells[MAX_CELLS].flags & 7) | (cells[MAX_CELLS + 1].flags & 7);
          cells[MAX_CELLS + 1].flags |= newType;
          cells[MAX_CELLS].flags |= 0x80;
          cells[MAX_CELLS].endTime = -1;
          cells[MAX_CELLS + 2].x = cellXs[2];
          cells[MAX_CELLS + 2].y = cellYs[2];
          cellXs[2] = cellXs[1];
          cellYs[2] = cellYs[1];
          cells[MAX_CELLS + 2].flags |= 8;
          cells[MAX_CELLS + 2].endTime = choiceCount + 1200;
          cells[MAX_CELLS + 2].duration = 1200;
        }
        if (choiceCount > cells[MAX_CELLS + 2].endTime && cells[MAX_CELLS + 2].endTime != -1
            && (cells[MAX_CELLS + 2].flags & 8) != 0) {
          int newType = (cells[MAX_CELLS + 1].flags & 7) | (cells[MAX_CELLS + 2].flags & 7);
          cells[MAX_CELLS + 2].flags |= newType;
          cells[MAX_CELLS + 1].flags |= 0x80;
          cells[MAX_CELLS + 2].flags &= ~8;
          cells[MAX_CELLS + 2].endTime = -1;
          cells[MAX_CELLS + 2].flags |= 0x40;
          cells[MAX_CELLS + 2].endTime = choiceCount + 1000;
          cells[MAX_CELLS + 2].duration = 1000;
          clearingCount = 1;
        }
        if (choiceCount > cells[MAX_CELLS + 2].endTime && cells[MAX_CELLS + 2].endTime != -1
            && (cells[MAX_CELLS + 2].flags & 0x40) != 0) {
          cells[MAX_CELLS + 2].flags |= 0x80;
          cells[MAX_CELLS + 2].endTime = -1;
        }
        break;

      // Scheme 7: the first cell waits, then slides to the third slot, merges with that cell and
      // clears it.
      case 7:
        if (choiceCount > cells[MAX_CELLS].endTime && cells[MAX_CELLS].endTime != -1) {
          if ((cells[MAX_CELLS].flags & 8) == 0) {
            cellXs[0] = cellXs[2];
            cellYs[0] = cellYs[2];
            cells[MAX_CELLS].flags |= 8;
            cells[MAX_CELLS].flags &= ~0x400;
            cells[MAX_CELLS].endTime = choiceCount + 1200;
            cells[MAX_CELLS].duration = 1200;
          } else {
            int newType = (cells[MAX_CELLS].flags & 7) | (cells[MAX_CELLS + 2].flags & 7);
            cells[MAX_CELLS + 2].flags |= newType;
            cells[MAX_CELLS].flags |= 0x80;
            cells[MAX_CELLS].endTime = -1;
            cells[MAX_CELLS + 2].flags |= 0x40;
            cells[MAX_CELLS + 2].endTime = choiceCount + 1000;
            cells[MAX_CELLS + 2].duration = 1000;
            clearingCount = 1;
          }
        }
        if (choiceCount > cells[MAX_CELLS + 2].endTime && cells[MAX_CELLS + 2].endTime != -1) {
          cells[MAX_CELLS + 2].flags |= 0x80;
          cells[MAX_CELLS + 2].endTime = -1;
        }
        break;

      case 8:
        if (choiceCount > cells[MAX_CELLS].endTime && cells[MAX_CELLS].endTime != -1) {
          int newType = (cells[MAX_CELLS].flags & 7) | (cells[MAX_CELLS + 1].flags & 7);
          cells[MAX_CELLS + 1].flags |= newType;
          cells[MAX_CELLS].flags |= 0x80;
          cells[MAX_CELLS].endTime = -1;
          cells[MAX_CELLS + 1].flags |= 0x40;
          cells[MAX_CELLS + 1].endTime = choiceCount + 1000;
          cells[MAX_CELLS + 1].duration = 1000;
          clearingCount = 1;
        }
        if (choiceCount > cells[MAX_CELLS + 1].endTime && cells[MAX_CELLS + 1].endTime != -1) {
          cells[MAX_CELLS + 1].flags |= 0x80;
          cells[MAX_CELLS + 1].endTime = -1;
        }
        break;

      // Schemes 9, 10 and 13 merge the first cell into the second and then clear several cells at
      // once, hiding them when the second cell's time runs out.
      case 9:
        if (choiceCount > cells[MAX_CELLS].endTime && cells[MAX_CELLS].endTime != -1) {
          int c = (cells[MAX_CELLS].flags & 7) | (cells[MAX_CELLS + 1].flags & 7);
          cells[MAX_CELLS + 1].flags |= c;
          cells[MAX_CELLS].flags |= 0x80;
          cells[MAX_CELLS].endTime = -1;
          clearingCount = 0;
          for (int i = 1; i < 9; i++) {
            cells[MAX_CELLS + i].flags |= 0x40;
            cells[MAX_CELLS + i].endTime = choiceCount + 1000;
            cells[MAX_CELLS + i].duration = 1000;
            clearingCount++;
          }
        }
        if (choiceCount > cells[MAX_CELLS + 1].endTime && cells[MAX_CELLS + 1].endTime != -1) {
          for (int i = 1; i < 9; i++) {
            cells[MAX_CELLS + i].flags |= 0x80;
            cells[MAX_CELLS + i].endTime = -1;
          }
        }
        break;

      case 10:
        if (choiceCount > cells[MAX_CELLS].endTime && (cells[MAX_CELLS].flags & 8) != 0) {
          int c = (cells[MAX_CELLS].flags & 7) | (cells[MAX_CELLS + 1].flags & 7);
          cells[MAX_CELLS + 1].flags |= c;
          cells[MAX_CELLS].flags &= ~8;
          cellXs[0] = cellXs[1] + CELL_SIZE;
          cellYs[0] = cellYs[1];
          clearingCount = 0;
          for (int i = 0; i < 9; i++) {
            if (i != 3 && i != 5 && i != 6 && i != 8 && i != 9 && i != 11
                && i != 12 && i != 13 && i != 15) {
              cells[MAX_CELLS + i].flags |= 0x40;
              cells[MAX_CELLS + i].endTime = choiceCount + 1000;
              cells[MAX_CELLS + i].duration = 1000;
              clearingCount++;
            }
          }
        }
        if (choiceCount > cells[MAX_CELLS + 1].endTime && cells[MAX_CELLS + 1].endTime != -1) {
          for (int i = 0; i < 9; i++) {
            if (i != 3 && i != 5 && i != 6 && i != 8 && i != 9 && i != 11
                && i != 12 && i != 13 && i != 15) {
              cells[MAX_CELLS + i].flags |= 0x80;
              cells[MAX_CELLS + i].endTime = -1;
            }
          }
        }
        break;

      case 11:
        if (choiceCount > cells[MAX_CELLS].endTime && cells[MAX_CELLS].endTime != -1) {
          int c = (cells[MAX_CELLS].flags & 7) | (cells[MAX_CELLS + 1].flags & 7);
          cells[MAX_CELLS + 1].flags |= c;
          cells[MAX_CELLS].flags |= 0x80;
          cells[MAX_CELLS].endTime = -1;
          cells[MAX_CELLS + 1].flags |= 0x40;
          cells[MAX_CELLS + 1].endTime = choiceCount + 1000;
          cells[MAX_CELLS + 1].duration = 1000;
          clearingCount = 1;
        }
        if (choiceCount > cells[MAX_CELLS + 1].endTime && cells[MAX_CELLS + 1].endTime != -1) {
          cells[MAX_CELLS + 1].flags |= 0x80;
          cells[MAX_CELLS + 1].endTime = -1;
          for (int i = 2; i < 9; i++) {
            cells[MAX_CELLS + i].kind = 6;
          }
        }
        break;

      case 12:
        if (choiceCount > cells[MAX_CELLS].endTime && cells[MAX_CELLS].endTime != -1) {
          // downKey counts timer expiries; the first two set 350-unit phases, from the third one
          // flag 0x4000 is set with 1050-unit phases, and after the fifth the sprite resets to
          // low bits 2 and the count restarts.
          downKey++;
          if (downKey >= 3) {
            cells[MAX_CELLS].flags |= 0x4000;
            cells[MAX_CELLS].endTime = choiceCount + 1050;
          }
          if (downKey == 4) {
            cells[MAX_CELLS].endTime = choiceCount + 1050;
          } else if (downKey > 4) {
            cells[MAX_CELLS].flags &= ~7;
            cells[MAX_CELLS].flags |= 2;
            cells[MAX_CELLS].endTime = -1;
            downKey = 0;
            cells[MAX_CELLS].flags &= ~0x4000;
          } else if (downKey < 3) {
            cells[MAX_CELLS].endTime = choiceCount + 350;
          }
        }
        break;

      case 13:
        if (cells[MAX_CELLS + 3].endTime != -1 && choiceCount > cells[MAX_CELLS + 3].endTime + 1200
            && (cells[MAX_CELLS + 3].flags & 0x10) != 0) {
          cells[MAX_CELLS + 3].endTime = -1;
          cells[MAX_CELLS].flags |= 8;
          cells[MAX_CELLS].flags &= ~0x2000;
          cells[MAX_CELLS].endTime = choiceCount + 1200;
          cells[MAX_CELLS].duration = 1200;
        }
        if (choiceCount > cells[MAX_CELLS].endTime && (cells[MAX_CELLS].flags & 8) != 0) {
          int c = (cells[MAX_CELLS].flags & 7) | (cells[MAX_CELLS + 1].flags & 7);
          cells[MAX_CELLS + 1].flags |= c;
          cells[MAX_CELLS].flags &= ~8;
          clearingCount = 0;
          for (int i = 0; i < 9; i++) {
            if (i < 4 || i > 8) {
              cells[MAX_CELLS + i].flags |= 0x40;
              cells[MAX_CELLS + i].endTime = choiceCount + 1000;
              cells[MAX_CELLS + i].duration = 1000;
              clearingCount++;
            }
          }
        }
        if (choiceCount > cells[MAX_CELLS + 1].endTime && cells[MAX_CELLS + 1].endTime != -1
            && (cells[MAX_CELLS + 1].flags & 0x40) != 0) {
          for (int i = 0; i < 9; i++) {
            if (i < 4 || i > 8) {
              cells[MAX_CELLS + i].flags |= 0x80;
              cells[MAX_CELLS + i].endTime = -1;
            }
          }
        }
        break;

      default:
        break;
    }
  }

  // true while a message box is open and its time has not run out
  private static boolean isWaiting() {
    boolean visible = false;
    if (choiceCount < nextTick && controlScheme >= 0) {
      visible = true;
    }
    return visible;
  }

  // draws a cell at its top-left corner; MIDP 2 cannot blend, so a half-faded cell is left out
  private static void drawCell(int i, int x, int y, int alpha) {
    if (alpha >= 50 && (cells[i].flags & 7) != 0) {
      drawSprite(gemFrames[cells[i].kind] + (cells[i].flags & 7) - 1, x, y, 20, 0);
    }
  }

  // minutes and seconds of the best time just recorded, which is kept in 5-second units
  private static String formatHours() {
    return String.valueOf((extendedMode ? bestScoreHard : bestScore) * 5 / 60);
  }

  /**
   * Seconds part of the best time, two digits: 13 units is 65 s, shown as 1 and 05.
   */
  private static String formatTime() {
    int seconds = (extendedMode ? bestScoreHard : bestScore) * 5 % 60;
    return (seconds < 10 ? "0" : "") + seconds;
  }

  // ends the current message box time immediately
  private static void markTick() {
    nextTick = choiceCount;
  }

	/**
	 * Draws a framed box centred on (centerX, centerY): black fill inset 5 pixels, corner sprites,
	 * edges tiled every 9 pixels across and 14 down, and sprite 117 in the middle when showCenter
	 * is set.
	 */
	private static void drawBox(int centerX, int centerY, int width, int height, boolean showCenter) {
	    int left   = centerX - (width  >> 1);
	    int top    = centerY - (height >> 1);
	    int right  = left + width;
	    int bottom = top  + height;

	    graphics.setColor(0);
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
	        drawSprite(117, centerX, centerY, 3, 0);
	    }
	}
	/**
	 * While a box is open: at deadline2 the tutorial text gives way to its animation, whose timers
	 * start 1000 ms later; afterwards the animation advances every step.
	 */
	private static void tickPrompt() {
	    if (!isWaiting()) 
	        return;
	    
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
	
	/**
	 * Draws the open box: while dialogStep is 0 its wrapped text with the centre sprite; once
	 * animating, the box, the sprite cells and their bursts, with the cursor or a stage icon in
	 * the middle for schemes 9 and 12.
	 */
	private static void drawSelectionPanel() {
	    if (!isWaiting())
	        return;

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
	            
	            drawSprite(cursorFrame, iconX, iconY, 3, 0);
	            break;

	        case 12:
	            baseX = boardX + 5;
	            baseY = boardY + 5;

	            iconX = (baseX + (101 - 5)) + (107 - 95);
	            iconY = (baseY + (101 - 5)) + (107 - 95);
	            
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

	/**
	 * Highest unlocked level of the current mode.
	 */
	private static int getMaxLevel() {
		if (!extendedMode) return unlockedNormal;
		return unlockedExtended;
	}

	/**
	 * Starts the picker at the highest unlocked level, at least 1, and measures its row: the
	 * number between two arrows, four '<' widths plus a line height wide, centred at x 120.
	 */
	private static void initLevelSelect() {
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
	    listLeft = 120 - (listHeight >> 1);
	    cancelKey = listLeft + listHeight;
	}

	/**
	 * Starting above level 1 grants 5000 points per skipped level: level 3 starts with 10000.
	 */
	private static void startSelectedLevel() {
	    int level = keyRepeat;
	    int offset = 0;

	    if (keyRepeat > 1) {
	        offset = (keyRepeat - 1) * 5000;
	    }

	    int startOffset = offset;
	    startLevel(level, startOffset);
	}

	private static void clearScrollState() {
		heldKey = 0;
	}
		
	/**
	 * While an arrow key is held, steps the level every 500 ms of frameTime in its direction when
	 * that way is open.
	 */
	private static void handleHoldRepeat(boolean allowDecrement, boolean allowIncrement) {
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
	
	/**
	 * The keys at indexTable[4] to [6] start the chosen level, back (43) returns, and the arrow
	 * pairs at indexTable[17] and [19] step down or up once and arm the repeat.
	 */
	private static void handleLevelSelectKey(int key) {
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
	        // drawn highlighted in this frame, and further presses are ignored until drawLevelArrows
	        // sets it back to 3 in a later one.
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
		// counter extendedMode selects.
		if (keyRepeat < getMaxLevel()) {
			keyRepeat++;
	    }       
    }
	
	/**
	 * Lower bound of the picker is level 1.
	 */
	private static void decrementLevel() {
		if (keyRepeat > 1) {
			keyRepeat--;
	    }       
    }

	/**
	 * Draws the picker: shadowed arrows, greyed when that way is closed and highlighted just after
	 * a press, with the level number between them. It also clears the pressed state and drives
	 * hold repeat, since it runs once per frame.
	 */
	private static void drawLevelArrows() {
	    boolean canDecrement = false;
	    
	    if (keyRepeat > 1) 
	    	canDecrement = true;
	    
	    boolean leftEnabled = canDecrement;
	    boolean canIncrement = false;
	    
	    if ((getMaxLevel() > 1) && (keyRepeat < getMaxLevel())) 
	    	canIncrement = true;
	        
	    boolean rightEnabled = canIncrement;
	    int arrowSize = getFontHeight(1024) - (getFontHeight(1024) % 2);
	    
	    int leftX = listLeft;
	    int arrowMidY = listTop + (arrowSize >> 1);
	    int arrowTipX  = listLeft + (arrowSize >> 1);
	    int arrowTop = listTop;
	    int arrowTipX2 = listLeft + (arrowSize >> 1);
	    int arrowBottom = listTop + arrowSize;
	    
	    graphics.setColor(8105727);
	    DirectUtils.getDirectGraphics(graphics).fillTriangle(leftX - 1, arrowMidY + 1, arrowTipX - 1, arrowTop + 1, arrowTipX2 - 1, arrowBottom + 1, 0xFF000000 | (graphics.getColor() & 0xFFFFFF));

	    String text;
	    
	    if ((lastKeyCode == 1) || 
	        (lastKeyCode == 2)) {
	        if (frameTime > pressStartTime) 
	        	lastKeyCode = 3;            
	    }
	    
	    handleHoldRepeat(leftEnabled, rightEnabled);
	    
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

	/**
	 * Resets progress to level 1 with no score; on first run (settings[10] 0) clears settings[9]
	 * and sets [10]; restores the unlocks and best times from their option bytes read unsigned;
	 * allocates the level arrays.
	 */
	private static void loadSettings() {
	    backgroundReady = false;
	    gameScore   = 0;
	    currentLevel   = 1;
	    gameState     = 0;
	    dialogTimer   = 0;
	    loadingTicks         = -1;
	    endingIndex   = -1;
	    endingTimer   = -1;
	    extendedMode    = false;
	    dotCount     = 0;

	    if (settings[10] == 0) {
	        settings[9]  = 0;
	        settings[10] = 1;
	        saveOptions();
	    }

	    resetIntro();
	    unlockedNormal  = settings[5] & 0xFF;
	    unlockedExtended = settings[6] & 0xFF;
	    bestScore     = settings[7] & 0xFF;
	    bestScoreHard = settings[8] & 0xFF;

	    allocateBoard();
	}
			
	/**
	 * Saves level, score and mode to 'savegame'; settings[11] is cleared while writing and set
	 * once the record has been written, and the continue entry follows it.
	 */
	private static void saveGame(int lines, int index) {
		settings[11] = 0;
	        	      	        
		try {
			saveBuffer = new ByteArrayOutputStream();
			saveDataStream = new DataOutputStream(saveBuffer);
			saveDataStream.writeInt(lines);
			saveDataStream.writeInt(index);
			saveDataStream.writeBoolean(extendedMode);
			byte[] bytes = saveBuffer.toByteArray();
			saveBuffer = null;
			saveDataStream = null;
			writeRecord("savegame", bytes);
			settings[11] = 1;
			saveOptions();
		} catch (Exception e) {
		}
		updateContinueItem();
	}
		
	/**
	 * Resumes from the save when it is flagged, otherwise level 1 with no score in normal mode; a
	 * bad record keeps whatever fields were read before the error.
	 */
	private static void loadGame() {
		gameScore = 0;
	    currentLevel = 1;
	    extendedMode = false;

	    if (settings[11] == 1) {
	    	byte[] bytes = readRecord("savegame");

	    	if (bytes != null) {
		    	try {
			    	loadBytesStream = new ByteArrayInputStream(bytes);
				    dataReader = new DataInputStream(loadBytesStream);
				    currentLevel = dataReader.readInt();
				    gameScore = dataReader.readInt();
				    extendedMode = dataReader.readBoolean();
				    loadBytesStream = null;
				    dataReader = null;
	            } catch (Exception e) {
	            }
	        }
	    }
	}

	/**
	 * Forgets the save and hides the continue entry.
	 */
	private static void resetSave() {
		settings[11] = 0;
		updateContinueItem();
		saveOptions();
	}
	
	/**
	 * Starts play: restarts the game clock, loads the play images, strings and sounds while the
	 * loading bar shows, prepares the level arrays and starts currentLevel.
	 */
	private static void startNewGame() {
	    choiceCount = 0;
	    choiceResult = 0;
	    loadingTicks = 0;
	    
	    loadImageGroup(3);
	    loadStrings(3);
	    loadSoundGroup(1);
	    
	    exitFlag = false;
	    needsRedraw = true;
	    initLevel();
	    resetLevel();
	    loadingTicks = -1;
	}
	
	/**
	 * Frees the level when play ends.
	 */
	private static void resumeGame() {
		freeLevel();
	}

	/**
	 * Makes updateFrame end play on its next step.
	 */
	private static void requestExit() {
		exitFlag = true;
	}

	/**
	 * Game over: drops the save, ends play, resets level and score, and records the final score,
	 * which may open name entry.
	 */
	private static void endGame() {
	    resetSave();

	    int mode = extendedMode ? 1 : 0;
	    requestExit();
	    setState(0);

	    int finalScore = gameScore;
	    gameScore = 0;
	    currentLevel = 1;

	    recordScore(mode, finalScore);
	}

	/**
	 * Play keys. While a box is open any move, select or hint key closes it; during the replay the
	 * same keys cut it short. While playing, the pairs at indexTable[17] to [26] and number keys
	 * 1, 3, 7 and 9 move the cursor in eight directions or select, 44 asks for a hint, and 43
	 * pauses.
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

	    // Once dialogTimer is -1, star (92) completes the level, pound (85) ends it, and number
	    // keys 0, 1 and 3 change unlock counts, clear best times and unlocks, or reset colour
	    // bits.
	    if (dialogTimer == -1) {
	        if (containsKey(key, 92)) {
	        	matchedCount = maxProgress;
	        	updateProgressBar();
	        } else if (containsKey(key, 85)) {
	        	setState(2);
	        } else if (containsKey(key, 98)) {
	            if (extendedMode) unlockedExtended++; else unlockedNormal++;
	            if (unlockedNormal  > 20) unlockedNormal  = 0;
	            if (unlockedExtended > 20) unlockedExtended = 0;
	            settings[5] = (byte)unlockedNormal;
	            settings[6] = (byte)unlockedExtended;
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
	            resetGemStates();
	        }
	        return;
	    }

	    // The sequence 9, #, # sets dialogTimer to -1: 9 toggles between 0 and 1, # moves 1 to 2
	    // and 2 to -1, and # at 0 keeps 0.
	    if (containsKey(key, 107)) {
	        int next = 0;
	        
	        if (dialogTimer == 0) 
	        	next = 1;
	        dialogTimer = next;
	        return;
	    }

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

	/**
	 * One play step on the game clock; returns false once exitFlag ends the game.
	 */
	private static boolean updateFrame() {
	    if (exitFlag)
	    	return false;
		
	    choiceResult = frameDelta;

	    // Steps are capped at 200 ms so a stall cannot jump the game clock forward.
	    if (choiceResult > 200) {
	    	choiceResult = 200;
	    }

	    // choiceCount is the game clock that every deadline here compares against: deadline,
	    // deadline2, endingIndex, effectEndTime and dialogEndTime.
	    choiceCount += choiceResult;
	    hasUpdated = true;
	    updateSparks();

	    // The delayed sound plays once its time has passed.
	    if (endingIndex != -1 && choiceCount > endingIndex) {
	    	endingIndex = -1;
	        scheduleNow(endingTimer);
	    }

	    switch (gameState) {
	        case 0:
	            setState(4);
	            break;

	        case 1:
	            update();
	            updateProgressBar();
	            break;

	        case 2:
	            update();
	            updateProgressBar();
	            
	            // No move left: when box 3 closes, box 0 follows for 2.1 s; when that one closes
	            // the game ends.
	            if (!isWaiting()) {
	                if (controlScheme == 3 || hintShown) {
	                    scheduleNow(3);
	                    showMenu(0, 2100);
	                    hintShown = false;
	                } else {
	                    endGame();
	                }
	            }
	            break;

	        case 3:
	            update();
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
	            update();
	            if (!isWaiting()) {
	            	effectDuration = 512;
		            effectEndTime = choiceCount + effectDuration;
		            effectId = 1007;
	            }

	            if (!isWaiting()) {
	            	boolean handled = false;

	                if (controlScheme == 1) {
	                    handled = true;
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

	                if (!handled) {
	                	stopMusic();
	                	isPaused = false;
	                	scheduleNow(7);
	                	resetState();
	                	setState(1);
	                }
	            }
	            break;

	        case 5: 
	            if (!finished) {
	                update();
	                updateProgressBar();
	            }
		    if (!finished && isSelectionReady()) {
		                computeDistances();
		            }

		    if (!finished && isCancelReady()) {
		                cancelMove();
		            }

		    if (restoreAndCheckEnd()) {
		        currentLevel++;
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
            // Saves currentLevel + 1 so a later load resumes at the next level rather than replaying
            // the one just finished.
            saveGame(currentLevel + 1, gameScore);
            startClearAll();
            break;

        case 4:
        	showMenu(1, 2000);
            break;

        default:
            break;
    	}

    	gameState = state;
	}

	private static void renderFrame() {
		if (gameState == 0) {
			drawBackdrop(false, false, false);
	    } else {
	        if (needsRedraw) {
	        	drawSoftKeys(-1, -1);
	        }

	        drawPlayfield();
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

	        if (extendedMode) {
	        	drawTimer();
	        }
			drawEffects();
	        drawSelectionHint();
			drawSelectionPanel();
	    }
	    needsRedraw = false;
	}
	
	private static void handleTap() {
	    if (canAct()) {
	        chooseCell(cursorRow2 * 8 + cursorCol2);
	    }
	}

	private static void tryHint() {
	    if (canAct()) {
	        findPath(true);
	    }
	}

	// Plays the sound of a game event once, at once.
	private static void scheduleNow(int id) {
	    playSound(id, 1);
	}

	/**
	 * First layer of the play screen: backdrop, level, score and progress bar, then the board's
	 * well. While a bomb shakes the screen, this and every later layer is drawn shifted sideways.
	 */
	private static void drawPlayfield() {
	    drawBackdrop(false, false, false);
	    drawNumber(currentLevel, boardX + 5, panelTextY, 1, 20, 92);
	    drawNumber(animY, panelTextX, panelTextY, 1, 17, 92);
	    graphics.setColor(3355435);
	    graphics.fillRect(boardX, boardBottom + 6, 203, 8);
	    graphics.setColor(8105727);
	    graphics.fillRect(boardX, boardBottom + 6, animV, 8);
	    int shake = shakeStrength - (choiceCount - shakeStart) / 50;
	    if (shake > 0 && choiceCount >= shakeStart) {
	        graphics.translate((choiceCount & 64) == 0 ? shake : -shake, 0);
	    }
	    graphics.setColor(0);
	    graphics.fillRect(boardX + 4, boardY + 4, 194, 194);
	    graphics.setColor(8105727);
	    graphics.drawRect(boardX + 3, boardY + 3, 195, 195);
	}

	private static void drawBanner() {
	    if (logoFits) {
	        drawSprite(5, logoX, logoY, 20, 0);
	    }
	}

	// Flags of the board cells, drawn under the piece: cells marked to clear (0x10) in white,
	// cells about to lose a colour (0x4000) in red, special cells (0x400) with the sparkle.
	private static void drawFlags() {
	    for (int i = 0; i < 64; i++) {
	        int x = boardX + 5 + i % 8 * 24;
	        int y = boardY + 5 + i / 8 * 24;
	        if ((cells[i].flags & 0x280) != 0) {
	            continue;
	        }
	        if ((cells[i].flags & 0x4010) != 0) {
	            graphics.setColor((cells[i].flags & 0x4000) != 0 ? 13375004 : 16777215);
	            graphics.fillRect(x, y, 24, 24);
	        }
	        if ((cells[i].flags & 0x400) != 0) {
	            drawSprite(sparkleFrame, x + 12, y + 12, 3, 0);
	        }
	    }
	}

	// Timed marks of the extended mode; the icon shows how far the mark's timer has run.
	private static void drawNodes() {
	    for (int i = 0; i < animP; i++) {
	        drawSprite(86 + enemyTimers[i], boardX + 17 + enemyCol[i] * 24, boardY + 17 + enemyRow[i] * 24, 3, 0);
	    }
	}

	// Bomb cells; bombRows holds their rows and bombColumns their columns.
	private static void drawMarkers() {
	    for (int i = 0; i < bombCount; i++) {
	        drawSprite(38, boardX + 17 + bombColumns[i] * 24, boardY + 17 + bombRows[i] * 24, 3, 0);
	    }
	}

	// The two cells of the hint stay outlined until the next move.
	private static void drawHint() {
	    if (hintStartTime != -1) {
	        graphics.setColor(16777215);
	        graphics.drawRect(boardX + 5 + pathStartCol * 24, boardY + 5 + pathStartRow * 24, 23, 23);
	        graphics.drawRect(boardX + 5 + pathEndCol * 24, boardY + 5 + pathEndRow * 24, 23, 23);
	    }
	}

	// The selected cell is outlined, and the cursor frame stands over the cursor cell.
	private static void drawCursor() {
	    if (animZ != -1) {
	        graphics.setColor(16776960);
	        graphics.drawRect(boardX + 5 + animZ % 8 * 24, boardY + 5 + animZ / 8 * 24, 23, 23);
	    }
	    drawSprite(cursorFrame, boardX + 17 + cursorCol2 * 24, boardY + 17 + cursorRow2 * 24, 3, 0);
	}

	// Clearing cells (flag 0x40) burst in three frames once their delay has passed: board cells
	// at their grid places, the message box's sprite cells at cellXs/cellYs.
	private static void drawExplosions(boolean board) {
	    int first = board ? 0 : 64;
	    for (int i = first; i < first + (board ? 64 : 16); i++) {
	        int elapsed = cells[i].duration - (cells[i].endTime - choiceCount);
	        if ((cells[i].flags & 0xC0) == 0x40 && elapsed >= 0 && elapsed < cells[i].duration) {
	            int x = board ? boardX + 5 + i % 8 * 24 : cellXs[i - 64];
	            int y = board ? boardY + 5 + i / 8 * 24 : cellYs[i - 64];
	            drawSprite(43 + elapsed * 3 / cells[i].duration, x + 12, y + 12, 3, 0);
	        }
	    }
	}

	// Time spent on the level, in minutes and seconds; the colon blinks with blinkDir.
	private static void drawTimer() {
	    int seconds = (choiceCount - playTime) / 1000;
	    String text = seconds / 60 + (blinkDir > 0 ? ":" : " ") + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
	    graphics.setColor(16777215);
	    drawColor = 0;
	    drawText(1024, text, 120, panelTextY, 17);
	}

	// Sparks of a chain, and the combo text drifting away from it.
	private static void drawEffects() {
	    drawSparks();
	    if (comboTextTime != -1) {
	        graphics.setColor(16777215);
	        drawColor = 0;
	        drawText(1024, comboText, toScreenX(comboTextX), toScreenY(comboTextY), 36);
	    }
	}

	// Cells that the selected special cell can reach (flag 0x1000).
	private static void drawSelectionHint() {
	    if (highlightDirty) {
	        graphics.setColor(65280);
	        for (int i = 0; i < 64; i++) {
	            if ((cells[i].flags & 0x1000) != 0) {
	                graphics.drawRect(boardX + 6 + i % 8 * 24, boardY + 6 + i / 8 * 24, 21, 21);
	            }
	        }
	    }
	}

	// World coordinates are 16.16 fixed point; one cell spans 24 pixels.
	private static int toScreenX(int worldX) {
	    return boardX + ((worldX * 24) >> 16);
	}

	private static int toScreenY(int worldY) {
	    return boardY + ((worldY * 24) >> 16);
	}

	private static int toWorldX(int screenX) {
	    return ((screenX - boardX) * 65536) / 24;
	}

	private static int toWorldY(int screenY) {
	    return ((screenY - boardY) * 65536) / 24;
	}
	
	public GameScreen() {
		super(false);
	}

	public GameScreen(Screen midlet) {
		super(false);
		GameScreen.midlet = midlet;
	    instance = this;
	    setFullScreenMode(true);
	    gameThread = new Thread(this);
	}
}
