/**
 * Base for timed effects that draw onto a Sprite. create builds a ScreenTransition or ScreenEffect
 * from the kind bits of an index, and analyze turns a name into such an index by a substring
 * search through the names of the prototypes in effectTypes. A subclass calls initialize with a
 * start time and duration, calls advance once per frame, and tests isDone, which is true once
 * active is false or elapsed reaches duration.
 */
public abstract class Effect
{
	// Types
	public static final int kindNone=0;
	public static final int kindSprite=0x10000;
	public static final int kindScreen=0x20000;
	public static final int kindMask=0xFFFF0000;
	public static final int indexMask=0x0000FFFF;
	public static final int maxKind=3;

	// Registered effect types
	public static Effect[] effectTypes={
		new ScreenTransition(),
		new ScreenEffect()
	};

	// Attributes
	protected int startTime;
	protected int elapsed;
	protected int duration;
	private boolean started;
	private boolean active;

	// Operations
	public abstract int getBaseIndex();
	public abstract byte[][] getNames();
	public abstract void finish();
	public abstract void applyTo(Sprite layer, int moveX, int moveY);
	
	protected void initialize(int time, int length)
	{
		startTime=time;
		duration=length;
		elapsed=0;
		started=false;
		active=true;
	}

	public boolean isDone()
	{
		if (!active) return true;
		if (elapsed>=(duration)) return true;
		return false;
	}

	protected void advance()
	{
		// The first call after initialize only marks the start. With a frame delay of 50 and
		// duration 100, elapsed goes 0, 50, 100, so isDone turns true on the third call.
		if (!started) { started=true; return; }

		elapsed+=GameScreen.getFrameDelay();
		if (elapsed>=duration) elapsed=duration;
	}
	
	/**
	 * The target's frame relative to its position: the source coordinates that setFrameWith reads.
	 * Drawn at an origin, the frame's corner lands at the origin plus this offset.
	 */
	protected static Rect frameOf(Sprite target)
	{
		Rect frame=target.getFrame();
		// A PictureLayer at (100, 50) with pivot (8, 4) yields the offset (-8, -4).
		frame.x-=target.getPosX();
		frame.y-=target.getPosY();
		return frame;
	}

	// Createing
	public static Effect create(int index, boolean reverse, int time, Object[] objects)
	{
		// Only the high 16 bits choose the class, so 0x10003 gives a ScreenTransition; any other
		// kind returns null.
		switch (index&kindMask) {
		case kindSprite: return new ScreenTransition(index, reverse, time, objects);
		case kindScreen: return new ScreenEffect(index, reverse, time, objects);
		}
		return null;
	}

	// Transition index analyze
	public static int analyze(byte[] name)
	{
		if (name==null) return kindNone;
		if (0==name[0]) return 0;
		Log.logInfo("CEffect.Analyze "+CStrings.fromCString(name));
		int c=effectTypes.length;
		for (int i=0; i<c; i++) {
			byte[][] names=effectTypes[i].getNames();
			int m=names.length;
			for (int j=0; j<m; j++) {
				// The first prototype, then the first of its names, found anywhere in name wins;
				// the result is that prototype's base index plus the name's position. No match
				// logs and returns 0.
				if (-1!=CStrings.indexOfBytes(name, names[j]))
					return effectTypes[i].getBaseIndex()+j;
			}
		}

		Log.logInfo("CEffect.Analyze Class NotFound! "+CStrings.fromCString(name));
		return 0;
	}
}
