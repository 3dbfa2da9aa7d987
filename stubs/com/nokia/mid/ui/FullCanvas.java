package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes the
 * whole screen, so the emulator hands the soft keys to keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Commands are accepted here; Nokia's FullCanvas throws IllegalStateException.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
