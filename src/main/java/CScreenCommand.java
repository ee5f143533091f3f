/**
 * 画面効果シナリオシステムクラス
 */
public class CScreenCommand extends ScriptCommand
{
	/**
	 * Values 0 to 6 follow the order of the entries in commandNames, and parseOnce and execute
	 * switch on index using them.
	 */
	private static final int CMD_CREATE_SCREEN = 0;
	private static final int CMD_DESTROY_SCREEN = 1;
	private static final int CMD_CURRENT_SCREEN = 2;
	private static final int CMD_VISIBLE_SCREEN = 3;
	private static final int CMD_UPDATE_SCREEN = 4;
	private static final int CMD_EFFECT_SCREEN = 5;
	private static final int CMD_SET_DEFAULT_EFFECT_SCREEN = 6;

	/**
	 * Each name is the bracketed command text followed by a NUL byte, encoded with the platform
	 * default charset by getBytes.
	 */
	public static byte commandNames[][] = {
		"[CREATESCREEN]\0".getBytes(),
		"[DESTROYSCREEN]\0".getBytes(),
		"[CURRENTSCREEN]\0".getBytes(),
		"[VISIBLESCREEN]\0".getBytes(),
		"[UPDATESCREEN]\0".getBytes(),
		"[EFFECTSCREEN]\0".getBytes(),
		"[SETDEFAULTEFFECTSCREEN]\0".getBytes(),};

	/** 画面データ */
	private SceneContext screen;

	public int getClassId()
	{
		return flagScreenBase;
	}

	public byte[][] getNames()
	{
		return commandNames;
	}

	/**
	 * コンストラクター
	 */
	public CScreenCommand()
	{
	}

	public CScreenCommand(int startLine, TextFile file, int position)
	{
		super(startLine, file, position);
	}

	/**
	 * 画面オブジェクト設定
	 */
	protected void parseOnce()
	{
		// Reloaded on every parse, so a one-argument VISIBLESCREEN acts on whichever screen is
		// current at that moment.
		screen = AudioScriptEngine.getCurrentScript();
		// UPDATESCREEN has no case here and does nothing at parse time. EFFECTSCREEN applies an
		// effect through updateScreen, and SETDEFAULTEFFECTSCREEN edits the stored defaults
		// through setEffectScreen.
		switch (this.index) {
			case CMD_CREATE_SCREEN:
				this.createScreen();
				break;
			case CMD_DESTROY_SCREEN:
				this.destroyScreen();
				break;
			case CMD_CURRENT_SCREEN:
				this.setCurrentScreen();
				break;
			case CMD_VISIBLE_SCREEN:
				this.setVisibleScreen();
				break;
			case CMD_EFFECT_SCREEN:
				this.updateScreen();
				break;
			case CMD_SET_DEFAULT_EFFECT_SCREEN:
				this.setEffectScreen();
				break;
		}
		// Set after every branch, including those that only logged an argument error.
		this.state = 3;
	}

	protected void execute()
	{
		switch (this.index) {
			case CMD_UPDATE_SCREEN:
				this.state = 2;
				break;
			case CMD_EFFECT_SCREEN:
				this.unsetMask = 0x7fffffff;
				// EFFECTSCREEN reports state 1 on every call until the view says its action is
				// done; then the action is cleared and state becomes 3.
				if (SceneContext.getView().isActionDone()) {
					SceneContext.getView().clearAction();
					this.state = 3;
				} else {
					this.state = 1;
				}
				break;
			default:
				this.state = 3;
				break;
		}
	}

	/*
	 * *********************** プライベートメソッド群 **********************
	 */
	/**
	 * 新しい画面を作成して、スクリプトエンジンに登録する。
	 */
	private void createScreen()
	{
		// 引数の数によって処理を変更する
		switch (this.argCount) {
			case 1:
				// Exactly one argument, the screen name, registers a new empty SceneContext under
				// that name; any other count only logs.
				AudioScriptEngine.registerScript(this.readStringArg(1), new SceneContext());
				break;
			default:
				logArgCountError();
				break;
		}
	}

	/**
	 * 画面を破棄する。引数が無ければ全て破棄する。
	 */
	private void destroyScreen()
	{
		// 引数の数によって処理を変更する
		switch (this.argCount) {
			case 0:
				// No argument removes every registered screen, while one argument removes only the
				// named one.
				AudioScriptEngine.clearScripts();
				break;
			case 1:
				AudioScriptEngine.removeScript(this.readStringArg(1));
				break;
			default:
				// エラーしか無い
				logArgCountError();
				break;
		}
	}

	/**
	 * 現在の画面を設定する。
	 */
	private void setCurrentScreen()
	{
		// 引数の数によって処理を変更する
		switch (this.argCount) {
			case 1:
				AudioScriptEngine.setCurrentScript(this.readStringArg(1));
				break;
			default:
				// エラーしか無い
				logArgCountError();
				break;
		}
	}

	/**
	 * 画面の表示状態を設定する。
	 */
	private void setVisibleScreen()
	{
		int index = 1;
		switch (this.argCount) {
			// Falls through on purpose. With two arguments, the first names the target and index
			// moves to 2, so the on/off flag is read from argument 2. With one argument, the
			// target is the current screen loaded in parseOnce and the flag is argument 1.
			case 2:
				// 引数が2つあったら、最初の引数で設定先の画面を決める
				screen = AudioScriptEngine.findScript(this.readStringArg(index++));
			case 1:
				// 設定先の画面が無かったら、エラーにして無視する
				if (null == screen) {
					Log.logError("CSCmdScreen.Visible 設定先スクリーンがありません。");
					return;
				}
				// オンオフフラグを設定する
				screen.setActive(this.readOnOff(index));
				break;
			default:
				// エラーしか無いので、とりあえず書いておく
				this.logArgCountError();
				break;
		}
	}

	/**
	 * 表示中の画面に効果を設定する。
	 */
	private void updateScreen()
	{
		// inOut stays true when there are no arguments. When there are arguments, argument 1 is
		// the in/out flag and createEffect starts reading at argument 2.
		boolean inOut = true;
		int index = 1;
		// 中身を取得
		Sprite cur = SceneContext.getView();
		if (null != cur) {
			if (this.argCount >= index) {
				inOut = this.readInOut(index++);
			}
			cur.setAction(this.createEffect(index, inOut, AudioScriptEngine.getScreenEffectDefaults()));
		} else {
			// Without a view, no effect is set and only the argument-count error is logged.
			this.logArgCountError();
		}
	}

	private void setEffectScreen()
	{
		// 引数の数によって処理を変更する
		int index = 1;
		// The method's only lasting effect is writing into the array this call returns: slot 0
		// gets the effect kind and slot 1 the next integer.
		int[] values = AudioScriptEngine.getScreenEffectDefaults();
		if (this.argCount >= index) {
			values[0] = Effect.analyze(this.readStringArg(index++));
		}
		if (this.argCount >= index) {
			values[1] = this.readIntArg(index++);
		}
		// 細かく設定
		switch (values[0] & Effect.kindMask) {
			case Effect.kindSprite:
				if (this.argCount >= index) {
					values[2] = this.readColor(index++);
				}
				if (this.argCount >= index) {
					values[3] = this.readIntArg(index++);
				}
				if (this.argCount >= index) {
					values[4] = this.readIntArg(index);
				}
				break;
			case Effect.kindScreen:
				if (this.argCount >= index) {
					values[2] = this.readIntArg(index++);
				}
				if (this.argCount >= index) {
					values[3] = this.readIntArg(index++);
				}
				break;
			default:
				// Any other kind keeps what slots 0 and 1 were given and leaves the other slots
				// unchanged.
				Log.logInfo("Effect None");
				break;
		}
	}

}
