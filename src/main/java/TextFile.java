/**
 * Loads a file as an array of byte-string pages split by CStrings.split, and keeps a copy of the
 * file name bytes in data. count is the number of live pages: removeAt shifts later pages down one
 * slot, and both remove methods set the freed slot to null. setPage stores a copy made by
 * CStrings.cstrDuplicate unless it is given the same array already stored, while appendToPage
 * replaces the page with a concatenation. A file that fails to load logs an error and leaves zero
 * pages. The static trim helpers strip space bytes into buf; trim runs trimRight and then trimLeft
 * on buf in place.
 */
public class TextFile
{
	private byte[][] pages;
	private int count;

	public int getCount()
	{
		return this.count;
	}

	public byte[] getPage( int index )
	{
		return pages[ index ];
	}

	private byte[] data;

	public byte[] getData()
	{
		return data;
	}

	public boolean removeAt( int index )
	{
		if( index >= this.count ){ return false; }

		for( int i=index+1; i<this.count; ++i )
		{
			pages[ i-1 ] = pages[ i ];
		}

		this.count--;

		pages[ this.count ] = null;

		return true;
	}

	public boolean removeLast()
	{
		if( this.count == 0 ) return false;
		
		this.count--;

		pages[ this.count ] = null;

		return true;
	}

	public void clear()
	{
		for( int i = 0; i < this.count; i++ )
		{
			pages[ i ] = null;
		}

		this.count = 0;
	}

	public byte[] setPage( int index, byte[] text )
	{
		if( this.pages[ index ] == text )
		{
			return this.pages[ index ];
		}

		this.pages[ index ] = CStrings.cstrDuplicate( text );

		return this.pages[ index ];
	}

	public byte[] appendToPage( int index, byte[] text )
	{
		this.pages[ index ] = CStrings.cstrConcat( this.pages[ index ], text );

		return this.pages[ index ];
	}

	public void load( byte[] filename )
	{
		final String path = CStrings.fromCString( filename );

		this.data = CStrings.cstrDuplicate( filename );

		final byte[] data = ResourceLoader.loadFile( path );

		if( data == null )
		{
			// エラー処理系

			Log.logError( "ファイル " + path + " が開けません" );
			// A file that cannot be opened gives no pages.
			pages = new byte[ 0 ][];
			count = 0;
			return;
		}

		pages = CStrings.split( data, CStrings.toCString( "\r\n\0" ) );
		count = pages.length;
	}

	public static byte[] trimLeft( byte[] buf, byte[] src )
	{
		int p = 0;

		while( src[p] != 0 && src[p] == ' ' ){ p++; }

		CStrings.copyTerminated( buf, src, p );

		return buf;
	}

	public static byte[] trimRight( byte[] buf, byte[] src )
	{
		int	p = CStrings.cstrLength( src ) - 1;

		while( p >= 0 && src[ p ] == ' ' ){ --p; }

		CStrings.strncpy( buf, src, p + 1 );

		buf[ p + 1 ] = 0;

		return buf;
	}

	public static byte[] trim( byte[] buf, byte[] src )
	{
		trimRight( buf, src );
		trimLeft( buf, buf );

		return buf;
	}
}
