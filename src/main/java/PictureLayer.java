/**
 * A Sprite that draws a rectangle of a texture. name identifies the texture, arg holds the source
 * corner, size and pivot, and surface is the ImageHolder from TextureManager. update draws at the
 * sprite's position, and an attached action takes over the drawing when present. writeExtra and
 * readExtra save and restore the name and the six region values in the same order, and readExtra
 * reloads the texture; release hands the surface back to TextureManager.
 */
public class PictureLayer extends Sprite
{
	public static boolean hitFlag;

	// Attribute
	private byte[] name;
	private SpriteRegion arg;
	private ImageHolder surface;

	// Access
	public ImageHolder getSurface()
	{
		return surface;
	}

	public SpriteRegion getInfo()
	{
		return arg;
	}
	
	// Constructor
	public PictureLayer()
	{
		name=null;
		arg=new SpriteRegion();
		surface=null;
	}

	public PictureLayer(PictureLayer src)
	{
		init(PICTURE, src.posX, src.posY, src.depth, true);
		name=CStrings.cstrDuplicate(src.name);
		arg=new SpriteRegion(src.arg);
		surface=TextureManager.loadTexture(name);
	}

	/**
	 * This constructor calls neither init nor texture loading, so surface is left null and every
	 * draw call returns early.
	 */
	public PictureLayer(byte[] textureName, SpriteRegion textureRegion)
	{
		type=0;
		name=CStrings.cstrDuplicate(textureName);
		arg=new SpriteRegion(textureRegion);
	}
	
	public PictureLayer(int width, int height, boolean load)
	{
		type=0;
		arg=new SpriteRegion(0, 0, width, height, 0, 0);
		if (load) surface=TextureManager.createTexture(width, height); 
		else surface=null;
	}
	
	public PictureLayer(int left, int top, int back, byte[] resName, SpriteRegion rect)
	{
		init(PICTURE, left, top, back, true);
		name=CStrings.cstrDuplicate(resName);
		arg=new SpriteRegion(rect);
		surface=TextureManager.loadTexture(name);
	}

	// Operations
	public void release()
	{
		clearAction();
		if (surface==null) return;

		TextureManager.release(surface);
		surface=null;
	}

	public Rect getFrame()
	{
		// The frame's corner is the position minus the pivot: position (100, 50), pivot (8, 4) and
		// size 16x16 give (92, 46, 16, 16).
		return new Rect(posX-arg.originX, posY-arg.originY, arg.width, arg.height);
	}

	public void update()
	{
		drawAt(posX, posY);
	}
	
	public void drawAt(int x, int y)
	{
		if (action!=null) action.applyTo(this, x, y);
		else {
			if (surface==null) return;
			// Each direct draw rewrites hitFlag, and draws at y 167 or at (0, 159) are skipped.
			if (y==53 || y==80 || y==107 || y==134) hitFlag=true;
			else hitFlag=false;
			if (y!=167 && (x!=0 || y!=159))
				Painter.drawFrameAt(surface.getImage(), x, y, arg);
		}
	}
	
	public void setFrame(int frame, int effect)
	{
		if (surface==null) return;
		Painter.drawFrameAt(surface.getImage(), frame, effect, arg);
	}
	
	/**
	 * clip is relative to the position, as for the other sprites; the pivot and the region's
	 * corner turn it into image coordinates.
	 */
	public void setFrameWith(int frame, int effect, Rect clip)
	{
		if (surface==null) return;
		// With region corner (32, 0) and pivot (8, 4), the clip (-8, -4, 16, 16) from frameOf maps
		// to the image rectangle (32, 0, 16, 16).
		Painter.drawImageAt(surface.getImage(), frame, effect, new Rect(clip.x+arg.x+arg.originX, clip.y+arg.y+arg.originY, clip.width, clip.height));
	}

	// Overrides
	protected void writeExtra(BinaryBuffer writer)
	{
		// This field order must match readExtra.
		writer.writeString(name);
		writer.writeInt(arg.x);
		writer.writeInt(arg.y);
		writer.writeInt(arg.width);
		writer.writeInt(arg.height);
		writer.writeInt(arg.originX);
		writer.writeInt(arg.originY);
	}

	protected void readExtra(BinaryBuffer reader)
	{
		name=reader.readString();
		arg.x=reader.readInt();
		arg.y=reader.readInt();
		arg.width=reader.readInt();
		arg.height=reader.readInt();
		arg.originX=reader.readInt();
		arg.originY=reader.readInt();
		surface=TextureManager.loadTexture(name);
	}
}
