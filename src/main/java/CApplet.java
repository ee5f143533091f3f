/*
 * Application entry point. The constructor builds the game canvas, makes it current, registers it
 * and initialises it. Static helpers reach the running instance through a singleton, so other
 * classes can quit, read application properties, get the Display or call DrawUtil. startApp
 * restarts background music and the frame timer, pauseApp updates the audio tracks, and
 * paintMessages draws up to two status strings on the bottom row.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import app.game.GameBase;
import core.text.StatusMessages;

public class CApplet extends GameBase
{
	/**
	 * Set by the constructor; quit, getProperty and getInstance depend on it, so they must not run
	 * before construction.
	 */
	private static CApplet m_pInstance;

	static GameScreen canvas = null;


	public CApplet()
	{
		m_pInstance = this;

		// ゲームキャンバスを生成
		GameScreen gameScreen = new GameScreen( m_pInstance );
		canvas = gameScreen;

		// ディスプレイを取得
		(Display.getDisplay( this )).setCurrent( gameScreen );

		// ゲームキャンバスを登録
		registerCanvas( gameScreen );

		// キャンバス初期化
		gameScreen.init();
	}


	public void startApp()
	{
		AudioScriptEngine.updateBgm();
		GameScreen.startFrameTimer();
	}


	public void pauseApp()
	{
		// Any exception from the audio update is swallowed, so pausing never fails.
		try
		{
			AudioScriptEngine.updateTracks();
		}
		catch( Exception e )
		{
		}
	}


	public void destroyApp(boolean unconditional)
	{
	}

	public static void quit()
	{
		m_pInstance.notifyDestroyed();
	}
	
	public static String getProperty( String nstr )
	{
		return m_pInstance.getAppProperty( nstr );
	}
	public static String getCurrentUrl()
	{
		return getProperty( "CurrentURL" );
	}

	
	public static void showScreen( int nKind )
	{
		DrawUtil.playPrimary( nKind );
	}


	public static void reset()
	{
		// 振動を止める
		showScreen( 0 );
	}

	public static Display getDisplay()
	{
		return Display.getDisplay( m_pInstance );
	}

	public static CApplet getInstance()
	{
		return m_pInstance;
	}

	public void paintMessages( Graphics g )
	{
		g.setFont( UiConstants.FONT );
		
		// The left message starts 4 px from the left edge and the right one ends 4 px from the
		// right edge. Both tops sit 1 px below the start of the last ITEM_HEIGHT row.
		if ((StatusMessages.messages[1] != null) || (StatusMessages.messages[0] != null))
		{
			g.setColor( 255, 255, 255 );
			if (StatusMessages.messages[0] != null)
			{
				g.drawString(
						StatusMessages.messages[0],
						4,
						canvas.screenHeight - UiConstants.ITEM_HEIGHT + 1,
						Graphics.TOP | Graphics.LEFT );
			}
			if (StatusMessages.messages[1] != null)
			{
				g.drawString(
						StatusMessages.messages[1],
						canvas.screenWidth - 4,
						canvas.screenHeight - UiConstants.ITEM_HEIGHT + 1,
						Graphics.TOP | Graphics.RIGHT );
			}
		}
	}
}
