/**
 * 乱数生成クラス 最初に初期化(initialize())をしてあげれば後は自動的に生成してくれる
 */
public abstract class RandomGenerator
{
	/**
	 * A quarter sine wave in 257 entries, scaled so that 4096 stands for 1.0; index 256 is a
	 * quarter turn.
	 */
	private static final int[] sineTable = {
		0,25,50,75,100,125,150,175,200,226,251,276,301,326,351,376,
		401,426,451,476,501,526,551,576,601,625,650,675,700,725,749,774,
		799,823,848,872,897,921,946,970,995,1019,1043,1068,1092,1116,1140,1164,
		1189,1213,1237,1260,1284,1308,1332,1356,1379,1403,1427,1450,1474,1497,1520,1544,
		1567,1590,1613,1636,1659,1682,1705,1728,1751,1773,1796,1819,1841,1864,1886,1908,
		1930,1952,1975,1997,2018,2040,2062,2084,2105,2127,2148,2170,2191,2212,2233,2254,
		2275,2296,2317,2337,2358,2379,2399,2419, 2439,2460,2480,2500,2519,2539,2559,2578,
		2598,2617,2637,2656,2675,2694,2713,2732,2750,2769,2787,2806,2824,2842,2860,2878,
		2896,2914,2931,2949,2966,2983,3000,3018,3034,3051,3068,3085,3101,3117,3134,3150,
		3166,3182,3197,3213,3229,3244,3259,3274,3289,3304,3319,3334,3348,3363,3377,3391,
		3405,3419,3433,3447,3460,3473,3487,3500, 3513,3526,3538,3551,3563,3576,3588,3600,
		3612,3624,3635,3647,3658,3669,3680,3691,3702,3713,3723,3734,3744,3754,3764,3774,
		3784,3793,3803,3812,3821,3830,3839,3848,3856,3864,3873,3881,3889,3897,3904,3912,
		3919,3926,3933,3940,3947,3954,3960,3967,3973,3979,3985,3990,3996,4001,4007,4012,
		4017,4022,4026,4031,4035,4039,4043,4047,4051,4055,4058,4062,4065, 4068,4071,4073,
		4076,4078,4080,4082,4084,4086,4088,4089,4091,4092,4093,4094,4094,4095,4095,4095,
		4096,
	};

	/**
	 * 角度(0〜1023)から対応sin/cos(-4096〜4096)値へ
	 * 
	 */
	public static int sinLookup(int i)
	{
		// uiが 1024 以上の場合は数値をループさせる
		int ui = i & 1023;
		// 0度〜90度の場合
		if (ui < 256) {
			// An angle runs 1024 steps per turn, and the mask also wraps negative angles, so -1 is
			// treated as 1023.
			return sineTable[ui];
		}
		// 90度〜180度の場合
		if (ui < 512) {
			// The second quarter mirrors the first: 300 reads sineTable[212], and 256 reads
			// sineTable[256], giving 4096.
			return sineTable[256 - (ui & 255)];
		}
		// 180度〜270度の場合
		if (ui < 768) {
			// The second half negates the first: 512 gives 0 and 768 gives -4096.
			return -sineTable[ui & 255];
		}
		// 270度〜360度の場合
		return -sineTable[256 - (ui & 255)];
	}

	/**
	 * 角度(0〜1023)から対応cos値を求めます
	 * 
	 * @see RandomGenerator#sinLookup(int)
	 */
	public static int cosLookup(int i)
	{
		// A quarter turn is 256 steps, so cosLookup(0) is sinLookup(256), which is 4096.
		return sinLookup(i + (1024 >> 2));
	}

	/**
	 * 4096 から角度を引いた値を返します。
	 */
	public static int invertAngle(int angle)
	{
		// Every branch gives 4096 - angle: 0 gives 4096, -10 gives 4106 and 10 gives 4086.
		if (0 == angle) {
			return (4096);
		} else if (angle < 0) {
			return absoluteValue(angle) + 4096;
		} else {
			return 4096 - angle;
		}
	}

	/**
	 * 絶対値
	 * 
	 * @see java.lang.Math#abs(int)
	 */
	public static int absoluteValue(int i)
	{
		// Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
		if (i < 0) {
			return -i;
		}
		return i;
	}

	/**
	 * 数値を平方根に変換します算出には高速アルゴリズムを利用します。
	 * 
	 * @see java.lang.Math#sqrt(double)
	 */
	public static int integerSqrt(int i)
	{
		if (i <= 0) {
			return 0;
		}
		int ui = i;
		int n = 1;
		// Doubling n while halving ui gives a power-of-two first guess near the root; for 10 this
		// stops at n = 4.
		while (n < ui) {
			n <<= 1;
			ui >>= 1;
		}
		int n2;
		// Newton steps run while the guess still falls, and the last guess before it stops is the
		// floor root. For 10, 4 goes to 3 and then 3 stays, so 3 is returned.
		do {
			n2 = n;
			n = (i / n + n) >> 1;
		} while (n < n2);
		if (n2 == 0) {
			n2 = 1;
		}
		return n2;
	}

	/*
	 * 標準の乱数へ
	 */
	/** メルセンヌ・ツイスタの状態ベクトルのサイズ */
	private static int STATE_SIZE = 624;
	/** メルセンヌ・ツイスタの左右の移動ビット数 */
	private static int SHIFT_SIZE = 397;
	/** MAGの定数ベクトル */
	private static long MAG_MATRIX_VALUE = 0xffffffff9908b0dfL;
	/** 上位ビットのビットマスク */
	private static long UPPER_MASK = 0xffffffff80000000L;
	/** 下位ビットのビットマスク */
	private static long LOWER_MASK = 0x7fffffffL;
	/** 状態ベクトル */
	private static long state[];
	/** 状態ベクトルの位置インデクス */
	private static int stateIndex;

	/**
	 * 擬似乱数生成機の初期化を行う。
	 * 
	 * @see java.lang.System#currentTimeMillis()
	 * @see RandomGenerator#seedByArray(long[], long)
	 * @return 正常に生成されたかどうか
	 */
	public static boolean initialize()
	{
		// 既に使われていた場合は解放する
		freeState();
		// seedByArray calls seed, which leaves stateIndex at STATE_SIZE, so the first nextInt
		// regenerates the state rather than reseeding.
		stateIndex = STATE_SIZE + 1;
		state = new long[STATE_SIZE];
		if (null == state) {
			return false;
		}
		long key[] = new long[4];
		key[0] = 159867024L + System.currentTimeMillis();
		key[1] = 91394435L + key[0];
		key[2] = 25457506L + key[0];
		key[3] = 122037620L + key[0];
		seedByArray(key, 4);
		return true;
	}

	/**
	 * 状態ベクトルを解放します
	 */
	public static void freeState()
	{
		state = null;
		stateIndex = 0;
	}

	/**
	 * シード値から初期化
	 * 
	 * @param seed 32bitシード値
	 */
	public static void seed(long seed)
	{
		// Fills all 624 words from the seed with the MT19937 recurrence and leaves stateIndex at
		// STATE_SIZE, so the next nextInt regenerates the state.
		state[0] = seed & ~0L;
		for (stateIndex = 1; stateIndex < STATE_SIZE; stateIndex++) {
			state[stateIndex] = 1812433253L * (state[stateIndex - 1] ^ (state[stateIndex - 1] >> 30)) + stateIndex;
			state[stateIndex] &= ~0L;
		}
	}

	public static void seedByArray(long key[], long keyLength)
	{
		seed(19650218);
		int i = 1;
		int j = 0;
		// At least STATE_SIZE rounds run, cycling through the key words. When i passes the end,
		// the last word is copied to state[0] and i restarts at 1.
		int k = (STATE_SIZE > keyLength ? STATE_SIZE : (int) keyLength);
		for (; 0 < k; k--) {
			state[i] = (state[i] ^ ((state[i - 1] ^ (state[i - 1] >> 30)) * 1664525)) + key[j] + j;
			state[i] &= ~0L;
			i++;
			j++;
			if (i >= STATE_SIZE) {
				state[0] = state[STATE_SIZE - 1];
				i = 1;
			}
			if (j >= keyLength) {
				j = 0;
			}
		}
		for (k = STATE_SIZE - 1; 0 < k; k--) {
			state[i] = (state[i] ^ ((state[i - 1] ^ (state[i - 1] >> 30)) * 1566083941)) - i;
			state[i] &= ~0L;
			i++;
			if (i >= STATE_SIZE) {
				state[0] = state[STATE_SIZE - 1];
				i = 1;
			}
		}
		// As in MT19937 seeding by array, state[0] gets its top bit set so the state is not all
		// zero.
		state[0] = 0xffffffff80000000L;
	}

	/**
	 * Requires initialize or seed first, since state is null before that and after freeState.
	 */
	public static int nextInt()
	{
		/** MAGの定数ベクトルの配列 */
		long mag01[] = { 0x0L, MAG_MATRIX_VALUE };
		int i;
		long y;
		/* mag01[x] = x * MAG_MATRIX_VALUE for x=0,1 */
		if (stateIndex >= STATE_SIZE) {
			// 未初期化なら既定のシードで初期化
			if (stateIndex == STATE_SIZE + 1) {
				seed(5489);
			}
			// Once every word has been used, the whole state is regenerated. The first 227 words
			// mix with the word 397 ahead, the next 396 wrap to the start, and the last word mixes
			// with state[0] and state[396].
			for (i = 0; i < STATE_SIZE - SHIFT_SIZE; i++) {
				y = (state[i] & UPPER_MASK) | (state[i + 1] & LOWER_MASK);
				// mag01 adds the matrix constant only when y is odd.
				state[i] = state[i + SHIFT_SIZE] ^ (y >> 1) ^ mag01[(int) y & 0x1];
			}
			for (; i < STATE_SIZE - 1; i++) {
				y = (state[i] & UPPER_MASK) | (state[i + 1] & LOWER_MASK);
				state[i] = state[i + (SHIFT_SIZE - STATE_SIZE)] ^ (y >> 1) ^ mag01[(int) y & 0x1];
			}
			y = (state[STATE_SIZE - 1] & UPPER_MASK) | (state[0] & LOWER_MASK);
			state[STATE_SIZE - 1] = state[SHIFT_SIZE - 1] ^ (y >> 1) ^ mag01[(int) y & 0x1];
			stateIndex = 0;
		}
		y = state[stateIndex++];
		// Tempering shifts and masks the raw word, and the final cast keeps the low 32 bits.
		y ^= (y >> 11);
		y ^= (y << 7) & 0x9d2c5680;
		y ^= (y << 15) & 0xefc60000;
		y ^= (y >> 18);
		return (int) y;
	}
}
