class PacketBuffers
{
	/**
	 * Volatile makes each field visible across threads, but not a group of fields at once.
	 */
	public volatile ImageHolder info;
	public volatile byte[]      data, key, tail;

	public volatile int         length;
}
