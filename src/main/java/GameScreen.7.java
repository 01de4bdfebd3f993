import javax.microedition.lcdui.game.GameCanvas;

/* game canvas: board drawing, sprite animations and message boxes */
public final class GameScreen extends GameCanvas implements Runnable {
  public static int[] buffer;
  public static int frameCounter;
  public static final byte[] PNG_IEND_TYPE = "IEND".getBytes();
  public static final byte[] PNG_IDAT_TYPE = "IDAT".getBytes();
  public static int cellCount;
  public static int animK;
  public static int flashUntil;
  public static int lastType;
  public static String[] labelTexts = new String[78];
  public static int keyQueueLength = 0;
  public static boolean isDialogShown = false;
  public static int[] cursorStack = new int[5];
  public static String[] messages = new String[150];
  public static Cell[] cells;
  public static int repeatTimer;
  public static int tickCount;
  public static int[] cellXs;
  public static int[] cellYs;
  public static int anchorIndex;
  public static int hintEnd;
  public static int hintLevel;
  public static int cursorRow;
  public static int cursorCol;
  public static int activeCount;
  public static int boardX;
  public static int boardY;
  public static String infoText;
  public static boolean hintShown;
  public static int controlScheme;
  public static int nextTick;
  public static int lastInputKey;
  public static int fontStyle;
  public static boolean controlsInverted;
  public static int dialogStep;
  public static int deadline2;
  public static int dialogEndTime;
  public static int downKey;
  public static int currentType;
  public static int choiceCount;

  private static final int GRID = 8;
  private static final int CELL_SIZE = 24;
  private static final int MAX_SPRITES = 16;
  private static final int MAX_CELLS = 64;

  // draws the board cells (clear) or the animated sprite cells (!clear)
  private static void drawBoard(boolean clear) {
    int x0 = boardX + 5;
    int y0 = boardY + 5;
    int gridW = GRID * CELL_SIZE + 1;
    int gridH = GRID * CELL_SIZE + 1;
    setViewport(x0 - 1, y0 - 1, gridW, gridH);
    int shift = 0;
    if (hintEnd != -1 && choiceCount > hintLevel) {
      // Fraction of the hint window already elapsed, scaled to 0..255; it assumes choiceCount has
      // not passed hintEnd, otherwise ratio exceeds 255 and the shift goes negative and is
      // skipped.
      int ratio = 255 * (choiceCount - hintLevel) / (hintEnd - hintLevel);
      // Triangle pulse: the shift rises from 0 to 12 pixels at the midpoint and falls back, e.g.
      // ratio 64 gives 6, ratio 128 gives 12, ratio 192 gives 6.
      shift = ratio <= 128
        ? ratio * 12 / 128
        : (255 - ratio) * 12 / 128;
    }
    // Board cells occupy cells[0..63]; sprite cells follow at cells[64..79], so the sprite pass
    // starts at index MAX_CELLS.
    int i = clear ? 0 : MAX_CELLS;
    boolean done = false;
    for (int row = 0; !done && row < GRID; row++) {
      int x = x0;
      for (int col = 0; !done && col < GRID; col++) {
        int y = y0;
        if (!clear) {
          // In the sprite pass, screen positions come from cellXs/cellYs by sprite slot rather
          // than from the grid walk, so row and col only bound the loop.
          int slot = i - MAX_CELLS;
          // Only 16 sprite slots exist; stopping here keeps cellXs, cellYs and cells from being
          // read past the sprite range.
          if (slot >= MAX_SPRITES) {
            done = true;
            break;
          }
          x = cellXs[slot];
          y = cellYs[slot];
        }
        // Flag 0x80 or 0x200 hides a cell; position and index still advance so later cells stay in
        // their grid places.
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
        // Flag 0x2000 draws the cell fully shifted onto its target position.
        if ((cells[i].flags & 0x2000) != 0) {
          ax = cells[i].targetX - x;
          ay = cells[i].targetY - y;
        }
        // Flag 8 slides the cell: the offset shrinks linearly as choiceCount nears endTime, so the
        // cell moves from target toward its own slot; a later flag below overrides this offset.
        if ((cells[i].flags & 8) != 0) {
          // Once the slide is over, the rest of this row is skipped; the inner loop ends, so x and
          // i are not advanced for the remaining columns.
          if (choiceCount > cells[i].endTime) {
            break;
          }
          // Example: target 24 pixels away, dur 1200 and 600 units left gives an offset of 12. A
          // duration of 0 would divide by zero here.
          ax = (cells[i].targetX - x) * (cells[i].endTime - choiceCount) / dur;
          ay = (cells[i].targetY - y) * (cells[i].endTime - choiceCount) / dur;
        }
        // Flag 0x100 moves the cell toward the anchor cell's target as time elapses, the opposite
        // direction to flag 8.
        if ((cells[i].flags & 0x100) != 0) {
          ax = (cells[anchorIndex].targetX - cells[i].targetX)
            * (dur - (cells[i].endTime - choiceCount)) / dur;
          ay = (cells[anchorIndex].targetY - cells[i].targetY)
            * (dur - (cells[i].endTime - choiceCount)) / dur;
        }
        // Flag 0x20 fades in: invisible for the first 200 units, then alpha climbs 0..100 over the
        // next 200, e.g. 300 elapsed gives 50.
        if ((cells[i].flags & 0x20) != 0) {
          int elapsed = cells[i].duration - (cells[i].endTime - choiceCount);
          if (elapsed < 200) {
            alpha = 0;
          } else {
            elapsed -= 200;
            alpha = 100 * elapsed / 200;
          }
        }
        // Flag 0x800 fades out: fully opaque for 1000 units, then alpha falls 100..0 over the next
        // 1000; it wins over flag 0x20 when both are set.
        if ((cells[i].flags & 0x800) != 0) {
          int elapsed = cells[i].duration - (cells[i].endTime - choiceCount);
          if (elapsed < 1000) {
            alpha = 100;
          } else {
            elapsed -= 1000;
            alpha = 100 - 100 * elapsed / 1000;
          }
        }
        // The hint pulse nudges only still cells in the 3x3 block around the cursor, pushing
        // neighbours outward by the pulse shift.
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
      // Only y0 is advanced per row; x restarts from x0 at the top of each row.
      y0 += CELL_SIZE;
    }
    // The viewport is restored to the full 240x320 screen so later drawing is not clipped to the
    // board.
    setViewport(0, 0, 240, 320);
  }

  /**
   * Puts the message box and tutorial state back to idle; controlScheme -1 means no box, and -1 in
   * the deadlines means unset.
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
    // Inverted schemes, ids 6 and above, get the taller box to leave room for the sprite
    // animation.
    return controlsInverted ? 134 : 101;
  }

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
    // Schemes 6 and up are the animated ones: they invert the controls and set a second deadline
    // 1500 units out.
    if (id >= 6) {
      controlsInverted = true;
      deadline2 = choiceCount + 1500;
    }
    // Default box colour; each case below may pick its own.
    lastInputKey = 0x20B7E9;
    String text;
    switch (id) {
      case 0:
        lastInputKey = 0xCC161C;
        text = labelTexts[62];
        break;
      case 1:
        lastInputKey = 0x20B7E9;
        // Placeholder 1 in the label is filled with the current type as a decimal string.
        text = replacePlaceholder(labelTexts[61], new StringBuffer().append(currentType).toString(), 1);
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
          // Two placeholders are filled in order: 1 with the hours text, then 2 with the time
          // text.
          String partial = replacePlaceholder(labelTexts[67], formatHours(), 1);
          text = replacePlaceholder(partial, formatTime(), 2);
          break;
        }
      case 6:
        text = labelTexts[68];
        // Animated schemes switch to font style 0; resetState brings back style 1.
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
      // Unknown ids close the box and return before any layout or timer change.
      default:
        controlScheme = -1;
        return;
    }
    // The box is centred on the board centre: 101 plus 12 past the board origin on each axis.
    int bx = boardX + 101 + 12;
    int by = boardY + 101 + 12;
    int h = dialogHeight();
    int w = dialogWidth();
    layoutText(fontStyle, text, bx - (w >> 1), by - (h >> 1), w, h, 4, 4, 0x0F, true);
    // The box stays open until choiceCount reaches nextTick; see isDialogVisible.
    nextTick = choiceCount + delay;
  }

  // places 16 sprite positions around the base position and sets their low flag bits
  private static void linkSprites(int idx, int base) {
    cells[idx].targetX = cellXs[base] + CELL_SIZE;
    cells[idx].targetY = cellYs[base];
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

    // The low three flag bits per sprite are ORed in, so bits already set on a cell are kept;
    // callers clear them first when they need exact values.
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
   * Clears all 16 sprite cells, then sets positions and flags for the given scheme; unknown ids
   * leave every sprite hidden.
   */
  private static void initSprites(int id) {
    for (int i = 0; i < MAX_SPRITES; i++) {
      int idx = i + MAX_CELLS;
      // Together with the next line this clears flag bits 0..13 except 0x80 and 0x200? No: 0x3ff8
      // covers bits 3..13 and ~7 covers bits 0..2, so bits 0..13 are all cleared.
      cells[idx].flags &= ~0x3ff8;
      cells[idx].flags &= ~7;
      cells[idx].type = 0;
      cells[idx].targetX = 0;
      cells[idx].targetY = 0;
      cells[idx].endTime = -1;
    }

    int used = 0;
    switch (id) {
      case 6:
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5);
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        cells[MAX_CELLS].targetX = cellXs[0];
        cells[MAX_CELLS].targetY = cellYs[0] - CELL_SIZE;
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
        // Scheme 7 lines up four sprites in a row, starting one cell right of the board centre and
        // running left.
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5) + CELL_SIZE;
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        cells[MAX_CELLS].targetX = cellXs[0];
        cells[MAX_CELLS].targetY = cellYs[0];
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
        cells[MAX_CELLS].targetX = cellXs[0] + CELL_SIZE;
        cells[MAX_CELLS].targetY = cellYs[0];
        cells[MAX_CELLS].flags |= 0x2000;
        cells[MAX_CELLS].flags |= 5;
        cells[MAX_CELLS + 1].flags |= 2;
        // Type 6 here matches the type scheme 11 gives to the remaining sprites once its own
        // animation finishes.
        cells[MAX_CELLS].type = 6;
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
        cells[MAX_CELLS].type = 4;
        cells[MAX_CELLS + 1].type = 4;
        used = 9;
        break;

      case 11:
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5);
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        cells[MAX_CELLS].flags |= 0x2000;
        linkSprites(MAX_CELLS, 0);
        cells[MAX_CELLS].type = 5;
        cells[MAX_CELLS + 1].type = 5;
        used = 9;
        break;

      case 12:
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5);
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        linkSprites(MAX_CELLS, 0);
        cells[MAX_CELLS].flags |= 4;
        // Sprite 1 is moved one cell right of where linkSprites put it, onto the centre's right
        // neighbour.
        cellXs[1] += CELL_SIZE;
        used = 9;
        break;

      case 13:
        cellXs[0] = CELL_SIZE * 4 + (boardX + 5);
        cellYs[0] = CELL_SIZE * 4 + (boardY + 5);
        cells[MAX_CELLS].flags |= 0x10;
        cells[MAX_CELLS].flags |= 0x2000;
        // Duration 0 with flag 0x10 set; drawing reads duration only under flags 8, 0x100, 0x20
        // and 0x800, none of which are set here.
        cells[MAX_CELLS].endTime = choiceCount;
        cells[MAX_CELLS].duration = 0;
        linkSprites(MAX_CELLS, 0);
        used = 9;
        // The low bits set by linkSprites are cleared for the first nine sprites so the exact
        // values below replace them instead of mixing with them.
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
    // Timers start only after dialogEndTime is set and passed; it is reset to -1 first so
    // setTimers runs just once.
    if (dialogEndTime != -1 && choiceCount > dialogEndTime) {
      dialogEndTime = -1;
      setTimers(id);
    }
    switch (id) {
      case 6:
        if (choiceCount > cells[MAX_CELLS].endTime && cells[MAX_CELLS].endTime != -1) {
          // Merging combines the low flag bits of the two sprites; the moving sprite is then
          // hidden and its timer cleared with -1.
          int newType = (cells[MAX_CELLS].flags & 7) | (cells[MAX_CELLS + 1].flags & 7);
          cells[MAX_CELLS + 1].flags |= newType;
          cells[MAX_CELLS].flags |= 0x80;
          cells[MAX_CELLS].endTime = -1;
          cells[MAX_CELLS + 2].targetX = cellXs[2];
          cells[MAX_CELLS + 2].targetY = cellYs[2];
          cellXs[2] = cellXs[1];
          cellYs[2] = cellYs[1];
          cells[MAX_CELLS + 2].flags |= 8;
          cells[MAX_CELLS + 2].endTime = choiceCount + 1200;
          cells[MAX_CELLS + 2].duration = 1200;
        }
        // The 0x40 phase that follows lasts 1000 units, after which the sprite is hidden.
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
          activeCount = 1;
        }
        if (choiceCount > cells[MAX_CELLS + 2].endTime && cells[MAX_CELLS + 2].endTime != -1
            && (cells[MAX_CELLS + 2].flags & 0x40) != 0) {
          cells[MAX_CELLS + 2].flags |= 0x80;
          cells[MAX_CELLS + 2].endTime = -1;
        }
        break;

      case 7:
        if (choiceCount > cells[MAX_CELLS].endTime && cells[MAX_CELLS].endTime != -1) {
          // Scheme 7 has two phases on one timer: a first pass moves the sprite onto slot 2's spot
          // and starts the slide, and the second pass merges.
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
            activeCount = 1;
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
          activeCount = 1;
        }
        if (choiceCount > cells[MAX_CELLS + 1].endTime && cells[MAX_CELLS + 1].endTime != -1) {
          cells[MAX_CELLS + 1].flags |= 0x80;
          cells[MAX_CELLS + 1].endTime = -1;
        }
        break;

      case 9:
        if (choiceCount > cells[MAX_CELLS].endTime && cells[MAX_CELLS].endTime != -1) {
          int c = (cells[MAX_CELLS].flags & 7) | (cells[MAX_CELLS + 1].flags & 7);
          cells[MAX_CELLS + 1].flags |= c;
          cells[MAX_CELLS].flags |= 0x80;
          cells[MAX_CELLS].endTime = -1;
          activeCount = 0;
          for (int i = 1; i < 9; i++) {
            cells[MAX_CELLS + i].flags |= 0x40;
            cells[MAX_CELLS + i].endTime = choiceCount + 1000;
            cells[MAX_CELLS + i].duration = 1000;
            activeCount++;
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
        // Only indices below 9 can occur here, so of the listed exclusions only 3, 5, 6 and 8 take
        // effect; 0, 1, 2, 4 and 7 are marked.
        if (choiceCount > cells[MAX_CELLS].endTime && (cells[MAX_CELLS].flags & 8) != 0) {
          int c = (cells[MAX_CELLS].flags & 7) | (cells[MAX_CELLS + 1].flags & 7);
          cells[MAX_CELLS + 1].flags |= c;
          cells[MAX_CELLS].flags &= ~8;
          cellXs[0] = cellXs[1] + CELL_SIZE;
          cellYs[0] = cellYs[1];
          activeCount = 0;
          for (int i = 0; i < 9; i++) {
            if (i != 3 && i != 5 && i != 6 && i != 8 && i != 9 && i != 11
                && i != 12 && i != 13 && i != 15) {
              cells[MAX_CELLS + i].flags |= 0x40;
              cells[MAX_CELLS + i].endTime = choiceCount + 1000;
              cells[MAX_CELLS + i].duration = 1000;
              activeCount++;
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
          activeCount = 1;
        }
        if (choiceCount > cells[MAX_CELLS + 1].endTime && cells[MAX_CELLS + 1].endTime != -1) {
          cells[MAX_CELLS + 1].flags |= 0x80;
          cells[MAX_CELLS + 1].endTime = -1;
          for (int i = 2; i < 9; i++) {
            cells[MAX_CELLS + i].type = 6;
          }
        }
        break;

      case 12:
        if (choiceCount > cells[MAX_CELLS].endTime && cells[MAX_CELLS].endTime != -1) {
          // downKey counts timer expiries; from the third one flag 0x4000 is set, and after the
          // fifth the sprite resets to low bits 2 and the count restarts.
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
          } else {
            cells[MAX_CELLS].endTime = choiceCount + 350;
          }
        }
        break;

      case 13:
        // Waits a further 1200 units after the third sprite's 3600-unit timer before the centre
        // sprite starts sliding.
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
          activeCount = 0;
          for (int i = 0; i < 9; i++) {
            // With i below 9, only indices 0..3 pass this test.
            if (i < 4 || i > 8) {
              cells[MAX_CELLS + i].flags |= 0x40;
              cells[MAX_CELLS + i].endTime = choiceCount + 1000;
              cells[MAX_CELLS + i].duration = 1000;
              activeCount++;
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
  private static boolean isDialogVisible() {
    boolean visible = false;
    // The box counts as visible strictly before nextTick; markTick ends it at once.
    if (choiceCount < nextTick && controlScheme >= 0) {
      visible = true;
    }
    return visible;
  }

  // ends the current message box time immediately
  private static void markTick() {
    nextTick = choiceCount;
  }
}
