import static org.junit.Assert.*;

import org.junit.Test;

/** A site URL given in the JAD shows More games, which hands the URL to the phone and ends the game. */
public class SiteUrlTest {
	@Test
	public void moreGamesOpensTheSite() throws Exception {
		ChessCanvas canvas = Phone.start("--propertiesjad", "src/test/resources/site.jad");
		assertEquals("http://localhost/more-games", ChessCanvas.site_url);
		for (int a = 0; a < 2; a++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals("More games", Phone.selected());
		canvas.keyPressed(Phone.FIRE);
		canvas.keyReleased(Phone.FIRE);
		Phone.until(() -> !canvas.loopThread.isAlive());
		assertFalse(canvas.running);
	}
}
