/**
 * A sprite drawn with Painter from a parameter array and a packed ARGB color. Three types take a
 * pair of corner points, and two take a point count followed by coordinates. init checks the array
 * against the type and stores it through duplicateInts, and setFrame sets Painter's color and
 * draws the shape offset by the given position. drawAt goes through the attached action when there
 * is one. writeExtra and readExtra save and restore the type, color and parameters, and the
 * restore rebuilds the shape through init.
 */
public class SpriteShape extends Sprite {
	/** 描画無し */
	public static final int SHAPE_NONE = -1;
	/** 四角い枠で囲う */
	public static final int SHAPE_RECT = 0x0;
	/** 中身を塗りつぶす(パターンブラシも指定) */
	public static final int SHAPE_FILL = 0x1;
	/** 線を引く */
	public static final int SHAPE_LINE = 0x2;
	/** 多角形(枠) */
	public static final int SHAPE_POLY = 0x3;
	/** 多角形(中身描画) */
	public static final int SHAPE_PATH = 0x4;
	//----------------------
	/** 描画タイプ */
	public volatile int shapeType;
	/** 色 */
	public volatile int color;
	/** 描画に使う座標群 */
	public volatile int[] shapeParams;

	SpriteShape() {
		super();
		shapeType = SHAPE_NONE;
		color = 0x0;
		shapeParams = null;
	}

	SpriteShape( SpriteShape org ) {
		this();
		// The copy takes position and depth from the original through the base init, then runs the
		// shape init on the original's type, parameters and color.
		init( SHAPE ,org.posX ,org.posY ,org.depth ,true );
		Log.logInfo("コピーコンストラクタ");
		init( org.shapeType, org.shapeParams, org.color );
	}
	
	SpriteShape( int type, int[] p, int col ) {
		super();
		// Only the sprite type is set; position and depth stay as the base constructor leaves
		// them.
		this.type = SHAPE;
		Log.logInfo("デファインコンストラクタ");
		init(type,p,col);
	}
	SpriteShape( int x, int y, int depth, int type, int p[], int col ) {
		this();
		init(SHAPE,x,y,depth,true);
		Log.logInfo("コンストラクタ");
		init(type,p,col);
	}

    public void release(){
    	clearAction();
    	if( null == shapeParams ) return;
    	shapeParams = null;
    }
    /**
     * 自分の外接矩形を返す
     */
    public Rect getFrame() {
    	int x, y, w, h;
		switch( shapeType ) {
		case SHAPE_RECT:
		case SHAPE_FILL:
		case SHAPE_LINE:
			// 四角等の場合は四隅の座標さえわかれば良い
			x = posX + shapeParams[0];
			y = posY + shapeParams[1];
			w = shapeParams[2] - shapeParams[0] + 1;
			h = shapeParams[3] - shapeParams[1] + 1;
			return new Rect(x,y,w,h);
		default:
			break;			
		}
		return new Rect(0,0,0,0);
    }
    public void update() {
    	drawAt( posX, posY );
    }
	public void drawAt(int newX, int newY) {
		// 行き先座標
		if(null != action ) {
			action.applyTo( this, newX, newY );
		} else {
			setFrame(newX,newY);
		}
	}
	public void setFrame(int x,int y) {
		// 色を設定
		int alpha = (color >> 24) & 0xFF;
		if( 0xFF == alpha ) {
			Painter.setColor(color);	
		} else {
			Painter.setColorRgba( (0x00FF0000 & color) >> 16,
					(0x0000FF00 & color) >> 8,
					(0x000000FF & color) ,
					alpha );
		}
		switch( shapeType ) {
		case SHAPE_RECT:
			// 長方形
			Painter.drawLineSafe( x + shapeParams[0], y + shapeParams[1],
					x + shapeParams[2], y + shapeParams[3] );
			break;
		case SHAPE_FILL:
			// 塗りつぶし
			Painter.drawRectSafe( x + shapeParams[0], y + shapeParams[1],
					shapeParams[2] - shapeParams[0] + 1, shapeParams[3] - shapeParams[1] + 1 );
			break;
		case SHAPE_LINE:
			// 直線
			Painter.fillRectGuarded( x + shapeParams[0], y + shapeParams[1],
					shapeParams[2] - shapeParams[0] + 1, shapeParams[3] - shapeParams[1] + 1 );
			break;
		case SHAPE_POLY:
			// 線
			Painter.drawPolygon( x,y, shapeParams );
			break;
		case SHAPE_PATH:
			// 多角形
			Painter.fillPolygon( x,y,shapeParams );
			break;
		default:
			// 多分無いはず・・・
			break;			
		}
	}
	public void setFrameWith(int x, int y, Rect f) {
		// 絶対に範囲外にでないようにクリッピング設定
		Painter.setClipRect( x, y, f.width, f.height );
		// 描画
		setFrame( x-f.x, y-f.y );
		// クリッピング解除
		Painter.resetClip();
	}
	protected void init( int type, int[] p, int col ) {
		// 座標が無いとエラーにしてしまう
		if( null == p ) {
			// On null parameters, a length mismatch or an unknown type, init logs and returns
			// without changing shapeType, color or shapeParams.
			Log.logError("CSpriteShape パラメータがありません。"+shapeType);
			return;
		}
		Log.logInfo("形状作成 : "+type+" Param "+p+" Color "+col );
		// タイプによって処理を変える
		switch( type ) {
		case SHAPE_RECT:
		case SHAPE_FILL:
		case SHAPE_LINE:
			// 設置２点
			if( 4 == p.length )
			{
				shapeType = type;
				color = col;
				shapeParams = CStrings.duplicateInts(p);
			}
			else
			{
				Log.logError("CSpriteShape パラメータ長とタイプが一致しません。"+shapeType+" "+p.length);
				return;
			}
			break;
		case SHAPE_POLY:
		case SHAPE_PATH:
			// 点群
			if( 1 + ( p[0] << 1 ) == p.length )
			{
				shapeType = type;
				color = col;
				shapeParams = CStrings.duplicateInts(p);
			}else
			{
				Log.logError("CSpriteShape パラメータ長とタイプが一致しません。"+shapeType+" "+p.length);
				return;
			}
			break;
		default:
			Log.logError("CSpriteShape タイプが不明です。"+shapeType);
			return;
		}
	}
	/***
	 * セーブ
	 */
	protected void writeExtra( BinaryBuffer buffer ) {
		Log.logInfo("保存形状 : "+shapeType);
		// readExtra reads the same order: type, color, length, values. A shape with no parameters
		// writes none.
		int[] params = null == shapeParams ? new int[0] : shapeParams;
		buffer.writeInt(shapeType);
		buffer.writeInt(color);
		buffer.writeInt(params.length);
		buffer.writeInts(params, params.length);
	}
	protected void readExtra( BinaryBuffer buffer ) {
		int shape = buffer.readInt();
		int col = buffer.readInt();
		// The length is read first, then that many ints, matching writeExtra; init checks the
		// restored values as it does for a new shape.
		int[] p = buffer.readInts(buffer.readInt());
		Log.logInfo("復帰形状 : "+shape);
		init( shape, p, col );
	}

}
