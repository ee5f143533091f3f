/**
 * Keeps one shared, name-sorted registry of definitions keyed by byte-array names, held in static
 * fields so every caller sees the same table. Each define method builds one kind of object from
 * its arguments and adds it only when the name is free. Lookups by name then serve animation
 * setup, region setting and entry creation. initialize or the constructor must run first, because
 * both replace the list; replacing it does not call release on what the old list held.
 * removeObject and releaseAll call release on each entry before dropping it.
 */
public class DefinitionRegistry {
            static private SortedKeyList definitions;
            static private int registrySize;

            /**
             * Though this is an instance constructor, it assigns the static fields, so each new
             * instance resets the shared registry exactly as initialize does.
             */
            DefinitionRegistry(int n) {
                definitions = new SortedKeyList(n, true);
                registrySize = n;
            }


            /**
             * Has the same effect as releaseAll, because it only forwards the call.
             */
            static public void releaseAll2() {
                releaseAll();
            }

            static public void initialize(int n) {
                definitions = new SortedKeyList(n, true);
                registrySize = n;
            }

            static public boolean defineFrame(byte[] key, byte[] value, SpriteRegion frame) {
                // A name already present (an index other than -1) is logged and rejected with
                // false, and the existing definition stays untouched; the other three define
                // methods follow the same rule.
                if (-1 != definitions.indexOfKey(key)) {
                    Log.logError(" " + CStrings.fromCString(key) + " 同名の定義が存在します");
                    return false;
                }
                PictureLayer newFrame = new PictureLayer(value, frame);
                // insertSorted places the entry by its key, so later indexOfKey and getObjectByKey
                // lookups find it by name.
                definitions.insertSorted(newFrame, key);
                return true;
            }

            static public boolean defineFrameSet(byte[] key, byte[] value, RenderState config) {
                if (-1 != definitions.indexOfKey(key)) {
                    Log.logError(" " + CStrings.fromCString(key) + " 同名の定義が存在します");
                    return false;
                }
                Tile spriteLayout = new Tile(value, config);
                definitions.insertSorted(spriteLayout, key);
                return true;
            }

            static public boolean defineSequence(byte[] key, int width, int[] data, int height) {
                if (-1 != definitions.indexOfKey(key)) {
                    Log.logError(" " + CStrings.fromCString(key) + " 同名の定義が存在します");
                    return false;
                }

                SpriteShape block = new SpriteShape(width, data, height);
                definitions.insertSorted(block, key);
                return true;
            }

            static public boolean defineSprite(byte[] key, int width, int height) {
                if (-1 != definitions.indexOfKey(key)) {
                    Log.logError(" " + CStrings.fromCString(key) + " 同名の定義が存在します");
                    return false;
                }
                FrameAnimation animation = new FrameAnimation(width, height);
                definitions.insertSorted(animation, key);
                return true;
            }

            static public void removeObject(byte[] key) {
                int idx = definitions.indexOfKey(key);
                if (idx == -1) {
                    // A missing name is logged as an error and nothing changes.
                    Log.logError(" " + CStrings.fromCString(key) + " は定義されていません");
                    return;
                }

                // The entry is fetched and released while idx still points at it, and only then
                // removed; removing first would lose the object before release could be called.
                Sprite entity = (Sprite) definitions.getObject(idx);
                entity.release();
                definitions.removeAt(idx);
            }


            static public void releaseAll() {
                // Every entry from index 0 up to the count read here is released before clear
                // empties the list in one step.
                int size = definitions.getCount();
                for (int i = 0; i < size; i++) {
                    Sprite entity = (Sprite) definitions.getObject(i);
                    entity.release();
                }
                definitions.clear();
            }

            /**
             * The checks run in this order: the target must exist, the frame name must be
             * registered, and the target must pass isType(Sprite.ANIMATION) before it is cast to
             * FrameAnimation. The frame name is only looked up, never fetched.
             */
            static public void startAnimation(byte[] targetName, byte[] frameName, int posX, int posY, int subX, int subY, int startTime, int endTime) {
                Sprite entity = (Sprite) definitions.getObjectByKey(targetName);
                if (null == entity) {
                    Log.logError(" " + CStrings.fromCString(targetName) + " は定義されていません");
                    return;
                }

                if (-1 == definitions.indexOfKey(frameName)) {
                    Log.logError(" " + CStrings.fromCString(frameName) + " は定義されていません");
                    return;
                }

                if (!entity.isType(Sprite.ANIMATION)) {
                    Log.logError(" " + CStrings.fromCString(targetName) + " はアニメーション登録できません");
                    return;
                }

                ((FrameAnimation) entity).addFrame(frameName, posX, posY, subX, subY, startTime, endTime);
            }

            static public void setRegion(byte[] targetName, int frameIndex, int startFrame, int endFrame, int duration) {
                // Only an existing entry that passes isType(Sprite.ANIMATION) gets its bounds set;
                // the four int arguments go into a new Rect in the order given.
                Sprite entity = (Sprite) definitions.getObjectByKey(targetName);
                if (null == entity) {
                    Log.logError(" " + CStrings.fromCString(targetName) + " は定義されていません");
                    return;
                }

                if (!entity.isType(Sprite.ANIMATION)) {
                    Log.logError(" " + CStrings.fromCString(targetName) + " はアニメーションではありません");
                    return;
                }

                ((FrameAnimation) entity).setBounds(new Rect(frameIndex, startFrame, endFrame, duration));
            }


            static public Sprite createEntry(byte[] frameName, int x, int y, int slot) {
                // A missing name is logged at info level, not as an error, and yields null, so
                // callers must check the result; otherwise Sprite.cloneSprite builds the returned
                // Sprite from the registered definition with the given x, y and slot.
                Sprite entity = (Sprite) definitions.getObjectByKey(frameName);
                if (null == entity) {
                    Log.logInfo(" " + CStrings.fromCString(frameName) + " は定義されていません");
                    return null;
                }

                return Sprite.cloneSprite(x, y, slot, entity);
            }
        }
