import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in the phone's system font, in a light colour.
 */
final class TextRenderer {
	private static final int COLOR = 0xf0f0f0;

	/** Extra pixels between letters; the game sets 0, the font's own spacing. */
	int spacing;
	/** Pixels below the baseline, left out where a box is fitted to the text. */
	int descent;
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	static TextRenderer create() {
		return new TextRenderer();
	}

	final int width(String text) {
		return this.font.stringWidth(text);
	}

	final int height() {
		return this.font.getHeight();
	}

	final void draw(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(this.font);
		g.setColor(COLOR);
		g.drawString(text, x, y, anchor);
	}
}
