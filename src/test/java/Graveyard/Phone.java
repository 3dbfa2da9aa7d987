package Graveyard;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts ww_Main once per test run in MicroEmulator's headless runner, as the phone would, and
 * presses the menu canvas's keys once its title has slid in.
 */
class Phone {

	static boolean started;

	static synchronized void start() {
		if (!started) {
			Headless.main(new String[] {"--usesystemclassloader", "Graveyard.ww_Main"});
			started = true;
		}
	}

	static Displayable current() {
		return Display.getDisplay(ww_Main.gameCanvas.midlet).getCurrent();
	}

	/** Waits for the menu canvas to be shown and ready for keys, and returns it. */
	static GraveyardCanvas menu() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Displayable d = current();
			if (d instanceof GraveyardCanvas && ((GraveyardCanvas) d).bx > 15
					&& ((GraveyardCanvas) d).intro == 0) {
				return (GraveyardCanvas) d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no menu canvas ready, current is " + current());
	}

	/** Presses a key on the menu canvas once it takes keys. */
	static GraveyardCanvas press(int keyCode) throws InterruptedException {
		GraveyardCanvas canvas = menu();
		canvas.keyPressed(keyCode);
		return canvas;
	}
}
