import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music, played through the phone's media API (JSR-135).
 */
final class Audio {
	private static Player player;

	/** Plays the music from its start; throws where the phone cannot play it. */
	static void playMusic() throws Exception {
		release();
		player = Manager.createPlayer(Audio.class.getResourceAsStream("/music.mid"), "audio/midi");
		player.start();
	}

	/** Frees the player; never throws. */
	static void release() {
		try {
			if (player != null) {
				player.close();
			}
		} catch (Throwable e) {
		}
		player = null;
	}
}
