// Stand-in for the Nokia UI API's FullCanvas (served by no registry): a Canvas that goes full screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub allows addCommand without throwing IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
