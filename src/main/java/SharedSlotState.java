/**
 * Each field is volatile on its own; multi-field updates are not atomic.
 */
class SharedSlotState {
    public volatile byte[] payload;
    public volatile int length;
    public volatile int flags;
    public volatile int index;
    public volatile int version;
    public volatile int offset;
    public volatile int count;
}
