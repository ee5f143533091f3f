/*
 * Keeps a table of named fields, each with a key, a position, a layer and at most one sprite, and
 * draws the flipped sprites into a pair of offscreen buffers. init sizes the arrays, and create
 * then builds the two buffers and marks the layer initialized, so init must come before create.
 * drawField passes the layer to EventLoop.schedule, and process is the drawing step: it sorts the
 * flipped sprites by depth, draws them into the front buffer and copies that buffer to the origin.
 * The buffers and the front, back and index fields are static, so every instance shares them. save
 * and load write and read the table in the same order.
 */
import javax.microedition.lcdui.Graphics;

public class LayerField extends ScheduledItem
{

	/**
	 * フィールドに格納されているデータ。元CLayerField
	 */
	private boolean initialized = false;
	private boolean visible;
	private int originX;
	private int originY;
	private int zOrder;
	private Rect bounds;
	/**
	 * Static, so create or destroy on any instance replaces or clears the buffers for all
	 * instances.
	 */
	private static PictureLayer[] buffers;
	private static PictureLayer frontBuffer;
	private static PictureLayer backBuffer;
	private static int bufferIndex;
	private int capacity;
	private int fieldCount;
	private int spriteCount;
	private byte[][] fieldKeys;
	private int[] fieldXs;
	private int[] fieldYs;
	private int[] fieldLayers;
	private Sprite[] sprites;
	private Sprite[] sortedSprites;



	public boolean isVisible()
	{
		return visible;
	}

	public int getOriginX()
	{
		return originX;
	}

	public int getOriginY()
	{
		return originY;
	}
	/**
	 * スプライト表示処理
	 */
    public int process(int frameId)
    {
    	// 反転してるフラグが立っているものをバッファにコピーする
    	int renderCount = 0;
    	// Only fields whose sprite reports isFlipped are collected; sortedSprites has capacity
    	// slots, enough for every field.
    	for ( int i = 0; i < fieldCount; i = i + 1) {
    		Sprite sprite = sprites[i];
    		if( null == sprite || false == sprite.isFlipped() ) continue;
    		// コピー
    		sortedSprites[renderCount++] = sprite;
    	}
    	// With nothing to draw, the front buffer and Painter's Graphics are left untouched.
    	if( 0 >= renderCount ) return 0;

    	// 描画先をフロントバッファに切り替え
    	Graphics oldGraphics = Painter.swapGraphics(frontBuffer.getSurface().getGraphics());
    	// ソートする
    	for ( int i = 0; i < renderCount; i = i + 1) {
    		// After this inner loop slot i holds the smallest remaining depth, so sprites are
    		// drawn from lowest depth to highest; depths 5, 2 and 9 are drawn in the order 2, 5,
    		// 9.
    		for ( int j = i + 1; j < renderCount; j = j + 1) {
    			if( sortedSprites[i].depth > sortedSprites[j].depth ) {
    				// スワップ
    				Sprite work = sortedSprites[i];
    				sortedSprites[i] = sortedSprites[j];
    				sortedSprites[j] = work;
    			}
    		}
			Sprite sp = sortedSprites[i];
    		// Painter now draws on the front buffer's surface, so this drawing lands offscreen
    		// until the Graphics is swapped back below.
    		sp.drawAt(sp.getPosX(),sp.getPosY());
    	}
    	// 元のGraphicsに戻す
    	Painter.swapGraphics(oldGraphics);

    	// ダブルバッファリング
    	if( false == frontBuffer.isActionDone() ) {
    		// イベント実行中を一時オフスクリーンで描画処理へ
    		backBuffer.setFrame(originX,originY);
    	}
    	// フロントバッファに転送
    	frontBuffer.drawAt(originX,originY);
        return 0;
    }

	LayerField()
	{
		super();
	}

	public void release()
	{
		// Only a layer that create has set up is torn down; otherwise release returns and leaves
		// the arrays as they are.
		if (!initialized)
		{
			return;
		}

		initialized = false;

		// スプライト全部ループ
		int i = 0;
		while (i < fieldCount)
		{
			fieldKeys[i] = null;
			if (null != sprites[i])
			{
				sprites[i].release();
				sprites[i] = null;
			}
			i++;
		}
		capacity = 0;
		fieldCount = 0;
		spriteCount = 0;
		fieldKeys = null;
		fieldXs = null;
		fieldYs = null;
		fieldLayers = null;
		sprites = null;
		// 解放
		destroy();
	}

	/**
	 * init leaves initialized false, so release and save treat the layer as not set up until
	 * create runs.
	 */
	public void init(int maxField, int zOrder, boolean visible)
	{
		this.zOrder = zOrder;
		this.visible = visible;
		capacity = maxField;
		fieldCount = 0;
		spriteCount = 0;
		fieldKeys = new byte[capacity][];
		fieldXs = new int[capacity];
		fieldYs = new int[capacity];
		fieldLayers = new int[capacity];
		sprites = new Sprite[capacity];
		sortedSprites = new Sprite[capacity];
		initialized = false;
	}

	public void create(Rect rect)
	{
		// 解放
		destroy();
		// オフセットも？
		originX = rect.x;
		originY = rect.y;
		// レイヤーを作っておく（２枚バッファ構造？）
		bounds = new Rect( 0,0, rect.width, rect.height );
		buffers = new PictureLayer[2];
		buffers[0] = new PictureLayer( bounds.width, bounds.height, true );
		buffers[1] = new PictureLayer( bounds.width, bounds.height, true );
		frontBuffer = buffers[0];
		backBuffer = buffers[1];
		bufferIndex = 0;
		// create calls destroy first, so a second create frees the old pair; buffers[0] always
		// starts as the front buffer.
		initialized = true;
	}

	public void destroy()
	{
		frontBuffer = null;
		backBuffer = null;
		bufferIndex = 0;
		if (null != buffers)
		{
			buffers[0].release();
			buffers[1].release();
			buffers[0] = null;
			buffers[1] = null;
			buffers = null;
		}
		initialized = false;
	}
    /**
     * 表と裏のバッファを切り替えるよ
     */
    public void flipBuffer() {
    	// XOR with 1 toggles the index between 0 and 1: from 0, buffers[1] becomes front and
    	// buffers[0] back, and the next call swaps them back. buffers is indexed directly, so
    	// create must have run.
    	bufferIndex = 0x1 ^ bufferIndex;
    	frontBuffer = buffers[bufferIndex];
    	backBuffer = buffers[0x1 ^ bufferIndex];
    	Log.logInfo("CLayerField.Flip "+bufferIndex);
    }
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setZOrder(int order)
	{
		zOrder = order;
	}

	public void resize(int newWidth, int newHeight)
	{
	}

	public void setOffset(int x, int y)
	{
	}

	public void save(BinaryBuffer buffer)
	{
		// 初期化しているか
		buffer.writeBoolean(initialized);
		// An uninitialized layer writes only the false flag; load reads it and stops, leaving the
		// layer released.
		if (true != initialized)
		{
			return;
		}
		buffer.writeBoolean(visible);
		// オフセット
		buffer.writeInt(originX);
		buffer.writeInt(originY);
		buffer.writeInt(zOrder);
		// The size is written after the origin so load can rebuild the same Rect for create.
		buffer.writeInt(bounds.width);
		buffer.writeInt(bounds.height);
		buffer.writeInt(capacity);
		buffer.writeInt(fieldCount);
		buffer.writeInt(spriteCount);
		// テーブル単位
		int i = 0;
		while (i < fieldCount)
		{
			buffer.writeString(fieldKeys[i]);
			buffer.writeInt(fieldXs[i]);
			buffer.writeInt(fieldYs[i]);
			buffer.writeInt(fieldLayers[i]);
			// A boolean before each sprite tells load whether a sprite record follows.
			if (null != sprites[i])
			{
				buffer.writeBoolean(true);
				Sprite.writeSprite(buffer, sprites[i]);
			}
			else
			{
				buffer.writeBoolean(false);
			}
			i++;
		}
	}

	public void load(BinaryBuffer v)
	{
		// Loading starts by releasing the current state, then rebuilds with init and create in
		// that order before filling the table.
		release();
		// 初期化しているか
		if (true != v.readBoolean())
		{
			return;
		}
		boolean visibleTmp = v.readBoolean();
		// オフセット
		int xTmp = v.readInt();
		int yTmp = v.readInt();
		int zOrderTmp = v.readInt();
		int widthTmp = v.readInt();
		int heightTmp = v.readInt();
		int capTmp = v.readInt();
		init(capTmp, zOrderTmp, visibleTmp );
		create(new Rect(xTmp, yTmp, widthTmp, heightTmp));
		// The counts are taken from the stream, not recomputed, and fieldCount must not exceed the
		// capacity read above.
		fieldCount = v.readInt();
		spriteCount = v.readInt();
		// テーブル単位
		int i = 0;
		while (i < fieldCount)
		{
			fieldKeys[i] = v.readString();
			fieldXs[i] = v.readInt();
			fieldYs[i] = v.readInt();
			fieldLayers[i] = v.readInt();
			boolean field = v.readBoolean();
			if (true == field)
			{
				sprites[i] = Sprite.readSprite(v);
			}
			i++;
		}
	}

	/**
	 * スプライト表示に関するメソッド群
	 *
	 */
	public int searchField(byte[] tag)
	{
		// フィールド
		int i = 0;
		while (i < fieldCount)
		{
			// 一致しているフィールドを検索（見つかったら返す）
			if (0 == CStrings.compareCStr(tag, fieldKeys[i]))
			{
				return i;
			}
			i++;
		}
		// フィールドが見つからなかった場合はありえないはずなのでエラー
		Log.logError("Error!! CLayerField.Search Field Not Found!! " + CStrings.fromCString(tag));
		// Each caller in this class checks for -1 before using the index.
		return -1;
	}

	public void entryField(byte[] tag, int x, int y, int layer)
	{
		// Once fieldCount reaches the capacity given to init, the entry is dropped after logging.
		// Tags are not checked for duplicates, and the array reference itself is stored.
		if (fieldCount >= capacity)
		{
			// 範囲オーバー。もうフィールドを登録できない。
			Log.logError("Error!! CLayerField.Entry Field Max Used! " + capacity);
			return;
		}
		// フィールド情報を配列に設定
		fieldKeys[fieldCount] = tag;
		fieldXs[fieldCount] = x;
		fieldYs[fieldCount] = y;
		fieldLayers[fieldCount] = layer;
		// フィールドが追加されたのでカウントアップ
		fieldCount++;
	}
    /**
     * フィールド除去
     */
    public void removeField(byte[] tag){
    	// フィールド検索
		int idx = searchField( tag );
		if( (-1) == idx ) {
			return;
		}
		// 対応するスプライトを除去
		if( null != sprites[idx] ) {
			sprites[idx].release();
			sprites[idx] = null;
		}
		// フィールド数をデクリメント
		fieldCount--;
		// 1つずつずらす
		for( int i = idx; i < fieldCount; ++i ) {
			fieldKeys[i] = fieldKeys[i+1];
			fieldXs[i] = fieldXs[i+1];
			fieldYs[i] = fieldYs[i+1];
			fieldLayers[i] = fieldLayers[i+1];
			sprites[i] = sprites[i+1];
		}
		// 最後の要素を削除
		fieldKeys[fieldCount] = null;
		fieldXs[fieldCount] = 0;
		fieldYs[fieldCount] = 0;
		fieldLayers[fieldCount] = 0;
		sprites[fieldCount] = null;
    }
	public void setSprite(int idx, Sprite sprite)
	{
		if (-1 == idx)
		{
			return;
		}
		// スプライトの追加
		removeSprite(idx);
		sprites[idx] = sprite;
		spriteCount++;
	}

	public void removeSprite(int idx)
	{
		if (-1 == idx)
		{
			return;
		}
		if (null == sprites[idx])
		{
			return;
		}
		sprites[idx].release();
		sprites[idx] = null;
		spriteCount--;
	}

	public void setSpriteByName(byte[] tag, byte[] spriteName, int layerOffset)

	{
		// フィールド検索
		int idx = searchField(tag);
		if (-1 == idx)
		{
			return;
		}
		// スプライトを生成して登録
		Log.logInfo("SetSprite " + CStrings.fromCString(tag) + " " +
				CStrings.fromCString(spriteName) + " " + layerOffset);
		// The layer passed on is the field's layer plus layerOffset plus the current spriteCount;
		// with layer 10, offset 2 and 3 sprites set, it is 15.
		setSprite(idx, DefinitionRegistry.createEntry(spriteName, fieldXs[idx], fieldYs[idx], fieldLayers[idx] + layerOffset + spriteCount));
	}

	public void setShapeSprite(byte[] tag, byte[] spriteName, RenderState flg, int layerOffset)
	{
		// テーブル検索
		int idx = searchField(tag);
		if (-1 == idx)
		{
			return;
		}
		// テーブルにスプライトを設定
		setSprite(idx, new Tile( fieldXs[idx], fieldYs[idx], fieldLayers[idx] + layerOffset + spriteCount, spriteName, flg ));
	}

	public void clearSprite(byte[] tag)
	{
		// マップ内のタグ検索
		int idx = searchField(tag);
		if (-1 == idx)
		{
			return;
		}
		// マップからスプライトを削除
		removeSprite(idx);
	}

	public void clearAllSprites()
	{
		// フィールドの全てのスプライトを削除
		int i = 0;
		// Only the sprites are removed; the fields and their positions stay in the table.
		while (i < fieldCount)
		{
			removeSprite(i);
			i++;
		}
	}
    /**
     * 描画までやる (Updateに相当)
     */
	public void drawField() {
		// フィールドが与えられるまで描画しない
		if( !visible ) return;

		// バッファがNULLだと描画しない
		if( null == frontBuffer ) return;

		// スプライトが存在しないなら描画しない
		if( 0 >= spriteCount ) return;

		// 描画するイベントを登録
		EventLoop.schedule( this,0,zOrder );
	}
	/**
	 * Uses the same three guards as drawField, then swaps the buffers and attaches the effect to
	 * the new front buffer, whose isActionDone process checks.
	 */
	public void dispatchEvent(Effect fx) {
		// フィールドが表示されて無ければ描画しない
		if( !visible ) return;

		// バッファがNULLだと描画しない
		if( null == frontBuffer ) return;

		// スプライトが存在しないなら描画しない
		if( 0 >= spriteCount ) return;

		// ダブルバッファリング
		flipBuffer();
		// フロントバッファにエフェクトを適用
		frontBuffer.setAction(fx);
	}
    public void clearEvent() {
    	if( null == frontBuffer ) return;
		frontBuffer.setAction(null);    	
    }
    // オフスクリーン用のバッファが空いてるかどうかのチェック
    public boolean isBufferIdle() {
    	// Without buffers the layer reports idle instead of failing.
    	if( null == frontBuffer ) return true;
    	return frontBuffer.isActionDone();
    }
}
