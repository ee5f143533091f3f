/**
 * Holds up to capacity objects in fixed arrays, each paired with a byte-string key that
 * CStrings.compareCStr compares. When the sorted flag is set, insertSorted places each key at its
 * ascending position and rejects an equal key, so indexOfKey can find keys with the same halving
 * probe. Otherwise keys are appended and found by linear scan. Removal shifts later entries down
 * so order is kept, and sort runs a quicksort over the keys that moves each object with its key.
 */
public class SortedKeyList
{
    private Object[] objects;
    private byte[][] keys;
    /**
     * Selects binary or linear handling in insertSorted and indexOfKey; add and insertAt place
     * entries where told and do not keep key order.
     */
    private boolean sorted;
    protected int capacity;
    protected int count;

    public SortedKeyList(final int maxEntry, final boolean doSort) {
        this.init(maxEntry, doSort);
    }

    public void init(final int maxEntry, final boolean doSort) {
        this.objects = new Object[maxEntry];
        this.keys = new byte[maxEntry][];
        this.count = 0;
        this.capacity = maxEntry;
        this.sorted = doSort;
    }

    public int getCount() {
        return this.count;
    }

    public Object getObject(final int i) {
        return this.objects[i];
    }

    public byte[] getKey(final int i) {
        return this.keys[i];
    }

    public Object getObjectByKey(final byte[] key) {
        final int iEntry = this.indexOfKey(key);
        if (-1 == iEntry) {
            return null;
        }
        return this.objects[iEntry];
    }

    /**
     * When the list is full, nothing is stored and capacity is returned in place of an index;
     * otherwise the entry gets a null key and its index is returned.
     */
    public int add(final Object o) {
        if (this.count >= this.capacity) {
            Log.logError("格納上限です。最大数：" + this.capacity);
            return this.capacity;
        }
        this.objects[this.count] = o;
        this.keys[this.count] = null;
        return this.count++;
    }

    /**
     * Shifting starts from the end so no entry is overwritten before it moves: with count 3 and
     * index 1, slot 3 takes slot 2, slot 2 takes slot 1, then slot 1 takes the new entry. The
     * returned value is the count before insertion, which equals index only when appending.
     */
    public int insertAt(final Object o, final int index, final byte[] key) {
        if (this.count >= this.capacity) {
            Log.logError("格納上限です。最大数：" + this.capacity);
            return this.capacity;
        }
        for (int i = this.count; i > index; --i) {
            this.objects[i] = this.objects[i - 1];
            this.keys[i] = this.keys[i - 1];
        }
        this.objects[index] = o;
        this.keys[index] = CStrings.cstrDuplicate(key);
        return this.count++;
    }

    public int insertAtDefault(final Object o, final int index) {
        return this.insertAt(o, index, AudioScriptEngine.nulTerminator);
    }

    /**
     * The probe starts at the middle, and its step halves on each comparison but never drops below
     * 1. Tracing keys b, d, f, h with new key e: at pivot 2, f is larger, so posMax becomes 2 and
     * pivot 1; d is smaller, so posMin becomes 1 and pivot 2; pivot is no longer below posMax, so
     * e goes in at index 2. A key equal to any probed key returns -1 and nothing is stored.
     */
    public int insertSorted(final Object o, final byte[] key) {
        if (this.sorted) {
            int middle = 0;
            int pivot = 0;
            int nDistance = 0;
            int posMin = 0;
            int posMax = 0;
            if (this.count > 0) {
                middle = this.count >> 1;
                posMax = this.count;
                posMin = 0;
                pivot = middle;
                nDistance = pivot;
                // binary search for the insertion point; an equal key is rejected
                while (pivot < posMax && posMin <= pivot) {
                    middle = CStrings.compareCStr(key, this.keys[pivot]);
                    if (0 == middle) {
                        return -1;
                    }
                    nDistance >>= 1;
                    if (nDistance == 0) {
                        nDistance = 1;
                    }
                    if (0 < middle) {
                        posMin = pivot;
                        pivot += nDistance;
                    }
                    else if (0 > middle) {
                        posMax = pivot;
                        pivot -= nDistance;
                    }
                }
                // A key smaller than every stored key steps pivot to -1 before the loop ends, so
                // it is clamped to the front.
                if (pivot < 0) {
                    pivot = 0;
                }
                if (this.count < pivot) {
                    pivot = this.count;
                }
            }
            return this.insertAt(o, pivot, key);
        }
        this.objects[this.count] = o;
        this.keys[this.count] = CStrings.cstrDuplicate(key);
        return this.count++;
    }

    /**
     * Returns the object that was replaced; an index of -1, which setByKey passes for an unknown
     * key, changes nothing and returns null.
     */
    public Object set(final int index, final Object value) {
        if (-1 == index) {
            return null;
        }
        final Object o = this.objects[index];
        this.objects[index] = value;
        return o;
    }

    public Object setByKey(final byte[] key, final Object value) {
        return this.set(this.indexOfKey(key), value);
    }

    /**
     * No range check is made, so iEntry must lie in 0 to count-1; the freed last slot is nulled so
     * it keeps no reference.
     */
    public void removeAt(final int iEntry) {
        --this.count;
        int i = iEntry;
        while (i < this.count) {
            this.objects[i] = this.objects[i + 1];
            this.keys[i] = this.keys[i + 1];
            ++i;
        }
        this.objects[i] = null;
        this.keys[i] = null;
    }

    public void removeByKey(final byte[] key) {
        final int iEntry = this.indexOfKey(key);
        if (-1 == iEntry) {
            return;
        }
        this.removeAt(iEntry);
    }

    public void removeObject(final Object o) {
        final int iEntry = this.indexOf(o);
        if (-1 == iEntry) {
            return;
        }
        this.removeAt(iEntry);
    }

    /**
     * Blanks the whole backing arrays, not only the live part.
     */
    public void clear() {
        for (int i = 0; i < this.objects.length; ++i) {
            this.objects[i] = null;
            this.keys[i] = null;
        }
        this.count = 0;
    }

    /**
     * Matches by reference identity, not equals.
     */
    public int indexOf(final Object o) {
        for (int i = 0; i < this.count; ++i) {
            if (o == this.objects[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The sorted path uses the same probe as insertSorted and finds a key only when keys are in
     * ascending order, as insertSorted or sort leave them; an empty list returns -1 at once.
     */
    public int indexOfKey(final byte[] key) {
        if (this.sorted) {
            int middle = 0;
            int nDistance = 0;
            int posMin = 0;
            int posMax = 0;
            int pivot = 0;
            if (this.count <= 0) {
                return -1;
            }
            middle = this.count >> 1;
            posMax = this.count;
            posMin = 0;
            pivot = middle;
            nDistance = pivot;
            while (pivot < posMax && posMin <= pivot) {
                middle = CStrings.compareCStr(key, this.keys[pivot]);
                if (0 == middle) {
                    return pivot;
                }
                nDistance >>= 1;
                if (nDistance == 0) {
                    nDistance = 1;
                }
                if (0 < middle) {
                    posMin = pivot;
                    pivot += nDistance;
                }
                else if (0 > middle) {
                    posMax = pivot;
                    pivot -= nDistance;
                }
            }
            return -1;
        }
        for (int i = 0; i < this.count; ++i) {
            if (0 == CStrings.compareCStr(key, this.keys[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Orders keys ascending but leaves the sorted flag as it was; on an empty list this calls
     * quickSort(0, -1), where findSplit returns -1 and nothing happens.
     */
    public void sort() {
        this.quickSort(0, this.count - 1);
    }

    /**
     * Returns the index of the larger of keys[iL] and the first key that differs from it, or -1
     * when every key in the range is equal. For keys c, c, a: c equals c and c is greater than a,
     * so iL is returned and c becomes the pivot key.
     */
    private int findSplit(final int iL, final int iR) {
        int i = iL + 1;
        int ret = 0;
        while (i <= iR) {
            ret = CStrings.compareCStr(this.keys[iL], this.keys[i]);
            if (0 != ret) {
                break;
            }
            ++i;
        }
        if (i > iR) {
            return -1;
        }
        if (ret > 0) {
            return iL;
        }
        return i;
    }

    /**
     * Moves keys smaller than pivotKey to the left and the rest to the right, swapping objects
     * along with keys, and returns the first index of the right part. Because the pivot key is the
     * larger of two different keys, each part gets at least one entry, so every recursive range is
     * smaller.
     */
    private int partitionBy(final int iL, final int iR, final byte[] pivotKey) {
        int left = iL;
        int right = iR;
        while (left <= right) {
            while (left <= iR && CStrings.compareCStr(pivotKey, this.keys[left]) > 0) {
                ++left;
            }
            while (right >= iL && CStrings.compareCStr(pivotKey, this.keys[right]) <= 0) {
                --right;
            }
            if (left > right) {
                return left;
            }
            final byte[] temp = this.keys[left];
            this.keys[left] = this.keys[right];
            this.keys[right] = temp;
            final Object o = this.objects[left];
            this.objects[left] = this.objects[right];
            this.objects[right] = o;
            ++left;
            --right;
        }
        return left;
    }

    /**
     * Sorts each side of the partition in turn; a single-element range returns at once.
     */
    private void quickSort(final int iL, final int iR) {
        if (iL == iR) {
            return;
        }
        final int iPivot = this.findSplit(iL, iR);
        if (iPivot != -1) {
            final int iPartition = this.partitionBy(iL, iR, this.keys[iPivot]);
            this.quickSort(iL, iPartition - 1);
            this.quickSort(iPartition, iR);
        }
    }
}
