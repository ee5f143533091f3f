package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain Canvas in
 * full-screen mode. Unlike the phone's class, addCommand and setCommandListener do not throw.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
