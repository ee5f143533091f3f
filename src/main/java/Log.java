/*
 * Logging facade in which all but two methods are empty, so log calls elsewhere cost only the work
 * of building their arguments. printException prints the stack trace, and showErrorScreen draws a
 * fixed error message through Painter.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Log
{

	public static void noop() {}
	public static void logLevel( int level ) {}
	public static void logDebug( String message ) {}
	public static void logInfo( String message ) {}
	public static void logException( Exception e ) {}

	public static void printException( Exception e ) {
		e.printStackTrace();
	}

	public static void showErrorScreen() {
		Painter.swapGraphics(null);
		Painter.setColorRgb( 0, 0, 0 );
		Painter.resetClipToScreen();
		Painter.setColorRgb( 0xFF, 0xFF, 0xFF );
		// The text is horizontally centred on x = 120 with its top at y = 0.
		Painter.drawTextAt(
				"何らかのエラーが発生",
				120,
				0,
				Graphics.TOP | Graphics.HCENTER,
				0x00FFFFFF);
	}

	public static void flush() {}
	public static void clearLog() {}
	public static void open() {}
	public static void close() {}
	public static void init() {}
	public static void dispose() {}
	public static void logError() {}
	public static void logError( String message ) {}
	public static void logError( Exception e ) {}
}
