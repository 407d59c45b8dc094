import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the phone starts the game here.
 */
public final class NET_Lizard extends MIDlet {
	static NET_Lizard midlet;
	private ChessCanvas canvas;

	public NET_Lizard() {
		midlet = this;
	}

	protected final void startApp() {
		// The phone calls startApp again after a pause; the game is made once.
		if (this.canvas == null) {
			AssetStore.init();
			this.canvas = new ChessCanvas();
			this.canvas.launch();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	static void quit() {
		midlet.notifyDestroyed();
	}
}
