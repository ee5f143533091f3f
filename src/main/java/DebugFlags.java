/*
 * Defines nineteen single-bit flag constants, from 0x1 up to 0x40000, so they can be combined with
 * OR and tested with AND. log has an empty body, so log calls here have no effect.
 */
import app.core.DeviceInfo;

public class DebugFlags extends DeviceInfo {
	public static final int FLAG_1 = 0x1;
	public static final int FLAG_2 = 0x2;
	public static final int FLAG_4 = 0x4;
	public static final int FLAG_8 = 0x8;
	public static final int FLAG_16 = 0x10;
	public static final int FLAG_32 = 0x20;
	public static final int FLAG_64 = 0x40;
	public static final int FLAG_128 = 0x80;
	public static final int FLAG_256 = 0x100;
	public static final int FLAG_512 = 0x200;
	public static final int FLAG_1024 = 0x400;
	public static final int FLAG_2048 = 0x800;
	public static final int FLAG_4096 = 0x1000;
	public static final int FLAG_8192 = 0x2000;
	public static final int FLAG_16384 = 0x4000;
	public static final int FLAG_32768 = 0x8000;
	public static final int FLAG_65536 = 0x10000;
	public static final int FLAG_131072 = 0x20000;
	public static final int FLAG_262144 = 0x40000;

	/** デバッグ用のログ出力（本番用に何もしない） */
	public static final void log(String str) {
	}

}
