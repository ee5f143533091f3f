/** 名前の配列とその件数 */
class CachedNames
{
	/**
	 * Volatile makes each write to names or count visible to other threads.
	 */
	public volatile byte names[][];
	public volatile int count;
}
