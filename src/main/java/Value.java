/**
 * Holds either an int or a byte string stored through cstrDuplicate, and getType decides which
 * from whether bytesValue is null. A byte value refuses setInt, and a value without bytes refuses
 * setBytes; each logs and returns false. clear turns any value back into an int 0.
 */
class Value {

	public static final int TYPE_INT = 0;
	
	public static final int TYPE_BYTES = 1;
	
	/** 数値用の値 */
	private volatile int intValue;
	
	/** 文字用の値 */
	private volatile byte[] bytesValue;

	public Value(){
		intValue = 0;
		bytesValue = null;
	}

	public Value(int v) {
		intValue = v;
	}

	public Value(byte[] v) {
		bytesValue = CStrings.cstrDuplicate(v);
	}

	public void clear() {
		intValue = 0;
		bytesValue = null;	
	}

	public boolean setInt( int v ) {
		if ( null != bytesValue ){
			Log.logInfo( "CValue 文字で作成されています。" );
			return false;
		}
		intValue = v;
		return true;
	}

	public boolean setBytes( byte[] v ) {
		if ( null == bytesValue ){
			Log.logInfo( "CValue 数値で作成されています。" );
			return false;
		}
		bytesValue = CStrings.cstrDuplicate(v);
		return true;
	}


	public int getInt() {
		return intValue;
	}
	
	public byte[] getBytes() {
		return bytesValue;
	}

	public int getType() {
		if ( null == bytesValue ) {
			return TYPE_INT;
		}
		return TYPE_BYTES;
	}
}
