package Graveyard;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts ww_Main once per test JVM in MicroEmulator's headless runner, as the phone would, and
 * presses keys as a player would.
 */
class Phone {

	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT_SOFT = -6;

	static boolean started;

	/**
	 * Both test classes call this; the flag and the lock keep it to one MIDlet per JVM.
	 */
	static synchronized void start() {
		if (!started) {
			// One class loader for tests and MIDlet, so the tests read and write the game's own
			// static fields.
			Headless.main(new String[] {"--usesystemclassloader", "Graveyard.ww_Main"});
			started = true;
		}
	}

	static Displayable current() {
		return Display.getDisplay(ww_Main.gameCanvas.midlet).getCurrent();
	}

	/** Waits for the menu canvas to be shown and ready for keys, and returns it. */
	static GraveyardCanvas menu() throws InterruptedException {
		return menuAfter(null);
	}

	/** Waits for a menu canvas other than the old one to be shown and ready for keys. */
	static GraveyardCanvas menuAfter(Displayable old) throws InterruptedException {
		// Polls every 50 ms, giving up after 5 seconds (100 × 50 ms).
		for (int i = 0; i < 100; i++) {
			Displayable d = current();
			if (d instanceof GraveyardCanvas && d != old && ((GraveyardCanvas) d).bx > 15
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

	/** Moves the main menu's arrow down to the given row and selects it. */
	static GraveyardCanvas select(int row) throws InterruptedException {
		// Moves only down, relying on the arrow wrapping round to reach rows above.
		while (menu().menuSelection != row) {
			press(DOWN);
		}
		return press(FIRE);
	}

	/** Waits for the level to be shown and painted again, and returns its GameLevel. */
	static GameLevel level() throws InterruptedException {
		for (int i = 0; i < 100 && !(current() instanceof GameCanvas && ww_Main.gameCanvas.heartBeat != null); i++) {
			Thread.sleep(50);
		}
		if (!(current() instanceof GameCanvas)) {
			throw new AssertionError("no level shown, current is " + current());
		}
		// Gives the running level time to paint frames before the test reads it.
		Thread.sleep(200);
		return ww_Main.gameCanvas.game;
	}

	/** Holds a key down in the level for the given time. */
	static void hold(int keyCode, int millis) throws InterruptedException {
		ww_Main.gameCanvas.keyPressed(keyCode);
		Thread.sleep(millis);
		ww_Main.gameCanvas.keyReleased(keyCode);
	}

	static byte[][] map(GameLevel game) throws Exception {
		// map is private, so reflection reads it; the array returned is the one the level uses.
		Field map = GameLevel.class.getDeclaredField("map");
		map.setAccessible(true);
		return (byte[][]) map.get(game);
	}

	/** Puts the player on the stairway tile. */
	static void toStairs(GameLevel game) throws Exception {
		byte[][] map = map(game);
		for (int column = 0; column < map.length; column++) {
			for (int row = 0; row < map.length; row++) {
				if (map[column][row] == 125) {
					// Tiles are 16 pixels: column 5 gives x 80.
					game.actors[0].x = column * 16;
					game.actors[0].y = row * 16;
					return;
				}
			}
		}
		throw new AssertionError("no stairway");
	}
}
