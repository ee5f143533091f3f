/**
 * A sprite that plays a timed list of frames clipped to a rectangle. Each slot names a sprite held
 * in frameCache and gives it a time window and start and end offsets. Each draw goes through
 * setFrame, which first advances the clock by one frame delay. It then draws every slot whose
 * window holds the current time, at a point interpolated linearly between the slot's start and
 * end. loopCount decides whether time wraps, holds or stops. writeExtra and readExtra store and
 * restore all of this in the same order.
 */
public class FrameAnimation extends Sprite{
	// アニメーションボックス

	// アニメーション情報
	private int					frameCount;
	/**
	 * Capacity of slots and the size given to frameCache; addFrame and addFrameCached refuse new
	 * frames once frameCount reaches it.
	 */
	private int					maxFrames;

	private int					currentTime;
	/**
	 * The time at which one pass ends; only addFrameCached raises it, to the latest endTime added.
	 */
	private int					totalDuration;
	/**
	 * 0 stops time, a positive value counts the passes left, and a negative value is never
	 * decremented, so it loops forever.
	 */
	private int					loopCount;

	private boolean				playing;

	// ムービー情報
	private Rect				bounds;

	// 画像情報
	private StageManager		frameCache;
	/**
	 * Only the first frameCount entries are used.
	 */
	private SharedSlotState[]	slots;

	FrameAnimation(){
	}
	/**
	 * Copies the slots of newState, not its clock: time restarts at 0 and playing is set, while
	 * the current loopCount is copied.
	 */
	FrameAnimation(FrameAnimation newState){
		init(ANIMATION,newState.posX,newState.posY,newState.depth,true);
		frameCount				= 0;
		maxFrames				= newState.maxFrames;
		currentTime				= 0;
		totalDuration			= 0;
		loopCount				= newState.loopCount;
		playing					= true;
		// 画像情報
		frameCache				= new StageManager(maxFrames);
		slots					= new SharedSlotState[maxFrames];
		// アニメーションボックスの範囲
		setBounds(newState.bounds);
		// フレームの作成
		SharedSlotState refer;
		int												temp=newState.frameCount;
		for(int i=0; i<temp; i++){
			refer					= newState.slots[i];
			// The check keeps a single cache entry per frame name when several slots share one.
			if(null == frameCache.findStage(refer.frameName)){
				Sprite registry = DefinitionRegistry.createEntry(refer.frameName,0,0,0);
				frameCache.tryAdd(refer.frameName,registry);
			}
			// Passing no file cache skips the cache step; the call still rebuilds totalDuration
			// from the copied end times.
			addFrameCached(null,refer.frameName,refer.startX,refer.startY,refer.endX,refer.endY,refer.startTime,refer.endTime);
		}
	}
	FrameAnimation(int newPosX, int newPosY, int newDepth, int newMaxFrames, int newLoopCount){
		init(ANIMATION,newPosX,newPosY,newDepth,true);
		frameCount				= 0;
		maxFrames				= newMaxFrames;
		currentTime				= 0;
		totalDuration			= 0;
		loopCount				= newLoopCount;
		playing					= true;
		// 画像情報
		frameCache				= new StageManager(maxFrames);
		slots					= new SharedSlotState[maxFrames];
		// アニメーションボックスの範囲
		bounds					= new Rect(0,0,GameScreen.getViewWidth()*1,GameScreen.getViewHeight()*1);
	}
	FrameAnimation(int newMaxFrames, int newLoopCount){
		type					= 3;
		frameCount				= 0;
		maxFrames				= newMaxFrames;
		currentTime				= 0;
		totalDuration			= 0;
		loopCount				= newLoopCount;
		playing					= true;
		// 画像情報
		frameCache				= new StageManager(maxFrames);
		slots					= new SharedSlotState[maxFrames];
		// アニメーションボックスの範囲
		bounds					= new Rect(0,0,GameScreen.getViewWidth()*1,GameScreen.getViewHeight()*1);
	}
	/**
	 * After this, frameCount is 0, so drawing finds no slots.
	 */
	public void release(){
		clearAction();
		if(null != frameCache){
			frameCache.resetAll();
		}
		frameCache				= null;
		slots					= null;
		frameCount				= 0;
		maxFrames				= 0;
	}

	// get
	public Rect getFrame(){
		return new Rect(bounds);
	}

	// update
	public void setBounds(Rect newBounds){
		bounds=new Rect(newBounds);
	}

	// add new frame directry
	public boolean addFrame(byte[] newObjectName, int newPosX, int newPosY, int newSubX, int newSubY, int newStartTime, int newEndTime){
		// Unlike addFrameCached, this leaves totalDuration unchanged, so frames added only this
		// way get no pass length.
		if(maxFrames <= frameCount){
			Log.logError("アニメーション登録限界です。"+frameCount);
			return false;
		}
		SharedSlotState refer = new SharedSlotState();
		// The name is duplicated, so the caller's buffer may be reused afterwards.
		refer.frameName						= CStrings.cstrDuplicate(newObjectName);
		refer.startTime						= newStartTime;
		refer.endTime						= newEndTime;
		refer.startX						= newPosX;
		refer.startY						= newPosY;
		refer.endX						= newSubX;
		refer.endY						= newSubY;

		slots[frameCount++]	= refer;
		return true;
	}
	// add new frame from file & StageManager
	public boolean addFrameCached(StageManager fileCache, byte[] newObjectName, int newPosX, int newPosY, int newSubX, int newSubY, int newStartTime, int newEndTime){
		SharedSlotState refer;
		// フレームの枚数
		if(maxFrames <= frameCount){
			Log.logError("アニメーション登録限界です。"+frameCount);
			return false;
		}
		// ファイルから取り出す場所を指定する
		if(null != fileCache){
			// ファイルキャッシュに存在しなければ作成
			if(true == frameCache.takeOver(fileCache,newObjectName)){
				// When takeOver returns true, a new entry is created and offered to the cache; if
				// tryAdd refuses it, the entry is released at once.
				Sprite addObject = DefinitionRegistry.createEntry(newObjectName,0,0,0);
				if(false == frameCache.tryAdd(newObjectName, addObject)){
					// キャッシュに追加できなければ
					addObject.release();
				}
			}
		}
		// フレーム情報を転送
		refer = new SharedSlotState();
		refer.frameName					= CStrings.cstrDuplicate(newObjectName);
		refer.startTime					= newStartTime;
		refer.endTime						= newEndTime;
		refer.startX						= newPosX;
		refer.startY					= newPosY;
		refer.endX					= newSubX;
		refer.endY						= newSubY;
		slots[frameCount++]				= refer;
		// 時間経過を設定
		if(totalDuration < refer.endTime){
			// The pass lasts until the latest end time of any slot.
			totalDuration = refer.endTime;
		}
		return true;
	}
	// 再生・停止[負の値で時間は変更なし]
	public void setPlaying(boolean go, int newCurrentTime){
		playing=go;
		if(0 <= newCurrentTime){
			currentTime=newCurrentTime;
		}
	}
	// 動画更新
	// アニメーション用
	public void advance(){
		if(false == playing){
			return;
		}
		if(loopCount == 0){
			return;
		}
		currentTime					+= GameScreen.getFrameDelay();
		// With totalDuration 1000, a delay of 100 and loopCount 2, the tenth call reaches 1000,
		// loopCount drops to 1 and time wraps to 0; at the end of the second pass it drops to 0.
		if(currentTime >= totalDuration){
			if(loopCount > 0){
				loopCount--;
			}
			if(loopCount != 0){
				currentTime			= 0;
			}else{
				// Holding at totalDuration-1 keeps the slots that end at totalDuration visible,
				// since windows exclude their end time; later calls return early.
				currentTime			= totalDuration-1;
			}
		}
	}

	// 絵を設置
	public void update(){
		drawAt(posX,posY);
	}
	public void drawAt(int newPosX, int newPosY){
		if(null!=action){
			action.applyTo(this,newPosX,newPosY);
		}else{
			// Drawing is clipped to bounds, and the clip is reset after setFrame.
			Painter.setClipRect(bounds.x,bounds.y,bounds.width,bounds.height);
			setFrame(newPosX,newPosY);
			Painter.resetClip();
		}
	}
	// アニメーションを再生させるためのフレーム更新設定
	// 矩形指定アニメーション
	public void setFrame(int newPosX, int newPosY){
		int mx,my;
		int endX,endY;

		// 実行
		advance();

		// 表示
		int temp=frameCount;
		for(int i=0; i<temp; i++){
			SharedSlotState refer = slots[i];
			// 設定範囲に実行中の画像が存在するかを確認
			if(currentTime >= refer.startTime && currentTime < refer.endTime){
				// 画像描画
				Sprite findFrame = frameCache.findStage(refer.frameName);
				// Slots whose name is not in the cache are skipped.
				if(null == findFrame){
					continue;
				}
				// 位置を決定(補間)
				mx = refer.startX;
				my = refer.startY;
				// 終点位置
				endX = refer.endX;
				endY = refer.endY;
				if(refer.startX != endX){
					// A slot from x 0 to 100 over times 0 to 1000 is at x 25 at time 250. The
					// division truncates, and it is never by zero, since an empty window fails the
					// time check.
					mx+=( (endX-mx) * (currentTime-refer.startTime) / (refer.endTime-refer.startTime) );
				}
				if(refer.startY != endY){
					my+=( (endY-my) * (currentTime-refer.startTime) / (refer.endTime-refer.startTime) );
				}
				findFrame.drawAt(newPosX+mx,newPosY+my);
			}
		}
	}
	public void setFrameWith(int newPosX, int newPosY, Rect newBounds){
		// とりあえず処理
		Painter.setClipRect(newPosX,newPosY,newBounds.width,newBounds.height);
		// Shifting by newBounds.x and newBounds.y puts that region of the animation at the given
		// position, inside a clip of its size; this also advances time.
		setFrame(newPosX-newBounds.x,newPosY-newBounds.y);
		Painter.resetClip();
	}
	// 読み込み・書き込み
	protected void writeExtra(BinaryBuffer setter){
		// info
		setter.writeInt(frameCount);
		setter.writeInt(maxFrames);
		setter.writeInt(currentTime);
		setter.writeInt(totalDuration);
		setter.writeInt(loopCount);
		setter.writeBoolean(playing);
		// bounds
		setter.writeInt(bounds.x);
		setter.writeInt(bounds.y);
		setter.writeInt(bounds.width);
		setter.writeInt(bounds.height);
		// slot
		for(int i=0; i<frameCount; i++){
			setter.writeString(slots[i].frameName);
			setter.writeInt(slots[i].startTime);
			setter.writeInt(slots[i].endTime);
			setter.writeInt(slots[i].startX);
			setter.writeInt(slots[i].startY);
			setter.writeInt(slots[i].endX);
			setter.writeInt(slots[i].endY);
		}
		// frameCache
		frameCache.save(setter);
	}
	/**
	 * Reads in exactly the order writeExtra writes. The arrays are sized from the stored
	 * maxFrames, so the stored frameCount must not exceed it.
	 */
	protected void readExtra(BinaryBuffer getter){
		// info
		frameCount				= getter.readInt();
		maxFrames				= getter.readInt();
		currentTime				= getter.readInt();
		totalDuration			= getter.readInt();
		loopCount				= getter.readInt();
		playing					= getter.readBoolean();
		// frameCache
		frameCache				= new StageManager(maxFrames);
		slots					= new SharedSlotState[maxFrames];
		// bounds
		bounds					= new Rect();
		bounds.x				= getter.readInt();
		bounds.y				= getter.readInt();
		bounds.width			= getter.readInt();
		bounds.height			= getter.readInt();
		// slot
		for(int i=0; i<frameCount; i++){
			slots[i]			= new SharedSlotState();
			slots[i].frameName	= getter.readString();
			slots[i].startTime		= getter.readInt();
			slots[i].endTime		= getter.readInt();
			slots[i].startX		= getter.readInt();
			slots[i].startY	= getter.readInt();
			slots[i].endX		= getter.readInt();
			slots[i].endY		= getter.readInt();
		}
		// frameCache
		frameCache.load(getter);
	}
}
