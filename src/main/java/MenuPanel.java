//ウィンドウのひとつで、メニューの表示と処理を請け負う。
public class MenuPanel extends WindowBase implements UiConstants {

    /**
     * active is this menu's own input switch: open sets it, reset clears it, and update ignores
     * keys while it is false.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
    static final public int KEY_UP = 0;
    static final public int KEY_DOWN = 1;
    static final public int KEY_LEFT = 2;
    static final public int KEY_RIGHT = 3;
    static final public int KEY_FIRE = 4;

    /**
     * Only the last three styles let findNearestItem move the selection; STYLE_NONE makes it log
     * and keep the index.
     */
    static final public int STYLE_NONE = 0;
    static final public int STYLE_VERTICAL = 1;
    static final public int STYLE_HORIZONTAL = 2;
    static final public int STYLE_FREE = 3;//項目ごとに自由配置した自由メニュー
    static final public int FLAG_A = 0x0;
    static final public int FLAG_B = 0x0;
    static final public int FLAG_C = 0x0;
    static final public int FLAG_D = 0x0;
    static final public int FLAG_E = 0x0;
    private int style;
    /**
     * Slot 0 is drawn behind the selected item and slot 1 behind the others; slot 2 is set by
     * setCancelSprite and saved, but drawAt does not draw it.
     */
    private Sprite sprites[];
    /**
     * Looks passed to the Tiles that addItem builds: slot 0 for the selected layer, slot 1 for the
     * unselected one.
     */
    private RenderState cursors[];
    /**
     * Per-item step: the n-th item added by addItem or addItemWithSprites sits at (offsetX*n,
     * offsetY*n) inside the menu.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Extra shift applied only when drawing the selected item.
     */
    private int cursorDx;
    private int cursorDy;
    /**
     * Given to every LabelItem this menu constructs.
     */
    private int callJump;
    private LabelItem cancelItem;//キャンセル項目(現在未使用)
    /**
     * Keyed by each item's data bytes with its LabelItem as object; selectedIndex and the layer
     * lookups both go through this list's indices and keys.
     */
    private SortedKeyList items;
    /**
     * -1 means nothing selected; reset sets it.
     */
    private int selectedIndex;
    /**
     * Per-slot sprite sets keyed like items: layer 0 holds the selected look of each item, layer 1
     * the normal look.
     */
    protected StageManager layers[];
    /**
     * Free cursor point for moveCursor, kept inside the menu rectangle and started at its centre.
     */
    private int cursorX;
    private int cursorY;
    private int cursorStep;
    private LabelItem enterItem;
    private boolean active;//Screenのアクティブ状態をあらわすものではない
    /**
     * Pressed state read by the last update that got past its early returns.
     */
    private int keyState;
    /**
     * Bits of the pressed state that confirm the current item.
     */
    private int keyMask;
    private byte[] selectSound;
    private byte[] enterSound;

    MenuPanel() {
        items = new SortedKeyList(32, false);
        sprites = new Sprite[3];
        cursors = new RenderState[3];
        layers = new StageManager[3];
        for (int i = 0; i < 3; i++) {
            layers[i] = new StageManager(32);
        }
        enterItem = null;
        active = false;
        // BUTTON_FIRE lies above the direction bits, so by default the confirm key does not
        // overlap navigation.
        keyMask = InputState.BUTTON_FIRE;
        selectSound = AudioScriptEngine.nulTerminator;
        enterSound = AudioScriptEngine.nulTerminator;
    }

    /**
     * width and height live in auxValueA and auxValueB; e.g. x 10 and width 100 put cursorX at 10
     * + 50 = 60.
     */
    MenuPanel(int x, int y, int width, int height, int depth) {
        this();
        super.init(TYPE_MENU, x, y, depth,false);
        auxValueA = width;
        auxValueB = height;
        cursorX = posX + (auxValueA >> 1);
        cursorY = posY + (auxValueB >> 1);
    }

    @Override
    public void onRelease() {
        // Layers are set to null here, so drawAt, reset, writeState and readState must not run on
        // this menu afterwards.
        for (int i = 0; i < 3; i++) {
            if (null != sprites[i]) {
                sprites[i].release();
                sprites[i] = null;
            }
            if (null != layers[i]) {
                layers[i].resetAll();
                layers[i] = null;
            }
        }
    }

    @Override
    public void onDraw() {
        drawAt(posX, posY);
    }
    /**
     * Static, so shared by every MenuPanel: true while drawAt walks its items, false once it ends.
     */
    static public boolean drawing;

    /**
     * Draws each item's sprites at its place inside the menu.
     */
    public void drawAt(int ox, int oy) {
        // The selected item gets cursorDx/cursorDy and slot 0 art, the others slot 1; with
        // selectedIndex -1 every item is drawn unselected. E.g. ox 20, item x 0 and cursorDx 4 put
        // the selected tile at x 24.
        int countItems = items.getCount();
        for (int j = 0; j < countItems; j++) {
            drawing = true;
            LabelItem saved = ((LabelItem) (items.getObject(j)));
            byte[] tmp_key = items.getKey(j);

            int x = ox + saved.x;
            int y = oy + saved.y;
            Sprite curSelected;
            Sprite sprite;

            if (j == selectedIndex) {
                x += cursorDx;
                y += cursorDy;
                sprite = sprites[0];
                curSelected = layers[0].findStage(tmp_key);
            } else {
                sprite = sprites[1];
                curSelected = layers[1].findStage(tmp_key);
            }
            if (null != sprite) {
                // The background sprite keeps its own position as an offset from the item.
                sprite.drawAt(x + sprite.getPosX(), y + sprite.getPosY());
            }
            if (null != curSelected) {
                // The CHAR_WIDTH term is multiplied by 0, so the tile is drawn at x itself.
                curSelected.drawAt(
                        x - (0 * UiConstants.CHAR_WIDTH / 2),
                        y);
            }
        }
        drawing = false;
    }

    public void writeState(BinaryBuffer buf) {
        // The order written here must match readState exactly; each optional part is preceded by a
        // boolean presence flag.
        buf.writeInt(style);
        buf.writeInt(offsetX);
        buf.writeInt(offsetY);
        buf.writeInt(cursorDx);
        buf.writeInt(cursorDy);
        buf.writeInt(callJump);
        buf.writeInt(selectedIndex);
        buf.writeInt(cursorX);
        buf.writeInt(cursorY);
        buf.writeInt(cursorStep);
        buf.writeBoolean(active);
        buf.writeInt(keyMask);
        for (int i = 0; i < 3; i++) {
            if (null != cursors[i]) {
                buf.writeBoolean(true);
                buf.writeInt(cursors[i].flags);
                buf.writeInt(cursors[i].color);
                buf.writeInt(cursors[i].alpha);
                buf.writeInt(cursors[i].outlineColor);
                buf.writeInt(cursors[i].anchor);
            } else {
                buf.writeBoolean(false);
            }
        }
        for (int i = 0; i < 3; i++) {
            // Each layer goes before the matching sprite flag, the same order readState reads
            // them.
            layers[i].save(buf);

            if (null != sprites[i]) {
                buf.writeBoolean(true);
                Sprite.writeSprite(buf, sprites[i]);
            } else {
                buf.writeBoolean(false);
            }
        }
        if (null != cancelItem) {
            buf.writeBoolean(true);
            cancelItem.writeTo(buf);
        } else {
            buf.writeBoolean(false);
        }
        if (null != enterItem) {
            buf.writeBoolean(true);
            enterItem.writeTo(buf);
        } else {
            buf.writeBoolean(false);
        }
        int countItems = items.getCount();
        // The count goes first so readState knows how many key/item pairs follow.
        buf.writeInt(countItems);
        for (int i = 0; i < countItems; i++) {
            buf.writeString(items.getKey(i));
            ((LabelItem) items.getObject(i)).writeTo(buf);
        }
        buf.writeString(selectSound);
        buf.writeString(enterSound);
    }

    /**
     * callJump is read before any LabelItem is built because each one is constructed with it.
     */
    public void readState(BinaryBuffer buf) {
        // Only items is emptied first; a cursor or sprite slot whose flag reads false keeps
        // whatever object it held before rather than becoming null.
        items.clear();
        style = buf.readInt();
        offsetX = buf.readInt();
        offsetY = buf.readInt();
        cursorDx = buf.readInt();
        cursorDy = buf.readInt();
        callJump = buf.readInt();
        selectedIndex = buf.readInt();
        cursorX = buf.readInt();
        cursorY = buf.readInt();
        cursorStep = buf.readInt();
        active = buf.readBoolean();
        keyMask = buf.readInt();
        for (int i = 0; i < 3; i++) {
            if (buf.readBoolean()) {
                cursors[i] = new RenderState();
                cursors[i].flags = buf.readInt();
                cursors[i].color = buf.readInt();
                cursors[i].alpha = buf.readInt();
                cursors[i].outlineColor = buf.readInt();
                cursors[i].anchor = buf.readInt();
            }
        }
        for (int i = 0; i < 3; i++) {
            layers[i].load(buf);

            if (buf.readBoolean()) {
                sprites[i] = Sprite.readSprite(buf);
            }
        }
        // Unlike cursors and sprites, both label items are dropped before reading, so an absent
        // flag leaves them null.
        cancelItem = null;
        enterItem = null;
        if (buf.readBoolean()) {
            cancelItem = new LabelItem(0, 0,callJump,1);
            cancelItem.readFrom(buf);
        }
        if (buf.readBoolean()) {
            enterItem = new LabelItem(0, 0,callJump,1);
            enterItem.readFrom(buf);
        }
        int sz;
        byte[] key;
        LabelItem item;

        sz = buf.readInt();
        for (int i = 0; i < sz; i++) {
            key = buf.readString();
            item = new LabelItem(0, 0,callJump,1);
            item.readFrom(buf);
            items.insertSorted(item, key);
        }
        selectSound = buf.readString();
        enterSound = buf.readString();
    }

    /**
     * A null argument leaves that sound as it was.
     */
    public void setSounds(byte[] select, byte[] enter) {

        if (null != select) {
            selectSound = select;
        }
        if (null != enter) {
            enterSound = enter;
        }
    }

    public void setKeyMask(int mask) {
        // A zero mask is ignored, so the confirm key cannot be switched off this way.
        if (0 == mask) {
            return;
        }
        keyMask = mask;
    }

    /**
     * This must run before items are added. addItem spaces items by offsetX and offsetY and gives
     * them callJump, and style decides which directions findNearestItem accepts.
     */
    public void init(int style, int offsetX, int offsetY, int callJump, byte[] cancel) {
        this.style = style;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.callJump = callJump;
        // Any earlier cancel item is replaced by one labelled with the given text.
        cancelItem = new LabelItem(0, 0,this.callJump,1);
        cancelItem.setLabel(0, cancel);
        cursorDx = 0;
        cursorDy = 0;
    }

    public void setCursorDelta(int x, int y) {
        cursorDx = x;
        cursorDy = y;
    }

    public void setSprites(Sprite cursor, Sprite back) {
        sprites[0] = cursor;
        sprites[1] = back;
    }

    public void setCursors(RenderState cursor, RenderState back) {
        cursors[0] = cursor;
        cursors[1] = back;
    }

    public void setCancelSprite(Sprite sprite, int step) {
        sprites[2] = sprite;
        cursorStep = step;
        // Negative steps become 1, e.g. -3 turns into 1; zero is kept, so moveCursor would not
        // move.
        if (0 > cursorStep) {
            cursorStep = 1;
        }
    }

    public void setSelectedIndex(int index) {
        // Not range-checked; update passes it to findNearestItem, which reads the item at that
        // index unless it is -1.
        selectedIndex = index;
    }

    public void reset() {
        // Clears items and layer contents, recentres the cursor and deselects; style, offsets,
        // sprites, sounds and visibility are kept.
        for (int i = 0; i < 3; i++) {
            layers[i].clearAll();
        }
        items.clear();
        cursorX = posX + (auxValueA >> 1);
        cursorY = posY + (auxValueB >> 1);
        selectedIndex = -1;
        active = false;
    }

    public void setEnterItem(byte[] text, int callJump) {
        // While set, update returns this item as soon as the selection moves, before any confirm
        // key is checked.
        enterItem = new LabelItem(0, 0,callJump,1);
        enterItem.setLabel(0, text);
    }

    public void addItem(byte[] data, byte[] text) {
        byte[] tmp_key;
        // The new item's place comes from the current count: with offsetY 16, the third item
        // (count 2) lands at y 32.
        int count = items.getCount();
        int x = offsetX * count;
        int y = offsetY * count;
        Sprite tmp_sprite;

        tmp_key = data;
        // Two Tiles are built from the same key, one per cursor look, at depth windowId; the key
        // links them to the item in items.
        tmp_sprite = new Tile(x, y, windowId, tmp_key, cursors[0]);
        layers[0].tryAdd(tmp_key, tmp_sprite);
        tmp_sprite = new Tile(x, y, windowId, tmp_key, cursors[1]);
        layers[1].tryAdd(tmp_key, tmp_sprite);
        LabelItem item = new LabelItem(x, y,callJump,1);
        item.setLabel(0, text);
        items.insertSorted(item, tmp_key);
    }

    public void addItemWithSprites(Sprite sprite, Sprite back, byte[] data) {
        byte[] tmp_key;

        int index = items.getCount();
        int x = offsetX * index;
        int y = offsetY * index;
        // The caller's sprites are shifted in place by the slot offset, and the data bytes also
        // serve as the label.
        sprite.translate(x, y);
        sprite.setDepth(windowId);
        back.translate(x, y);
        back.setDepth(windowId);
        tmp_key = data;
        layers[0].tryAdd(tmp_key, sprite);
        layers[1].tryAdd(tmp_key, back);

        LabelItem item = new LabelItem(x, y,callJump,1);
        item.setLabel(0, data);
        items.insertSorted(item, tmp_key);
    }

    public void addFreeItem(byte[] item, int x, int y, Sprite sprite, Sprite back) {
        // Free placement is only valid for STYLE_FREE. Other styles log and add nothing.
        if (STYLE_FREE != style) {
            Log.logError("Menu Style Disagreement!!");
            return;
        }

        // Keys run FREE0, FREE1 and so on from the count, so they stay distinct until reset
        // empties items and layers together.
        byte[] tmp_key = CStrings.toCString("FREE" + items.getCount());
        layers[0].tryAdd(tmp_key, sprite);
        layers[1].tryAdd(tmp_key, back);
        LabelItem tmp_item = new LabelItem(x, y, callJump, 1);
        tmp_item.setLabel(0, item);
        items.insertSorted(tmp_item, tmp_key);
    }

    //次の認識項目を探す。
    private int findNearestItem(int index, int key) {

        // Up and left mean smaller y and x. STYLE_VERTICAL keeps only up and down, STYLE_HORIZONTAL
        // only left and right, STYLE_FREE all four. Any other style logs and keeps the index.
        LabelItem item;
        // In the first pass an up or down press picks, among items strictly that way, the smallest
        // vertical gap, ties going to the smaller sideways offset; left and right mirror this.
        // Full ties go to the later index because of the >= test.
        int dist;
        int nearest = Integer.MAX_VALUE;
        int wide = Integer.MAX_VALUE;
        int height = Integer.MAX_VALUE;
        int nearestIndex = -1;
        int dx, dy;
        int countItems;
        int x, y, moveKeys;

        switch (style) {
            case STYLE_VERTICAL:
                moveKeys = key & (InputState.BUTTON_UP | InputState.BUTTON_DOWN);
                break;
            case STYLE_HORIZONTAL:
                moveKeys = key & (InputState.BUTTON_LEFT | InputState.BUTTON_RIGHT);
                break;
            case STYLE_FREE:
                moveKeys = key & (InputState.BUTTON_UP | InputState.BUTTON_DOWN | InputState.BUTTON_LEFT | InputState.BUTTON_RIGHT);
                break;
            default:
                Log.logError("メニュースタイルが設定されていません。");
                return index;
        }


        // No direction key for this style leaves the selection unchanged, even at -1.
        if (0 == moveKeys) {
            return index;
        }
        if (-1 != index) {
            countItems = items.getCount();

            LabelItem saved = ((LabelItem) (items.getObject(index)));
            x = saved.x;
            y = saved.y;
            for (int i = 0; i < countItems; i++) {
                if (i == index) {
                    continue;
                }
                saved = ((LabelItem) (items.getObject(i)));
                dy = y - saved.y;
                if (0 != (moveKeys & InputState.BUTTON_UP)) {
                    if (y <= saved.y) {
                        continue;
                    }
                } else if (0 != (moveKeys & InputState.BUTTON_DOWN)) {
                    if (y >= saved.y) {
                        continue;
                    }
                } else {
                    // An unpressed axis contributes nothing to dist, so only movement along
                    // pressed axes counts; STYLE_FREE with two keys held combines both.
                    dy = 0;
                }
                dx = x - saved.x;
                if (0 != (moveKeys & InputState.BUTTON_LEFT)) {
                    if (x <= saved.x) {
                        continue;
                    }
                } else if (0 != (moveKeys & InputState.BUTTON_RIGHT)) {
                    if (x >= saved.x) {
                        continue;
                    }
                } else {
                    dx = 0;
                }

                // dist derives from dx*dx + dy*dy alone, so equal gaps give equal dist and fall to
                // the tie-breaks below.
                dist = RandomGenerator.integerSqrt(dx * dx + dy * dy);
                Log.logInfo("アイテム " + i + " " + dx + " " + dy + " " + dist);

                if (nearest >= dist) {
                    if (0 == dx) {
                        // For a vertical move this is the sideways offset; e.g. two items 16
                        // above, at offsets 0 and 40, tie on dist and the one at 0 wins.
                        int wide_tmp = RandomGenerator.absoluteValue(x - saved.x);
                        if (nearest == dist && wide < wide_tmp) {
                            continue;
                        }
                        wide = wide_tmp;
                    }
                    if (0 == dy) {
                        int height_tmp = RandomGenerator.absoluteValue(y - saved.y);
                        if (nearest == dist && height < height_tmp) {
                            continue;
                        }
                        height = height_tmp;
                    }
                    nearest = dist;
                    nearestIndex = i;
                }
            }
        } else {
            // With nothing selected the reference starts at (0,0) and only the wrap pass below
            // runs.
            x = 0;
            y = 0;
            countItems = items.getCount();
        }
        // Nothing in the pressed direction: the search wraps around below.
        if (nearestIndex != -1) {
            return nearestIndex;
        }

        // The reference jumps 2048 past the opposite side, so pressing up picks the bottom-most
        // item. E.g. items at y 0, 16, 32 with y 0 selected: up finds nothing above, y becomes
        // 2048, and the item at 32, with the smallest gap 2016, wins.
        if (0 != (moveKeys & InputState.BUTTON_UP)) {
            y += 2048;
        } else if (0 != (moveKeys & InputState.BUTTON_DOWN)) {
            y -= 2048;
        }
        if (0 != (moveKeys & InputState.BUTTON_LEFT)) {
            x += 2048;
        } else if (0 != (moveKeys & InputState.BUTTON_RIGHT)) {
            x -= 2048;
        }

        nearest = Integer.MAX_VALUE;
        wide = Integer.MAX_VALUE;
        height = Integer.MAX_VALUE;

        Log.logInfo("別方法で検索 : " + x + " " + y);
        // This pass does not skip the current item, so a lone item selects itself again.
        for (int i = 0; i < countItems; i++) {
            item = (LabelItem) items.getObject(i);

            dy = y - item.y;
            if (0 != (moveKeys & InputState.BUTTON_UP)) {
                if (y <= item.y) {
                    continue;
                }
            } else if (0 != (moveKeys & InputState.BUTTON_DOWN)) {
                if (y >= item.y) {
                    continue;
                }
            } else {
                dy = 0;
            }
            dx = x - item.x;
            if (0 != (moveKeys & InputState.BUTTON_LEFT)) {
                if (x <= item.x) {
                    continue;
                }
            } else if (0 != (moveKeys & InputState.BUTTON_RIGHT)) {
                if (x >= item.x) {
                    continue;
                }
            } else {
                dx = 0;
            }

            dist = RandomGenerator.integerSqrt(dx * dx + dy * dy);
            Log.logInfo("アイテム " + i + " " + dx + " " + dy + " " + dist);

            if (nearest >= dist) {
                if (0 == dx) {
                    int wide_tmp = RandomGenerator.absoluteValue(x - item.x);
                    if (nearest == dist && wide < wide_tmp) {
                        continue;
                    }
                    wide = wide_tmp;
                }
                if (0 == dy) {
                    int height_tmp = RandomGenerator.absoluteValue(y - item.y);
                    if (nearest == dist && height < height_tmp) {
                        continue;
                    }
                    height = height_tmp;
                }
                nearest = dist;
                nearestIndex = i;
                Log.logInfo("登録 " + i);
            }
        }
        return nearestIndex;
    }

    //カーソル位置を動かし、その位置にある項目の番号を返す。
    private int moveCursor(int key) {
        // Left wins over right and up over down when both are held; the cursor is clamped to posX
        // through posX + width - 1, and likewise vertically.
        if (0 != (key & InputState.BUTTON_LEFT)) {
            cursorX -= cursorStep;
            if (cursorX < posX) {
                cursorX = posX;
            }
        } else if (0 != (key & InputState.BUTTON_RIGHT)) {
            cursorX += cursorStep;
            if (cursorX >= posX + auxValueA) {
                cursorX = posX + auxValueA - 1;
            }
        }

        if (0 != (key & InputState.BUTTON_UP)) {
            cursorY -= cursorStep;
            if (cursorY < posY) {
                cursorY = posY;
            }
        } else if (0 != (key & InputState.BUTTON_DOWN)) {
            cursorY += cursorStep;
            if (cursorY >= posY + auxValueB) {
                cursorY = posY + auxValueB - 1;
            }
        }

        Rect bb = null;
        int countItems = items.getCount();
        Sprite item;

        for (int i = 0; i < countItems; i++) {
            // The first item in index order whose layer 0 sprite frame contains the cursor is
            // returned, edges included; each item needs a layer 0 sprite, as its frame is read
            // unchecked.
            item = layers[0].findStage(items.getKey(i));
            bb = item.getFrame();
            if (cursorX >= bb.x && cursorX <= bb.x + bb.width
                    && cursorY >= bb.y && cursorY <= bb.y + bb.height) {
                return i;
            }
        }
        return -1;
    }

    public void open() {
        // Makes the menu both visible and active, which update requires before it reads keys.
        visible = true;
        active = true;
    }
    //キー入力を処理し、決定された項目を返す。
    public LabelItem update() {

        // Hidden, inactive or empty menus return null without reading keys.
        if (!visible) {
            return null;
        }
        if (!active) {
            return null;
        }
        if (items.getCount() <= 0) {
            return null;
        }

        keyState = InputState.getPressedState();
        // The selection moves first, so with no enter item a confirm key held together with a
        // direction applies to the newly selected item.
        int nearestItem = findNearestItem(selectedIndex, keyState);
        if (selectedIndex != nearestItem) {
            if (null != selectSound) {
                Log.logInfo("Control PlaySE pass 1 ");
                // Sounds are only logged here; a sound whose first byte is 0 logs nothing further.
                if (0 != selectSound[0]) {
                    Log.logInfo("Control PlaySE Select " + CStrings.fromCString(selectSound));
                }
            }
            // With an enter item set, a selection change returns it at once and no confirm check
            // happens this call.
            if (null != enterItem) {
                selectedIndex = nearestItem;
                InputState.clearEdgeStates();
                return enterItem;
            }
        }
        selectedIndex = nearestItem;

        // Confirm needs a keyMask bit and a selection; the default mask is BUTTON_FIRE only.
        if (0 != (keyState & keyMask) && -1 != selectedIndex) {
            if (null != enterSound) {
                Log.logInfo("Control PlaySE pass 1 ");
                if (0 != enterSound[0]) {
                    Log.logInfo("Control PlaySE Enter " + CStrings.fromCString(enterSound));
                }
            }
            InputState.clearEdgeStates();
            return ((LabelItem) items.getObject(selectedIndex));
        }
        return null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public byte[] getSelectedText() {
        if (-1 == selectedIndex) {
            return AudioScriptEngine.nulTerminator;
        }

        // labels[0] is the text given to setLabel(0, ...) when the item was added.
        return ((LabelItem) items.getObject(selectedIndex)).labels[0];
    }

    public byte[] getSelectedData() {
        if (-1 == selectedIndex) {
            return AudioScriptEngine.nulTerminator;
        }
        // The key: the data passed to addItem, or FREE<n> for free items.
        return items.getKey(selectedIndex);
    }

    public int getKeyState() {
        return keyState;
    }
}
