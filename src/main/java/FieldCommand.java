/**
 * Runs the layer-field script commands. parseOnce starts from the current script's scene and
 * passes control to one handler, which reads its arguments and calls that scene's LayerField. In
 * handlers that accept an extra leading script name, that name swaps in another scene, then the
 * code falls through to the shorter form. Effects take their arguments from the positions after
 * the handler's own and use the engine's shared field effect defaults. The static defaultStyle is
 * shared by every instance: SETFIELDFONT changes it and FIELDINTEXT draws with it.
 */
public class FieldCommand extends ScriptCommand {
	private static final int COMMAND_INIT_FIELD				= 0;
	private static final int COMMAND_CREATE_FIELD			= 1;
	private static final int COMMAND_DESTROY_FIELD			= 2;
	private static final int COMMAND_FIELD_IN				= 3;
	private static final int COMMAND_FIELD_IN_TEXT			= 4;
	private static final int COMMAND_FIELD_OUT				= 5;
	private static final int COMMAND_FIELD_ALL_OUT			= 6;
	private static final int COMMAND_FIELDS_OUT				= 7;
	private static final int COMMAND_SET_FIELD_FONT			= 8;
	private static final int COMMAND_EFFECT_FIELD			= 9;
	private static final int COMMAND_SET_DEFAULT_EFFECT_FIELD	= 10;
	private static final int COMMAND_CREATE_FIELD_SCREEN	= 11;
	private static final int COMMAND_DESTROY_FIELD_SCREEN	= 12;
	
	public static byte[][]commandNames = {
		"[INITFIELD]\0".getBytes(),
		"[CREATEFIELD]\0".getBytes(),
		"[DESTROYFIELD]\0".getBytes(),
		"[FIELDIN]\0".getBytes(),
		"[FIELDINTEXT]\0".getBytes(),
		"[FIELDOUT]\0".getBytes(),
		"[FIELDALLOUT]\0".getBytes(),
		"[FIELDSOUT]\0".getBytes(),
		"[SETFIELDFONT]\0".getBytes(),
		"[EFFECTFIELD]\0".getBytes(),
		"[SETDEFAULTEFFECTFIELD]\0".getBytes(),
		"[CREATEFIELDSCREEN]\0".getBytes(),
		"[DESTROYFIELDSCREEN]\0".getBytes(),
	};
	public static RenderState defaultStyle;
	
	public int getClassId() {
		return flagFieldBase;
	}
	public byte[][] getNames() { return commandNames; }
	
	/**
	 * Scene whose layers the handlers act on. It is reset to the current script on every parse and
	 * kept for execute, which polls the same layers.
	 */
	SceneContext fieldScene;
		
	public FieldCommand(){ super(); }
	public FieldCommand(int commandIdx, TextFile file, int argCount){
		super( commandIdx, file, argCount );
	}
	
	
	protected void parseOnce(){
		fieldScene = AudioScriptEngine.getCurrentScript();
		
		switch( index ){
		case COMMAND_INIT_FIELD:		initField();		break;
		case COMMAND_CREATE_FIELD:		createField();		break;
		case COMMAND_DESTROY_FIELD:		destroyField();		break;
		case COMMAND_FIELD_IN:			fieldIn();			break;
		case COMMAND_FIELD_IN_TEXT:		fieldInText();		break;
		case COMMAND_FIELD_OUT:			fieldOut();			break;
		// FIELDALLOUT (index 6) runs fieldsOut, which clears every sprite and may dispatch an
		// effect. FIELDSOUT (index 7) runs fieldAllOut, which clears only the listed ids. execute
		// waits only for index 6.
		case COMMAND_FIELD_ALL_OUT:		fieldsOut();		break;
		case COMMAND_FIELDS_OUT:		fieldAllOut();		break;
		case COMMAND_SET_FIELD_FONT:	setFieldFont();		break;
		case COMMAND_EFFECT_FIELD:		effectField();		break;
		case COMMAND_SET_DEFAULT_EFFECT_FIELD:
			setDefaultEffectField();
			break;
		case COMMAND_CREATE_FIELD_SCREEN:
			createFieldScreen();
			break;
		case COMMAND_DESTROY_FIELD_SCREEN:
			destroyFieldScreen();
			break;
		}
		
		this.state = 3;
	}


	protected void execute(){
		switch( index ){
		default:
			break;
		case COMMAND_FIELD_IN:
		case COMMAND_FIELD_IN_TEXT:
		case COMMAND_FIELD_OUT:
		case COMMAND_FIELD_ALL_OUT:
		case COMMAND_EFFECT_FIELD:
			// レイヤーフィールドを使うエフェクトだけは
			// 発生させたときに終了待ちが入る
			if( !fieldScene.getLayers().isBufferIdle() ){
				unsetMask = Integer.MAX_VALUE;
				this.state = 1;
			} else {
				fieldScene.getLayers().clearEvent();
				this.state = 3;
			}
			break;
		}
	}

	
	/**
	 * Takes X and Y, optionally preceded by a script name, and always initialises with overwrite
	 * on. With three arguments, i reaches 2 after the name, so X and Y come from arguments 2 and
	 * 3.
	 */
	private void initField(){
		int i = 1;
		
		switch( argCount ){
		default:
			logArgCountError();
			break;
		case 3:	fieldScene = AudioScriptEngine.findScript(readStringArg(i++));
		case 2:
			{
				int pX	= readIntArg(i++),
					pY	= readIntArg(i);
				
				boolean bOverWrite = true;
				
				fieldScene.getLayers().init(pX, pY, bOverWrite);
			}
			break;
		}
	}
	
	private void createField(){
		int i = 1;
		
		switch( argCount ){
		default:
			logArgCountError();
			break;
		case 5: fieldScene = AudioScriptEngine.findScript(readStringArg(i++));
		case 4:
			{
				// エントリID
				byte[]rawId		= readStringArg(i++);
				int priority	= readIntArg(i++),
					maskPriority= readIntArg(i++),
					backOfPriority= readIntArg(i++);
				
				fieldScene.getLayers().entryField(rawId, priority,
						maskPriority, backOfPriority);
			}
			break;
		}
	}


	private void destroyField(){
		int i = 1;
		
		switch( argCount ){
		default:
			logArgCountError();
			break;
		case 2: fieldScene = AudioScriptEngine.findScript(readStringArg(i++));
		case 1:
			{
				// エントリID
				byte[]rawId		= readStringArg(i);
				
				fieldScene.getLayers().removeField(rawId);
			}
			break;
		}
		
	}
	
	
	/**
	 * Places the image at srcPath into the sprite named targetId. An effect is dispatched only
	 * when createEffect returns one, with effect arguments starting at position 3.
	 */
	private void fieldIn(){
		if( 2 <= argCount ){
			byte[]targetId	= readStringArg(1);
			byte[]srcPath	= readStringArg(2);
			
			Effect effect = createEffect(3, true, AudioScriptEngine.getFieldEffectDefaults());
			
			fieldScene.getLayers().setSpriteByName(targetId, srcPath, 0); 
			if( null != effect ) fieldScene.getLayers().dispatchEvent(effect);
		} else {
			logArgCountError();
		}
	}
	

	private void fieldInText(){
		if( 2 <= argCount ){
			byte[]targetId		= readStringArg(1);
			byte[]sourceText	= readStringArg(2);
			
			Effect effect = createEffect(3, true, AudioScriptEngine.getFieldEffectDefaults());
			
			RenderState fontState;
			fontState = defaultStyle;
			fieldScene.getLayers().setShapeSprite(targetId, sourceText, fontState, 0); 

			if( null != effect ) fieldScene.getLayers().dispatchEvent(effect);
		} else {
			logArgCountError();
		}
	}
	
	
	
	/**
	 * Any non-zero count clears the sprite named by argument 1, with effect arguments read from
	 * position 2.
	 */
	private void fieldOut(){
		switch( argCount ){
		case 0:
			logArgCountError();
			break;
		default:
				{
					byte[]targetId	= readStringArg(1);
					
					Effect effect = createEffect(2, true, AudioScriptEngine.getFieldEffectDefaults());
					
					fieldScene.getLayers().clearSprite(targetId); 
					if( null != effect ) fieldScene.getLayers().dispatchEvent(effect);
				}
				break;
		}
	}
	
	
	/**
	 * Clears one sprite per argument from 1 to argCount inclusive, with no effect; three ids clear
	 * three sprites.
	 */
	private void fieldAllOut(){
		int i = 1;
		
		switch( argCount ){
		case 0:
			logArgCountError();
			break;
			
		default:
			for(; i <= argCount; i++){
				byte[]targetId	= readStringArg(i);				
				fieldScene.getLayers().clearSprite(targetId); 
			}
			break;
		}
	}
	
	
	/**
	 * Ignores the argument count and clears all sprites; every argument from position 1 goes to
	 * createEffect.
	 */
	private void fieldsOut(){
		Effect effect = createEffect(1, true, AudioScriptEngine.getFieldEffectDefaults());
		fieldScene.getLayers().clearAllSprites(); 
		if( null != effect ) fieldScene.getLayers().dispatchEvent(effect);
	}
	
	
	/**
	 * Arguments are on/off, fill color, outline color and alignment. A fifth leading argument is
	 * read as a script name and shifts the rest by one. Because defaultStyle is static, the change
	 * reaches later FIELDINTEXT commands in every scene.
	 */
	private void setFieldFont(){
		int i = 1;
		
		switch( argCount ){
		default:
			logArgCountError();
			break;
			
		case 5: fieldScene = AudioScriptEngine.findScript(readStringArg(i++));
		case 4:
			if( true == readOnOff(i++) ){
				defaultStyle.flags = 5;
				defaultStyle.flags |= 0x008a0000;
			} else {
				defaultStyle.flags = 1;
			}
			
			defaultStyle.color  = readColor(i++);
			defaultStyle.outlineColor= readColor(i++);
			defaultStyle.anchor = readAlign(i);
			break;
		}
	}

	/**
	 * With any arguments, argument 1 chooses in or out and effect arguments start at 2. With none,
	 * an in effect is built from position 1 onward.
	 */
	private void effectField(){
		int i = 1;
		boolean bIn = true;
		
		if( argCount >= i ) bIn = readInOut(i++);
		Effect effect = createEffect(i, bIn, AudioScriptEngine.getFieldEffectDefaults());
		if( null != effect ) fieldScene.getLayers().dispatchEvent(effect);
	}

	
	
	private void setDefaultEffectField(){
		int i = 1;
		// Values are written into the array from getFieldEffectDefaults. Any field without an
		// argument keeps its previous value.
		int[] p = AudioScriptEngine.getFieldEffectDefaults();
		
		if( argCount >= i ) p[0] = Effect.analyze(readStringArg(i++));
		if( argCount >= i ) p[1] = readIntArg(i++);
		
		// 上位16ビットがエフェクトの種類
		switch( p[0] & ~0xffff ){
		case 0x00010000: 
			if( argCount >= i ) p[2] = readColor(i++);
			if( argCount >= i ) p[3] = readIntArg(i++);
			if( argCount >= i ) p[4] = readIntArg(i  );
			break;
		case 0x00020000:
			if( argCount >= i ) p[2] = readIntArg(i++);
			if( argCount >= i ) p[3] = readIntArg(i++);
			break;
		default:
			Log.logInfo("Effect None");
			break;
		}
	}
	
	
	private void createFieldScreen(){
		int i = 1;
		
		switch( argCount ){
		default:
			logArgCountError();
			break;
		case 5:	fieldScene = AudioScriptEngine.findScript(readStringArg(i++));
		case 4:
			{
				int sX	= readIntArg(i++),
					sY	= readIntArg(i++),
					sW	= readIntArg(i++),
					sH	= readIntArg(i);
				
				fieldScene.getLayers().create(new Rect(sX,sY,sW,sH));
			}
			break;
		}
	}
	
	private void destroyFieldScreen(){
		int i = 1;
		
		switch( argCount ){
		default:
			logArgCountError();
			break;
		case 1: fieldScene = AudioScriptEngine.findScript(readStringArg(i++));
		case 0:
			fieldScene.getLayers().destroy();
			break;
		}
	}

	static{
		defaultStyle = new RenderState();
		// Only color is set at startup; flags, outlineColor and anchor keep their defaults until
		// SETFIELDFONT runs.
		defaultStyle.color			= 0x00ffffff;
	}
}
