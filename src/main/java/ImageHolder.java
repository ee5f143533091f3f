/*
 * Holds one MIDP Image together with its width and height. The image is either decoded from
 * encoded bytes or created blank at a given size. Both loaders replace the held image and report
 * failure by returning false instead of throwing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageHolder
{
	private volatile Image image;
	private volatile int width;
	private volatile int height;

	public ImageHolder()
	{
		image = null;
		width = 0;
		height = 0;
	}
	
	public ImageHolder(byte[] pData)
	{
		loadImage( pData );
	}

	public ImageHolder(int nWidth, int nHeight)
	{
		createImage( nWidth, nHeight );
	}

	public boolean loadImage(byte[] data)
	{
		// On failure the previous image, width and height are left unchanged, because the
		// assignment only happens after createImage succeeds.
		try
		{
			image = Image.createImage(data, 0, data.length);

			width = image.getWidth();
			height = image.getHeight();
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}


	public boolean createImage(int nWidth, int nHeight)
	{
		try
		{
			image = Image.createImage(nWidth, nHeight);
			width = image.getWidth();
			height = image.getHeight();
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	public void clear()
	{
		image = null;
		width = 0;
		height = 0;
	}

	public Image getImage()
	{
		return image;
	}


	/**
	 * Image.getGraphics only works on a mutable image, such as one made by createImage(int, int).
	 */
	public Graphics getGraphics()
	{
		return image.getGraphics();
	}
}
