import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the subscription/billing SDK that the phone build links in. It answers as for a
 * user who has not paid: nothing is unlocked, blocked, paused or drawn over the game, and every
 * key reaches the game.
 */
final class AppController {
	static void start(ChessCanvas canvas, TextRenderer font) {
	}

	/** Whether the full version is paid for: never here. */
	static boolean verify(boolean unlimited) {
		return false;
	}

	static boolean shouldExit() {
		return false;
	}

	static boolean isBlocked(boolean inMenu) {
		return false;
	}

	static boolean isPaused() {
		return false;
	}

	static boolean shouldStop() {
		return false;
	}

	static boolean consumeKey(int key) {
		return false;
	}

	static boolean consumeRelease() {
		return false;
	}

	static boolean paintOverlay(Graphics g) {
		return false;
	}

	static void reset() {
	}
}
