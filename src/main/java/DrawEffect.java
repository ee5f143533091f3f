/**
 * Script commands that register drawing definitions with DefinitionRegistry. parseOnce picks a
 * handler by index, which is the command's position in commandNames, so the constants and that
 * array must stay in the same order. Each handler checks argCount, reads its arguments by position
 * starting at 1, and then either registers a definition or logs an argument-count error. parseOnce
 * then sets state to 3 whatever happened, and execute does nothing. The static lastImage links the
 * animation commands: DEFINEANIM and both SETDEFINEANIM commands store their key there, and the
 * SETDEFINEANIM commands fall back to it when the key argument is left out.
 */
public class DrawEffect extends ScriptCommand
{
	// Commands
	private static final int cmdDefineInitialize=0;
	private static final int cmdDefineImage=1;
	private static final int cmdDefineText=2;
	private static final int cmdDefineLine=3;
	private static final int cmdDefineRect=4;
	private static final int cmdDefineFill=5;
	private static final int cmdDefinePolyline=6;
	private static final int cmdDefinePolygon=7;
	private static final int cmdDefineAnim=8;
	private static final int cmdUndefine=9;
	private static final int cmdSetDefineAnim=10;
	private static final int cmdSetDefineAnimClip=11;

	// Attributes
	public static byte[][] commandNames={
		"[DEFINEINITIALIZE]\0".getBytes(),
		"[DEFINEIMAGE]\0".getBytes(),
		"[DEFINETEXT]\0".getBytes(),
		"[DEFINELINE]\0".getBytes(),
		"[DEFINERECT]\0".getBytes(),
		"[DEFINEFILL]\0".getBytes(),
		"[DEFINEPOLYLINE]\0".getBytes(),
		"[DEFINEPOLYGON]\0".getBytes(),
		"[DEFINEANIM]\0".getBytes(),
		"[UNDEFINE]\0".getBytes(),
		"[SETDEFINEANIM]\0".getBytes(),
		"[SETDEFINEANIMCLIP]\0".getBytes()
	};
	/**
	 * Shared by every instance and null until an animation command stores a key, so a keyless
	 * SETDEFINEANIM before that passes a null key to the registry.
	 */
	public static byte[] lastImage;

	// Operations
	public int getClassId() { return flagDrawBase; }
	public byte[][] getNames() { return commandNames; }

	public DrawEffect()
	{
	}

	public DrawEffect(int index, TextFile source, int nameMode)
	{
		super(index, source, nameMode);
	}

	// Execution
	protected void parseOnce()
	{
		switch (index) {
		case cmdDefineInitialize: defineInitialize(); break;
		case cmdDefineImage: defineImage(); break;
		case cmdDefineText: defineText(); break;
		case cmdDefineLine: defineShape(0); break;
		case cmdDefineRect: defineShape(1); break;
		case cmdDefineFill: defineShape(2); break;
		case cmdDefinePolyline: definePolyShape(3); break;
		case cmdDefinePolygon: definePolyShape(4); break;
		case cmdDefineAnim: defineAnim(); break;
		case cmdUndefine: undefine(); break;
		case cmdSetDefineAnim: setDefineAnim(); break;
		case cmdSetDefineAnimClip: setDefineAnimClip(); break;
		}
		state=3;
	}

	protected void execute()
	{

	}

	private void defineInitialize()
	{
		switch (argCount) {
		// With no argument the registry is initialized with 128; one argument supplies that value
		// instead.
		case 0: DefinitionRegistry.initialize(128); break;
		case 1: DefinitionRegistry.initialize(readIntArg(1)); break;
		default: logArgCountError();
		}
	}

	private void defineImage()
	{
		int i=1;
		switch (argCount) {
		case  6:
			byte[] key=readStringArg(i++);
			byte[] name=ResourceLoader.normalizeImage(readStringArg(i++));
			int left=readIntArg(i++);
			int top=readIntArg(i++);
			int width=readIntArg(i++);
			int height=readIntArg(i++);
			DefinitionRegistry.defineFrame(key, name, new SpriteRegion(left, top, width, height, 0, 0));
			break;
		default: logArgCountError();
		}
	}

	private void defineText()
	{
		int i=1;
		switch (argCount) {
		case  6:
			byte[] key=readStringArg(i++);
			byte[] text=readStringArg(i++);
			RenderState state=new RenderState();
			// If argument 3 is on, bit 4 of the flags is set. Arguments 4 and 5 are the color and
			// the outline color, and 6 is the anchor, which is read without advancing i because it
			// is the last.
			if (true==readOnOff(i++)) state.flags|=4;
			state.color=readColor(i++);
			state.outlineColor=readColor(i++);
			state.anchor=readAlign(i);
			DefinitionRegistry.defineFrameSet(key, text, state);
			break;
		default: logArgCountError();
		}
	}

	/**
	 * parseOnce passes type 0, 1 or 2 for line, rect or fill; the six arguments are a key, a color
	 * and four integers copied into pos in order.
	 */
	private void defineShape(int type)
	{
		int i=1;
		switch (argCount) {
		case 6:
			byte[] key=readStringArg(i++);
			int color=readColor(i++);
			int[] pos=new int[4];
			for (int j=0; j<4; j++)
				pos[j]=readIntArg(i++);
			DefinitionRegistry.defineSequence(key, type, pos, color);
			break;
		default: logArgCountError();
		}
	}

	private void definePolyShape(int type)
	{
		int i=1;
		byte[] key=readStringArg(i++);
		int color=readColor(i++);
		// Doubling turns the point count into the number of coordinates that must follow. With 3
		// points count is 6, and since i is now 4, argCount must be 9. Key, color and count are
		// read before this check, whatever argCount is.
		int count=readIntArg(i++)<<1;
		if (count!=argCount-i+1) { 
			logArgCountError();
			return;
		}
		count++;
		int[] pos=new int[count];
		// count is now 7, so pos has 7 entries: pos[0] is 7>>1, the point count 3, and pos[1] to
		// pos[6] are the x, y pairs in argument order.
		pos[0]=count>>1;
		for (int j=1; j<count; j++)
			pos[j]=readIntArg(i++);
		DefinitionRegistry.defineSequence(key, type, pos, color);
	}

	private void defineAnim()
	{
		byte[] key;
		int width, height;
		int i=1;
		// Two arguments give a key and a width, with height passed as -1; three arguments add an
		// explicit height. Only a valid count reaches the registry and updates lastImage.
		switch (argCount) {
		case  2:
			key=readStringArg(i++);
			width=readIntArg(i++);
			height=-1;
			break;
		case 3:
			key=readStringArg(i++);
			width=readIntArg(i++);
			height=readIntArg(i++);
			break;
		default: logArgCountError(); return;
		}
		DefinitionRegistry.defineSprite(key, width, height);
		lastImage=key;
	}

	private void undefine()
	{
		switch (argCount) {
		case  1: DefinitionRegistry.removeObject(readStringArg(1)); break;
		default: logArgCountError();
		}
	}

	/**
	 * The three case pairs run the same body: the larger count in each pair reads a key and falls
	 * through, and the smaller count uses lastImage. After name, x1 and y1 are read, argCount-i is
	 * 1 for counts 5 and 6, which adds time and pat, and 3 for counts 7 and 8, which adds x2, y2,
	 * time and pat; for counts 3 and 4 it is -1.
	 */
	private void setDefineAnim()
	{
		byte[] key=null, name;
		int x1,y1,x2,y2,time,pat;
		int i=1;
		// Defaults used when only the start point is given: the end point equals the start, time
		// is 0 and pat is 1.
		y2=pat=1;
		time=x2=0;
		switch (argCount) {
		case  8: key=readStringArg(i++);
		case  7: 
			if (key==null) key=lastImage;
			name=readStringArg(i++);
			x1=readIntArg(i++);
			y1=readIntArg(i++);
			x2=x1;
			y2=y1;
			if (0<(argCount-i)) {
				if (2>=(argCount-i)) {
					time=readIntArg(i++);
					pat=readIntArg(i);
				} else {
					x2=readIntArg(i++);
					y2=readIntArg(i++);
					time=readIntArg(i++);
					pat=readIntArg(i);
				}
			}
			DefinitionRegistry.startAnimation(key, name, x1, y1, x2, y2, time, pat);
			lastImage=key;
			break;
		case  6: key=readStringArg(i++);
		case  5: 
			if (key==null) key=lastImage;
			name=readStringArg(i++);
			x1=readIntArg(i++);
			y1=readIntArg(i++);
			x2=x1;
			y2=y1;
			if (0<(argCount-i)) {
				if (2>=(argCount-i)) {
					time=readIntArg(i++);
					pat=readIntArg(i);
				} else {
					x2=readIntArg(i++);
					y2=readIntArg(i++);
					time=readIntArg(i++);
					pat=readIntArg(i);
				}
			}
			DefinitionRegistry.startAnimation(key, name, x1, y1, x2, y2, time, pat);
			lastImage=key;
			break;
		case  4: key=readStringArg(i++);
		case  3: 
			if (key==null) key=lastImage;
			name=readStringArg(i++);
			x1=readIntArg(i++);
			y1=readIntArg(i++);
			x2=x1;
			y2=y1;
			if (0<(argCount-i)) {
				if (2>=(argCount-i)) {
					time=readIntArg(i++);
					pat=readIntArg(i);
				} else {
					x2=readIntArg(i++);
					y2=readIntArg(i++);
					time=readIntArg(i++);
					pat=readIntArg(i);
				}
			}
			DefinitionRegistry.startAnimation(key, name, x1, y1, x2, y2, time, pat);
			lastImage=key;
			break;
		default: logArgCountError();
		}
	}

	private void setDefineAnimClip()
	{
		byte[] key=null;
		int i=1;
		switch (argCount) {
		// Five arguments start with a key; four use lastImage. Java evaluates call arguments left
		// to right, so the four integers come from consecutive arguments in order, 2 to 5 or 1 to
		// 4.
		case  5: key=readStringArg(i++);
		case  4: if (key==null) key=lastImage;
			DefinitionRegistry.setRegion(key, readIntArg(i++), readIntArg(i++), readIntArg(i++), readIntArg(i));
			lastImage=key;
			break;
		default: logArgCountError();
		}
	}
}
