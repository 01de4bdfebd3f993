import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Game canvas: shared static state, the PNG encoder for packed images,
// image and sound loading, and the font and text drawing helpers.
public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] buffer;
    public static int crc;
    public static int frameCounter;
    public static int cursor2;
    public static boolean alphaFlag;
    public static final byte TYPE_IHDR[] = "IHDR".getBytes();
    public static final byte PNG_PLTE_TYPE[] = "PLTE".getBytes();
    public static final byte TYPE_TRNS[] = "tRNS".getBytes();
    public static final byte PNG_IEND_TYPE[] = "IEND".getBytes();
    public static final byte PNG_IDAT_TYPE[] = "IDAT".getBytes();
    public static short[][] levelMap;
    public static boolean palettesLoaded = false;
    public static byte[] buffer2 = new byte[4096];
    public static byte[] data = new byte[35394];
    public static int bufferOffset;
    public static boolean soundEnabled;
    public static int bufferLength;
    public static int loadedCount;
    public static Image[] images = new Image[160];
    private static boolean[] soundLoaded;
    private static int currentMusicId;
    private static byte[][] musicData;
    private static PlayerListener musicListener = new PlayerListener() {

        public final void playerUpdate(Player player, String s, Object obj) {
        }

    };
    private static Player player;
    private static VolumeControl volumeControl;
    private static Sound sounds[];
    private static int currentSoundId;
    private static boolean hasPendingInput = false;
    public static Font font = Font.getFont(64, 1, 8);
    public static Font fontBoldMedium = Font.getFont(64, 1, 0);
    public static Font fontBoldLarge = Font.getFont(64, 1, 16);
    public static Font font2 = Font.getFont(0, 0, 8);
    public static int drawColor;
    public static int fontKey = -1;
    public static int activeKey = -1;
    public static Graphics fontGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int frame;
    public static int frameTime;
    public static int menuCursorX;
    public static int frameDelta;
    public static boolean blinkPhase;
    public static int blinkStart;
    public static boolean hasSolution;
    public static int layoutY;
    public static int moveCount2;
    public static int animTick;
    public static int animFrame2;
    public static int hudY;
    public static int scoreSlots[] = new int[4];
    public static byte settings[];
    public static byte header[];
    public static short indexTable[];
    public static int cellOffsets[];
    public static boolean canContinue;
    public static boolean isLevelComplete;
    public static byte boardStyle;
    public static boolean hidden;
    public static int resourceId;
    public static DataInputStream resourceStream;
    public static boolean running = true;
    public static long lastLightsTime = 0L;
    public static String labelTexts[] = new String[78];
    public static int counters[] = new int[20];
    public static boolean flags[] = new boolean[110];
    public static boolean itemSelected[] = new boolean[20];
    public static int cursorPulse = 0;
    public static boolean gameOver;
    public static Graphics graphics;
    public static boolean isDialogShown = false;
    public static boolean hasSave;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveDataStream;
    public static ByteArrayInputStream loadBytesStream;
    public static DataInputStream dataReader;
    public static boolean inGame;
    public static boolean inPlay;
    public static boolean showingLoading;
    public static boolean hidden2;
    public static boolean hasUpdated;
    public static boolean needsRedraw;
    public static Screen midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int cursorPulseZ;
    public static Object lock = new Object();
    public static boolean idleFlag;
    public static boolean exitRequested;
    public static boolean inTitle;
    public static boolean inDialog;
    public static boolean isBusy;
    public static boolean isFinished;
    public static int selectedIndexA;
    public static String dialogText;
    public static int bonusCounts[] = new int[5];
    public static int cursorStack[] = new int[5];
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
    public static int[] levelData;
    public static String[] labels;
    public static int linesPerPage;
    public static int colCount;
    public static int cursorX;
    public static int cursorY;
    public static int[] lineFlags = new int[150];
    public static String[] lineText = new String[150];
    public static String[] messages = new String[150];
    public static boolean hasPendingInput2;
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
    public static int dialogX;
    public static int comboCount;
    public static int dialogWidth;
    public static String hint;
    public static String message;
    public static int messageTimer;
    public static boolean inSubmenu;
    public static int jumpVelocity;
    public static int gravity;
    public static int animFrame;
    public static int ceilingY;
    public static byte[] levelBytes;
    public static byte[] paletteBytes;
    public static boolean leftHeld;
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
    public static Random random;
    public static int[] effectSlots;
    public static int animH;
    public static int animI;
    public static int animJ;
    public static int[] pathLengths;
    public static int[] levelWidths;
    public static int[] cellFlags;
    public static Cell[] cells;
    public static int cellCount;
    public static Cell[] cellBackup;
    public static int animK;
    public static int animL;
    public static int animM;
    public static byte[] cellHints;
    public static int animN;
    public static int animO;
    public static boolean bonusEarned;
    public static boolean bonusReady;
    public static boolean bonusActive;
    public static boolean finished;
    public static int[] cellXs;
    public static int[] cellYs;
    public static int animP;
    public static int[] enemyRow;
    public static int[] enemyCol;
    public static int[] enemyTimers;
    public static int animQ;
    public static int animR;
    public static int[] markX;
    public static int[] markY;
    public static int animS;
    public static int animStep;
    public static int animNextTime;
    public static int animV;
    public static int animW;
    public static int animX;
    public static int animY;
    public static int animZ;
    public static int selectedRow;
    public static int selectedCol;
    public static int anchorIndex;
    public static int hoverIndex;
    public static int focusIndex;
    public static int lastSelectedA;
    public static int lastSelectedB;
    public static int flashUntil;
    public static int cursorRow;
    public static int cursorCol;
    public static int pathStartRow;
    public static int pathStartCol;
    public static int pathEndRow;
    public static int pathEndCol;
    public static int hintStartTime;
    public static int hintDeadline;
    public static int counterX;
    public static int infoY;
    public static int controlX;
    public static int controlY;
    public static int blinkTime;
    public static int blinkDir;
    public static int maxProgress;
    public static int matchedCount;
    public static int activeCount;
    public static boolean hasKey;
    public static boolean hasMap;
    public static boolean hasFlag;
    public static boolean hasBadge;
    public static int bestScore2;
    public static boolean highlightDirty;
    public static int hintTime;
    public static boolean blinkOn;
    public static int cursorIcon;
    public static int menuDeadline;
    public static int cursorRow2;
    public static int cursorCol2;
    public static int boardX;
    public static int boardY;
    public static int frameRate;
    public static boolean firstLoad;
    public static int dialogX2;
    public static boolean hasDialog;
    public static int barWidth;
    public static int dialogY;
    public static int iconIndices[];
    public static int fadeTimer;
    public static int fadeLevel;
    public static int dropChance;
    public static boolean flagSpecial;
    public static boolean flagBonusA;
    public static boolean flagBonusB;
    public static int extraA;
    public static int extraB;
    public static int bonusTime;
    public static String currentLabel;
    public static int bonusX;
    public static int bonusY;
    public static int levelIndex;
    public static int dropInterval;
    public static int deadline;
    public static byte[] levelData2;
    public static int bestScore;
    public static int bestScoreHard;
    public static int playTime;
    public static boolean bombTriggered;
    public static boolean flashB;
    public static boolean colBombTriggered;
    public static int creditsY;
    public static int creditsSpeed;
    public static int barMargin;
    public static int menuCount;
    public static boolean hintShown;
    public static int bannerX;
    public static int minSize;
    public static int availHeight;
    public static int brightness;
    public static int difficulty;
    public static int effectSound;
    public static int controlScheme;
    public static int nextTick;
    public static int lastInputKey;
    public static int fontStyle;
    public static boolean controlsInverted;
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
     * Standard CRC-32 update using the reflected polynomial; the table is built lazily on first
     * use. The caller owns the running value in crc.
     */
    private static void updateCrc(byte bytes[], int length)
    {
        if(buffer == null)
            buildCrcTable();
        for(int i = 0; i < length; i++)
            crc = buffer[(crc ^ bytes[i]) & 0xff] ^ crc >>> 8;

    }

    /**
     * Writes a big-endian int into the chunk scratch buffer buffer2.
     */
    private static void putInt(int offset, int value)
    {
        buffer2[offset] = (byte)(value >>> 24);
        buffer2[offset + 1] = (byte)(value >>> 16 & 0xff);
        buffer2[offset + 2] = (byte)(value >>> 8 & 0xff);
        buffer2[offset + 3] = (byte)(value & 0xff);
    }

    /**
     * Appends to the PNG output in data and advances frameCounter, which is the write cursor for
     * the file being built.
     */
    private static void appendBytes(byte[] bytes, int length)
    {
        for(int i = 0; i < length; i++)
            data[frameCounter++] = bytes[i];

    }

    private static void appendInt(int value)
    {
        data[frameCounter++] = (byte)(value >>> 24);
        data[frameCounter++] = (byte)(value >>> 16);
        data[frameCounter++] = (byte)(value >>> 8);
        data[frameCounter++] = (byte)value;
    }

    private static void writeChunk(byte[] type, int length)
    {
        // The CRC starts at all ones and is inverted at the end. It covers the chunk type and data
        // but not the length, as in the PNG chunk format.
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
        frameCounter = 0;
        appendBytes((new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10
        }), 8);
        // When soundEnabled is set, width and height are swapped; loadImage always clears it
        // before encoding.
        int width = soundEnabled ? loadedCount : bufferLength;
        int height = soundEnabled ? bufferLength : loadedCount;
        int palette = bufferOffset;
        putInt(0, width);
        putInt(4, height);
        buffer2[8] = 8;
        // Palette index 255 marks a true-color RGBA image (color type 6); any other value selects
        // that palette and an indexed image (color type 3), both at 8 bits per sample.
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
            // Palette entry 0 is left unwritten in this loop, so buffer2 bytes 3 to 5 keep
            // whatever they held before; the single tRNS byte that follows then makes index 0 the
            // transparent color.
            for(int i = 1; i < levelMap[palette].length; i++)
            {
                short color = levelMap[palette][i];
                // Colors are RGB565. Each field is widened to 8 bits by repeating its high bits,
                // so 5-bit 31 becomes 255 and 6-bit 63 becomes 255.
                int component = color >> 11 & 0x1f;
                buffer2[i * 3] = (byte)((component << 3) + (component >> 2));
                component = color >> 5 & 0x3f;
                buffer2[i * 3 + 1] = (byte)((component << 2) + (component >> 4));
                component = color & 0x1f;
                buffer2[i * 3 + 2] = (byte)((component << 3) + (component >> 2));
            }

            // The length counts entry 0 as well, so the PLTE chunk holds one color per palette
            // entry.
            writeChunk(PNG_PLTE_TYPE, levelMap[palette].length * 3 + 3);
            // The tRNS chunk reuses buffer2[0], which still holds the high byte of the IHDR width.
            // That byte is zero for widths under 16777216, so index 0 becomes fully transparent.
            writeChunk(TYPE_TRNS, 1);
        }
        // The zlib header 0x78 0xDA goes out as its own 2-byte IDAT chunk; a PNG decoder joins
        // consecutive IDAT chunks into one zlib stream, so splitting it across chunks is allowed.
        buffer2[0] = 120;
        buffer2[1] = -38;
        writeChunk(PNG_IDAT_TYPE, 2);
        int adlerA = 1;
        int adlerB = 0;
        int total;
        int remaining = total = (width + 1) * height;
        int position = 0;
        // Emits stored (uncompressed) deflate blocks: each row is one filter byte then pixel
        // bytes, so the raw stream is (width + 1) * height bytes. Example: a 10x4 palette image
        // gives 44 bytes, all in one block.
        do
        {
            int blockLength = remaining;
            // Blocks are capped so the block plus its 5-byte header fits in buffer2 (4096 bytes).
            // Palette blocks take up to 4087 raw bytes; RGBA blocks take 1015 raw positions, which
            // grow to at most 4060 bytes once each pixel position becomes 4 output bytes.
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
                    // Position 0 of each row is the filter byte and is written as zero (filter
                    // type None) without consuming input; every other position consumes one source
                    // pixel.
                    if(position % (width + 1) != 0)
                    {
                        // Source pixels are stored blue, green, red, alpha, but PNG wants red,
                        // green, blue, alpha, so the bytes are reordered on output.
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
                        // Output starts at offset 5 to leave room for the stored-block header
                        // (final flag, LEN, NLEN) filled in after the loop.
                        buffer2[out + 5] = (byte)red;
                        adlerA += red;
                        adlerB += adlerA;
                        // The Adler-32 sums are reduced modulo 65521 after every byte so they
                        // cannot overflow an int; the checksum covers the uncompressed bytes,
                        // filter bytes included.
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
                    buffer2[out + 5] = (byte)alpha;
                    if(alpha < 0)
                        alpha += 256;
                    adlerA += alpha;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                    out++;
                }

                // For RGBA the block length written into the header is the number of output bytes,
                // not the number of pixel positions consumed.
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
            // The final-block flag is set only on the last block, when no raw bytes remain.
            if(remaining == 0)
                buffer2[0] = 1;
            else
                buffer2[0] = 0;
            buffer2[1] = (byte)(blockLength & 0xff);
            buffer2[2] = (byte)(blockLength >>> 8 & 0xff);
            // NLEN is the one's complement of LEN in 16 bits, as the deflate stored-block format
            // requires.
            buffer2[3] = (byte)((char)-1 - blockLength & 0xff);
            buffer2[4] = (byte)((char)-1 - blockLength >>> 8 & 0xff);
            writeChunk(PNG_IDAT_TYPE, blockLength + 5);
        } while(remaining > 0);
        // The big-endian Adler-32 trailer closes the zlib stream, in a separate IDAT chunk of its
        // own.
        putInt(0, adlerB << 16 | adlerA);
        writeChunk(PNG_IDAT_TYPE, 4);
        writeChunk(PNG_IEND_TYPE, 0);
        cursor2 = frameCounter;
        return offset;
    }

    private static void loadPalettes()
    {
        if(palettesLoaded)
            return;
        try
        {
            openResource("p", 0L);
            // Counts and lengths are stored as unsigned bytes. Entry 0 of each palette is
            // allocated but not read, so a palette of length n holds n - 1 colors from the stream.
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
            // The flag is set only after every palette has been read, so a failed read is retried
            // on the next call.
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

    private static void loadImageGroup(int group)
    {
        // indexTable[32 + group] is the first image index of the group; the next group's entry
        // bounds it. A non-null first image means the whole group is already loaded.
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

    private static int loadImage(int index)
    {
        try
        {
            bufferLength = resourceStream.readUnsignedShort();
            loadedCount = resourceStream.readUnsignedShort();
            bufferOffset = resourceStream.readUnsignedByte();
            // RGBA images take 4 bytes per pixel, palette images take 1. The pixels are read into
            // the tail of data, so the PNG written from offset 0 grows toward them. The output
            // must stay below the source bytes still unread, so large images depend on the
            // 35394-byte buffer being big enough.
            int size = (bufferOffset == 255 ? bufferLength * 4 : bufferLength) * loadedCount;
            int start = 35394 - size - 1;
            readFully(start, size, data);
            soundEnabled = false;
            encodePng(start);
            images[index] = createImage(data, 0, cursor2);
            // Consumes one trailing byte after each image record.
            resourceStream.readByte();
        }
        catch(Exception exception) { }
        // The next index is returned even when loading fails, so the caller's loop always
        // advances.
        return index + 1;
    }

    private static void drawSprite(int image, int x, int y, int anchor, int transform)
    {
        int width = getImageWidth(image);
        int height = getImageHeight(image);
        // Transforms 1, 3, 6 and 7 swap width and height for anchor math, but the image is drawn
        // without any transform applied.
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

    private static void setVolume(int level)
    {
        if(player != null)
        {
            // The level is scaled from a 0 to 64 range to a 0 to 100 percentage; for example, 32
            // gives 50. The value is then clamped.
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

    private static void initSound()
    {
        player = null;
        currentMusicId = -1;
        soundLoaded = new boolean[2];
        musicData = new byte[15][];
        sounds = new Sound[0];
        currentSoundId = -1;
        for(int i = 0; i < 2; i++)
            soundLoaded[i] = false;

        hasPendingInput = true;
    }

    private static void loadSoundGroup(int group)
    {
        if(!hasPendingInput)
            initSound();
        if(soundLoaded[group])
            return;
        // Sound groups map to a range of ids. The ids are read in order from one stream opened at
        // the first id's offset, so their data must be stored contiguously and in id order.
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
                // Types 1, 4, 9 and 15 are streamed media kept as raw bytes for a Player. Type 2
                // is a Nokia Sound. Any other type is skipped so the stream stays aligned for the
                // next id.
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
                    skipFully((long)length);
                    break;
                }
            }

            soundLoaded[group] = true;
        }
        catch(Exception exception) { }
    }

    private static void playMusic(int slot, String contentType, int loops)
    {
        stopMusic();
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(musicData[slot]), contentType);
            player.prefetch();
            player.addPlayerListener(musicListener);
            setVolume(settings[3]);
            // A loops value of 1 keeps the player default of a single play, and 0 means loop
            // forever, which maps to the Player value -1.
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

    private static void stopMusic()
    {
        // The player is touched only after initSound has run and while a music id is active, which
        // keeps player non-null here.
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

    private static int getAnchorX(int anchor, int width)
    {
        // A horizontal centre flag takes precedence over the right-edge flag; the vertical flags
        // follow the same rule.
        if((anchor & 1) != 0)
            return width >> 1;
        if((anchor & 8) != 0)
            return width;
        return 0;
    }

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
        applyFont(graphics, form & 0x7f);
        int prevColor = graphics.getColor();
        graphics.setColor(drawColor);
        // The shadow and outline are drawn first, in drawColor. The previous color is then
        // restored for the main text so it draws on top.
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

    private static int getStringWidth(int form, String text)
    {
        Font font;
        return (font = getFont(form)).stringWidth(text);
    }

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

        // Unknown form values give null; callers must pass 0, 1, 2 or 16 in the low 7 bits.
        default:
            return null;
        }
    }

    private static void applyFont(Graphics g, int form)
    {
        int fontId = (form &= 0x7f);
        // setFont is skipped when the same Graphics, frame and font were already applied. frame is
        // part of the key so the font is set again at least once per frame.
        if(fontGraphics == g && activeKey == frame && fontKey == fontId)
            return;
        fontGraphics = g;
        activeKey = frame;
        fontKey = fontId;
        g.setFont(getFont(form));
    }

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

    private static void setClip(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        screenWidth = width;
        screenHeight = height;
        applyClip();
    }
}
