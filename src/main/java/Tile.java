public class Tile extends Sprite
{
	private String			name;
	private byte[]			nameBytes;
	private RenderState		style;

	/**
	 * The copy gets its own name array from cstrDuplicate and a new RenderState built from
	 * src.style.
	 */
	Tile( Tile src )
	{
		this.init( TILE, src.posX, src.posY, src.depth, true );

		this.nameBytes = CStrings.cstrDuplicate( src.nameBytes );
		this.name = CStrings.fromCString( this.nameBytes );

		this.style = new RenderState( src.style );
	}
	Tile(){}
	
	/**
	 * This constructor skips init and leaves name unset; it sets only type TILE, the name bytes and
	 * the style.
	 */
	Tile( byte[] name, RenderState style )
	{
		this.type = TILE;
		this.nameBytes = CStrings.cstrDuplicate( name );

		this.style = new RenderState( style );
	}

	Tile( int x, int y, int depth, byte[] name, RenderState style )
	{
		this.init( TILE, x, y, depth, true );

		this.nameBytes = CStrings.cstrDuplicate( name );
		this.name = CStrings.fromCString( this.nameBytes );
		this.style = new RenderState( style );
	}

	public void release()
	{
		this.clearAction();
		
		// After clearAction, a repeated release returns here because nameBytes is already null.
		if( null == this.nameBytes ){ return; }
		
		this.nameBytes = null;
		this.name = null;
	}

	public Rect getFrame()
	{
		final Rect rc = Painter.getTextBounds( this.name, this.posX, this.posY, style.anchor );

		// Widens the text bounds by one pixel on every side to cover the one-pixel outline copies
		// drawn in setFrame, e.g. width 50 becomes 52.
		rc.x--;
		rc.y--;
		rc.width += 2;
		rc.height += 2;

		return rc;
	}

	public void update()
	{
		this.drawAt( posX, posY );
	}

	public void drawAt( int x, int y )
	{
		if( null != this.action )
		{
			this.action.applyTo( this, x, y );
		}
		else
		{
			this.setFrame( x, y );
		}
	}

	public void setFrame( int x, int y )
	{
		// OUTLINE turns on the outline pass. Each OUTLINE_ direction bit draws one copy offset by
		// one pixel that way in style.outlineColor. The main text in style.color is drawn last so
		// it sits on top.
		if( 0 != ( style.flags & RenderState.OUTLINE ) )
		{
			Painter.setColor( style.outlineColor );

			if( 0 != ( style.flags & RenderState.OUTLINE_LEFT ) )
			{
				Painter.drawTextAt( this.name, x - 1, y, style.anchor, style.outlineColor );
			}

			if( 0 != ( style.flags & RenderState.OUTLINE_RIGHT ) )
			{
				Painter.drawTextAt( this.name, x + 1, y, style.anchor, style.outlineColor );
			}

			if( 0 != ( style.flags & RenderState.OUTLINE_UP ) )
			{
				Painter.drawTextAt( this.name, x, y - 1, style.anchor, style.outlineColor );
			}

			if( 0 != ( style.flags & RenderState.OUTLINE_DOWN ) )
			{
				Painter.drawTextAt( this.name, x, y + 1, style.anchor, style.outlineColor );
			}

			if( 0 != ( style.flags & RenderState.OUTLINE_UP_LEFT ) )
			{
				Painter.drawTextAt( this.name, x - 1, y - 1, style.anchor, style.outlineColor );
			}

			if( 0 != ( style.flags & RenderState.OUTLINE_DOWN_LEFT ) )
			{
				Painter.drawTextAt( this.name, x - 1, y + 1, style.anchor, style.outlineColor );
			}

			if( 0 != ( style.flags & RenderState.OUTLINE_UP_RIGHT ) )
			{
				Painter.drawTextAt( this.name, x + 1, y - 1, style.anchor, style.outlineColor );
			}

			if( 0 != ( style.flags & RenderState.OUTLINE_DOWN_RIGHT ) )
			{
				Painter.drawTextAt( this.name, x + 1, y + 1, style.anchor, style.outlineColor );
			}
		}

		Painter.setColor( style.color );
		Painter.drawTextAt( this.name, x, y, style.anchor, style.color );
	}

	public void setFrameWith( int x, int y, Rect clip )
	{
		// Clips to clip's size at x,y and shifts the text by -clip.x,-clip.y, so only that part of
		// the text shows.
		Painter.setClipRect( x, y, clip.width, clip.height );
		this.setFrame( x - clip.x, y - clip.y );
		Painter.resetClip();
	}

	protected void writeExtra( BinaryBuffer out )
	{
		// The field order here must match readExtra exactly.
		out.writeString( this.nameBytes );
		out.writeInt( this.style.flags );
		out.writeInt( this.style.color );
		out.writeInt( this.style.alpha );
		out.writeInt( this.style.outlineColor );
		out.writeInt( this.style.anchor );
	}

	protected void readExtra( BinaryBuffer in )
	{
		// Replaces style with a new RenderState and rebuilds name from the bytes that were read.
		this.nameBytes = in.readString();
		this.name = CStrings.fromCString( this.nameBytes );
		this.style = new RenderState();
		this.style.flags = in.readInt();
		this.style.color = in.readInt();
		this.style.alpha = in.readInt();
		this.style.outlineColor = in.readInt();
		this.style.anchor = in.readInt();
	}
}
