public abstract class ResourceLoader {
    public static final byte[] PNG_MAGIC = ".PNG\u0000".getBytes();
    public static final byte[] SPF_MAGIC = ".SPF\u0000".getBytes();
    public static final byte[] MID_MAGIC = ".mid\u0000".getBytes();
    private static String[] archiveNames;
    private static byte[][] archiveEntries;
    public static int archiveEntryCount;
    public static byte[][] resourceEntries;
    public static int resourceEntryCount;

    public static byte[] loadFile(String fileName) {
        byte[] data;
        try {
            data = BinaryBuffer.readAll("a".getClass().getResourceAsStream("/" + fileName));
            if (null == data) {
                throw new java.io.IOException(fileName);
            }
        } catch (Exception exception) {
            Log.logInfo("ERROR! CResource.LoadFile: NotFound " + fileName + " Files From Resource");
            Log.logException(exception);
            data = ResourceLoader.lookupArchiveEntry(fileName);
            if (null == data) {
                data = ResourceLoader.loadArchive(fileName);
            }
        }
        return data;
    }

    public static byte[] normalizeImage(byte[] data) {
        if (-1 != CStrings.indexOfBytes(data, PNG_MAGIC)) {
            return data;
        }
        return CStrings.cstrConcat(data, PNG_MAGIC);
    }

    public static void initResourceEntries(int n) {
        resourceEntryCount = n;
        resourceEntries = new byte[resourceEntryCount][];
    }

    public static void ignoreData(byte[] data, int n) {
        resourceEntries[n] = data;
    }

    public static byte[] loadArchive(String fileName) {
        if (null == resourceEntries) {
            Log.logInfo("ERROR! CDATA.LoadArchive Not Found ArchiveData");
            return null;
        }
        // 各アーカイブは「名前(終端付き)・長さ・データ」の並び
        byte[] name = CStrings.toCString(fileName);
        for (int i = 0; i < resourceEntryCount; ++i) {
            if (null == resourceEntries[i]) continue;
            BinaryBuffer buffer = new BinaryBuffer(resourceEntries[i].length);
            CStrings.copyInto(buffer.m_data, 0, resourceEntries[i], 0, resourceEntries[i].length);
            while (buffer.m_pos < resourceEntries[i].length) {
                byte[] entryName = buffer.readString();
                byte[] entry = readEntry(buffer);
                if (null == entry) break;
                if (0 == CStrings.compareCStr(name, entryName)) return entry;
            }
        }
        return null;
    }

    public static void initArchive(int n) {
        archiveEntryCount = n;
        archiveEntries = new byte[archiveEntryCount][];
        archiveNames = new String[archiveEntryCount];
    }

    public static void storeEntry(String fileName, byte[] data, int n) {
        archiveNames[n] = fileName;
        archiveEntries[n] = data;
    }

    public static byte[] lookupArchiveEntry(String fileName) {
        if (null == archiveEntries) {
            Log.logInfo("ERROR! CDATA.LoadArchive Not Found ArchiveData");
            return null;
        }
        byte[] name = CStrings.toCString(fileName);
        for (int i = 0; i < archiveEntryCount; ++i) {
            if (null == archiveNames[i] || 0 != CStrings.compareCStr(name, CStrings.toCString(archiveNames[i]))) continue;
            return archiveEntries[i];
        }
        return null;
    }

    public static byte[] passThrough(byte[] data, int n) {
        return data;
    }

    private static byte[] readEntry(BinaryBuffer buffer) {
        return buffer.readBytes(buffer.readInt());
    }
}
