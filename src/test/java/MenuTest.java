/*
 * Drives the main menu, its submenus and its text pages with key presses through Phone, and checks
 * the canvas's menu fields for what is shown and selected. Before each test, home returns to the
 * main menu with its first entry selected.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start, the menus, the text pages and Sound, through keys on the running MIDlet. */
public class MenuTest {
	private static ChessCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Phone.start();
	}

	@Before
	public void home() throws Exception {
		Phone.home();
	}

	private static String visibleEntries() {
		StringBuffer entries = new StringBuffer();
		// A menu's entries fill the count rows that follow its own index. An entry is listed when
		// items[row][1] is 0, and each listed label is followed by a bar.
		for (int row = canvas.menu.current + 1; row <= canvas.menu.current + canvas.menu.count; row++) {
			if (canvas.menu.items[row][1] == 0) entries.append(canvas.menu.labels[row]).append('|');
		}
		return entries.toString();
	}

	@Test
	public void startsOnTheMainMenuAndWrapsOverVisibleEntries() throws Exception {
		// '*' shows a game's last move: with no game yet it changes nothing.
		Phone.press('*');
		assertEquals(0, canvas.menu.current);
		// This phone has JSR-82, the stand-in answers unpaid and no site URL is set.
		assertEquals("New game|Bluetooth game|Sound: |Help|About|Exit|", visibleEntries());
		assertEquals("New game", Phone.selected());
		Phone.press(Phone.UP);
		// Up from the first entry wraps round to the last.
		assertEquals("Exit", Phone.selected());
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals("hidden entries are skipped", "Sound: ", Phone.selected());
	}

	@Test
	public void helpAndAboutScrollAndClose() throws Exception {
		Phone.choose("Help");
		assertNotNull(canvas.menu.lines);
		assertEquals("<c>HELP", canvas.menu.lines[0]);
		Phone.press(Phone.DOWN);
		// The page scrolls, and the wait holds until the scroll speed drops back to 0.
		Phone.until(() -> canvas.menu.scroll > 0 && canvas.menu.scrollSpeed == 0);
		Phone.press(Phone.FIRE);
		assertNull(canvas.menu.lines);

		Phone.choose("About");
		assertEquals("<c>CHESS", canvas.menu.lines[0]);
		// The centred title stands as far from the left edge as from the right.
		Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
		canvas.paint(image.getGraphics());
		int[] row = new int[canvas.screenWidth];
		int left = canvas.screenWidth, right = 0;
		for (int y = 10; y < 10 + canvas.font.height(); y++) {
			image.getRGB(row, 0, row.length, 0, y, row.length, 1);
			// The last 10 columns are left out of the scan.
			for (int x = 0; x < canvas.screenWidth - 10; x++) {
				if ((row[x] & 0xff) > 0x80) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		assertTrue("title drawn", right > left);
		// The left and right margins must match within 2 pixels; a title from column 40 to 199 on
		// a 240-wide screen leaves 40 on each side.
		assertEquals(canvas.screenWidth - 1 - right, left, 2);
		Phone.press(Phone.SOFT_RIGHT);
		assertNull(canvas.menu.lines);
		assertEquals(0, canvas.menu.current);
	}

	@Test
	public void soundSwitchesOnAndOff() throws Exception {
		boolean before = ChessCanvas.soundOn;
		Phone.choose("Sound: ");
		assertEquals(!before, ChessCanvas.soundOn);
		Phone.press(Phone.RIGHT);
		assertEquals("switched on again, the music plays or fails quietly", before, ChessCanvas.soundOn);
		Phone.press(Phone.DOWN);
		assertEquals("the game goes on", "Help", Phone.selected());
	}

	@Test
	public void newGameAndBluetoothOptionsStepThroughWhatShips() throws Exception {
		Phone.choose("New game");
		assertEquals(9, canvas.menu.current);
		// The replace folds an empty label into a single bar, while the Bluetooth list below keeps
		// its double bar.
		assertEquals("Board |Pieces |Level: |Start|Start as black|", visibleEntries().replace("||", "|"));
		Phone.press(Phone.RIGHT);
		assertEquals(2, canvas.styleIndex);
		Phone.press(Phone.RIGHT);
		// A second press of right wraps the board style from 2 back to 1.
		assertEquals("two board styles", 1, canvas.styleIndex);
		Phone.press(Phone.LEFT);
		assertEquals(2, canvas.styleIndex);
		Phone.press(Phone.DOWN, Phone.FIRE);
		// Fire on the entry after Board flips whiteBottom, and left flips it back.
		assertFalse(canvas.whiteBottom);
		Phone.press(Phone.LEFT);
		assertTrue(canvas.whiteBottom);
		Phone.press(Phone.DOWN, Phone.RIGHT);
		assertEquals(2, canvas.pieceSet);
		Phone.press(Phone.FIRE);
		assertEquals("two piece sets", 1, canvas.pieceSet);
		Phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
		// Right twice brings the level to 5, and fire then moves it to 3.
		assertEquals(5, canvas.difficulty);
		Phone.press(Phone.FIRE);
		assertEquals(3, canvas.difficulty);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, canvas.menu.current);

		Phone.choose("Bluetooth game");
		assertEquals(28, canvas.menu.current);
		assertEquals("Board ||Pieces |Create game|Join game|", visibleEntries());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, canvas.menu.current);
	}
}
