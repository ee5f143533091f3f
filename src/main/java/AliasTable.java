//別名を管理する。
public abstract class AliasTable  {

    /**
     * Shared by every method: keys are alias names in <name> form and objects are the entry byte
     * arrays. It stays null until init runs, so init must come first.
     */
    private static SortedKeyList aliases;
    private static int capacity;

    AliasTable() {
    }

    public static void clear() {
        clearAll();
    }

    public static void init(int max) {
        aliases = new SortedKeyList(max, true);
        capacity = max;
    }

    //< > で囲まれていなければ囲んで形式を整える
    public static byte[] normalizeAlias(byte[] original) {
        // Wraps unless the text both starts with '<' and holds a '>' somewhere, so "<a" becomes
        // "<<a>". An input that passes is returned as the same array, not a copy, and an empty
        // array fails on original[0].
        byte[] memo;
        if (('<' != original[0]) || 0 > CStrings.indexOfChar(original, '>')) {
            // Length up to the terminator; e.g. "abc" gives 3 and a 6-byte buffer of '<', a, b, c,
            // '>', 0.
            int counter = CStrings.cstrLength(original);
            memo = new byte[counter + 3];
            memo[0] = '<';
            CStrings.copyToOffset(memo, 1, original);
            memo[counter + 1] = '>';
            memo[counter + 2] = 0;
        } else {
            memo = original;
        }
        Log.logInfo("ArrangeAlias " + CStrings.fromCString(memo));
        return memo;
    }
    
    /**
     * Returns false and leaves the table unchanged when the normalized name is already present;
     * "x" and "<x>" count as the same name.
     */
    public static boolean register(byte[] alias, byte[] entry) {
        alias = normalizeAlias(alias);
        int position;
        position = aliases.indexOfKey(alias);
        if (-1 != position) {
            Log.logError(" " + CStrings.fromCString(alias) + " 同名のAlias定義が存在します");
            return false;
        }

        // The entry goes in as the object and the alias as the key.
        aliases.insertSorted(entry, alias);
        Log.logInfo(" " + CStrings.fromCString(alias) + " 登録しました");
        return true;
    }
    
    public static void unregister(byte[] alias) {
        int position;
        // Normalized the same way as in register, so either spelling finds the entry; a missing
        // name only logs.
        byte[] randomString = normalizeAlias((alias));
        position = aliases.indexOfKey(randomString);
        if (-1 == position) {
            Log.logError(" " + CStrings.fromCString(randomString) + " はAlias定義されていません");
        } else {
            aliases.removeAt(position);
            Log.logInfo(" " + CStrings.fromCString(randomString) + " 消去します");
        }
    }

    public static void clearAll() {
        aliases.clear();
    }

    //<>で囲われた文字列を別名表の当該項目に置き換え、置換後の文字列を返す。
    public static byte[] expandAliases(byte[] original) {
        // Aliases are applied one after another in table order, each replacing every occurrence,
        // so text inserted by an earlier entry can be matched by a later alias.
        int numAliases = aliases.getCount();
        int replaced;
        int currentoffset;
        byte[] entry;
        int aliasOffset,
                entryOffset;
        byte[] alias;
        byte[] resultString;

        // Each early return hands back the caller's own array: empty table, no '<', or no '>'
        // after the first '<'.
        if (0 >= numAliases) {
            return original;
        }
        aliasOffset = CStrings.indexOfChar(original, '<');
        if (0 > aliasOffset) {
            return original;
        }
        if (0 > CStrings.indexOfCharFrom(original, aliasOffset, '>')) {
            return original;
        }

        // Room for the input plus 128 bytes; a replacement that needs more grows the buffer.
        resultString = new byte[CStrings.cstrLength(original) + 128];
        CStrings.strcpyTerminated(resultString, original);
        for (int k = 0; k < numAliases;) {
            alias = aliases.getKey(k);
            entry = (byte[]) aliases.getObject(k);
            currentoffset = 0;
            // aliasOffset is reused here as the alias length.
            aliasOffset = CStrings.cstrLength(alias);
            entryOffset = CStrings.cstrLength(entry);
            do {
                replaced = CStrings.indexOfBytesFrom(resultString, currentoffset, alias);
                if (-1 == replaced) {
                    break;
                }

                // The caller's original array is left as it is.
                resultString = CStrings.replaceAt(resultString, replaced, aliasOffset, entry, entryOffset);
                // Searching resumes past the inserted entry, so an entry containing its own alias
                // is not expanded again; e.g. a 4-byte entry placed at 5 resumes the scan at 9.
                currentoffset = replaced + entryOffset;
            } while (true);
            k++;
        }
        return resultString;
    }
}
