/**
 * Script command that handles [IF], [IF-SAME], [IF-SJIS], [ELSE] and [ENDIF] lines, picked by the
 * inherited index. The constructor checks the argument count. parseOnce scans the script forward
 * once to record the line numbers of the matching [ELSE] and [ENDIF] in elseLine and endIfLine.
 * execute then evaluates the condition and sets nextIndex from those stored lines to jump. Both
 * steps leave state at 3.
 */
public class ConditionalBlock extends ScriptCommand
{
	private static final int TOKEN_IF = 0;
	private static final int TOKEN_ELSE = 1;
	private static final int TOKEN_ENDIF = 2;
	private static final int TOKEN_IF_SAME = 3;
	private static final int TOKEN_IF_SJIS = 4;
	
	/**
	 * Indexed by the TOKEN_ constants, so the order of this table and of those constants must stay
	 * in step. The scanners match each entry as a byte substring anywhere in a line.
	 */
	public static byte conditionTokens[][] = {
		"[IF]\0".getBytes(),
		"[ELSE]\0".getBytes(),
		"[ENDIF]\0".getBytes(),
		"[IF-SAME]\0".getBytes(),
		"[IF-SJIS]\0".getBytes()
	};
	
	private int elseLine;
	private int endIfLine;
	private int nestingDepth;

	@Override
	public int getClassId()
	{
		return flagConditionBase;
	}

	@Override
	public byte[][] getNames()
	{
		return conditionTokens;
	}

	public ConditionalBlock()
	{
		super();
	}
	
	public ConditionalBlock( int commandId, TextFile pFile, int lineNumber )
	{
		super( commandId, pFile, lineNumber );
		
		// Only these pairings return early: IF with 0 or 1 arguments, IF-SAME with 0 or 2, and
		// IF-SJIS with 1. Every other token/count combination reaches logArgCountError.
		switch( argCount )
		{
		case 0:
			if( index != TOKEN_IF && index != TOKEN_IF_SAME ) { return; }
			break;
		case 1:
			if( index == TOKEN_IF ) { return; }
			if( index == TOKEN_IF_SJIS ) { return; }
			break;
		case 2:
			if( index == TOKEN_IF_SAME ) { return; }
			break;
		default:
			break;
		}
		logArgCountError();
	}

	@Override
	protected void parseOnce()
	{
		switch( index )
		{
		case TOKEN_IF:
		case TOKEN_IF_SAME:
		case TOKEN_IF_SJIS:
			scanForBranches();
			break;
		case TOKEN_ELSE:
			scanForEndIf();
			// An [ELSE] already knows its target at parse time, which is the line after its
			// matching [ENDIF].
			nextIndex = endIfLine + 1;
			break;
		case TOKEN_ENDIF:
			nextIndex = lineNumber + 1;
			break;
		}
		state = 3;
	}

	@Override
	protected void execute()
	{
		switch( index )
		{
		case TOKEN_IF:
			// When the condition is false, control jumps to the first line of the else body, or
			// past [ENDIF] when the block has no [ELSE].
			if( evaluateCondition() )
			{
				nextIndex = lineNumber + 1;
			}
			else if( elseLine != 0 )
			{	
				nextIndex = elseLine + 1;
			}
			else
			{
				nextIndex = endIfLine + 1;
			}
			break;
		case TOKEN_IF_SAME:
			if( evaluateIfSame() )
			{
				nextIndex = lineNumber + 1;
			}
			else if( elseLine != 0 )
			{	
				nextIndex = elseLine + 1;
			}
			else
			{
				nextIndex = endIfLine + 1;
			}
			break;
		case TOKEN_IF_SJIS:
			if( evaluateIfSjis() )
			{
				nextIndex = lineNumber + 1;
			}
			else if( elseLine != 0 )
			{	
				nextIndex = elseLine + 1;
			}
			else
			{
				nextIndex = endIfLine + 1;
			}
			break;
		case TOKEN_ELSE:
			// Reaching an [ELSE] means the true branch ran to its end, so the else body is
			// skipped.
			Log.logInfo( "eCMD_ELSE Goto Next " + (endIfLine + 1) + "行目" );
			nextIndex = endIfLine + 1;
			break;
		case TOKEN_ENDIF:
			nextIndex = lineNumber + 1;
			break;
		}
		state = 3;
	}
	
	
	/**
	 * Nested IF, IF-SAME and IF-SJIS lines raise the depth and each ENDIF lowers it, so only the
	 * ELSE and ENDIF at depth 0 belong to this block. A second ELSE at depth 0 logs an error, and
	 * the later line wins.
	 */
	private void scanForBranches()
	{
		int lineCount;
		int i;

		lineCount = scriptFile.getCount();
		nestingDepth = 0;
		for( i = lineNumber + 1; i < lineCount; ++i )
		{
			byte[] pLine;
			
			pLine = scriptFile.getPage( i );

			if( -1 != CStrings.indexOfBytes( pLine, conditionTokens[TOKEN_IF] ) )
			{
				++nestingDepth;
			}
			if( -1 != CStrings.indexOfBytes( pLine, conditionTokens[TOKEN_IF_SAME] )
				|| -1 != CStrings.indexOfBytes( pLine, conditionTokens[TOKEN_IF_SJIS] ) )
			{
				++nestingDepth;
			}

			if( -1 != CStrings.indexOfBytes( pLine, conditionTokens[TOKEN_ELSE] ) && 0 >= nestingDepth )
			{
				if( elseLine != 0 )
				{
					logError( "[If] 文中に [Else] が複数存在します" );
				}
				elseLine = i;
				Log.logInfo( "[Else] 登録 " + elseLine + "行目　" + CStrings.fromCString( pLine ) );
			}
			
			if( -1 != CStrings.indexOfBytes( pLine, conditionTokens[TOKEN_ENDIF] ) )
			{
				if( 0 >= nestingDepth )
				{
					endIfLine = i;
					Log.logInfo( "[EndIf] 登録 " + endIfLine + "行目　" + CStrings.fromCString( pLine ) );
					return;
				}
				--nestingDepth;
			}
		}
		logError( "[If] に対する [EndIf] が見つかりません" );
	}

	/**
	 * Uses the same depth rule as scanForBranches but ignores [ELSE] lines; it only finds the
	 * [ENDIF] that closes the enclosing block.
	 */
	private void scanForEndIf()
	{
		int lineCount;
		int i;

		lineCount = scriptFile.getCount();
		nestingDepth = 0;
		for( i = lineNumber + 1; i < lineCount; ++i )
		{
			byte[] pLine;
			pLine = scriptFile.getPage( i );

			if( -1 != CStrings.indexOfBytes( pLine, conditionTokens[TOKEN_IF] ) )
			{
				++nestingDepth;
			}
			if( -1 != CStrings.indexOfBytes( pLine, conditionTokens[TOKEN_IF_SAME] )
				|| -1 != CStrings.indexOfBytes( pLine, conditionTokens[TOKEN_IF_SJIS] ) )
			{
				++nestingDepth;
			}
			if( -1 != CStrings.indexOfBytes( pLine, conditionTokens[TOKEN_ENDIF] ) )
			{ 
				if( 0 >= nestingDepth )
				{
					endIfLine = i;
					return;
				}
				--nestingDepth;
			}
		}
		logError( "[EndIf] が見つかりませんでした" );
	}


	private boolean evaluateCondition()
	{
		// The expression is parsed from the first argument's offset in the raw line. Parse and
		// evaluation errors are logged but do not stop evaluation, and any nonzero result counts
		// as true.
		Expression expr = new Expression( sourceLine, argStarts[0] );
		if( expr.failed )
		{
			logError("条件式が不正です");
		}

		int result = expr.evaluate();
		if( expr.failed )
		{
			logError("条件式の評価でエラーが発生しました");
		}

		return 0 != result;
	}


	private boolean evaluateIfSame()
	{
		byte[] pLeft, pRight;
		
		switch( argCount )
		{
		case 2:
			pLeft = readStringArg( 1 );
			pRight = readStringArg( 2 );

			Log.logInfo( "pLeft=" + CStrings.fromCString( pLeft ) + ";" );
			Log.logInfo( "pRight=" + CStrings.fromCString( pRight ) + ";" );
			
			// True only when compareCStr reports the two C-strings as equal (result 0).
			return 0 == CStrings.compareCStr( pLeft, pRight );
		default:
			logArgCountError();
			return false;
		}
	}
	
	private boolean evaluateIfSjis()
	{
		byte[] pOperand;
		int length;

		switch( argCount )
		{
		case 1:
			pOperand = readStringArg( 1 );

			length = CStrings.cstrLength( pOperand );
			// An empty operand or an odd byte count is rejected at once.
			if( 0 == length || 0 != ( length & 1 ) )
			{
				return false;
			}

			for( int i = 0; i < length; i += 3 )
			{
				if( !CStrings.isMultiByteLead( pOperand, i ) )
				{
					return false;
				}
			}
			
			return true;
		default:
			logArgCountError();
			return false;
		}
	}
}
