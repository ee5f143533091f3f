/**
 * Static helpers that treat byte arrays as zero-terminated UTF-8 strings. They cover copying,
 * measuring, searching, comparing, joining and splitting, conversion to and from Java String, and
 * decimal and hex parsing and formatting, plus a small '%' formatter that writes into a caller's
 * buffer. Length and copy helpers find the end through cstrLength or cstrLengthFrom, which return
 * -1 when no zero byte exists. Search helpers stop at the first zero byte and use isMultiByteLead
 * and charLength to step over multibyte characters. Writes are not bounds-checked beyond what
 * System.arraycopy and array indexing enforce, so target arrays must be large enough.
 */
public abstract class CStrings{
	// ------------------
	// 基本のコピー操作
	// ------------------
	// 指定値で埋める
	public static byte[] fill(byte[] target, byte value, int length){
		// Only the first length entries are written, and length must not exceed target.length.
		for(int count=0; length>count; count++){
			target[count] = value;
		}
		return target;
	}
	// メモリコピー
	public static byte[] concat(byte[] source, byte[] addition){
		int length1    = source.length;
		int length2    = addition.length;
		// Joins the whole arrays and ignores terminators, so {'a',0} and {'b',0} give the four
		// bytes {'a',0,'b',0}.
		byte[] result  = new byte[length1+length2];
		copyBytes(result,source,length1);
		copyInto(result,length1,addition,0,length2);
		return result;
	}

	public static byte[] copyBytes(byte[] target, byte[] source, int length){
		System.arraycopy(source,0,target,0,length);
		return target;
	}
	public static byte[] copyInto(byte[] target, int offset, byte[] source, int start, int length){
		System.arraycopy(source,start,target,offset,length);
		return target;
	}
	public static byte[] duplicate(byte[] source){
		if(source == null){
			return null;
		}else{
			byte[] result = new byte[source.length];
			System.arraycopy(source,0,result,0,source.length);
			return result;
		}
	}
	public static byte[] slice(byte[] source, int offset, int length){
		if(source == null){
			return null;
		}else{
			// offset+length must lie within source, or arraycopy throws.
			byte[] result = new byte[length];
			System.arraycopy(source,offset,result,0,length);
			return result;
		}
	}
	public static int[] duplicateInts(int[] source){
		if(source == null){
			return null;
		}else{
			int[] result = new int[source.length];
			System.arraycopy(source,0,result,0,source.length);
			return result;
		}
	}
	// ------------
	// 変換処理
	// ------------
	// 文字列 <-- 'C' String
	public static String fromCString(byte[] source){
		// Cの終端文字を抜いた文字列を作成
		int limit = source.length;
		int at;
		// at ends on the first zero byte, or at source.length when there is none, so an
		// unterminated array is decoded whole.
		for(at=0; at<limit; at++){
			if(source[at] == '\0'){
				break;
			}
		}
		// "err" is returned only if the String constructor throws.
		String result = "err";
		try{
			result = new String(source,0,at,"UTF-8");
		}catch(Throwable thrown){
		}
		return result;
	}
	public static String fromCStringAt(byte[] source, int start){
		// Cの終端文字を抜いた文字列を作成
		int limit = source.length;
		int at;
		// If start is beyond the array, the String constructor throws and "err" is returned.
		for(at=start; at<limit; at++){
			if(source[at] == '\0'){
				break;
			}
		}
		String result = "err";
		try{
			result = new String(source,start,at-start,"UTF-8");
		}catch(Throwable thrown){
		}
		return result;
	}
	// 'C' String <-- 文字列
	public static byte[] toCString(String source){
		// 'C'の終端文字を考慮して文字列を変換
		byte[] buffer = null;
		try{
			buffer = source.getBytes("UTF-8");
		}catch(Throwable thrown){
		}
		int i;
		int limit = buffer.length;
		// An encoded string that already holds a zero byte is returned as is, and reads as a C
		// string only up to that byte; otherwise "ab" becomes {'a','b',0}.
		for(i=0; i<limit; i++){
			if(buffer[i] == '\0'){
				return buffer;
			}
		}
		// 終端文字を追加
		byte[] result = new byte[buffer.length+1];
		copyBytes(result,buffer,limit);
		result[limit] = '\0';
		return result;
	}
	// ------------------
	// 'C' String用処理
	// ------------------
	// searchをnewStringの中から検索
	public static int indexOfStr(String newString, String search){
		return newString.indexOf(search);
	}
	// offsetからsearchをnewStringの中から検索
	public static int indexOfStrFrom(String newString, int offset, String search){
		return newString.indexOf(search,offset);
	}
	// newStringOneByteの中でsearchOneByteの位置を検索
	public static int indexOfChar(byte[] newString, char search){
		// newStringOneByteを1byte単位で検索する
		int limit = newString.length;
		// Stops at the terminator. A byte with the high bit set is taken as a lead byte: the loop's
		// ++ then completes a step over the whole character, so after a three-byte character at 0
		// the next byte checked is at 3, and after a two-byte one at 2.
		for(int at=0; at<limit; at++){
			// 終端記号 --> 検索失敗
			if(newString[at] == 0){
				return -1;
			}
			// 単1byte文字
			if(newString[at] == search){
				// Only chars 0 to 127 can match, because bytes of 0x80 and above sign-extend to
				// negative values.
				return at;
			}
			// 2byte以上の文字
			if(true == isMultiByteLead(newString,at)){
				at = at+charLength(newString,at)-1; // +1 at for
			}
		}
		return -1;
	}
	// offsetからnewStringOneByteの中でsearchOneByteの位置を検索
	public static int indexOfCharFrom(byte[] newString, int offset, char search){
		// newStringOneByteを1byte単位で検索する
		int limit = newString.length;
		// offset should be a character start: continuation bytes also have the high bit set and
		// would be stepped over as if they were leads.
		for(int at=offset; at<limit; at++){
			// 終端記号 --> 検索失敗
			if(newString[at] == 0){
				return -1;
			}
			// 単1byte文字
			if(newString[at] == search){
				return at;
			}
			// 2byte以上の文字
			if(true == isMultiByteLead(newString,at)){
				at = at+charLength(newString,at)-1; // +1 at for
			}
		}
		return -1;
	}
	// newStringの中からsearchを1byteずつ検索
	public static int indexOfBytes(byte[] newString, byte[] search){
		// search must be zero-terminated, because its length comes from cstrLength; the empty
		// string {0} never matches, since a zero in newString returns -1 before the comparison.
		if(search == null){
			return -1;
		}
		int at = 0;
		int limit = newString.length;
		int searchLength = cstrLength(search);
		byte first = search[0];
		// compareLimit is the last start where the whole pattern still fits: with a 10-byte array
		// and "ab", starts 0 to 8 are tried.
		int compareLimit = limit - searchLength;
		while(at <= compareLimit) {
			// terminate --> Failed
			if(newString[at] == 0){
				return -1;
			}
			// first match?
			if(newString[at] == first){
				// compare the rest
				int index;
				for(index=1; index<searchLength; index++){
					if(newString[at+index] != search[index]){
						break;
					}
				}
				// found
				if(index == searchLength){
					return at;
				}
			}
			// 2byte以上の文字
			if(true == isMultiByteLead(newString,at)){
				// Together with the at++ below, this skips a lead byte and the rest of its
				// character, so matches are tried only where the scan places a character start.
				at = at+charLength(newString,at)-1; // 下で+1
			}
			at++;
		}
		return -1;
	}
	// offsetからnewStringの中からsearchを1byteずつ検索
	public static int indexOfBytesFrom(byte[] newString, int offset, byte[] search){
		if(search == null){
			return -1;
		}
		// Same scan as indexOfBytes, started at offset, which should be a character start.
		int at = offset;
		int limit = newString.length;
		int searchLength = cstrLength(search);
		byte first = search[0];
		int compareLimit = limit - searchLength;
		while(at <= compareLimit) {
			// terminate --> Failed
			if(newString[at] == 0){
				return -1;
			}
			// first match?
			if(newString[at] == first){
				// compare the rest
				int index;
				for(index=1; index<searchLength; index++){
					if(newString[at+index] != search[index]){
						break;
					}
				}
				// found
				if(index == searchLength){
					return at;
				}
			}
			// 2byte以上の文字
			if(true == isMultiByteLead(newString,at)){
				at = at+charLength(newString,at)-1; // 下で+1
			}
			at++;
		}
		return -1;
	}
	// ターミネートストリングの長さを返す
	public static int cstrLength(byte[] newStringOneByte){
		int limit = newStringOneByte.length;
		for(int at=0; at<limit; at++){
			// 'C' 終端記号 --> 長さ
			if(0 == newStringOneByte[at]){
				// Returns the number of bytes before the terminator, or -1 when there is none.
				return at;
			}
		}
		// error
		return -1;
	}
	// offsetからのターミネートストリングの長さを返す
	public static int cstrLengthFrom(byte[] newStringOneByte, int offset){
		// Counts from offset; returns -1 when no zero follows offset or offset is past the end.
		int limit = newStringOneByte.length;
		for(int at=offset; at<limit; at++){
			// 'C' 終端記号 --> 長さ
			if(0 == newStringOneByte[at]){
				return at - offset;
			}
		}
		// error
		return -1;
	}
	// 'C' String newStringをtoStringの末尾に連結
	public static byte[] strcpy(byte[] toString, byte[] newStringOneByte){
		// This appends rather than copies: toLength marks where the existing string ends.
		int toLength     = cstrLength(toString);
		int fromLength   = cstrLength(newStringOneByte);
		// Room is needed for both strings plus a terminator; when short, only the bytes up to the
		// array end are copied.
		if(toString.length < toLength + fromLength+1){
			Log.logError("STRCPY：転送先バッファが足りません。");
			fromLength = toString.length - toLength;
		}
		// Only the bytes before the source terminator are copied: {'a',0,0,0,0} plus "bc" gives
		// {'a','b','c',0,0}, which is terminated only because the next byte was already zero.
		copyInto(toString,toLength,newStringOneByte,0,fromLength);
		return toString;
	}
	// 'C' Strin newStringをターミネート文字付きで、toStringを先頭からコピー
	public static byte[] strcpyTerminated(byte[] toString, byte[] newStringOneByte){
		// The +1 copies the terminator; when the target is too short, it is cut to the target
		// length and loses the terminator.
		int length = cstrLength(newStringOneByte)+1;
		if(toString.length < length){
			Log.logError("STRCPY：転送先が転送元より短いです。");
			length = toString.length;
		}
		copyBytes(toString,newStringOneByte,length);
		return toString;
	}
	// 'C' Strin newStringのoffsetからをターミネート文字付きで、toStringの先頭にコピー
	public static byte[] copyTerminated(byte[] toString, byte[] newStringOneByte, int offset){
		// Copies from offset through its terminator to the start of toString, cut the same way
		// when toString is short.
		int length = cstrLengthFrom(newStringOneByte,offset)+1;
		if(toString.length < length){
			Log.logError("STRCPY：転送先が転送元より短いです。");
			length = toString.length;
		}
		copyInto(toString,0,newStringOneByte,offset,length);
		return toString;
	}

	public static byte[] copyToOffset(byte[] toString, int offset, byte[] newStringOneByte){
		// Copies the whole source with its terminator to toString at offset, cut to the space left
		// after offset.
		int length = cstrLengthFrom(newStringOneByte,0)+1;
		if(toString.length-offset < length){
			Log.logError("STRCPY：転送先が転送元より短いです。");
			length = toString.length-offset;
		}
		copyInto(toString,offset,newStringOneByte,0,length);
		return toString;
	}
	// 'C' Strin newStringを字数付きで、toStringにコピー
	public static byte[] strncpy(byte[] toString, byte[] newStringOneByte, int count){
		// Copying stops at the target end, at the source end, after copying a zero byte, or after
		// count bytes; a count limit adds no terminator.
		int toLimit = toString.length;
		int fromLimit = newStringOneByte.length;
		for(int to=0; to<toLimit; to++){
			if(to >= fromLimit){
				break;
			}
			toString[to] = newStringOneByte[to];
			if(newStringOneByte[to] == 0){
				break;
			}
			// The decrement happens before the test, so a count of 0 or less never reaches zero
			// and leaves the copy unlimited.
			if(--count == 0){
				break;
			}
		}
		return toString;
	}
	// 'C' Strin newStringを字数付きで、toStringにコピー
	public static byte[] strncpyOffset(byte[] toString, byte[] newStringOneByte, int from, int count){
		// Reads source from index from and writes target from index 0, with the same stop rules as
		// strncpy.
		int toLimit = toString.length;
		int fromLimit = newStringOneByte.length;
		for(int to=0; to<toLimit; to++){
			if(to >= fromLimit){
				break;
			}
			toString[to] = newStringOneByte[from];
			if(newStringOneByte[from] == 0){
				break;
			}
			from++;
			if(--count == 0){
				break;
			}
		}
		return toString;
	}
	// toString と newString を比較
	public static int compareCStr(byte[] toString, byte[] newStringOneByte){
		// 処理可能かチェック
		if(null == newStringOneByte || null == toString){
			// A null string counts as less than a non-null one, and two nulls are equal.
			if(null != toString){
				return 1;
			}
			if(null != newStringOneByte){
				return -1;
			}
			return 0;
		}

		// 'C'の終端記号位置を見つける
		int length1=cstrLength(newStringOneByte);
		int length2=cstrLength(toString);
		int limit;
		if(length1<length2){
			limit = length2;
		}else{
			limit = length1;
		}
		// 比較
		for(int at=0; at < limit; at++){
			int result;
			// Bytes compare as unsigned 0-255. Once one string ends, the other's byte alone
			// decides: "ab" against "abc" gives 99, the value of 'c'.
			if(at >= length2){
				result = newStringOneByte[at] & 255;
			}else if(at >= length1){
				result = -(toString[at] & 255);
			}else{
				result = (toString[at] & 255) - (newStringOneByte[at] & 255);
			}
			if(0 != result){
				return result;
			}
		}
		return 0;
	}
	// 'C' String 複製
	public static byte[] cstrDuplicate(byte[] newStringOneByte){
		if(newStringOneByte == null){
			return null;
		}
		// 'C'の終端文字を含めた配列の領域を作成
		int length = cstrLength(newStringOneByte)+1;
		// The copy is sized to the string, not to the source array: {'h','i',0,9,9} gives
		// {'h','i',0}.
		byte[] result = new byte[length];
		copyBytes(result,newStringOneByte,length);
		return result;
	}
	// newStringOneByte[from]からのS'C' String 複製
	public static byte[] cstrFrom(byte[] newStringOneByte, int from){
		if(newStringOneByte == null){
			return null;
		}
		// fromがnewStringOneByteの長さより大きいかチェック
		if(from >= cstrLength(newStringOneByte)){
			// An empty tail gives null, not {0}.
			return null;
		}
		// 'C'の終端文字を含めた配列の領域を作成
		int length = cstrLengthFrom(newStringOneByte,from)+1;
		// length is 0 only when cstrLengthFrom found no terminator.
		if(0 >= length){
			return null;
		}
		byte[] result = new byte[length];
		copyInto(result,0,newStringOneByte,from,length);
		return result;
	}
	// 二つのCStrを連結させる
	public static byte[] cstrConcat(byte[] string1, byte[] string2){
		// 'C'の終端文字を含めた配列の領域を作成
		int length1 = cstrLength(string1);
		int length2 = cstrLength(string2);
		byte[] total = new byte[length1+length2+1];
		copyBytes(total,string1,length1);
		// length2+1 brings string2's terminator, so total is exactly sized and terminated.
		copyInto(total,length1,string2,0,length2+1);
		return total;
	}
	// ---------------
	// ｃ内部処理
	// ---------------
	public  static final byte mode = 3;
	// 指定したindexの位置がマルチバイト文字であればtrueを返す
	public static boolean isMultiByteLead(byte[] newStringOneByte, int at){
		// True for any byte of 0x80 or above, continuation bytes included.
		if((newStringOneByte[at] & 0x80) > 0){
			return true;
		}
		return false;
	}
	/**
	 * Replaces cutLength bytes at offset with the first insertLength bytes of insert and returns
	 * the string: the same array, or a copy with 128 bytes to spare when the result would not fit.
	 * The tail after the cut is kept in an array of its own while insert is written.
	 */
	public static byte[] replaceAt(byte[] toString, int offset, int cutLength, byte[] insert, int insertLength){
		int length = cstrLength(toString);
		// Grows when the new length leaves no byte for the terminator. With a length of 10, a cut
		// of 2 and an insert of 5, a 13-byte array grows to 141 bytes.
		if(toString.length <= length - cutLength + insertLength){
			byte[] grown = new byte[length - cutLength + insertLength + 128];
			strcpyTerminated(grown, toString);
			toString = grown;
		}
		// The +1 carries the terminator.
		int tailLength = length - (offset + cutLength) + 1;
		byte[] tail = new byte[tailLength];
		// The tail is saved before insert is written, because an insert longer than the cut would
		// overwrite tail bytes that have not moved yet.
		copyInto(tail, 0, toString, offset + cutLength, tailLength);
		copyInto(toString, offset, insert, 0, insertLength);
		copyInto(toString, offset + insertLength, tail, 0, tailLength);
		return toString;
	}
	/**
	 * The byte length of the character starting at a byte of 0x80 or above: 2 for a two-byte UTF-8
	 * lead (0xC0-0xDF), otherwise 3.
	 */
	public static int charLength(byte[] newStringOneByte, int at){
		return 0xC0 == (newStringOneByte[at] & 0xE0) ? 2 : 3;
	}
	// ---------------
	// スタティック処理
	// ---------------
	// 数値文字列 --> 整数
	public static int parseDecimal(byte[] newStringOneByte){
		// Digits run until the terminator and are not checked: any byte adds its distance from
		// '0', and large values wrap as int. "-42" gives -42.
		int result = 0;
		int at=0;
		// 符号無し？
		if(newStringOneByte[0] == '+'){
			at++;
		}
		// マイナス？
		if(newStringOneByte[0] == '-'){
			at++;
		}
		// 数値化
		while(newStringOneByte[at] != 0){
			result = result*10+(newStringOneByte[at] - '0');
			at++;
		}
		// マイナス、処理
		if(newStringOneByte[0] == '-'){ return -result;
}
		return result;
	}
	// 整数 --> 数値文字列
	public static byte[] formatInt(int number){
		int digits;
		// 表示桁数を求める
		int divider = 1;
		// digits ends one above the digit count and divider at the matching power of ten: 42 gives
		// digits 3 and divider 100.
		for(digits=1; 0 != number/divider; divider*=10){
			digits++;
		}
		// 数値化
		// Digits are taken from the magnitude; the sign is written below.
		int temp = 0 > number ? -number : number;
		// One byte is for the sign and one for the terminator. The extra digit place gives a
		// leading zero, so 42 becomes "+042" and 0 becomes "+0".
		byte[] result = new byte[digits+2];
		for(int at=1; at<=digits; at++){
			int expo = temp/divider;
			result[at] = (byte)('0'+expo);
			temp-=expo*divider;
			divider/=10;
		}
		// 符号をつける
		if(0 > number){
			result[0] = '-';
		}else{
			result[0] = '+';
		}
		// 終端記号をつける
		result[digits+1] = 0;
		return result;
	}
	// 16進数の数値を取り出す
	public static int hexDigitValue(byte oneByteChar){
		// Any byte that is not a hex digit gives 0, which cannot be told apart from '0'; 'c' gives
		// 12.
		int temp;
		// ０から９の値を算出
		temp = oneByteChar-'0';
		if(0<=temp && temp<=9){ return temp;
}
		// ＡからＦの値を算出
		temp = oneByteChar-'A';
		if(0<=temp && temp<=5){ return 10+temp;
}
		// ａからｆの値を算出
		temp = oneByteChar-'a';
		if(0<=temp && temp<=5){ return 10+temp;
}
		// 検索エラー
		return 0;
	}
	// 16 進数文字列 --> 整数
	public static int parseHex(byte[] newStringOneByte){
		int result = 0;
		int at=0;
		// 符号無し？
		if(newStringOneByte[0] == '+'){
			at++;
		}
		// マイナス？
		if(newStringOneByte[0] == '-'){
			at++;
		}
		// 数値化
		while(newStringOneByte[at] != 0){
			// Each digit shifts four bits: "-1F" gives -31.
			result = (result<<4)+hexDigitValue(newStringOneByte[at]);
			at++;
		}
		// マイナス、処理
		if(newStringOneByte[0] == '-'){ result = -result;
}
		return result;
	}
	// 小文字を大文字に変更
	public static byte toUpperAscii(byte oneByteChar){
		// Bytes of 0x80 and above are negative, so they fall below 'a' and are returned unchanged.
		if('a' > oneByteChar)
		{ return oneByteChar;
}
		if('z' < oneByteChar)
		{ return oneByteChar;
}
		return (byte)('A'+(byte)(oneByteChar-'a'));
	}
	// 大文字を小文字に変更
	public static byte toLowerAscii(byte oneByteChar){
		if('A' > oneByteChar)
		{ return oneByteChar;
}
		if('Z' < oneByteChar)
		{ return oneByteChar;
}
		return (byte)('a'+(byte)(oneByteChar-'A'));
	}

	// '%'書式(%d, %s, 桁数指定, 0埋め)をparameterで展開してstringに書き込む
	public static void format(byte[] string, byte[] format, Object[] parameter){
		// string must be large enough for the expanded text and its terminator, and format must be
		// terminated. type 0 copies bytes; type 1 follows a '%'.
		int fLen = cstrLength(format);
		int param = 0;
		int index  = 0;
		int type=0;
		int count=0;
		int length=0;
		boolean zeroFill=false;
		string[0] = 0;
		int fAt=0;
		scan:
		while(fAt<fLen){
			// A '%' always starts a new conversion, so after "%%" the next byte is read as the
			// conversion and nothing is printed for the first '%'.
			switch(format[fAt]){
			case '%':
				// The width is reset to 1, which adds no padding.
				type = 1;
				count = 1;
				length = 1;
				zeroFill = false;
				break;
			default:
				switch(type){
				case 0: // copy mode
					string[index++] = format[fAt];
					break;
				case 1: // process mode
					switch(format[fAt]){
					case 'd':
					case 'D':
						// The parameter must be an Integer. Padding goes before the digits, sign
						// included: width 5 gives "   42", and with zero fill "00042", while -5
						// with zero fill gives "000-5".
						String getInt = ((Integer)parameter[param]).toString();
						byte[] intBytes = getInt.getBytes();
						int p = intBytes.length;
						for(count=length; count>p; count--){
							// 0 埋め
							if(zeroFill){
								string[index++] = '0';
							}
							// [sp]埋め
							else{
								string[index++] = ' ';
							}
						}
						copyInto(string,index,intBytes,0,p);
						index+=p;
						param++;
						type=0;
						break;
					case 's':
					case 'S':
						// The parameter must be a zero-terminated byte array; padding is always
						// spaces, even with zero fill set.
						byte[] stringValue = (byte[])parameter[param];
						int strLen = cstrLength(stringValue);
						for(count=length; count>strLen; count--){
							// [sp]埋め
							string[index++] = ' ';
						}
						// copyToOffset also writes the terminator, but index skips past only
						// strLen bytes, so the next output overwrites it.
						copyToOffset(string,index,stringValue);
						index+=strLen;
						param++;
						type=0;
						break;
					// 0 埋め指定
					case '0':
						// Zero fill is seen only straight after '%', because the width loop below
						// consumes later zeros: "%05d" sets zero fill and width 5.
						zeroFill = true;
						break;
					// 桁数の読み取り
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						// Reads all the digits, so "%10d" gives width 10. The continue skips the
						// fAt++ at the end so the first non-digit is handled next.
						for(count=0,length=0; format[fAt]>='0' && format[fAt]<='9'; count++){
							length = length*10 + format[fAt]-'0';
							fAt++;
						}
						// 数字以外の文字から続ける
						continue scan;
					default: // are not process
						// An unknown conversion is copied through with its '%'.
						string[index++] = '%';
						string[index++] = format[fAt];
						type=0;
						break;
					}
					break;
				}
				break;
			}
			// get next one dot of format[]
			fAt++;
		}
		// A '%' at the very end of format produces nothing.
		string[index] = 0;
	return;
	}
	// 数字の確認
	public static boolean isDecimal(byte[] newString){
		// Accepts an optional sign and then digits up to the terminator, so "" and "+" also return
		// true.
		int at=0;
		if(newString[0] == '+'){
			at++;
		}
		if(newString[0] == '-'){
			at++;
		}
		while(newString[at] != 0){
			if(newString[at]<'0'){ return false;
}
			if(newString[at]>'9'){ return false;
}
			at++;
		}
		return true;
	}

	// newStringをseparatorで分割する
	public static byte[][] split(byte[] newString, byte[] separator){
		// file content separated by separator
		int separatorLength = cstrLength(separator);

		// get totalParam
		int totalParam = 0;
		// The first pass counts pieces so the result array can be sized; the second fills it.
		int start = 0;
		int separatorIndex;
		while(start < newString.length){
			separatorIndex = indexOfBytesFrom(newString,start,separator);
			totalParam++;
			// Each pass counts the piece before the separator, and the last piece has none. "a,b"
			// gives 2, and "a," also gives 2, the second piece empty.
			if(-1 == separatorIndex){
				break;
			}
			// The next search starts just past the separator.
			start = separatorIndex+separatorLength;
		}

		// separate
		byte[][] result = new byte[totalParam][];
		// The separator must be zero-terminated and at least one byte long.
		int at=0;
		start = 0;
		String temp;
		while(start < newString.length){
			separatorIndex = indexOfBytesFrom(newString,start,separator);
			if(-1 == separatorIndex){
				// The last piece runs to the array end, but strncpyOffset stops after copying a
				// zero byte, so it ends at the string's terminator.
				result[at] = new byte[newString.length-start+1];
				strncpyOffset(result[at],newString,start,newString.length-start);
				result[at][newString.length-start] = 0;
				break;
			}
			result[at] = new byte[separatorIndex-start+1];
			// Copies the bytes before the separator, then terminates the piece.
			strncpyOffset(result[at],newString,start,separatorIndex-start);
			result[at][separatorIndex-start] = 0;
			temp = "err";
			try{
				temp = new String(result[at],0,separatorIndex-start,"UTF-8");
			}catch(Throwable thrown){
			}
			start = separatorIndex+separatorLength;
			at++;
		}
		return result;
	}
}
