/*
 * Moves data between a fixed-size byte array and a cursor, writing and reading booleans, 16-, 32-
 * and 64-bit integers in little-endian order, raw byte runs and zero-terminated byte strings.
 * Every cursor operation first asks checkSeek whether the span from m_pos fits inside m_size. It
 * then encodes or decodes with the static put and get helpers and moves on through skip. A span
 * that does not fit is logged and ignored: writes change nothing, reads return 0, false or null,
 * and the cursor stays put. Values come back only if they are read in the order and widths they
 * were written, as ScriptParser.writeState/readState and Sprite.writeSprite/readSprite do. The two
 * static stream helpers read an InputStream into a new array and close it when done.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BinaryBuffer {
    public byte[] m_data;
    /**
     * Usable length in bytes; checkSeek measures every span against this value, not against
     * m_data.length.
     */
    public int m_size;
    /**
     * Cursor for the next read or write. The clamping moves keep it between 0 and m_size - 1,
     * which is -1 when m_size is 0.
     */
    public int m_pos;

    /**
     * With m_size 0, checkSeek refuses every access of a byte or more, so the null m_data is never
     * read or written.
     */
    BinaryBuffer() {
        this.m_size = 0;
        this.m_pos = 0;
        this.m_data = null;
    }

    /**
     * Allocates byteCount bytes cleared through CStrings.fill, with the cursor at the start.
     */
    BinaryBuffer(int byteCount) {
        this.m_size = byteCount;
        this.m_data = new byte[this.m_size];
        CStrings.fill(this.m_data, (byte) 0, this.m_size);
        this.m_pos = 0;
    }

    /**
     * A span of advance bytes fits when the cursor is not negative and m_pos + advance stays
     * within m_size. With m_size 16 and m_pos 12, advance 4 passes and advance 8 fails.
     */
    public boolean checkSeek(int advance) {
        if (0 > this.m_pos || this.m_size < this.m_pos + advance) {
            Log.logInfo("Error!! CBinary.CheckSeek Work Size False!" + advance);
            return false;
        }
        return true;
    }

    /**
     * Clamps the requested position to 0..m_size - 1 and returns where the cursor ended. With
     * m_size 10, setPosition(25) leaves it at 9 and setPosition(-3) leaves it at 0.
     */
    public int setPosition(int pos) {
        this.m_pos = pos;
        if (0 > this.m_pos) {
            this.m_pos = 0;
        }
        if (this.m_size <= this.m_pos) {
            this.m_pos = this.m_size - 1;
        }
        return this.m_pos;
    }

    /**
     * Positions relative to m_size, so a negative delta counts back from the end. With m_size 10,
     * seekFromEnd(-3) gives 7 and seekFromEnd(0) clamps to 9.
     */
    public int seekFromEnd(int delta) {
        this.m_pos = this.m_size + delta;
        if (0 > this.m_pos) {
            this.m_pos = 0;
        }
        if (this.m_size <= this.m_pos) {
            this.m_pos = this.m_size - 1;
        }
        return this.m_pos;
    }

    /**
     * Moves by a relative amount under the same clamp as setPosition. Every read and write
     * advances through here, so after a span that ends exactly at m_size the cursor rests on
     * m_size - 1, not on m_size.
     */
    public int skip(int advance) {
        this.m_pos += advance;
        if (0 > this.m_pos) {
            this.m_pos = 0;
        }
        if (this.m_size <= this.m_pos) {
            this.m_pos = this.m_size - 1;
        }
        return this.m_pos;
    }

    /**
     * Stores true as byte 1 and false as byte 0; readBoolean treats any nonzero byte as true.
     */
    public void writeBoolean(boolean flag) {
        if (flag) {
            this.writeByte((byte) 1);
        } else {
            this.writeByte((byte) 0);
        }
    }

    public void writeByte(byte value) {
        if (false == this.checkSeek(1)) {
            return;
        }

        this.m_data[this.m_pos] = value;
        this.skip(1);
    }

    public void writeShort(short value) {
        if (false == this.checkSeek(2)) {
            return;
        }

        BinaryBuffer.putShort(this.m_data, this.m_pos, value);
        this.skip(2);
    }

    public void writeInt(int value) {
        if (false == this.checkSeek(4)) {
            return;
        }

        BinaryBuffer.putInt(this.m_data, this.m_pos, value);
        this.skip(4);
    }

    public void writeLong(long value) {
        if (false == this.checkSeek(8)) {
            return;
        }

        BinaryBuffer.putLong(this.m_data, this.m_pos, value);
        this.skip(8);
    }

    /**
     * Copies the first length bytes of source to the cursor. The whole run is checked up front, so
     * a run that does not fit writes nothing.
     */
    public void writeBytes(byte[] source, int length) {
        if (false == this.checkSeek(length)) {
            return;
        }

        CStrings.copyInto(this.m_data, this.m_pos, source, 0, length);
        this.skip(length);
    }

    /**
     * Writes the text plus its zero terminator (cstrLength + 1 bytes), so readString can find the
     * end again.
     */
    public void writeString(byte[] source) {
        this.writeBytes(source, CStrings.cstrLength(source) + 1);
    }

    public void writeInts(int[] values, int count) {
        // count << 2 is count * 4 bytes, so 3 ints need 12. Checking them all first means a list
        // that does not fit is not partly written.
        if (false == this.checkSeek(count << 2)) {
            return;
        }

        for (int i = 0; i < count; ++i) {
            BinaryBuffer.putInt(this.m_data, this.m_pos, values[i]);
            this.skip(4);
        }
    }

    public boolean readBoolean() {
        if (0 == this.readByte()) {
            return false;
        }

        return true;
    }

    public byte readByte() {
        if (false == this.checkSeek(1)) {
            return 0;
        }

        byte value = this.m_data[this.m_pos];
        this.skip(1);
        return value;
    }

    public short readShort() {
        if (false == this.checkSeek(2)) {
            return 0;
        }

        short value = BinaryBuffer.getShort(this.m_data, this.m_pos);
        this.skip(2);
        return value;
    }

    public int readInt() {
        if (false == this.checkSeek(4)) {
            return 0;
        }

        int value = BinaryBuffer.getInt(this.m_data, this.m_pos);
        this.skip(4);
        return value;
    }

    public long readLong() {
        if (false == this.checkSeek(8)) {
            return 0L;
        }

        long value = BinaryBuffer.getLong(this.m_data, this.m_pos);
        this.skip(8);
        return value;
    }

    /**
     * Returns a new array holding a copy of the span, or null when the span does not fit.
     */
    public byte[] readBytes(int length) {
        if (false == this.checkSeek(length)) {
            return null;
        }

        byte[] buffer = new byte[length];
        CStrings.copyInto(buffer, 0, this.m_data, this.m_pos, length);
        this.skip(length);
        return buffer;
    }

    public byte[] readString() {
        // Measures from the cursor to the next zero byte and reads one byte more. The returned
        // array keeps its terminator and can be passed back to writeString.
        return this.readBytes(CStrings.cstrLengthFrom(this.m_data, this.m_pos) + 1);
    }

    public int[] readInts(int count) {
        if (false == this.checkSeek(count << 2)) {
            return null;
        }

        int[] values = new int[count];
        for (int i = 0; i < count; ++i) {
            values[i] = BinaryBuffer.getInt(this.m_data, this.m_pos);
            this.skip(4);
        }

        return values;
    }

    /**
     * Little-endian: the low byte goes first, and & 255 masks off the sign fill of each shift.
     * putInt with 0x12345678 writes 78 56 34 12 from offset onward.
     */
    public static void putShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) (value & 255);
        buffer[offset] = (byte) ((value = (short) (value >> 8)) & 255);
    }

    public static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 255);
        buffer[offset++] = (byte) ((value >>= 8) & 255);
        buffer[offset++] = (byte) ((value >>= 8) & 255);
        buffer[offset] = (byte) ((value >>= 8) & 255);
    }

    public static void putLong(byte[] buffer, int offset, long value) {
        buffer[offset++] = (byte) (value & 255L);
        buffer[offset++] = (byte) ((value >>= 8) & 255L);
        buffer[offset++] = (byte) ((value >>= 8) & 255L);
        buffer[offset++] = (byte) ((value >>= 8) & 255L);
        buffer[offset++] = (byte) ((value >>= 8) & 255L);
        buffer[offset++] = (byte) ((value >>= 8) & 255L);
        buffer[offset++] = (byte) ((value >>= 8) & 255L);
        buffer[offset] = (byte) ((value >>= 8) & 255L);
    }

    public static short getShort(byte[] buffer, int offset) {
        // Each byte is masked with 255 before shifting so a negative byte does not spread sign
        // bits. The cast back to short restores the sign, so FF FF reads as -1.
        return (short) ((buffer[offset] & 255) | ((buffer[offset + 1] & 255) << 8));
    }

    public static int getInt(byte[] buffer, int offset) {
        return (buffer[offset] & 255) | ((buffer[offset + 1] & 255) << 8) | ((buffer[offset + 2] & 255) << 16)
                | ((buffer[offset + 3] & 255) << 24);
    }

    public static long getLong(byte[] buffer, int offset) {
        // Masks with 255L so the shifts up to 56 happen in long arithmetic; with an int mask,
        // bytes 4 to 7 would be lost.
        return (buffer[offset] & 255L) | ((buffer[offset + 1] & 255L) << 8) | ((buffer[offset + 2] & 255L) << 16)
                | ((buffer[offset + 3] & 255L) << 24) | ((buffer[offset + 4] & 255L) << 32)
                | ((buffer[offset + 5] & 255L) << 40) | ((buffer[offset + 6] & 255L) << 48)
                | ((buffer[offset + 7] & 255L) << 56);
    }

    /**
     * Reads 128-byte chunks until read returns a negative count at end of stream, and gathers them
     * in memory. Any exception while reading, including one from a null input, is logged and gives
     * null. The finally block closes both streams either way, and a failure to close is only
     * logged.
     */
    public static byte[] readAll(InputStream input) {
        ByteArrayOutputStream output = null;
        byte[] data = null;
        byte[] chunk = new byte[128];
        int totalRead = 0;

        try {
            int bytesRead;
            try {
                output = new ByteArrayOutputStream();

                while (true) {
                    bytesRead = input.read(chunk);
                    if (bytesRead < 0) {
                        break;
                    }
                    output.write(chunk, 0, bytesRead);
                }

                output.flush();
                data = output.toByteArray();
            } catch (Exception ex) {
                Log.logError("ERROR! CBinaryStream.ReadStream: ");
                Log.logError(ex);
            }
        } finally {
            try {
                if (null != output) {
                    output.close();
                }
                if (null != input) {
                    input.close();
                }
                output = null;
                input = null;
            } catch (Exception ex) {
                Log.logError("ERROR! CBinaryStream.ReadStream: ");
                Log.logError(ex);
            }
        }

        return data;
    }

    /**
     * Makes a single read call into a new array of length bytes and does not look at the count it
     * returns, so bytes that call does not deliver stay 0. If read throws, the error is logged and
     * the still-zeroed array is returned; only a failed allocation, such as a negative length,
     * gives null. The input is closed afterward.
     */
    public static byte[] readFully(InputStream input, int length) {
        byte[] data = null;

        try {
            try {
                data = new byte[length];
                input.read(data);
            } catch (Exception ex) {
                Log.logError("ERROR! CBinaryStream.ReadStream: " + length);
                Log.logError(ex);
            }
        } finally {
            try {
                if (null != input) {
                    input.close();
                }
                input = null;
            } catch (Exception ex) {
                Log.logError("ERROR! CBinaryStream.ReadStream: ");
                Log.logError(ex);
            }
        }

        return data;
    }
}
