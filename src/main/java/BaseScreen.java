import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas: the game draws its own soft-key bar, so the phone's is hidden.
 */
abstract class BaseScreen extends Canvas {
	/**
	 * The translucent image that fillTranslucent made last, kept while its size, colour and alpha
	 * match the next call.
	 */
	static Image cachedImage;
	private static int cachedArgb;

	BaseScreen() {
		this.setFullScreenMode(true);
	}

	/**
	 * The key codes of the devices this build runs on already match ChessCanvas.keyToIndex.
	 */
	static int mapKey(int keyCode) {
		return keyCode;
	}

	/**
	 * Fills a rectangle with color at alpha (0 clear to 255 opaque), drawn as an image with an
	 * alpha channel.
	 */
	static void fillTranslucent(Graphics g, int x, int y, int width, int height, int color, int alpha) {
		if (width <= 0 || height <= 0) return;
		int argb = alpha << 24 | color & 0xffffff;
		if (cachedImage == null || cachedArgb != argb || cachedImage.getWidth() != width || cachedImage.getHeight() != height) {
			int[] pixels = new int[width * height];
			for (int a = 0; a < pixels.length; a++) {
				pixels[a] = argb;
			}
			cachedImage = Image.createRGBImage(pixels, width, height, true);
			cachedArgb = argb;
		}
		g.drawImage(cachedImage, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
