/**
 * ユーザーインターフェースのための画面をもし作る場合の親クラスです。
 */
public abstract class WindowBase extends ScheduledItem
{
	/**
	 * readWindow can rebuild only TYPE_TEXT and TYPE_MENU windows.
	 */
	public static final int TYPE_UNSET = -1;
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_MENU = 1;
	public static final int TYPE_C = 2;

	protected boolean visible = false;
	/**
	 * Starts at -1, the TYPE_UNSET value, until init sets it.
	 */
	protected int type = -1; // ウィンドウの種類
	protected int windowId = -1;
	protected int posX;
	protected int posY;
	/**
	 * Used nowhere else in this class except being saved and restored with the common fields.
	 */
	protected int auxValueA;
	protected int auxValueB;
	protected boolean redrawPending;

	public boolean isVisible()
	{
		return this.visible;
	}

	public boolean isType(int value)
	{
		if ((value == this.type)) {
			return true;
		}
		return false;
	}

	public abstract void onRelease();

	public abstract void onDraw();

	public abstract void drawAt(int x, int y);

	protected abstract void writeState(BinaryBuffer bout);

	protected abstract void readState(BinaryBuffer bin);

	/**
	 * 毎フレーム処理で使う
	 */
	public int process(int deltaT)
	{
		// Draws on every call and always returns 0.
		this.onDraw();
		return 0;
	}

	WindowBase()
	{
	}

	/**
	 * Also clears redrawPending, and leaves auxValueA and auxValueB as they were.
	 */
	protected void init(int type, int x, int y, int id, boolean visible)
	{
		this.type = type;
		this.posX = x;
		this.posY = y;
		this.windowId = id;
		this.visible = visible;
		this.redrawPending = false;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setWindowId(int id)
	{
		this.windowId = id;
	}

	public void setPosition(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Adds the offsets to the current position, unlike setPosition, which replaces it.
	 */
	public void move(int a, int b)
	{
		this.posX += a;
		this.posY += b;
	}

	public void setRedrawPending(boolean enable)
	{
		this.redrawPending = enable;
	}

	/**
	 * The field order must match readWindow exactly, with subtype state after the common fields. A
	 * TYPE_TEXT window must be a TextWindow and a TYPE_MENU window a MenuPanel, or the cast throws.
	 */
	public static void writeWindow(BinaryBuffer buffer, WindowBase window)
	{
		// The common block is two booleans followed by six ints, and subtype state follows it.
		buffer.writeBoolean(window.visible);
		buffer.writeBoolean(window.redrawPending);
		buffer.writeInt(window.type);
		buffer.writeInt(window.posX);
		buffer.writeInt(window.posY);
		buffer.writeInt(window.windowId);
		buffer.writeInt(window.auxValueA);
		buffer.writeInt(window.auxValueB);
		// TYPE_C and any unknown type write nothing after the common block.
		switch (window.type) {
			case WindowBase.TYPE_TEXT:
			TextWindow textWindow = ((TextWindow) window);
			textWindow.writeState(buffer);
			break;
			case WindowBase.TYPE_MENU:
			MenuPanel menu = ((MenuPanel) window);
			menu.writeState(buffer);
			break;
			case WindowBase.TYPE_C:
				break;
		}
	}

	public static WindowBase readWindow(BinaryBuffer buffer)
	{
		// All common fields are read before the type is checked, so on a null return the buffer
		// has already moved past them.
		boolean visible = buffer.readBoolean();
		boolean redrawPending = buffer.readBoolean();
		int type = buffer.readInt();
		int x = buffer.readInt();
		int y = buffer.readInt();
		int id = buffer.readInt();
		int auxA = buffer.readInt();
		int auxB = buffer.readInt();
		// Only TYPE_TEXT and TYPE_MENU can be rebuilt. Any other type logs an error and returns null.
		WindowBase tmp = null;
		switch (type) {
			case WindowBase.TYPE_TEXT:
				tmp = new TextWindow();
				break;
			case WindowBase.TYPE_MENU:
				tmp = new MenuPanel();
				break;
			default:
				Log.logError("CWindow CreateDistribute Error!");
				return null;
		}
		// Fields are set directly rather than through init, which would force redrawPending to
		// false, and they are set before readState reads the subtype state.
		tmp.visible = visible;
		tmp.redrawPending = redrawPending;
		tmp.type = type;
		tmp.posX = x;
		tmp.posY = y;
		tmp.windowId = id;
		tmp.auxValueA = auxA;
		tmp.auxValueB = auxB;
		tmp.readState(buffer);
		return tmp;
	}
}
