/**
 * Holds fixed UI strings written as Unicode escapes: thirteen labels matching the thirteen
 * TEXT_INDEX constants, a three-row table of shop item names, and a list of sell hints.
 */
interface UiTextConstants {
    public static final int TEXT_INDEX_0 = 0;
    public static final int TEXT_INDEX_1 = 1;
    public static final int TEXT_INDEX_2 = 2;
    public static final int TEXT_INDEX_3 = 3;
    public static final int TEXT_INDEX_4 = 4;
    public static final int TEXT_INDEX_5 = 5;
    public static final int TEXT_INDEX_6 = 6;
    public static final int TEXT_INDEX_7 = 7;
    public static final int TEXT_INDEX_8 = 8;
    public static final int TEXT_INDEX_9 = 9;
    public static final int TEXT_INDEX_10 = 10;
    public static final int TEXT_INDEX_11 = 11;
    public static final int TEXT_INDEX_12 = 12;
    /**
     * Holds 13 entries, so each TEXT_INDEX value from 0 to 12 falls inside it; a label added past
     * index 12 has no constant to name it.
     */
    public static final String[] UI_TEXT_LABELS = new String[]{"\u7e3d\u91d1\u984d\uff1a", "\u5269\u4e0b\uff1a", "\u500b", "\u9054\u5230\u76ee\u6a19\uff01", "\u8acb\u9ede\u4eae\u5168\u90e8\u7684\u71c8\uff01", "\u8b93\u5c0f\u59d0\u8f15\u9b06\u7372\u52dd\u5594\uff01", "\u6709\u4e00\u9ede\u96e3\u5594\uff01", "\u8acb\u52a0\u6cb9\uff01", "\u7372\u5f97", "\u672c\u65e5\u6210\u679c", "\u9054\u6210\u7d05\u5229", "\u76ee\u6a19\u672a\u9054\u6210...", "\u5143"};
    /**
     * Three rows of eleven names each, so row indexes run 0 to 2 and column indexes 0 to 10.
     */
    public static final String[][] SHOP_ITEM_NAMES = new String[][]{{"\u4e2d\u53e4PC", "\u666e\u901a\u6578\u76f8", "\u8d85\u4fbf\u5b9cMP3", "\u4fbf\u5b9c\u9577\u8896", "\u4fbf\u5b9c\u9805\u934a", "\u9632UV\u773c\u93e1", "\u7c21\u6613\u6642\u9418", "\u96dc\u724c\u9152", "\u8cfc\u7269\u888b", "\u7ae5\u7528\u9ad8\u7403\u7d44", "\u7f8e\u98df\u96dc\u8a8c"}, {"\u666e\u901aPC", "\u9ad8\u7d1a\u6578\u76f8", "\u8d85\u4eba\u6c23MP3", "\u666e\u901a\u8863\u670d", "18K\u91d1\u9805\u934a", "\u5408\u91d1\u773c\u93e1", "\u666e\u901a\u9b27\u9418", "\u9ad8\u7d1a\u9152", "\u4f11\u9592\u5305", "\u521d\u5b78\u9ad8\u7403\u7d44", "\u5716\u9451"}, {"\u9ad8\u7d1aPC", "\u55ae\u773c\u6578\u76f8", "\u9650\u5b9a\u7248MP3", "\u9ad8\u7d1a\u79ae\u670d", "24K\u91d1\u9805\u934a", "\u540d\u724c\u773c\u93e1", "18K\u91d1\u6642\u9418", "\u9ad8\u7d1a\u6d0b\u9152", "\u540d\u724c\u5305", "\u9650\u91cf\u9ad8\u7403\u7d44", "\u7f8e\u5973\u5beb\u771f"}};
    /**
     * Five entries; the fourth and fifth are identical strings, so indexes 3 and 4 show the same
     * hint.
     */
    public static final String[] SELL_HINT_MESSAGES = new String[]{"\u8ce3\u51fa\u4e09\u500b\u4ee5\u4e0a\uff01", "\u8ce3\u51fa\u4e94\u500b\u4ee5\u4e0a\uff01", "\u8ce3\u51fa\u4e03\u500b\u4ee5\u4e0a\uff01", "\u8ce3\u51fa\u6307\u5b9a\u5546\u54c1\uff01", "\u8ce3\u51fa\u6307\u5b9a\u5546\u54c1\uff01"};
}
