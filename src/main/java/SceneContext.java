/**
 * Holds one script's drawable state: sprites, text and menu windows, the layer field and a key
 * table, plus a static PictureLayer view shared by all scenes. draw runs the per-frame updates
 * between two calls it schedules on itself. Their ids, 0 and 2, match the cases in process, which
 * points Painter at the view's surface and later restores it and updates the view. save and load
 * must visit the parts in the same order.
 */
public class SceneContext extends ScheduledItem {
	public static final int MODE_NONE	= 0;
	public static final int MODE_LOAD	= 1;
	public static final int MODE_SAVE	= 2;
	public static final int MODE_RESET	= 3;

	private static PictureLayer view;
	
	private boolean active = true;
	
	private int priority2;
	
	private StageManager sprites = new StageManager(128);
	private WindowList texts=new WindowList(6);
	private WindowList menus= new WindowList(6);
	private LayerField layers= new LayerField();
	private KeyTable keys	= new KeyTable(32);

	
	
	
	public static PictureLayer getView(){return view;}
	
	public boolean isActive(){
		return active;
	}
	
	public StageManager getSprites(){
		return sprites;
	}
	
	public WindowList getTexts(){
		return texts;
	}
	
	public WindowList getMenus(){
		return menus;
	}
	
	public KeyTable getKeys(){
		return keys;
	}
	
	
	public LayerField getLayers(){
		return layers;
	}
	
	
	/**
	 * Replaces the view shared by every scene with one sized to the game screen; process skips its
	 * view work while none exists.
	 */
	public static void createView(boolean clippingFlag){
		view = new PictureLayer(
				GameScreen.getViewWidth() * 1,
				GameScreen.getViewHeight() * 1,
				clippingFlag
				);
	}
	
	/**
	 * After release, the getters for keys, menus, texts and sprites return null; the layer field
	 * is kept.
	 */
	public void release(){
		keys.destroy();

		menus.clear();
		texts.clear();
		sprites.resetAll();
		
		keys = null;
		menus = null;
		texts = null;
		sprites = null;
	}
	

	
	public void setPriority(int priority){
		this.priority2 = priority;
	}
	
	/**
	 * An inactive scene schedules and updates nothing.
	 */
	public void draw(){
		if( !active ) return;
		
		EventLoop.schedule(this, 0, 0);
		sprites.updateAll();
		texts.updateWindows();
		menus.updateWindows();
		
		layers.drawField();
		EventLoop.schedule(this, 2, Integer.MAX_VALUE);
	}
	
	public void setActive( boolean bFlag ){
		this.active = bFlag;
	}
	
	public int process(int commandID){
		switch(commandID){
		case 0:
			if( (null != view) && null != view.getSurface() )
				Painter.swapGraphics(view.getSurface().getGraphics());
			break;
		case 1:
			Painter.swapGraphics(null);
			break;
		case 2:
			if( null == view ) break;
			
			Painter.swapGraphics(null);
			view.update();
			break;
		}
		return commandID;
	}
	

	public void save( BinaryBuffer buffer ){
		buffer.writeBoolean(active);
		sprites.save(buffer);
		texts.writeState(buffer);
		menus.writeState(buffer);
		layers.save(buffer);
		keys.saveTo(buffer);
	}
	
	public void load(BinaryBuffer buffer){
		active		= buffer.readBoolean();
		Log.logInfo("m_pSpriteBinder.DistributeData");
		sprites.load(buffer);
		Log.logInfo("m_pTextBinder.DistributeData");
		texts.readState(buffer);
		Log.logInfo("m_pMenuBinder.DistributeData");
		menus.readState(buffer);
		Log.logInfo("m_pLayerField.DistributeData");
		layers.load(buffer);
		Log.logInfo("m_pKeyOperator.DistributeData");
		keys.readFrom(buffer);
	}
}
