package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The game drops the
 * result, so the Graphics it is given is handed back as the drawing surface.
 */
public class DirectUtils {

	/**
	 * Nokia's returns a DirectGraphics.
	 */
	public static Graphics getDirectGraphics(Graphics g) {
		return g;
	}
}
