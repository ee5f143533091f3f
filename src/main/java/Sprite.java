/**
 * Base for on-screen items that share a type code, a position, a depth, a flip flag and an
 * optional running Effect, with one subclass for each type code from PICTURE to WRAPPER.
 * writeSprite stores the shared fields and then lets the matching subclass append its own data
 * through writeExtra. readSprite reads the same fields in the same order, builds the subclass for
 * the stored code, calls init and then readExtra. cloneSprite copies through the subclass's copy
 * constructor and re-runs init with a new position and depth. Each scheduled process call just
 * runs update.
 */
public abstract class Sprite extends ScheduledItem {
    public static final int NONE = -1;
    public static final int PICTURE = 0;
    public static final int TILE = 1;
    public static final int SHAPE = 2;
    public static final int ANIMATION = 3;
    public static final int WRAPPER = 4;

    /**
     * Stays -1 (NONE) until init sets a code. isType, writeSprite and cloneSprite all switch on
     * it, so it must match the subclass, or the casts in writeSprite throw.
     */
    protected int type = -1;
    protected int depth = -1;
    protected int posX;
    protected int posY;
    protected boolean flipped;
    /**
     * Effect currently attached, or null; setAction finishes the old one before replacing it.
     */
    protected Effect action;

    abstract public void release();

    public boolean isType(int typeFlag) {
        return typeFlag == this.type;
    }

    /**
     * The channel argument is not used; each call runs update and returns 0.
     */
    public int process(int channel) {
        this.update();
        return 0;
    }

    public abstract Rect getFrame();

    public abstract void update();

    public abstract void drawAt(int destX, int destY);

    public abstract void setFrame(int groupId, int frameId);

    public abstract void setFrameWith(int groupId, int frameId, Rect position);

    public boolean isFlipped() {
        return this.flipped;
    }

    abstract protected void writeExtra(BinaryBuffer buffer);

    abstract protected void readExtra(BinaryBuffer buffer);

    Sprite() {
    }

    /**
     * Sets the shared fields in one step and detaches any action without calling finish on it,
     * unlike clearAction.
     */
    protected void init(int type, int posX, int posY, int depth, boolean flipped) {
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        this.depth = depth;
        this.flipped = flipped;
        this.action = null;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public int getPosX() {
        return this.posX;
    }

    public int getPosY() {
        return this.posY;
    }

    public void translate(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    public void setAction(Effect action) {
        this.clearAction();
        this.action = action;
    }

    public void clearAction() {
        if (null == this.action) {
            return;
        }

        this.action.finish();
        this.action = null;
    }

    /**
     * With no action attached there is nothing to wait for, so this reports done.
     */
    public boolean isActionDone() {
        if (null == this.action) {
            return true;
        }
        return this.action.isDone();
    }


    /**
     * The header is flipped (one byte), then type, posX, posY and depth (four bytes each), 17
     * bytes before the subclass data. readSprite must read them in exactly this order.
     */
    public static void writeSprite(BinaryBuffer buffer, Sprite sprite) {
        buffer.writeBoolean(sprite.flipped);
        buffer.writeInt(sprite.type);
        buffer.writeInt(sprite.posX);
        buffer.writeInt(sprite.posY);
        buffer.writeInt(sprite.depth);

        switch (sprite.type) {
            case PICTURE:
                ((PictureLayer) sprite).writeExtra(buffer);
                break;
            case TILE:
                ((Tile) sprite).writeExtra(buffer);
                break;
            case SHAPE:
                ((SpriteShape) sprite).writeExtra(buffer);
                break;
            case ANIMATION:
                ((FrameAnimation) sprite).writeExtra(buffer);
                break;
            case WRAPPER:
                ((WrapperNode) sprite).writeExtra(buffer);
                break;
            // A NONE sprite writes only the header.
            case NONE:
            default:
                // no-op
                break;
        }
    }

    public static Sprite readSprite(BinaryBuffer buffer) {
        boolean flipped = buffer.readBoolean();
        int type = buffer.readInt();
        int posX = buffer.readInt();
        int posY = buffer.readInt();
        int depth = buffer.readInt();

        Sprite sprite;
        switch (type) {
            case PICTURE:
                sprite = new PictureLayer();
                break;
            case TILE:
                sprite = new Tile();
                break;
            case SHAPE:
                sprite = new SpriteShape();
                break;
            case ANIMATION:
                sprite = new FrameAnimation();
                break;
            case WRAPPER:
                sprite = new WrapperNode();
                break;
            // Reading a NONE or unknown code consumes the header and returns null. Because NONE
            // writes no extra data, the buffer stays in line for the next record.
            case NONE:
            default:
                Log.logError("CSprite CreateDistribute Error!");
                return null;
        }

        // init also clears action, so a restored sprite starts with none attached.
        sprite.init(type, posX, posY, depth, flipped);
        sprite.readExtra(buffer);
        return sprite;
    }

    public static Sprite cloneSprite(int posX, int posY, int depth, Sprite source) {
        Sprite sprite = null;

        switch (source.type) {
            case PICTURE:
                sprite = new PictureLayer((PictureLayer) source);
                break;
            case TILE:
                sprite = new Tile((Tile) source);
                break;
            case SHAPE:
                sprite = new SpriteShape((SpriteShape) source);
                break;
            case ANIMATION:
                sprite = new FrameAnimation((FrameAnimation) source);
                break;
            case WRAPPER:
                sprite = new WrapperNode((WrapperNode) source);
                break;
            default:
                Log.logError("CSprite CreateSprite Error!");
                return null;
        }

        // The copy keeps the source's type but takes the given position and depth, gets flipped
        // set to true and starts with no action.
        sprite.init(source.type, posX, posY, depth, true);
        return sprite;
    }
}
