/**
 * シナリオ見出しクラス
 */
public class FlowCommand extends ScriptCommand
{
	private static final int CMD_LABEL = 0;
	private static final int CMD_JUMP = 1;
	private static final int CMD_CALL = 2;
	private static final int CMD_RETURN = 3;
	private static final int CMD_STARTPOINT = 4;
	private static final int CMD_RESTART = 5;

	public static byte commandNames[][] = {
		"[LABEL]\0".getBytes(),
		"[JUMP]\0".getBytes(),
		"[CALL]\0".getBytes(),
		"[RETURN]\0".getBytes(),
		"[STARTPOINT]\0".getBytes(),
		"[RESTART]\0".getBytes(),
	};

	public byte arg[];

	public FlowCommand()
	{
	}

	/**
	 * Passes CMD_LABEL (0) as super's first argument and reads argument 1 into arg at once,
	 * without waiting for parseOnce.
	 */
	public FlowCommand(TextFile file, int nextLine)
	{
		super(CMD_LABEL, file, nextLine);
		arg = super.readStringArg(1);
	}

	public FlowCommand(int startLine, TextFile file, int position)
	{
		super(startLine, file, position);
	}

	public int getClassId()
	{
		// Equals 1 << 29.
		return 536870912;
	}

	public byte[][] getNames()
	{
		return commandNames;
	}

	protected void parseOnce()
	{
		// currentLine serves as a code. JUMP sets 1 or 2 and CALL sets 3 or 4, taking the even
		// value when the label starts with '#'. RETURN sets 7, STARTPOINT 8 and RESTART 9, while
		// LABEL leaves it untouched.
		switch (this.index) {
			case CMD_LABEL:
				break;
			case CMD_JUMP:
				this.readArg();
				if ('#' == this.arg[0]) {
					this.currentLine = 2;
				} else {
					this.currentLine = 1;
				}
				break;
			case CMD_CALL:
				this.readArg();
				if ('#' == this.arg[0]) {
					this.currentLine = 4;
				} else {
					this.currentLine = 3;
				}
				break;
			case CMD_RETURN:
				this.currentLine = 7;
				break;
			case CMD_STARTPOINT:
				// スタートポイントの読み込み位置を覚えておく
				this.currentLine = 8;
				this.nextIndex = this.lineNumber;
				break;
			case CMD_RESTART:
				// リスタートポイントの登録
				this.currentLine = 9;
				break;
			default:
				break;
		}
		// label引数のスタック
		switch (this.currentLine) {
			case 1:
				// #が無い通常のラベル名
			case 3:
				// 遷移先ラベル名を登録
				this.storeLine(this.arg);
				break;
			case 2:
				// #が付いたラベル名
			case 4:
				// 遷移先ラベル名を登録
				this.storeLineRaw(this.arg);
				break;
		}
		this.state = 3;
	}

	protected void execute()
	{
		// 実行時に必要なものなし
		this.state = 3;
	}

	/**
	 * 見出しを読み込みます
	 */
	private void readArg()
	{
		// Any count other than one logs an error and leaves arg as it was.
		switch (this.argCount) {
			case 1:
				this.arg = this.readStringArg(1);
				break;
			default:
				this.logArgCountError();
				break;
		}
	}
}
