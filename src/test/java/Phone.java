import javax.microedition.lcdui.Display;

/**
 * The game started as the phone starts it, in MicroEmulator's headless device, with keys pressed
 * on its canvas. One phone a test JVM (Maven forks one for each test class).
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int MENU = 10101, GAME_RUN = 10103;

	interface Condition {
		boolean holds() throws Exception;
	}

	static ChessCanvas canvas;

	/** Starts the MIDlet, with more emulator arguments if given, and waits for the main menu. */
	static ChessCanvas start(String... arguments) throws Exception {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("bluecove.stack", "emulator");
		String[] all = new String[arguments.length + 5];
		System.arraycopy(arguments, 0, all, 0, arguments.length);
		System.arraycopy(new String[] { "--appclassloader", "system", "--rms", "memory", "NET_Lizard" }, 0, all, arguments.length, 5);
		org.microemu.app.Headless.main(all);
		until(() -> NET_Lizard.midlet != null && Display.getDisplay(NET_Lizard.midlet).getCurrent() instanceof ChessCanvas);
		canvas = (ChessCanvas) Display.getDisplay(NET_Lizard.midlet).getCurrent();
		until(() -> canvas.screenState == MENU && canvas.menuOpen);
		return canvas;
	}

	/** Waits up to 30 s for the condition. */
	static void until(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** Taps each key and waits until the game has taken it. */
	static void press(int... keyCodes) throws Exception {
		for (int key : keyCodes) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			for (int a = 0; a < ChessCanvas.keys.length; a++) {
				final int slot = a;
				until(() -> ChessCanvas.keys[slot][0] == 0);
			}
			Thread.sleep(100);
		}
	}

	static String selected() {
		return canvas.menu.labels[canvas.menu.selected];
	}

	/** Back to the main menu with its first entry selected, from any menu or page outside a game. */
	static void home() throws Exception {
		until(() -> canvas.menuOpen);
		while (canvas.menu.lines != null || canvas.menu.current != 0) {
			press(SOFT_RIGHT);
		}
		while (!selected().equals("New game")) {
			press(UP);
		}
	}

	/** Moves down the open menu to the entry with this label and selects it. */
	static void choose(String label) throws Exception {
		for (int a = 0; a < 10 && !selected().equals(label); a++) {
			press(DOWN);
		}
		if (!selected().equals(label)) throw new AssertionError("no entry " + label + " in menu " + canvas.menu.current + (canvas.menuOpen ? "" : " (closed)") + " myTurn " + canvas.myTurn + " message " + canvas.message + " step " + canvas.step);
		press(FIRE);
	}

	/** Moves the cursor to a square and presses fire there. */
	static void fireAt(int row, int col) throws Exception {
		for (int a = 0; a < 8 && canvas.cursorRow != row; a++) press(canvas.cursorRow < row ? DOWN : UP);
		for (int a = 0; a < 8 && canvas.cursorCol != col; a++) press(canvas.cursorCol < col ? RIGHT : LEFT);
		if (canvas.cursorRow != row || canvas.cursorCol != col) throw new AssertionError("the cursor does not move");
		press(FIRE);
	}

	static void play(int fromRow, int fromCol, int toRow, int toCol) throws Exception {
		fireAt(fromRow, fromCol);
		fireAt(toRow, toCol);
	}
}
