/*
 * Plays the game from start to exit inside one emulator run, as a player would, with each test
 * starting from the screen the previous one left. NAME_ASCENDING together with the job01 to job12
 * prefixes fixes that order, so renaming or reordering a test breaks the ones after it.
 * GameLevel's statics, the menu canvas and the record store carry over between tests. The Phone
 * helpers wait for a canvas to be ready before each key or field write, and they also pause the
 * level so that its frames don't race the test's writes.
 */
package Graveyard;

import static Graveyard.Phone.DOWN;
import static Graveyard.Phone.FIRE;
import static Graveyard.Phone.LEFT_SOFT;
import static Graveyard.Phone.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job of the game, played in the order a player meets them, in one MIDlet run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	/**
	 * Phone.start launches the MIDlet only on its first call, so RulesTest shares this same run
	 * when both classes run in one JVM.
	 */
	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void job01StartShowsTitleThenMenu() throws Exception {
		GraveyardCanvas title = Phone.menu();
		assertEquals(0, title.switchM);
		Phone.press(FIRE);
		GraveyardCanvas menu = Phone.menu();
		// The title and the main menu are one canvas whose switchM moves from 0 to 4, so the test
		// compares identity.
		assertSame(title, menu);
		assertEquals(4, menu.switchM);
		assertEquals(1, menu.menuSelection);
	}

	@Test
	public void job02MenuSelectionWrapsRound() throws Exception {
		// From row 1, UP wraps to row 5 and DOWN wraps back to 1. The test then leaves row 2
		// selected for job03.
		assertEquals(5, Phone.press(UP).menuSelection);
		assertEquals(1, Phone.press(DOWN).menuSelection);
		assertEquals(2, Phone.press(DOWN).menuSelection);
	}

	@Test
	public void job03StartGameShowsStoryThenBriefingThenLevel() throws Exception {
		// select only presses DOWN, so from row 2 it passes rows 3, 4 and 5 before wrapping to 1.
		// The story screen (6) leads to the briefing (7), where level 0's goal has already been
		// drawn from 3 to 7.
		assertEquals(6, Phone.select(1).switchM);
		assertEquals(7, Phone.press(FIRE).switchM);
		assertEquals(0, GameLevel.level);
		assertTrue(GameLevel.killGoal >= 3 && GameLevel.killGoal <= 7);
		Phone.press(FIRE);
		GameLevel game = Phone.level();
		assertEquals(0, GameLevel.level);
		// A position above 0 marks the player alive with that much health.
		assertTrue(game.actors[0].position > 0);
	}

	@Test
	public void job04PlayerWalksAndFires() throws Exception {
		GameLevel game = Phone.level();
		// A tap on the screen must not stop the frames.
		ww_Main.gameCanvas.pointerPressed(10, 10);
		int x = game.actors[0].x;
		// Key code -4 is held for half a second, and the test expects the player's x to grow.
		Phone.hold(-4, 500);
		assertTrue(game.actors[0].x > x);
		Phone.hold(Canvas.KEY_POUND, 1000);
		assertTrue(GameLevel.flameFuel < 100);
	}

	@Test
	public void job05StairsAfterQuotaCompleteTheLevel() throws Exception {
		GameLevel game = Phone.level();
		// The soft key pauses the level, and menu() waits until the pause canvas is shown, so no
		// frame runs while killCount and the player's tile are written. FIRE on the pause menu
		// resumes, and the next frame finds the player on the stairway.
		ww_Main.gameCanvas.keyPressed(LEFT_SOFT);
		Phone.menu();
		GameLevel.killCount = GameLevel.killGoal;
		Phone.toStairs(game);
		Phone.press(FIRE);
		assertEquals(3, Phone.menu().switchM);
		assertEquals(0, GameLevel.level);
		assertEquals(5, Phone.press(FIRE).switchM);
		assertEquals(1, GameLevel.level);
		// Level 1's goal is 5 higher than level 0's range of 3 to 7.
		assertTrue(GameLevel.killGoal >= 8 && GameLevel.killGoal <= 12);
		Phone.press(FIRE);
		Phone.level();
	}

	@Test
	public void job06NoHealthIsGameOver() throws Exception {
		GameLevel game = Phone.level();
		ww_Main.gameCanvas.keyPressed(LEFT_SOFT);
		GraveyardCanvas pause = Phone.menu();
		GameLevel.score = 7;
		// Damage equal to the player's whole health ends the game from the pause screen. menuAfter
		// skips the pause canvas and waits for the new one.
		game.damageActor((byte) 0, game.actors[0].position, 0);
		GraveyardCanvas over = Phone.menuAfter(pause);
		assertEquals(2, over.switchM);
		assertEquals(7, GameLevel.score);
		// The score is kept on the game-over screen and cleared only on the way back to the menu.
		assertEquals(4, Phone.press(FIRE).switchM);
		assertEquals(0, GameLevel.score);
		assertEquals(0, GameLevel.level);
	}

	@Test
	public void job07TenthLevelCompletesTheGame() throws Exception {
		// On this second start the game goes straight to the briefing without the story. Fields
		// are written while the briefing shows, so no frame runs meanwhile.
		assertEquals(7, Phone.select(1).switchM);
		GameLevel game = ww_Main.gameCanvas.game;
		GameLevel.level = 9;
		GameLevel.score = 12345;
		GameLevel.killCount = GameLevel.killGoal;
		Phone.toStairs(game);
		Phone.press(FIRE);
		assertEquals(3, Phone.menu().switchM);
		GraveyardCanvas menu = Phone.press(FIRE);
		assertEquals(4, menu.switchM);
		assertEquals(0, GameLevel.level);
		assertEquals(0, GameLevel.score);
		// The finished game's score is ranked into the first high-score slot.
		assertEquals(12345, menu.slot1Score);
	}

	@Test
	public void job08PauseResumesThenQuits() throws Exception {
		Phone.select(1);
		Phone.press(FIRE);
		GameLevel game = Phone.level();
		ww_Main.gameCanvas.keyPressed(LEFT_SOFT);
		GraveyardCanvas pause = Phone.menu();
		assertEquals(1, pause.switchM);
		int x = game.actors[0].x, y = game.actors[0].y, goal = GameLevel.killGoal;
		Phone.press(FIRE);
		// Resuming keeps the same GameLevel, position and goal, so nothing is generated again.
		assertSame(game, Phone.level());
		assertEquals(x, game.actors[0].x);
		assertEquals(y, game.actors[0].y);
		assertEquals(goal, GameLevel.killGoal);
		ww_Main.gameCanvas.keyPressed(LEFT_SOFT);
		Phone.menuAfter(pause);
		// The pause menu has two rows that wrap. The second row quits to the main menu.
		assertEquals(2, Phone.press(UP).menuSelection);
		assertEquals(1, Phone.press(DOWN).menuSelection);
		Phone.press(DOWN);
		assertEquals(4, Phone.press(FIRE).switchM);
	}

	@Test
	public void job09HowToPlayReturnsToMenu() throws Exception {
		assertEquals(8, Phone.select(2).switchM);
		assertEquals(4, Phone.press(FIRE).switchM);
	}

	@Test
	public void job10DifficultyCycles() throws Exception {
		// flagTwo starts at 1. select(3) presses FIRE once, and the arrow stays on that row, so
		// each further FIRE steps through 2, 3 and back to 1.
		assertEquals(1, GameCanvas.flagTwo);
		Phone.select(3);
		assertEquals(2, GameCanvas.flagTwo);
		Phone.press(FIRE);
		assertEquals(3, GameCanvas.flagTwo);
		Phone.press(FIRE);
		assertEquals(1, GameCanvas.flagTwo);
	}

	@Test
	public void job11HighScoresComeFromTheRecordStore() throws Exception {
		// This canvas was made after the tenth level's score was saved, and read it back.
		GraveyardCanvas scores = Phone.select(4);
		// The high-score screen is switchM 9.
		assertEquals(9, scores.switchM);
		assertEquals(12345, scores.slot1Score);
		assertEquals(4, Phone.press(FIRE).switchM);
	}

	@Test
	public void job12ExitStopsTimersAndEndsMidlet() throws Exception {
		GraveyardCanvas menu = Phone.select(5);
		// Exit clears the level's timer and ends the MIDlet. An unchanged blinkCounter 300 ms
		// later shows the menu's own timer stopped too.
		assertNull(ww_Main.gameCanvas.heartBeat);
		assertTrue(ww_Main.gameCanvas.midlet != MIDletBridge.getCurrentMIDlet());
		int blink = menu.blinkCounter;
		Thread.sleep(300);
		assertEquals(blink, menu.blinkCounter);
	}
}
