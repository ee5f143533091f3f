/*
 * Base class for script commands: it classifies a script line, builds the matching command
 * subclass, splits the line into arguments, and turns argument text into ints, strings, colors,
 * key codes and keyword choices. createCommand expands aliases, asks commandFlags for an id with a
 * class number in bits 16 and up and a command number in the low 16 bits, and constructs the
 * subclass for that class. The subclass constructor copies the line and records where each
 * comma-separated argument begins. Subclasses read arguments by 1-based number through the read
 * helpers, all of which pass through the shared static scratchBuffer, and getState drives them by
 * parsing once and then executing.
 */
import java.util.Calendar;

/**
 * スクリプトコマンド基底クラス
 */
public abstract class ScriptCommand{
  /**
   * Every keyword ends with an explicit \0 so it can be compared with the null-terminated C-string
   * helpers in CStrings.
   */
  public static byte[] saveDateKey = "SAVEDATE_\0".getBytes();
  public static byte[] saveUsedKey = "SAVEUSED_\0".getBytes();
  public static byte[] httpPrefix = "http://\0".getBytes();
  //コマンド別各種予約語辞書
  public static byte[] onKeyword = "ON\0".getBytes();
  public static byte[] offKeyword = "OFF\0".getBytes();
  public static byte[] inKeyword = "IN\0".getBytes();
  public static byte[] outKeyword = "OUT\0".getBytes();
  public static byte[] enabledKeyword = "ENABLED\0".getBytes();
  public static byte[] disabledKeyword = "DISABLED\0".getBytes();
  public static byte[] fastKeyword = "FAST\0".getBytes();
  public static byte[] normalKeyword = "NORMAL\0".getBytes();
  public static byte[] slowKeyword = "SLOW\0".getBytes();
  public static byte[] syncKeyword = "SYNC\0".getBytes();
  public static byte[] asyncKeyword = "ASYNC\0".getBytes();
  public static byte[] callKeyword = "CALL\0".getBytes();
  public static byte[] jumpKeyword = "JUMP\0".getBytes();
  public static byte[] verticalKeyword = "VERTICAL\0".getBytes();
  public static byte[] horizontalKeyword = "HORIZONTAL\0".getBytes();
  public static byte[] areaKeyword = "AREA\0".getBytes();
  public static byte[] freeKeyword = "FREE\0".getBytes();
  public static byte[] temporaryKeyword = "TEMPORARY\0".getBytes();
  public static byte[] archiveKeyword = "ARCHIVE\0".getBytes();
  public static byte[] systemDataKeyword = "SYSTEMDATA\0".getBytes();
  public static byte[] gameDataKeyword = "GAMEDATA\0".getBytes();
  public static byte[] cacheDataKeyword = "CACHEDATA\0".getBytes();
  public static byte[] yearKeyword = "YEAR\0".getBytes();
  public static byte[] monthKeyword = "MONTH\0".getBytes();
  public static byte[] dayKeyword = "DAY\0".getBytes();
  public static byte[] hourKeyword = "HOUR\0".getBytes();
  public static byte[] minuteKeyword = "MINUTE\0".getBytes();
  public static byte[] secondKeyword = "SECOND\0".getBytes();
  public static byte[] labelKeyword = "[LABEL]\0".getBytes();
  public static byte[] noWaitKeyword ="<NOWAIT>\0".getBytes();

  //カラーキーワード辞書
  public static byte[][] colorNames = {
    "BLACK\0".getBytes(),
    "RED\0".getBytes(),
    "GREEN\0".getBytes(),
    "YELLOW\0".getBytes(),
    "BLUE\0".getBytes(),
    "MAGENTA\0".getBytes(),
    "CYAN\0".getBytes(),
    "WHITE\0".getBytes(),
    "GRAY\0".getBytes()
  };
  /**
   * Parallel to colorNames by index; every entry has alpha 0xff, so a named color is always
   * opaque.
   */
  public static int[] colorValues = {
    0xff000000,
    0xffff0000,
    0xff00ff00,
    0xffffff00,
    0xff0000ff,
    0xffff00ff,
    0xff00ffff,
    0xffffffff,
    0xff808080
  };

  //キーマクロ辞書
  public static byte[] keyPrefix = "KEY_\0".getBytes();
  /**
   * Compared against the text after the KEY_ prefix; parallel to keyCodes by index, so KEY_UP at
   * index 12 maps to BUTTON_UP.
   */
  public static byte[][] keyNames = {
    "0\0".getBytes(),
    "1\0".getBytes(),
    "2\0".getBytes(),
    "3\0".getBytes(),
    "4\0".getBytes(),
    "5\0".getBytes(),
    "6\0".getBytes(),
    "7\0".getBytes(),
    "8\0".getBytes(),
    "9\0".getBytes(),
    "*\0".getBytes(),
    "#\0".getBytes(),
    "UP\0".getBytes(),
    "DOWN\0".getBytes(),
    "LEFT\0".getBytes(),
    "RIGHT\0".getBytes(),
    "SELECT\0".getBytes(),
    "SOFT1\0".getBytes(),
    "SOFT2\0".getBytes()
  };
  /**
   * Parallel to keyNames by index. The bits are not in name order: DOWN lies above LEFT and RIGHT.
   */
  public static int[] keyCodes = {
    InputState.BUTTON_0,
    InputState.BUTTON_1,
    InputState.BUTTON_2,
    InputState.BUTTON_3,
    InputState.BUTTON_4,
    InputState.BUTTON_5,
    InputState.BUTTON_6,
    InputState.BUTTON_7,
    InputState.BUTTON_8,
    InputState.BUTTON_9,
    InputState.BUTTON_STAR,
    InputState.BUTTON_POUND,
    InputState.BUTTON_UP,
    InputState.BUTTON_DOWN,
    InputState.BUTTON_LEFT,
    InputState.BUTTON_RIGHT,
    InputState.BUTTON_FIRE,
    InputState.BUTTON_SOFT_LEFT,
    InputState.BUTTON_SOFT_RIGHT
  };

  //整列位置辞書
  public static byte[][] alignNames = {
    "ALIGN_LT\0".getBytes(),
    "ALIGN_LM\0".getBytes(),
    "ALIGN_LB\0".getBytes(),
    "ALIGN_CT\0".getBytes(),
    "ALIGN_CM\0".getBytes(),
    "ALIGN_CB\0".getBytes(),
    "ALIGN_RT\0".getBytes(),
    "ALIGN_RM\0".getBytes(),
    "ALIGN_RB\0".getBytes()
  };
  /**
   * Parallel to alignNames by index; readAlign falls back to the first entry when no name matches.
   */
  public static int[] alignValues = {
    20,
    6,
    36,
    17,
    3,
    33,
    24,
    10,
    40
  };

  public static final int flagMask = (1<<4);
  /**
   * Both sit above the class range used by the bases below; commandFlags returns flagCommandError
   * when no command name matches, and createCommand treats that as undefined.
   */
  public static final int flagCommandError = 1 << 28;
  public static final int flagNoCommand = 1 << 29;
  public static final int flagNone = 0;
  /**
   * Each base puts a class number in bits 16 and up, leaving the low 16 bits for the command
   * number, e.g. flagTextWindowBase | 0xf0 is 0x100f0.
   */
  public static final int flagTextWindowBase = 1 << 16;
  public static final int flagScreenBase = 2 << 16;
  public static final int flagSpriteBase = 3 << 16;
  public static final int flagDrawBase = 4 << 16;
  public static final int flagValueBase = 5 << 16;
  public static final int flagSystemBase = 6 << 16;
  public static final int flagConditionBase = 7 << 16;
  public static final int flagMenuBase = 8 << 16;
  public static final int flagFieldBase = 9 << 16;
  public static final int flagAliasBase = 10 << 16;
  public static final int flagPuzzleBase = 11 << 16;

  /**
   * Together these split a command id: createCommand switches on the class bits and passes the
   * value bits to the subclass constructor.
   */
  public static final int flagClassMask = ~((1<<16)-1);
  public static final int flagValueMask = (1<<16)-1;

  //拡張ステート定数
  public static final int ifStateOff = 0;
  public static final int ifStateOn = 1;

  public static final int sideNone = 0;
  public static final int sideFirst = 1;
  public static final int sideSecond = 2;
  public static final int sideThird = 3;
  public static final int sideFourth = 4;
  public static final int sideFifth = 5;
  public static final int sideSixth = 6;
  public static final int sideSeventh = 7;
  public static final int sideEighth = 8;
  public static final int sideNinth = 9;

  public static final int modeFirst = 0;
  public static final int modeSecond = 1;
  public static final int modeThird = 2;
  public static final int modeFourth = 3;
  public static final int modeFifth = 4;

  //コマンドクラスインスタンス配列
  public static ScriptCommand[] commandTypes = {
    new FlowCommand() ,                //0
    new CScreenCommand() ,             //1
    new SpriteCommand() ,              //2
    new DrawEffect() ,                 //3
    new ValueCommand() ,               //4
    new SystemEffect() ,               //5
    new ConditionalBlock() ,           //6
    new MenuCommandHandler() ,         //7
    new TextWindowCommands() ,         //8
    new FieldCommand() ,               //9
    new AliasCommand() ,               //10
    new PuzzleCommand()                //11
  };

  /**
   * 内部標準バッファ
   */
  protected static byte[] scratchBuffer = new byte[512];

  //現在のコマンドの解釈対象行内容
  protected byte[] resolvedLine;
  //状態
  protected int state;
  //コマンドID
  protected int index;
  //現在行の解析結果
  protected int currentLine;
  //次行の解析結果
  protected int nextLine;
  //アクティブなスクリプトファイル
  protected TextFile scriptFile;

  //引数解析用に複製した行内容
  protected byte[] sourceLine;
  //スクリプト中の行番号
  protected int lineNumber;
  //スクリプト中の次行オフセット
  protected int nextIndex;

  //sourceLineの引数先頭位置配列
  protected int[] argStarts;
  //argsの要素数
  protected int argCount;
  //maskOutで除去するビット
  protected int unsetMask;

  public int getCurrentLine(){ return currentLine;}
  public int getNextLine(){ return nextLine;}
  public byte[] getResolvedLine(){ return resolvedLine;}
  public int getLineNumber(){return lineNumber;};
  /**
   * Clears the bits in unsetMask; the constructor sets it to 0, so the value passes unchanged
   * until a subclass sets bits.
   */
  public int maskOut(int value){  return value & ~unsetMask;}

  /**
   * commandFlags adds this to a name's index in getNames, so the order of a subclass's names fixes
   * its command numbers.
   */
  public abstract int getClassId();
  public abstract byte[][] getNames();
  /**
   * getState calls parseOnce only while state is 0, so a subclass has to move state past 0 or
   * parsing repeats on every call.
   */
  protected abstract void parseOnce();
  protected abstract void execute();

  /**
   * Used for the prototypes in commandTypes, which this class only asks for getNames and
   * getClassId; their line fields stay unset.
   */
  public ScriptCommand() {
  }

  /**
   * Copies the script line and splits it into argument ranges; cmdIndex is the low 16-bit command
   * number from createCommand.
   */
  public ScriptCommand(int cmdIndex,TextFile file,int lineNo){
    index = cmdIndex;
    state = 0;
    currentLine = 0;
    scriptFile = file;
    lineNumber = lineNo;

    // A private copy is needed because the argument scan below overwrites quote characters with
    // spaces.
    sourceLine = CStrings.cstrDuplicate( file.getPage(lineNo));

    unsetMask = 0;
    //コマンドタグ"]" 直後のスペースを読み飛ばす
    int pos = 0;
    while(sourceLine[pos] != 0){
      if(sourceLine[pos] == ']'){
        // Only one space after ']' is skipped; further spaces stay in the first argument and are
        // removed later by trimming.
        if(sourceLine[pos+1] == ' '){
          pos++;
          pos++;
        }else{
          pos++;
        }
        break;
      }
      pos++;
    }


    //引数を分割
    if( sourceLine[pos] != 0){
      // Slot 0 is the first argument's start and slot k the start of argument k+1, which gives
      // room for 15 arguments.
      argStarts = new int[16];
      argStarts[0] = pos;
      argCount = 0;

      while(sourceLine[pos] != 0){
        // Quote marks become spaces and the scan jumps to the closing quote, so commas inside
        // quotes do not split arguments. Trimming later removes the former quotes. An unclosed
        // quote runs to the end of the line, stopping on the last character before the terminator.
        if('"' == sourceLine[pos]){
          sourceLine[pos] = ' ';
          pos = CStrings.indexOfCharFrom(sourceLine,pos + 1, '"');
          if(-1 != pos){
            sourceLine[pos] = ' ';
          }else{
            pos = CStrings.cstrLength(sourceLine) - 1;
          }
        }
        if( ',' == sourceLine[pos]){
          // A comma records the next argument's start one byte past it, so copyArg can subtract
          // one to drop the comma.
          argStarts[++argCount] = pos+1;
        }
        pos++;
      }
      // The last entry points one past the terminator. For "[CMD] a,b": starts are 6, 8 and 10,
      // argCount is 2, arg 1 has length 8-6-1 = 1 and arg 2 has length 10-8 = 2, which copies "b"
      // plus its terminator.
      argStarts[++argCount] = pos+1;
    }else{
      // With no arguments argStarts stays null, which copyArg tolerates because any argNo of 1 or
      // more exceeds argCount.
      argCount = 0;
    }
    // nextIndex starts at the following line; subclasses may change it.
    nextIndex = lineNo + 1 ;
  }
    /**
     * 必要に応じて解析・実行し、現在の状態を返す
     */
  public int getState(){
    // Case 0 falls through, so the first call parses and then executes in the same call; states 1
    // and 4 only execute, and any other state just returns.
    switch(state){
      case 0:
        parseOnce();
      case 1:
      case 4:
        execute();
    }
    return state;
  }

  protected void reset(){

  }

  /**
   * Stores the line into resolvedLine and returns a code: a line starting with '#' gives 2 in mode
   * 0 and otherwise 6 or 4; any other line gives 1 in mode 0 and otherwise 5 or 3. With pre true
   * the code goes to nextLine, otherwise to currentLine.
   */
  public int parseLine(int mode, byte[] line ,boolean pre){
    int result;
    int index = 0;

    // A leading '#' keeps the whole line raw instead of cutting it at the '#'.
    if(line[index] == '#'){
      if(mode == 0){
        storeLineRaw(line);
        result = 2;
      }else{
        storeLineRaw(line);
        if(pre){
          result = 6;
        }else{
          result = 4;
        }
      }
    }else{
      if(mode == 0){
        storeLine(line);
        result = 1;
      }else{
        storeLine(line);
        if(pre){
          result = 5;
        }else{
          result = 3;
        }
      }
    }

    if( ! pre){
      currentLine = result;
    }else{
      nextLine = result;
    }
    return result;
  }

  /**
   * The local scratchBuffer shadows the static one, so this does not disturb argument text being
   * read; the +5 gives headroom beyond the terminator.
   */
  protected void storeLine( byte[] line){
    int bufferLen = CStrings.cstrLength(line) + 5;
    byte[] scratchBuffer = new byte[bufferLen];
    resolvedLine = new byte[bufferLen];
    CStrings.strcpyTerminated(resolvedLine, line);
    int index = CStrings.indexOfChar(resolvedLine, '#');
    if( index >= 0){
      //コメントの位置で行の内容を分ける
      CStrings.copyTerminated( scratchBuffer, resolvedLine,index);
      // Terminating at the '#' cuts off the comment part of the line.
      resolvedLine[index] = 0;
    }else{
      scratchBuffer[0] = '\0';
    }

    CStrings.strcpy(resolvedLine,scratchBuffer);
  }

  protected void storeLineRaw( byte[] line){
    int len = CStrings.cstrLength(line) + 1;
    resolvedLine = new byte[len];
    CStrings.strcpyTerminated(resolvedLine, line);
  }


  /**
   * Copies argument argNo, 1-based, into dst as a terminated string; numbers beyond argCount give
   * an empty string, and argNo must not be 0.
   */
  private void copyArg(byte[] dst, int argNo){
    int len;
    if(argNo > argCount){
      len = 0;
    }else{
      len = argStarts[argNo] - argStarts[argNo -1];
      if(argNo != argCount){
        len--;  //コンマを含まないので
      }
      CStrings.strncpyOffset(dst, sourceLine, argStarts[argNo -1],len);
    }
    // Terminates at len; for the last argument this overwrites the copied terminator byte with
    // another 0.
    dst[len] = 0;
  }

  /**
   * An argument of only spaces counts as empty because the text is trimmed first.
   */
  protected boolean isArgEmpty(int argNo){
    copyArg(scratchBuffer,argNo);
    TextFile.trim(scratchBuffer,scratchBuffer);
    return scratchBuffer[0] == 0;

  }

  protected byte[] readStringArg(int argNo){
    byte[] result;
    copyArg(scratchBuffer,argNo);
    TextFile.trim(scratchBuffer,scratchBuffer);
    // A leading '$' makes the argument a variable reference; the name passed on is everything
    // after the '$'.
    if( scratchBuffer[0] == '$'){
      byte[] varName = CStrings.cstrFrom(scratchBuffer,1);
      // '@' right after '$' selects the global table, so "$@count" is looked up globally and
      // "$count" locally; the '@' stays in the name.
      if( scratchBuffer[1] == '@' ){
        result = AudioScriptEngine.getGlobalVars().getStringByName(varName);
      }else{
        result = AudioScriptEngine.getLocalVars().getStringByName(varName);
      }
    }else{
      result = scratchBuffer;
    }

    // The result is copied into an exact-size array because scratchBuffer is overwritten by the
    // next argument read.
    int len = CStrings.cstrLength(result)+1;
    byte[] res = new byte[len];
    CStrings.copyBytes(res,result,len);
    return res;

  }


  protected void readArgTo( byte[] dst, int argNo){
    copyArg(scratchBuffer,argNo);
    TextFile.trim(scratchBuffer,scratchBuffer);
    // Most callers pass scratchBuffer itself, in which case the trimmed text is already in place
    // and no copy is made.
    if(dst != scratchBuffer){
      CStrings.strcpyTerminated(dst,scratchBuffer);
    }
  }

  /**
   * Like readArgTo but writes the trimmed argument starting at offset ndx of dst.
   */
  protected void readArgAt( byte[] dst, int ndx, int argNo){
    copyArg(scratchBuffer,argNo);
    TextFile.trim(scratchBuffer,scratchBuffer);
    if(dst != scratchBuffer){
      CStrings.copyToOffset(dst,ndx, scratchBuffer);
    }
  }

  /**
   * Fills results from consecutive arguments and returns the next unread number: three results
   * from argNo 2 read args 2, 3 and 4 and return 5.
   */
  protected int readIntArgs(int[] results,int argNo){
    int i , length;
    length = results.length;
    for( i =0; i< length; i++){
      results[i] = readIntArg( argNo + i);
    }
    return argNo + i;
  }

  /**
   * Errors are only logged; the value from evaluate is still returned, so callers always receive
   * an int.
   */
  protected int evalExpression( byte[] postfix){

    Expression exp = new Expression( postfix,0);

    if(exp.failed){
      logError("数式が不正です");
    }
    int result = exp.evaluate();
    if(exp.failed){
      logError("数式の評価でエラーが発生しました");
    }
    return result;
  }

  protected int readIntArg(int argNo){
//    例）
//    (1+1)*3 +($@CallCount - (2+1/1-3)) *(3+2)/($_counter +(( $@a +$@b*1)+1))
    copyArg(scratchBuffer,argNo);
    // The argument is handed to Expression untrimmed; a missing argument gives empty text.
    return evalExpression(scratchBuffer);
  }
  /**
   * The keyword helpers below share one pattern: trimmed text is compared against fixed keywords,
   * and unknown text is logged and replaced by a default.
   */
  protected boolean readOnOff(int argNo){
    readArgTo(scratchBuffer,argNo);
    if( 0 == CStrings.compareCStr(scratchBuffer,onKeyword)){
      return true;
    }else if( 0 == CStrings.compareCStr(scratchBuffer,offKeyword)){
      return false;
    }else{
      logError("ON/OFFを指定してください");
    }
    return false;
  }
  protected boolean readInOut(int argNo){
    readArgTo(scratchBuffer,argNo);
    if( 0 == CStrings.compareCStr(scratchBuffer,inKeyword)){
      return true;
    }else if( 0 == CStrings.compareCStr(scratchBuffer,outKeyword)){
      return false;
    }else{
      logError("IN/OUTを指定してください");
    }
    return false;
  }

  protected boolean readEnabled(int argNo){
    readArgTo(scratchBuffer,argNo);
    if( 0 == CStrings.compareCStr(scratchBuffer,enabledKeyword)){
      return true;
    }else if( 0 == CStrings.compareCStr(scratchBuffer,disabledKeyword)){
      return false;
    }else{
      logError("Enabled/Disabledを指定してください");
    }
    return false;
  }


  /**
   * Consumes the argument into scratchBuffer and ignores its text.
   */
  protected int readZero(int argNo){
    readArgTo(scratchBuffer,argNo);
    return 0;
  }

  /**
   * mode is the argument number holding YEAR, MONTH, DAY, HOUR, MINUTE or SECOND; unknown text
   * returns 0 without logging.
   */
  protected int readDateField(int mode){
    readArgTo(scratchBuffer,mode);
    //時刻で取得
    Calendar now = Calendar.getInstance();

    if( 0 == CStrings.compareCStr(scratchBuffer,yearKeyword)){
      return now.get(Calendar.YEAR);
    }else if( 0 == CStrings.compareCStr(scratchBuffer,monthKeyword)) {
      // Calendar.MONTH counts from 0, so 1 is added to return 1 for January.
      return now.get(Calendar.MONTH) + 1;
    }else if( 0 == CStrings.compareCStr(scratchBuffer,dayKeyword)) {
      return now.get(Calendar.DATE);
    }else if( 0 == CStrings.compareCStr(scratchBuffer,hourKeyword)) {
      return now.get(Calendar.HOUR_OF_DAY);
    }else if( 0 == CStrings.compareCStr(scratchBuffer,minuteKeyword)) {
      return now.get(Calendar.MINUTE);
    }else if( 0 == CStrings.compareCStr(scratchBuffer,secondKeyword)) {
      return now.get(Calendar.SECOND);
    }
    return 0;
  }

  protected boolean readSync(int argNo){
    readArgTo(scratchBuffer,argNo);
    if( 0 == CStrings.compareCStr(scratchBuffer,syncKeyword)){
      return true;
    }else if( 0 == CStrings.compareCStr(scratchBuffer,asyncKeyword)){
      return false;
    }else{
      logError("Sync/ASyncを指定してください");
    }
    return false;
  }

  /**
   * Named colors are tried first, then 6 or 8 hex digits; any other length logs and returns -1.
   */
  protected int readColor(int argNo){
    int result = -1;
    int argCount = colorNames.length;
    readArgTo(scratchBuffer,argNo);

    for(int ndx = 0; ndx < argCount; ndx++){
      if(0 == CStrings.compareCStr(scratchBuffer,colorNames[ndx])){
        return colorValues[ndx];
      }
    }

    int length = CStrings.cstrLength(scratchBuffer);
    if( length != 6 && length != 8 ){
      logError("色を指定してください");
      return result;
    }else{
      // An 8-digit value keeps its own alpha byte; a 6-digit one has alpha forced to 0xff, so
      // "FF8000" becomes 0xFFFF8000.
      result = CStrings.parseHex(scratchBuffer);
      if(length == 6){
        //RGB指定の場合は不透明にする
        result = result | 0xff000000;
      }
    }
    return result;
  }

  /**
   * Accepts KEY_ followed by a name in keyNames and returns the matching code, e.g. "KEY_UP" gives
   * BUTTON_UP; anything else logs and returns 0.
   */
  protected int readKeyCode(int argNo){
    int k,keyIndex, keyPrefixLength;
    int result = 0;
    readArgTo(scratchBuffer,argNo);
    keyIndex = CStrings.indexOfBytes(scratchBuffer,keyPrefix);
    if(-1 != keyIndex){
      // The name is taken from offset 4 of the argument, the length of "KEY_", measured from the
      // start of the buffer.
      byte[] keyName = CStrings.cstrFrom(scratchBuffer,CStrings.cstrLength(keyPrefix));
      Log.logInfo("ReplaceCode " + CStrings.fromCString(keyName));
      keyIndex = -1;
      for( k =0,keyPrefixLength = keyNames.length; k < keyPrefixLength; k++){
        if( 0 == CStrings.compareCStr(keyName,keyNames[k])){
          result = keyCodes[k];
          keyIndex = k;
          break;
        }
      }
      if(keyIndex != -1){
        return result;
      }
    }
    logError("キーマクロを指定してください " + CStrings.fromCString(scratchBuffer));
    return result;

  }

  /**
   * Unknown names fall back silently to the first align value, with no log.
   */
  protected int readAlign(int argNo){
    int k,limit;
    limit = alignNames.length;
    readArgTo(scratchBuffer,argNo);
    for(k = 0; k < limit; k++){
      if(0 == CStrings.compareCStr(scratchBuffer,alignNames[k])){
        return alignValues[k];
      }
    }
    return alignValues[0];
  }

  /**
   * CALL gives 1 and JUMP gives 0; anything else logs and returns 0.
   */
  protected int readCallJump(int argNo){
    readArgTo(scratchBuffer,argNo);
    if( 0 == CStrings.compareCStr(scratchBuffer,callKeyword)){
      return 1;
    }else if( 0 == CStrings.compareCStr(scratchBuffer,jumpKeyword)){
      return 0;
    }else{
      logError("Call/Jumpを指定してください");
    }
    return 0;
  }

  /**
   * テキストレイアウトを読み取る
   */
  protected int readLayout(int argNo){
    // VERTICAL gives 1, HORIZONTAL 2, FREE 3 and AREA 4; anything else logs and falls back to 1.
    readArgTo(scratchBuffer,argNo);
    if( 0 == CStrings.compareCStr(scratchBuffer,verticalKeyword)){
      return 1;
    }else if( 0 == CStrings.compareCStr(scratchBuffer,horizontalKeyword)){
      return 2;
    }else if( 0 == CStrings.compareCStr(scratchBuffer,freeKeyword)){
      return 3;
    }else if( 0 == CStrings.compareCStr(scratchBuffer,areaKeyword)){
      return 4;
    }else{
      logError("Vertical/Horizonal/Free/Areaを指定してください");
    }
    return 1;
  }

  /**
   * SYSTEMDATA gives 0, GAMEDATA 1 and CACHEDATA 2; anything else logs and returns 1.
   */
  protected int readFileId(int argNo){
    readArgTo(scratchBuffer,argNo);
    if( 0 == CStrings.compareCStr(scratchBuffer,systemDataKeyword)){
      return 0;
    }else if( 0 == CStrings.compareCStr(scratchBuffer,cacheDataKeyword)) {
      return 2;
    }else if( 0 == CStrings.compareCStr(scratchBuffer,gameDataKeyword)) {
      return 1;
    }else{
      logError("ReadFileID 指定が異なります。"+ CStrings.fromCString(scratchBuffer));
    }
    return 1;
  }

  /**
   * TEMPORARY gives 0 and ARCHIVE 1; anything else logs and returns 0.
   */
  protected int readAccessId(int argNo){
    readArgTo(scratchBuffer,argNo);
    if( 0 == CStrings.compareCStr(scratchBuffer,temporaryKeyword)){
      return 0;
    }else if( 0 == CStrings.compareCStr(scratchBuffer,archiveKeyword)) {
      return 1;
    }else{
      logError("ReadAccessID 指定が異なります。"+ CStrings.fromCString(scratchBuffer));
    }
    return 0;
  }

  public void logError(String msg){
    // The line number is shown 1-based; sourceLine is the copy scanned by the constructor, so
    // quotes in it appear as spaces.
    Log.logError(msg + " " + CStrings.fromCString(scriptFile.getData()) + "(" + (lineNumber + 1) + "行目)" + CStrings.fromCString(sourceLine));
  }

  protected void logArgCountError(){
    logError("引数の数が合いません " + argCount + " ");
  }

  protected void logSyntaxError(){
    logError("文法エラーです ");
  }

  /**
   * Turns a KEY_ macro into the decimal text of its key code, or "0"-style text of code 0 when
   * nothing matches.
   */
  public static byte[] replaceText(byte[] buffer){


    byte[] keyIndex = null;

    int key = replaceCode(buffer);
    keyIndex = CStrings.formatInt(key);

    Log.logInfo("ReplaceText " + CStrings.fromCString(buffer) +" "+ CStrings.fromCString(keyIndex));
    return keyIndex;

  }

  public static int replaceCode( byte[] text){
    int result = 0;
    int keyIndex = CStrings.indexOfBytes(text,keyPrefix);
    if(-1 != keyIndex){
      // The name is read from one byte past the prefix length, so one character after "KEY_" is
      // skipped before comparing.
      byte[] keyName = CStrings.cstrFrom(text,CStrings.cstrLength(keyPrefix) +1);
      int length = keyNames.length;

      for( int k =0; k < length; k++){
        if( 0 == CStrings.compareCStr(keyName,keyNames[k])){
          result = keyCodes[k];
          break;
        }
      }
    }

    Log.logInfo("ReplaceCode " + CStrings.fromCString(text) + " " + result);
    return result;
  }

  /**
   * Returns null for blank or comment lines, bare flagNoCommand ids and undefined commands.
   */
  public static ScriptCommand createCommand(TextFile file, int index ,boolean mode ){
    int idBase, commandId, commandValue;

    // Aliases are expanded into the file's page first, so classification and the subclass
    // constructor both see the expanded text.
    file.setPage(index,AliasTable.expandAliases(file.getPage(index)));
    commandId = commandFlags(file.getPage(index));

    ScriptCommand cmd;
    idBase = commandId & flagClassMask;
    commandValue = commandId & flagValueMask;
    switch(idBase){
      case flagNone:
        return null;
      case flagTextWindowBase:
        cmd = new TextWindowCommands(commandValue,file,index);
        break;
      case flagScreenBase:
        cmd = new CScreenCommand(commandValue,file,index);
        break;
      case flagSpriteBase:
        cmd = new SpriteCommand(commandValue,file,index);
        break;
      case flagDrawBase:
        cmd = new DrawEffect(commandValue,file,index);
        break;
      case flagValueBase:
        cmd = new ValueCommand(commandValue,file,index);
        break;
      case flagSystemBase:
        cmd = new SystemEffect(commandValue,file,index);
        break;
      case flagConditionBase:
        cmd = new ConditionalBlock(commandValue,file,index);
        break;
      case flagMenuBase:
        cmd = new MenuCommandHandler(commandValue,file,index);
        break;
      case flagFieldBase:
        cmd = new FieldCommand(commandValue,file,index);
        break;
      case flagAliasBase:
        cmd = new AliasCommand(commandValue,file,index);
        break;
      case flagPuzzleBase:
        cmd = new PuzzleCommand(commandValue,file,index);
        break;
      case flagNoCommand:
        // An id in the flagNoCommand class with non-zero low bits builds a FlowCommand; the bare
        // flagNoCommand value yields null.
        if(commandId != flagNoCommand){
          cmd = new FlowCommand(commandValue,file,index);
          break;
        }
        return null;
      default:
        // Reached for flagCommandError and any unknown class bits; the line number is logged
        // 1-based.
        Log.logError("未定義のコマンドです。" + CStrings.fromCString(file.getData()) +"(" + (index+1) + ") " + CStrings.fromCString(file.getPage(index)));
        return null;
    }
    return cmd;
  }


  /**
   * Returns flagNone for blank lines or lines starting with ';' or '/', text-window command 0xf0
   * for text that is not a closed tag, the matching class id plus name index for a known tag, or
   * flagCommandError.
   */
  public static int commandFlags (byte[] line){
    int commandBase;
    int commandIndex , length, nameCount;


    if(line[0] == 0){
      //ブランク行
      return flagNone;
    }else if( line[0] == ';' || line[0] == '/'){
      return flagNone;  //コメントで空行相当

    }else if(line[0] != '['){
      //タグ以外の文のみが続く場合は表示命令とみなす
      return flagTextWindowBase | 0xf0;
    }else if(0 > CStrings.indexOfChar(line,']')){
      //閉じていないタグも表示命令とみなす
      return flagTextWindowBase | 0xf0;
    }

    // Names are tried in the current order of the shared commandTypes array, and the first type
    // with a matching name wins.
    for( commandBase = 0, length = commandTypes.length; commandBase < length; commandBase++){
      byte[][] names;
      names = commandTypes[commandBase].getNames();

      for(commandIndex = 0 , nameCount = names.length; commandIndex <nameCount ;commandIndex++){
        // A match requires the name at position 0 of the line.
        if(0 == CStrings.indexOfBytes( line,names[commandIndex])){
          int moveCount = 0;
          // Each match swaps the found type up to three places toward the front, so often-used
          // types are found sooner; a type found at position 5 ends at 2, one at 1 stops at 0.
          while(moveCount < 3){
            //見つかったコマンド種別を検索順の先頭側へ最大3つ移動する
            if(commandBase == 0){
              break;
            }

            ScriptCommand cmd = commandTypes[commandBase];
            commandTypes[commandBase] = commandTypes[commandBase-1];
            commandTypes[commandBase-1] = cmd;
            moveCount++;
            commandBase--;
          }
          // commandBase moves with the swapped instance, so it still indexes the matched type
          // here.
          return commandTypes[commandBase].getClassId() + commandIndex;
        }
      }
    }
    return flagCommandError;

  }

  /**
   * 共通処理としてエフェクトを発生させる
   * @param argNo 引数開始位置
   * @param next Effect.createへ渡すフラグ
   * @param args 各引数の既定値
   * @return 生成したエフェクト。種別が該当しない場合はnull
   */
  protected Effect createEffect(int argNo,boolean next,int[] args ){
    int hTransition = args[0];
    int time = args[1];
    int src1 = args[2];
    int src2 = args[3];
    int src3 = args[4];

    // Arguments are optional from the end: each one is read only if argCount reaches it, otherwise
    // the default from args stays; the transition read here decides the layout below.
    if(argCount >= argNo){
      hTransition = Effect.analyze(readStringArg(argNo++));
    }
    if(argCount >= argNo){
      time = readIntArg(argNo++);
    }

    // The class bits of the analysed transition choose the argument layout. A sprite effect takes a
    // color and two ints, a screen effect two ints, and any other class returns null.
    switch(hTransition & flagClassMask){
      case Effect.kindSprite:
        if(argCount >= argNo){
          src1 = readColor(argNo++);
        }
        if(argCount >= argNo){
          src2 = readIntArg(argNo++);
        }
        if(argCount >= argNo){
          src3 = readIntArg(argNo);
        }
        break;
      case Effect.kindScreen:
        if(argCount >= argNo){
          src1 = readIntArg(argNo++);
        }
        if(argCount >= argNo){
          src2 = readIntArg(argNo++);
        }
        break;
      default:
        Log.logInfo("Effect None");
        return null;
    }
    Log.logInfo("EffectID " + hTransition + " Time:" + time);
    // The three source values are passed boxed; for a screen effect src3 keeps its default.
    return Effect.create(hTransition,next,time,new Object[]{new Integer(src1),new Integer(src2),new Integer(src3)});
  }
}
