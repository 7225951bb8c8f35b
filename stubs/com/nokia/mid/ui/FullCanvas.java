/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which a Nokia
 * phone supplies and no package registry serves: a MIDP Canvas that covers the
 * whole screen, so the soft keys reach keyPressed. Only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
