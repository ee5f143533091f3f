/**
 * Runs the eight puzzle script commands, whose names in puzzleNames follow the index constants.
 * parseOnce handles the commands that take arguments: INITPUZZLE lays out saveStore, INITPUZZLE2
 * lays out globalStore, and the two result commands write store values into script variables.
 * execute handles the main and destroy commands by checking the matching store: state 1 while it
 * is not finished and state 3 once it is, with the destroy commands also calling onEnter at that
 * point.
 */
public class PuzzleCommand extends ScriptCommand {

	// Index定数定義
	private final static int PUZZLE_INIT = 0;
	private final static int PUZZLE_MAIN = 1;
	private final static int PUZZLE_DESTROY = 2;
	private final static int PUZZLE_RESULT = 3;
	private final static int PUZZLE2_INIT = 4;
	private final static int PUZZLE2_MAIN = 5;
	private final static int PUZZLE2_DESTROY = 6;
	private final static int PUZZLE2_RESULT = 7;
	
	// 命令名称一覧（返り値ありを一緒にしている？）
	public static byte[][] puzzleNames = {
		"[INITPUZZLE]\0".getBytes(), "[MAINPUZZLE]\0".getBytes(),
		"[DESTROYPUZZLE]\0".getBytes(), "[GETPUZZLERESULT]\0".getBytes(),
		"[INITPUZZLE2]\0".getBytes(), "[MAINPUZZLE2]\0".getBytes(),
		"[DESTROYPUZZLE2]\0".getBytes(), "[GETPUZZLERESULT2]\0".getBytes(),
	};
	
	// エミュ用パラメータ
	private SceneContext puzzleState;

	// 返値エミュ用
	private byte[] resultA;
	private byte[] resultB;

	// 命令のクラスID
	public int getClassId() {
		return flagPuzzleBase;
	}

	// 命令名称一覧
	public byte[][] getNames() {
		return puzzleNames;
	}
	
	// 命令作成
    public PuzzleCommand() {
    	super();
    }

	public PuzzleCommand( int idx, TextFile file, int classId ) {
		super( idx, file, classId );
	}

	// 引数解析
	protected void parseOnce() {
		unsetMask = 0x1f000;
		// Index
		switch( index ) {
		// Only the INIT and RESULT indices read arguments here; MAIN and DESTROY are handled in
		// execute, and every index leaves parsing in state 3.
		case PUZZLE_INIT:
			doInit();
			break;
		case PUZZLE_RESULT:
			doGetItemId();
			break;
		case PUZZLE2_INIT:
			doPlace();
			break;
		case PUZZLE2_RESULT:
			doGetItemByPos();
			break;
		}

		// 解析終了でステート変更
		state = 3;
	}

	// 実行
	protected void execute() {
		switch( index ) {
		case PUZZLE_MAIN:
			// メインパズル
			if (AudioScriptEngine.saveStore.isFinished()) {
				state = 3;
			} else {
				state = 1;
			}
			break;
		case PUZZLE_DESTROY:
			// ロックをとく
			if (AudioScriptEngine.saveStore.isFinished()) {
				// onEnter runs only once the store is finished, just before the command completes.
				AudioScriptEngine.saveStore.onEnter();
				state = 3;
			} else {
				state = 1;
			}
			break;
		case PUZZLE2_MAIN:
			// サブパズル
			if (AudioScriptEngine.globalStore.isFinished()) {
				state = 3;
			} else {
				state = 1;
			}
			break;

		case PUZZLE2_DESTROY:
			// ロックをとく
			if (AudioScriptEngine.globalStore.isFinished()) {
				AudioScriptEngine.globalStore.onEnter();
				state = 3;
			} else {
				state = 1;
			}
			break;
		}
	}

	/**
	 * パズルの設定
	 * ◆パズル初期化（結果オーダー変更）
	 * [INITPUZZLE]$pID,$x,$y
	 * ※「$pID」の値によって結果をオーダー別のロジックに変える
	 * ・XORとか演算要求が最終的にまとまった場合
	 * 
	 */
	private void doInit( ) {
		switch( argCount ) {
		case 3:
			// パズル初期化。パズルIDと初期設置
			int pID = readIntArg(1);	// 用意されみたパズル配列から適切なロジックを選ぶ
			int width = readIntArg(2);
			int height = readIntArg(3);
			// 敷き詰め開始
			AudioScriptEngine.saveStore.layout( pID, width, height );
			break;
		default:
			logArgCountError();
			break;
		}
	}
	/**
	 * ${dst1} に Aブロックの値、${dst2}に Bブロックの値
	 * 
	 * ◆パズル結果取得
	 * [GETPUZZLERESULT] $dst1,$dst2
	 * $dst1はAブロックの結果、$dst2はBブロックの結果
	 *
	 */
	private void doGetItemId() {
		Log.logInfo( "GetItemID( ) " );
		switch( argCount ) {
		case 2:
			// 敷き詰め
			byte[] varA = readStringArg(1);
			// A name starting with '@' goes to the global variables and any other name goes to the
			// local ones; the first variable gets computeScore and the second gets isGoalMet.
			if( '@' == varA[0] ) {
				AudioScriptEngine.getGlobalVars().setNumber( varA,AudioScriptEngine.saveStore.computeScore() );
			} else {
				AudioScriptEngine.getLocalVars().setNumber( varA,AudioScriptEngine.saveStore.computeScore() );
			}
			byte[] varB = readStringArg(2);
			if( '@' == varB[0] ) {
				AudioScriptEngine.getGlobalVars().setNumber( varB,AudioScriptEngine.saveStore.isGoalMet() );
			} else {
				AudioScriptEngine.getLocalVars().setNumber( varB,AudioScriptEngine.saveStore.isGoalMet() );
			}
			break;
		default:
			logArgCountError();
			break;
		}
	}


	/**
	 * パズルの設定
	 * ◆パズル初期化
	 * [INITPUZZLE2]$x,$y
	 * 
	 */
	private void doPlace() {
		switch( argCount ) {
		case 2:
			// パズル初期化。初期設置
			int X = readIntArg(1);
			int Y = readIntArg(2);
			// 座標を設定
			AudioScriptEngine.globalStore.layout( X,Y,0 );
			break;
		default:
			logArgCountError();
			break;
		}
	}
	/**
	 * ${dst} に結果の値
	 * 
	 * ◆パズル結果取得
	 * [GETPUZZLERESULT2] $dst
	 *
	 */
	private void doGetItemByPos() {
		Log.logInfo( "GetItemID( ) " );
		switch( argCount ) {
		case 1:
			// 座標からTPIDを返す
			byte[] varA = readStringArg(1);
			// Same '@' rule as above, storing globalStore.isCleared.
			if( '@' == varA[0] ) {
				AudioScriptEngine.getGlobalVars().setNumber( varA,AudioScriptEngine.globalStore.isCleared() );
			} else {
				AudioScriptEngine.getLocalVars().setNumber( varA,AudioScriptEngine.globalStore.isCleared() );
			}
			break;
		default:
			logArgCountError();
			break;
		}
	}

}
