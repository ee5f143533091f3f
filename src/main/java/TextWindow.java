/**
 * Shows message text as a stack of Tile lines that appear one after another, with an optional ruby
 * tile, frame sprite and end icon. setText takes a NUL-terminated byte string, runs it through the
 * replacement table, cuts off a prefix before prefixMarker and a ruby part before rubyDelim,
 * splits the rest at "||" and wraps each piece into lines of at most lineGap bytes. Each line tile
 * carries an Effect, and drawAt moves currentLine forward when the current tile's action is done,
 * reaching MODE_FINISHED at the last line. reset should precede setText, since lines are appended
 * after any already held. writeState and readState must handle fields in the same order.
 */
public class TextWindow extends WindowBase {
	
	/**
	 * Values of state: MODE_NONE after reset, MODE_REVEAL while drawAt still advances lines,
	 * MODE_FINISHED once all lines show.
	 */
	public static final int MODE_NONE=0;
	public static final int MODE_REVEAL=1;
	public static final int MODE_FINISHED=2;
	public static final int ALIGN_LEFT=0;
	public static final int ALIGN_CENTER=1;
	public static final int ALIGN_RIGHT=2;
	
	/**
	 * Leaves replaceCapacity at 0, so addReplace rejects every pair and applyReplacements returns
	 * its input unchanged.
	 */
	TextWindow() {
		rubyEnabled = false;
		rubyStyle = new RenderState();
		rubyFormat = CStrings.toCString("%s");
		rubyDelim = CStrings.toCString("＠");
		hasPrefix = false;
		prefix = AudioScriptEngine.nulTerminator;
		prefixMarker = CStrings.toCString("＾");
	}
	
	TextWindow(int x, int y, int auxValueA, int auxValueB, int windowId) {
		RenderState style = new RenderState();
		init( TYPE_TEXT, x, y, windowId, true );
		this.auxValueA = auxValueA;
		this.auxValueB = auxValueB;
		// Number of CHAR_WIDTH characters fitting between x and auxValueA; setTextArea turns it
		// into a per-line byte limit of charCount * 32.
		int charCount = (this.auxValueA -x) / UiConstants.CHAR_WIDTH;
		int lineH = Painter.getLineHeight() + 4;
		style.flags = 8388613;
		style.color = 16777215;
		setTextArea( 0, 0, charCount, lineH, 0 );
		setTextStyle( style );
		rubyEnabled = false;
		rubyStyle = new RenderState( style );
		rubyFormat = CStrings.toCString("%s");
		rubyDelim = CStrings.toCString("＠");
		hasPrefix = false;
		prefix = CStrings.toCString(" ");
		prefixMarker = CStrings.toCString("＾");
		// At most 8 replacement pairs can be registered.
		replaceCapacity = 8;
		replaceFrom = new byte[replaceCapacity][];
		replaceTo = new byte[replaceCapacity][];
		replaceCount = 0;
		iconVisible = true;
		setRedrawPending(true);
	}
	
	@Override
	public void onRelease() {
		reset();
		if( null != iconSprite ){
			iconSprite.release();
		}
		if( null != frameSprite ){
			frameSprite.release();
		}
		if( null != rubySprite ){
			rubySprite.release();
		}
	}
	
	@Override
	public void onDraw() {
		drawAt( posX, posY );
	}

	@Override
	public void drawAt(int x, int y) {
		if( null != frameSprite ){
			int ix = x + frameSprite.getPosX();
			int iy = y + frameSprite.getPosY();
			frameSprite.drawAt( ix, iy );
		}
		for( int i=0; i<=currentLine; i++ ){
			if( null != lines[i] ){
				int ix = x + lines[i].getPosX();
				int iy = y + lines[i].getPosY();
				lines[i].drawAt( ix, iy );
			}
		}
		if( rubyEnabled && null != rubySprite ){
			int ix = x + rubySprite.getPosX();
			int iy = y + rubySprite.getPosY();
			rubySprite.drawAt( ix, iy );
		}
		// Advances only when the current line's action is done. After the last line the state
		// becomes MODE_FINISHED.
		if( MODE_REVEAL == state ){
			if( lines[currentLine].isActionDone() ){
				currentLine++;
				Log.logInfo("次の行へ : "+currentLine);
				if( currentLine >= lineCount ){
					currentLine = lineCount - 1;
					state = MODE_FINISHED;
					Log.logInfo("終了　"+currentLine+" "+lineCount);
				}
			}
		}
		if( null == iconSprite ){
			return;
		}
		if( !isFinished() ){
			return;
		}
		if( !iconVisible ){
			return;
		}
		// Style 1 puts the icon at its own stored position, style 2 at the end of the last line
		// through getEndX and getEndY.
		switch( iconStyle ){
			case 1 :
				{
					int ix = x + iconSprite.getPosX();
					int iy = y + iconSprite.getPosY();
					iconSprite.drawAt( ix, iy );
				}
				break;
			case 2 :
				{
					int ix = x + getEndX();
					int iy = y + getEndY();
					iconSprite.drawAt( ix, iy );
				}
				break;
		}
	}
	
	/**
	 * Optional parts are preceded by a presence flag. text is the raw string kept by setText,
	 * before replacements and prefix or ruby parsing, so readState rebuilds the lines by calling
	 * setText again.
	 */
	protected void writeState(BinaryBuffer buffer) {
		buffer.writeBoolean(iconVisible);
		buffer.writeInt(iconStyle);
		buffer.writeInt(iconX);
		buffer.writeInt(iconY);
		if (null != frameSprite) {
			buffer.writeBoolean(true);
			Log.logInfo(" Save m_pFrameSprite ");
			Sprite.writeSprite(buffer, frameSprite);
		} else {
			buffer.writeBoolean(false);
		}
		if (null != iconSprite) {
			buffer.writeBoolean(true);
			Sprite.writeSprite(buffer, iconSprite);
		} else {
			buffer.writeBoolean(false);
		}
		buffer.writeInt(lineSpacing);
		buffer.writeInt(state);
		buffer.writeInt(textX);
		buffer.writeInt(textY);
		buffer.writeInt(lineGap);
		buffer.writeInt(lineHeightPx);
		if (null != text) {
			buffer.writeBoolean(true);
			buffer.writeString(text);
		} else {
			buffer.writeBoolean(false);
		}
		buffer.writeInt(textStyle.flags);
		buffer.writeInt(textStyle.color);
		buffer.writeInt(textStyle.alpha);
		buffer.writeInt(textStyle.outlineColor);
		buffer.writeInt(textStyle.anchor);
		buffer.writeBoolean(rubyEnabled);
		buffer.writeInt(rubyX);
		buffer.writeInt(rubyY);
		buffer.writeString(rubyFormat);
		buffer.writeString(rubyDelim);
		buffer.writeInt(rubyStyle.flags);
		buffer.writeInt(rubyStyle.color);
		buffer.writeInt(rubyStyle.alpha);
		buffer.writeInt(rubyStyle.outlineColor);
		buffer.writeInt(rubyStyle.anchor);
		buffer.writeBoolean(hasPrefix);
		buffer.writeString(prefix);
		buffer.writeString(prefixMarker);
		buffer.writeInt(replaceCapacity);
		buffer.writeInt(replaceCount);
		for(int i = 0; i < replaceCount; i++) {
			if (null != replaceFrom[i]) {
				buffer.writeBoolean(true);
				buffer.writeString(replaceFrom[i]);
				buffer.writeString(replaceTo[i]);
			} else {
				buffer.writeBoolean(false);
			}
		}
		
	}
	
	/**
	 * Sprites are replaced only when their flag is true. rubyStyle is filled in place, so it must
	 * already exist, which both constructors ensure. rubyEnabled is static, so loading changes it
	 * for every window.
	 */
	protected void readState(BinaryBuffer buffer) {
		byte[] loaded = null;
		iconVisible = buffer.readBoolean();
		iconStyle = buffer.readInt();
		iconX = buffer.readInt();
		iconY = buffer.readInt();
		if (buffer.readBoolean()) {
			frameSprite = Sprite.readSprite(buffer);
		}
		if (buffer.readBoolean()) {
			iconSprite = Sprite.readSprite(buffer);
		}
		lineSpacing = buffer.readInt();
		state = buffer.readInt();
		textX = buffer.readInt();
		textY = buffer.readInt();
		lineGap = buffer.readInt();
		lineHeightPx = buffer.readInt();
		if (buffer.readBoolean()) {
			loaded = buffer.readString();
		}
		if (null == textStyle) {
			textStyle = new RenderState();
		}
		textStyle.flags=buffer.readInt();		
		textStyle.color=buffer.readInt();		
		textStyle.alpha=buffer.readInt();		
		textStyle.outlineColor=buffer.readInt();	
		textStyle.anchor=buffer.readInt();
		rubyEnabled = buffer.readBoolean();
		rubyX = buffer.readInt();
		rubyY = buffer.readInt();
		rubyFormat = buffer.readString();
		rubyDelim = buffer.readString();
		rubyStyle.flags=buffer.readInt();		
		rubyStyle.color=buffer.readInt();		
		rubyStyle.alpha=buffer.readInt();		
		rubyStyle.outlineColor=buffer.readInt();	
		rubyStyle.anchor=buffer.readInt();
		hasPrefix = buffer.readBoolean();
		prefix = buffer.readString();
		prefixMarker = buffer.readString();
		replaceCapacity = buffer.readInt();
		replaceCount = buffer.readInt();
		// The table is restored before setText so the rebuilt lines get the same substitutions.
		replaceFrom = new byte[replaceCapacity][];
		replaceTo = new byte[replaceCapacity][];
		for(int i = 0; i < replaceCount; i++) {
			if (buffer.readBoolean()) {
				replaceFrom[i] = buffer.readString();
				replaceTo[i] = buffer.readString();
			}
		}
		// redrawPending is off while setText rebuilds the lines, then restored. setText also sets
		// currentLine to 0 and state to MODE_REVEAL, replacing the state just read.
		boolean redraw = redrawPending;
		redrawPending = false;
		setText(loaded, 0);
		redrawPending = redraw;
	}
	
	public void setTextArea(int textX, int textY, int gap, int lineHeight, int spacing) {
		this.textX = textX;
		this.textY = textY;
		// The shift multiplies by 32: gap 10 allows 320 bytes per line.
		this.lineGap = gap << 5;
		this.lineHeightPx = lineHeight;
		this.lineSpacing = spacing;
	}
	
	public void setTextStyle(RenderState style) {
		textStyle = new RenderState(style);
	}
	
	/**
	 * A null sprite only logs an error and keeps the current icon. Otherwise the sprite is placed
	 * at x, y and the previous icon is released.
	 */
	public void setIcon(Sprite sprite, int style, int x, int y) {
		if( null == sprite ){
			Log.logError( "ERROR!! SetIconStyle Sprite Not Found" );
			return;
		}
		iconStyle = style;
		iconX = x;
		iconY = y;
		sprite.setPosition( iconX, iconY );
		if( null != iconSprite ){
			iconSprite.release();
		}
		iconSprite = sprite;
	}
	
	public void setFrameSprite(Sprite frameSprite) {
		if( null != this.frameSprite ){
			this.frameSprite.release();
		}
		this.frameSprite = frameSprite;
	}
	
	public void setRubyStyle( RenderState style ) {
		rubyStyle = new RenderState( style );
	}

	public void setRuby(int x, int y, byte[] format, byte[] delim) {
		rubyFormat = CStrings.cstrDuplicate( format );
		rubyDelim  = CStrings.cstrDuplicate( delim );
		rubyX = x;
		// The ruby tile sits 5 pixels above the given y. Setting the static flag turns ruby
		// parsing on for all windows.
		rubyY = y - 5;
		TextWindow.rubyEnabled = true;
	}
	
	public void setPrefixMarker( byte[] marker ) {
		this.hasPrefix = true;
		this.prefixMarker = CStrings.cstrDuplicate( marker );
	}
	
	/**
	 * Pairs are applied in the order added. Beyond replaceCapacity a pair is dropped with an error
	 * log.
	 */
	public void addReplace( byte[] from, byte[] to ) {
		if( replaceCapacity <= replaceCount ){
			Log.logError( "置換文字列の登録限界です。" );
			return;
		}
		replaceFrom[replaceCount] = CStrings.cstrDuplicate(from);
		replaceTo  [replaceCount] = CStrings.cstrDuplicate(to);
		replaceCount++;
		Log.logInfo( "元　　　"+CStrings.fromCString(from) );
		Log.logInfo( "変換後　"+CStrings.fromCString(to) );
	}

	/**
	 * With no pairs the same array is returned, so setText then writes into text itself. Otherwise
	 * a copy is worked on.
	 */
	private byte[] applyReplacements(byte[] src) {
		if( 0 >= replaceCount ){
			return src;
		}
		// Room for the text plus 128 bytes; a replacement that needs more grows the buffer.
		byte[] dst = new byte[ CStrings.cstrLength( src ) + 128 ];
		CStrings.strcpyTerminated(dst, src);
		for( int i=0; i< replaceCount; i++ ){
			int searchFrom = 0;
			final int fromLen = CStrings.cstrLength( replaceFrom[i] );
			final int toLen = CStrings.cstrLength( replaceTo[i] );
			while( true ){
				int found = CStrings.indexOfBytesFrom(dst, searchFrom, replaceFrom[i] );
				if( -1 == found ){
					break;
				}
				// src stays as it was given.
				dst = CStrings.replaceAt(dst, found, fromLen, replaceTo[i], toLen);
				// Searching resumes after the inserted text, so a replacement that contains its
				// own pattern, such as "a" to "aa", cannot loop. Later pairs also see the output
				// of earlier ones.
				searchFrom = found + toLen;
			}
		}
		Log.logInfo( CStrings.fromCString(dst) );
		return dst;
	}
	
	/**
	 * Copies the bytes before prefixMarker into prefix and returns the offset just past the
	 * marker. Example: "AB" followed by a 3-byte marker stores "AB" and returns 5. It returns 0
	 * and leaves prefix untouched when prefix is off or no marker is found.
	 */
	private int parsePrefix(byte[] text) {
		byte[] prefixBytes = null;
		if( !hasPrefix ){
			return 0;
		}
		int idx = CStrings.indexOfBytesFrom( text, 0, prefixMarker );
		if( idx == -1 ){
			return 0;
		}
		prefixBytes = new byte[ idx + 1];
		CStrings.strncpyOffset(prefixBytes, text, 0, idx);
		prefixBytes[idx] = 0;
		prefix = prefixBytes;
		return idx + CStrings.cstrLength( prefixMarker );
	}

	public void clearPrefix() {
		prefix = AudioScriptEngine.nulTerminator;
	}
	
	/**
	 * Text from start up to rubyDelim is formatted into its own Tile. Returns the offset past the
	 * delimiter, or start when none is found.
	 */
	private int parseRuby(byte[] src, int start) {
		byte[] rubyBase = null;
		if( !rubyEnabled ){
			return start;
		}
		// Any earlier ruby tile is dropped even when this text has no delimiter.
		clearRuby();
		int idx = CStrings.indexOfBytesFrom(src, start, rubyDelim);
		if( idx == -1 ){
			return start;
		}
		int len = idx - start;
		rubyBase = new byte[len+1];
		CStrings.strncpyOffset(rubyBase, src, start, len);
		rubyBase[len] = 0;
		// Sized for the base text plus the whole format string and a NUL, since the %s in the
		// format is replaced by the base.
		byte[] rubyText = new byte[ len+CStrings.cstrLength(rubyFormat) + 1];
		CStrings.format( rubyText, rubyFormat, new Object[]{rubyBase} );
		rubySprite = new Tile(rubyX, rubyY, windowId, rubyText, rubyStyle);
		if( redrawPending ){
		}
		return idx + CStrings.cstrLength( rubyDelim );
	}
	
	public void clearRuby() {
		if( null == rubySprite ){
			return;
		}
		rubySprite.release();
		rubySprite = null;
	}
	
	/**
	 * Null input or an empty string at offset leaves text null, adds no lines and keeps state.
	 */
	public void setText(byte[] src, int offset) {
		int lineStart;
		text = null;
		if( src == null ){
			return;
		}
		if( src[offset] == 0 ){
			return;
		}
		text = CStrings.cstrFrom(src, offset);
		byte[] work = applyReplacements(text);
		int pos = parsePrefix( work );
		pos = lineStart = parseRuby( work, pos );
		while( work[pos] != 0 ){
			if( CStrings.isMultiByteLead( work, pos ) ){
				// Skips a whole multi-byte character.
				pos += CStrings.charLength( work, pos );
			} else {
				// "||" is briefly overwritten with NULs so layoutLines sees the piece as a whole
				// string, then restored. Example: "AB||CD" lays out "AB", moves on to offset 4,
				// and "CD" is laid out after the loop.
				if( work[pos  ] == '|'
				 && work[pos+1] == '|' ){
					work[pos  ] = 0;
					work[pos+1] = 0;
					layoutLines( work, lineStart );
					work[pos  ] = '|';
					work[pos+1] = '|';
					lineStart = pos + 2;
					pos ++;
				}
				pos ++;
			}
		}
		layoutLines( work, lineStart );
		currentLine = 0;
		// Text that lays out no line has nothing to reveal.
		state = 0 < lineCount ? MODE_REVEAL : MODE_FINISHED;
	}
	
	/**
	 * prefix goes back to the empty string, currentLine to -1 so drawAt draws no lines.
	 */
	public void reset() {
		clearPrefix();
		clearRuby();
		for(int i = 0; i < lineCount; i++) {
			if( lines[i] != null ){
				lines[i].release();
			}
			lines[i] = null;
		}
		lineCount=0;
		currentLine = -1;
		state = MODE_NONE;
	}
	
	public boolean isFinished() {
		switch( state ){
			case MODE_FINISHED : return true;
			case MODE_REVEAL : return false;
			default        : return false;
		}
	}
	
	/**
	 * The buffer holds lineGap bytes plus room for a character running past the limit and its NUL.
	 * Pieces whose first byte is NUL add no line.
	 */
	private void layoutLines(byte[] src, int start) {
		byte[] line = new byte[ lineGap + 2 + 1 ];
		for( int pos = start; pos >= 0; ){
			pos = layoutLine( line, src, pos, lineGap );
			if( line[0] != 0 ){
				int length = src.length;
				String msg = "err";
				try {
					msg = new String(line, 0, length, "UTF-8");
				}catch(Throwable e){}
				addLine(line);
			}
		}
		line = null;
	}
	
	/**
	 * Returns -1 when the rest fits in maxLen, which ends the loop in layoutLines; otherwise
	 * returns the offset where the next line starts.
	 */
	private int layoutLine( byte[] line, byte[] src, int start, int maxLen ) {
		if( CStrings.cstrLengthFrom( src, start ) <= maxLen ){
			CStrings.strncpyOffset( line, src, start, 0 );
			return -1;
		}
		int pos, brk; 
		int end = start + maxLen - 1;
		// Whole characters are stepped over, so a cut never splits one. A character of three bytes
		// starting at end - 1 ends the line at maxLen + 1 bytes.
		for( pos = start; pos < end; ){
			if( CStrings.isMultiByteLead( src, pos ) ){
				pos += CStrings.charLength( src, pos );
			} else {
				pos ++;
			}
		}
		brk = pos;
		if( isBreakable( src, brk ) ){
			if( isBreakable( src, brk + 2 ) ){
				for( ; brk > 0 && isBreakable( src, brk ); brk -= 2 ){
				}
				if( brk == 0 ){
					brk = maxLen;
				}
			} else {
				brk += 2;
			}
		}
		CStrings.strncpyOffset(line, src, start, brk - start);
		line[brk - start] = 0;
		return brk;
	}
	
	private boolean isBreakable( byte[] src, int pos ) {
		return false;
	}
	
	/**
	 * Lines stack down by lineHeightPx, e.g. the third line (lineCount 2) at textY + 2 *
	 * lineHeightPx. Each tile's Effect gets 50 per byte of the line, so a 10-byte line gets 500.
	 */
	private void addLine(byte[] text) {
		// Lines past the last slot are not laid out.
		if( lineCount >= lines.length ){
			return;
		}
		int x = textX;
		int y = textY + lineHeightPx * lineCount;
		lines[lineCount] = new Tile(x, y, windowId, text, textStyle);
		int width = CStrings.cstrLength( text ) * 50;
		lines[lineCount].setAction( Effect.create(lineSpacing, true, width, null) );
		lineCount++;
		if( redrawPending ){
		}
	}
	
	/**
	 * Right edge of the last line's frame, or 0 without lines.
	 */
	public int getEndX() {
		if( 0 >= lineCount ){
			return 0;
		}
		if( null == lines[lineCount - 1] ){
			return 0;
		}
		Rect bounds = lines[lineCount - 1].getFrame();
		return bounds.x + bounds.width;
	}
	
	/**
	 * One below the top of the last line's frame, or 0 without lines.
	 */
	public int getEndY() {
		if( 0 >= lineCount ){
			return 0;
		}
		if( null == lines[lineCount - 1] ){
			return 0;
		}
		return lines[lineCount - 1].getFrame().y + 1;
	}
	
	/**
	 * Clears every line's action and jumps to the last line, so the next drawAt draws all lines
	 * and the icon. Nothing happens unless lines are still being revealed.
	 */
	public void finishAll() {
		if( MODE_REVEAL != state ){
			return;
		}
		for( int i = 0; i < lineCount; i++ ){
			if( null != lines[i] ){
				lines[i].clearAction();
			}
		}
		currentLine = lineCount - 1;
		state = MODE_FINISHED;
	}
	
	public void setIconVisible( boolean visible ) {
		this.iconVisible = visible;
	}
	
	/**
	 * With prefix parsing off the empty string is returned even if prefix holds text.
	 */
	public byte[] getPrefix() {
		if( !hasPrefix ){
			return AudioScriptEngine.nulTerminator;
		}
		return prefix;
	}
	
	public void startIconAnimation() {
		if( null == iconSprite ){
			return;
		}
		// Only animation sprites can be started; other icons are left as they are.
		if( !iconSprite.isType(Sprite.ANIMATION) ){
			return;
		}
		((FrameAnimation) iconSprite).setPlaying(true, 0);
	}
	
	private static byte[] kinsokuChars = "ー」』）、。！？…ぁぃぅぇぉゃゅょっァィゥェォャュョッ★☆\0".getBytes();
	
	/**
	 * Static, so one setRuby or readState affects every TextWindow.
	 */
	public static boolean rubyEnabled;
	private byte[] prefix,text,prefixMarker,rubyFormat,rubyDelim;
	/**
	 * currentLine is the last line drawn and the one whose action drawAt waits for.
	 */
	private int      textX,textY,state,currentLine,lineCount;
	private int      iconStyle,iconX,iconY,lineSpacing,lineGap,lineHeightPx,rubyX,rubyY;
	private byte[][] replaceFrom,replaceTo;
	private Sprite   frameSprite,iconSprite,rubySprite;
	/**
	 * Caps a text at 16 lines.
	 */
	private Tile[]    lines=new Tile[16];
	private RenderState textStyle;
	private RenderState rubyStyle;
	private int replaceCount,replaceCapacity;
	private boolean  iconVisible,hasPrefix;
	
}
