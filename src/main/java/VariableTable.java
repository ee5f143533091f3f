/**
 * Variables keyed by name bytes, each a Value of type 0 (number) or 1 (string). Defining a name
 * that already exists is refused and logged.
 */
public class VariableTable extends SortedKeyList
{	
	public VariableTable( int capacity )
	{
		super( capacity, true );
	}
	
	public boolean defineVariable( byte[] key, int val )
	{
		if( -1 != indexOfKey( key ) )
		{
			Log.logInfo( "同名変数があります。フラグ名：" + CStrings.fromCString( key ) );
			return false;
		}

		insertSorted( new Value( val ), key );
		return true;
	}

	public boolean defineStringVariable( byte[] key, byte[] val )
	{
		if( -1 != indexOfKey( key ) )
		{
			Log.logInfo( "同名変数があります。フラグ名：" + CStrings.fromCString( key ) );
			return false;
		}

		insertSorted( new Value( val ), key );
		return true;
	}

	/**
	 * An unknown key is ignored; otherwise the Value is cleared before its entry is removed.
	 */
	public void removeVariable( byte[] key )
	{
		int p = indexOfKey( key );

		if( -1 == p )
		{
			return;
		}

		((Value)getObject( p ) ).clear();
		removeAt( p );
	}

	public void clearVariables()
	{
		for( int i =0, c = getCount(); i < c; i++ )
		{
			((Value)getObject( i ) ).clear();
		}

		clear();
	}

	public boolean setNumber( byte[] key, int val )
	{
		final int p = indexOfKey( key );

		if( -1 == p )
		{
			Log.logError( "該当変数はありません。フラグ名：" + CStrings.fromCString( key ) );
			return false;
		}

		Log.logInfo( "SetValue " + CStrings.fromCString( key ) + " , " + val );
		// Returns setInt's own result.
		return ((Value)getObject( p ) ).setInt( val );
	}

	public boolean setString( byte[] key, byte[] val )
	{
		final int p = indexOfKey( key );

		if( -1 == p )
		{
			Log.logError( "該当変数はありません。フラグ名：" + CStrings.fromCString( key ) );
			return false;
		}

		Log.logInfo( "SetValue " + CStrings.fromCString( key ) + " , " + CStrings.fromCString( val ) );
		return ((Value)getObject( p ) ).setBytes( val );
	}

	public Value getEntry( int index )
	{
		if( 0 > index )
		{
			Log.logError( "該当変数はありません。索引：" + index + "番" );
			return null;
		}

		final Value r = (Value)getObject( index );
		
		if( null == r )
		{
			Log.logError( "該当変数はありません。索引：" + index + "番" );
			return null;
		}

		return r;
	}

	public Value getEntryByName( byte[] key )
	{
		final int index = indexOfKey( key );

		if( -1 == index )
		{
			Log.logError( "該当変数はありません。フラグ名：" + CStrings.fromCString( key ) );
			return null;
		}

		return getEntry( index );
	}

	public int getNumber( int index )
	{
		final Value val;

		if( 0 > index )
		{
			Log.logError( "該当変数はありません。索引：" + index + "番" );
			return 0;
		}

		val = (Value)getObject( index );
		
		if( null == val ) {
			Log.logError( "該当変数はありません。索引：" + index + "番" );
			return 0;
		}

		// Reading a string variable as a number logs and gives 0; getString gives nulTerminator in
		// the opposite case.
		if( 0 != val.getType() ){
			Log.logError( "この変数は文字列です。数値は設定できません。索引：" + index + "番" );
			return 0;
		}

		return val.getInt();
	}

	public int getNumberByName( byte[] key )
	{
		final int index = indexOfKey( key );

		if( -1 == index )
		{
			Log.logError( "該当変数はありません。フラグ名：" + CStrings.fromCString( key ) );
			return 0;
		}

		return getNumber( index );
	}

	public byte[] getString( int index )
	{
		final Value val;

		if( 0 > index )
		{
			Log.logError( "該当変数はありません。索引：" + index + "番" );
			return AudioScriptEngine.nulTerminator;
		}

		val = (Value)getObject( index );

		if( null == val )
		{
			Log.logError( "該当変数はありません。索引：" + index + "番" );
			return AudioScriptEngine.nulTerminator;
		}

		if( 1 != val.getType() ){
			Log.logError( "この変数は数値です。文字列は設定できません。索引：" + index + "番" );
			return AudioScriptEngine.nulTerminator;
		}

		return val.getBytes();
	}

	public byte[] getStringByName( byte[] key )
	{
		// An unknown key gives index -1, which getString's negative check turns into
		// nulTerminator.
		return getString( indexOfKey( key ) );
	}

	public void save( BinaryBuffer out )
	{
		final int len = getCount();

		out.writeInt( len );

		for( int i=0; i<len; ++i )
		{
			final Value val;
			val = (Value)getObject( i );
			
			// Record layout: type int, then an int or string payload, then the key string. load
			// must read in this order.
			out.writeInt( val.getType() );
			
			if( 0 == val.getType() )
			{
				out.writeInt( val.getInt() );
			}
			else
			{
				out.writeString( val.getBytes() );
			}

			out.writeString( getKey( i ) );
		}
	}


	public void load( BinaryBuffer in )
	{
		// Existing entries are cleared first, so load replaces the table rather than merging into
		// it.
		clearVariables();
		System.gc();

		final int len = in.readInt();

		for( int i=0; i<len; ++i )
		{
			if( 0 == in.readInt() )//SCRIPT_TYPE_NUMBER
			{
				final int val;
				val = in.readInt();
				final byte[] k = in.readString();
				insertSorted( new Value( val ), k );
			}
			else
			{
				// The first string read is the value and the second is the key, matching save's
				// order; the local names k and val are the other way round.
				final byte[] k, val;
				k = in.readString();
				val = in.readString();
				insertSorted( new Value( k ), val );
			}
		}
	}
}
