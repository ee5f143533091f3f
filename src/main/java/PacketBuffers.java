/**
 * Holds an image, several byte buffers and a reference count, all volatile.
 */
class PacketBuffers
{
	public volatile ImageHolder image;
	public volatile byte[]      name, fileData, tail;

	public volatile int         refCount;
}
