/**
 * Holds a position (x, y), a callJump value and a fixed-size array of byte-string labels. The
 * labels are filled by index, written to and read from a BinaryBuffer in one field order, and
 * released by clear.
 */
public class LabelItem {
    public int callJump;
    public int x;
    public int y;
    public byte[][] labels;
    public int labelCount;

    LabelItem(int x, int y, int callJump, int labelCount) {
        this.labelCount = labelCount;
        this.labels = new byte[this.labelCount][];
        this.x = x;
        this.y = y;
        this.callJump = callJump;
    }

    public void clear() {
        // Nulls each slot from labelCount-1 down to 0. Afterward labelCount is -1, so writeTo
        // emits -1 with no labels and setLabel rejects every index.
        --this.labelCount;
        while (0 <= this.labelCount) {
            this.labels[this.labelCount] = null;
            --this.labelCount;
        }
        this.labels = null;
    }

    public void setLabel(int n, byte[] data) {
        // Out-of-range indexes are logged and ignored rather than thrown.
        if (n >= this.labelCount || 0 > n) {
            Log.logError("CLabelItem Buffer OverFlow!! " + n);
            return;
        }
        this.labels[n] = CStrings.cstrDuplicate(data);
    }

    public void writeTo(BinaryBuffer data) {
        data.writeInt(this.callJump);
        data.writeInt(this.x);
        data.writeInt(this.y);
        data.writeInt(this.labelCount);
        int n = 0;
        while (n < this.labelCount) {
            if (null == this.labels[n]) {
                // Null slots are written as the terminator, so readFrom still gets one string per
                // slot.
                data.writeString(AudioScriptEngine.nulTerminator);
            } else {
                data.writeString(this.labels[n]);
            }
            ++n;
        }
    }

    public void readFrom(BinaryBuffer data) {
        // Reads the fields in exactly the order writeTo writes them.
        this.callJump = data.readInt();
        this.x = data.readInt();
        this.y = data.readInt();
        this.labelCount = data.readInt();
        this.labels = new byte[this.labelCount][];
        int n = 0;
        while (n < this.labelCount) {
            this.labels[n] = data.readString();
            ++n;
        }
    }
}
