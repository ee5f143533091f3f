/**
 * Shared constants for script commands: two mode values, four argument-size values (two of them
 * both 12), and a byte array argLengths.
 */
public interface CommandTable
{
	public int modeDefault=0;
	public int modeAlt=1;
	public byte sizeNone=0;
	public byte sizeWide=12;
	public byte sizeFull=12;
	public byte sizeShort=6;
	public byte[] argLengths={
		6,2,4,12,6,9,6,2,4,4,6,6,3,6,2,7,7,6,7,7,8,7,7,7,7,7,2,3,8,6,8,6,8,8,
		7,8,8,7,7,8,8,4,6,7,7,10,8,9,7,9,8,8,8,8,8,12,8,8,8,4,6,4,6,5,6,7,7,7,7,
		7,6,7,7,2,5,6,2,10,7,7,7,7,5,6,5,7,7,10,6,7,6
	};
}
