/**
 * The constructor stores none of its arguments. getValue returns 0 and getData returns null.
 */
public class Attribute {
	
	public static final int TYPE_A = 0;
	
	public static final int TYPE_B = 1;
	
	private int value = 0; 
	
	Attribute( byte name[], byte[] value, int flag ) {	
	}
	
	public void reset() {
		
	}	
	
	public int getValue() {
		return value;	
	}
	
	public byte[] getData() {
		return null;
	}
}
