final class BoardWorker
    extends Thread
{
    ChessCanvas owner;
    int depth, offset;
    boolean preview;

    BoardWorker(ChessCanvas owner, boolean preview)
    {
	this.owner   = owner;
	this.offset  = 0;
	this.preview = preview;
    }
    
    public final void setDepth (int depth)
    {
	this.depth = depth;
    }
    
    public final void setOffset (int offset)
    {
	this.offset = offset;
    }

    public final void run()
    {
	// Gives up the processor once before the start time is taken.
	yield();
	
	// lastTick holds the start time here and the elapsed milliseconds after the search.
	owner.lastTick = System.currentTimeMillis();
	
	if (owner.linked && !preview)
	{
	    boolean waiting = true;

	    // Wait for the session to deliver a board update
	    while (waiting)
	    {
		if (!Busy.running) return;
		if (!Busy.busy)
		{
		    owner.session.refresh();
		    if (!Busy.running) return;
		    // A first byte of -1 means no update yet, so polling continues every 7 ms.
		    waiting = (owner.session.buffer[0] == -1);
		    
		    if (waiting)
		    {
			try { Thread.sleep(7); } catch (Exception e) {}
		    }
		    else
		    {
			// Claims Busy.busy before reading the buffer; it is released only after setBoard.
			Busy.busy = true;
		    }
		}
		else
		{
		    try { Thread.sleep(7); } catch (Exception e) {}
		}
	    }
	    
	    // Buffer holds triples of (column + 1, row, piece)
	    for (int n = 0; n < owner.session.buffer.length; n += 3)
	    {
		// A zero column entry marks an unused triple; a triple (3, 5, pc) writes
		// scratchBoard[5][2].
		if (owner.session.buffer[n] != 0)
		{
		    int x = owner.session.buffer[n] - 1;
		    byte y = owner.session.buffer[n + 1];
		    byte pc = owner.session.buffer[n + 2];
		
		    owner.scratchBoard[y][x] = pc;
		}
	    }
	    
	    owner.engine.setBoard(owner.scratchBoard);
	    
	    Busy.busy = false;
	}
	else
	{
	    owner.engine.search(owner.scratchBoard, offset, depth, preview);
	}
	owner.lastTick = System.currentTimeMillis() - owner.lastTick;
	
	// When no cell reaches 26 after a depth-0 search, the move ends here and scratchBoard is never
	// adopted.
	if (depth == 1 && !preview)
	{
	    boolean valid = true;
	    byte[][] test = new byte[8][8];
	    
	    BoardUtils.copy(test, owner.scratchBoard);

	    owner.engine.search(test, offset, 0, true);

	    for (int x = 0; x < 8; x++)
	    {
		for (int y = 0; y < 8; y++)
		{
		    if (test[x][y] == 26) valid = false;
		}
	    }
	    owner.engine.release(test);
	    if (valid)
	    {
	        owner.frame = 0;
	    	owner.message = owner.getString(9);
	    	return;
	    }
	    BoardUtils.copy(test, owner.board);
	    owner.engine.search(test, offset, 1, true);
	    owner.engine.search(test, offset, 0, true);
	    valid = true;
	    for (int x = 0; x < 8; x++)
	    {
		for (int y = 0; y < 8; y++)
		{
		    if (test[x][y] == 26) valid = false;
		}
	    }
	    owner.engine.release(test);
	    owner.engine.release(test);
	    if (valid)
	    {
	        owner.frame = 0;
	    	owner.message = owner.getString(10);
	    	return;
	    }
	}

	// board and scratchBoard now share one array until scratchBoard is replaced below.
	owner.board = owner.scratchBoard;

	if (depth == 1)
	{
	    if (preview)
	    {
		boolean valid = true;
		for (int x = 0; x < 8; x++)
		{
		    for (int y = 0; y < 8; y++)
		    {
			if (owner.board[x][y] == 16) valid = false;
		    }
		}
		
		owner.engine.release(owner.board);
		
		if (valid)
		{
		    owner.engine.search(owner.scratchBoard, owner.moverSide, 1, true);
		    boolean semiValid = false;
		    
		    for (int x = 0; x < 8; x++)
		    {
			for (int y = 0; y < 8; y++)
			{
			    if (owner.board[x][y] == 16) semiValid = true;
		        }
		    }
		    owner.engine.release(owner.scratchBoard);
		    owner.frame = 0;
		    owner.message = semiValid?owner.getString(10):owner.getString(8);
		}
		
		if (owner.linked && valid)
		{
		    for (int x = 0; x < 8; x++)
		    {
			for (int y = 0; y < 8; y++)
			{
			    if (owner.board[x][y] == 16)
			    {
				// Waits for the shared flag unless the session stops, then holds it for one send.
				while (Busy.busy && Busy.running) try { Thread.sleep(7); } catch (Exception e) {}
				Busy.busy = true;
				// The command sends the second board index first.
				owner.session.command[0] = (byte) y;
				owner.session.command[1] = (byte) x;
				owner.session.command[2] = 0;
			    
				owner.session.send(false);
				Busy.busy = false;
		    	    }
			}
		    }
		}
	    }
	    else
	    {
		// A depth-1 worker that is not a preview chains a depth-0 preview worker.
		owner.scratchBoard = new byte[8][8];
		BoardUtils.copy(owner.scratchBoard, owner.board);
		owner.aiThread = new BoardWorker(owner, true);
		owner.aiThread.setPriority(Thread.NORM_PRIORITY);
		owner.aiThread.setOffset(owner.moverSide);
		owner.aiThread.setDepth(0);
		owner.aiThread.start();
	    }
	    
	    if (!preview)
	    {
		owner.humanTurn = true;
	    }
	}
	else
	{
	    owner.scratchBoard = new byte[8][8];
	    BoardUtils.copy(owner.scratchBoard, owner.board);
	    owner.engine.release(owner.board);
	    // Any other depth chains a depth-1 worker with the same preview flag.
	    owner.aiThread = new BoardWorker(owner, preview);
	    owner.aiThread.setPriority(Thread.NORM_PRIORITY);
	    owner.aiThread.setOffset(owner.moverSide);
	    owner.aiThread.setDepth(1);
	    owner.aiThread.start();
	    if (!preview)
	    {
		owner.humanTurn = false;
	    }
	}
	
	if (!preview)
	{
	    for (int x = 0; x < 8; x++)
	    {
		for (int y = 0; y < 8; y++)
		{
		    // Only a change between two values of at least 10 shows the previous board.
		    if (owner.scratchBoard[x][y] != owner.previousBoard[x][y] &&
			owner.scratchBoard[x][y]/10 > 0 &&
			owner.previousBoard[x][y]/10 > 0)
			{
			    owner.showPrevious = true;
			    owner.frame = 0;
			}
		}
	    }
	}
    }
}
