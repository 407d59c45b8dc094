/**
 * Runs one step of a game turn on its own thread, working on owner.scratchBoard: it either reads
 * the other phone's move from the link or has BoardState play a move for color 2 (depth 1) or
 * color 1 (depth 0). It then publishes the board as owner.boardState and starts the next
 * SearchThread with the other depth, so a real depth-1 move is followed by a depth-0 preview,
 * which starts a depth-1 preview. With other threads it shares owner's boards, message, frame and
 * myTurn, and NetLink.locked.
 */
final class SearchThread
    extends Thread
{
    ChessCanvas owner;
    int depth, kingMoved;
    boolean preview;

    /**
     * kingMoved starts at 0; callers set it and depth before start.
     */
    SearchThread(ChessCanvas owner, boolean preview)
    {
	this.owner   = owner;
	this.kingMoved = 0;
	this.preview = preview;
    }
    
    public final void setDepth (int depth)
    {
	this.depth = depth;
    }
    
    public final void setKingMoved (int kingMoved)
    {
	this.kingMoved = kingMoved;
    }

    public final void run()
    {
	yield();
	
	// timestamp holds the start time here and the elapsed milliseconds after the search.
	owner.timestamp = System.currentTimeMillis();
	
	if (owner.netOn && !preview)
	{
	    boolean waiting = true;

	    // Wait for the session to deliver a board update
	    while (waiting)
	    {
		// A dropped session ends the thread before the boards or myTurn change.
		if (!NetLink.busy) return;
		if (!NetLink.locked)
		{
		    // Blocks until a whole packet fills inbox; on failure NetLink.busy turns false.
		    owner.link.receive();
		    if (!NetLink.busy) return;
		    // A packet whose first byte is -1 is a keep-alive, so the loop reads again.
		    waiting = (owner.link.inbox[0] == -1);
		    
		    if (waiting)
		    {
			try { Thread.sleep(7); } catch (Exception e) {}
		    }
		    else
		    {
			// Claims NetLink.locked before reading the buffer; it is released only after record.
			NetLink.locked = true;
		    }
		}
		else
		{
		    try { Thread.sleep(7); } catch (Exception e) {}
		}
	    }
	    
	    // Buffer holds triples of (column + 1, row, piece)
	    for (int n = 0; n < owner.link.inbox.length; n += 3)
	    {
		// A first byte of 0 marks an unused triple; for example {5, 7, 16} puts 16 at row 7,
		// column 4.
		if (owner.link.inbox[n] != 0)
		{
		    int x = owner.link.inbox[n] - 1;
		    byte y = owner.link.inbox[n + 1];
		    byte pc = owner.link.inbox[n + 2];
		
		    owner.scratchBoard[y][x] = pc;
		}
	    }
	    
	    owner.rules.record(owner.scratchBoard);
	    
	    NetLink.locked = false;
	}
	else
	{
	    // Not recorded when preview is true, so rules.release can later restore the recorded
	    // position.
	    owner.rules.applyMove(owner.scratchBoard, kingMoved, depth, preview);
	}
	owner.timestamp = System.currentTimeMillis() - owner.timestamp;
	
	if (depth == 1 && !preview)
	{
	    boolean valid = true;
	    byte[][] test = new byte[8][8];
	    
	    BoardState.copy(test, owner.scratchBoard);

	    // Plays color 1's best reply on a copy; if no 26 remains, that reply takes the engine's
	    // king.
	    owner.rules.applyMove(test, kingMoved, 0, true);

	    for (int x = 0; x < 8; x++)
	    {
		for (int y = 0; y < 8; y++)
		{
		    if (test[x][y] == 26) valid = false;
		}
	    }
	    owner.rules.release(test);
	    if (valid)
	    {
	        owner.frame = 0;
	    	// Returning here leaves boardState and myTurn unchanged.
	    	owner.message = owner.getString(9);
	    	return;
	    }
	    // Tries, from the board shown before this move, an engine move and then a player reply,
	    // both as previews.
	    BoardState.copy(test, owner.boardState);
	    owner.rules.applyMove(test, kingMoved, 1, true);
	    owner.rules.applyMove(test, kingMoved, 0, true);
	    valid = true;
	    for (int x = 0; x < 8; x++)
	    {
		for (int y = 0; y < 8; y++)
		{
		    if (test[x][y] == 26) valid = false;
		}
	    }
	    owner.rules.release(test);
	    owner.rules.release(test);
	    if (valid)
	    {
	        owner.frame = 0;
	    	owner.message = owner.getString(10);
	    	return;
	    }
	}

	// boardState and scratchBoard now share one array until scratchBoard is replaced below.
	owner.boardState = owner.scratchBoard;

	if (depth == 1)
	{
	    if (preview)
	    {
		boolean valid = true;
		for (int x = 0; x < 8; x++)
		{
		    for (int y = 0; y < 8; y++)
		    {
			// valid stays true only when the preview move took the player's king.
			if (owner.boardState[x][y] == 16) valid = false;
		    }
		}
		
		// boardState is also scratchBoard, so this puts the newest recorded position back into
		// both and drops the preview move.
		owner.rules.release(owner.boardState);
		
		if (valid)
		{
		    // Plays the engine's preview move again; kingSafe tells whether the player's king
		    // survives it.
		    owner.rules.applyMove(owner.scratchBoard, owner.kingMoved, 1, true);
		    boolean kingSafe = false;
		    
		    for (int x = 0; x < 8; x++)
		    {
			for (int y = 0; y < 8; y++)
			{
			    if (owner.boardState[x][y] == 16) kingSafe = true;
		        }
		    }
		    owner.rules.release(owner.scratchBoard);
		    owner.frame = 0;
		    owner.message = kingSafe?owner.getString(10):owner.getString(8);
		}
		
		if (owner.netOn && valid)
		{
		    for (int x = 0; x < 8; x++)
		    {
			for (int y = 0; y < 8; y++)
			{
			    if (owner.boardState[x][y] == 16)
			    {
				while (NetLink.locked && NetLink.busy) try { Thread.sleep(7); } catch (Exception e) {}
				NetLink.locked = true;
				// Puts the inner loop index first and the outer one second, with 0 as the piece.
				owner.link.buffer[0] = (byte) y;
				owner.link.buffer[1] = (byte) x;
				owner.link.buffer[2] = 0;
			    
				owner.link.send(false);
				NetLink.locked = false;
		    	    }
			}
		    }
		}
	    }
	    else
	    {
		// A fresh array keeps boardState as shown while the preview thread works on the copy.
		owner.scratchBoard = new byte[8][8];
		BoardState.copy(owner.scratchBoard, owner.boardState);
		owner.searchThread = new SearchThread(owner, true);
		owner.searchThread.setPriority(Thread.NORM_PRIORITY);
		owner.searchThread.setKingMoved(owner.kingMoved);
		owner.searchThread.setDepth(0);
		owner.searchThread.start();
	    }
	    
	    if (!preview)
	    {
		owner.myTurn = true;
	    }
	}
	else
	{
	    owner.scratchBoard = new byte[8][8];
	    BoardState.copy(owner.scratchBoard, owner.boardState);
	    // The copy keeps the move, while boardState goes back to the newest recorded position.
	    owner.rules.release(owner.boardState);
	    owner.searchThread = new SearchThread(owner, preview);
	    owner.searchThread.setPriority(Thread.NORM_PRIORITY);
	    owner.searchThread.setKingMoved(owner.kingMoved);
	    owner.searchThread.setDepth(1);
	    owner.searchThread.start();
	    if (!preview)
	    {
		owner.myTurn = false;
	    }
	}
	
	if (!preview)
	{
	    for (int x = 0; x < 8; x++)
	    {
		for (int y = 0; y < 8; y++)
		{
		    // Only a change between two values of at least 10 shows the last turn.
		    if (owner.scratchBoard[x][y] != owner.previousBoard[x][y] &&
			owner.scratchBoard[x][y]/10 > 0 &&
			owner.previousBoard[x][y]/10 > 0)
			{
			    owner.showLastTurn = true;
			    owner.frame = 0;
			}
		}
	    }
	}
    }
}
