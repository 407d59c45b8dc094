/*
 * Plays games against the engine through key presses sent with Phone. newGame leaves any running
 * game and starts a fresh one, and settle waits for the search thread to stop and for the player's
 * turn or an end. arrange puts a test position on the board as the only entry in the history. Each
 * test then plays moves and checks the board, the turn, the messages and the menus.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game against the phone's engine, played with keys on the running MIDlet. */
public class GameTest {
	private static final int STAR = '*', ZERO = '0', POUND = '#';
	private static ChessCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Phone.start();
	}

	/** Leaves any game for the main menu, then starts a game from New game with this entry. */
	private static void newGame(String start) throws Exception {
		// A running game is left first: an ended one (step 99) with fire, and a game still in play
		// through the in-game menu.
		if (canvas.screenState == Phone.GAME_RUN) {
			settle();
			while (canvas.menuOpen) {
				Phone.press(Phone.SOFT_RIGHT);
			}
			if (canvas.step == 99) {
				Phone.press(Phone.FIRE);
			} else {
				Phone.press(POUND);
				// Back climbs from any submenu to menu 18, where Exit stands.
				while (canvas.menu.current != 18) {
					Phone.press(Phone.SOFT_RIGHT);
				}
				Phone.choose("Exit");
				// No to the exit question still leads to the main menu, which the wait below
				// needs.
				Phone.choose("No");
			}
			Phone.until(() -> canvas.screenState == Phone.MENU);
		}
		Phone.home();
		Phone.choose("New game");
		// Menu 44 appears when a saved game exists; its own New game entry leads on to the start
		// options.
		if (canvas.menu.current == 44) {
			Phone.choose("New game");
		}
		Phone.choose(start);
		Phone.until(() -> canvas.screenState == Phone.GAME_RUN && canvas.step == 1);
		settle();
	}

	/** Waits until the engine and its previews are done and the player is to move, or the game is over. */
	private static void settle() throws Exception {
		// The turn, a message or the ended step each count, but only once the search thread, if
		// one was started, has stopped.
		Phone.until(() -> (canvas.myTurn || canvas.message != null || canvas.step == 99)
				&& (canvas.searchThread == null || !canvas.searchThread.isAlive()));
	}

	/** Puts a position on the board as the current one. */
	private static void arrange(byte[][] position) {
		BoardState.copy(canvas.boardState, position);
		canvas.rules.reset();
		canvas.rules.record(canvas.boardState);
		BoardState.copy(canvas.previousBoard, canvas.boardState);
	}

	private static String awaitMessage() throws Exception {
		Phone.until(() -> canvas.message != null);
		return canvas.message;
	}

	@Test
	public void movesAreTakenOnlyWhenLegalAndTheEngineReplies() throws Exception {
		newGame("Start");
		assertTrue(canvas.myTurn);
		byte[][] start = new byte[8][8];
		BoardState.copy(start, canvas.boardState);

		Phone.fireAt(6, 0);
		assertTrue(canvas.pieceSelected);
		Phone.press(Phone.FIRE);
		assertFalse("fire on the same square cancels", canvas.pieceSelected);
		// The rook on row 7, column 0 has its own pawn on row 6 in the way, so the board stays
		// unchanged.
		Phone.play(7, 0, 5, 0);
		assertArrayEquals("the rook cannot pass its pawn", start, canvas.boardState);
		assertTrue(canvas.myTurn);

		Phone.play(6, 4, 4, 4);
		assertEquals(11, canvas.boardState[4][4]);
		settle();
		assertTrue(canvas.myTurn);
		// Only rows 0 to 3 are counted, since the player's move touched rows 4 and 6, and any
		// first move of color 2 lands on row 3 or above; its from and to squares give 2.
		int moved = 0;
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 8; col++) {
				moved += canvas.boardState[row][col] != start[row][col] ? 1 : 0;
			}
		}
		assertEquals("the engine moved one piece", 2, moved);
		long thinkTime = canvas.thinkTime;
		assertTrue("the clock counts the player's time", thinkTime > 0);
	}

	@Test
	public void aMoveThatLeavesTheKingToBeTakenIsRefused() throws Exception {
		newGame("Start");
		// The rook on column 4 already attacks the king down the empty column, and the pawn move
		// leaves it so: string 21 shows and the board is put back.
		byte[][] check = BoardStateTest.board("....r..k", "........", "........", "........", "........", "........", "P.......", "....K...");
		arrange(check);
		Phone.play(6, 0, 5, 0);
		assertEquals(canvas.getString(21), awaitMessage());
		assertArrayEquals(check, canvas.boardState);
		assertTrue(canvas.myTurn);
	}

	@Test
	public void castlingForBothColorsAndPromotion() throws Exception {
		newGame("Start");
		arrange(BoardStateTest.board("k.......", "........", "........", "........", "........", "........", "........", "....K..R"));
		Phone.play(7, 4, 7, 6);
		assertEquals(16, canvas.boardState[7][6]);
		assertEquals(14, canvas.boardState[7][5]);
		settle();

		newGame("Start as black");
		// Starting as black puts the king on column 3, so castling goes toward column 0.
		arrange(BoardStateTest.board("k.......", "........", "........", "........", "........", "........", "........", "R..K...."));
		Phone.play(7, 3, 7, 1);
		assertEquals(16, canvas.boardState[7][1]);
		assertEquals(14, canvas.boardState[7][2]);
		settle();

		arrange(BoardStateTest.board(".......k", "P.......", "........", "........", "........", "........", "........", "....K..."));
		Phone.play(1, 0, 0, 0);
		assertEquals("a pawn on the last row becomes a queen", 15, canvas.boardState[0][0]);
		settle();
	}

	@Test
	public void startAsBlackTheEngineOpens() throws Exception {
		newGame("Start as black");
		assertFalse(canvas.whiteBottom);
		int moved = 0;
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				moved += canvas.boardState[row][col] == canvas.previousBoard[row][col] ? 0 : 1;
			}
		}
		// The engine has already moved before the player's first turn, so its from and to squares
		// differ from previousBoard, 2 squares in all.
		assertEquals("the engine moved from and to a square", 2, moved);
		assertTrue(canvas.myTurn);
	}

	/** The game shows this string, waits for a key and goes back to the main menu. */
	private static void endsWith(int string) throws Exception {
		assertEquals(canvas.getString(string), awaitMessage());
		Phone.until(() -> canvas.step == 99);
		Phone.press(Phone.RIGHT);
		Phone.until(() -> canvas.screenState == Phone.MENU);
	}

	@Test
	public void theGameEndsInMateOrStalemate() throws Exception {
		newGame("Start");
		// The rook runs up the empty column 0 to row 0, where the king on column 7 is shut in by
		// its own pawns, and string 9 ends the game.
		arrange(BoardStateTest.board(".......k", "......pp", "........", "........", "........", "........", "........", "R...K..."));
		Phone.play(7, 0, 0, 0);
		endsWith(9);

		newGame("Start");
		// This pawn move leaves the engine's rook free to go down column 0 to the king shut in on
		// row 7, and string 8 shows; the next newGame deals with the game as it stands.
		arrange(BoardStateTest.board("r...k...", "........", "........", "........", "........", "........", "...P..PP", ".......K"));
		Phone.play(6, 3, 5, 3);
		assertEquals(canvas.getString(8), awaitMessage());

		newGame("Start");
		arrange(BoardStateTest.board("........", "........", "........", "........", "........", ".....pk.", "........", "......K."));
		Phone.play(7, 6, 7, 7);
		assertEquals(canvas.getString(10), awaitMessage());

		// The engine's king, not attacked, has nowhere to go.
		newGame("Start");
		arrange(BoardStateTest.board("k.......", "........", "....Q...", "........", "........", "........", "........", "....K..."));
		// The queen on row 2, column 1 covers row 0, column 1 and row 1, columns 0 and 1, without
		// attacking the king in the corner.
		Phone.play(2, 4, 2, 1);
		endsWith(10);
	}

	@Test
	public void lastMoveAndHistory() throws Exception {
		newGame("Start");
		byte[][] start = new byte[8][8];
		BoardState.copy(start, canvas.boardState);
		Phone.play(6, 4, 4, 4);
		settle();
		byte[][] second = new byte[8][8];
		BoardState.copy(second, canvas.boardState);

		Phone.press(STAR);
		// Star shows the last move and 0 opens the history, where left and right step between the
		// recorded positions.
		assertTrue(canvas.showLastTurn);
		Phone.press(ZERO);
		assertTrue(canvas.historyOpen);
		Phone.press(Phone.LEFT);
		// One step back goes from the position after the engine's reply straight to the start.
		assertArrayEquals(start, canvas.boardState);
		Phone.press(Phone.LEFT);
		assertArrayEquals("the first position stays", start, canvas.boardState);
		Phone.press(Phone.RIGHT);
		assertArrayEquals(second, canvas.boardState);
		Phone.press(ZERO);
		assertFalse(canvas.historyOpen);
	}

	@Test
	public void theInGameMenuAndTheSavedGame() throws Exception {
		newGame("Start");
		Phone.press(POUND);
		assertTrue(canvas.menuOpen);
		assertEquals(18, canvas.menu.current);
		Phone.choose("Continue");
		assertFalse(canvas.menuOpen);
		Phone.press(POUND, Phone.SOFT_RIGHT);
		assertFalse("back closes it", canvas.menuOpen);

		Phone.press(POUND);
		Phone.choose("New game");
		// New game asks first in menu 38, and back returns to menu 18 without starting anything.
		assertEquals(38, canvas.menu.current);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("back from a question", 18, canvas.menu.current);
		Phone.choose("Level: ");
		assertEquals(4, canvas.rules.level);
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(canvas.menuOpen);

		Phone.play(6, 3, 4, 3);
		settle();
		byte[][] saved = new byte[8][8];
		BoardState.copy(saved, canvas.boardState);
		Phone.press(POUND);
		Phone.choose("Exit");
		assertEquals(50, canvas.menu.current);
		Phone.choose("Yes");
		Phone.until(() -> canvas.screenState == Phone.MENU);

		// What save wrote comes back through open.
		for (int a = 19; a < ChessCanvas.max_record; a++) {
			AssetStore.data[a] = 0;
		}
		AssetStore.open();
		assertEquals(2, AssetStore.data[19]);
		for (int a = 0; a < 64; a++) {
			// Byte 20 + a holds row a / 8, column a % 8; for example, byte 48 holds row 3, column
			// 4.
			assertEquals(saved[a / 8][a % 8], AssetStore.data[20 + a]);
		}

		Phone.home();
		Phone.choose("New game");
		assertEquals(44, canvas.menu.current);
		Phone.choose("Continue");
		Phone.until(() -> canvas.screenState == Phone.GAME_RUN && canvas.step == 1);
		assertArrayEquals(saved, canvas.boardState);

		Phone.press(POUND);
		Phone.choose("New game");
		Phone.choose("Yes");
		// The wait for a pawn back on row 6, column 3 shows that the new game started again from
		// the start position, and whiteBottom is kept.
		Phone.until(() -> canvas.screenState == Phone.GAME_RUN && canvas.step == 1 && canvas.boardState[6][3] == 11);
		assertTrue("a new game with the same settings", canvas.whiteBottom);
	}
}
