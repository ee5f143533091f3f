/**
 * Drives a script-based game loop and its sound from static state. initialize builds the caches,
 * tables and defaults, startScript pushes the first page, and updateFrame runs once per frame.
 * Each frame first applies any scheduled save or load. It then runs page commands until
 * runCommands returns FLAG_OFF, maps a key press to a command, and draws the active scene. Script
 * pages sit on a stack indexed by callDepth, which jump, call, return and restart-line operations
 * push, replace or pop. Save data goes into numbered records whose layout collectData writes and
 * restoreData must read in the same order.
 */
public class AudioScriptEngine {
   // ========================================================================
   // 定数
   // ========================================================================

   // --- ライン終端/拡張子バイト列 ---
   public static byte[] nulTerminator = "\0".getBytes();
   /**
    * Every byte array here ends with an explicit NUL so it can be used as a C string; for
    * non-ASCII text the byte count depends on the platform default charset that getBytes uses.
    */
   public static byte[] lineEndBytes = "\n\r\0".getBytes();
   public static byte[] txtExt = ".TXT\0".getBytes();
   public static byte[] stxExt = ".STX\0".getBytes();
   public static byte[] gifExt = ".GIF\0".getBytes();
   public static byte[] pngExt = ".PNG\0".getBytes();
   public static byte[] mldExt = ".MLD\0".getBytes();
   public static byte[] spfExt = ".SPF\0".getBytes();
   public static byte[] midExt = ".mid\0".getBytes();
   public static byte[] unusedMessage = "沒有使用到!\0".getBytes();

   /** 起動時に実行されるスクリプトファイル名 */
   public static byte[] initScriptName = "INITIALIZE.STX\0".getBytes();

   // --- 状態 ---
   public static final int STATE_IDLE    = 0;
   public static final int STATE_PLAYING = 1;
   public static final int STATE_PAUSED  = 2;

   // --- 種別 ---
   public static final int KIND_NONE   = 0;
   public static final int KIND_FIRST  = 1;
   public static final int KIND_SECOND = 2;
   public static final int KIND_THIRD  = 3;

   // --- フラグ ---
   /** フラグ OFF */
   public static final int FLAG_OFF = 0;
   /** フラグ ON  */
   public static final int FLAG_ON  = 1;

   // ========================================================================
   // 静的フィールド
   // ========================================================================

   /** 初期化済みフラグ */
   private static boolean initialized;

   /** サウンドパックキャッシュ */
   private static SortedKeyList soundPackCache;
   /** 現在再生中の BGM 名 (C文字列) */
   private static byte[] bgmName;
   /** 現在再生中の SE 名 (C文字列) */
   private static byte[] seName;
   /** BGM ループ回数 */
   private static int bgmLoop;
   /** SE ループ回数 */
   private static int seLoop;
   /** BGM/SE トラック配列（各 4 本） */
   private static AudioTrack[] bgmTracks;
   private static AudioTrack[] seTracks;

   /** ページラベルスタック */
   private static SortedKeyList labelStack;
   /** ページ呼び出し深さ */
   private static int callDepth;
   /** 現在実行中のスクリプトページ */
   private static ScriptParser currentPage;

   /** スクリプトキャッシュ（キー → SceneContext） */
   private static SortedKeyList scriptCache;
   /** 現在アクティブなスクリプト名 (C文字列) */
   private static byte[] currentScriptName;
   /** 現在アクティブな SceneContext */
   private static SceneContext currentScript;
   /** グローバル変数表 */
   private static VariableTable globalVars;
   /** ローカル変数表 */
   private static VariableTable localVars;

   /** 次フレームで collectData の結果をスロットへ書き込むフラグ */
   private static boolean pendingCollect;
   /** 次フレームでスロットから読み込んで restoreData するフラグ */
   private static boolean pendingRestore;
   /** 書き込み/読み込み対象のスロット番号 */
   private static int collectParam;
   /** 書き込み/読み込み対象のデータ種別 */
   private static int collectIndex;

   /** 種別ごとの先頭レコード番号 */
   private static int[] slotSizes;
   /** 種別ごとのレコードサイズ */
   private static int[] slotFlags;
   /** 種別ごとのレコード数 */
   private static int[] slotCounts;

   /** 一時保存データ */
   private static byte[] softData;

   /**
    * Set to 50 by initialize; setVolume stores it and passes it to DrawUtil.playClip, and the play
    * methods log it.
    */
   private static int volume;
   /**
    * Starts true; while false, playTrack does nothing.
    */
   private static boolean enabled;

   /** ソフトラベル用文字列バッファ */
   private static byte[] softLabel1;
   /**
    * Right soft-key label; both labels are saved in the kind-1 record and shown again through
    * setSoftLabel on restore.
    */
   private static byte[] softLabel2;

   /** 保存対象の値配列 */
   private static int[] screenEffectDefaults;
   /**
    * Each of the three arrays has five entries, saved and restored interleaved per index in the
    * order screen, field, sprite.
    */
   private static int[] fieldEffectDefaults;
   private static int[] spriteEffectDefaults;

   // ========================================================================
   // 公開静的フィールド
   // ========================================================================

   public static ItemShuffleScene saveStore = new ItemShuffleScene();
   /**
    * Both stores get scheduleRefresh in each frame where a current scene exists, right after that
    * scene draws.
    */
   public static LightsOutScreen globalStore = new LightsOutScreen();

   /**
    * Shared name buffer for playBgm and playSe: entries 0 to count-1 are overwritten from the
    * pack, and later entries keep whatever an earlier, larger pack left there.
    */
   private static String[] labelNames = new String[10];
   /**
    * Picks the dispatch mode: -1 when true, 1 when false. playSe and both stops clear it, so it is
    * true only while a BGM plays.
    */
   public static boolean bgmPlaying;

   // ========================================================================
   // 静的ゲッター / ヘルパーメソッド
   // ========================================================================

   public static SceneContext getCurrentScript() {
      return currentScript;
   }

   public static SceneContext findScript( byte[] name ) {
      return (SceneContext)scriptCache.getObjectByKey( name );
   }

   public static VariableTable getGlobalVars() {
      return globalVars;
   }

   public static VariableTable getLocalVars() {
      return localVars;
   }

   /**
    * Only records the request; updateFrame performs it at the start of the next frame. It shares
    * collectIndex and collectParam with scheduleRestore, so if both are scheduled before that
    * frame, both use the arguments of the later call.
    */
   public static void scheduleCollect( int index, int param ) {
      collectIndex = index;
      collectParam = param;
      pendingCollect = true;
   }

   public static void scheduleRestore( int index, int param ) {
      collectIndex = index;
      collectParam = param;
      pendingRestore = true;
   }

   public static int[] getScreenEffectDefaults() {
      return screenEffectDefaults;
   }

   public static int[] getFieldEffectDefaults() {
      return fieldEffectDefaults;
   }

   public static int[] getSpriteEffectDefaults() {
      return spriteEffectDefaults;
   }

   public static byte[] getSoftData() {
      return softData;
   }

   // ========================================================================
   // 公開メソッド
   // ========================================================================

   public static void updateTracks() {
      // The clear color is set before the initialized check, so it happens even when nothing else
      // does.
      GameScreen.setClearColor( 0 );
      if( !initialized ) {
         return;
      }
      // Stops each of the four pooled AudioTrack objects by index.
      for( int i = 0; i < 4; i++ ) {
         AudioTrack.getTrack( i ).stopTrack();
      }
   }

   public static void updateBgm() {
      GameScreen.setClearColor( 0 );
      if( !initialized ) {
         return;
      }
      // A negative loop count marks a looping BGM; it is restarted under the same name and count
      // with force set, bypassing playBgm's same-name check.
      if( 0 > bgmLoop ) {
         playBgm( bgmName, bgmLoop, true );
      }
   }

   public static int registerScript( byte[] script, SceneContext scene ) {
      return scriptCache.insertSorted( scene, script );
   }

   public static void removeScript( byte[] script ) {
      // Unknown names are ignored; a found scene is released before its entry is removed, and the
      // current-script fields are cleared if they named it.
      int index = scriptCache.indexOfKey( script );
      if( -1 == index ) {
         return;
      }
      ((SceneContext)scriptCache.getObject( index )).release();
      scriptCache.removeAt( index );
      if( 0 == CStrings.compareCStr( currentScriptName, script ) ) {
         currentScript = null;
         currentScriptName = null;
      }
   }

   public static void clearScripts() {
      int count = scriptCache.getCount();
      // From the last entry down, so removing one leaves the indexes still to visit in place.
      for( int i = count - 1; i >= 0; i-- ) {
         SceneContext scene = (SceneContext)scriptCache.getObject( i );
         // Null entries are not released but are still removed.
         if( null != scene ) {
            scene.release();
         }
         scriptCache.removeAt( i );
      }
      AudioScriptEngine.currentScript = null;
      currentScriptName = null;
   }

   public static void setCurrentScript( byte[] name ) {
      // The name is copied before it is stored; if no scene is registered under it, currentScript
      // becomes null while the name stays set.
      currentScriptName = CStrings.cstrDuplicate( name );
      currentScript = (SceneContext)scriptCache.getObjectByKey( currentScriptName );
   }

   public static void registerSoundPack( byte[] name, CachedNames pack ) {
      soundPackCache.insertSorted( pack, name );
   }

   public static void initialize() {
      // Must run before startScript or updateFrame, which use labelStack, scriptCache and the
      // tables created here.
      SceneContext.createView( false );
      labelStack = new SortedKeyList( 20, false );
      callDepth = 0;
      currentPage = null;
      scriptCache = new SortedKeyList( 8, true );
      currentScript = null;
      currentScriptName = null;
      DefinitionRegistry.initialize( 0x100 );
      AliasTable.init( 0x80 );
      soundPackCache = new SortedKeyList( 32, true );
      // Both names start as an empty C string, so collectData writes empty names until something
      // is played.
      bgmName = nulTerminator;
      seName = nulTerminator;
      volume = 50;
      enabled = true;
      bgmTracks = new AudioTrack[4];
      seTracks = new AudioTrack[4];
      // Indexed by record kind 0 to 2 and all zero at first; setSlotSizes has to fill them before
      // writeSlot, readSlot, collectData or hasData can address real records.
      slotSizes = new int[3];
      slotFlags = new int[3];
      slotCounts = new int[3];
      // Passes state 1 to the ResourceLoader archive and resource-entry setup through the track-0
      // and track-1 cases of setTrackState.
      setTrackState( 0, 1 );
      setTrackState( 1, 1 );
      globalVars = new VariableTable( 0xc0 );
      localVars = new VariableTable( 0x80 );
      softLabel1 = nulTerminator;
      softLabel2 = nulTerminator;
      screenEffectDefaults = new int[5];
      fieldEffectDefaults = new int[5];
      spriteEffectDefaults = new int[5];
      screenEffectDefaults[0] = 65539;
      screenEffectDefaults[1] = 1000;
      screenEffectDefaults[2] = 0;
      fieldEffectDefaults[0] = 131079;
      fieldEffectDefaults[1] = 500;
      spriteEffectDefaults[0] = FLAG_OFF;
      // Set last, so updateTracks and updateBgm do nothing until every structure above exists.
      initialized = true;
      GameScreen.setClearColor( 0 );
   }

   public static void startScript() {
      // The startup page parses initScriptName and becomes the bottom of the page stack, at index
      // and depth 0.
      currentPage = new ScriptParser();
      currentPage.parseLine( initScriptName );
      labelStack.add( currentPage );
      callDepth = 0;
   }

   public static void updateFrame() {
      // Saving runs before loading, so a collect and a restore pending together first save the
      // current state and then load from the same kind and slot.
      if( pendingCollect ) {
         writeSlot( collectIndex, collectParam, collectData(collectIndex) );
         pendingCollect = false;
      }
      if( pendingRestore ) {
         restoreData( collectIndex, readSlot(collectIndex, collectParam) );
         pendingRestore = false;
      }
      // runCommands returns FLAG_ON for page params 3 and 4, so those steps repeat within this
      // frame; any other param ends the loop.
      while( 0 != runCommands() ) {
         ;
      }
      // Keys are checked only after the command loop has settled, so a key command acts on the
      // page the loop stopped on.
      checkKeyInput();
      if( null != currentScript ) {
         currentScript.draw();
         saveStore.scheduleRefresh();
         globalStore.scheduleRefresh();
      }
   }

   public static int runCommands() {
      int result = FLAG_OFF;
      // The page's param picks the step. With 2, a nonzero condition runs as a command, a zero one
      // advances to the next line, and FLAG_OFF is returned. With 3, the same happens but FLAG_ON
      // is returned. With 4, a nonzero operand runs and FLAG_ON is returned. Example: param 3 with
      // condition 0 advances one line and makes updateFrame call again.
      switch( currentPage.getParam() ) {
      case 3:
         result = FLAG_ON;
         // 2 と同じ処理へ続く
      case 2:
         {
            int condition = currentPage.getCondition();
            switch( condition ) {
            case 0:
               currentPage.jumpToNext();
               break;
            default:
               executeCommand( condition );
            }
         }
         break;
      case 4:
         result = FLAG_ON;
         {
            int operand = currentPage.getOperand();
            switch( operand ) {
            case 0:
               break;
            default:
               executeCommand( operand );
            }
         }
         break;
      }
      return result;
   }

   public static void checkKeyInput() {
      if( null == currentScript ) {
         return;
      }
      if( null == currentPage ) {
         return;
      }
      if( !currentScript.isActive() ) {
         return;
      }
      // Acts only when a scene is current and active and the page has a scenario command. The
      // pressed-key state is masked by that command and looked up in the scene's key table. If
      // that entry reports pressed, the command builds a command number from the entry's control
      // id and label, and executeCommand runs it.
      ScriptCommand command = currentPage.getScenario();
      if( null == command ) {
         return;
      }
      KeyTable keyTable = currentScript.getKeys();
      int key = command.maskOut( InputState.getPressedState() );
      int index = keyTable.findIndex( key );
      if( -1 == index ) {
         return;
      }
      if( !keyTable.isPressed( index ) ) {
         return;
      }
      Log.logInfo( new StringBuffer().append("Key ").append(key).append(" Index ").append(index).toString() );
      executeCommand( command.parseLine( keyTable.getControlId(index), keyTable.getLabel(index), true ) );
   }

   public static void setVolume( int volume ) {
      AudioScriptEngine.volume = volume;
      DrawUtil.playClip( AudioScriptEngine.volume );
   }

   public static void playBgm( byte[] name, int loop, boolean force ) {
      Log.logInfo( new StringBuffer().append("PlayBGM  ").append(CStrings.fromCString(name)).toString() );
      // Unless forced, a call with the same name while that BGM plays and loops (negative count)
      // leaves it playing instead of restarting it.
      if( false == force ) {
         CStrings.fromCString( name );
         if( 0 == CStrings.compareCStr(bgmName, name) && 0 > bgmLoop && bgmPlaying ) {
            return;
         }
      }
      // Any playing sound stops first. Name and loop count are stored before the pack lookup, so
      // an empty name or an unknown pack still leaves them in place for saving and for updateBgm.
      stopBgm();
      bgmLoop = loop;
      bgmName = CStrings.cstrDuplicate( name );
      if( FLAG_OFF == bgmName[0] ) {
         return;
      }
      CachedNames pack = (CachedNames)soundPackCache.getObjectByKey( bgmName );
      if( null == pack ) {
         Log.logError( new StringBuffer().append("NotFound! SoundPack  ").append(CStrings.fromCString(bgmName)).toString() );
         return;
      }
      // Fills labelNames from index 0 to count-1 from the pack; the shared array holds ten
      // entries.
      labelNames[0] = CStrings.fromCString( pack.names[0] );
      for( int idx = 1; idx < pack.count; idx++ ) {
         labelNames[idx] = CStrings.fromCString( pack.names[idx] );
      }
      DrawUtil.main( labelNames );
      // startFade returns true, so after a successful lookup bgmPlaying is true and dispatchMode
      // gets -1. Example: a three-name pack gives dispatchMode(0, 2, -1).
      bgmPlaying = AudioTrack.startFade( loop );
      DrawUtil.dispatchMode( (byte)0, (byte)(pack.count - 1), bgmPlaying ? -1 : 1 );
      Log.logInfo( new StringBuffer().append("PlayBGM  SUCCESS!! volume:").append(volume).toString() );
   }

   public static void stopBgm() {
      bgmPlaying = false;
      DrawUtil.stopSoundPlayback();
   }

   public static void playSe( byte[] name, int loop ) {
      // Stops the shared player first, which also clears bgmPlaying.
      stopSe();
      seLoop = loop;
      seName = CStrings.cstrDuplicate( name );
      if( FLAG_OFF == seName[0] ) {
         return;
      }
      CachedNames pack = (CachedNames)soundPackCache.getObjectByKey( name );
      if( null == pack ) {
         Log.logError( new StringBuffer().append("NotFound! SoundPack  ").append(CStrings.fromCString(seName)).toString() );
         return;
      }
      labelNames[0] = CStrings.fromCString( pack.names[0] );
      for( int idx = 1; idx < pack.count; idx++ ) {
         labelNames[idx] = CStrings.fromCString( pack.names[idx] );
      }
      DrawUtil.main( labelNames );
      // bgmPlaying is forced false, so an SE always dispatches with mode 1. Example: a two-name
      // pack gives dispatchMode(0, 1, 1).
      bgmPlaying = false;
      DrawUtil.dispatchMode( (byte)0, (byte)(pack.count - 1), bgmPlaying ? -1 : 1 );
      Log.logInfo( new StringBuffer().append("PlaySE  SUCCESS!! volume:").append(volume).append(" loop:").append(loop).toString() );
   }

   public static void stopSe() {
      // Stops the one shared player, as stopBgm does.
      stopBgm();
   }

   public static void setEnabled( boolean enabled ) {
      AudioScriptEngine.enabled = enabled;
   }

   public static void playTrack( int index ) {
      if( !enabled ) {
         return;
      }
      CApplet.showScreen( index );
   }

   public static void resetPlayer() {
      CApplet.reset();
   }

   // ========================================================================
   // 内部スクリプトコマンド実行
   // ========================================================================

   private static void executeCommand( int command ) {
      // Numbers 1 to 9 map to page-stack operations, each taking its argument from the current
      // page; other values do nothing. For 5 and 6 the lock lands on the newly pushed page,
      // because the call has already replaced currentPage. returnScript then reads that lock and
      // leaves the caller on its calling line instead of advancing it.
      switch( command ) {
      case 1:
         jumpScript( currentPage.getBytes() );
         break;
      case 2:
         jumpLabel( currentPage.getBytes() );
         break;
      case 3:
         callScript( currentPage.getBytes() );
         break;
      case 4:
         callLabel( currentPage.getBytes() );
         break;
      case 5:
         callScript( currentPage.getBytes() );
         currentPage.locked = true;
         break;
      case 6:
         callLabel( currentPage.getBytes() );
         currentPage.locked = true;
         break;
      case 7:
         returnScript();
         break;
      case 8:
         setRestartLine( currentPage.getLength() );
         break;
      case 9:
         goBackRestartLine();
         break;
      }
   }

   // ========================================================================
   // スクリプト実行制御
   // ========================================================================

   public static void jumpLabel( byte[] label ) {
      // Moves within the current page to the label; the stack and depth stay the same.
      currentPage.resolveLabel( label );
      Log.logInfo( new StringBuffer().append("JumpLabel ").append(callDepth).append(CStrings.fromCString(label)).toString() );
   }

   public static void callLabel( byte[] label ) {
      // The caller's page stays on the stack unchanged; a copy positioned at the label is pushed
      // and becomes current, one level deeper.
      ScriptParser parser = currentPage.copy();
      parser.resolveLabel( label );
      currentPage = parser;
      labelStack.add( currentPage );
      callDepth++;
      Log.logInfo( new StringBuffer().append("CallLabel ").append(callDepth).append(CStrings.fromCString(label)).toString() );
   }

   public static void jumpScript( byte[] script ) {
      // Replaces the top page at the current depth. The new page is appended after it and the old
      // top at index callDepth is removed, so callDepth is unchanged.
      currentPage = new ScriptParser();
      currentPage.parseLine( script );
      labelStack.add( currentPage );
      labelStack.removeAt( callDepth );
      Log.logInfo( new StringBuffer().append("JumpScript ").append(callDepth).append(CStrings.fromCString(script)).toString() );
   }

   public static void callScript( byte[] script ) {
      // Pushes a fresh page for the named script above the caller, which keeps its position until
      // returnScript pops back to it.
      currentPage = new ScriptParser();
      currentPage.parseLine( script );
      labelStack.add( currentPage );
      callDepth++;
      Log.logInfo( new StringBuffer().append("CallScript ").append(callDepth).append(CStrings.fromCString(script)).toString() );
   }

   public static void returnScript() {
      // With no caller the page ends where it stands; nothing more of it runs.
      if( callDepth == 0 ) {
         Log.logError( "呼出元はありません" );
         currentPage.selectScenario( Integer.MAX_VALUE );
         return;
      }
      // The lock is read from the page being popped, before its removal; if it is unset, the
      // caller advances past the line that made the call. Example: at depth 2 the page at index 2
      // is removed and the page at index 1 becomes current.
      boolean locked = currentPage.locked;
      labelStack.removeAt( callDepth );
      --callDepth;
      currentPage = (ScriptParser)labelStack.getObject( callDepth );
      if( !locked ) {
         currentPage.jumpToNext();
      }
      Log.logInfo( new StringBuffer().append("ReturnScript End ").append(callDepth).toString() );
   }

   public static void setRestartLine( int line ) {
      currentPage.hidden = true;
      Log.logInfo( new StringBuffer().append("SetReStartLine ").append(callDepth).append("  ").append(line).toString() );
      ScriptParser parser = currentPage.copy();
      parser.selectScenario( line + 1 );
      currentPage = parser;
      labelStack.add( currentPage );
      callDepth++;
   }

   public static void goBackRestartLine() {
      // Pops pages from the top until the current one carries the hidden mark, which leaves that
      // marked page current. Reaching depth 0 without a mark logs an error and leaves the bottom
      // page current.
      while( true ) {
         Log.logInfo( new StringBuffer().append("GoBackReStartLine ").append(callDepth).toString() );
         if( currentPage.hidden ) {
            return;
         }
         if( callDepth == 0 ) {
            break;
         }
         labelStack.removeAt( callDepth );
         --callDepth;
         currentPage = (ScriptParser)labelStack.getObject( callDepth );
      }
      Log.logError( "再スタート位置設定がされていません" );
   }

   // ========================================================================
   // データ保存/復元
   // ========================================================================

   public static BinaryBuffer collectData( int index ) {
      // The buffer is sized by the kind's entry in slotFlags. Kind 0 holds only the global
      // variables, kind 2 the soft data with its length, and kind 1 the full play state.
      BinaryBuffer buffer = new BinaryBuffer( slotFlags[index] );
      Log.logInfo( new StringBuffer().append(" Collect Data ").append(index).toString() );
      switch( index ) {
      case 0:
         globalVars.save( buffer );
         break;
      case 1:
         // The first four bytes are skipped and later filled with the total byte count, which
         // restoreData and hasData read to tell an empty record from a saved one.
         buffer.setPosition( 4 );
         localVars.save( buffer );
         int labelCount = labelStack.getCount();
         buffer.writeInt( labelCount );
         for( int labelIndex = 0; labelIndex < labelCount; labelIndex++ ) {
            ((ScriptParser)labelStack.getObject(labelIndex)).writeState( buffer );
         }
         int scriptCount = scriptCache.getCount();
         buffer.writeInt( scriptCount );
         for( int scriptIndex = 0; scriptIndex < scriptCount; scriptIndex++ ) {
            buffer.writeString( scriptCache.getKey(scriptIndex) );
            ((SceneContext)scriptCache.getObject(scriptIndex)).save( buffer );
         }
         buffer.writeString( currentScriptName );
         buffer.writeString( bgmName );
         buffer.writeInt( bgmLoop );
         buffer.writeString( seName );
         buffer.writeInt( seLoop );
         buffer.writeString( softLabel1 );
         buffer.writeString( softLabel2 );
         int groupCount = 5;
         for( int group = 0; group < groupCount; group++ ) {
            buffer.writeInt( screenEffectDefaults[group] );
            buffer.writeInt( fieldEffectDefaults[group] );
            buffer.writeInt( spriteEffectDefaults[group] );
         }
         // Example: if the writes end at position 240, the record starts with the int 240.
         int dataSize = buffer.m_pos;
         Log.logInfo( new StringBuffer().append("CollectData Size ").append(dataSize).toString() );
         buffer.setPosition( 0 );
         buffer.writeInt( dataSize );
         break;
      case 2:
         buffer.writeInt( softData.length );
         buffer.writeBytes( softData, softData.length );
         break;
      }
      return buffer;
   }

   public static void restoreData( int index, BinaryBuffer buffer ) {
      ScriptParser parser = null;
      Object placeholder = null;
      switch( index ) {
      case 0:
         globalVars.load( buffer );
         break;
      case 1:
         // A zero leading size means nothing was saved in this record, and the current state is
         // left untouched.
         if( FLAG_OFF == buffer.readInt() ) {
            return;
         }
         // Existing pages and scenes are dropped only after the size check, then rebuilt in the
         // order collectData wrote them.
         labelStack.clear();
         clearScripts();
         localVars.load( buffer );
         int labelCount = buffer.readInt();
         for( int labelIndex = 0; labelIndex < labelCount; labelIndex++ ) {
            parser = new ScriptParser();
            parser.readState( buffer );
            labelStack.add( parser );
         }
         // The last page read, the top of the saved stack, becomes current, with depth equal to
         // the count minus one. An empty saved stack leaves currentPage null and callDepth at -1.
         currentPage = parser;
         callDepth = labelCount - 1;
         int scriptCount = buffer.readInt();
         for( int scriptIndex = 0; scriptIndex < scriptCount; scriptIndex++ ) {
            byte[] name = buffer.readString();
            SceneContext scene = new SceneContext();
            scene.load( buffer );
            scriptCache.insertSorted( scene, name );
         }
         setCurrentScript( buffer.readString() );
         bgmName = buffer.readString();
         bgmLoop = buffer.readInt();
         seName = buffer.readString();
         seLoop = buffer.readInt();
         // Only a looping BGM (negative count) is restarted; the SE name and count are stored but
         // not replayed.
         if( 0 > bgmLoop ) {
            playBgm( bgmName, bgmLoop, true );
         }
         // Goes through setSoftLabel, so the labels are shown as well as stored.
         setSoftLabel( InputState.BUTTON_SOFT_LEFT, buffer.readString() );
         setSoftLabel( InputState.BUTTON_SOFT_RIGHT, buffer.readString() );
         int groupCount = 5;
         for( int group = 0; group < groupCount; group++ ) {
            screenEffectDefaults[group] = buffer.readInt();
            fieldEffectDefaults[group] = buffer.readInt();
            spriteEffectDefaults[group] = buffer.readInt();
         }
         break;
      case 2:
         softData = null;
         softData = buffer.readBytes( buffer.readInt() );
         break;
      }
   }

   public static int hasData( int index ) {
      // Reads the kind-1 record for the given slot and reports FLAG_ON when its leading size is
      // nonzero.
      if( FLAG_OFF == readSlot(1, index).readInt() ) {
         return FLAG_OFF;
      }
      return FLAG_ON;
   }

   public static void clearSoftData() {
      softData = null;
   }

   public static void appendSoftData( byte[] data, int slot ) {
      // The first chunk is kept as given; later chunks are joined onto it with CStrings.concat.
      if( null == softData ) {
         softData = data;
      } else {
         softData = CStrings.concat( softData, data );
      }
   }

   public static void setTrackState( int track, int state ) {
      // Track 0 sets up the archive and track 1 the resource entries with the given state; other
      // track numbers do nothing.
      switch( track ) {
      case 0:
         ResourceLoader.initArchive( state );
         break;
      case 1:
         ResourceLoader.initResourceEntries( state );
         break;
      }
   }

   public static void saveTempData( int kind, int slot, byte[] name ) {
      // Kind 0 stores the soft data under the given name, and kind 1 passes it to ignoreData.
      // softData is then cleared for every kind, except when kind 0 has no name and returns early,
      // which keeps it.
      switch( kind ) {
      case 0:
         if( null == name ) {
            Log.logError( "一時データへの保存は識別名が必要です。" );
            return;
         }
         ResourceLoader.storeEntry( CStrings.fromCString(name), softData, slot );
         break;
      case 1:
         ResourceLoader.ignoreData( softData, slot );
         break;
      }
      softData = null;
   }

   public static void setSlotSizes( int kind, int count, int flags ) {
      // The kind's first record number is the sum of all three record counts at the time of the
      // call. Example: starting from zero counts, setSlotSizes(0, 3, s) gives base 0, then
      // setSlotSizes(1, 2, s) gives base 3 and setSlotSizes(2, 1, s) gives base 5.
      int total = 0;
      for( int slot = 0; slot < 3; slot++ ) {
         total += slotCounts[slot];
      }
      slotSizes[kind] = total;
      slotFlags[kind] = flags;
      slotCounts[kind] = count;
   }

   public static void writeSlot( int kind, int index, BinaryBuffer buffer ) {
      // The record number is the kind's base plus the slot index. A missing record is created with
      // the kind's size before the whole buffer is written. Example: base 3 and index 2 write
      // record 5.
      RecordFile file = new RecordFile();
      if( !file.open(slotSizes[kind] + index) ) {
         file.create( slotSizes[kind] + index, slotFlags[kind] );
      }
      file.write( buffer.m_data, 0, buffer.m_size );
      file.close();
   }

   public static BinaryBuffer readSlot( int kind, int index ) {
      // The buffer gets the kind's record size and is filled from record base plus index.
      BinaryBuffer buffer = new BinaryBuffer( slotFlags[kind] );
      RecordFile file = new RecordFile();
      file.open( slotSizes[kind] + index );
      file.read( buffer.m_data, 0, buffer.m_size );
      file.close();
      return buffer;
   }

   public static void setSoftLabel( int id, byte[] label ) {
      // The left soft key is stored and shown in text slot 0, the right one in slot 1; any other
      // id only logs an error and keeps both labels.
      if( InputState.BUTTON_SOFT_LEFT == id ) {
         softLabel1 = CStrings.cstrDuplicate( label );
         GameScreen.showText( 0, CStrings.fromCString(softLabel1) );
      } else if( InputState.BUTTON_SOFT_RIGHT == id ) {
         softLabel2 = CStrings.cstrDuplicate( label );
         GameScreen.showText( 1, CStrings.fromCString(softLabel2) );
      } else {
         Log.logError( "Error!! SetSoftLabel キーの指定に誤りがあります。" );
      }
   }
}
