// Stand-in for the Nokia UI API's FullCanvas (compile and run support only), not the real library.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, addCommand here does not throw.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
