/**
 * Volatile frame name, start/end times and start/end positions, visible across threads.
 */
class SharedSlotState {
    public volatile byte[] frameName;
    public volatile int startTime;
    public volatile int endTime;
    public volatile int startX;
    public volatile int startY;
    public volatile int endX;
    public volatile int endY;
}
