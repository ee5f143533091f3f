/**
 * Evaluates a zero-terminated byte expression of integer operands joined by binary operators,
 * strictly left to right with no precedence. The constructor splits the text at each top-level
 * operator into a chain of nodes linked by next. Each node keeps its operand text in buffer, and
 * in operator the operator that follows it, as decoded by parseOperator. evaluate walks the chain
 * and combines the running result with each later operand by the previous node's operator, so
 * "1+2*3" gives (1+2)*3 = 9. Operand text is resolved by evaluateBytes as a number or a variable,
 * or is parsed again as a nested chain, which is how parentheses group. A bad parenthesis or a
 * zero divisor sets failed and makes evaluate return 0.
 */
public class Expression {
    /**
     * Operator codes stored in operator and switched on by evaluate. OP_NONE marks a node with no
     * operator after it and leaves the result unchanged.
     */
    private static final int OP_GREATER = 1;
    private static final int OP_GREATER_EQUAL = 2;
    private static final int OP_EQUAL = 3;
    private static final int OP_NOT_EQUAL = 4;
    private static final int OP_LESS_EQUAL = 5;
    private static final int OP_LESS = 6;
    private static final int OP_NONE = 0;
    private static final int OP_LOGICAL_AND = 7;
    private static final int OP_LOGICAL_OR = 8;
    private static final int OP_BIT_AND = 9;
    private static final int OP_BIT_OR = 10;
    private static final int OP_ADD = 11;
    private static final int OP_SUBTRACT = 12;
    private static final int OP_MULTIPLY = 13;
    private static final int OP_DIVIDE = 14;
    private static final int OP_MODULO = 15;
    /**
     * Operand text of this node, zero-terminated. The array comes fresh from new, so the bytes
     * after the copied text are already 0. One operand's text must fit in 127 bytes.
     */
    private byte[] buffer;

    /**
     * Node for the operand after this one, or null at the end of the chain.
     */
    public Expression next;
    public int operator;
    /**
     * Set while parsing (unmatched ')') or evaluating (zero divisor, failed nested operand) and
     * never cleared by this class.
     */
    public boolean failed;

    public Expression(byte[] bytes, int offset) {
        this.buffer = new byte[128];
        // Parsing recurses through this constructor, one node per top-level operand, so the whole
        // chain exists once the outer constructor returns.
        this.parseExpression(bytes, offset);
    }

    private int evaluateBuffer() {
        return this.evaluateBytes(this.buffer);
    }

    public int evaluate() {
        // The head's operand is evaluated first. A failure in it is seen only when the loop checks
        // failed, so with a single node the caller must read failed itself.
        int result = this.evaluateBuffer();
        // The operator between two operands is stored on the left one, so it is carried one step
        // behind the node being read.
        int pendingOp = this.operator;

        for (Expression node = this.next; null != node; node = node.next) {
            switch (pendingOp) {
                case OP_ADD:
                    result += node.evaluateBuffer();
                    break;
                case OP_SUBTRACT:
                    result -= node.evaluateBuffer();
                    break;
                case OP_MULTIPLY:
                    result *= node.evaluateBuffer();
                    break;
                // A zero divisor fails the chain instead of being divided by.
                case OP_DIVIDE:
                case OP_MODULO: {
                    int divisor = node.evaluateBuffer();
                    node.failed |= 0 == divisor;
                    if (0 != divisor) {
                        result = OP_DIVIDE == pendingOp ? result / divisor : result % divisor;
                    }
                    break;
                }
                case OP_BIT_AND:
                    result &= node.evaluateBuffer();
                    break;
                case OP_BIT_OR:
                    result |= node.evaluateBuffer();
                    break;
                // && and || short-circuit, so for a zero left side the right operand is not
                // evaluated and its lookups and nested parsing do not run. The result is
                // normalised to 1 or 0, so 5 && 7 gives 1.
                case OP_LOGICAL_AND:
                    result = ((0 != result && 0 != node.evaluateBuffer()) ? 1 : 0);
                    break;
                case OP_LOGICAL_OR:
                    result = ((0 != result || 0 != node.evaluateBuffer()) ? 1 : 0);
                    break;
                // Comparisons also yield 1 or 0, so "3>2=1" evaluates as (3>2)=1, giving 1.
                case OP_GREATER:
                    result = result > node.evaluateBuffer() ? 1 : 0;
                    break;
                case OP_GREATER_EQUAL:
                    result = result >= node.evaluateBuffer() ? 1 : 0;
                    break;
                case OP_EQUAL:
                    result = result == node.evaluateBuffer() ? 1 : 0;
                    break;
                case OP_NOT_EQUAL:
                    result = result != node.evaluateBuffer() ? 1 : 0;
                    break;
                case OP_LESS_EQUAL:
                    result = result <= node.evaluateBuffer() ? 1 : 0;
                    break;
                case OP_LESS:
                    result = result < node.evaluateBuffer() ? 1 : 0;
                    break;
                case OP_NONE:
                default:
                    // no-op
                    break;
            }

            // A failure in the operand just used, from a zero divisor or a nested chain, passes up
            // to the head and stops evaluation with 0.
            this.failed |= node.failed;
            if (this.failed) {
                return 0;
            }

            pendingOp = node.operator;
        }

        return result;
    }

    /**
     * Copies operand characters from bytes[offset] into buffer until an operator at depth 0, or
     * the ')' closing the outermost group, ends the operand. The rest of the text goes to a new
     * node in next. Reaching the terminator first ends the chain with operator left at OP_NONE.
     */
    private void parseExpression(byte[] bytes, int offset) {
        int parenDepth = 0;
        int writeIndex = 0;
        this.buffer[0] = 0;
        this.operator = OP_NONE;
        int pos = offset;

        while (bytes[pos] != 0) {
            // A multi-byte character is copied whole, so none of its bytes is taken for a space,
            // parenthesis or operator.
            if (CStrings.isMultiByteLead(bytes, pos)) {
                for (int i = CStrings.charLength(bytes, pos); i > 0; --i) {
                    this.buffer[writeIndex++] = bytes[pos++];
                }
                continue;
            }

            switch (bytes[pos]) {
                case ' ':
                    // spaces are dropped
                    break;
                // The outermost '(' is dropped and deeper ones are kept, so "((1+2)*3)" leaves
                // buffer holding "(1+2)*3", which evaluateBytes parses as a nested chain.
                case '(':
                    parenDepth++;
                    if (parenDepth >= 2) {
                        this.buffer[writeIndex++] = bytes[pos];
                    }
                    break;
                case ')':
                    --parenDepth;
                    switch (parenDepth) {
                        // A ')' with no open '(' marks the chain failed and stops parsing.
                        case -1:
                            this.failed = true;
                            return;
                        // Closing the outermost group ends this operand, and the operator is
                        // looked for after the ')'. At the end of the text the next node is still
                        // created, empty. Its predecessor's OP_NONE keeps it out of the result.
                        case 0:
                            this.buffer[writeIndex++] = 0;
                            {
                                int newPos = this.parseOperator(bytes, pos + 1);
                                if (this.failed) {
                                    return;
                                }
                                this.next = new Expression(bytes, newPos);
                            }
                            return;
                        default:
                            this.buffer[writeIndex++] = bytes[pos];
                            break;
                    }
                    break;
                case '+':
                case '-':
                case '*':
                case '/':
                case '%':
                case '&':
                case '|':
                case '=':
                case '!':
                case '<':
                case '>':
                    // Inside parentheses, operator characters stay part of the operand text, as
                    // does the sign of a number that starts an operand ("2*-3").
                    if (parenDepth >= 1 || (0 == writeIndex && ('-' == bytes[pos] || '+' == bytes[pos])
                            && '0' <= bytes[pos + 1] && bytes[pos + 1] <= '9')) {
                        this.buffer[writeIndex++] = bytes[pos];
                        break;
                    }
                    // An operator at depth 0 ends the operand: the text is terminated and
                    // parseOperator starts on the operator character itself.
                    this.buffer[writeIndex++] = 0;
                    {
                        int newPos = this.parseOperator(bytes, pos);
                        if (this.failed) {
                            return;
                        }
                        this.next = new Expression(bytes, newPos);
                    }
                    return;
                default:
                    this.buffer[writeIndex++] = bytes[pos];
                    break;
            }

            ++pos;
        }
    }

    /**
     * Skips spaces and decodes one operator at pos, taking a second character for "!=", "&&",
     * "||", "<=" and ">=", then returns the position just past it. With no operator there, it
     * returns pos unmoved and operator keeps OP_NONE from parseExpression.
     */
    private int parseOperator(byte[] bytes, int offset) {
        int pos = offset;

        while (bytes[pos] == ' ') {
            ++pos;
        }

        switch (bytes[pos]) {
            case '!':
                // A '!' not followed by '=' is passed over without setting operator.
                if (bytes[pos + 1] == '=') {
                    this.operator = OP_NOT_EQUAL;
                    ++pos;
                }
                break;
            case '%':
                this.operator = OP_MODULO;
                break;
            case '&':
                // A single '&' or '|' is the bitwise form: "6&3" gives 2, while "6&&3" gives 1.
                if (bytes[pos + 1] == '&') {
                    this.operator = OP_LOGICAL_AND;
                    ++pos;
                } else {
                    this.operator = OP_BIT_AND;
                }
                break;
            case '*':
                this.operator = OP_MULTIPLY;
                break;
            case '+':
                this.operator = OP_ADD;
                break;
            case '-':
                this.operator = OP_SUBTRACT;
                break;
            case '=':
                this.operator = OP_EQUAL;
                break;
            case '/':
                this.operator = OP_DIVIDE;
                break;
            case '<':
                if (bytes[pos + 1] == '=') {
                    this.operator = OP_LESS_EQUAL;
                    ++pos;
                } else {
                    this.operator = OP_LESS;
                }
                break;
            case '>':
                if (bytes[pos + 1] == '=') {
                    this.operator = OP_GREATER_EQUAL;
                    ++pos;
                } else {
                    this.operator = OP_GREATER;
                }
                break;
            case '|':
                if (bytes[pos + 1] == '|') {
                    this.operator = OP_LOGICAL_OR;
                    ++pos;
                } else {
                    this.operator = OP_BIT_OR;
                }
                break;
            default:
                return pos;
        }

        ++pos;
        return pos;
    }

    /**
     * Text with no operator characters, or a signed number, is a literal or a name. A leading '$'
     * is dropped, as in readStringArg. It is a number, a global variable when it starts with '@',
     * a replaced code when it starts with '?', and otherwise a local variable. Anything else is
     * parsed as a nested expression whose failure is folded into this one.
     */
    private int evaluateBytes(byte[] bytes) {
        // The numeric test lets a signed literal such as "-5" through, although '-' is an operator
        // character.
        if (this.hasNoOperators(bytes) || this.isNumeric(bytes)) {
            if ('$' == bytes[0]) {
                bytes = CStrings.cstrFrom(bytes, 1);
            }
            // After the strip, "$12" parses as 12 and "$@X" looks up "@X" among the global
            // variables.
            if (this.isNumeric(bytes)) {
                return CStrings.parseDecimal(bytes);
            }
            if ('@' == bytes[0]) {
                return AudioScriptEngine.getGlobalVars().getNumberByName(bytes);
            }
            if ('?' == bytes[0]) {
                return ScriptCommand.replaceCode(bytes);
            }
            return AudioScriptEngine.getLocalVars().getNumberByName(bytes);
        }

        Expression nested = new Expression(bytes, 0);
        int result = nested.evaluate();
        this.failed |= nested.failed;
        return result;
    }

    /**
     * Accepts one optional leading sign followed only by the ASCII digits 48 to 57 ('0' to '9') up
     * to the terminator. "-42" passes, while "4a" and "--4" do not; null gives false.
     */
    private boolean isNumeric(byte[] bytes) {
        if (null == bytes) {
            return false;
        }

        int index = 0;
        switch (bytes[index]) {
            case '+':
            case '-':
                ++index;
                break;
            default:
                break;
        }

        while (bytes[index] != 0) {
            if (48 <= bytes[index] && bytes[index] <= 57) {
                ++index;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * True when none of the eleven operator characters occurs; parentheses, spaces and letters do
     * not count. Multi-byte characters are stepped over whole, so their later bytes are not taken
     * for operators.
     */
    private boolean hasNoOperators(byte[] bytes) {
        int pos = 0;
        while (bytes[pos] != 0) {
            if (CStrings.isMultiByteLead(bytes, pos)) {
                pos += CStrings.charLength(bytes, pos);
                continue;
            }

            switch (bytes[pos]) {
                case '!':
                case '%':
                case '&':
                case '*':
                case '+':
                case '-':
                case '/':
                case '<':
                case '=':
                case '>':
                case '|':
                    return false;
                default:
                    ++pos;
                    break;
            }
        }

        return true;
    }
}
