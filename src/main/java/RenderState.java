/**
 * 描画状態を保持するクラス
 */
class RenderState {
	// フラグ関連
	// フラグ用
	public static final int FLAG_MASK_LOW	=  0x0000FFFF;
	
	// フラグ
	public static final int FLAG_BIT0		=  0x00000001;
	public static final int FLAG_BIT1		=  0x00000002;
	public static final int OUTLINE			=  0x00000004;
	
	// マスク演算用定数
	public static final int FIELD_MASK_LOW	 = 0x0000FFFF;
	/**
	 * FIELD_MASK_HIGH and HIGH_MASK are equal. Each OUTLINE_ direction draws one outline copy one
	 * pixel that way; they sit in the high half, FLAG_BIT0, FLAG_BIT1 and OUTLINE in the low half.
	 */
	public static final int FIELD_MASK_HIGH	 = 0xFFFF0000;
	public static final int OUTLINE_LEFT		 = 0x00010000;
	public static final int OUTLINE_RIGHT		 = 0x00020000;
	public static final int OUTLINE_UP			 = 0x00040000;
	public static final int OUTLINE_DOWN		 = 0x00080000;
	public static final int OUTLINE_UP_LEFT		 = 0x00100000;
	public static final int OUTLINE_DOWN_LEFT	 = 0x00200000;
	public static final int OUTLINE_UP_RIGHT	 = 0x00400000;
	public static final int OUTLINE_DOWN_RIGHT	 = 0x00800000;
	public static final int HIGH_MASK		 = 0xFFFF0000;
	
	public volatile int flags;
	public volatile int color;
	public volatile int alpha;
	public volatile int outlineColor;
	public volatile int anchor;
	
	public RenderState() {
		flags = FLAG_BIT0 | OUTLINE_DOWN_RIGHT;
		color = 0x0;
		alpha = 0;
		outlineColor = 0;
		anchor = Painter.ALIGN_TOP_LEFT;
	}
	
	/**
	 * Copies every field value from other.
	 */
	public RenderState( RenderState other ) {
		flags = other.flags;
		color = other.color;
		alpha = other.alpha;
		outlineColor = other.outlineColor;
		anchor = other.anchor;
	}
}
