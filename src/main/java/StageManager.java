/**
 * A name-sorted list of sprites keyed by byte-array names, adding to SortedKeyList a checked add,
 * release on removal, animation and wrapper setup, per-tick scheduling, save and load, and moving
 * entries between lists. unload and clearAll call release before removing entries. activate and
 * takeOver move entries out without calling release on them. save and load share one stream layout
 * and must stay in step.
 */
public class StageManager extends SortedKeyList {
    StageManager(int n) {
        super(n, true);
    }

    public void resetAll() {
        clearAll();
    }

    /**
     * A duplicate name is logged and rejected with false, and the existing sprite stays.
     */
    public boolean tryAdd(byte[] key, Sprite stage) {
        int idx = indexOfKey(key);
        if (-1 != idx) {
            Log.logInfo("スプライト " + CStrings.fromCString(key) + " 同名のオブジェクトが存在します");
            return false;
        }
        insertSorted(stage, key);
        return true;
    }

    public void unload(byte[] key) {
        int idx = indexOfKey(key);
        if (idx == -1) {
            Log.logInfo("スプライト " + CStrings.fromCString(key) + " はロードされていません");
            return;
        }
        ((Sprite) getObject(idx)).release();
        // Removal follows release, which was called while idx still pointed at the sprite.
        removeAt(idx);
    }


    public void clearAll() {
        int size = getCount();
        for (int i = 0; i < size; i++) {
            ((Sprite) getObject(i)).release();
        }
        clear();
    }

    public void startStage(byte[] key, byte[] frameName, int posX, int posY, int subX, int subY, int startTime, int endTime) {
        Sprite entity = (Sprite) getObjectByKey(key);
        if (null == entity) {
            Log.logInfo("スプライト " + CStrings.fromCString(key) + " はロードされていません");
            return;
        }

        // Unlike DefinitionRegistry.startAnimation, the frame name is not checked here;
        // addFrameCached receives this list along with the frame data.
        if (!entity.isType(Sprite.ANIMATION)) {
            Log.logError("スプライト " + CStrings.fromCString(key) + " はアニメーションできません");
            return;
        }

        ((FrameAnimation) entity).addFrameCached(this, frameName, posX, posY, subX, subY, startTime, endTime);
    }

    /**
     * Only a sprite passing isType(Sprite.WRAPPER) is cast to WrapperNode. The given stage becomes
     * its child and is not added to this list.
     */
    public boolean attachToStage(byte[] key, Sprite stage) {
        Sprite entity = (Sprite) getObjectByKey(key);
        if (null == entity) {
            Log.logInfo("スプライト " + CStrings.fromCString(key) + " はロードされていません");
            return false;
        }

        if (!entity.isType(Sprite.WRAPPER)) {
            Log.logError("スプライト " + CStrings.fromCString(key) + " はＣＡＳＥではありません");
            return false;
        }

        ((WrapperNode) entity).setChild(stage);
        return true;
    }

    /**
     * Only non-null sprites whose isFlipped is true are scheduled on EventLoop, each with 0 and
     * its own depth.
     */
    public void updateAll() {
        int size = getCount();
        for (int i = 0; i < size; i++) {
            Sprite sprite = (Sprite) getObject(i);
            if (null == sprite) continue;
            if (sprite.isFlipped()) {
                EventLoop.schedule(sprite, 0, sprite.depth);
            }
        }
    }

    /**
     * Layout: entry count, capacity, then for each entry its key followed by its sprite; load
     * reads the same fields in this order.
     */
    public void save(BinaryBuffer buf) {
        int size = getCount();
        buf.writeInt(size);
        buf.writeInt(capacity);
        for (int i = 0; i < size; i++) {
            buf.writeString(getKey(i));
            Sprite.writeSprite(buf, (Sprite) getObject(i));
        }
    }

    public void load(BinaryBuffer buf) {
        int oldSize, space;
        oldSize = buf.readInt();
        space = buf.readInt();
        // init is given the saved capacity before any entry is read, release is not called on
        // earlier entries here, and each loaded pair is inserted sorted by its key.
        init(space, true);
        for (int i = 0; i < oldSize; i++) {
            byte[] key = buf.readString();
            Sprite entity = Sprite.readSprite(buf);
            insertSorted(entity, key);
        }
    }

    public Sprite findStage(byte[] key) {
        return (Sprite) getObjectByKey(key);
    }

    public Sprite activate(byte[] myKey) {
        int idx = indexOfKey(myKey);
        if (-1 == idx) {
            Log.logInfo("スプライト " + CStrings.fromCString(myKey) + " ないです");
            return null;
        }

        // The sprite is fetched before removal and returned without calling release.
        Sprite top = (Sprite) getObject(idx);
        removeByKey(myKey);
        return top;
    }

    /**
     * Returns true only when the opponent lacks the name; a name clash here and a completed move
     * both return false. The sprite is inserted here before the opponent removes it, and release
     * is not called.
     */
    public boolean takeOver(StageManager opponent, byte[] entityKey) {
        Log.logInfo("スプライト " + CStrings.fromCString(entityKey) + " 所有権を奪います");

        Object entity = opponent.getObjectByKey(entityKey);
        if (null == entity) {
            Log.logInfo("スプライト " + CStrings.fromCString(entityKey) + " は相手の管理下にありません");
            return true;
        }

        int idx = indexOfKey(entityKey);
        if (-1 != idx) {
            Log.logInfo("スプライト " + CStrings.fromCString(entityKey) + " 同名のオブジェクトが存在します");
            return false;
        }

        insertSorted(entity, entityKey);
        opponent.removeByKey(entityKey);
        return false;
    }

    public boolean hasBusy() {
        int size = getCount();
        for (int i = 0; i < size; i++) {
            Sprite entity = (Sprite) getObject(i);
            // An empty list yields false; the first entry whose action is not done makes it return
            // true at once.
            if (!entity.isActionDone()) {
                return true;
            }
        }
        return false;
    }
}
