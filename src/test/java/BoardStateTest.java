/*
 * Checks BoardState's move rules, its engine and its move history on boards written as text. board
 * turns eight strings into piece codes, and move shifts one piece on a copy. Each rules case
 * passes a position and a candidate result to isLegal. The engine cases call applyMove and read
 * where pieces landed, and the history case drives record, takeBack, redo and release while
 * reading moveIndex and the stored boards.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules and the engine: color 1 (upper case) plays from the bottom, color 2 (lower case) from the top. */
public class BoardStateTest {
	/** A board from eight rows of P N B R Q K, '.' for an empty square. */
	static byte[][] board(String... rows) {
		byte[][] board = new byte[8][8];
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				char c = rows[row].charAt(col);
				// indexOf gives the type 1 to 6 in the order P N B R Q K; each of the eight row
				// strings needs at least eight characters.
				int type = "PNBRQK".indexOf(Character.toUpperCase(c)) + 1;
				// Upper case adds 10 and lower case adds 20, so 'K' becomes 16 and 'r' becomes 24.
				board[row][col] = (byte) (c == '.' ? 0 : (Character.isUpperCase(c) ? 10 : 20) + type);
			}
		}
		return board;
	}

	/**
	 * Works on a fresh array and knows nothing of promotion or castling, so those cases set the
	 * queen by hand or chain two calls.
	 */
	static byte[][] move(byte[][] before, int fromRow, int fromCol, int toRow, int toCol) {
		byte[][] after = new byte[8][8];
		BoardState.copy(after, before);
		after[toRow][toCol] = after[fromRow][fromCol];
		after[fromRow][fromCol] = 0;
		return after;
	}

	/**
	 * JUnit builds a new instance for each test, so the level set in the engine test does not
	 * carry over to the others.
	 */
	private final BoardState rules = new BoardState();

	private final byte[][] start = board(
			"rnbqkbnr",
			"pppppppp",
			"........",
			"........",
			"........",
			"........",
			"PPPPPPPP",
			"RNBQKBNR");

	@Test
	public void piecesMoveAsTheyMayAndAreBlocked() {
		assertTrue("pawn one step", this.rules.isLegal(this.start, move(this.start, 6, 4, 5, 4)));
		assertTrue("pawn double step", this.rules.isLegal(this.start, move(this.start, 6, 4, 4, 4)));
		assertFalse("pawn three steps", this.rules.isLegal(this.start, move(this.start, 6, 4, 3, 4)));
		assertFalse("pawn sideways", this.rules.isLegal(this.start, move(this.start, 6, 4, 5, 5)));
		assertTrue("knight jumps", this.rules.isLegal(this.start, move(this.start, 7, 1, 5, 2)));
		assertFalse("knight straight", this.rules.isLegal(this.start, move(this.start, 7, 1, 5, 1)));
		assertFalse("bishop blocked", this.rules.isLegal(this.start, move(this.start, 7, 2, 5, 4)));
		assertFalse("rook blocked", this.rules.isLegal(this.start, move(this.start, 7, 0, 5, 0)));
		assertFalse("own piece taken", this.rules.isLegal(this.start, move(this.start, 7, 3, 6, 3)));
		// Color 2's double step is refused although the step itself is lawful, so isLegal accepts
		// only color 1's moves in these cases.
		assertFalse("the other color's piece", this.rules.isLegal(this.start, move(this.start, 1, 4, 3, 4)));

		byte[][] open = board(
				"....k...",
				"........",
				"..p.....",
				"........",
				"..p.....",
				".p.Pn...",
				"....P...",
				"R..QK..B");
		assertTrue("queen along a diagonal", this.rules.isLegal(open, move(open, 7, 3, 5, 1)));
		assertTrue("queen along a row", this.rules.isLegal(open, move(open, 7, 3, 7, 1)));
		assertFalse("queen like a knight", this.rules.isLegal(open, move(open, 7, 3, 5, 2)));
		assertTrue("rook along a column", this.rules.isLegal(open, move(open, 7, 0, 0, 0)));
		// The bishop crosses four empty squares to take the pawn on row 2, column 2, and that pawn
		// blocks the next case's run to row 1.
		assertTrue("bishop takes", this.rules.isLegal(open, move(open, 7, 7, 2, 2)));
		assertFalse("bishop past a piece", this.rules.isLegal(open, move(open, 7, 7, 1, 1)));
		assertTrue("king one step", this.rules.isLegal(open, move(open, 7, 4, 7, 5)));
		assertFalse("king two steps", this.rules.isLegal(open, move(open, 7, 4, 5, 4)));
		// The knight on row 5, column 4 stands on the square the pawn would cross.
		assertFalse("pawn double step past a piece", this.rules.isLegal(open, move(open, 6, 4, 4, 4)));
		assertTrue("pawn takes diagonally", this.rules.isLegal(open, move(open, 5, 3, 4, 2)));
		assertFalse("pawn takes straight", this.rules.isLegal(board("....k...", "........", "........", "........", "....p...", "....P...", "........", "....K..."),
				move(board("....k...", "........", "........", "........", "....p...", "....P...", "........", "....K..."), 5, 4, 4, 4)));
	}

	@Test
	public void aPawnOnTheLastRowBecomesAQueen() {
		byte[][] before = board("....k...", "P.......", "........", "........", "........", "........", "........", "....K...");
		byte[][] queen = move(before, 1, 0, 0, 0);
		// 15 is color 1's queen; the same move that leaves the pawn as 11 is refused.
		queen[0][0] = 15;
		assertTrue(this.rules.isLegal(before, queen));
		assertFalse(this.rules.isLegal(before, move(before, 1, 0, 0, 0)));
	}

	@Test
	public void castlingForBothColors() {
		byte[][] white = board("....k...", "........", "........", "........", "........", "........", "........", "R...K..R");
		byte[][] kingSide = move(move(white, 7, 4, 7, 6), 7, 7, 7, 5);
		assertTrue(this.rules.isLegal(white, kingSide));
		assertFalse("without the rook", this.rules.isLegal(white, move(white, 7, 4, 7, 6)));
		byte[][] blocked = board("....k...", "........", "........", "........", "........", "........", "........", "R...KN.R");
		assertFalse("over a piece", this.rules.isLegal(blocked, move(move(blocked, 7, 4, 7, 6), 7, 7, 7, 5)));

		// Here the king stands on column 3, so it castles toward column 0, with the king going to
		// column 1 and the rook to column 2.
		byte[][] black = board("...k....", "........", "........", "........", "........", "........", "........", "R..K...R");
		assertTrue(this.rules.isLegal(black, move(move(black, 7, 3, 7, 1), 7, 0, 7, 2)));
	}

	@Test
	public void theEngineTakesTheKingOrMatesAndKeepsItsOwnKing() {
		this.rules.level = 3;
		byte[][] kingOpen = board("....k...", "........", "........", "........", "........", "........", "........", "r...K...");
		// With 1 as the third argument, the first three cases each move a color 2 piece; here the
		// rook runs along the empty bottom row to the king.
		this.rules.applyMove(kingOpen, 0, 1, true);
		assertEquals("the rook takes the king", 24, kingOpen[7][4]);

		// Rook to the bottom row mates: the king is shut in by its own pawns.
		byte[][] mate = board("r...k...", "........", "........", "........", "........", "........", "......PP", ".......K");
		this.rules.applyMove(mate, 0, 1, true);
		assertEquals(24, mate[7][0]);

		// Its king, attacked by the rook, steps away; the queen it could take instead is worth less.
		byte[][] attacked = board("R...k...", "........", "........", "........", "........", "........", "........", ".Q..K...");
		this.rules.applyMove(attacked, 0, 1, true);
		assertEquals(0, attacked[0][4]);
		boolean safe = true;
		for (int col = 0; col < 8; col++) {
			// Finding no 26 anywhere on row 0 shows that the king left the rook's row instead of
			// moving along it.
			safe &= attacked[0][col] != 26;
		}
		assertTrue("off the rook's row", safe);

		// Depth 0 plays for color 1, which takes the queen.
		byte[][] hanging = board("....k...", "........", "........", "...q....", "........", "........", "........", "...RK...");
		// With 0 as the third argument, the color 1 rook passes three empty squares up column 3
		// and leaves 14 where the queen stood.
		this.rules.applyMove(hanging, 0, 0, true);
		assertEquals(14, hanging[3][3]);
	}

	@Test
	public void historyRecordsStepsBackAndForthAndReleasesPreviews() {
		byte[][] second = move(this.start, 6, 4, 4, 4);
		byte[][] board = new byte[8][8];
		this.rules.reset();
		this.rules.record(this.start);
		this.rules.takeBack(board);
		assertEquals("the first position stays", 1, this.rules.moveIndex);
		this.rules.record(second);
		assertEquals(2, this.rules.moveIndex);

		this.rules.takeBack(board);
		assertArrayEquals(this.start, board);
		assertEquals(1, this.rules.moveIndex);
		// Slot 1 still holds the second position, with pawn 11 on row 4, column 4, and redo brings
		// that position back.
		assertNotEquals("a later position waits", 0, this.rules.boards[1][4][4]);
		this.rules.redo(board);
		assertArrayEquals(second, board);
		this.rules.redo(board);
		assertEquals("nothing more to redo", 2, this.rules.moveIndex);

		this.rules.takeBack(board);
		this.rules.record(move(this.start, 6, 3, 4, 3));
		assertEquals("a new move drops the redo", 0, this.rules.boards[this.rules.moveIndex][4][3]);

		byte[][] preview = new byte[8][8];
		BoardState.copy(preview, this.start);
		// With true as the last argument, the move is only a preview: release restores the newest
		// recorded position, and moveIndex stays at 2.
		this.rules.applyMove(preview, 0, 1, true);
		this.rules.release(preview);
		assertArrayEquals(move(this.start, 6, 3, 4, 3), preview);

		// The same call with false records the engine's move and raises moveIndex from 2 to 3.
		this.rules.applyMove(preview, 0, 1, false);
		assertEquals("a real move is recorded", 3, this.rules.moveIndex);
	}
}
