/**
 * A Rect that also carries an origin point (originX, originY), passed with it to
 * Painter.drawFrameAt; it can be built zeroed, from six values, or copied field by field from
 * another region.
 */
class SpriteRegion extends Rect
{
	public volatile int originX;
	public volatile int originY;

	public SpriteRegion()
	{
		this.height = this.originX = this.originY 
		    = this.width = this.x =this.y = 0;
	}

	public SpriteRegion( int x, int y, int width, int height, int ox, int oy )
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.originX = ox;
		this.originY = oy;
	}

	public SpriteRegion( SpriteRegion s )
	{
		this.x = s.x;
		this.y = s.y;
		this.width = s.width;
		this.height = s.height;
		this.originX = s.originX;
		this.originY = s.originY;
	}
}
