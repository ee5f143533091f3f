/**
 * Runs the menu commands of the script language: index selects one of the bracketed names in
 * COMMANDS, parseOnce dispatches to a handler that reads the script arguments and configures a
 * MenuPanel, and execute then finishes the command. Most handlers accept an optional leading menu
 * name: the case with the larger argument count looks that window up and falls through into the
 * shorter case, which acts on the resolved panel. Without that name they act on the current window
 * taken from the script context. SELECT_MENU stays running across execute calls until the menu
 * yields a chosen label, then jumps to it and hides the menu.
 */
public class MenuCommandHandler extends ScriptCommand
{
	private static final int CREATE_MENU         =  0;
	private static final int DESTROY_MENU        =  1;
	private static final int CURRENT_MENU        =  2;
	private static final int VISIBLE_MENU        =  3;
	private static final int SET_MENU_STYLE      =  4;
	private static final int SET_MENU_FRAME      =  5;
	private static final int SET_MENU_FONT       =  6;
	private static final int SET_MENU_CURSOR     =  7;
	private static final int SET_MENU_ITEM       =  8;
	private static final int SET_MENU_ITEM_EX    =  9;
	private static final int SET_MENU_AREA_ITEM  = 10;
	private static final int SET_MENU_FREE_ITEM  = 11;
	private static final int SET_MENU_FOCUS      = 12;
	private static final int SET_MENU_MOVE_ITEM  = 13;
	private static final int SET_MENU_FOCUS_GAP  = 14;
	private static final int SET_MENU_BACKLOG    = 15;
	private static final int SET_MENU_LOCATE     = 16;
	private static final int SET_MENU_ENTER_KEY  = 17;
	private static final int SELECT_MENU         = 18;
	private static final int RESET_MENU          = 19;
	private static final int GET_MENU_FOCUS      = 20;
	private static final int GET_MENU_FOCUS_LABEL= 21;
	private static final int GET_MENU_FOCUS_NAME = 22;
	private static final int GET_MENU_PRESS_KEY  = 23;
	private static final int CANCEL_MENU_SELECT  = 24;
	private static final int SET_MENU_SOUND      = 25;

	/**
	 * Entry i is the script name for the constant with value i, so the order of this table must
	 * stay in step with the constants above; each name ends in a NUL byte.
	 */
	public static byte[][] COMMANDS =
	{
		"[CREATEMENU]\0".getBytes(),
		"[DESTROYMENU]\0".getBytes(),
		"[CURRENTMENU]\0".getBytes(),
		"[VISIBLEMENU]\0".getBytes(),
		"[SETMENUSTYLE]\0".getBytes(),
		"[SETMENUFRAME]\0".getBytes(),
		"[SETMENUFONT]\0".getBytes(),
		"[SETMENUCURSOR]\0".getBytes(),
		"[SETMENUITEM]\0".getBytes(),
		"[SETMENUITEMEX]\0".getBytes(),
		"[SETMENUAREAITEM]\0".getBytes(),
		"[SETMENUFREEITEM]\0".getBytes(),
		"[SETMENUFOCUS]\0".getBytes(),
		"[SETMENUMOVEITEM]\0".getBytes(),
		"[SETMENUFOCUSGAP]\0".getBytes(),
		"[SETMENUBACKLOG]\0".getBytes(),
		"[SETMENULOCATE]\0".getBytes(),
		"[SETMENUENTERKEY]\0".getBytes(),
		"[SELECTMENU]\0".getBytes(),
		"[RESETMENU]\0".getBytes(),
		"[GETMENUFOCUS]\0".getBytes(),
		"[GETMENUFOCUSLABEL]\0".getBytes(),
		"[GETMENUFOCUSNAME]\0".getBytes(),
		"[GETMENUPRESSKEY]\0".getBytes(),
		"[CANCELMENUSELECT]\0".getBytes(),
		"[SETMENUSOUND]\0".getBytes()
	};
	
	public int    getClassId()    { return flagMenuBase; }
	public byte[][] getNames()    { return COMMANDS; }
	
	private static RenderState defaultStyle = new RenderState();
	
	/**
	 * context and menu are refreshed on every parseOnce; name is a scratch buffer shared by the
	 * handlers.
	 */
	private   SceneContext    context;
	private   MenuPanel       menu;
	private   byte[] name;

	public MenuCommandHandler() {}
	public MenuCommandHandler(int index, TextFile tf, int pos)
		{ super(index, tf, pos); }
	
	protected void parseOnce()
	{
		// menu starts as the context's current window, and a handler given a menu name replaces it
		// before acting.
		context = AudioScriptEngine.getCurrentScript();
		menu    = (MenuPanel)(context.getMenus().getCurrentWindow());
		unsetMask = 126976;

		switch (index)
		{
			case CREATE_MENU        : createMenu();
									  break;
			case DESTROY_MENU       : destroyMenu();
									  break;
			case CURRENT_MENU       : currentMenu();
									  break;
			case VISIBLE_MENU       : visibleMenu();
									  break;
			case SET_MENU_STYLE     : setMenuStyle();
									  break;
			case SET_MENU_FRAME     : setMenuFrame();
									  break;
			case SET_MENU_FONT      : setMenuFont();
									  break;
			case SET_MENU_CURSOR    : setMenuCursor();
									  break;
			case SET_MENU_ITEM      : setMenuItem();
									  break;
			case SET_MENU_ITEM_EX   : setMenuItemEx();
									  break;
			case SET_MENU_FREE_ITEM : setMenuFreeItem();
									  break;
			case SET_MENU_FOCUS     : setMenuFocus();
									  break;
			case SET_MENU_MOVE_ITEM : setMenuMoveItem();
									  break;
			case SET_MENU_FOCUS_GAP : setMenuFocusGap();
									  break;
			case SET_MENU_BACKLOG   : setMenuBacklog();
									  break;
			case SET_MENU_LOCATE    : setMenuLocate();
									  break;
			case SET_MENU_ENTER_KEY : setMenuEnterKey();
									  break;
			case SELECT_MENU        : selectMenu();
									  break;
			case RESET_MENU         : resetMenu();
									  break;
			case GET_MENU_FOCUS     : getMenuFocus();
									  break;
			case GET_MENU_FOCUS_LABEL: getMenuFocusLabel();
									  break;
			case GET_MENU_FOCUS_NAME: getMenuFocusName();
									  break;
			case GET_MENU_PRESS_KEY : getMenuPressKey();
									  break;
			case CANCEL_MENU_SELECT : cancelMenuSelect();
									  break;
			case SET_MENU_SOUND     : setMenuSound();
									  break;
		}
		
		// parseOnce leaves state at 1, and execute moves it to 3 once the command is finished.
		state    = 1;
	}

	protected void execute()
	{
		switch (index)
		{
			// An inactive menu ends SELECT_MENU at once; otherwise every execute call polls
			// update() and leaves state unchanged until a label comes back.
			case SELECT_MENU: if ( !menu.isActive() )
							  {
								  state=3;
								  break;
							  }
							  LabelItem label = menu.update();
							  if ( null != label )
							  {
								  // Jumps using the chosen label's callJump mode and its first
								  // label, then hides the menu so it no longer shows after the
								  // choice.
								  parseLine( label.callJump, label.labels[0], false );
								  menu.setVisible( false );
								  state = 3;
							  }
							  break;
			default:          state = 3;
							  break;
		}
	}
	
	
	/**
	 * Needs exactly six arguments, a window name and then five ints; the first int read is passed
	 * as the last constructor argument. The new panel is registered under that name and becomes
	 * this handler's menu.
	 */
	private void createMenu()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 6 : name = readStringArg(a++);
					 int v1=readIntArg( a++ ), v2=readIntArg( a++ ),
							 v3=readIntArg( a++ ), v4=readIntArg( a++ ),
							 v5=readIntArg(a);
					 menu = new MenuPanel ( v2, v3, v4, v5, v1 );
					 context.getMenus().addWindow(name, menu);
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	/**
	 * With no arguments the whole set of menu windows is reset; with one, only the named window is
	 * removed.
	 */
	private void destroyMenu()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 0 : context.getMenus().reset(); break;
			case 1 : context.getMenus().removeWindow( readStringArg( a ) ); break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	private void currentMenu()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 1 : context.getMenus().setCurrentWindow( readStringArg( a ) ); break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	/**
	 * Case 2 has no break, so after the named window is looked up with a=1, control falls into
	 * case 1 with a already at 2. The same pattern holds in the handlers below: for a two-argument
	 * call, argument 1 is the name and argument 2 is the on/off value.
	 */
	private void visibleMenu()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 2 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			case 1 : menu.setVisible( readOnOff( a ) );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	/**
	 * The five style values are read in a fixed order: layout, two ints, a call-jump mode and a
	 * string.
	 */
	private void setMenuStyle()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 6 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			case 5 : int j0=readLayout(a++), j1=readIntArg(a++), j2=readIntArg(a++),
							 j3=readCallJump(a++);
					 menu.init( j0, j1, j2, j3, readStringArg(a) );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	/**
	 * Each of the two sprite names reuses a stage already known to the context or creates an
	 * entry. Both sprites are placed at the same (v1, v2) before being handed to the menu.
	 */
	private void setMenuFrame()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 5 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			case 4 : int v1=readIntArg(a++), v2=readIntArg(a++);
					 name = readStringArg(a++);
					 Sprite x = context.getSprites().findStage(name);
					 if ( null == x )
						 x = DefinitionRegistry.createEntry( name, 0, 0, 0 );
					 name = readStringArg(a);
					 Sprite y = context.getSprites().findStage(name);
					 if ( null == y )
						 y = DefinitionRegistry.createEntry( name, 0, 0, 0 );
					 x.setPosition( v1, v2 ); y.setPosition( v1, v2 );
					 menu.setSprites( x, y );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	private void setMenuFont()
	{
		RenderState currentStyle = new RenderState();
		int a=1;
		
		switch ( argCount )
		{
			case 7 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			// The on/off argument only picks the flags; the colours and alignment that follow
			// apply in either case.
			case 6 : if ( true == readOnOff(a++) )
					 {
						 currentStyle.flags  = 5;
						 currentStyle.flags |= 0x8a0000;
					 }
					 else
						 currentStyle.flags = 1;
					 
					 // The copy is taken after the flags are set, so the shadow style shares the
					 // flags while its colours are assigned separately below; the alignment is
					 // then shared by both styles.
					 RenderState shadowStyle = new RenderState(currentStyle);
					 
					 currentStyle.color   = readColor(a++);
					 currentStyle.outlineColor = readColor(a++);
					 shadowStyle.color    = readColor(a++);
					 shadowStyle.outlineColor  = readColor(a++);
					 currentStyle.anchor  = readAlign(a);
					 shadowStyle.anchor   = currentStyle.anchor;
					 menu.setCursors( currentStyle, shadowStyle );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	private void setMenuCursor()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 5 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			// The cursor sprite is looked up or created by name and then moved to the two int
			// arguments that follow.
			case 4 : name = readStringArg( a++ );
					 Sprite cur = context.getSprites().findStage(name);
					 if ( null == cur )
						 cur = DefinitionRegistry.createEntry( name, 0, 0, 0 );
					 int v1=readIntArg(a++), v2=readIntArg(a++),
							 timeMs = (readIntArg(a))*GameScreen.getFrameMs()/1000;
					 cur.setPosition( v1, v2 );
					 menu.setCancelSprite( cur, timeMs );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	private void setMenuItem()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 3 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			// Adds a plain item from a name and a value string, with no sprites.
			case 2 : name=readStringArg(a++);
					 byte[] value=readStringArg(a);
					 menu.addItem( name, value );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	private void setMenuItemEx()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 4 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			// The first name is the sprite used when the item is not focused and the second the
			// one used when it is, each looked up or created, followed by the item's label.
			case 3 : name = readStringArg(a++);
					 Sprite offSprite = context.getSprites().findStage(name);
					 if ( null == offSprite )
						 offSprite = DefinitionRegistry.createEntry( name, 0, 0, 0 );
					 name = readStringArg(a++);
					 Sprite onSprite = context.getSprites().findStage(name);
					 if ( null == onSprite )
						 onSprite = DefinitionRegistry.createEntry( name, 0, 0, 0 );
					 byte[] label = readStringArg(a++);
					 menu.addItemWithSprites( offSprite, onSprite, label );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	private void setMenuFreeItem()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 6 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			// Like SETMENUITEMEX but the item also gets its own position, read as the first two
			// arguments before the sprite names.
			case 5 : int x=readIntArg(a++), y=readIntArg(a++);
					 name = readStringArg(a++);
					 Sprite offSprite = context.getSprites().findStage(name);
					 if ( null == offSprite )
						 offSprite = DefinitionRegistry.createEntry( name, 0, 0, 0 );
					 name = readStringArg(a++);
					 Sprite onSprite = context.getSprites().findStage(name);
					 if ( null == onSprite )
						 onSprite = DefinitionRegistry.createEntry( name, 0, 0, 0 );
					 byte[] label = readStringArg(a);
					 menu.addFreeItem( label, x, y, offSprite, onSprite );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	private void setMenuFocus()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 2 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			case 1 : menu.setSelectedIndex( readIntArg(a) );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	

	private void setMenuMoveItem()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 3 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			// The call-jump mode comes before the name here, the reverse of the argument order
			// passed to setEnterItem.
			case 2 : int v=readCallJump(a++);
					 byte[] name=readStringArg(a);
					 menu.setEnterItem( name, v );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	

	private void setMenuFocusGap()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 3 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			// Two ints giving the cursor offset; the optional leading name follows the same
			// fall-through rule.
			case 2 : int x=readIntArg(a++), y=readIntArg(a);
					 menu.setCursorDelta( x, y );
					 break;
			default: logArgCountError();
					 break;
		}
	}

	private void setMenuBacklog()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 2 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			// A single on/off argument, with the usual optional leading window name.
			case 1 : menu.setRedrawPending( readOnOff(a) );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	private void setMenuLocate()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 3 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			case 2 : int x=readIntArg(a++), y=readIntArg(a);
					 menu.setPosition( x, y );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	/**
	 * Unlike the other handlers, the menu name is always required here and every later argument is
	 * a key code ORed into one mask. For three arguments, a runs from 2 to 3 and two keys are
	 * combined; repeating a key changes nothing.
	 */
	private void setMenuEnterKey()
	{
		int a=1, v = 0;
		
		if ( 2 <= argCount )
		{
			name   = readStringArg(a++);
			menu = (MenuPanel)context.getMenus().findWindow( name );
			while ( a <= argCount )
				v |= readKeyCode( a++ );

			menu.setKeyMask( v );
		}
		else
			logArgCountError();
			
	}
	
	
	/**
	 * Reads argument 1 directly since there is at most one argument; open() starts the selection
	 * that execute then polls.
	 */
	private void selectMenu()
	{
		switch ( argCount )
		{
			case 1 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(1) );
			case 0 : menu.open();
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	private void resetMenu()
	{
		switch ( argCount )
		{
			case 1 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(1) );
			case 0 : menu.reset();
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	/**
	 * A variable name starting with '@' is written to the global variables, any other to the local
	 * ones; the value stored is the focused index.
	 */
	private void getMenuFocus()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 2 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			case 1 : name = readStringArg(a++);
					 if ( '@' == name[0] )
						 AudioScriptEngine.getGlobalVars().setNumber( name, menu.getSelectedIndex() );
					 else
						 AudioScriptEngine.getLocalVars().setNumber( name, menu.getSelectedIndex() );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	/**
	 * Same variable routing as GETMENUFOCUS, but stores the focused item's text as a string.
	 */
	private void getMenuFocusLabel()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 2 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			case 1 : name = readStringArg(a++);
					 if ( '@' == name[0] )
						 AudioScriptEngine.getGlobalVars().setString( name, menu.getSelectedText() );
					 else
						 AudioScriptEngine.getLocalVars().setString( name, menu.getSelectedText() );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	/**
	 * Same routing again, storing the focused item's data string instead of its text.
	 */
	private void getMenuFocusName()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 2 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			case 1 : name = readStringArg(a++);
					 if ( '@' == name[0] )
						 AudioScriptEngine.getGlobalVars().setString( name, menu.getSelectedData() );
					 else
						 AudioScriptEngine.getLocalVars().setString( name, menu.getSelectedData() );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	/**
	 * Stores the menu's key state as a number, chosen between global and local variables by the
	 * leading '@'.
	 */
	private void getMenuPressKey()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 2 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			case 1 : name = readStringArg(a++);
					 if ( '@' == name[0] )
						 AudioScriptEngine.getGlobalVars().setNumber( name, menu.getKeyState() );
					 else
						 AudioScriptEngine.getLocalVars().setNumber( name, menu.getKeyState() );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	/**
	 * Two sound names passed to the menu in argument order.
	 */
	private void setMenuSound()
	{
		int a=1;
		
		switch ( argCount )
		{
			case 3 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(a++) );
			case 2 : byte[] x = readStringArg(a++);
					 byte[] y = readStringArg(a);
					 menu.setSounds( x, y );
					 break;
			default: logArgCountError();
					 break;
		}
	}
	
	
	/**
	 * Deactivates the menu; a SELECT_MENU still polling in execute checks isActive() and finishes
	 * when it reports false.
	 */
	private void cancelMenuSelect()
	{
		switch ( argCount )
		{
			case 1 : menu = (MenuPanel)context.getMenus().findWindow( readStringArg(1) );
			case 0 : menu.setActive( false );
					 break;
			default: logArgCountError();
					 break;
		}
	}
}
