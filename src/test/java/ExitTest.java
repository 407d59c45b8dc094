/*
 * Exit on the main menu asks a question in menu 35, and No returns to menu 0. Yes stops the loop
 * thread and leaves the MIDlet after saving the record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksThenSavesAndCloses() throws Exception {
		ChessCanvas canvas = Phone.start();
		Phone.choose("Exit");
		assertEquals(35, canvas.menu.current);
		Phone.choose("No");
		assertEquals(0, canvas.menu.current);

		Phone.choose("Exit");
		assertEquals("Yes", Phone.selected());
		// This marker byte, set before Yes, has to come back through open.
		AssetStore.data[0] = 7;
		canvas.keyPressed(Phone.FIRE);
		canvas.keyReleased(Phone.FIRE);
		Phone.until(() -> !canvas.loopThread.isAlive());
		Phone.until(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != NET_Lizard.midlet);

		AssetStore.data[0] = 0;
		AssetStore.open();
		assertEquals("the record was written on the way out", 7, AssetStore.data[0]);
	}
}
