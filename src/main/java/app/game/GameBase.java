/*
 * Game base that flags each instance as started and calls initFont with 16 and a one-character
 * string; the shared gameRunning flag starts true.
 */
package app.game;

import core.text.StatusMessages;

public abstract class GameBase extends StatusMessages
{
    protected static boolean gameRunning;
    protected boolean started;

    public GameBase() {
        this.started = true;
        StatusMessages.initFont(16, "\u5b57");
    }

    static {
        GameBase.gameRunning = true;
    }
}
