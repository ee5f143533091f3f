/**
 * Mutable rectangle with volatile position and size; the copy constructor takes all four values
 * from another Rect.
 */
class Rect
{
	public volatile int x,y;
	public volatile int width,height;

	public Rect()
		{ height=width=y=x=0; }

	public Rect( int X, int Y, int WIDTH, int HEIGHT)
		{ x=X; y=Y; width=WIDTH; height=HEIGHT; }

	public Rect( final Rect rect )
		{ x=rect.x; y=rect.y; width=rect.width; height=rect.height; }
}
