import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The text input box of [INPUTVALUE]. The constructor shows a TextBox on the MIDlet's Display;
 * getValue turns 1 once the OK command confirms it, and getData then holds the entered text. reset
 * shows the game's canvas again.
 */
public class Attribute implements CommandListener {
	
	// 入力モードは TextField の制約値そのまま: TYPE_A = ANY, TYPE_B = EMAILADDR
	public static final int TYPE_A = 0;
	
	public static final int TYPE_B = 1;
	
	private int value = 0; 
	
	private TextBox box;
	
	Attribute( byte name[], byte[] value, int flag ) {	
		box = new TextBox( CStrings.fromCString(name), CStrings.fromCString(value), 128, flag );
		box.addCommand( new Command( "OK", Command.OK, 1 ) );
		box.setCommandListener( this );
		CApplet.getDisplay().setCurrent( box );
	}
	
	public void commandAction( Command c, Displayable d ) {
		value = 1;
	}
	
	public void reset() {
		CApplet.getDisplay().setCurrent( CApplet.canvas );
	}	
	
	public int getValue() {
		return value;	
	}
	
	public byte[] getData() {
		return CStrings.toCString( box.getString() );
	}
}
