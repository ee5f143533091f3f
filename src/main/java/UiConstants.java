/*
 * Screen-layout constants for a 240 by 240 screen, built around the small plain system font: item
 * height adds SPACING and PADDING to the font height, e.g. height 12 gives 15, and CHAR_WIDTH is
 * one kanji's width.
 */
import javax.microedition.lcdui.Font;

//画面フォーマットの定数
public interface UiConstants extends CommandTable {

    int SCREEN_WIDTH = 240;
    int SCREEN_HEIGHT = 240;
    //文字サイズ
    public static final Font FONT = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    //余白
    public static final int PADDING = 2;
    //文字間余白
    public static final int SPACING = 1;
    //メニュー項目の高さ
    public static final int ITEM_HEIGHT = FONT.getHeight()+SPACING+PADDING;
    //メニュー行内のANSI文字列の高さ
    public static final int TEXT_HEIGHT = FONT.getHeight() + 1;
    //メニュー行横幅
    //漢字の横幅とする
    public static final int CHAR_WIDTH = FONT.stringWidth("字");
    //有効化するかどうかのflag
    public static final boolean ENABLED = true;
    //なにもしない
    public static final int NONE = 0;
}
