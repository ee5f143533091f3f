/**
 * Keeps a scrolling log of text lines and draws the visible slice with Painter, with ▲ and ▼
 * markers when lines lie above or below. addLine appends to a fixed-size array, drops the oldest
 * line once it is full and scrolls so the newest line is shown last. handleInput moves the window
 * through the held up/down buttons and reschedules the panel on EventLoop, while paint, reached
 * through process, draws the background and the current slice. scrollOffset, lineCount and
 * visibleLines are shared by all three paths and decide which lines are drawn.
 */
public class LogPanel extends ScheduledItem {
	
	/**
	 * Defaults give 13 visible rows (30 / 2 - 2), a 50-line buffer, a 240 by 240 frame and a black
	 * background at alpha 128.
	 */
	LogPanel() {
		style.color       = 0xFFFFFF;
		style.outlineColor    = 0x808080;
		lines          = new String[maxLines];
		x              = 1;
		y              = 1;
		lineHeight      = 16;
		visibleLines = 30 / 2 - 2;
		color             = 0x70000000;
		lineCount         = 0;
		scrollOffset       = 0;
		bounds          = new Rect(0, 0, 240, 240);
		dirty              = true;
		backColor             = 0;
	}
	
	public int process(int nothing) {
		paint();
		return 0;
	}
	
	/**
	 * Allocates a new array, so every stored line is discarded.
	 */
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		lines = new String[this.maxLines];
		lineCount = 0;
	}
	
	/**
	 * Two of the rows are kept for markers: ▲ sits at y and the first line one lineHeight below,
	 * so rows = 15 shows 13 lines.
	 */
	public void setLayout( int x, int y, int color, int lineHeight, int rows ) {
		this.x = x;
		this.y = y;
		this.color = color;
		this.lineHeight = lineHeight;
		visibleLines = rows - 2;
	}
	
	public void setStyle(RenderState newStyle) {
		style = new RenderState(newStyle);
	}
	
	public void setFrame(boolean flag, int index, Rect newBounds) {
		bounds = new Rect(newBounds);
		dirty = true;
		backColor   = 0;
	}
	
	/**
	 * Fire ends input handling with false after clearing edge states. Up wins over down when both
	 * are held, and each call moves at most one line.
	 */
	public boolean handleInput() {
		int held = InputState.getHeldState();
		if (0 != (held & InputState.BUTTON_FIRE)) {
			InputState.clearEdgeStates();
			return false;
		}
		if (0 != (held & InputState.BUTTON_UP)) {
			scrollOffset--;
			if (0 > scrollOffset) {
				scrollOffset = 0;
			}
		} else if (0 != (held & InputState.BUTTON_DOWN)) {
			scrollOffset++;
			// Upper bound is lineCount - visibleLines, for example 20 - 13 = 7. With fewer lines
			// than rows the bound is negative and the next check pins it to 0.
			if (lineCount - visibleLines < scrollOffset) {
				scrollOffset = lineCount - visibleLines;
			}
			if (0 > scrollOffset) {
				scrollOffset = 0;
			}
		}
		EventLoop.schedule(this, 0, color);
		return true;
	}
	
	public void paint() {
		// backColor is split into its red, green and blue bytes and filled at alpha 128.
		if (dirty && 0 != Painter.getMode()) {
			Painter.setColorRgba(backColor >> 16 & 0xFF, backColor >> 8 & 0xFF, backColor & 0xFF, 128);
			Painter.fillRectGuarded(bounds.x, bounds.y, bounds.width, bounds.height);
		}
		if (lineCount <= 0) {
			return;
		}
		int x = this.x;
		int y = this.y;
		int scrollOffset = this.scrollOffset;
		int end = scrollOffset + visibleLines;
		if (end > lineCount) {
			end = lineCount;
		}
		if (this.scrollOffset != 0) {
			drawText("▲", x, y);
		}
		int lineY = y + lineHeight;
		for(int index = scrollOffset; index < end; index++) {
			drawText(lines[index], x, lineY);
			lineY += lineHeight;
		}
		if (end != lineCount) {
			drawText("▼", x, lineY);
		}
	}
	
	/**
	 * OUTLINE draws a copy in style.outlineColor at each one-pixel neighbour whose OUTLINE_ bit is
	 * set. The main text is drawn last so the copies stay underneath.
	 */
	public void drawText(String text, int x, int y) {
		if (0 != (style.flags & RenderState.OUTLINE)) {
			Painter.setColor(style.outlineColor);
			if (0 != (style.flags & RenderState.OUTLINE_LEFT)) Painter.drawTextAt(text, x - 1,  y,  style.anchor, style.outlineColor);
			if (0 != (style.flags & RenderState.OUTLINE_RIGHT)) Painter.drawTextAt(text, x + 1,  y,  style.anchor, style.outlineColor);
			if (0 != (style.flags & RenderState.OUTLINE_UP)) Painter.drawTextAt(text,  x,   y - 1, style.anchor, style.outlineColor);
			if (0 != (style.flags & RenderState.OUTLINE_DOWN)) Painter.drawTextAt(text,  x,   y + 1, style.anchor, style.outlineColor);
			if (0 != (style.flags & RenderState.OUTLINE_UP_LEFT)) Painter.drawTextAt(text,  x - 1, y - 1, style.anchor, style.outlineColor);
			if (0 != (style.flags & RenderState.OUTLINE_DOWN_LEFT)) Painter.drawTextAt(text,  x - 1, y + 1, style.anchor, style.outlineColor);
			if (0 != (style.flags & RenderState.OUTLINE_UP_RIGHT)) Painter.drawTextAt(text,  x + 1, y - 1, style.anchor, style.outlineColor);
			if (0 != (style.flags & RenderState.OUTLINE_DOWN_RIGHT)) Painter.drawTextAt(text,  x + 1, y + 1, style.anchor, style.outlineColor);
		}
		Painter.setColor(style.color);
		Painter.drawTextAt( text, x, y, style.anchor, style.color );
	}
	
	public void clear() {
		removeLines(lineCount);
	}
	
	/**
	 * Drops the oldest count lines and shifts the rest to the front. scrollOffset drops once per
	 * removed line so the lines in view stay the same. clear passes lineCount, so the first loop
	 * empties the log and the shift loop does nothing.
	 */
	public void removeLines(int count) {
		for(int index = 0; index < count && lineCount > 0; ++index) {
			lines[index] = null;
			lineCount--;
			if (scrollOffset > 0) {
				scrollOffset--;
			}
		}
		for(int index = 0; index < lineCount; index++) {
			lines[index] = lines[index + count];
		}
	}
	
	public void addLine(String text, boolean flag) {
		// A full buffer loses its oldest line, leaving slot lineCount free for the new one.
		if (lineCount >= maxLines) {
			removeLines(1);
		}
		if (flag) {
			// flag indents the line with a leading full-width space.
			lines[lineCount] = new StringBuffer().append("　").append(text).toString();
		} else {
			lines[lineCount] = text;
		}
		lineCount++;
		// Jumps to the newest line, e.g. 20 lines with 13 rows gives offset 7.
		scrollOffset = lineCount - visibleLines;
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
	}

	/**
	 * Entries 0 to lineCount - 1, oldest first.
	 */
	private volatile String[] lines;
	private volatile int maxLines = 50;
	private volatile int lineCount;
	private volatile int x;
	private volatile int y;
	private volatile int color;
	private volatile Rect bounds;
	private volatile int lineHeight;
	private volatile int visibleLines;
	/**
	 * Index of the first line drawn.
	 */
	private volatile int scrollOffset;
	private volatile RenderState style = new RenderState();
	private volatile boolean dirty;
	private volatile int backColor;
	
}
