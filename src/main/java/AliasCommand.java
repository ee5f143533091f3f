/**
 * エイリアス生成命令
 *
 */
public class AliasCommand extends ScriptCommand {
	
	// Index定数定義
	private final static int ALIAS_INIT = 0x0;   // 初期化
	private final static int ALIAS_SET = 0x1;	// エイリアス登録
	private final static int ALIAS_UNSET = 0x2;	// エイリアス削除
	
	/**
	 * エイリアス関係の命令名
	 */
	public static byte[][] aliasNames = {
		"[ALIASINITIALIZE]\0".getBytes(),
		"[ALIAS]\0".getBytes(),
		"[UNALIAS]\0".getBytes(),
	};
	
	/**
	 * エイリアスのテーブル
	 */
	public static byte[] aliasData;
	
	// 命令のクラスID
	public int getClassId() {
		// All three alias commands report flagAliasBase as their class ID.
		return flagAliasBase;
	}
	
	// 命令名称一覧
	public byte[][] getNames() {
		return aliasNames;
	}

    public AliasCommand() {
    	super();
    }
	
	public AliasCommand( int idx, TextFile file, int classId ) {
		super( idx, file, classId );
	}

	// 引数解析
	protected void parseOnce() {
		// Index 
		switch( index ) {
		// ALIAS_INIT, ALIAS_SET and ALIAS_UNSET match the positions of their names in aliasNames;
		// an index outside 0 to 2 does nothing here, but parsing still ends in state 3.
		case ALIAS_INIT:	// 初期化
			doInit();
			break;
		case ALIAS_SET:		// エイリアス
			doSet();
			break;
		case ALIAS_UNSET:	// エイリアス解除
			doUnset();
			break;
		}
		
		// 解析終了でステート変更
		state = 3;
	}
	
	// 実行
	protected void execute() {
	}
	
	/**
	 * エイリアスシステムの初期化
	 */
	private void doInit() {
		switch( argCount )
		{
		// 最大エイリアス数
		case 1:
			// With one argument it sets the table size; with none, 128 is used; any other count is
			// only logged and the table is left as it was.
			AliasTable.init( readIntArg( 1 ) );
			break;
		case 0:
			AliasTable.init( 128 );
			break;
		default:
			logArgCountError();
			break;
		}
	}
	
	/**
	 * エイリアス生成
	 */
	private void doSet() {
		switch( argCount )
		{
		case 2:
			// Exactly two string arguments are passed to register in the order given; any other
			// count is only logged.
			AliasTable.register( readStringArg(1), readStringArg(2) );
			break;
		default:
			logArgCountError();
			break;
		}
	}
	
	/**
	 * エイリアス削除
	 */
	private void doUnset() {
		switch( argCount )
		{
		case 1:
			// Unregistering takes exactly one name.
			AliasTable.unregister( readStringArg(1) );
			break;
		default:
			logArgCountError();
			break;
		}
	}
}
