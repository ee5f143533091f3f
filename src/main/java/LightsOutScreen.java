/**
 * Lights-out mini game on a gridSize by gridSize board, with cells holding 1 for lit and 0 for
 * unlit. screenState holds the STATE_ value and itemCount the difficulty. Board state is static,
 * so every instance shares one board.
 */
class LightsOutScreen extends TimedUiScreen
{
	// 状態列挙
	public final static int		STATE_IDLE			= 0;
	/**
	 * Screens run in this order: WAIT_START, WAIT_MID, SHUFFLE, WAIT_PLAY, PLAY, WIN, END.
	 * STATE_IDLE neither updates nor draws anything.
	 */
	public final static int		STATE_WAIT_START	= 1;
	public final static int		STATE_WAIT_MID		= 2;
	public final static int		STATE_SHUFFLE		= 3;
	public final static int		STATE_WAIT_PLAY		= 4;
	public final static int		STATE_PLAY			= 5;
	public final static int		STATE_WIN			= 6;
	public final static int		STATE_END			= 7;

	// 難易度列挙
	public final static int		DIFFICULTY_EASY			= 0;
	/**
	 * itemCount holds one of these values. shuffleBoard and getLabel treat any value other than
	 * EASY and NORMAL as HARD.
	 */
	public final static int		DIFFICULTY_NORMAL		= 1;
	public final static int		DIFFICULTY_HARD			= 2;

	// 盤情報
	private static int			cellStepX;
	private static int			cellStepY;
	/**
	 * Row-major board where cell index = row * gridSize + column. toggleCell, the board drawing
	 * loops and the cursor math all rely on this layout.
	 */
	private static int[]		cells;
	private static int			gridSize;

	// 盤画像
	private static ImageHolder	imgOn;
	private static ImageHolder	imgOff;
	private static ImageHolder	imgFont;

	//カーソル
	private static int			pressedCell;
	/**
	 * Index into cells of the highlighted cell. handleInput's edge checks keep it inside the
	 * board.
	 */
	private static int			cursor;

	//待機
	protected static int		stateTime;
	/**
	 * stateTime grows by GameScreen.getFrameDelay() on each update and is compared with
	 * stateDuration. Each state change resets stateTime to 0 and picks the next duration.
	 */
	protected static int		stateDuration;

	//点滅
	protected static int		pulseAlpha;
	/**
	 * Either +1 or -1; it sets whether pulseAlpha rises or falls by 16 on each drawCursor call.
	 */
	protected static int		pulseStep;

	//ゲーム
	private static boolean		solved;

	/**
	 * Source region shared by the lit and unlit images. Cells are 36 wide on a 38 step, which
	 * leaves a 2-pixel gap between them.
	 */
	public static Rect 			cellRect = new Rect( 0, 0, 36, 36 );
	

	public int process( int ticks )
	{
		this.onTick();

		return 0;
	}

	public void scheduleRefresh()
	{
		if( !this.running ){ return; }

		// Does nothing once running is false, so no refresh is queued after onEnter has stopped
		// the screen.
		EventLoop.schedule( this, 0, 10000 );
	}

	public void layout( int itemCount, int part, int area )
	{
		// Must run before isFinished and onTick. It sets the first wait of 1000, allocates cells
		// and loads the three images that the draw methods use.
		stateTime = 0;
		stateDuration = 1000;
		this.screenState = STATE_WAIT_START;
		this.itemCount = itemCount;

		running = true;

		imgOn = TextureManager.loadTexture( ResourceLoader.normalizeImage( CStrings.toCString( "UI_ON" ) ) );
		imgOff = TextureManager.loadTexture( ResourceLoader.normalizeImage( CStrings.toCString( "UI_OFF" ) ) );
		imgFont = TextureManager.loadTexture( ResourceLoader.normalizeImage( CStrings.toCString( "UI_FONT2" ) ) );

		gridSize = 3;
		cellStepX = 38;
		cellStepY = 38;
		cells = new int[ gridSize * gridSize ];
		// Starts on the centre cell: with gridSize 3, 9 / 2 = 4, which is row 1, column 1.
		cursor = gridSize * gridSize / 2;

		//点滅
		pulseAlpha = 0;
		pulseStep = 1;

		//フラグ
		solved = false;

		this.start( part );
	}

	public void onEnter()
	{
		// Releases the three images loaded by layout.
		TextureManager.release( imgOn );
		TextureManager.release( imgOff );
		TextureManager.release( imgFont );

		this.running = false;
		this.stop();
	}

	public int isAllLit()
	{
		// Returns 0 at the first unlit cell, and 1 only when every cell is 1.
		final int len = gridSize * gridSize;
		
		for( int i = 0; i < len; ++i )
		{
			if( 0 == LightsOutScreen.cells[ i ] )
			{
				return 0;
			}
		}

		return 1;
	}

	public void toggleCell( int i )
	{
		// Left and right neighbours are tested by column (i % gridSize), so an edge cell never
		// wraps to the next row; up and down neighbours are tested by index range. For gridSize 3
		// and i = 4, cells 4, 3, 5, 1 and 7 flip; for i = 0, only 0, 1 and 3 flip.
		final int x = i % LightsOutScreen.gridSize - 1;
		final int x2 = i % LightsOutScreen.gridSize + 1;
		final int y = i - LightsOutScreen.gridSize;
		final int y2 = i + LightsOutScreen.gridSize;
		final int len = LightsOutScreen.gridSize * LightsOutScreen.gridSize;

		// XOR with 1 swaps 1 and 0, so toggling the same cell twice restores the board.
		LightsOutScreen.cells[ i ] ^= 1;

		if( 0 <= x )
		{
			LightsOutScreen.cells[ i - 1 ] ^= 1;
		}

		if( LightsOutScreen.gridSize > x2 )
		{
			LightsOutScreen.cells[ i + 1 ] ^= 1;
		}

		if( 0 <= y )
		{
			LightsOutScreen.cells[ y ] ^= 1;
		}

		if( len > y2 )
		{
			LightsOutScreen.cells[ i + LightsOutScreen.gridSize ] ^= 1;
		}
	}


	public boolean isFinished()
	{
		// Runs one update step for the current state. True comes only from winAnimation when it
		// moves to STATE_END and from finishGame once its wait ends.
		boolean result = false;

		switch( this.screenState )
		{
		case STATE_IDLE:
			break;

		case STATE_WAIT_START:
			result = this.waitStart();
			break;

		case STATE_WAIT_MID:
			result = this.waitMid();
			break;

		case STATE_SHUFFLE:
			result = this.shuffleBoard();
			break;

		case STATE_WAIT_PLAY:
			this.waitAfterShuffle();
			break;

		case STATE_PLAY:
			result = this.handleInput();
			break;

		case STATE_WIN:
			result = this.winAnimation();
			break;

		case STATE_END:
			result = this.finishGame();
			break;
		}

		return result;
	}


	public boolean waitStart()
	{
		stateTime += GameScreen.getFrameDelay();
		if( stateTime >= stateDuration )
		{
			stateTime = 0;

			stateDuration = 3500;
			this.screenState = STATE_WAIT_MID;
		}

		return false;
	}

	public boolean waitMid()
	{
		stateTime += GameScreen.getFrameDelay();
		if( stateTime >= stateDuration )
		{
			stateTime = 0;

			stateDuration = 500;
			this.screenState = STATE_SHUFFLE;
		}

		return false;
	}


	public boolean shuffleBoard()
	{
		//難易度設定
		int mix = 0;
		// EASY gives 3 random presses, NORMAL gives 4 and any other value gives 5.
		switch( this.itemCount )
		{
		case DIFFICULTY_EASY: mix = 3; break;
		case DIFFICULTY_NORMAL: mix = 4; break;
		default: mix = 5; break;
		}
		
		final int len = gridSize * gridSize;
		int last_r = -1;

		// Restarts from a fully lit board until the scramble leaves at least one cell unlit.
		// Presses that are not adjacent can still cancel out: for example, presses 2, 5, 2, 5
		// restore every cell.
		do
		{
			//全点灯
			for( int i = 0; i < len; i++ )
			{
				cells[ i ] = 1;
			}

			//消灯
			last_r = -1;

			// Counts only presses that differ from the previous one, because two equal presses in
			// a row cancel each other out.
			for( int i = 0; i < mix; )
			{
				int r = RandomGenerator.nextInt();
				// Maps the random value to a cell index from 0 to len - 1.
				r = ( RandomGenerator.absoluteValue( r ) ) % len;

				if( r != last_r )
				{
					this.toggleCell( r );
					last_r = r;
					++i;
				}
			}
		}
		while( 0 != this.isAllLit() );

		// Shuffling finishes within a single update. The 500 wait then runs in STATE_WAIT_PLAY.
		stateTime = 0;
		stateDuration = 500;
		this.screenState = STATE_WAIT_PLAY;

		return false;
	}


	public boolean waitAfterShuffle()
	{
		stateTime += GameScreen.getFrameDelay();
		if( stateTime >= stateDuration )
		{
			stateTime = 0;

			stateDuration = 500;
			this.screenState = STATE_PLAY;
		}

		return false;
	}


	public boolean handleInput()
	{
		final boolean isTimeout = this.advanceTimer();
		final int inputs = InputState.getPressedState();

		//カーソル移動
		if( 0 != ( inputs & InputState.BUTTON_LEFT ) )
		{
			// Left and right exclude each other, as do up and down, but one of each may apply in
			// the same update. A move is skipped at the board edge: with gridSize 3, cursor 3 is
			// in column 0, so left does nothing.
			if( 0 != cursor % gridSize )
			{
				cursor--;
			}
		}
		else if( 0 != ( inputs & InputState.BUTTON_RIGHT ) )
		{
			if( gridSize - 1 != cursor % gridSize )
			{
				cursor++;
			}
		}

		if( 0 != ( inputs & InputState.BUTTON_UP ) )
		{
			// cursor / gridSize is the row, so vertical moves stay within rows 0 to gridSize - 1.
			if( 0 != cursor / gridSize )
			{
				cursor -= gridSize;
			}
		}
		else if( 0 != ( inputs & InputState.BUTTON_DOWN ) )
		{
			if( gridSize - 1 != cursor / gridSize )
			{
				cursor += gridSize;
			}
		}

		//決定
		if( 0 != ( inputs & InputState.BUTTON_FIRE ) )
		{
			stateTime = 0;
			pressedCell = this.cursor;
			// A fire press flips the cursor cell and its neighbours, and then the board is checked
			// for a win.
			this.toggleCell( this.pressedCell );
			
			if( 0 != this.isAllLit() )
			{
				stateTime = 0;
				stateDuration = 5000;
				solved = true;
				this.screenState = STATE_WIN;
			}
		}

		//時間切れ
		if( isTimeout )
		{
			// This runs after the fire check, so a timeout on the same update as a solving press
			// keeps solved true but shortens the wait from 5000 to 3000.
			stateTime = 0;
			stateDuration = 3000;
			this.screenState = STATE_WIN;
		}

		return false;
	}


	public boolean winAnimation()
	{
		final int inputs = InputState.getPressedState();

		stateTime += GameScreen.getFrameDelay();
		if( stateTime >= stateDuration )
		{
			this.screenState = STATE_END;

			stateTime = 0;
			stateDuration = 1000;

			// Returns true on the update that enters STATE_END; finishGame returns true again when
			// its 1000 wait ends.
			return true;
		}

		//待機短縮
		if( 0 != ( inputs & InputState.BUTTON_FIRE ) )
		{
			// Fire skips the rest of the wait. stateTime now equals stateDuration, so the next
			// update adds its frame delay and moves to STATE_END.
			stateTime = stateDuration;
		}

		return false;
	}


	public boolean finishGame()
	{
		stateTime += GameScreen.getFrameDelay();
		if( stateTime >= stateDuration )
		{
			stateTime = 0;
			stateDuration = 0;

			return true;
		}

		//結果待機
		{
			return false;
		}
	}


	public void onTick()
	{
		// All drawing for the current state is clipped to the 240 by 240 area, and the clip is
		// reset afterwards.
		Painter.setClipRect( 0, 0, 240, 240 );

		switch( this.screenState )
		{
		case STATE_IDLE:
			break;

		case STATE_WAIT_START:
			this.drawStart();
			break;
		case STATE_WAIT_MID:
			this.drawCountdown();
			break;

		case STATE_WAIT_PLAY:
			this.drawPlay();
			break;
		case STATE_PLAY:
			this.drawBoard();
			break;
		case STATE_WIN:
			this.drawSolved();
			break;

		case STATE_END:
			this.drawFinish();
			break;
		}

		Painter.resetClip();
	}


	public void drawStart()
	{
		// Slides the screen in from the right: x falls from 240 to 0 over the 1000 wait, so
		// stateTime 500 gives x = 120.
		final int x = 240 - ( 240 * this.stateTime / this.stateDuration );

		this.drawTileGrid( x, 0 );

		this.drawTitleBar( this.getLabel( 0 ), 9 + x, 7 );
		this.drawTitleBar( this.getLabel( 1 ), 9 + x, 208 );
		this.drawFrame( x, 0 );
	}


	public void drawCountdown()
	{
		this.drawTileGrid( 0, 0 );

		this.drawTitleBar( this.getLabel( 0 ), 9, 7 );
		this.drawTitleBar( this.getLabel( 1 ), 9, 208 );

		// Within the 3500 wait, the progress bar fills over the first 3000. The first font sprite
		// slides from x 240 to 120 during 0 to 500, holds at 120 until 1500, then slides to 0 by
		// 2000; stateTime 250 gives x 180 and 1750 gives x 60. From 3000 on, the full bar and a
		// second sprite show.
		if( 3000 > this.stateTime )
		{
			this.drawProgressBar( 17, 183, this.getProgress() * this.stateTime / 3000 );

			//カウントダウン表記
			if( 500 > this.stateTime )
			{				
				final int x = 240 - ( 120 * this.stateTime / 500 );
				final SpriteRegion sr = new SpriteRegion( 0, 0, 94, 47, 47, 22 );
				Painter.drawFrameAt( this.imgFont.getImage(), x, 120, sr );
			}
			else if( 1500 > this.stateTime )
			{
				final SpriteRegion sr = new SpriteRegion( 0, 0, 94, 47, 47, 22 );
				Painter.drawFrameAt( this.imgFont.getImage(), 120, 120, sr );
			}
			else if( 2000 > this.stateTime )
			{				
				final int x = 120 - ( 120 * ( this.stateTime - 1500 ) / 500 );
				final SpriteRegion sr = new SpriteRegion( 0, 0, 94, 47, 47, 22 );
				Painter.drawFrameAt( this.imgFont.getImage(), x, 120, sr );
			}
		}
		else
		{
			this.drawProgressBar( 17, 183, this.getProgress() );
			final SpriteRegion sr = new SpriteRegion( 94, 0, 58, 39, 29, 19 );
			Painter.drawFrameAt( this.imgFont.getImage(), 120, 120, sr );
		}

		this.drawFrame( 0, 0 );
	}


	public void drawPlay()
	{
		this.drawTileGrid( 0, 0 );

		this.drawTitleBar( this.getLabel( 0 ), 9, 7 );
		this.drawTitleBar( this.getLabel( 1 ), 9, 208 );

		this.drawProgressBar( 17, 183, this.getProgress() );
		this.drawFrame( 0, 0 );	
	}


	public void drawBoard()
	{
		this.drawTileGrid( 0, 0 );
		
		this.drawTitleBar( this.getLabel( 0 ), 9, 7 );
		this.drawTitleBar( this.getLabel( 1 ), 9, 208 );
		
		int ri = 0;
		int y = 64;
		
		// Cells are drawn from (64, 64) in row-major order on a 38 step, so index ri matches the
		// layout that toggleCell uses.
		for( int r = 0; r < gridSize; ++r )
		{
			int x = 64;

			for( int c = 0; c < gridSize; ++c )
			{
				this.drawCell( cells[ ri++ ], x, y );
				x += cellStepX;
			}

			y += cellStepY;
		}

		this.drawCursor( 64, 64 );
		this.drawProgressBar( 17, 183, this.getProgress() );
		this.drawFrame( 0, 0 );
	}


	public String getLabel( int index )
	{
		if( 0 == index )
		{
			return UiTextConstants.UI_TEXT_LABELS[ 4 ];
		}
		else if( 1 == index )
		{
			switch( this.itemCount )
			{
			case DIFFICULTY_EASY:
				return UiTextConstants.UI_TEXT_LABELS[ 5 ];

			case DIFFICULTY_NORMAL:
				return UiTextConstants.UI_TEXT_LABELS[ 6 ];

			default: return UiTextConstants.UI_TEXT_LABELS[ 7 ];
			}
		}

		return " ";
	}


	public void drawCell( int i, int x, int y )
	{
		// Only a value of exactly 1 draws the lit image; any other value draws the unlit one.
		if( 1 == i )
		{
			Painter.drawImageAt( this.imgOn.getImage(), x, y, LightsOutScreen.cellRect );
		}
		else
		{
			Painter.drawImageAt( this.imgOff.getImage(), x, y, LightsOutScreen.cellRect );
		}
	}


	//カーソル
	public void drawCursor( int offx, int offy )
	{
		// pulseAlpha climbs 0, 16, ... 240, clamps to 255, then falls by 16 to 0 and turns back.
		// The blue component of the cursor colour therefore cycles over about 16 calls each way.
		pulseAlpha += pulseStep * 16;

		if( 255 <= pulseAlpha )
		{
			pulseAlpha = 255;
			pulseStep = -1;
		}

		if( 0 >= pulseAlpha )
		{
			pulseAlpha = 0;
			pulseStep = 1;
		}

		// The box starts 2 pixels above and to the left of the cell and is 40 wide, so it sits
		// just outside the 36-pixel cell. The second, inner rectangle makes the border two pixels
		// thick.
		final int x = offx + ( ( LightsOutScreen.cursor % LightsOutScreen.gridSize * LightsOutScreen.cellStepX ) - 2 );
		final int y = offy + ( ( LightsOutScreen.cursor / LightsOutScreen.gridSize * LightsOutScreen.cellStepY ) - 2 );

		//カーソルの点滅

		Painter.setColorRgb( 255, 255, pulseAlpha );
		Painter.drawRectSafe( x, y, 40, 40 );
		Painter.drawRectSafe( x + 1, y + 1, 38, 38 );
	}


	public void drawSolved()
	{
		new Rect( 0, 0, 14, 136 );
		this.drawTileGrid( 0, 0 );
		
		int ri = 0;
		int y = 64;
		
		for( int r = 0; r < gridSize; ++r )
		{
			int x = 64;

			for( int c = 0; c < gridSize; ++c )
			{
				this.drawCell( cells[ ri++ ], x, y );
				x += cellStepX;
			}

			y += cellStepY;
		}

		this.drawTitleBar( this.getLabel( 0 ), 9, 7 );
		this.drawTitleBar( this.getLabel( 1 ), 9, 208 );

		this.drawProgressBar( 17, 183, this.getProgress() );

		// The result sprite shows only while stateTime is between 1000 and 2500.
		if( 1000 < this.stateTime && 2500 > this.stateTime )
		{
			if( this.solved )
			{
				//正解

				final SpriteRegion sr2 = new SpriteRegion( 0, 47, 108, 47, 52, 21 );
				Painter.drawFrameAt( this.imgFont.getImage(), 120, 120, sr2 );
			}
			else
			{
				//不正解

				final SpriteRegion sr2 = new SpriteRegion( 0, 47, 108, 47, 52, 21 );
				Painter.drawFrameAt( this.imgFont.getImage(), 120, 120, sr2 );
			}
		}

		this.drawFrame( 0, 0 );
	}


	public int isCleared()
	{
		// Reports solved as 1 or 0. It stays 0 when play ended by timeout.
		if( this.solved ){ return 1; }
		
		return 0;
	}


	public void drawFinish()
	{
		// Slides everything out to the left: sx goes from 0 to -240 over the 1000 wait, so
		// stateTime 250 gives sx = -60.
		final int sx = -( 240 * this.stateTime / this.stateDuration );
		this.drawTileGrid( sx, 0 );

		this.drawProgressBar( 17 + sx, 183, this.getProgress() );

		int rx = 0;
		int y = 64;
		
		for( int r = 0; r < gridSize; ++r )
		{
			int x = 64 + sx;

			for( int c = 0; c < gridSize; ++c )
			{
				this.drawCell( this.cells[ rx++ ], x, y );
				x += this.cellStepX;
			}

			y += this.cellStepY;
		}

		this.drawTitleBar( this.getLabel( 0 ), 9 + sx, 7 );
		this.drawTitleBar( this.getLabel( 1 ), 9 + sx, 208 );
		this.drawFrame( sx, 0 );
	}
}
