public class ScriptParser {
    private ScriptCommand scenario;
    private int lineIndex;
    private TextFile script;
    private SortedKeyList cache;
    public boolean locked;
    public boolean hidden;
    public boolean parsing;

    public int getIndex() {
        return this.lineIndex;
    }

    public byte[] getSource() {
        return this.script.getData();
    }

    public ScriptCommand getScenario() {
        return this.scenario;
    }

    /** With no command left on the page (its end was reached), 0: nothing runs. */
    public int getParam() {
        return null == this.scenario ? 0 : this.scenario.getState();
    }

    public int getCondition() {
        return this.scenario.getCurrentLine();
    }

    public int getOperand() {
        return this.scenario.getNextLine();
    }

    public byte[] getBytes() {
        return this.scenario.getResolvedLine();
    }

    public int getLength() {
        return this.scenario.getLineNumber();
    }

    public ScriptParser() {
        this.cache = new SortedKeyList(128, true);
    }

    public ScriptParser copy() {
        ScriptParser copy = new ScriptParser();
        copy.script = this.script;
        copy.cache = this.cache;
        return copy;
    }

    public void parseLine(byte[] source) {
        int length = CStrings.cstrLength(source) + 1;
        byte[] pathBytes = new byte[length + 4];
        byte[] tailBytes = new byte[length + 4];
        this.parsing = true;

        int split;
        for (split = 0; split < length && source[split] != '#'; split++) {
            // copy characters until delimiter
            pathBytes[split] = source[split];
        }

        pathBytes[split] = '\u0000';
        TextFile.trimRight(pathBytes, pathBytes);
        CStrings.copyTerminated(tailBytes, source, split);

        this.script = new TextFile();
        this.script.load(pathBytes);
        this.registerLabels();

        if (tailBytes[0] == '#') {
            this.resolveLabel(tailBytes);
        } else {
            this.selectScenario(0);
        }

        this.parsing = false;
    }

    public int selectScenario(int nextLine) {
        this.scenario = this.findScenario(nextLine);
        this.lineIndex = null == this.scenario ? nextLine : this.scenario.lineNumber;
        return this.lineIndex;
    }

    public int jumpToNext() {
        return this.selectScenario(this.scenario.nextIndex);
    }

    public int resolveLabel(byte[] labelBytes) {
        String label = "err";
        int length = labelBytes.length;

        try {
            label = new String(labelBytes, 0, length, "UTF-8");
            System.out.println("s = " + label);
        } catch (Throwable oops) {
            // no-op
        }

        FlowCommand command = (FlowCommand) cache.getObjectByKey(labelBytes);
        if (null == command) {
            Log.logError("\u30e9\u30d9\u30eb\u540d " + CStrings.fromCString(labelBytes) + " \u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093");
            Log.logError("\u2605" + CStrings.fromCString(this.getSource()) + "(" + (this.lineIndex + 1) + "\u884c) ");
            // An unknown label ends the page, as running past its last line does.
            return this.selectScenario(this.script.getCount());
        }

        return this.selectScenario(command.nextIndex);
    }

    public void writeState(BinaryBuffer buffer) {
        buffer.writeString(this.script.getData());
        buffer.writeInt(this.lineIndex);
        buffer.writeBoolean(this.locked);
        buffer.writeBoolean(this.hidden);
    }

    public void readState(BinaryBuffer buffer) {
        this.parseLine(buffer.readString());
        this.selectScenario(buffer.readInt());
        this.locked = buffer.readBoolean();
        this.hidden = buffer.readBoolean();
    }

    private void registerLabels() {
        int lineCount = this.script.getCount();

        for (int i = 0; i < lineCount; ++i) {
            int appendIndex = 1;
            byte[] line = this.script.getPage(i);

            int length;
            while (true) {
                length = normalizeLine(line);

                if (0 == length) {
                    break;
                }

                if ('\\' == line[length - 1] && !CStrings.isMultiByteLead(line, length - 2)) {
                    line[length - 1] = 0;
                    this.script.appendToPage(i, this.script.getPage(i + appendIndex));
                    this.script.setPage(i + appendIndex, AudioScriptEngine.nulTerminator);
                    line = this.script.getPage(i);
                    ++appendIndex;
                    continue;
                }

                break;
            }

            byte[] processed = this.script.getPage(i);
            TextFile.trim(processed, processed);

            if (-1 != CStrings.indexOfBytes(processed, ScriptCommand.labelKeyword)) {
                if (-1 == CStrings.indexOfChar(processed, '#')) {
                    Log.logError("[Label] \u6587\u3092\u767a\u898b\u3057\u307e\u3057\u305f\u304c # \u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093 " + CStrings.fromCString(processed) + i);
                }

                FlowCommand label = new FlowCommand(this.script, i);
                this.cache.insertSorted(label, label.arg);
                Log.logInfo("[Label] " + CStrings.fromCString(label.arg));
            }
        }
    }

    private ScriptCommand findScenario(int startLine) {
        int lineCount = this.script.getCount();

        while (startLine < lineCount) {
            ScriptCommand command = ScriptCommand.createCommand(this.script, startLine, this.parsing);
            if (command != null) {
                return command;
            }
            ++startLine;
        }

        Log.logError("\u30b7\u30ca\u30ea\u30aa\u304c\u5206\u5c90\u305b\u305a\u306b\u30d5\u30a1\u30a4\u30eb\u306e\u7d42\u4e86\u306b\u5230\u9054\u3057\u307e\u3057\u305f\u3002");
        return null;
    }

    private int normalizeLine(byte[] line) {
        int index = 0;
        int quoteToggle = 0;

        while (0 != line[index]) {
            if (CStrings.isMultiByteLead(line, index)) {
                index += CStrings.charLength(line, index);
                continue;
            }

            if ('\"' == line[index]) {
                quoteToggle = quoteToggle == 0 ? 1 : 0;
            }

            if (0 == quoteToggle) {
                line[index] = CStrings.toUpperAscii(line[index]);
            }

            if ('\t' == line[index]) {
                line[index] = (byte) ' ';
            }

            ++index;
        }

        return index;
    }
}
