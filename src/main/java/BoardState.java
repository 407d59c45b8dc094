/**
 * The rules, the history of the game and the engine. Squares hold color * 10 + type (1 pawn, 2
 * knight, 3 bishop, 4 rook, 5 queen, 6 king), 0 when empty. Color 1 is the player at the bottom,
 * whose pawns move to row 0; color 2 the engine, or the other phone, at the top.
 */
final class BoardState {
	private static final int[] VALUES = { 0, 100, 300, 300, 500, 900, 0 };
	private static final int KING_TAKEN = 100000;
	private static final int PROMOTION = 4096;
	private static final int[][] KNIGHT = { { -2, -1 }, { -2, 1 }, { -1, -2 }, { -1, 2 }, { 1, -2 }, { 1, 2 }, { 2, -1 }, { 2, 1 } };
	private static final int[][] KING = { { -1, -1 }, { -1, 0 }, { -1, 1 }, { 0, -1 }, { 0, 1 }, { 1, -1 }, { 1, 0 }, { 1, 1 } };
	private static final int[][] ROOK = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
	private static final int[][] BISHOP = { { -1, -1 }, { -1, 1 }, { 1, -1 }, { 1, 1 } };

	/** Search depth in plies: 3 Easy, 4 Normal, 5 Hard. */
	byte level = 3;
	/** The positions where the player is to move; boards[moveIndex] is kept while it can be redone. */
	byte[][][] boards = new byte[200][8][8];
	int moveIndex;
	/** Moves found at each ply of the search, as from * 64 + to. */
	private final int[][] moves = new int[8][256];

	static void copy(byte[][] to, byte[][] from) {
		for (int row = 0; row < 8; row++) {
			System.arraycopy(from[row], 0, to[row], 0, 8);
		}
	}

	final void reset() {
		this.moveIndex = 0;
		clear(this.boards[0]);
	}

	private static void clear(byte[][] board) {
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				board[row][col] = 0;
			}
		}
	}

	/** Stores a copy of board as the newest position; the positions after it are dropped. */
	final void record(byte[][] board) {
		if (this.moveIndex == this.boards.length - 1) {
			// Full: the oldest position makes room.
			byte[][] oldest = this.boards[0];
			System.arraycopy(this.boards, 1, this.boards, 0, this.boards.length - 1);
			this.boards[this.boards.length - 1] = oldest;
			this.moveIndex--;
		}
		copy(this.boards[this.moveIndex++], board);
		clear(this.boards[this.moveIndex]);
	}

	/** Steps back one position, into board; the first one stays. */
	final void takeBack(byte[][] board) {
		if (this.moveIndex > 1) {
			this.moveIndex--;
			copy(board, this.boards[this.moveIndex - 1]);
		}
	}

	/** Steps forward again to a position that takeBack left. */
	final void redo(byte[][] board) {
		if (!isEmpty(this.boards[this.moveIndex])) {
			copy(board, this.boards[this.moveIndex++]);
		}
	}

	private static boolean isEmpty(byte[][] board) {
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				if (board[row][col] != 0) return false;
			}
		}
		return true;
	}

	/** Puts the current position, the newest recorded one, back into board. */
	final void release(byte[][] board) {
		if (this.moveIndex > 0) {
			copy(board, this.boards[this.moveIndex - 1]);
		}
	}

	/** Whether after is before with one move of color 1 that its piece can make. */
	final synchronized boolean isLegal(byte[][] before, byte[][] after) {
		byte[][] board = new byte[8][8];
		copy(board, before);
		int count = generate(board, 1, this.moves[0]);
		for (int a = 0; a < count; a++) {
			int move = this.moves[0][a];
			int captured = make(board, move);
			boolean same = true;
			for (int row = 0; row < 8 && same; row++) {
				for (int col = 0; col < 8; col++) {
					if (board[row][col] != after[row][col]) {
						same = false;
						break;
					}
				}
			}
			unmake(board, move, captured);
			if (same) return true;
		}
		return false;
	}

	/**
	 * Plays on board the best move that a search level plies deep finds for color 2 when depth is
	 * 1, or for color 1 when it is 0. preview false records the result as the engine's real move,
	 * and where every move leaves the king to be taken at once (mate or stalemate) it makes none.
	 * kingMoved, whether the player's last move was a king move, is not used by the search.
	 */
	final synchronized void applyMove(byte[][] board, int kingMoved, int depth, boolean preview) {
		int side = depth == 1 ? 2 : 1;
		int[] list = this.moves[0];
		int count = generate(board, side, list);
		int best = -1;
		int alpha = -2 * KING_TAKEN;
		for (int a = 0; a < count; a++) {
			int captured = make(board, list[a]);
			int score = captured % 10 == 6 ? KING_TAKEN + this.level : -this.search(board, 3 - side, this.level - 1, 1, -2 * KING_TAKEN, -alpha);
			unmake(board, list[a], captured);
			if (score > alpha) {
				alpha = score;
				best = list[a];
			}
		}
		if (best >= 0 && (preview || alpha > -KING_TAKEN - this.level + 1)) {
			make(board, best);
		}
		if (!preview) {
			this.record(board);
		}
	}

	/** Negamax with alpha-beta over material; taking a king ends the line, the sooner the better. */
	private int search(byte[][] board, int side, int depth, int ply, int alpha, int beta) {
		if (depth <= 0) {
			return evaluate(board, side);
		}
		int[] list = this.moves[ply];
		int count = generate(board, side, list);
		for (int a = 0; a < count; a++) {
			if (board[list[a] % 64 / 8][list[a] % 8] % 10 == 6) return KING_TAKEN + depth;
		}
		for (int a = 0; a < count; a++) {
			int captured = make(board, list[a]);
			int score = -this.search(board, 3 - side, depth - 1, ply + 1, -beta, -alpha);
			unmake(board, list[a], captured);
			if (score > alpha) {
				alpha = score;
				if (alpha >= beta) break;
			}
		}
		return alpha;
	}

	private static int evaluate(byte[][] board, int side) {
		int score = 0;
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				int piece = board[row][col];
				if (piece != 0) {
					score += piece / 10 == side ? VALUES[piece % 10] : -VALUES[piece % 10];
				}
			}
		}
		return score;
	}

	/** Plays move on board; returns what stood on the square it goes to. */
	private static int make(byte[][] board, int move) {
		int from = move / 64 % 64, to = move % 64;
		byte piece = board[from / 8][from % 8];
		int captured = board[to / 8][to % 8];
		board[from / 8][from % 8] = 0;
		// A pawn on the last row becomes a queen: 11 becomes 15 and 21 becomes 25.
		board[to / 8][to % 8] = (byte) (move >= PROMOTION ? piece + 4 : piece);
		if (piece % 10 == 6 && (to - from == 2 || from - to == 2)) {
			// castling: the rook passes over the king
			int rook = to > from ? from / 8 * 8 + 7 : from / 8 * 8;
			board[to / 8][(from + to) / 2 % 8] = board[rook / 8][rook % 8];
			board[rook / 8][rook % 8] = 0;
		}
		return captured;
	}

	private static void unmake(byte[][] board, int move, int captured) {
		int from = move / 64 % 64, to = move % 64;
		byte piece = board[to / 8][to % 8];
		board[from / 8][from % 8] = (byte) (move >= PROMOTION ? piece - 4 : piece);
		board[to / 8][to % 8] = (byte) captured;
		if (piece % 10 == 6 && (to - from == 2 || from - to == 2)) {
			int rook = to > from ? from / 8 * 8 + 7 : from / 8 * 8;
			board[rook / 8][rook % 8] = board[to / 8][(from + to) / 2 % 8];
			board[to / 8][(from + to) / 2 % 8] = 0;
		}
	}

	/**
	 * Lists the moves of side's pieces in list, captures first, each as from * 64 + to (squares
	 * numbered row * 8 + col), plus PROMOTION where a pawn reaches the last row. Returns how many.
	 */
	private static int generate(byte[][] board, int side, int[] list) {
		int count = 0;
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				int piece = board[row][col];
				if (piece / 10 != side) continue;
				int from = (row * 8 + col) * 64;
				switch (piece % 10) {
					case 1: {
						int ahead = side == 1 ? -1 : 1;
						int next = row + ahead;
						int promotion = next == 0 || next == 7 ? PROMOTION : 0;
						if (board[next][col] == 0) {
							list[count++] = from + next * 8 + col + promotion;
							// the double step from the pawn's first row
							if (row == (side == 1 ? 6 : 1) && board[next + ahead][col] == 0) {
								list[count++] = from + (next + ahead) * 8 + col;
							}
						}
						for (int c = col - 1; c <= col + 1; c += 2) {
							if (c >= 0 && c < 8 && board[next][c] != 0 && board[next][c] / 10 != side) {
								list[count++] = from + next * 8 + c + promotion;
							}
						}
						break;
					}
					case 2:
						count = steps(board, side, list, count, row, col, KNIGHT, false);
						break;
					case 3:
						count = steps(board, side, list, count, row, col, BISHOP, true);
						break;
					case 4:
						count = steps(board, side, list, count, row, col, ROOK, true);
						break;
					case 5:
						count = steps(board, side, list, count, row, col, BISHOP, true);
						count = steps(board, side, list, count, row, col, ROOK, true);
						break;
					default:
						count = steps(board, side, list, count, row, col, KING, false);
						// castling on the bottom row: king 4 to 6 with rook 7 to 5, or king 3 to 1
						// with rook 0 to 2, over empty squares
						if (side == 1 && row == 7 && col == 4 && board[7][7] == 14 && board[7][5] == 0 && board[7][6] == 0) {
							list[count++] = from + 7 * 8 + 6;
						}
						if (side == 1 && row == 7 && col == 3 && board[7][0] == 14 && board[7][1] == 0 && board[7][2] == 0) {
							list[count++] = from + 7 * 8 + 1;
						}
						break;
				}
			}
		}
		int captures = 0;
		for (int a = 0; a < count; a++) {
			if (board[list[a] % 64 / 8][list[a] % 8] != 0) {
				int move = list[a];
				list[a] = list[captures];
				list[captures++] = move;
			}
		}
		return count;
	}

	/** Adds the moves along directions: one step each, or on until a piece stops the slide. */
	private static int steps(byte[][] board, int side, int[] list, int count, int row, int col, int[][] directions, boolean slide) {
		for (int d = 0; d < directions.length; d++) {
			int r = row + directions[d][0];
			int c = col + directions[d][1];
			while (r >= 0 && r < 8 && c >= 0 && c < 8 && board[r][c] / 10 != side) {
				list[count++] = (row * 8 + col) * 64 + r * 8 + c;
				if (board[r][c] != 0 || !slide) break;
				r += directions[d][0];
				c += directions[d][1];
			}
		}
		return count;
	}
}
