/**
 * The game's menus and text pages. Each menu is a header row, {menu that Back returns to (-1 in
 * game), number of entries}, followed by its entries, {id, hidden}. An entry id below 100 opens
 * that menu; ChessCanvas handles the others.
 */
final class Menu {
	// menu events: 2000 up, 2001 left, 2002 down, 2003 right, 2004 select, 2005 back
	private static final int SCROLL_SPEED = 8;

	int[][] items = {
			// 0 main menu
			{ 0, 8 }, { 101, 0 }, { 121, 0 }, { 401, 1 }, { 402, 1 }, { 161, 0 }, { 104, 0 }, { 105, 0 }, { 35, 0 },
			// 9 new game
			{ 0, 6 }, { 111, 0 }, { 112, 0 }, { 113, 0 }, { 116, 0 }, { 114, 0 }, { 115, 0 }, { 0, 1 }, { 0, 1 },
			// 18 in game
			{ -1, 5 }, { 151, 0 }, { 38, 0 }, { 153, 0 }, { 154, 0 }, { 50, 0 },
			// 24 in a Bluetooth game
			{ -1, 3 }, { 151, 0 }, { 154, 0 }, { 41, 0 },
			// 28 Bluetooth game
			{ 0, 5 }, { 111, 0 }, { 112, 0 }, { 113, 0 }, { 123, 0 }, { 122, 0 }, { 0, 1 },
			// 35 exit?
			{ 0, 2 }, { 106, 0 }, { 0, 0 },
			// 38 new game?
			{ 18, 2 }, { 152, 0 }, { 18, 0 },
			// 41 leave the game?
			{ 24, 2 }, { 457, 0 }, { 24, 0 },
			// 44 saved game
			{ 0, 2 }, { 214, 0 }, { 9, 0 },
			// 47 saved Bluetooth game
			{ 0, 2 }, { 223, 0 }, { 28, 0 },
			// 50 save? (in game)
			{ 18, 2 }, { 356, 0 }, { 156, 0 },
			// 53 save? (in a Bluetooth game)
			{ 24, 2 }, { 356, 0 }, { 156, 0 } };
	String[] labels = {
			null, "New game", "Bluetooth game", "Show board", "More games", "Sound: ", "Help", "About", "Exit",
			null, "Board ", "", "Pieces ", "Level: ", "Start", "Start as black", "", "",
			null, "Continue", "New game", "Level: ", "Sound: ", "Exit",
			null, "Continue", "Sound: ", "Exit",
			null, "Board ", "", "Pieces ", "Create game", "Join game", "",
			null, "Yes", "No",
			null, "Yes", "No",
			null, "Yes", "No",
			null, "Continue", "New game",
			null, "Continue", "New game",
			null, "Yes", "No",
			null, "Yes", "No" };
	/** Header row of the menu shown, the selected entry's row, and the number of entries. */
	int current;
	int selected;
	int count;
	/** A text page shown over the menu, or null. */
	String[] lines;
	String prompt;
	int scroll;
	int scrollSpeed;

	Menu() {
		this.open(0);
	}

	/** Shows the menu whose header is row menu, its first visible entry selected. */
	final void open(int menu) {
		this.current = menu;
		this.count = this.items[menu][1];
		this.selected = menu + this.count;
		this.step(1);
		this.lines = null;
	}

	/** Moves the selection by one visible entry, down for 1 and up for -1, wrapping round. */
	private void step(int direction) {
		do {
			this.selected += direction;
			if (this.selected > this.current + this.count) {
				this.selected = this.current + 1;
			} else if (this.selected <= this.current) {
				this.selected = this.current + this.count;
			}
		} while (this.items[this.selected][1] != 0);
	}

	/**
	 * Applies a menu event. Returns {id, event} where ChessCanvas must act: left, right and select
	 * on an entry that opens no menu, and back from an in-game menu. Otherwise null.
	 */
	final int[] takeEvent(int event) {
		if (this.lines != null) {
			if (event == 2000 || event == 2002) {
				this.scrollSpeed = event == 2000 ? -SCROLL_SPEED : SCROLL_SPEED;
			} else if (event == 2004 || event == 2005) {
				this.lines = null;
			}
			return null;
		}
		int id = this.items[this.selected][0];
		switch (event) {
			case 2000:
				this.step(-1);
				return null;
			case 2002:
				this.step(1);
				return null;
			case 2004:
				if (id < 100) {
					this.open(id);
					return null;
				}
				return new int[] { id, event };
			case 2001:
			case 2003:
				return new int[] { id, event };
			case 2005:
				int parent = this.items[this.current][0];
				if (parent == -1) {
					return new int[] { id, event };
				}
				this.open(parent);
				return null;
			default:
				return null;
		}
	}
}
