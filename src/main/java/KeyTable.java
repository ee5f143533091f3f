/**
 * Keeps a fixed-size table that maps nonzero key codes to a control id, a byte-string label and a
 * pressed flag. These are held in parallel arrays whose first count slots are live and whose spare
 * slots hold key code -1, id 0 and a null label. addControl appends entries, findIndex looks them
 * up by a linear scan, and removeControl shifts later entries down so insertion order is kept.
 * saveTo and readFrom write and read capacity, count and then only the live entries in a fixed
 * field order, and readFrom rebuilds the arrays at the stored capacity.
 */
public class KeyTable
{
    private int capacity;
    /**
     * Number of live entries; every index below it is filled, and index count is where addControl
     * writes next.
     */
    private int count;
    private boolean[] pressed;
    private int[] keyCodes;
    private int[] controlIds;
    private byte[][] labels;
    
    public boolean isPressed(final int index) {
        return this.pressed[index];
    }
    
    public int getControlId(final int index) {
        return this.controlIds[index];
    }
    
    public byte[] getLabel(final int index) {
        return this.labels[index];
    }
    
    public KeyTable(final int maxControl) {
        this.init(maxControl);
    }
    
    /**
     * Replaces all four arrays, so any entries held before are discarded; reset then blanks the
     * new slots.
     */
    public void init(final int maxControl) {
        this.capacity = maxControl;
        this.count = 0;
        this.pressed = new boolean[this.capacity];
        this.keyCodes = new int[this.capacity];
        this.controlIds = new int[this.capacity];
        this.labels = new byte[this.capacity][];
        this.reset();
    }
    
    /**
     * reset runs before the arrays are dropped because it walks them up to capacity; afterwards
     * any accessor throws NullPointerException until init is called again.
     */
    public void destroy() {
        this.reset();
        this.capacity = 0;
        this.pressed = null;
        this.keyCodes = null;
        this.controlIds = null;
        this.labels = null;
    }
    
    public void setPressed(final int nKey, final boolean isActive) {
        final int iEntry = this.findIndex(nKey);
        if (-1 == iEntry) {
            return;
        }
        this.pressed[iEntry] = isActive;
    }
    
    /**
     * Key code 0 is never matched, and the scan stops at count, so the -1 markers in spare slots
     * are never compared.
     */
    public int findIndex(final int nKeyCode) {
        if (0 == nKeyCode) {
            return -1;
        }
        for (int i = 0; i < this.count; ++i) {
            if (nKeyCode == this.keyCodes[i]) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * A full table, a null label or a key code already present is logged and ignored; a new entry
     * starts with its pressed flag set to true.
     */
    public void addControl(final int nKey, final int nControl, final byte[] label) {
        if (this.count >= this.capacity) {
            Log.logError("Error!! CKeyOperator.SetControl MaxEntry" + this.capacity);
            return;
        }
        if (null == label) {
            Log.logError("Error!! CKeyOperator.SetControl Labl Not Found ");
            return;
        }
        if (-1 != this.findIndex(nKey)) {
            Log.logError("Error!! CKeyOperator.SetControl KeyCode Overlaped! ");
            return;
        }
        this.pressed[this.count] = true;
        this.keyCodes[this.count] = nKey;
        this.controlIds[this.count] = nControl;
        this.labels[this.count] = CStrings.cstrDuplicate(label);
        ++this.count;
    }
    
    /**
     * Removal keeps order: with count 3 and the key at index 0, count drops to 2, entries 1 and 2
     * move to 0 and 1, and slot 2 is blanked.
     */
    public void removeControl(final int nKey) {
        int i = this.findIndex(nKey);
        if (-1 == i) {
            return;
        }
        // Decrementing first makes the loop stop at the new count, which leaves i on the freed
        // last slot.
        --this.count;
        while (i < this.count) {
            final int j = i + 1;
            this.pressed[i] = this.pressed[j];
            this.keyCodes[i] = this.keyCodes[j];
            this.controlIds[i] = this.controlIds[j];
            this.labels[i] = this.labels[j];
            i = j;
        }
        this.pressed[i] = false;
        this.keyCodes[i] = -1;
        this.controlIds[i] = 0;
        this.labels[i] = null;
    }
    
    public void reset() {
        for (int i = 0; i < this.capacity; ++i) {
            this.pressed[i] = false;
            this.keyCodes[i] = -1;
            this.controlIds[i] = 0;
            this.labels[i] = null;
        }
        this.count = 0;
    }
    
    /**
     * The field order here must match readFrom exactly; spare slots are not written.
     */
    public void saveTo(final BinaryBuffer dos) {
        dos.writeInt(this.capacity);
        dos.writeInt(this.count);
        for (int i = 0; i < this.count; ++i) {
            dos.writeBoolean(this.pressed[i]);
            dos.writeInt(this.keyCodes[i]);
            dos.writeInt(this.controlIds[i]);
            dos.writeString(this.labels[i]);
        }
    }
    
    public void readFrom(final BinaryBuffer dis) {
        this.destroy();
        // The stored capacity sizes the new arrays, and the count read next must not exceed it or
        // the loop runs past the array ends.
        this.init(dis.readInt());
        this.count = dis.readInt();
        for (int i = 0; i < this.count; ++i) {
            this.pressed[i] = dis.readBoolean();
            this.keyCodes[i] = dis.readInt();
            this.controlIds[i] = dis.readInt();
            this.labels[i] = dis.readString();
        }
    }
}
