/**
 * Runs the variable script commands; each one writes to the global table when the target name
 * starts with '@' and to the local table otherwise. parseOnce does the work for every command and
 * sets state 1, and execute then ends it with state 3. INPUTVALUE is the exception: it stays at 1
 * until the Attribute built at parse time reports completion, then stores the entered text.
 * targetName, valueBytes and pendingInput carry values between the handlers, selectTarget and
 * execute. Most handlers check the argument count and log an error when it does not fit.
 */
public class ValueCommand extends ScriptCommand {
	private static final int COMMAND_CREATE_VALUE	= 0;
	private static final int COMMAND_DESTROY_VALUE	= 1;
	private static final int COMMAND_SET_VALUE		= 2;
	private static final int COMMAND_ADD_VALUE		= 3;
	private static final int COMMAND_SUB_VALUE		= 4;
	private static final int COMMAND_INPUT_VALUE	= 5;
	private static final int COMMAND_RANDOM_VALUE	= 6;
	private static final int COMMAND_FORM_VALUE		= 7;
	private static final int COMMAND_CLOCK_VALUE	= 8;
	private static final int COMMAND_FILE_VALUE		= 9;
	private static final int COMMAND_CACHE_VALUE	= 10;
	private static final int COMMAND_APP_VALUE		= 11;
	private static final int COMMAND_EXTRACT_VALUE	= 12;
	
	public static byte[][]commandNames = {
		"[CREATEVALUE]\0".getBytes(),
		"[DESTROYVALUE]\0".getBytes(),
    	"[SETVALUE]\0".getBytes(),
    	"[ADDVALUE]\0".getBytes(),
    	"[SUBVALUE]\0".getBytes(),
		"[INPUTVALUE]\0".getBytes(), 
		"[RANDOMVALUE]\0".getBytes(), 
		"[FORMVALUE]\0".getBytes(),   
		"[CLOCKVALUE]\0".getBytes(),  
		"[FILEVALUE]\0".getBytes(),   
		"[CACHEVALUE]\0".getBytes(),  
		"[APPVALUE]\0".getBytes(),   
		"[EXTRACTVALUE]\0".getBytes()
	};
	
	public int getClassId() {
		return flagValueBase;
	}
	public byte[][] getNames() { return commandNames; }
	
	
	
	/**
	 * Input opened by INPUTVALUE and polled by execute; null once the text is stored or when no
	 * input was opened.
	 */
	private Attribute pendingInput;
	private byte[] targetName;
	private byte[] valueBytes;

	
	public ValueCommand(){ super(); }
	public ValueCommand(int commandIdx, TextFile file, int argCount){
		super( commandIdx, file, argCount );
	}
	
	
	protected void parseOnce(){
		VariableTable pContext = null;
		Value pValue = null;
		
		switch( index ){
		// A decimal value creates a numeric variable and anything else a string variable; 12 gives
		// the number 12, abc gives a string.
		case COMMAND_CREATE_VALUE:
			pContext = selectTarget();
			if( CStrings.isDecimal(valueBytes) ){
				pContext.defineVariable(targetName, CStrings.parseDecimal(valueBytes));
			} else {
				pContext.defineStringVariable(targetName, valueBytes);
			}
			break;
		case COMMAND_DESTROY_VALUE:
			deleteValue();
			break;

		case COMMAND_SET_VALUE: 
			pContext = selectTarget();
			pValue = pContext.getEntryByName(targetName); 
			
			{
				int length = targetName.length;
				String text = "err";
				try{
					text = new String(targetName, 0, length, "UTF-8");
					System.out.println("m_pName = " + text);
				} catch( Throwable e ){
				}
				
			}
			// Type 0 is numeric. Non-decimal text is evaluated as an expression, and a string
			// variable takes the text as given. A name that was never created is left alone.
			if( null == pValue ){
				break;
			}
			if( 0 == pValue.getType()){
				if( CStrings.isDecimal(valueBytes) ){
					pContext.setNumber( targetName, CStrings.parseDecimal(valueBytes));
				} else {
					pContext.setNumber( targetName, evalExpression(valueBytes));
				}
			} else {
				pContext.setString( targetName, valueBytes );
			}
			break;
		// Numbers add the decimal value or the evaluated expression, so 5 plus 3 gives 8. Strings
		// get the value appended, so ab plus cd gives abcd. Unknown names are left alone.
		case COMMAND_ADD_VALUE:
			pContext = selectTarget();
			pValue = pContext.getEntryByName(targetName);
			
			if( null == pValue ){
				break;
			}
			if( 0 == pValue.getType() ){ // int
				if( CStrings.isDecimal(valueBytes) ){
					pContext.setNumber( targetName,
							pValue.getInt() +
							CStrings.parseDecimal(valueBytes) );
				} else {
					pContext.setNumber( targetName,
							pValue.getInt() +
							evalExpression(valueBytes) );
				}
			} else { // string
				pContext.setString(targetName, CStrings.cstrConcat(pValue.getBytes(), valueBytes));
			}
			break;
		case COMMAND_SUB_VALUE:
			pContext = selectTarget();
			pValue = pContext.getEntryByName(targetName);
			
			// SUBVALUE only changes numeric variables; string variables and unknown names are left
			// as they are.
			if( null != pValue && 0 == pValue.getType() ){
				if( CStrings.isDecimal(valueBytes) ){
					pContext.setNumber( targetName,
							pValue.getInt() -
							CStrings.parseDecimal(valueBytes) );
				} else {
					pContext.setNumber( targetName,
							pValue.getInt() -
							evalExpression(valueBytes) );
				}
			}
			break;
		case COMMAND_INPUT_VALUE:	inputValue();	break;
		case COMMAND_RANDOM_VALUE:	randomValue();	break;
		case COMMAND_FORM_VALUE:	formValue();	break;
		case COMMAND_CLOCK_VALUE:	clockValue();	break;
		case COMMAND_FILE_VALUE:	fileValue();	break;
		case COMMAND_CACHE_VALUE:	cacheValue();	break;
		case COMMAND_APP_VALUE:		appValue();	break;
		case COMMAND_EXTRACT_VALUE: extractValue();	break;
		default: break;
		}
		this.state = 1;
	}

	
	protected void execute(){
		switch(index){
		case COMMAND_INPUT_VALUE:
			// The command stays in state 1 until the input reports 1. Only then is the text stored
			// and the command finished. Without an input (a wrong argument count) it ends at once.
			if( null != pendingInput ){
				this.state = 1;
				if( 1 == pendingInput.getValue() ){
					if( '@' == targetName[0] ){
						AudioScriptEngine.getGlobalVars().setString(targetName, pendingInput.getData());
					} else {
						AudioScriptEngine.getLocalVars().setString(targetName, pendingInput.getData());
					}
					pendingInput.reset();
					pendingInput = null;
					GameScreen.setClearColor(0);
					this.state = 3;	
				}
			} else {
				// 引数の数が合わず入力を開いていない
				this.state = 3;
			}
			break;
		default:
			this.state = 3;	
			break;
		}
	}

	/**
	 * With no arguments, every local variable is cleared. With one, a local name is removed, while
	 * an '@' name is only logged and kept.
	 */
	private void deleteValue(){
		switch( argCount ){
		case 0:	AudioScriptEngine.getLocalVars().clearVariables();		break;
		case 1:	
			targetName = readStringArg(1);
			if( '@' == targetName[0] ){
				Log.logInfo("@ \u306e\u3064\u304f\u30d5\u30e9\u30b0\u306f\u30b0\u30ed\u30fc\u30d0\u30eb\u30d5\u30e9\u30b0\u306a\u306e\u3067\u524a\u9664\u3067\u304d\u307e\u305b\u3093\u3002");
			} else {
				AudioScriptEngine.getLocalVars().removeVariable(targetName);
			}
			break;
		default:
			logArgCountError();
			break;
		}
	}
	
	
	/**
	 * Needs exactly two arguments, name and value. A value starting with '?' is passed through
	 * replaceText first, and an '@' name picks the global table. Any other count logs an error and
	 * returns null.
	 */
	private VariableTable selectTarget(){
		switch( argCount ){
		case 2:
			targetName = readStringArg(1);
			valueBytes = readStringArg(2);
			if( '?' == valueBytes[0] ){
				valueBytes = replaceText(valueBytes);
			}
			
			if( '@' == targetName[0] ){
				return AudioScriptEngine.getGlobalVars();
			}
			return AudioScriptEngine.getLocalVars();
			
		default:
			logArgCountError();
			break;
		}
		
		return null;
	}
	
	/**
	 * Takes the target name, a prompt, an initial text and an input mode, and opens the input that
	 * execute polls.
	 */
	protected void inputValue(){
		int i = 1;
		switch( argCount ){
		default:
			logArgCountError();
			break;
		case 4:
			targetName = readStringArg(i++);
			byte[] prompt = readStringArg(i++);
			byte[] initialText = readStringArg(i++);
			int initialInputMode = readIntArg(i);
			
			pendingInput = new Attribute(prompt, initialText, initialInputMode);
			break;
		}
	}
	
	
	protected void randomValue(){
// The labelled block lets a wrong argument count break out past the rest of the method.
and:{
		int i = 1;
		switch( argCount ){
		default:
		{logArgCountError();}break and;
		case 3:
			break;
		}
		
		targetName = readStringArg(1);
			
		int min = readIntArg(2);
		int max = readIntArg(3);
			
		// For max at least min the result lies in min to max; with min 1 and max 6 the modulus is
		// 6, giving 1 to 6.
		int value = min + RandomGenerator.absoluteValue(RandomGenerator.nextInt())%(max-min+1);
		Log.logInfo("Random Value " + value + " min " + min + " max " + max);
		if( '@' == targetName[0] ){
			AudioScriptEngine.getGlobalVars().setNumber(targetName, value );
		} else {
			AudioScriptEngine.getLocalVars().setNumber(targetName, value );
		}
}
	}

	/**
	 * Needs at least three arguments: the target, a format in argument 2, and integer values from
	 * argument 3 on. These are packed into vaArgs from index 0 and later slots stay null; five
	 * arguments fill vaArgs[0] to vaArgs[2]. The result goes into a fresh 128-byte buffer.
	 */
	protected void formValue(){
		int i = 1;
		if( 2 < argCount ){
			targetName = readStringArg(i++);
			Object[] vaArgs = new Object[argCount];
			int valueIndex = i+1;
			i = 0;
			while( valueIndex <= argCount ){
				vaArgs[i] = new Integer(readIntArg(valueIndex++));
				i++;
			}

			byte[] pBuffer = new byte[128];
		
			CStrings.format(pBuffer, readStringArg(2), vaArgs);
			Log.logInfo("Form = " + CStrings.fromCString(pBuffer));
			
			if( '@' == targetName[0] ){
				AudioScriptEngine.getGlobalVars().setString(targetName, pBuffer );
			} else {
				AudioScriptEngine.getLocalVars().setString(targetName, pBuffer );
			}
		} else {
			logArgCountError();
		}
	}
	
	
	/**
	 * Stores the number that readDateField returns for argument 2.
	 */
	protected void clockValue(){
and:{
		int i = 1;
		switch( argCount ){
		default:
		{logArgCountError();}break and;
		case 2:
			break;
		}
		
		targetName = readStringArg(1);
		int clock = readDateField(2);
		Log.logInfo("Clock Value " + CStrings.fromCString(targetName) + " " + clock);
		if( '@' == targetName[0] ){
			AudioScriptEngine.getGlobalVars().setNumber(targetName, clock );
		} else {
			AudioScriptEngine.getLocalVars().setNumber(targetName, clock );
		}
}
	}
	
	
	/**
	 * Reads a save slot chosen by file id and slot number. With three arguments, the target gets
	 * the slot's leading int when the file id is 1, and 0 otherwise. With four, that int is
	 * skipped for file id 1 and the rest is loaded as a table. The entry named by argument 4 is
	 * then copied with its type, and a missing key leaves the target unchanged.
	 */
	protected void fileValue(){
and:{
		int slotNumber, fileFlag, i = 1;
		switch( argCount ){
		default:
		{logArgCountError();}break and;
		case 3:
			{
				targetName = readStringArg(i++);
				fileFlag = readFileId( i++ );
				slotNumber = readIntArg( i );
				BinaryBuffer buffer = AudioScriptEngine.readSlot(fileFlag, slotNumber);
				VariableTable variableTable;
				if( '@' == targetName[0] ){
					variableTable = AudioScriptEngine.getGlobalVars();
				} else {
					variableTable = AudioScriptEngine.getLocalVars();
				}
				if( fileFlag == 1 ){
					variableTable.setNumber(targetName, buffer.readInt());
				} else {
					variableTable.setNumber(targetName, 0);
				}
			}
			break;
		case 4:
			targetName = readStringArg(i++);
			fileFlag = readFileId( i++ );
			slotNumber = readIntArg( i++ );
			byte[]key = readStringArg(i++);
			BinaryBuffer buffer = AudioScriptEngine.readSlot(fileFlag, slotNumber);
		
			if(fileFlag == 1 ){
                buffer.readInt();
			}
			// The slot holds a whole table, so the copy takes as many entries as the larger one.
			VariableTable variableTable = new VariableTable(0xc0);
            variableTable.load(buffer);
            Value entry = variableTable.getEntryByName(key);
            if( null != entry ){
            	VariableTable targetTable;
            	if( '@' == targetName[0]){
            		targetTable = AudioScriptEngine.getGlobalVars();
            	} else {
            		targetTable = AudioScriptEngine.getLocalVars();
            	}
            	// A non-zero type is copied as string bytes; type 0 is copied as a number.
            	if( 0 != entry.getType() ){
            		targetTable.setString(targetName, entry.getBytes());
            	} else {
            		targetTable.setNumber(targetName, entry.getInt());
            	}
            	variableTable.clearVariables();
            }			
			break;
		}
}
	}

	
	/**
	 * Splits the engine's soft data by a separator and stores the piece at the given index; if the
	 * split yields a, b and c, index 1 stores b. An index past the last piece, or no soft data,
	 * stores AudioScriptEngine.nulTerminator.
	 */
	private void cacheValue(){
and:{
		int i = 1;
		switch( argCount ){
		default:
		{logArgCountError();}break and;
		case 3:
			break;
		}
		
		targetName = readStringArg(i++);
		
		byte[]key = readStringArg(i++);
		int hit = readIntArg(i);
		
		byte[] value = AudioScriptEngine.nulTerminator;
		
		byte[] soft = AudioScriptEngine.getSoftData();
		if( null != soft && 0 < soft.length) {			
			byte[][] values;
			// エスケープ表記の区切り文字を実際の改行に置き換える
			if( 2 == CStrings.cstrLength(key) ){
				if( '\\' == (key[0]&0xff) && 'n' == (key[1]&0xff) ){
					key = "\n\0".getBytes();
				}
			} else if( 4 == CStrings.cstrLength(key) && ( ( '\\' == (key[2]&0xff) && 'n' == (key[3]&0xff)) &&
					( '\\' == (key[0]&0xff) && 'r' == (key[1]&0xff)))){
				key = "\r\n\0".getBytes();
			}

			values = CStrings.split(soft, key);
			if( hit < values.length ){
				value = values[hit];
			}
		}
		if( '@' == targetName[0] ){
			AudioScriptEngine.getGlobalVars().setString(targetName, value );
		} else {
			AudioScriptEngine.getLocalVars().setString(targetName, value );
		}
}
	}
	
	/**
	 * Stores, as a string, the applet property named by argument 2.
	 */
	private void appValue(){
and:{
		int i = 1;
		switch( argCount ){
		default:
		{logArgCountError();}break and;
		case 2:
			break;
		}
		
		byte[] pBuffer;

		targetName = readStringArg(i++);
		
		pBuffer = readStringArg( i );
			
		String value = CApplet.getProperty(CStrings.fromCString(pBuffer));
		pBuffer = CStrings.toCString(value);
	
		if( '@' == targetName[0] ){
			AudioScriptEngine.getGlobalVars().setString(targetName, pBuffer);
		} else {
			AudioScriptEngine.getLocalVars().setString(targetName, pBuffer );
		}
}
	}
	
	
	
	/**
	 * Takes the target, a source string, a start and an end. The end applies to the text returned
	 * from start, so it counts from there: when more than end characters remain, a NUL is written
	 * at index end. A null result from cstrFrom stores AudioScriptEngine.nulTerminator.
	 */
	private void extractValue(){
and:{
		int i = 1;
		switch( argCount ){
		default:
		{logArgCountError();}break and;
		case 4:
			break;
		}
		
		int start, end;
		byte[] value;

		targetName = readStringArg(i++);
		
		value = readStringArg( i++ );
		start = readIntArg(i++);
		end = readIntArg(i);
		
		value = CStrings.cstrFrom(value, start);
		if(null == value){
			value = AudioScriptEngine.nulTerminator;
		} else if( end < CStrings.cstrLength(value) ){
			value[end] = '\0';
		}
		
		
		if( '@' == targetName[0] ){
			AudioScriptEngine.getGlobalVars().setString(targetName, value );
		} else {
			AudioScriptEngine.getLocalVars().setString(targetName, value );
		}
}
	}
	
}
