// Stand-in for the Nokia UI API of a device: com.nokia.mid.ui.FullCanvas, a Canvas that fills the
// whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
