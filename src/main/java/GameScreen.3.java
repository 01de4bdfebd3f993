import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] buffer;
	public static int frame;
	public static final byte[] TYPE_TRNS = "tRNS".getBytes(),
		PNG_IDAT_TYPE = "IDAT".getBytes();
	public static byte[] buffer2 = new byte[4096];
	public static boolean soundEnabled;
	public static int bufferLength;
	// Player events are ignored
	private static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player p, String event, Object data) {
		}
	};
	private static Player player;
	private static VolumeControl volumeControl;
	public static Font fontBoldMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static int drawColor, screenWidth = 240, screenHeight = 320;
	public static int frameCounter;
	public static int frameDelta;
	public static int menuCursorX;
	public static boolean blinkPhase;
	public static int blinkStart, layoutY;
	public static int[] scoreSlots = new int[4];
	public static byte[] settings;

	public static short[] indexTable;
	public static boolean hidden;

	public static String[] labelTexts = new String[78];
	public static boolean[] stateFlags = new boolean[20];
	public static Graphics g;
	public static ByteArrayOutputStream saveBuffer;
	public static DataOutputStream saveDataStream;
	public static ByteArrayInputStream loadBytesStream;
	public static DataInputStream dataReader;
	public static boolean inGame, inPlay;
	public static boolean idleFlag;

	public static boolean inTitle;
	public static boolean inDialog;

	public static int[] bonusCounts = new int[5];
	public static int[] cursorStack = new int[5];
	public static int[] childIndexes = new int[8];
	public static int lastKey, cursor, childCount, bonus, nodeArg1, health, damage, armor;
	public static int experience;
	public static int gold;

	public static int[] levelData;
	public static String[] labels;
	public static int linesPerPage, colCount, cursorX, cursorY;
	public static int[] lineFlags = new int[150];
	public static String[] lineText = new String[150];
	public static String[] messages = new String[150];
	public static boolean hasPendingInput2;
	public static int clipX;
	public static int moveCount;
	public static int hintCount, cellSize;
	public static int boardHeight;
	public static int boardWidth;
	public static int cameraY;
	public static int entityIndex;
	public static int cursorY2;
	public static int hitCount, dialogX, comboCount, dialogWidth;
	public static String hint, message;

	public static boolean rightHeld;
	public static int animA;

	private static void drawCurrentNode() {
		// The top of the menu stack gives the current node; the node's record starts at the offset
		// stored at table position 129 + node.
		int nodeIndex = bonusCounts[lastKey];
		short entry = indexTable[129 + nodeIndex];
		bonus = indexTable[57 + (entry + 0)];
		nodeArg1 = indexTable[57 + (entry + 1)];
		childCount = 0;
		health = 0;
		if (bonus == 0) {
			int firstChild = -1;
			short child;
			// Entry + 2 holds the child count and children follow from entry + 3; -1 slots and
			// children whose state field is 2 are skipped.
			for (int i = 3; i - 3 < indexTable[57 + (entry + 2)]; i++)
				if ((child = indexTable[57 + (entry + i)]) != -1 && indexTable[57 + 86 + (child * 4 + 2)] != 2) {
					childIndexes[childCount] = child;
					if (firstChild == -1)
						firstChild = childCount;
					childCount++;
				}


			// A cursor past the visible children moves to the first one; with no children it is
			// left unchanged.
			if (cursor >= childCount && firstChild > -1)
				cursor = firstChild;

		} else if (bonus == 1) {
			String title = "";
			short textEntry =  indexTable[57 + (entry + 2)];
			short textID =  indexTable[57 + (entry + 3)];
			switch (textEntry) {
			case 1:
				title = labelTexts[textID];
				if (nodeIndex == 3)
					title += "\n\n" + labelTexts[48];
				break;
			case 2:
				// Only ids below 256 are treated as score tables.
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

	private static void pushMenu(int node) {
		// lastKey starts at -1 for an empty stack, so the first push saves no cursor.
		if (lastKey >= 0)
			cursorStack[lastKey] = cursor;
		lastKey++;
		bonusCounts[lastKey] = node;
		cursor = 0;
		drawCurrentNode();
	}

	private static void popMenu() {
		// The caller must not pop when only the root is on the stack, or lastKey would go below 0.
		lastKey--;
		cursor = cursorStack[lastKey];
		drawCurrentNode();
	}

	private static void drawBottomArrows(boolean left, boolean right) {
		if (hidden)
			return;
		g.setColor(0x33332B);
		if (left)
			DirectUtils.getDirectGraphics(g).fillTriangle(112, 309, 121, 300, 130, 309
				, g.getColor() & 0x00FFFFFF | 0xFF000000);

		if (right)
			DirectUtils.getDirectGraphics(g).fillTriangle(112, 311, 121, 320, 130, 311
				, g.getColor() & 0x00FFFFFF | 0xFF000000);

		g.setColor(0x7BAEFF);
		if (left)
			DirectUtils.getDirectGraphics(g).drawTriangle(112, 309, 121, 300, 130, 309
				, g.getColor() & 0x00FFFFFF | 0xFF000000);

		if (right)
			DirectUtils.getDirectGraphics(g).drawTriangle(112, 311, 121, 320, 130, 311
				, g.getColor() & 0x00FFFFFF | 0xFF000000);
	}

	private static void drawSideArrows(boolean left, boolean right, int width, int y) {
		if (hidden)
			return;
		int
			startY = y + ((getFontHeight(1024) + animA) >> 1),
			iterations = (getFontHeight(1024) + animA) >> 1,
			startX = 0x00000078 - (width >> 1), endX = 0x00000078 + (width >> 1);

		// The arrow width is made odd so the triangle tip sits on a whole pixel.
		int limit = ((iterations & 1) != 0 ? iterations : iterations + 1);
		boolean stop = false;
		// Arrows that would pass a screen edge are clamped to it.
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
		g.setColor(0x33332B);
		if (left)
			DirectUtils.getDirectGraphics(g).fillTriangle(startX - 1, startY - iterations, startX - limit, startY, startX - 1, startY + iterations
				, g.getColor() & 0x00FFFFFF | 0xFF000000);

		if (right)
			DirectUtils.getDirectGraphics(g).fillTriangle(endX + 1, startY - iterations, endX + limit, startY, endX + 1, startY + iterations
				, g.getColor() & 0x00FFFFFF | 0xFF000000);
	}

	private static void drawSoftKeys(int index0, int index1) {
		if (hidden)
			return;


		drawColor = 0x7BAEFF;

		g.setColor(0x33332B);


		if (index0 != -1)
			drawText(1024, labelTexts[index0], 3, 301, 20);

		if (index1 != -1)
			drawText(1024, labelTexts[index1], 237, 301, 24);

	}

	private static void drawMenu() {
		setViewport(0, 0, 240, 320);
		if (inDialog) {
			clearBackground();
			drawColor = 0x7BAEFF;
			g.setColor(0x33332B);
			drawTextPage(1024, 11, 62, experience * linesPerPage);
			boolean up = false, down = false;
			if (experience > 0) up = true;
			if (experience < cursorX - 1) down = true;
			drawBottomArrows(up, down);
			drawSoftKeys(3, 4);
			return;
		} else if (inTitle) {
			drawTitleScreen();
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
				// Only armor rows are drawn, starting at the scroll offset health.
				for (int i = health; i < childCount && i - health < armor; i++) {
					int offset = childIndexes[i] << 2;
					short type = indexTable[57 + 86 + offset],
						type2 = indexTable[57 + 86 + (offset + 1)],
						directionOrState = indexTable[57 + 86 + (offset + 2)];
					short caption = indexTable[57 + 86 + (offset + 3)];
					String string = labelTexts[caption];
					int color = 0x33332B;


					if (type == 4)
						string = new StringBuffer().append(string).append(" : ").toString()
							+ ( (settings[type2] == 1) ? labelTexts[11] : labelTexts[12]);


					int x = 120, selectionX;
					if (type == 5) {
						selectionX = getStringWidth(1024, string += " : ");
						// The label and the 60 pixel bar are centred together at x 120.
						int barX = 120 - ((selectionX + getValueWidth()) >> 1) + selectionX;
						x = barX - (selectionX >> 1);
						if (type2 == 0)
							drawVolumeBar(barX, y, getValueWidth(), getFontHeight(1024) + animA, settings[3]);
						else
							drawVolumeBar(barX, y, getValueWidth(), getFontHeight(1024) + animA, settings[type2]);
					}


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
					g.setColor(color);
					drawText(1024, string, x, y, 17);


					if ((type == 5 || type == 6) && i == cursor)
						drawSideArrows(true, true,  getStringWidth(1024,
							labelTexts[indexTable[57 + 86 + (((offset >> 2) << 2) + 3)]]
							+ ( (type == 5) ? " : " : "")) + ( (type == 5) ? getValueWidth() : 1) + 2 + 3, y);


					y += getFontHeight(1024) + animA;
				}
				if (health > 0) up = true;
				if (health < childCount - armor) down = true;
				drawBottomArrows(up, down);
				drawSoftKeys(i2, i3);
				return;
			case 1:
				g.setColor(0x33332B);
				drawTextPage(1024, 11, 62, (damage));
				if ((damage) > 0) up = true;
				if ((damage) < cursorY) down = true;
				drawBottomArrows(up, down);
				drawSoftKeys(-1, i3);
				return;
			case 2:
				drawPanel(bonusCounts[lastKey]);
				break;
			}
		}
	}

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
					// Volume runs from 0 to 64 in steps of 8 and wraps past either end.
					if ((settings[3] += 64 >> 3) > 64)
						settings[3] = 0;

				} else if ((settings[3] -= 64 >> 3) < 0)
					settings[3] = 64;


			}

			// settings[0] tracks whether sound is on, derived from the volume.
			if (settings[3] == 0)
				settings[0] = 0;
			else
				settings[0] = 1;

			// The setting is stored only when the volume crosses between muted and audible.
			if (settings[3] == 0 && lastAudibleOption != 0 || settings[3] != 0 && lastAudibleOption == 0) {
				updateSetting(3);
			}

			setVolume(settings[3]);
		}
		break;

		}
	}

	private static int getValueWidth() {
		return 60;
	}

	private static void drawVolumeBar(int x, int y, int w, int h, int volume) {
		int steps = 8, fixed = (w << 8) / steps, color[] = new int[]{0xFFFFFFFF, 0xFF444444};
		for (int i = 0; i < steps; i++) {
			// volume * 8 / 64 gives the number of lit segments, for example 40 lights 5 of 8.
			if (((volume * steps) >> 6) > i)
				g.setColor(color[0]);
			else
				g.setColor(color[1]);
			g.fillRect(x + ((i) * (fixed >> 8)), y + 1, (fixed >> 8) - 1, h - 2);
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
		// The table is reloaded only when a different game's scores are cached or none are loaded
		// yet; gold holds the id of the cached table.
		if (GameScreen.gold != gameID || levelData == null)
			loadScores(gameID);

		int index = -1;
		// levelData is five columns of ten rows: score, place, level, time in seconds and player
		// id at offsets 0, 10, 20, 30 and 40; labels holds the name at 0 and the extra text at 10.
		for (int i = 0; i < 10; i++) {
			// A strictly greater score is needed, so a tie keeps the older entry above the new
			// one.
			if (score > levelData[i]) {
				if (playerID == 0) { // local player, shift entire array
					// Shifting runs from the bottom up so each row is copied before it is
					// overwritten; row 9 falls off the table.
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
						// The player's older, lower entry is overwritten by shifting only the rows
						// between i and it, so the player keeps a single row.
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
							// The player already holds a row above this position, so nothing is
							// written and -1 is returned.
							break;
						}
					}
				}
				levelData[i] = score;
				levelData[i + 10] = i;
				levelData[i + 20] = level;
				// Seconds since the epoch fit an int where milliseconds would not.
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
		int lastScore = -1;
		int lastPosition = 1;
		// Places are recomputed for the whole table: equal scores share the place of the first
		// row, for example scores 90, 80, 80, 70 get places 1, 2, 2, 4; a row with player id 0
		// always gets its own place.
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

	private static boolean loadScores(int gameID) {
		if (levelData == null) {
			// Five int columns and two string columns of ten rows each; the record layout in
			// saveScores depends on these sizes.
			levelData = new int[5 * 10];
			labels = new String[2 * 10];
		}
		GameScreen.gold = gameID;
		boolean loaded = false;
		byte[] data = null;
		// The record name is "420" followed by the game id, for example "4201" for game 1.
		if ((data = readRecord(new StringBuffer().append("420").append(
			gold).toString())) != null) {
			loaded = true;
			try {
				loadBytesStream = new ByteArrayInputStream(data);
				dataReader = new DataInputStream(loadBytesStream);
				// Fields are read in the same order saveScores writes them: all ints, then all
				// strings.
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
			// Without a stored record, defaults are created and saved at once.
			initScores(gameID);
		}
		return loaded;
	}

	private static boolean saveScores() {
		// A negative gold means no table is selected, so nothing is written.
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

	private static void resetAllScores() {
		// initScores overwrites gold, so the selected game is restored after both tables are
		// reset.
		int prevGame = gold;
		for (int i = 0; i < 2; i++) {
			initScores(i);
		}
		GameScreen.gold = prevGame;
	}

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
			// Char 20 starts a line whose place and name run up to char 21; wrapText then puts the
			// score after char 21 in the right-hand value column.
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



		if (copySource) {
			dialogX = font;
			hint = lines;
			comboCount = maxLineWidth;
			dialogWidth = maxHeight;

		}



		int lastBreakSeparatorIndex = -1, wordWidth = 0, lineBreak = -1, _textAlignFlag = 17;
		// All 150 line slots are cleared first so lines left from a longer earlier text are never
		// shown.
		for (int i = 0; i < 150; i++) {
			lineText[i] = null;
			messages[i] = null;
		}
		System.gc();
		hitCount = maxLineWidth;
		// A page holds at least one line even when maxHeight is smaller than one font line.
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
			if (!inGame || !inPlay && inGame) {

				// During long wrapping outside active play the loading text is refreshed every 250
				// ms.
				if (((int) (System.currentTimeMillis() - _tempStartTime) > 250)) {
					beginLoadingText();
					_tempStartTime = (int) System.currentTimeMillis();
				}

			}
			needChange = true;
			int cut = 0, blindCheckIndex = tokenOffset, newLineFlag = -1;
			char cur;
			if ((cur = lines.charAt(tokenOffset)) == '\n')
				;
			else if (cur == '\u0014')
				newLineFlag = 20;

			else if (cur == '\u0016')
				newLineFlag = 17;

			else if (cur == '\u0015') {
				// Char 21 after a char 20 line splits it into a left label and a right value; a
				// second char 21 on the line is treated as an alignment change instead.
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
			// Alignment codes only take effect at the start of a line, before any visible
			// character.
			if (lastCheckedIndex == 0 && newLineFlag != -1) {
				_textAlignFlag = newLineFlag;
				needChange = false;

				newLineFlag = -1;
				lastBreakSeparatorIndex++;
			} else {
				// Width is measured from the last break to the current character; reaching the
				// limit forces a break at the value split, the last space, or one character back.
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
						// Without a space the word is cut mid-word; cut makes the next line start
						// on the character that did not fit.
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
				lastBreakSeparatorIndex = (blindCheckIndex);
				tokenOffset = (blindCheckIndex);
				if (cut != 0)
					lastBreakSeparatorIndex--;
				colCount++;
				lineBreak = -1;
				lastCheckedIndex = 0;
				if (newLineFlag != -1)
					_textAlignFlag = newLineFlag;

				// cameraY keeps the widest line so far; layoutText resets it before wrapping.
				if ((
					wordWidth = getStringWidth(font, lineText[colCount - 1])) > (
					cameraY))
					cameraY = wordWidth;

			}
		}

		// cursorX becomes the page count rounded up, for example 25 lines at 10 per page gives 3.
		cursorX = 0;
		while (cursorX * linesPerPage < colCount)
			cursorX++;
		// cursorY is the last valid starting line for scrolling and can be negative when all lines
		// fit.
		cursorY = colCount - linesPerPage;
		hasPendingInput2 = true;
		hidden = false;
		System.gc();
	}

	private static void drawTextPage(int font, int x, int y, int offset) {
		if (!hasPendingInput2)
			return;
		for (int i = offset; i < offset + linesPerPage && i < colCount; i++) {
			// Offsets outside the 150 line slots are skipped instead of indexing out of range.
			if (i < 0 || i >= 150)
				continue;
			int textAlignFlag = lineFlags[i], newX = x;
			// -65535 marks a line holding a label and a right-aligned value
			boolean hasValue = false;
			if (textAlignFlag == -65535) {
				textAlignFlag = 20;
				hasValue = true;
			}
			// Bit 1 centres the line inside hitCount and bit 8 right-aligns it.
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

	private static void layoutText(int font, String text, int x, int y, int width, int height, int paddingX, int paddingY, int textAlignFlag, boolean force) {
		cameraY = 0;
		wrapText(font, text, (width - (paddingX << 1)), height - (paddingY << 1), force);
		clipX = (x + paddingX);
		moveCount = (y + paddingY);
		hintCount = width - (paddingX << 1);
		cellSize = height - (paddingY << 1);
		boardHeight = clipX;
		boardWidth = moveCount;
		int textHeight = 0;
		// Text shorter than the box is centred vertically by default.
		if ((textHeight = colCount * getFontHeight(font)) < cellSize)
			boardWidth += (cellSize >> 1) - (textHeight >> 1);
		if (textAlignFlag != 0) {
			int diff = 0;
			// Vertical shrinking only applies when the text fits on one page.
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

			// diff is the unused width beside the widest line, used to shrink the box
			// horizontally.
			diff = (width - (paddingX << 1)) - cameraY;



			if (
				(
				textAlignFlag & 1)
				!= 0
				&& (textAlignFlag & 2)
				!= 0) {
				clipX += diff >> 1;
				hintCount -= diff;
			} else if (
				(
				textAlignFlag & 1)
				!= 0) {
				clipX += diff >> 1;
				hintCount -= diff >> 1;
			} else if (
				(
				textAlignFlag & 2)
				!= 0) {
				hintCount -= diff >> 1;
			}


		}
		// Padding is added back so the box covers the padded area around the text.
		clipX -= paddingX;
		moveCount -= paddingY;
		hintCount += (paddingX << 1);
		cellSize += (paddingY << 1);
		entityIndex = (font);
		cursorY2 = (0);
	}
	private static void initStatusText() {
		if (!rightHeld) {
			rightHeld = true;
			message = "";
		}
	}

}
