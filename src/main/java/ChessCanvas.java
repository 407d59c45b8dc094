/*
 * Runs a chess game on a MIDP canvas: launch starts one thread in run, which loads settings,
 * probes the platform and then loops through updateKeys, handleInput, updateState and
 * throttleFrame about every 77 ms. The key callbacks only write the static keys table, which
 * updateKeys turns into one-tick events for handleInput. screenState (splash, menu, game start,
 * game run) and step choose what updateState advances and what paint draws, and paint reads the
 * fields the loop sets. Sprites come from 8-column tables read by loadSpriteTable and drawn by
 * drawSprite. Moves pass through makeMove to BoardState and a SearchThread, and NetLink carries
 * positions and settings in network games.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ChessCanvas extends BaseScreen implements Runnable {
	/**
	 * gameMode picks what setupBoard puts on the board: the standard start for MODE_NEW_GAME,
	 * otherwise the 64 squares of savedGame1 (MODE_LOAD1) or savedGame2 (MODE_LOAD2).
	 */
	private static final int MODE_NEW_GAME = 70000;
	private static final int MODE_LOAD1 = 70001;
	private static final int MODE_LOAD2 = 70002;
	/**
	 * screenState takes one of these four values; updateState and paint each switch on it, and
	 * step numbers mean different things under each one.
	 */
	private static final int SCREEN_SPLASH = 10100;
	private static final int SCREEN_MENU = 10101;
	private static final int SCREEN_GAME_START = 10102;
	private static final int SCREEN_GAME_RUN = 10103;
	/**
	 * run reads these application properties in this order, and only while site_url is still null;
	 * the first non-null value is kept.
	 */
	private static final String PROP_SITE_URL = "SiteURL";
	private static final String PROP_URL = "MIDlet-Info-URL";

	/**
	 * Each row is {sprite id, x, y, frames left} for an animation that drawSprite is playing at
	 * that position; an id of 0 marks a free row, and resetGame frees every row.
	 */
	short[][] effects;
	static String site_url;
	/**
	 * Set once in run from checkAlphaSupport; when false, drawTintedRect paints solid instead of
	 * translucent.
	 */
	boolean alphaSupported;
	boolean whiteToMove;
	NetLink link;
	boolean netOn;
	/**
	 * Saved in the settings record: 0 means the platform was never probed, 1 means no network
	 * classes were found, 2 means both network classes loaded and a NetLink is created.
	 */
	int capability;
	/**
	 * 8x8 piece codes for the current position; row 7 is the bottom row, and setupBoard puts the
	 * color 1 pieces (codes 11 to 16) on rows 6 and 7.
	 */
	byte[][] boardState;
	boolean imagesLoaded;
	int styleIndex;
	boolean overlayReady;
	/**
	 * updateState counts frame from 0 to 49 and wraps. The splash text shake, the 20-frame message
	 * timeout, the 10-frame last-turn display and its blink all read it, and code sets it to 0 to
	 * restart such a timer.
	 */
	int frame;
	static boolean unlimited;
	BoardState rules;
	byte difficulty;
	private boolean validateMoves;
	static boolean loadFailed;
	static boolean appInit;
	TextRenderer font;
	int boardX;
	String message;
	long thinkTimeStart;
	long thinkTime;
	int screenHeight;
	boolean pieceSelected;
	/**
	 * One row per key slot: {state, press time, time of last event, delay before next event}.
	 * State 0 is idle, 1 released before any event, 2 held, 3 a press event for one tick, 4 a
	 * repeat event for one tick.
	 */
	static int[][] keys;
	boolean lastMoveMarked;
	boolean wasLastMoveMarked;
	/**
	 * 1 when the piece just moved had type 6, else 0; passed on to the SearchThread.
	 */
	int kingMoved;
	static int searchDepth;
	boolean myTurn;
	/**
	 * Upper bound, exclusive, of the settings bytes that loadSettings clears when the record
	 * cannot be opened.
	 */
	static int max_record = 160;
	boolean loadingImages;
	Menu menu;
	int pendingEvent;
	int menuScroll;
	boolean menuOpen;
	/**
	 * Sprite table for the current piece set: rows 1 to 12 are piece sprites (1 to 6 and 7 to 12
	 * for the two colors), and rows 13 to 26 are overwritten from the board style's table.
	 */
	short[][] pieceSprites;
	short[][] uiSprites;
	boolean hidden;
	SearchThread searchThread;
	static String gameName = "chess";
	/**
	 * Working copy of the position: makeMove builds the candidate move in it, and the SearchThread
	 * started afterwards receives it.
	 */
	byte[][] scratchBoard;
	int gameMode;
	static boolean replacingBackground;
	/**
	 * Height of the history panel currently slid into view, from 0 up to the panel height chosen
	 * in paint.
	 */
	int historyOffset;
	boolean historyOpen;
	int screenState;
	int step;
	int pieceSet;
	boolean spritesReady;
	boolean whiteBottom;
	/**
	 * Position as it stood when the engine was last handed a move; paint draws it instead of
	 * boardState while showLastTurn is set.
	 */
	byte[][] previousBoard;
	boolean running;
	int[] savedGame2;
	/**
	 * 70 settings bytes per saved game, laid out as loadSettings describes; null when no game is
	 * stored in that slot.
	 */
	int[] savedGame1;
	boolean showLastTurn;
	/**
	 * squareCoords[row][col] holds {x, y} of a square's center relative to the board origin
	 * (boardX, boardY), filled by buildSquarePositions.
	 */
	int[][][] squareCoords;
	long timestamp;
	String[][] stringMap;
	Image[] pieceImages;
	Image[] uiImages;
	Thread loopThread;
	int logoX;
	/**
	 * Cached answer of checkAlphaSupport: -1 not yet tested, 0 no usable alpha, 1 usable alpha.
	 */
	int alphaCheck;
	int boardY;
	/**
	 * Splash fade level from 0 (clear) to 8 (black); paint darkens the screen with alpha fadeStep
	 * * 32 - 1, so 8 gives 255 and 4 gives 127.
	 */
	int fadeStep;
	static boolean soundOn;
	int screenWidth = getWidth();
	int fromCol;
	int cursorCol;
	int fromRow;
	int cursorRow;

	static {
		// Defaults before the first canvas exists; keys gets 19 slots of 4 ints, matching the slot
		// list at keyToIndex.
		searchDepth = 6;
		soundOn = true;
		loadFailed = false;
		appInit = true;
		replacingBackground = false;
		site_url = null;
		unlimited = false;
		keys = new int[19][4];
	}

	/**
	 * Sets the start-up field values; stringMap is read here so getString works before run has
	 * loaded anything else.
	 */
	ChessCanvas() {
		this.screenHeight = getHeight();
		this.validateMoves = true;
		this.alphaCheck = -1;
		this.hidden = false;
		this.capability = 0;
		this.lastMoveMarked = false;
		// Starting equal means updateState plays no sound until lastMoveMarked actually changes.
		this.wasLastMoveMarked = this.lastMoveMarked;
		this.whiteBottom = true;
		this.whiteToMove = true;
		this.difficulty = 3;
		this.pendingEvent = 0;
		this.spritesReady = false;
		this.overlayReady = false;
		this.imagesLoaded = false;
		this.loadingImages = false;
		this.gameMode = MODE_NEW_GAME;
		this.effects = new short[90][4];
		this.squareCoords = new int[8][8][2];
		this.message = null;
		this.showLastTurn = false;
		this.fadeStep = 8;
		this.logoX = -1;
		this.alphaSupported = false;
		this.menuScroll = 0;
		this.stringMap = AssetStore.loader.loadStrings("strings.png");
		this.running = true;
		this.myTurn = true;
	}

	/**
	 * Switches to the running game screen and lets AppController reset its own state.
	 */
	private final void showBoard() {
		this.screenState = SCREEN_GAME_RUN;
		AppController.reset();
	}

	/**
	 * Drops everything tied to a finished game: the cached image, running animations, the link
	 * session (reset only while linked or busy, but the lock and ready flags are cleared whenever
	 * a link exists) and the piece images. It pauses 10 ms and then reloads UI sprite group 2.
	 */
	private final void resetGame() {
		BaseScreen.cachedImage = null;
		int length = this.effects.length;
		for (int a = 0; a < length; a++) {
			this.effects[a][0] = 0;
		}
		this.frame = 0;
		if (this.link != null) {
			if (NetLink.linked || NetLink.busy) {
				this.link.reset();
			}
			NetLink.locked = false;
			NetLink.ready = false;
		}
		this.clearPieceImages();
		this.whiteToMove = true;
		try {
			Thread.sleep(10L);
		} catch (Exception ignore) {
		}
		this.loadSpriteSet(0, 0, 2);
	}

	private final void clearLinkBuffer() {
		// A zero first byte is taken to mean the buffer holds nothing, so the clearing loop is
		// skipped.
		if (this.link.buffer[0] == 0) return;
		byte[] buffer = this.link.buffer;
		int length = buffer.length;
		for (int a = 0; a < length; a++) {
			buffer[a] = 0;
		}
	}

	/**
	 * Clearing the three ready flags makes the menu loop in updateState reload the preview
	 * sprites; the image array itself is kept and only its slots are nulled, so loadSpriteSet
	 * refills it.
	 */
	private final void clearPieceImages() {
		this.spritesReady = false;
		this.overlayReady = false;
		this.imagesLoaded = false;
		if (this.pieceImages == null) return;

		for (int a = 0; a < this.pieceImages.length; a++) {
			this.pieceImages[a] = null;
		}
	}

	private final void clearUiImages() {
		if (this.uiImages == null) return;

		for (int a = 0; a < this.uiImages.length; a++) {
			this.uiImages[a] = null;
		}
	}

	/**
	 * Uses the translucent fill only when alpha was detected; otherwise the rectangle is filled
	 * opaque in the given color.
	 */
	private final void drawTintedRect(Graphics g, int x, int y, int width, int height, int color, int alpha) {
		if (this.alphaSupported) {
			BaseScreen.fillTranslucent(g, x, y, width, height, color, alpha);
			return;
		}
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	/**
	 * A sprite row is {type, srcX, srcY, width, height, anchorX, anchorY, load group}. A type
	 * below 100 indexes the image array, 701 draws two sprites together and 702 plays the
	 * following rows as frames. The return value is only meaningful for 702, where it is the
	 * number of frames still to come.
	 */
	private final int drawSprite(Graphics g, int id, int x, int y, short[][] sprites, Image[] images) {
		short type;
		switch (type = sprites[id][0]) {
			case 701: {
				// two sprites joined together
				short first = sprites[id][1];
				this.drawSprite(g, first, x, y, sprites, images);
				// The second sprite is placed relative to the first one's top-left corner: its
				// anchor is subtracted and the offset from columns 3 and 4 is added.
				int secondX = x - sprites[first][5] + sprites[id][3];
				int secondY = y - sprites[first][6] + sprites[id][4];
				this.drawSprite(g, sprites[id][2], secondX, secondY, sprites, images);
				return 0;
			}
			case 702: {
				// animation: the frames are the rows that follow this one
				short frames = sprites[id][1];
				int current = id;
				// An animation is known by sprite id plus position. Trace with id 10 and 3 frames:
				// the first call takes a free slot and draws row 11 with 2 left, returning 2; the
				// next calls draw rows 12 and 13 and return 1 and 0. The last call frees the slot,
				// so the cycle starts again.
				for (int a = 0; a < this.effects.length; a++) {
					if (this.effects[a][0] == id && this.effects[a][1] == x && this.effects[a][2] == y) {
						current = id + 1 + frames - this.effects[a][3];
						this.effects[a][3]--;
						this.effects[a][0] = (short) (this.effects[a][3] == 0 ? 0 : id);
						break;
					}
				}
				if (current == id) {
					for (int a = 0; a < this.effects.length; a++) {
						if (this.effects[a][0] == 0) {
							this.effects[a][0] = (short) id;
							this.effects[a][1] = (short) x;
							this.effects[a][2] = (short) y;
							current = id + 1;
							this.effects[a][3] = (short) (frames - 1);
							break;
						}
					}
				}
				this.drawSprite(g, current, x, y, sprites, images);
				return id + frames - current;
			}
			default: {
				short srcX = sprites[id][1];
				short srcY = sprites[id][2];
				short width = sprites[id][3];
				short height = sprites[id][4];
				short anchorX = sprites[id][5];
				short anchorY = sprites[id][6];
				// The sprite rectangle is intersected with the current clip, so a sprite never
				// draws outside the caller's clip. Example: left 10, width 20, clip from 0 with
				// width 25 gives visibleWidth 25 - 10 = 15.
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				int left = x - anchorX;
				int top = y - anchorY;
				int visibleX = left > clipX ? left : clipX;
				int visibleY = top > clipY ? top : clipY;
				int visibleWidth = left + width < clipX + clipWidth ? left + width - visibleX : clipX + clipWidth - visibleX;
				int visibleHeight = top + height < clipY + clipHeight ? top + height - visibleY : clipY + clipHeight - visibleY;
				if (images[type] == null) {
					return 0;
				}
				g.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
				// The whole sheet is drawn shifted so the source rectangle lands at left, top.
				g.drawImage(images[type], left - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
				// Restores the caller's clip so later drawing is not limited to this sprite.
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				return 0;
			}
		}
	}

	/**
	 * A resource counts as present only when the loader reports a size above zero, so an empty
	 * file counts as missing.
	 */
	private static boolean resourceExists(String fileName) {
		if (AssetStore.loader.sizeOf(fileName) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the file as big-endian 16-bit values and splits them into rows of the given width.
	 * Example: bytes 0x01 0xF4 give 256 + 244 = 500. The low byte is taken unsigned, and a final
	 * odd byte or an incomplete last row is dropped.
	 */
	private static short[][] loadSpriteTable(String fileName, int columns) {
		byte[] bytes = AssetStore.loader.readBytes(fileName, -1);
		int count = bytes.length / 2;
		short[] values = new short[count];

		for (int a = 0; a < count; a++) {
			short high = (short) (bytes[a * 2] << 8);
			values[a] = (short) (high >= 0 ? high : 256 + high);
			byte low = bytes[a * 2 + 1];
			values[a] += low >= 0 ? low : 256 + low;
		}

		int rows = count / columns;
		short[][] table = new short[rows][columns];

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				table[row][col] = values[row * columns + col];
			}
		}

		return table;
	}

	/**
	 * Hatches the rectangle with 45-degree lines on every second diagonal, darkening an image
	 * where translucent fills are not available. Lines start along both the top and the left edge,
	 * and the whole routine is clipped to the rectangle within the current clip.
	 */
	private static void drawDiagonalLines(Graphics g, int x, int y, int width, int height, int color, int alpha) {
		if (width > 0 && height > 0 && alpha > 0) {
			try {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				int left = x;
				int top = y;
				if (left < clipX) {
					width -= clipX - left;
					left = clipX;
				}

				if (top < clipY) {
					height -= clipY - top;
					top = clipY;
				}

				if (left + width > clipX + clipWidth) {
					width = clipX + clipWidth - left;
				}

				if (top + height > clipY + clipHeight) {
					height = clipY + clipHeight - top;
				}

				if (width > 0 && height > 0 && x >= -width) {
					g.setClip(left, top, width, height);
					int startX = 0;
					int startY = 0;
					// Starting one pixel later when x and y differ in parity puts every line on
					// pixels where px - py is even, so the hatch lines up no matter where the
					// rectangle sits.
					if ((x == (x >> 1 << 1)) != (y == (y >> 1 << 1))) {
						startX++;
						startY++;
					}

					// Lines are min(width, height) long and run from the unclipped x, y; the clip
					// set above cuts off whatever leaves the rectangle.
					int length = width;
					if (width > height) {
						length = height;
					}

					g.setColor(color);

					for (int lineX = x + startX; lineX < x + width; lineX += 2) {
						g.drawLine(lineX, y, lineX + length, y + length);
					}

					for (int lineY = y + startY; lineY < y + height; lineY += 2) {
						g.drawLine(x, lineY, x + length, lineY + length);
					}
				}

				g.setClip(clipX, clipY, clipWidth, clipHeight);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Makes this canvas current and starts the thread that runs run; everything else starts from
	 * there.
	 */
	final void launch() {
		Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
		this.loopThread = new Thread(this);
		this.loopThread.start();
	}

	/**
	 * Reads 72 values from columns 1 to 6 of piece-sprite rows 14 to 25, which loadSpriteSet
	 * filled from the board table. The first 64 are the x of each square in row order and the last
	 * 8 the y of each row. Example: square (2, 5) gets x from value 21 and y from value 66.
	 */
	private final void buildSquarePositions() {
		int[] coords = new int[72];
		int count = 0;

		for (int row = 14; row < 26 && count < coords.length; row++) {
			int col = 1;
			for (; col < 7 && count < coords.length; count++, col++) {
				coords[count] = this.pieceSprites[row][col];
			}
		}

		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				this.squareCoords[row][col][0] = coords[row * 8 + col];
				this.squareCoords[row][col][1] = coords[64 + row];
			}
		}
	}

	/**
	 * While hidden, the game loop skips repainting; keyPressed and showNotify clear the flag.
	 */
	public final void hideNotify() {
		this.hidden = true;
		super.hideNotify();
	}

	// slot in keys: 0 left soft, 1 up, 2 right soft, 3 left, 4 down, 5 right,
	// 6-14 digits 1-9, 15 '*', 16 '0', 17 '#', 18 fire
	private static int keyToIndex(int keyCode) {
		// Unknown codes map to keys.length, which the callers' range check drops. The negative
		// codes are taken as the soft, arrow and fire keys.
		int index = keys.length;
		// Digits 1 to 9 fill slots 6 to 14 in order; 0 goes to slot 16.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			switch (keyCode) {
				case KEY_NUM0:
					index = 16;
					break;
				default:
					index = 6 + keyCode - KEY_NUM1;
					break;
			}
		} else if (keyCode == KEY_STAR) {
			index = 15;
		} else if (keyCode == KEY_POUND) {
			index = 17;
		} else {
			switch (keyCode) {
				case -7:
					index = 2;
					break;
				case -6:
					index = 0;
					break;
				case -5:
					index = 18;
					break;
				case -4:
					index = 5;
					break;
				case -3:
					index = 3;
					break;
				case -2:
					index = 4;
					break;
				case -1:
					index = 1;
					break;
				default:
					break;
			}
		}
		return index;
	}

	/**
	 * Any key makes the canvas count as visible again. AppController may take the key first. A new
	 * press resets the repeat fields to 0, so the next updateKeys call fires an event at once.
	 */
	protected final void keyPressed(int keyCode) {
		this.hidden = false;
		int key;
		if (AppController.consumeKey(key = BaseScreen.mapKey(keyCode))) return;
		int index;
		if ((index = keyToIndex(key)) >= 0 && index < keys.length) {
			keys[index][0] = 2;
			keys[index][1] = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
			keys[index][2] = 0;
			keys[index][3] = 0;
		}
	}

	/**
	 * A release whose press never produced an event (repeat time still 0) becomes state 1, so
	 * updateKeys still reports one event for it; otherwise the slot goes idle.
	 */
	protected final void keyReleased(int keyCode) {
		int key = BaseScreen.mapKey(keyCode);
		if (AppController.consumeRelease()) return;
		int index;
		if ((index = keyToIndex(key)) >= 0 && index < keys.length) {
			if (keys[index][2] == 0) {
				keys[index][0] = 1;
				return;
			}
			keys[index][0] = 0;
		}
	}

	/**
	 * Advances every slot once per loop tick and tells the caller whether any slot now holds a
	 * one-tick event (state 3 or 4). States 3 and 4 are visible to handleInput for just that tick.
	 */
	private static boolean updateKeys() {
		boolean hasNewKeys = false;
		int ticks = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);

		for (int a = 0; a < keys.length; a++) {
			int state;
			if ((state = keys[a][0]) != 0) {
				switch (state) {
					case 1:
						hasNewKeys = true;
						keys[a][0] = 3;
						break;
					case 2:
						// held key: first repeat after 600 ms, then every 70 ms
						if (ticks - keys[a][2] > keys[a][3]) {
							hasNewKeys = true;
							if (keys[a][2] == 0) {
								keys[a][3] = 600;
							} else {
								keys[a][3] = 70;
							}
							keys[a][2] = ticks;
							keys[a][0] = 4;
						}
						break;
					case 3:
						keys[a][0] = 0;
						break;
					case 4:
						keys[a][0] = 2;
						break;
					default:
						break;
				}
			}
		}

		return hasNewKeys;
	}

	private final void reloadSplashImage() {
	}

	/**
	 * Folds the key slots into logical keys, then acts on them by screen. Slots 7, 9, 11 and 13
	 * work as arrows, 6, 8, 12 and 14 as diagonal pairs, and 10 as fire. Only event states count,
	 * except '*', which also counts while held.
	 */
	private void handleInput() {
		int keyLeft = 0;
		int keyRight = 0;
		int keyUp = 0;
		int keyDown = 0;
		int keySoftLeft = 0;
		int keySoftRight = 0;
		int keyFire = 0;
		int keyStar = 0;
		int keyZero = 0;
		int keyPound = 0;

		for (int a = 0; a < keys.length; a++) {
			if (keys[a][0] > 2) {
				switch (a) {
					case 0:
						keySoftLeft = 1;
						break;
					case 1:
					case 7:
						keyUp = 1;
						break;
					case 2:
						keySoftRight = 1;
						break;
					case 3:
					case 9:
						keyLeft = 1;
						break;
					case 4:
					case 13:
						keyDown = 1;
						break;
					case 5:
					case 11:
						keyRight = 1;
						break;
					case 6:
						keyLeft = 1;
						keyUp = 1;
						break;
					case 8:
						keyRight = 1;
						keyUp = 1;
						break;
					case 10:
					case 18:
						keyFire = 1;
						break;
					case 12:
						keyLeft = 1;
						keyDown = 1;
						break;
					case 14:
						keyRight = 1;
						keyDown = 1;
						break;
					case 15:
						keyStar = 1;
						break;
					case 16:
						keyZero = 1;
						break;
					case 17:
						keyPound = 1;
						break;
					default:
						break;
				}
			}

			if (keys[a][0] == 2) {
				switch (a) {
					case 15:
						keyStar = 1;
						break;
					default:
						break;
				}
			}
		}

		// step 99 is set after an end-of-game message; any move or fire key then asks updateState
		// to leave the game.
		if ((keyUp != 0 || keyDown != 0 || keyLeft != 0 || keyRight != 0 || keyFire != 0) && this.step == 99) {
			this.step = 100;
		}

		// menu events: 2000 up, 2001 left, 2002 down, 2003 right, 2004 select, 2005 back
		if (keyUp != 0) {
			if (this.menuOpen) {
				this.pendingEvent = 2000;
			} else if (this.screenState == SCREEN_GAME_RUN && !this.historyOpen) {
				this.cursorRow -= this.cursorRow > 0 ? 1 : 0;
			}
		}

		if (keyDown != 0) {
			if (this.menuOpen) {
				this.pendingEvent = 2002;
			} else if (this.screenState == SCREEN_GAME_RUN && !this.historyOpen) {
				this.cursorRow += this.cursorRow < 7 ? 1 : 0;
			}
		}

		if (keyLeft != 0) {
			if (this.menuOpen) {
				this.pendingEvent = 2001;
				// Zeroing the left arrow's slot ends its auto-repeat, so a held arrow changes a
				// menu option only once.
				keys[3][0] = 0;
			} else if (this.screenState == SCREEN_GAME_RUN) {
				// With the history panel open, left and right step back and forward through
				// recorded positions, but only in games without a link.
				if (!this.historyOpen) {
					this.cursorCol -= this.cursorCol > 0 ? 1 : 0;
				} else if (!this.netOn) {
					this.rules.takeBack(this.boardState);
				}
			}
		}

		if (keyRight != 0) {
			if (this.menuOpen) {
				this.pendingEvent = 2003;
				keys[5][0] = 0;
			} else if (this.screenState == SCREEN_GAME_RUN) {
				if (!this.historyOpen) {
					this.cursorCol += this.cursorCol < 7 ? 1 : 0;
				} else if (!this.netOn) {
					this.rules.redo(this.boardState);
				}
			}
		}

		if (keyFire != 0 || keySoftLeft != 0) {
			if (this.menuOpen) {
				this.pendingEvent = 2004;
				keys[18][0] = 0;
				keys[10][0] = 0;
				// When a text page is open, the menu background in image slot 8 is reloaded from
				// or2.png, or or.png if that fails, and brought to screen size.
				// replacingBackground makes paint skip frames while the slot is swapped.
				if (this.menu.lines != null) {
					replacingBackground = true;
					this.uiImages[8] = null;
					if (resourceExists("/or2.png")) {
						try {
							this.uiImages[8] = AssetStore.loadImage("/or2.png");
						} catch (Exception e) {
						}
						try {
							// A full-screen image is still copied into a new mutable image; any
							// other size is scaled to the screen. An out-of-memory failure leaves
							// whatever the slot held.
							if (this.uiImages[8].getWidth() == this.screenWidth && this.uiImages[8].getHeight() == this.screenHeight) {
								this.uiImages[8] = copyImage(this.uiImages[8]);
							} else {
								this.uiImages[8] = fitImage(this.uiImages[8], this.screenWidth, this.screenHeight, 0);
							}
						} catch (OutOfMemoryError e) {
						}
					}
					if (this.uiImages[8] == null && resourceExists("/or.png")) {
						try {
							this.uiImages[8] = AssetStore.loadImage("/or.png");
						} catch (Exception e) {
						}
						try {
							if (this.uiImages[8].getWidth() == this.screenWidth && this.uiImages[8].getHeight() == this.screenHeight) {
								this.uiImages[8] = copyImage(this.uiImages[8]);
							} else {
								this.uiImages[8] = fitImage(this.uiImages[8], this.screenWidth, this.screenHeight, 0);
							}
						} catch (OutOfMemoryError e) {
						}
					}
					replacingBackground = false;
				}
			} else if (this.screenState == SCREEN_GAME_RUN) {
				// Fire picks up a piece on the first press (an empty square is ignored) and makes
				// the move on the second press. Pressing it again on the same square just drops
				// the selection.
				if (!this.historyOpen && this.myTurn) {
					if (!this.pieceSelected) {
						if (this.boardState[this.cursorRow][this.cursorCol] == 0) {
							return;
						}
						this.fromCol = this.cursorCol;
						this.fromRow = this.cursorRow;
						this.pieceSelected = true;
					} else {
						this.pieceSelected = false;
						if (this.fromCol == this.cursorCol && this.fromRow == this.cursorRow) {
							return;
						}
						this.makeMove();
					}
				}
			} else if (this.screenState == SCREEN_SPLASH && this.step == 6) {
				this.step++;
			}
		}

		if (keyZero != 0 && !this.netOn) {
			this.historyOpen = !this.historyOpen;
		}

		if (keyStar != 0 && this.screenState == SCREEN_GAME_RUN) {
			// '*' shows the last turn only when the recorded position at moveIndex is all empty;
			// frame is restarted because paint ends the display at frame 10.
			boolean noRedo = true;
			for (int row = 0; row < 8; row++) {
				for (int col = 0; col < 8; col++) {
					if (this.rules.boards[this.rules.moveIndex][row][col] != 0) {
						noRedo = false;
					}
				}
			}
			if (noRedo) {
				this.frame = 0;
				this.showLastTurn = true;
			}
		}

		if (keySoftRight != 0 || keyPound != 0) {
			if (this.menuOpen) {
				this.pendingEvent = 2005;
				keys[2][0] = 0;
				if (this.menu.lines != null) {
					replacingBackground = true;
					this.uiImages[8] = null;
					if (resourceExists("/or2.png")) {
						try {
							this.uiImages[8] = AssetStore.loadImage("/or2.png");
						} catch (Exception e) {
						}
						try {
							if (this.uiImages[8].getWidth() == this.screenWidth && this.uiImages[8].getHeight() == this.screenHeight) {
								this.uiImages[8] = copyImage(this.uiImages[8]);
							} else {
								this.uiImages[8] = fitImage(this.uiImages[8], this.screenWidth, this.screenHeight, 0);
							}
						} catch (OutOfMemoryError e) {
						}
					}
					if (this.uiImages[8] == null && resourceExists("/or.png")) {
						try {
							this.uiImages[8] = AssetStore.loadImage("/or.png");
						} catch (Exception e) {
						}
						try {
							if (this.uiImages[8].getWidth() == this.screenWidth && this.uiImages[8].getHeight() == this.screenHeight) {
								this.uiImages[8] = copyImage(this.uiImages[8]);
							} else {
								this.uiImages[8] = fitImage(this.uiImages[8], this.screenWidth, this.screenHeight, 0);
							}
						} catch (OutOfMemoryError e) {
						}
					}
					replacingBackground = false;
				}
				return;
			}
			if (this.screenState == SCREEN_GAME_RUN) {
				// This reduces to netOn || myTurn: offline, the in-game menu opens only on the
				// player's own turn.
				if (this.netOn || !this.netOn && this.myTurn) {
					this.menuOpen = true;
					keys[2][0] = 0;
				}
				return;
			}
			if (this.screenState == SCREEN_GAME_START) {
				this.step = 100;
			}
		}
	}

	/**
	 * Builds the menu and decides which items are shown; a nonzero second column in menu.items
	 * hides an item. A capability of 0 starts the probe, and the value is saved as 1 before the
	 * class lookups, so a record that stays at 1 is not probed again.
	 */
	private final void initPlatform() {
		AssetStore.init();
		this.menu = new Menu();
		if (this.capability == 0) {
			this.capability = 1;
			this.saveSettings();

			try {
				try {
					// Both classes must load for capability 2; any throwable from the lookups
					// leaves it at 1.
					Class.forName("javax.microedition.io.Connector");
					Class.forName("javax.bluetooth.DiscoveryAgent");
					this.capability = 2;
				} catch (Throwable e) {
				}
			} catch (Exception e) {
			}

			this.saveSettings();
		}

		if (this.capability == 2) {
			this.link = new NetLink(20);
		} else {
			// Without the network classes no NetLink exists, and menu item 2 is hidden.
			this.menu.items[2][1] = 1;
		}

		if (unlimited) {
			this.menu.items[3][1] = 0;
			this.menu.items[2][1] = 1;
			this.menu.items[10][1] = 1;
			this.menu.items[12][1] = 1;
		}

		if (site_url != null) {
			this.menu.items[4][1] = 0;
		}

		// The splash sequence in updateState starts from step 0 after this.
		this.screenState = SCREEN_SPLASH;
		this.step = 0;
		this.menuOpen = false;
	}

	/**
	 * Loads a sprite table and the images of one load group. Set 0 is the UI (/m.png into
	 * uiSprites); other sets are piece sets (/psetNm.png into pieceSprites). Rows are shifted down
	 * by one so sprite ids start at 1. Then the board table for the style is copied into
	 * pieceSprites rows 13 to 26. Returns true only when the board table exists.
	 */
	private final boolean loadSpriteSet(int set, int style, int group) {
		this.loadingImages = true;
		String tableFile;
		if (resourceExists(tableFile = set == 0 ? "/m.png" : "/pset" + set + "m.png")) {
			short[][] table;
			int rows = (table = loadSpriteTable(tableFile, 8)).length + 1;
			short[][] sprites;
			if (set == 0) {
				if (this.uiSprites == null) {
					this.uiSprites = new short[rows][8];
				}
				sprites = this.uiSprites;
			} else {
				if (this.pieceSprites == null) {
					this.pieceSprites = new short[27][8];
				}
				sprites = this.pieceSprites;
			}

			for (int row = 1; row < rows; row++) {
				for (int col = 0; col < 8; col++) {
					sprites[row][col] = table[row - 1][col];
				}
			}

			// The UI image array is sized to one more than the largest image index below 100 found
			// in the table; the piece array is fixed at 4 slots.
			int maxImageIndex = 0;
			for (int row = 1; row < rows; row++) {
				if (sprites[row][0] > maxImageIndex && sprites[row][0] < 100) {
					maxImageIndex = sprites[row][0];
				}
			}
			maxImageIndex++;

			Image[] images;
			if (set == 0) {
				if (this.uiImages == null) {
					this.uiImages = new Image[maxImageIndex];
				}
				images = this.uiImages;
			} else {
				if (this.pieceImages == null) {
					this.pieceImages = new Image[4];
				}
				images = this.pieceImages;
			}

			for (int row = 1; row < rows; row++) {
				short imageId;
				// Only rows whose load group (column 7) matches are loaded, and only into empty
				// slots, so successive calls with different groups fill the arrays step by step.
				if ((imageId = sprites[row][0]) < images.length && images[imageId] == null && sprites[row][7] == group) {
					String imageFile;
					if (set == 0) {
						switch (imageId) {
							case 1:
								imageFile = "/l0.png";
								break;
							case 2:
								imageFile = "/or_f.png";
								break;
							case 3:
								imageFile = "/lz.png";
								break;
							case 4:
								imageFile = "/b.png";
								break;
							case 5:
								imageFile = "/nl.png";
								break;
							case 6:
								imageFile = "/l1.png";
								break;
							case 7:
								imageFile = "/l2.png";
								break;
							case 8:
								if (this.screenState != SCREEN_SPLASH && resourceExists("/or2.png")) {
									imageFile = "/or2.png";
									break;
								}
								imageFile = "/or.png";
								break;
							default:
								imageFile = "/t_" + imageId + ".png";
								break;
						}
					} else {
						imageFile = "/pset" + set + "t_" + imageId + ".png";
					}

					if (resourceExists(imageFile)) {
						try {
							// UI images 3, 7 and 8 are redrawn onto black mutable images; 7 is
							// then stretched to screen width and 8 scaled to the full screen.
							if (set == 0 && (imageId == 3 || imageId == 7 || imageId == 8)) {
								Image image = AssetStore.loadImage(imageFile);
								images[imageId] = Image.createImage(image.getWidth(), image.getHeight());
								Graphics graphics = images[imageId].getGraphics();
								graphics.setColor(0);
								graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
								graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
							} else {
								images[imageId] = AssetStore.loadImage(imageFile);
							}

							if (set == 0 && images[imageId] != null) {
								if (imageId == 7 && images[imageId].getWidth() != this.screenWidth) {
									images[imageId] = stretchImage(images[imageId], this.screenWidth, images[imageId].getHeight(), 0);
								}
								if (imageId == 8 && (images[imageId].getWidth() != this.screenWidth || images[imageId].getHeight() != this.screenHeight)) {
									images[imageId] = fitImage(images[imageId], this.screenWidth, this.screenHeight, 0);
								}
							}
						} catch (Exception ignore) {
						}
					}

					this.spritesReady = true;
				}
			}

			String boardFile;
			if (resourceExists(boardFile = style == 0 ? "/noshit.png" : "/bset" + style + "m.png")) {
				short[][] boardTable = loadSpriteTable(boardFile, 8);
				short[][] pieces = this.pieceSprites;

				// The board table replaces rows 13 to 26 on each call, so row 13 holds the board
				// sprite whose width and height (columns 3 and 4) drive the layout code.
				for (int row = 13; row < 27; row++) {
					for (int col = 0; col < 8; col++) {
						pieces[row][col] = boardTable[row - 13][col];
					}
				}

				Image[] boardImages = this.pieceImages;
				for (int row = 13; row < 27; row++) {
					// Board image ids below 100 are raised by one each time the rows are copied
					// from the file; the file name subtracts the one again.
					pieces[row][0] += pieces[row][0] < 100 ? 1 : 0;
					short imageId;
					if ((imageId = pieces[row][0]) < boardImages.length && boardImages[imageId] == null && pieces[row][7] == group) {
						String imageFile = style == 0 ? "/noshit_" + (imageId - 1) + ".png" : "/bset" + style + "t_" + (imageId - 1) + ".png";
						// Group 77 builds a full-screen background: black, then the style's
						// background centered, stretched first when smaller than the screen, then
						// the board image drawn where updateState will place the board.
						if (group == 77) {
							// full screen board background
							boardImages[imageId] = Image.createImage(this.screenWidth, this.screenHeight);
							Graphics graphics = boardImages[imageId].getGraphics();
							graphics.setColor(0);
							graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

							if (resourceExists(imageFile)) {
								try {
									Image image;
									if ((image = AssetStore.loadImage(imageFile)) != null && (image.getWidth() < this.screenWidth || image.getHeight() < this.screenHeight)) {
										boardImages[imageId] = null;
										graphics = null;

										try {
											image = stretchImage(image, this.screenWidth, this.screenHeight, 0);
										} catch (OutOfMemoryError e) {
										}

										boardImages[imageId] = Image.createImage(this.screenWidth, this.screenHeight);
										graphics = boardImages[imageId].getGraphics();
										graphics.setColor(0);
										graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
									}

									graphics.drawImage(image, this.screenWidth - image.getWidth() >> 1, this.screenHeight - image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
								} catch (Exception e) {
								}
							}

							String overlayFile;
							if (resourceExists(overlayFile = style == 0 ? "/noshit_1.png" : "/bset" + style + "t_1.png")) {
								try {
									Image overlay = AssetStore.loadImage(overlayFile);
									int overlayX;
									// The board goes to the horizontal center when it fits above
									// or below the clock, or when board and clock do not fit side
									// by side; otherwise it sits 5 pixels from the left, leaving
									// room for the clock.
									if (this.pieceSprites[13][4] + 10 + this.uiSprites[39][4] < this.screenHeight || this.pieceSprites[13][3] + 5 + this.uiSprites[39][3] >= this.screenWidth) {
										overlayX = this.screenWidth - this.pieceSprites[13][3] >> 1;
									} else {
										overlayX = 5;
									}

									int overlayY;
									if (this.screenHeight <= this.pieceSprites[row][4]) {
										if (this.pieceSprites[13][4] + 10 + this.uiSprites[39][4] < this.screenHeight) {
											overlayY = this.screenHeight - this.pieceSprites[13][4] - 10;
										} else {
											overlayY = (this.screenHeight - this.pieceSprites[13][4] >> 1) + 5;
										}
									} else {
										overlayY = (this.screenHeight + this.pieceSprites[row][4] >> 1) - this.pieceSprites[13][4] - 10;
									}

									graphics.drawImage(overlay, overlayX, overlayY, Graphics.TOP | Graphics.LEFT);
									this.imagesLoaded = true;
								} catch (Exception e) {
								}
							}
							// Without the board image the background is dropped, and paint falls
							// back to drawing plain squares.
							if (!this.imagesLoaded) {
								boardImages[imageId] = null;
							}
						} else if (resourceExists(imageFile)) {
							try {
								boardImages[imageId] = AssetStore.loadImage(imageFile);
								this.imagesLoaded = true;
							} catch (Exception e) {
							}
						}
						this.overlayReady = true;
					}
				}

				this.loadingImages = false;
				return true;
			}
			this.loadingImages = false;
			return false;
		}
		this.loadingImages = false;
		return false;
	}

	/**
	 * Drops all images and reloads, in order, the board background (group 77), the piece images
	 * (group 1) and the UI images (group 1).
	 */
	private final void reloadSprites() {
		this.clearUiImages();
		this.clearPieceImages();

		try {
			Thread.sleep(10L);
		} catch (Exception ignore) {
		}

		this.loadSpriteSet(this.pieceSet, this.styleIndex, 77);
		this.loadSpriteSet(this.pieceSet, 0, 1);
		this.loadSpriteSet(0, 0, 1);
	}

	/**
	 * Applies the selected move for the player, checks it and hands the new position to the
	 * engine. It waits for the previous search thread first, so boardState is not changed under
	 * it.
	 */
	private void makeMove() {
		if (this.myTurn) {
			try {
				this.searchThread.join();
			} catch (Exception ignore) {
			}

			this.kingMoved = this.boardState[this.fromRow][this.fromCol] % 10 == 6 ? 1 : 0;
			this.scratchBoard = new byte[8][8];
			BoardState.copy(this.scratchBoard, this.boardState);
			// castling moves the rook as well
			if (this.cursorRow == 7 && this.scratchBoard[this.fromRow][this.fromCol] % 10 == 6 && this.cursorCol == 6 && this.fromCol == 4) {
				this.scratchBoard[7][5] = this.scratchBoard[7][7];
				this.scratchBoard[7][7] = 0;
			}

			if (this.cursorRow == 7 && this.scratchBoard[this.fromRow][this.fromCol] % 10 == 6 && this.cursorCol == 1 && this.fromCol == 3) {
				this.scratchBoard[7][2] = this.scratchBoard[7][0];
				this.scratchBoard[7][0] = 0;
			}

			this.scratchBoard[this.cursorRow][this.cursorCol] = this.scratchBoard[this.fromRow][this.fromCol];
			// a pawn on the last rank becomes a queen
			if (this.scratchBoard[this.cursorRow][this.cursorCol] % 10 == 1 && this.cursorRow == 0) {
				this.scratchBoard[this.cursorRow][this.cursorCol] += 4;
			}

			this.scratchBoard[this.fromRow][this.fromCol] = 0;
			if (this.validateMoves) {
				// After the legality check, the engine's reply is played on a copy at level 1; if
				// code 16 (the color 1 king) is gone afterwards, the move is refused with string
				// 21.
				if (this.rules.isLegal(this.boardState, this.scratchBoard)) {
					byte[][] reply;
					BoardState.copy(reply = new byte[8][8], this.scratchBoard);
					this.rules.applyMove(reply, this.kingMoved, 1, true);
					// the move is refused if the reply would take the king
					boolean kingLost = true;

					for (int row = 0; row < 8; row++) {
						for (int col = 0; col < 8; col++) {
							if (reply[row][col] == 16) {
								kingLost = false;
							}
						}
					}

					this.rules.release(reply);
					if (kingLost) {
						this.frame = 0;
						this.message = this.getString(21);
						return;
					}

					if (this.netOn) {
						// Waits until the link lock is free or the link is no longer busy, then
						// holds the lock while the move is sent.
						while (NetLink.locked && NetLink.busy) {
							try {
								Thread.sleep(7L);
							} catch (Exception ignore) {
							}
						}

						NetLink.locked = true;

						int index = 0;
						for (int row = 0; row < 8; row++) {
							for (int col = 0; col < 8; col++) {
								if (this.boardState[row][col] != this.scratchBoard[row][col]) {
									// Each changed square goes out as three bytes, seen from the
									// other side: column 1 + (7 - col), row 7 - row, and the piece
									// with colors 1 and 2 swapped. Example: a piece 15 arriving at
									// row 0, col 4 sends 4, 7, 25.
									this.link.buffer[index] = (byte) (1 + (7 - col));
									this.link.buffer[index + 1] = (byte) (7 - row);
									byte piece = this.scratchBoard[row][col];
									this.link.buffer[index + 2] = piece;
									this.link.buffer[index + 2] += piece >= 10 ? (piece < 20 ? 10 : -10) : 0;
									index += 3;
								}
							}
						}
						this.link.send(false);

						this.clearLinkBuffer();
						NetLink.locked = false;
					}

					// The checked move becomes the position, previousBoard and scratchBoard are
					// refreshed from it, and a new search thread starts on the copy; the player's
					// turn ends until the engine answers.
					this.boardState = this.scratchBoard;
					// previousBoard keeps the position the engine replies to. The last turn shown by
					// '*' is the difference from it.
					BoardState.copy(this.previousBoard, this.boardState);
					this.scratchBoard = new byte[8][8];
					BoardState.copy(this.scratchBoard, this.boardState);
					this.searchThread = new SearchThread(this, false);
					this.searchThread.setPriority(Thread.NORM_PRIORITY);
					this.searchThread.setKingMoved(this.kingMoved);
					this.searchThread.setDepth(1);
					this.searchThread.start();
					this.myTurn = false;
					return;
				}
				return;
			}
			// With validation off, the move is taken without any check and no engine search is
			// started.
			this.boardState = this.scratchBoard;
		}
	}

	/**
	 * Scales in two nearest-neighbor passes: rows first into a srcWidth x dstHeight image, then
	 * columns into the result. Each pass draws the whole source through a one-pixel clip, offset
	 * so the wanted source line lands there. Example: srcHeight 100 and dstHeight 200 put source
	 * row 1 at target row 3 (3 * 100 / 200).
	 */
	private static Image scaleImage(Image image, int srcX, int srcY, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int color) {
		Image rows = Image.createImage(srcWidth, dstHeight);
		Graphics rowGraphics = rows.getGraphics();
		rowGraphics.setColor(color);
		rowGraphics.fillRect(0, 0, rows.getWidth(), rows.getHeight());

		for (int y = 0; y < dstHeight; y++) {
			rowGraphics.setClip(0, y, srcWidth, 1);
			rowGraphics.drawImage(image, 0 - srcX, y - srcY - y * srcHeight / dstHeight, Graphics.TOP | Graphics.LEFT);
		}

		Image result = Image.createImage(dstWidth, dstHeight);
		Graphics resultGraphics = result.getGraphics();
		resultGraphics.setColor(color);
		resultGraphics.fillRect(0, 0, result.getWidth(), result.getHeight());

		for (int x = 0; x < dstWidth; x++) {
			resultGraphics.setClip(x, 0, 1, dstHeight);
			resultGraphics.drawImage(rows, x - x * srcWidth / dstWidth, 0, Graphics.TOP | Graphics.LEFT);
		}

		return result;
	}

	/**
	 * Scales the whole image to exactly width x height; color fills any uncovered pixels.
	 */
	private static Image stretchImage(Image image, int width, int height, int color) {
		return scaleImage(image, 0, 0, image.getWidth(), image.getHeight(), width, height, color);
	}

	/**
	 * Same call as stretchImage: the whole image is scaled to exactly width x height.
	 */
	private static Image fitImage(Image image, int width, int height, int color) {
		return scaleImage(image, 0, 0, image.getWidth(), image.getHeight(), width, height, color);
	}

	/**
	 * Asks the platform to open site_url. If the request throws, the game is reset and the main
	 * menu shows a text page with message text from mg.png followed by the address.
	 */
	private final void openSiteLink() {
		try {
			NET_Lizard.midlet.platformRequest(site_url);
			// The phone took the address: ends the main loop after this tick.
			this.running = false;
		} catch (Exception e) {
			this.resetGame();
			this.screenState = SCREEN_MENU;
			this.step = 0;
			this.menu.open(0);
			String text = AssetStore.loader.getText("mg.png");
			this.menu.lines = AssetStore.loader.wrapText(text + site_url, this.font, this.screenWidth - 20, true);
			this.menu.scroll = 0;
			this.menu.scrollSpeed = 0;
		}
	}

	/**
	 * Returns a mutable image of the same size with the source drawn over black.
	 */
	private static Image copyImage(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		Image copy = Image.createImage(width, height);
		Graphics graphics = copy.getGraphics();
		graphics.setColor(0);
		graphics.setClip(0, 0, width, height);
		graphics.fillRect(0, 0, width, height);
		graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		return copy;
	}

	// pieces are coded as color * 10 + type: 1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king
	private void setupBoard() {
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				this.boardState[row][col] = 0;
			}
		}

		// The test reduces to netOn && !NetLink.serverSide: only a joining client reads the board
		// from the link.
		if (this.netOn && (!this.netOn || !NetLink.serverSide)) {
			if (this.netOn && !NetLink.serverSide) {
				int row = 0;
				int col = 0;
				// Starting the index at the inbox length forces a receive before the first square;
				// after that a new receive happens each time the inbox is used up. Colors 1 and 2
				// are swapped so the client's own pieces become color 1.
				int index = this.link.inbox.length;
				while (row != 8) {
					if (index == this.link.inbox.length) {
						index = 0;
						this.link.receive();
					}

					this.boardState[row][col] = this.link.inbox[index];
					this.boardState[row][col] += this.boardState[row][col] >= 10 ? (this.boardState[row][col] < 20 ? 10 : -10) : 0;
					if (++col == 8) {
						col = 0;
						row++;
					}

					index++;
				}
			}
		} else {
			if (this.gameMode == MODE_NEW_GAME) {
				this.whiteToMove = true;
				this.myTurn = this.whiteBottom;
				// Color 2 fills rows 0 and 1 and color 1 rows 6 and 7; queen (5) and king (6) swap
				// columns 3 and 4 when whiteBottom is false.
				for (int col = 0; col < 8; col++) {
					this.boardState[1][col] = 21;
					this.boardState[6][col] = 11;
				}

				this.boardState[0][0] = 24;
				this.boardState[0][1] = 22;
				this.boardState[0][2] = 23;
				this.boardState[0][this.whiteBottom ? 3 : 4] = 25;
				this.boardState[0][this.whiteBottom ? 4 : 3] = 26;
				this.boardState[0][5] = 23;
				this.boardState[0][6] = 22;
				this.boardState[0][7] = 24;
				this.boardState[7][0] = 14;
				this.boardState[7][1] = 12;
				this.boardState[7][2] = 13;
				this.boardState[7][this.whiteBottom ? 3 : 4] = 15;
				this.boardState[7][this.whiteBottom ? 4 : 3] = 16;
				this.boardState[7][5] = 13;
				this.boardState[7][6] = 12;
				this.boardState[7][7] = 14;
			} else {
				for (int row = 0; row < 8; row++) {
					for (int col = 0; col < 8; col++) {
						this.boardState[row][col] = (byte) (this.gameMode == MODE_LOAD1 ? this.savedGame1[row * 8 + col] : this.savedGame2[row * 8 + col]);
					}
				}
			}

			// The host sends the board turned 180 degrees (row 7, col 7 first). It flushes each
			// time the buffer fills and once more at the end; the client then swaps the colors.
			if (this.netOn) {
				int index = 0;

				for (int row = 7; row >= 0; row--) {
					for (int col = 7; col >= 0; col--) {
						this.link.buffer[index] = this.boardState[row][col];
						index++;
						if (index >= this.link.buffer.length) {
							index = 0;
							this.link.flush();
						}
					}
				}

				this.link.flush();
			}
		}

		// The rules history restarts; the opening position is recorded only when whiteBottom is
		// set.
		this.rules.reset();
		if (this.whiteBottom) {
			this.rules.record(this.boardState);
		}

		BoardState.copy(this.previousBoard, this.boardState);
		// Starts the player's think clock from zero and puts the cursor on square (3, 3).
		this.thinkTimeStart = System.currentTimeMillis();
		this.thinkTime = 0L;
		this.cursorCol = 3;
		this.cursorRow = 3;
	}

	/**
	 * Draws whatever screenState shows, from fields the game loop sets. It draws nothing before
	 * run starts or while a background image is being replaced, and any exception during drawing
	 * is dropped.
	 */
	public final void paint(Graphics g) {
		if (appInit) return;
		if (replacingBackground) return;

		try {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
		} catch (Exception ignore) {
		}

		if (AppController.paintOverlay(g)) return;

		try {
			switch (this.screenState) {
				case SCREEN_SPLASH: {
					g.setColor(0);
					g.fillRect(0, 0, this.screenWidth, this.screenHeight);

					// Steps 0 to 4 show image 3 centered; later steps show the background, the
					// prompt and the logo sliding in at logoX.
					if (this.step < 5) {
						if (this.uiImages[3] != null) {
							g.drawImage(this.uiImages[3], this.screenWidth - this.uiImages[3].getWidth() >> 1, this.screenHeight - this.uiImages[3].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
						}
					} else {
						if (this.uiImages[8] != null) {
							g.drawImage(this.uiImages[8], this.screenWidth - this.uiImages[8].getWidth() >> 1, this.screenHeight - this.uiImages[8].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
						}

						if (this.step != 5 && this.step != 8 && (resourceExists("/or.png") || resourceExists("/or_f.png"))) {
							int shake;
							// The prompt shakes over frames 1 to 48: left to -12 by frame 12,
							// across to +12 by frame 36, back to 0 by frame 48. Example: frame 30
							// gives +6.
							if (this.frame >= 1 && this.frame <= 12) {
								shake = -this.frame;
							} else if (this.frame >= 13 && this.frame <= 36) {
								shake = this.frame - 24;
							} else if (this.frame >= 37 && this.frame <= 48) {
								shake = 48 - this.frame;
							} else {
								shake = 0;
							}

							String text = this.getString(0);
							int textX = (this.screenWidth >> 1) - (this.font.width(text) >> 1) + shake;
							// Multiplying by 100 and shifting by 7 puts the prompt about 78
							// percent of the way down the free height.
							int textY = (this.screenHeight - this.font.height()) * 100 >> 7;
							BaseScreen.fillTranslucent(g, 0, textY - 1, this.screenWidth, this.font.height() + 2, 0, 160);
							this.font.draw(g, text, textX, textY, Graphics.TOP | Graphics.LEFT);
						}

						if (this.uiImages[2] != null) {
							g.drawImage(this.uiImages[2], this.logoX, 0, Graphics.TOP | Graphics.LEFT);
						}
					}

					if (this.fadeStep > 0 && this.fadeStep < 9) {
						int alpha = this.fadeStep * 32 - 1;
						if (this.alphaSupported) {
							this.drawTintedRect(g, 0, 0, this.screenWidth, this.screenHeight, 0, alpha);
						}
					}

					if (this.netOn) {
						this.drawNetIcon(g);
					}
					break;
				}
				case SCREEN_MENU: {
					g.setColor(0);
					g.fillRect(0, 0, this.screenWidth, this.screenHeight);
					if (this.uiImages[8] != null) {
						g.drawImage(this.uiImages[8], this.screenWidth - this.uiImages[8].getWidth() >> 1, this.screenHeight - this.uiImages[8].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
					}

					// lineY is the top of the bottom bar, one bar-sprite height plus 3 pixels
					// above the bottom edge.
					int lineY = this.screenHeight - 3 - this.uiSprites[10][4];
					// In the new-game submenus the bar is drawn only if it stays below the board
					// preview; it also needs alpha, or no background image at all.
					if ((this.menu.current != 9 && this.menu.current != 28 || lineY > this.screenHeight * 3 + this.pieceSprites[13][4] >> 2) && (this.uiImages[8] == null || this.checkAlphaSupport())) {
						this.drawTintedRect(g, 0, lineY, this.screenWidth, this.screenHeight - lineY, 0, 160);
						if (this.menu.current != 0 || this.menu.lines != null) {
							this.drawSprite(g, 10, this.screenWidth, this.screenHeight, this.uiSprites, this.uiImages);
						}
						if (this.uiImages[7] != null) {
							g.drawImage(this.uiImages[7], this.screenWidth - this.uiImages[7].getWidth() >> 1, lineY, Graphics.TOP | Graphics.LEFT);
						}
						this.drawSprite(g, 42, this.screenWidth >> 1, this.screenHeight - 1 - (this.uiSprites[10][4] - this.uiSprites[42][4] >> 1), this.uiSprites, this.uiImages);
					}

					// board preview while choosing a new game
					if ((this.menu.current == 9 || this.menu.current == 28) && this.pieceSprites != null && this.pieceImages != null && !this.loadingImages) {
						int left = this.screenWidth - this.pieceSprites[13][3] >> 1;
						int top = (this.screenHeight - this.pieceSprites[13][4]) * 3 >> 2;
						if (!this.imagesLoaded) {
							// Square size comes from the distance between neighboring centers.
							// Example: 16 apart gives half 8, and an even distance draws 16-pixel
							// squares from center - 7; 15 apart gives half 7 and 15-pixel squares
							// from center - 7.
							int halfWidth = this.squareCoords[0][1][0] - this.squareCoords[0][0][0] >> 1;
							int halfHeight = this.squareCoords[1][0][1] - this.squareCoords[0][0][1] >> 1;

							for (int row = 0; row < 8; row++) {
								for (int col = 0; col < 8; col++) {
									g.setColor(3355443);
									// Squares take one of two fill colors, chosen by whether row
									// and column have the same parity.
									if (row != 0 && row != 2 && row != 4 && row != 6) {
										if (col == 1 || col == 3 || col == 5 || col == 7) {
											g.setColor(12303291);
										}
									} else if (col == 0 || col == 2 || col == 4 || col == 6) {
										g.setColor(12303291);
									}

									if (2 * (this.squareCoords[0][1][0] - this.squareCoords[0][0][0] >> 1) == this.squareCoords[0][1][0] - this.squareCoords[0][0][0]) {
										g.fillRect(left + this.squareCoords[row][col][0] - halfWidth + 1, top + this.squareCoords[row][col][1] - halfHeight + 1, 2 * halfWidth, 2 * halfHeight);
									} else {
										g.fillRect(left + this.squareCoords[row][col][0] - halfWidth, top + this.squareCoords[row][col][1] - halfHeight, 2 * halfWidth + 1, 2 * halfHeight + 1);
									}
								}
							}
						} else {
							this.drawSprite(g, 13, left, top, this.pieceSprites, this.pieceImages);
						}

						for (int col = 0; col < 8; col++) {
							// The near side uses piece sprites 1 to 6 when whiteBottom is set and
							// 7 to 12 otherwise; queen and king columns follow the same swap as
							// setupBoard.
							this.drawSprite(g, this.whiteBottom ? 1 : 7, left + this.squareCoords[6][col][0], top + this.squareCoords[6][col][1], this.pieceSprites, this.pieceImages);
						}
						this.drawSprite(g, this.whiteBottom ? 4 : 10, left + this.squareCoords[7][0][0], top + this.squareCoords[7][0][1], this.pieceSprites, this.pieceImages);
						this.drawSprite(g, this.whiteBottom ? 2 : 8, left + this.squareCoords[7][1][0], top + this.squareCoords[7][1][1], this.pieceSprites, this.pieceImages);
						this.drawSprite(g, this.whiteBottom ? 3 : 9, left + this.squareCoords[7][2][0], top + this.squareCoords[7][2][1], this.pieceSprites, this.pieceImages);
						this.drawSprite(g, this.whiteBottom ? 5 : 11, left + this.squareCoords[7][this.whiteBottom ? 3 : 4][0], top + this.squareCoords[7][this.whiteBottom ? 3 : 4][1], this.pieceSprites, this.pieceImages);
						this.drawSprite(g, this.whiteBottom ? 6 : 12, left + this.squareCoords[7][this.whiteBottom ? 4 : 3][0], top + this.squareCoords[7][this.whiteBottom ? 4 : 3][1], this.pieceSprites, this.pieceImages);
						this.drawSprite(g, this.whiteBottom ? 3 : 9, left + this.squareCoords[7][5][0], top + this.squareCoords[7][5][1], this.pieceSprites, this.pieceImages);
						this.drawSprite(g, this.whiteBottom ? 2 : 8, left + this.squareCoords[7][6][0], top + this.squareCoords[7][6][1], this.pieceSprites, this.pieceImages);
						this.drawSprite(g, this.whiteBottom ? 4 : 10, left + this.squareCoords[7][7][0], top + this.squareCoords[7][7][1], this.pieceSprites, this.pieceImages);
					}

					// Menus 35, 44 and 47 add centered text lines between the header sprite and
					// the middle of the screen.
					if (this.menu.current == 35) {
						int textY = this.uiSprites[7][4] + ((this.screenHeight >> 1) - this.uiSprites[7][4] - 2 * this.font.height() >> 1);
						String line1 = this.getString(1);
						int x1 = this.screenWidth - this.font.width(line1) >> 1;
						this.font.draw(g, line1, x1, textY, Graphics.TOP | Graphics.LEFT);
						int textY2 = textY + this.font.height();
						String line2 = this.getString(2);
						int x2 = this.screenWidth - this.font.width(line2) >> 1;
						this.font.draw(g, line2, x2, textY2, Graphics.TOP | Graphics.LEFT);
					}

					if (this.menu.current == 44 || this.menu.current == 47) {
						int textY = this.uiSprites[7][4] + ((this.screenHeight >> 1) - this.uiSprites[7][4] - 2 * this.font.height() >> 1);
						String line = this.getString(3);
						int x = this.screenWidth - this.font.width(line) >> 1;
						this.font.draw(g, line, x, textY, Graphics.TOP | Graphics.LEFT);
					}

					if (this.menuOpen) {
						this.drawMenu(g);
					}
					break;
				}
				case SCREEN_GAME_START: {
					g.setColor(0);
					g.fillRect(0, 0, this.screenWidth, this.screenHeight);
					if (this.uiImages[8] != null) {
						g.drawImage(this.uiImages[8], this.screenWidth - this.uiImages[8].getWidth() >> 1, this.screenHeight - this.uiImages[8].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
					}

					String text = this.getString(4);
					int textX = (this.screenWidth >> 1) - (this.font.width(text) >> 1);
					int textY = (this.screenHeight - this.font.height()) * 100 >> 7;
					BaseScreen.fillTranslucent(g, 0, textY - 1, this.screenWidth, this.font.height() - this.font.descent + 3, 0, 160);
					this.font.draw(g, text, textX, textY, Graphics.TOP | Graphics.LEFT);
					this.drawSprite(g, 41, this.screenWidth, this.screenHeight, this.uiSprites, this.uiImages);
					if (this.netOn) {
						this.drawNetIcon(g);
					}
					break;
				}
				case SCREEN_GAME_RUN: {
					g.setColor(0);
					g.fillRect(0, 0, this.screenWidth, this.screenHeight);
					// Without a board image the squares are drawn as in the menu preview;
					// otherwise the full-screen background built by group 77 is drawn.
					if (!this.imagesLoaded) {
						int halfWidth = this.squareCoords[0][1][0] - this.squareCoords[0][0][0] >> 1;
						int halfHeight = this.squareCoords[1][0][1] - this.squareCoords[0][0][1] >> 1;

						for (int row = 0; row < 8; row++) {
							for (int col = 0; col < 8; col++) {
								g.setColor(3355443);
								if (row != 0 && row != 2 && row != 4 && row != 6) {
									if (col == 1 || col == 3 || col == 5 || col == 7) {
										g.setColor(12303291);
									}
								} else if (col == 0 || col == 2 || col == 4 || col == 6) {
									g.setColor(12303291);
								}

								if (2 * (this.squareCoords[0][1][0] - this.squareCoords[0][0][0] >> 1) == this.squareCoords[0][1][0] - this.squareCoords[0][0][0]) {
									g.fillRect(this.boardX + this.squareCoords[row][col][0] - halfWidth + 1, this.boardY + this.squareCoords[row][col][1] - halfHeight + 1, 2 * halfWidth, 2 * halfHeight);
								} else {
									g.fillRect(this.boardX + this.squareCoords[row][col][0] - halfWidth, this.boardY + this.squareCoords[row][col][1] - halfHeight, 2 * halfWidth + 1, 2 * halfHeight + 1);
								}
							}
						}
					} else if (this.pieceImages[3] != null) {
						g.drawImage(this.pieceImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
					}

					// The cursor sprite 15 is drawn on the cursor square, and sprite 16 on the
					// selected piece's square while a piece is picked up.
					g.setColor(70, 50, 200);
					this.drawSprite(g, 15, this.squareCoords[this.cursorRow][this.cursorCol][0] + this.boardX, this.squareCoords[this.cursorRow][this.cursorCol][1] + this.boardY, this.uiSprites, this.uiImages);
					if (this.pieceSelected) {
						g.setColor(200, 200, 10);
						this.drawSprite(g, 16, this.squareCoords[this.fromRow][this.fromCol][0] + this.boardX, this.squareCoords[this.fromRow][this.fromCol][1] + this.boardY, this.uiSprites, this.uiImages);
					}

					// the piece that moved last blinks while the last turn is shown
					int movedCol = -1;
					int movedRow = -1;
					if (this.showLastTurn) {
						for (int row = 0; row < 8; row++) {
							for (int col = 0; col < 8; col++) {
								// The marked square is the last one, in scan order, whose color 1
								// piece in previousBoard differs now.
								if (this.boardState[row][col] != this.previousBoard[row][col] && this.previousBoard[row][col] / 10 == 1) {
									movedCol = col;
									movedRow = row;
								}
							}
						}
					}

					// lastMoveMarked tracks whether such a square exists. updateState plays music
					// when it turns true.
					this.lastMoveMarked = movedCol >= 0 && movedRow >= 0;

					for (int row = 0; row < 8; row++) {
						for (int col = 0; col < 8; col++) {
							// While the last turn is shown, the board is drawn from previousBoard.
							// Color 1 or 2 picks sprite type or 6 + type, matching the preview's
							// choice for whiteBottom.
							int type = (!this.showLastTurn ? this.boardState[row][col] : this.previousBoard[row][col]) % 10;
							if ((!this.showLastTurn ? this.boardState[row][col] : this.previousBoard[row][col]) / 10 == (this.whiteBottom ? 1 : 2)) {
								// The moved piece is left out on frames 2, 3, 6 and 7, so it
								// blinks twice within the 10-frame display.
								if (movedCol != col || movedRow != row || this.frame != 2 && this.frame != 3 && this.frame != 6 && this.frame != 7) {
									this.drawSprite(g, type, this.squareCoords[row][col][0] + this.boardX, this.squareCoords[row][col][1] + this.boardY, this.pieceSprites, this.pieceImages);
								}
							} else if ((!this.showLastTurn ? this.boardState[row][col] : this.previousBoard[row][col]) / 10 == (this.whiteBottom ? 2 : 1)
									&& (movedCol != col || movedRow != row || this.frame != 2 && this.frame != 3 && this.frame != 6 && this.frame != 7)) {
								this.drawSprite(g, 6 + type, this.squareCoords[row][col][0] + this.boardX, this.squareCoords[row][col][1] + this.boardY, this.pieceSprites, this.pieceImages);
							}
						}
					}

					int topPawn = this.whiteBottom ? 1 : 7;
					// This test, repeated below, chooses the layout: if board, clock and a
					// 10-pixel gap fit vertically, labels and clock go across the top; otherwise
					// they go on the right of the board, but only when there is width for them.
					if (this.pieceSprites[13][4] + 10 + this.uiSprites[39][4] < this.screenHeight) {
						this.drawSprite(g, topPawn, this.pieceSprites[topPawn][5], this.pieceSprites[topPawn][6], this.pieceSprites, this.pieceImages);
						this.drawSprite(g, this.whiteBottom ? 27 : 28, this.pieceSprites[topPawn][3], 0, this.uiSprites, this.uiImages);
					} else {
						int topLabel = this.whiteBottom ? 27 : 28;
						int labelY = this.uiSprites[39][4] + (this.netOn ? this.uiSprites[4][4] : 0);
						if (this.screenWidth - this.pieceSprites[topPawn][3] - this.uiSprites[topLabel][3] > this.boardX + this.pieceSprites[13][3]) {
							this.drawSprite(g, topPawn, this.screenWidth - (this.pieceSprites[topPawn][3] - this.pieceSprites[topPawn][5]), labelY + this.pieceSprites[topPawn][6], this.pieceSprites, this.pieceImages);
							this.drawSprite(g, topLabel, this.screenWidth - this.pieceSprites[topPawn][3] - this.uiSprites[topLabel][3], labelY, this.uiSprites, this.uiImages);
						}
					}

					int bottomPawn = this.whiteBottom ? 7 : 1;
					// In network games the bottom label names a side; offline it shows sprite 26.
					int bottomLabel = this.netOn ? (this.whiteBottom ? 28 : 27) : 26;
					if (this.pieceSprites[13][4] + 10 + this.uiSprites[39][4] < this.screenHeight) {
						this.drawSprite(g, bottomPawn, this.screenWidth - (this.pieceSprites[bottomPawn][3] - this.pieceSprites[bottomPawn][5]) - (this.netOn ? this.uiSprites[4][3] : 0), this.pieceSprites[bottomPawn][6], this.pieceSprites, this.pieceImages);
						this.drawSprite(g, bottomLabel, this.screenWidth - this.pieceSprites[bottomPawn][3] - this.uiSprites[bottomLabel][3] - (this.netOn ? this.uiSprites[4][3] : 0), 0, this.uiSprites, this.uiImages);
					} else {
						int labelY = this.uiSprites[39][4] + (this.netOn ? this.uiSprites[4][4] : 0) + Math.max(this.uiSprites[bottomLabel][4], this.pieceSprites[bottomPawn][4]);
						if (this.screenWidth - this.pieceSprites[bottomPawn][3] - this.uiSprites[bottomLabel][3] > this.boardX + this.pieceSprites[13][3]) {
							this.drawSprite(g, bottomPawn, this.screenWidth - (this.pieceSprites[bottomPawn][3] - this.pieceSprites[bottomPawn][5]), labelY + this.pieceSprites[bottomPawn][6], this.pieceSprites, this.pieceImages);
							this.drawSprite(g, bottomLabel, this.screenWidth - this.pieceSprites[bottomPawn][3] - this.uiSprites[bottomLabel][3], labelY, this.uiSprites, this.uiImages);
						}
					}

					String clock = "";
					// The think time is shown as mm:ss; example 125000 ms gives "02:05".
					long minutes = this.thinkTime / 1000L / 60L;
					clock = clock + (minutes < 10L ? "0" : "") + minutes + ":";
					long seconds = this.thinkTime / 1000L % 60L;
					clock = clock + (seconds < 10L ? "0" : "") + seconds;
					int clockWidth = this.font.width(clock);
					int fontHeight = this.font.height();
					int clockOffset = -(clockWidth >> 1);
					int clockX;
					int clockY;
					if (this.pieceSprites[13][4] + 10 + this.uiSprites[39][4] < this.screenHeight) {
						clockX = this.screenWidth >> 1;
						clockY = 0;
					} else {
						clockX = this.screenWidth - (this.uiSprites[39][3] >> 1);
						if (this.netOn) {
							clockY = this.uiSprites[4][4];
						} else {
							clockY = 0;
						}
					}

					// The clock is drawn only if it fits above the board or lies right of the
					// board.
					if (this.uiSprites[39][4] <= this.boardY || clockX >= this.boardX + this.pieceSprites[13][3]) {
						this.drawSprite(g, 39, clockX, clockY, this.uiSprites, this.uiImages);
						this.font.draw(g, clock, clockX + clockOffset, clockY + (this.uiSprites[39][4] - fontHeight >> 1) + 1, Graphics.TOP | Graphics.LEFT);
					}

					this.drawSprite(g, 10, this.screenWidth, this.screenHeight, this.uiSprites, this.uiImages);
					// While the engine or the other player is moving, sprite 17 marks the wait,
					// placed at the board's top margin or the screen's middle.
					if (!this.myTurn) {
						this.drawSprite(g, 17, this.pieceSprites[13][4] + 10 + this.uiSprites[39][4] < this.screenHeight ? this.screenWidth >> 1 : this.pieceSprites[26][3] >> 1,
								(this.boardY >> 1) - this.uiSprites[18][6] >= 0 ? this.boardY >> 1 : this.screenHeight >> 1, this.uiSprites, this.uiImages);
					}

					if (this.menuOpen) {
						this.drawMenu(g);
						if (this.menu.current == 38 || this.menu.current == 41) {
							int textY = this.boardY >> 1;
							String line1 = this.getString(5);
							int x1 = this.screenWidth - this.font.width(line1) >> 1;
							BaseScreen.fillTranslucent(g, 0, textY - 1, this.screenWidth, this.font.height() * 2 + 2, 0, 128);
							this.font.draw(g, line1, x1, textY, Graphics.TOP | Graphics.LEFT);
							int textY2 = textY + this.font.height();
							String line2 = this.getString(6);
							int x2 = this.screenWidth - this.font.width(line2) >> 1;
							this.font.draw(g, line2, x2, textY2, Graphics.TOP | Graphics.LEFT);
						}

						if (this.menu.current == 50 || this.menu.current == 53) {
							int textY = this.boardY >> 1;
							String line = this.getString(7);
							int x = this.screenWidth - this.font.width(line) >> 1;
							BaseScreen.fillTranslucent(g, 0, textY - 1, this.screenWidth, this.font.height() + 1, 0, 128);
							this.font.draw(g, line, x, textY, Graphics.TOP | Graphics.LEFT);
						}
					}

					if (this.netOn) {
						this.drawNetIcon(g);
					}

					// A message is shown for the first 20 frames after frame was reset. Then it is
					// cleared, and if it is one of strings 8, 9 or 10, step becomes 99 so the next
					// move key leaves the game.
					if (this.message != null) {
						if (this.frame < 20) {
							this.drawTintedRect(g, 0, 0, this.screenWidth, this.screenHeight, 0, 64);
							int messageWidth = this.font.width(this.message);
							int messageHeight = this.font.height();
							int messageX = (this.screenWidth >> 1) - (messageWidth >> 1);
							int messageY = (this.screenHeight >> 1) - (messageHeight >> 1);
							if (this.uiImages[6] != null) {
								g.drawImage(this.uiImages[6], this.screenWidth - this.uiImages[6].getWidth() >> 1, this.screenHeight - this.uiImages[6].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
							}
							this.font.draw(g, this.message, messageX, messageY, Graphics.TOP | Graphics.LEFT);
						} else {
							if (this.message.equals(this.getString(8)) || this.message.equals(this.getString(9)) || this.message.equals(this.getString(10))) {
								this.step = 99;
							}
							this.message = null;
						}
					}

					if (this.showLastTurn && this.frame >= 10) {
						this.showLastTurn = false;
					}

					// history panel sliding in from the top
					int panelHeight = this.screenHeight >= 140 ? 50 : 30;
					if (this.historyOpen && this.historyOffset < panelHeight) {
						this.historyOffset += panelHeight >> 2;
						if (this.historyOffset > panelHeight) {
							this.historyOffset = panelHeight;
						}
					}

					if (!this.historyOpen && this.historyOffset > 0) {
						this.historyOffset -= panelHeight >> 2;
						if (this.historyOffset < 0) {
							this.historyOffset = 0;
						}
					}

					if (this.historyOffset > 0) {
						int panelY = this.historyOffset - panelHeight;
						g.setColor(0);
						g.fillRect(0, panelY, this.screenWidth, panelHeight);
						if (this.uiImages[7] != null) {
							g.drawImage(this.uiImages[7], this.screenWidth - this.uiImages[7].getWidth() >> 1, panelY, Graphics.TOP | Graphics.LEFT);
						}

						String title = this.getString(11);
						this.font.draw(g, title, this.screenWidth - this.font.width(title) >> 1, panelY + 5, Graphics.TOP | Graphics.LEFT);
						int titleHeight = 5 + this.font.height() + 5;
						if (this.uiImages[7] != null) {
							g.drawImage(this.uiImages[7], this.screenWidth - this.uiImages[7].getWidth() >> 1, panelY + titleHeight, Graphics.TOP | Graphics.LEFT);
						}

						int labelY = titleHeight + (panelHeight - titleHeight - this.font.height() >> 1);
						String back = this.getString(12);
						this.font.draw(g, back, (this.screenWidth >> 1) - this.font.width(back) >> 1, panelY + labelY, Graphics.TOP | Graphics.LEFT);
						String forward = this.getString(13);
						this.font.draw(g, forward, (this.screenWidth >> 1) + ((this.screenWidth >> 1) - this.font.width(forward) >> 1), panelY + labelY, Graphics.TOP | Graphics.LEFT);
						int arrowY = titleHeight + (panelHeight - titleHeight >> 1);
						// The back arrow appears past the first recorded position; the forward
						// arrow appears only when the position at moveIndex is not empty.
						if (this.rules.moveIndex > 1) {
							this.drawSprite(g, 13, 10, panelY + arrowY, this.uiSprites, this.uiImages);
						}

						boolean canRedo = false;
						for (int row = 0; row < 8; row++) {
							for (int col = 0; col < 8; col++) {
								if (this.rules.boards[this.rules.moveIndex][row][col] != 0) {
									canRedo = true;
								}
							}
						}

						if (canRedo) {
							this.drawSprite(g, 14, this.screenWidth - 10, panelY + arrowY, this.uiSprites, this.uiImages);
						}

						g.setColor(16768832);
						g.drawLine(this.screenWidth >> 1, panelY + titleHeight, this.screenWidth >> 1, panelY + panelHeight);
						if (this.uiImages[7] != null) {
							g.drawImage(this.uiImages[7], this.screenWidth - this.uiImages[7].getWidth() >> 1, panelY + panelHeight, Graphics.TOP | Graphics.LEFT);
						}
					}
					break;
				}
				default:
					break;
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Picks the link icon: sprite 4 while busy, 1 when linked, 2 otherwise or when offline. It is
	 * drawn at the top right.
	 */
	private final void drawNetIcon(Graphics g) {
		int spriteId = NetLink.busy ? 4 : NetLink.linked ? 1 : 2;
		if (NetLink.offline) {
			spriteId = 2;
		}

		this.drawSprite(g, spriteId, this.screenWidth - this.uiSprites[4][3], 0, this.uiSprites, this.uiImages);
	}

	/**
	 * Draws either the item list of the current submenu or a scrolling text page (menu.lines).
	 * Items of a submenu sit at menu.current + 1 onward, and only items whose second column is 0
	 * are shown.
	 */
	private final void drawMenu(Graphics g) {
		int fontHeight;
		// Line spacing grows with screen height. Example: font height 14 on a 200-pixel screen
		// gives 14 + (13 >> 1) = 20; at 240 pixels or more it is 26. Text pages use font height +
		// 1.
		int lineHeight = (fontHeight = this.font.height()) + (this.screenHeight >= 240 ? fontHeight - 2 : this.screenHeight >= 176 ? fontHeight - 1 >> 1 : (fontHeight - 1 >> 2) + 1);
		if (this.menu.lines != null) {
			lineHeight = this.font.height() + 1;
		}

		if (this.menu.lines == null && this.menu.prompt == null) {
			int visibleCount = this.menu.count;
			for (int a = 0; a < this.menu.count; a++) {
				visibleCount -= this.menu.items[this.menu.current + 1 + a][1] == 0 ? 0 : 1;
			}

			// Outside the game the list is centered between the header (image 7's height + 10) and
			// the bottom bar; inside the game it is centered on the screen in a framed translucent
			// box.
			int minTop = this.uiSprites[7][4] + 10;
			int centeredTop = minTop + (this.screenHeight - minTop - this.uiSprites[10][4] - 10 - lineHeight - visibleCount * lineHeight >> 1);
			int menuTop = centeredTop < this.uiSprites[7][4] + 10 ? this.uiSprites[7][4] + 10 : centeredTop;
			int top = this.screenState != SCREEN_GAME_RUN ? menuTop : this.screenHeight - visibleCount * lineHeight >> 1;
			int listTop = top < 0 ? 0 : top;
			int listBottom = this.screenState != SCREEN_GAME_RUN ? this.screenHeight - this.uiSprites[10][4] - 10 - lineHeight : this.screenHeight;

			if (this.screenState == SCREEN_GAME_RUN) {
				int shownCount = this.menu.count;
				for (int a = 0; a < this.menu.count; a++) {
					shownCount -= this.menu.items[this.menu.current + 1 + a][1] == 0 ? 0 : 1;
				}

				int boxY = (this.screenHeight - shownCount * lineHeight - this.font.height() >> 1) - (this.screenHeight >= 240 ? 20 : this.screenHeight >= 176 ? 10 : 5);
				int boxHeight = shownCount * lineHeight + this.font.height() + (this.screenHeight >= 240 ? 40 : this.screenHeight >= 176 ? 20 : 10);
				int widest = 0;

				for (int a = 0; a < this.menu.count; a++) {
					if (this.menu.items[this.menu.current + 1 + a][1] == 0) {
						String label = this.menu.labels[this.menu.current + 1 + a];
						int width;
						if ((width = this.font.width(label)) > widest) {
							widest = width;
						}
					}
				}

				// The box width is the widest visible label plus the width of string 18 plus a
				// margin of 10, 20 or 40 that grows with screen height.
				int boxWidth = widest + (this.font.width(this.getString(18)) + (this.screenHeight >= 176 ? 40 : this.screenHeight >= 140 ? 20 : 10));
				int boxX = this.screenWidth - boxWidth >> 1;
				g.setColor(16771148);
				g.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
				g.setClip(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
				this.drawTintedRect(g, boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4, 0, 160);
			}

			int selectedLine = 0;
			int lineCount = 0;
			for (int a = 0; a < this.menu.count; a++) {
				if (this.menu.items[this.menu.current + 1 + a][1] == 0) {
					if (this.menu.selected == this.menu.current + 1 + a) {
						selectedLine = lineCount;
					}
					lineCount++;
				}
			}

			// scroll so that the selected line stays visible
			int firstY = listTop - this.menuScroll;
			// One line of margin is kept above and below the selection unless it is the first or
			// last line. If it falls outside, the list first scrolls one line up; if that does not
			// help, scrolling restarts from 0 and moves down a line at a time, at most lineCount
			// times.
			int upperLimit = listTop + (selectedLine > 0 ? lineHeight : 0);
			int lowerLimit = listBottom - (selectedLine < lineCount - 1 ? lineHeight : 0);
			if (firstY + selectedLine * lineHeight < upperLimit || firstY + selectedLine * lineHeight >= lowerLimit) {
				this.menuScroll -= lineHeight;
				int y;
				if ((y = listTop - this.menuScroll) + selectedLine * lineHeight < upperLimit || y + selectedLine * lineHeight >= lowerLimit) {
					this.menuScroll = 0;
					int tries = 0;
					while (tries < lineCount && ((y = listTop - this.menuScroll) + selectedLine * lineHeight < upperLimit || y + selectedLine * lineHeight >= lowerLimit)) {
						tries++;
						this.menuScroll += lineHeight;
					}
				}
			}

			int line = 0;
			for (int a = 0; a < this.menu.count; a++) {
				if (this.menu.items[this.menu.current + 1 + a][1] == 0) {
					String label = this.menu.labels[this.menu.current + 1 + a];
					// Option items add their current value to the label: style number, side name,
					// piece set number, difficulty name, in-game level or sound state.
					switch (this.menu.items[this.menu.current + 1 + a][0]) {
						case 111:
							label = label + this.styleIndex;
							break;
						case 112:
							label = this.whiteBottom ? this.getString(14) : this.getString(15);
							break;
						case 113:
							label = label + this.pieceSet;
							break;
						case 116:
							label = label + (this.difficulty == 3 ? this.getString(16) : this.difficulty == 4 ? this.getString(17) : this.getString(18));
							break;
						case 153:
							label = label + (this.rules.level == 3 ? this.getString(16) : this.rules.level == 4 ? this.getString(17) : this.getString(18));
							break;
						case 154:
						case 161:
							label = label + (soundOn ? this.getString(19) : this.getString(20));
							break;
						default:
							break;
					}

					int labelWidth = this.font.width(label);
					int labelX = this.screenWidth - labelWidth >> 1;
					int baseY = listTop - this.menuScroll;
					if (this.menu.selected == this.menu.current + 1 + a) {
						int barTop = baseY + line * lineHeight - 2;
						int barBottom = baseY + line * lineHeight + this.font.height();
						this.drawTintedRect(g, 0, barTop, this.screenWidth, barBottom - barTop, 0, 160);
						if (this.uiImages[7] != null) {
							g.drawImage(this.uiImages[7], this.screenWidth - this.uiImages[7].getWidth() >> 1, barTop, Graphics.TOP | Graphics.LEFT);
						}
						if (this.uiImages[7] != null) {
							g.drawImage(this.uiImages[7], this.screenWidth - this.uiImages[7].getWidth() >> 1, barBottom, Graphics.TOP | Graphics.LEFT);
						}

						// option items get arrows around their widest value
						int itemId;
						// For option items, the arrows 13 and 14 are placed 10 pixels outside the
						// widest value the label can take, so they stay put as the value changes.
						// Numeric labels are measured with the last character replaced by "8".
						if ((itemId = this.menu.items[this.menu.current + 1 + a][0]) == 111 || itemId == 112 || itemId == 113 || itemId == 116 || itemId == 161) {
							int optionWidth;
							if (itemId != 111 && itemId != 113) {
								if (itemId == 112) {
									int whiteWidth = this.font.width(this.getString(14));
									int blackWidth = this.font.width(this.getString(15));
									optionWidth = whiteWidth > blackWidth ? whiteWidth : blackWidth;
								} else if (itemId == 116) {
									int easyWidth = this.font.width(this.menu.labels[this.menu.current + 1 + a] + this.getString(16));
									int mediumWidth = this.font.width(this.menu.labels[this.menu.current + 1 + a] + this.getString(17));
									int wider = easyWidth > mediumWidth ? easyWidth : mediumWidth;
									int hardWidth = this.font.width(this.menu.labels[this.menu.current + 1 + a] + this.getString(18));
									optionWidth = wider > hardWidth ? wider : hardWidth;
								} else {
									int onWidth = this.font.width(this.menu.labels[this.menu.current + 1 + a] + this.getString(19));
									int offWidth = this.font.width(this.menu.labels[this.menu.current + 1 + a] + this.getString(20));
									optionWidth = onWidth > offWidth ? onWidth : offWidth;
								}
							} else {
								optionWidth = this.font.width(label.substring(0, label.length() - 1) + "8");
							}

							int optionX = this.screenWidth - optionWidth >> 1;
							this.drawSprite(g, 13, optionX - 10, barTop + (barBottom - barTop >> 1), this.uiSprites, this.uiImages);
							this.drawSprite(g, 14, optionX + optionWidth + 10, barTop + (barBottom - barTop >> 1), this.uiSprites, this.uiImages);
						}
					}

					// Labels scrolled outside the list area are skipped; the selection bar above
					// is drawn regardless.
					if (baseY + line * lineHeight >= listTop && baseY + line * lineHeight < listBottom) {
						this.font.draw(g, label, labelX, baseY + line * lineHeight, Graphics.TOP | Graphics.LEFT);
					}

					line++;
				}
			}

			if (this.screenState == SCREEN_GAME_RUN) {
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
			return;
		}

		if (this.menu.lines != null) {
			int bottom = this.screenHeight - 20;
			// scrollSpeed is added to the text scroll each frame until the last line reaches the
			// bottom margin or the first line returns to the top. Friction of 1, 2 or 3 per frame,
			// depending on screen height, then brings the speed to 0.
			if (this.menu.scrollSpeed > 0) {
				int remaining = 10 + this.menu.lines.length * lineHeight - this.menu.scroll;
				this.menu.scroll += remaining > bottom ? this.menu.scrollSpeed : 0;
				if (10 + this.menu.lines.length * lineHeight - this.menu.scroll < bottom) {
					this.menu.scroll = 10 + this.menu.lines.length * lineHeight - bottom;
				}
			} else if (this.menu.scrollSpeed < 0) {
				int remaining = 10 - this.menu.scroll;
				this.menu.scroll += remaining < 10 ? this.menu.scrollSpeed : 0;
				if (this.menu.scroll < 0) {
					this.menu.scroll = 0;
				}
			}

			int speed = this.menu.scrollSpeed;
			int friction = this.screenHeight >= 176 ? 1 : this.screenHeight >= 140 ? 2 : 3;
			if (speed > 0 && friction > speed || speed < 0 && -friction < speed) {
				this.menu.scrollSpeed = 0;
			} else {
				this.menu.scrollSpeed -= speed > 0 ? friction : speed < 0 ? -friction : 0;
			}

			g.setClip(0, 10, this.screenWidth, bottom - 10);

			for (int a = 0; a < this.menu.lines.length; a++) {
				String text;
				int x;
				// Lines starting with "<c>" are centered with the tag removed; all others start 10
				// pixels from the left.
				if ((text = this.menu.lines[a]).startsWith("<c>")) {
					text = text.substring(3);
					x = this.screenWidth - this.font.width(text) >> 1;
				} else {
					x = 10;
				}

				int y;
				if ((y = 10 + a * lineHeight - this.menu.scroll) > 0 && y < this.screenHeight) {
					this.font.draw(g, text, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}

			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			// A scrollbar appears only when the text is taller than the visible area. The thumb
			// moves from y 10 at scroll 0 to the bottom of the track at the largest scroll.
			if (10 + this.menu.lines.length * lineHeight > bottom) {
				g.setColor(16733184);
				g.drawLine(this.screenWidth - 5, 10, this.screenWidth - 5, bottom - 6);
				this.drawSprite(g, 30, this.screenWidth - 5, 10 + (bottom - 10 - 6) * this.menu.scroll / (10 + this.menu.lines.length * lineHeight - bottom), this.uiSprites, this.uiImages);
			}
		}
	}

	// record layout: 19 capability, 20-89 first saved game, 90-159 second saved game
	private void loadSettings() {
		loadFailed = false;
		AssetStore.ready = true;

		try {
			AssetStore.open();
		} catch (Exception ignore) {
			loadFailed = true;
		}

		// If the record cannot be opened, bytes 13 up to max_record are zeroed and written back,
		// so both saved-game slots start empty.
		if (loadFailed) {
			for (int a = 13; a < max_record; a++) {
				AssetStore.data[a] = 0;
			}

			this.saveSettings();
			return;
		}

		this.capability = AssetStore.data[19];

		// A slot counts as holding a game when its first byte is nonzero.
		if (AssetStore.data[20] != 0) {
			// Entries 0 to 63 are the squares row by row; 64 to 67 are style, whiteBottom, piece
			// set and whiteToMove.
			this.savedGame1 = new int[70];
			for (int a = 20; a < 90; a++) {
				this.savedGame1[a - 20] = AssetStore.data[a];
			}
		}
		if (AssetStore.data[90] != 0) {
			this.savedGame2 = new int[70];
			for (int a = 90; a < 160; a++) {
				this.savedGame2[a - 90] = AssetStore.data[a];
			}
		}
	}

	/**
	 * Copies capability and any non-null saved game into the record as bytes and writes it out
	 * through AssetStore.
	 */
	private void saveSettings() {
		AssetStore.data[19] = (byte) this.capability;
		if (this.savedGame1 != null) {
			for (int a = 20; a < 90; a++) {
				AssetStore.data[a] = (byte) this.savedGame1[a - 20];
			}
		}

		if (this.savedGame2 != null) {
			for (int a = 90; a < 160; a++) {
				AssetStore.data[a] = (byte) this.savedGame2[a - 90];
			}
		}

		AssetStore.dirty = true;
		AssetStore.save();
	}

	/**
	 * Spends one frame of about 77 ms: a 3 ms pause, a synchronous repaint when visible, then
	 * sleep for the rest. Example: 3 ms pause plus 30 ms paint leaves a 44 ms sleep; a frame
	 * longer than 77 ms gets no sleep.
	 */
	private void throttleFrame() {
		long interval = 77L;
		long start = System.currentTimeMillis();

		try {
			Thread.sleep(3L);
		} catch (Exception ignore) {
		}
		if (!this.hidden) {
			this.repaint();
			this.serviceRepaints();
		}

		long elapsed;
		if ((elapsed = System.currentTimeMillis() - start) < interval) {
			try {
				Thread.sleep(interval - elapsed);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Clearing appInit lets paint start drawing. Settings are loaded before initPlatform, because
	 * it checks the saved capability. The loop runs until running is cleared by the quit item or
	 * by a successful openSiteLink, and then saves, releases audio and quits.
	 */
	public final void run() {
		this.running = true;
		appInit = false;
		this.font = TextRenderer.create();
		this.font.spacing = 0;
		this.font.descent = 2;
		this.alphaSupported = this.checkAlphaSupport();
		this.loadSettings();
		if (AssetStore.loader == null) {
			AssetStore.init();
		}

		AppController.start(this, this.font);
		unlimited = AppController.verify(unlimited);

		if (AppController.shouldExit()) {
			NET_Lizard.quit();
			return;
		}

		if (site_url == null) {
			try {
				site_url = NET_Lizard.midlet.getAppProperty(PROP_SITE_URL);
			} catch (Exception ignore) {
			}
		}

		if (site_url == null) {
			try {
				site_url = NET_Lizard.midlet.getAppProperty(PROP_URL);
			} catch (Exception ignore) {
			}
		}

		this.initPlatform();
		while (this.running) {
			// When AppController blocks play in unlimited mode, menus drop an open text page or
			// return to the root menu, and a game in progress or starting is told to leave.
			if (unlimited && AppController.isBlocked(this.screenState != SCREEN_GAME_RUN)) {
				if (this.screenState != SCREEN_GAME_RUN && this.screenState != SCREEN_GAME_START) {
					if (this.menu.lines != null) {
						this.menu.lines = null;
					} else {
						this.menu.current = 0;
						this.menu.selected = this.menu.current + 1;
						this.menu.count = this.menu.items[this.menu.current][1];
					}
				} else {
					this.step = 100;
				}
			}

			// While paused, the loop only repaints and idles 7 ms, without reading keys or
			// advancing state.
			if (AppController.isPaused()) {
				if (!this.hidden) {
					this.repaint();
					this.serviceRepaints();
				}

				try {
					Thread.sleep(7L);
				} catch (Exception ignore) {
				}

				continue;
			}

			// handleInput runs only on ticks where updateKeys produced an event.
			if (updateKeys()) {
				this.handleInput();
			}

			if (AppController.shouldStop()) {
				continue;
			}

			this.updateState();
			if (AppController.shouldStop()) {
				continue;
			}

			this.throttleFrame();
		}

		AssetStore.dirty = true;
		AssetStore.save();
		Audio.release();
		NET_Lizard.quit();
	}

	public final void showNotify() {
		super.showNotify();
		this.hidden = false;
	}

	/**
	 * Blends black at alpha 127 over a white pixel and reads the pixel back. Alpha counts as
	 * working only if the blue channel lands between 97 and 159 and the display reports more than
	 * 2 alpha levels. The answer is tested once and cached.
	 */
	private boolean checkAlphaSupport() {
		if (this.alphaCheck < 0) {
			this.alphaCheck = 0;

			try {
				Image test = Image.createImage(1, 1);
				Graphics tg = test.getGraphics();

				tg.setColor(0xffffff);
				tg.fillRect(0, 0, 1, 1);

				BaseScreen.fillTranslucent(tg, 0, 0, 1, 1, 0, 127);

				int[] pixel = new int[1];

				test.getRGB(pixel, 0, 1, 0, 0, 1, 1);
				int blue;
				if ((blue = pixel[0] & 0xff) > 96 && blue < 160) {
					this.alphaCheck = 1;
				}

				if (this.alphaCheck > 0 && Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2) {
					this.alphaCheck = 1;
				} else {
					this.alphaCheck = 0;
				}
			} catch (Exception e) {
				this.alphaCheck = 0;
			}
		}

		return this.alphaCheck > 0;
	}

	/**
	 * Advances the current screen by one tick according to step, then steps the frame counter.
	 */
	private final void updateState() {
		switch (this.screenState) {
			// Splash order: 0 load UI groups 3 and 1; 1 fade in; 2 hold until frame 10; 3 fade
			// out; 4 load the logo groups and park the logo left of the screen; 5 fade in; 8 slide
			// the logo; 6 wait for fire; 7 prepare the menu.
			case SCREEN_SPLASH:
				switch (this.step) {
					case 0:
						this.loadSpriteSet(0, 0, 3);
						this.loadSpriteSet(0, 0, 1);
						this.step++;
						break;
					case 1:
						if (this.fadeStep > 0) {
							this.fadeStep--;
							break;
						}
						this.step++;
						// Restarting frame here is what lets step 2 wait exactly until frame 10.
						this.frame = 0;
						break;
					case 2:
						if (this.frame == 10) {
							this.step++;
						}
						break;
					case 3:
						if (this.fadeStep < 8) {
							this.fadeStep++;
							break;
						}
						this.clearUiImages();
						this.step++;
						break;
					case 4:
						this.loadSpriteSet(0, 0, 2);
						this.loadSpriteSet(0, 0, 4);
						this.loadSpriteSet(0, 0, 1);
						// The logo starts one pixel past its own width to the left. Example: width
						// 80 starts at -81 and step 8 moves it by 20 per tick: -61, -41, -21, -1,
						// then 0.
						this.logoX = -this.uiSprites[7][3] - 1;
						this.step++;
						break;
					case 5:
						if (this.fadeStep > 0) {
							this.fadeStep--;
							break;
						}
						this.step = 8;
						break;
					case 6:
						// Without either background file nothing waits for fire, so the splash
						// goes straight on.
						if (!resourceExists("/or.png") && !resourceExists("/or_f.png")) {
							this.step++;
						}
						break;
					case 7: {
						replacingBackground = true;
						this.uiImages[2] = null;
						if (resourceExists("/or2.png")) {
							try {
								this.uiImages[8] = null;
								this.uiImages[8] = AssetStore.loadImage("/or2.png");
							} catch (Exception ignore) {
							}
							try {
								if (this.uiImages[8].getWidth() == this.screenWidth && this.uiImages[8].getHeight() == this.screenHeight) {
									this.uiImages[8] = copyImage(this.uiImages[8]);
								} else {
									this.uiImages[8] = fitImage(this.uiImages[8], this.screenWidth, this.screenHeight, 0);
								}
							} catch (OutOfMemoryError ignore) {
							}
						}
						replacingBackground = false;
						this.styleIndex = 1;
						this.pieceSet = 1;
						boolean searching = true;
						// Picks the first piece set from 1 upward whose first image exists,
						// wrapping from 4 back to 1.
						while (searching) {
							if (resourceExists("/pset" + this.pieceSet + "t_1.png")) {
								searching = false;
								continue;
							}
							this.pieceSet += this.pieceSet < 4 ? 1 : -3;
						}
						this.screenState = SCREEN_MENU;
						this.step = 0;
						break;
					}
					case 8:
						if (this.logoX < 0) {
							this.logoX += this.uiSprites[7][3] >> 2;
							this.logoX = this.logoX > 0 ? 0 : this.logoX;
							break;
						}
						this.step = 6;
						break;
					default:
						break;
				}
				break;
			case SCREEN_MENU:
				switch (this.step) {
					case 0:
						this.menuOpen = true;
						this.step++;
						break;
					case 1:
						if (this.menuOpen) {
							this.handleMenuEvent();
							// While a new-game submenu is shown, the preview sprites and square
							// positions are loaded whenever they have been invalidated.
							if ((this.menu.current == 9 || this.menu.current == 28) && (this.pieceSprites == null || !this.spritesReady || !this.overlayReady)) {
								this.loadSpriteSet(this.pieceSet, this.styleIndex, 1);
								this.buildSquarePositions();
							}
						}
						break;
					default:
						break;
				}
				break;
			case SCREEN_GAME_START:
				// saveBoard acts only when screenState is SCREEN_GAME_RUN.
				if (this.netOn) {
					this.saveBoard();
				}

				switch (this.step) {
					case 0:
						if (this.link != null) {
							if (this.netOn && !NetLink.linked && !NetLink.busy) {
								this.link.poll();
							}

							// With no link activity at all, the handshake is skipped; while linked
							// but not yet busy, this step waits.
							if (!NetLink.linked && !NetLink.busy) {
								this.step++;
								break;
							}

							if (NetLink.busy) {
								// exchange the game settings with the other side
								if (NetLink.serverSide) {
									this.link.receive();
									this.link.buffer[0] = (byte) this.styleIndex;
									this.link.buffer[1] = (byte) (this.whiteBottom ? 1 : 0);
									this.link.buffer[2] = (byte) this.pieceSet;
									this.link.buffer[3] = (byte) (this.whiteToMove ? 1 : 0);
									this.link.buffer[4] = 0;
									this.link.flush();
									this.link.buffer[0] = 0;
									this.link.buffer[1] = 0;
									this.link.buffer[2] = 0;
									this.link.buffer[3] = 0;
									this.link.buffer[4] = 0;
								} else {
									this.link.flush();
									this.link.receive();
									this.styleIndex = this.link.inbox[0];
									this.whiteBottom = this.link.inbox[1] != 1;
									this.pieceSet = this.link.inbox[2];
									this.whiteToMove = this.link.inbox[3] == 1;
									while (!resourceExists("/bset" + this.styleIndex + "t_1.png") && this.styleIndex > 1) {
										this.styleIndex--;
									}
									while (!resourceExists("/pset" + this.pieceSet + "t_1.png") && this.pieceSet > 1) {
										this.pieceSet--;
									}
									this.loadSpriteSet(this.pieceSet, this.styleIndex, 77);
									this.loadSpriteSet(this.pieceSet, 0, 1);
									this.loadSpriteSet(0, 0, 1);
									this.buildSquarePositions();
									this.link.buffer[0] = 0;
									this.link.buffer[1] = 0;
									this.link.buffer[2] = 0;
									this.link.buffer[3] = 0;
									this.link.buffer[4] = 0;
								}
								this.step++;
							}
							break;
						}
						this.step++;
						break;
					case 1:
						this.rules = new BoardState();
						this.rules.level = this.difficulty;
						this.boardState = new byte[8][8];
						this.previousBoard = new byte[8][8];
						// Same placement rule as the background built in loadSpriteSet. Example:
						// 320-pixel screen, board 176 tall, row 26 height 200: boardY = (320 +
						// 200) / 2 - 176 - 10 = 74.
						if (this.pieceSprites[13][4] + 10 + this.uiSprites[39][4] < this.screenHeight || this.pieceSprites[13][3] + 5 + this.uiSprites[39][3] >= this.screenWidth) {
							this.boardX = this.screenWidth - this.pieceSprites[13][3] >> 1;
						} else {
							this.boardX = 5;
						}

						if (this.screenHeight <= this.pieceSprites[26][4]) {
							if (this.pieceSprites[13][4] + 10 + this.uiSprites[39][4] < this.screenHeight) {
								this.boardY = this.screenHeight - this.pieceSprites[13][4] - 10;
							} else {
								this.boardY = (this.screenHeight - this.pieceSprites[13][4] >> 1) + 5;
							}
						} else {
							this.boardY = (this.screenHeight + this.pieceSprites[26][4] >> 1) - this.pieceSprites[13][4] - 10;
						}

						this.setupBoard();
						this.step++;
						break;
					case 2:
						// In effect, myTurn is whiteBottom == whiteToMove.
						this.myTurn = this.whiteBottom && this.whiteToMove || !this.whiteBottom && !this.whiteToMove;
						this.reloadSprites();
						this.screenState = SCREEN_GAME_RUN;
						this.step = 0;
						break;
					case 100:
						this.resetGame();
						this.screenState = SCREEN_MENU;
						this.step = 0;
						this.menu.open(0);
						break;
					default:
						break;
				}
				break;
			case SCREEN_GAME_RUN:
				// Music plays when a last-move square first appears.
				if (this.lastMoveMarked != this.wasLastMoveMarked) {
					if (this.lastMoveMarked) {
						updateSound();
					}
					this.wasLastMoveMarked = this.lastMoveMarked;
				}

				if (this.netOn) {
					this.saveBoard();
				}

				switch (this.step) {
					case 0:
						// The engine opens when whiteBottom differs from whiteToMove, the opposite
						// of the myTurn rule at start.
						if (this.whiteToMove && !this.whiteBottom || !this.whiteToMove && this.whiteBottom) {
							this.scratchBoard = new byte[8][8];
							BoardState.copy(this.scratchBoard, this.boardState);
							this.searchThread = new SearchThread(this, false);
							this.searchThread.setPriority(Thread.NORM_PRIORITY);
							this.searchThread.setKingMoved(this.kingMoved);
							this.searchThread.setDepth(1);
							this.searchThread.start();
							this.myTurn = false;
						}
						this.step++;
						break;
					case 1:
						if (this.menuOpen) {
							this.handleMenuEvent();
						}

						// The clock only runs during the player's turn. thinkTimeStart -1 marks it
						// stopped, and it restarts without a jump when the turn comes back.
						// Example: start 1000, now 1077 adds 77 ms.
						if (this.myTurn || !this.myTurn && this.thinkTimeStart >= 0L) {
							if (this.myTurn) {
								long now = System.currentTimeMillis();
								this.thinkTime += this.thinkTimeStart >= 0L ? now - this.thinkTimeStart : 0L;
								this.thinkTimeStart = now;
							} else {
								this.thinkTimeStart = -1L;
							}
						}

						// Whenever the lock is free, a one-byte message of -1 goes out on every
						// tick.
						if (this.netOn && !NetLink.locked) {
							NetLink.locked = true;
							this.link.buffer[0] = -1;
							this.link.send(false);
							this.clearLinkBuffer();
							NetLink.locked = false;
						}
						break;
					// Both steps reset the game; 100 returns to the main menu and 150 starts a new
					// game with the same settings.
					case 100:
					case 150:
						this.resetGame();
						if (this.step == 100) {
							this.screenState = SCREEN_MENU;
							this.step = 0;
							this.menu.open(0);
							break;
						}
						this.gameMode = MODE_NEW_GAME;
						this.screenState = SCREEN_GAME_START;
						this.step = 0;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

		// frame runs 0 to 49 and wraps back to 0.
		this.frame = this.frame + 1 < 50 ? this.frame + 1 : 0;
	}

	/**
	 * Only during a running game and when the link is not busy: the host stores the board in the
	 * slot for the game type (savedGame1 offline, savedGame2 networked) and persists it. Then it
	 * sets step 100, so the game returns to the menu.
	 */
	private final void saveBoard() {
		if (this.screenState == SCREEN_GAME_RUN && !NetLink.busy) {
			if (NetLink.serverSide) {
				if (!this.netOn) {
					this.savedGame1 = new int[70];
				} else {
					this.savedGame2 = new int[70];
				}

				for (int row = 0; row < 8; row++) {
					for (int col = 0; col < 8; col++) {
						if (!this.netOn) {
							this.savedGame1[row * 8 + col] = this.boardState[row][col];
						} else {
							this.savedGame2[row * 8 + col] = this.boardState[row][col];
						}
					}
				}

				// whiteToMove is stored as whiteBottom == myTurn. On load, myTurn = whiteBottom ==
				// whiteToMove gives the same myTurn back.
				this.whiteToMove = this.whiteBottom && this.myTurn || !this.whiteBottom && !this.myTurn;
				// Entries 64 to 67 carry style, side, piece set and whose turn it is, as the load
				// cases in handleMenuEvent read them.
				if (!this.netOn) {
					this.savedGame1[64] = this.styleIndex;
					this.savedGame1[65] = this.whiteBottom ? 1 : 0;
					this.savedGame1[66] = this.pieceSet;
					this.savedGame1[67] = this.whiteToMove ? 1 : 0;
				} else {
					this.savedGame2[64] = this.styleIndex;
					this.savedGame2[65] = this.whiteBottom ? 1 : 0;
					this.savedGame2[66] = this.pieceSet;
					this.savedGame2[67] = this.whiteToMove ? 1 : 0;
				}

				this.saveSettings();
			}
			this.step = 100;
		}
	}

	// menu events: 2001 left, 2003 right, 2004 select, 2005 back
	private final void handleMenuEvent() {
		int[] event = this.menu.takeEvent(this.pendingEvent);
		this.pendingEvent = 0;

		if (event != null) {
			if (event[1] == 2005 && this.screenState == SCREEN_GAME_RUN) {
				this.menuOpen = false;
			}

			startLocalGame: {
				startHostGame: {
					switch (event[0]) {
						case 101:
						case 121:
						case 457: {
							if (event[1] == 2004) {
								if (event[0] == 101) {
									// With a stored game (and not in unlimited mode) the confirm
									// menu 44 or 47 comes first; otherwise the new-game submenu 9
									// or 28.
									this.menu.current = this.savedGame1 != null && !unlimited ? 44 : 9;
									this.gameMode = MODE_NEW_GAME;
								} else if (event[0] == 121) {
									this.menu.current = this.savedGame2 != null && !unlimited ? 47 : 28;
									this.gameMode = MODE_NEW_GAME;
								} else if (NetLink.serverSide) {
									this.menu.current = 53;
								} else {
									this.step = 100;
									this.menuOpen = false;
								}

								this.menu.selected = this.menu.current + 1;
								// skip hidden items
								while (this.menu.items[this.menu.selected][1] != 0) {
									if (this.menu.selected + 1 < this.menu.current + this.menu.items[this.menu.current][1] + 1) {
										this.menu.selected++;
									} else {
										this.menu.selected = this.menu.current + 1;
									}
								}

								this.menu.count = this.menu.items[this.menu.current][1];
							}
							return;
						}
						case 104: {
							if (event[1] == 2004) {
								// Text pages darken the background in slot 8: translucent black
								// when alpha works, hatch lines otherwise.
								replacingBackground = true;
								if (resourceExists("/il.png")) {
									this.uiImages[8] = null;
									try {
										this.uiImages[8] = AssetStore.loadImage("/il.png");
									} catch (Exception e) {
									}
									try {
										if (this.uiImages[8].getWidth() == this.screenWidth && this.uiImages[8].getHeight() == this.screenHeight) {
											this.uiImages[8] = copyImage(this.uiImages[8]);
										} else {
											this.uiImages[8] = fitImage(this.uiImages[8], this.screenWidth, this.screenHeight, 0);
										}
									} catch (OutOfMemoryError e) {
									}
								}
								if (this.uiImages[8] != null) {
									if (this.checkAlphaSupport()) {
										BaseScreen.fillTranslucent(this.uiImages[8].getGraphics(), 0, 0, this.screenWidth, this.screenHeight, 0, 148);
									} else {
										drawDiagonalLines(this.uiImages[8].getGraphics(), 0, 0, this.screenWidth, this.screenHeight, 0, 128);
									}
								}
								replacingBackground = false;
								String text = AssetStore.loader.getText("hl.png");
								this.menu.lines = AssetStore.loader.wrapText(text, this.font, this.screenWidth - 20, true);
								this.menu.scroll = 0;
								this.menu.scrollSpeed = 0;
							}
							return;
						}
						case 105: {
							if (event[1] == 2004) {
								replacingBackground = true;
								if (resourceExists("/il.png")) {
									this.uiImages[8] = null;
									try {
										this.uiImages[8] = AssetStore.loadImage("/il.png");
									} catch (Exception e) {
									}
									try {
										if (this.uiImages[8].getWidth() == this.screenWidth && this.uiImages[8].getHeight() == this.screenHeight) {
											this.uiImages[8] = copyImage(this.uiImages[8]);
										} else {
											this.uiImages[8] = fitImage(this.uiImages[8], this.screenWidth, this.screenHeight, 0);
										}
									} catch (OutOfMemoryError e) {
									}
								}
								if (this.uiImages[8] != null) {
									if (this.checkAlphaSupport()) {
										BaseScreen.fillTranslucent(this.uiImages[8].getGraphics(), 0, 0, this.screenWidth, this.screenHeight, 0, 148);
									} else {
										drawDiagonalLines(this.uiImages[8].getGraphics(), 0, 0, this.screenWidth, this.screenHeight, 0, 128);
									}
								}
								replacingBackground = false;
								String text = AssetStore.loader.getText("cr.png");
								this.menu.lines = AssetStore.loader.wrapText(text, this.font, this.screenWidth - 20, true);
								this.menu.scroll = 0;
								this.menu.scrollSpeed = 0;
							}
							return;
						}
						case 106:
							if (event[1] == 2004) {
								this.running = false;
								this.menuOpen = false;
							}
							return;
						case 111: {
							if (event[1] == 2003 || event[1] == 2004) {
								boolean searching = true;
								while (searching) {
									// Style cycles 1 to 5 and wraps: 5 + (-4) gives 1. Styles
									// without a first board image are skipped, but 1 is accepted
									// regardless. Clearing the piece sprites makes the menu loop
									// reload the preview.
									this.styleIndex += this.styleIndex < 5 ? 1 : -4;
									if (!resourceExists("/bset" + this.styleIndex + "t_1.png") && this.styleIndex != 1) {
										continue;
									}
									searching = false;
								}
								this.spritesReady = false;
								this.overlayReady = false;
								this.imagesLoaded = false;
								this.pieceSprites = null;
								this.pieceImages = null;
							}
							if (event[1] == 2001) {
								boolean searching = true;
								while (searching) {
									this.styleIndex -= this.styleIndex > 1 ? 1 : -4;
									if (!resourceExists("/bset" + this.styleIndex + "t_1.png") && this.styleIndex != 1) {
										continue;
									}
									searching = false;
								}
								this.spritesReady = false;
								this.overlayReady = false;
								this.imagesLoaded = false;
								this.pieceSprites = null;
								this.pieceImages = null;
							}
							return;
						}
						case 112:
							if (event[1] == 2003 || event[1] == 2001 || event[1] == 2004) {
								this.whiteBottom = !this.whiteBottom;
							}
							return;
						case 113: {
							if (event[1] == 2003 || event[1] == 2004) {
								boolean searching = true;
								while (searching) {
									// Piece set cycles 1 to 4 and wraps, stopping only at a set
									// whose first image exists.
									this.pieceSet += this.pieceSet < 4 ? 1 : -3;
									if (resourceExists("/pset" + this.pieceSet + "t_1.png")) {
										searching = false;
									}
								}
								this.spritesReady = false;
								this.overlayReady = false;
								this.imagesLoaded = false;
								this.pieceSprites = null;
								this.pieceImages = null;
							}
							if (event[1] == 2001) {
								boolean searching = true;
								while (searching) {
									this.pieceSet -= this.pieceSet > 1 ? 1 : -3;
									if (resourceExists("/pset" + this.pieceSet + "t_1.png")) {
										searching = false;
									}
								}
								this.spritesReady = false;
								this.overlayReady = false;
								this.imagesLoaded = false;
								this.pieceSprites = null;
								this.pieceImages = null;
							}
							return;
						}
						case 114:
							// Starts a game against the engine through the startLocalGame block.
							break startLocalGame;
						case 115:
							if (event[1] == 2004) {
								this.netOn = false;
								this.whiteBottom = false;
								this.step = 0;
								this.screenState = SCREEN_GAME_START;
								this.menuOpen = false;
								this.menu.open(18);
								this.historyOpen = false;
								this.historyOffset = 0;
							}
							return;
						case 116:
							if (event[1] == 2003 || event[1] == 2004) {
								// Difficulty cycles 3, 4, 5: right from 5 gives 3, left from 3
								// gives 5.
								this.difficulty += this.difficulty < 5 ? 1 : -2;
							}
							if (event[1] == 2001) {
								this.difficulty -= this.difficulty > 3 ? 1 : -2;
							}
							return;
						case 122:
							if (event[1] == 2004) {
								// Joining as client is allowed when no link is up or it is
								// offline.
								if (!NetLink.linked || NetLink.offline) {
									this.netOn = true;
									NetLink.serverSide = false;
									this.step = 0;
									this.screenState = SCREEN_GAME_START;
									this.menuOpen = false;
									this.menu.open(24);
									this.historyOpen = false;
									this.historyOffset = 0;
								}
							}
							return;
						case 123:
							break startHostGame;
						case 151:
							if (event[1] == 2004) {
								this.menuOpen = false;
							}
							return;
						case 152:
							if (event[1] == 2004) {
								// Step 150 makes updateState reset and start a fresh game.
								this.step = 150;
								this.menuOpen = false;
							}
							return;
						case 153:
							if (event[1] == 2003 || event[1] == 2004) {
								this.rules.level += this.rules.level < 5 ? 1 : -2;
								this.difficulty = this.rules.level;
							}
							if (event[1] == 2001) {
								this.rules.level -= this.rules.level > 3 ? 1 : -2;
								this.difficulty = this.rules.level;
							}
							return;
						case 154:
							if (event[1] == 2003 || event[1] == 2001 || event[1] == 2004) {
								soundOn = !soundOn;
								if (soundOn) {
									updateSound();
								}
							}
							return;
						case 156:
							break;
						case 161:
							if (event[1] == 2003 || event[1] == 2001 || event[1] == 2004) {
								soundOn = !soundOn;
								if (soundOn) {
									updateSound();
								}
							}
							return;
						case 214:
							this.gameMode = MODE_LOAD1;
							// Loading takes style, side, piece set and turn from the slot, loads
							// that piece set's sprites and starts an engine game; setupBoard then
							// copies the squares.
							this.styleIndex = this.savedGame1[64];
							this.whiteBottom = this.savedGame1[65] == 1;
							this.pieceSet = this.savedGame1[66];
							this.whiteToMove = this.savedGame1[67] == 1;
							this.loadSpriteSet(this.pieceSet, this.styleIndex, 99);
							this.buildSquarePositions();
							break startLocalGame;
						case 223:
							this.gameMode = MODE_LOAD2;
							this.styleIndex = this.savedGame2[64];
							this.whiteBottom = this.savedGame2[65] == 1;
							this.pieceSet = this.savedGame2[66];
							this.whiteToMove = this.savedGame2[67] == 1;
							this.loadSpriteSet(this.pieceSet, this.styleIndex, 99);
							this.buildSquarePositions();
							break startHostGame;
						case 356:
							if (event[1] == 2004) {
								// Saves the position into the slot for the game type, then falls
								// through to the leave-game code.
								if (!this.netOn) {
									this.savedGame1 = new int[70];
								} else {
									this.savedGame2 = new int[70];
								}

								for (int row = 0; row < 8; row++) {
									for (int col = 0; col < 8; col++) {
										if (!this.netOn) {
											this.savedGame1[row * 8 + col] = this.boardState[row][col];
										} else {
											this.savedGame2[row * 8 + col] = this.boardState[row][col];
										}
									}
								}

								this.whiteToMove = this.whiteBottom && this.myTurn || !this.whiteBottom && !this.myTurn;
								if (!this.netOn) {
									this.savedGame1[64] = this.styleIndex;
									this.savedGame1[65] = this.whiteBottom ? 1 : 0;
									this.savedGame1[66] = this.pieceSet;
									this.savedGame1[67] = this.whiteToMove ? 1 : 0;
								} else {
									this.savedGame2[64] = this.styleIndex;
									this.savedGame2[65] = this.whiteBottom ? 1 : 0;
									this.savedGame2[66] = this.pieceSet;
									this.savedGame2[67] = this.whiteToMove ? 1 : 0;
								}

								this.saveSettings();
							}
							break;
						case 401:
							this.showBoard();
							return;
						case 402:
							this.openSiteLink();
							return;
						default:
							return;
					}

					// leave the game for the main menu
					if (event[1] == 2004) {
						this.step = 100;
						this.menuOpen = false;
					}
					return;
				}

				// start a network game as the hosting side
				if (event[1] == 2004) {
					if (!NetLink.linked || NetLink.offline) {
						this.netOn = true;
						NetLink.serverSide = true;
						this.step = 0;
						this.screenState = SCREEN_GAME_START;
						this.menuOpen = false;
						this.menu.open(24);
						this.historyOpen = false;
						this.historyOffset = 0;
					}
				}
				return;
			}

			// start a game against the engine
			if (event[1] == 2004) {
				this.netOn = false;
				this.step = 0;
				this.screenState = SCREEN_GAME_START;
				this.menuOpen = false;
				this.menu.open(18);
				this.historyOpen = false;
				this.historyOffset = 0;
			}
		}
	}

	/**
	 * Returns the first column of the given row of the strings table.
	 */
	public final String getString(int index) {
		return this.stringMap[index][0];
	}

	/**
	 * Starts music only while sound is on; any exception from playback is ignored.
	 */
	private static void updateSound() {
		if (soundOn) {
			try {
				Audio.playMusic();
			} catch (Exception ignore) {
			}
		}
	}
}
