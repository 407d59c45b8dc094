import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import javax.microedition.io.ConnectionNotFoundException;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * A site URL given in the JAD shows More games, which hands the URL to the phone and ends the game;
 * where the phone cannot open it, the game shows it.
 */
public class SiteUrlTest {
	@Test
	public void moreGamesOpensTheSite() throws Exception {
		ChessCanvas canvas = Phone.start("--propertiesjad", "src/test/resources/site.jad");
		assertEquals("http://localhost/more-games", ChessCanvas.site_url);
		for (int a = 0; a < 2; a++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals("More games", Phone.selected());
		// A phone that cannot open the address: the game shows it as a page and goes on.
		MicroEmulator phone = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(phone.getClass().getClassLoader(), new Class[] { MicroEmulator.class }, (proxy, method, arguments) -> {
			if (method.getName().equals("platformRequest")) throw new ConnectionNotFoundException();
			return method.invoke(phone, arguments);
		}));
		Phone.press(Phone.FIRE);
		Phone.until(() -> canvas.menu.lines != null);
		assertTrue(canvas.running);
		assertTrue(canvas.menu.lines[canvas.menu.lines.length - 1].endsWith("more-games"));
		MIDletBridge.setMicroEmulator(phone);
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN);
		canvas.keyPressed(Phone.FIRE);
		canvas.keyReleased(Phone.FIRE);
		Phone.until(() -> !canvas.loopThread.isAlive());
		assertFalse(canvas.running);
	}
}
