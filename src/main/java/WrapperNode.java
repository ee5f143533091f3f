/**
 * A sprite that holds at most one child and forwards drawing and frame calls to it. Without a
 * child, drawing does nothing and the frame is a 1-by-1 rectangle at this node's position. The
 * node owns the child: release, setChild and readExtra release the current child first.
 */
public class WrapperNode extends Sprite{
	// ----------------
	// 本体情報
	// ----------------
	private Sprite				child;

	public WrapperNode(){
		child = null;
	}
	// newStateの位置と深度を引き継いで生成する
	public WrapperNode(WrapperNode newState){
		// Only position and depth are taken from newState; the child is not copied.
		init(WRAPPER,newState.posX,newState.posY,newState.depth,true);
		child						= null;
	}
	public WrapperNode(int newPosX, int newPosY, int newDepth){
		init(WRAPPER,newPosX,newPosY,newDepth,true);
		child						= null;
	}
	public void release(){
		if(null == child){
			return;
		}
		child.release();
		child						= null;
	}

	// get
	public Rect getFrame(){
		if(null == child){
			// 子が空
			return new Rect(posX,posY,1,1);
		}
		// The child is drawn at this node's position, so its frame moves there.
		Rect frame = child.getFrame();
		// A child at (10,10) with a frame at x 10, wrapped by a node at (50,0), reports x 50.
		frame.x += posX - child.getPosX();
		frame.y += posY - child.getPosY();
		return frame;
	}

	// update
	public void update(){
		drawAt(posX,posY);
	}
	public void drawAt(int newPosX, int newPosY){
		if(child == null){
			return;
		}
		if(null!=action){
			action.applyTo(this,newPosX,newPosY);
		}else{
			setFrame(newPosX,newPosY);
		}
	}
	public void setFrame(int newPosX, int newPosY){
		if(child == null){
			return;
		}
		child.setFrame(newPosX,newPosY);
	}
	public void setFrameWith(int newPosX, int newPosY, Rect newBounds){
		if(child == null){
			return;
		}
		child.setFrameWith(newPosX,newPosY,newBounds);
	}
	// 読み込み・書き込み
	protected void writeExtra(BinaryBuffer setter){
		// info
		if(null == child){
			setter.writeBoolean(false);
		}else{
			setter.writeBoolean(true);
			// The flag written before the child tells readExtra whether a child follows.
			writeSprite(setter,child);
		}
	}
	protected void readExtra(BinaryBuffer getter){
		// child
		release();
		// The old child has already been released at this point, so a stored empty node leaves
		// none.
		if(false == getter.readBoolean()){
			return;
		}
		child						= readSprite(getter);
	}
	public void setChild(Sprite newChild){
		// 古いオブジェクトを開放
		if(null != child){
			// The previous child is released before the new one is held.
			child.release();
		}
		child						= newChild;
	}
}
