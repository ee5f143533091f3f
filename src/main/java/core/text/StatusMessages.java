package core.text;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import app.core.SoundPlayer;

/**
 * MIDlet base of the game: it keeps the two soft-key labels that CApplet.paintMessages draws,
 * turns the soft-key commands into softKeyState for the game loop and hands the Display and a
 * class to load resources with on to the sound player.
 */
public abstract class StatusMessages extends MIDlet implements CommandListener
{
	// 0: 左ソフトキー, 1: 右ソフトキー
	public static String[] messages = new String[2];
	public static Font font;

	// 131072: 左ソフトキー, 262144: 右ソフトキー (GameScreen.handleSpecialKeys が読んで 0 に戻す)
	public int softKeyState;

	// sampleChar は全角文字の幅を測るための見本 (UiConstants.CHAR_WIDTH と同じ "字")
	public static void initFont( int size, String sampleChar )
	{
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, size );
	}

	public void registerCanvas( Canvas canvas )
	{
		canvas.setCommandListener( this );
		SoundPlayer.display = Display.getDisplay( this );
		SoundPlayer.resourceClass = canvas.getClass();
	}

	public void setCommandLabel( int index, String label )
	{
		messages[index] = label;
	}

	public void commandAction( Command c, Displayable d )
	{
		softKeyState = (c.getLabel().equals( messages[0] )) ? 131072 : 262144;
	}
}
