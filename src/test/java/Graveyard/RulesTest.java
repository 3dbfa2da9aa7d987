/*
 * Tries GameLevel's rules one at a time by calling its methods directly on the live game while the
 * briefing canvas is shown, so that no level frame interferes. Before each test, level 0 is
 * regenerated at difficulty 1, actor slots from 1 up are emptied, and a 5 by 5 patch inside the
 * walls is cleared, with the player on its top-left tile. The map array is fetched once by
 * reflection and read after every generateLevel call, so the tests hold only while generateLevel
 * refills that same array. The high-score test calls the menu canvas's finishGame directly, and
 * the stairway test moves the display to the completion screen.
 */
package Graveyard;

import static Graveyard.Phone.FIRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, tried on the game's own GameLevel while the level briefing is shown,
 * so that no frame of the level runs meanwhile.
 */
public class RulesTest {

	static GameLevel game;
	static byte[][] map;

	/** Column and row of an open patch inside the playfield. */
	int col, row;

	/**
	 * FIRE takes the title to the menu, select(1) starts a game on the story screen, and FIRE
	 * moves on to the briefing.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		Phone.start();
		Phone.press(FIRE);
		Phone.select(1);
		Phone.press(FIRE);
		game = ww_Main.gameCanvas.game;
		map = Phone.map(game);
	}

	@Before
	public void clearPatch() {
		// Tests change the level and the difficulty, so both are reset before the map is rebuilt.
		GameLevel.level = 0;
		GameCanvas.flagTwo = 1;
		game.generateLevel();
		for (int i = 1; i < GameLevel.MAX_ACTORS; i++) {
			game.actors[i].position = 0;
		}
		// With a border of 3, for example, col is 7, the patch spans columns 5 to 9, and the
		// player stands at x 80. The border lies 2 tiles outside the patch.
		col = game.borderX + 4;
		row = game.borderY + 4;
		game.actors[0].x = (col - 2) * 16;
		game.actors[0].y = (row - 2) * 16;
		for (int c = col - 2; c <= col + 2; c++) {
			for (int r = row - 2; r <= row + 2; r++) {
				map[c][r] = 0;
			}
		}
	}

	/** The player's 16 pixel box on the given tile. */
	static Counters box(int column, int row) {
		return square(column * 16, row * 16, 16);
	}

	/** A square box of the given size at the given pixel position. */
	static Counters square(int x, int y, int size) {
		Counters box = new Counters();
		box.x = x;
		box.y = y;
		box.width = size;
		box.height = size;
		return box;
	}

	/** Puts a monster of the given kind with 10 health on a tile, in slot 1. */
	PlayerState monster(int kind, int column, int row) {
		// Every call reuses slot 1, so a new monster replaces the one before, and earlier
		// references to slot 1 still see it. startIndex holds the kind and position holds the
		// health.
		PlayerState monster = game.actors[1];
		monster.startIndex = (byte) kind;
		monster.position = 10;
		monster.x = column * 16;
		monster.y = row * 16;
		monster.width = 16;
		monster.height = 16;
		return monster;
	}

	@Test
	public void levelsAreWalledWithAStairwayAQuotaAndAClearStart() {
		// Checks all ten levels: walls on the border, exactly one stairway inside, a goal between
		// 3 + 5L and 7 + 5L (23 to 27 on level 4), a start tile with no wall, and the player at
		// full health, which is position equal to doneCount.
		for (int level = 0; level < 10; level++) {
			GameLevel.level = level;
			game.generateLevel();
			int stairs = 0;
			for (int c = 0; c < GameLevel.MAP_SIZE; c++) {
				for (int r = 0; r < GameLevel.MAP_SIZE; r++) {
					boolean inside = c >= game.borderX && c < GameLevel.MAP_SIZE - game.borderX
							&& r >= game.borderY && r < GameLevel.MAP_SIZE - game.borderY;
					if (c < game.borderX || r < game.borderY || c > GameLevel.MAP_SIZE - game.borderX
							|| r > GameLevel.MAP_SIZE - game.borderY) {
						assertEquals("level " + level + " border " + c + "," + r, 10, map[c][r]);
					}
					if (map[c][r] == 125) {
						assertTrue("level " + level + " stairway " + c + "," + r, inside);
						stairs++;
					}
				}
			}
			assertEquals(1, stairs);
			assertTrue(GameLevel.killGoal >= 3 + 5 * level && GameLevel.killGoal <= 7 + 5 * level);
			PlayerState player = game.actors[0];
			assertEquals(0, game.hitsWall(box(player.x / 16, player.y / 16), (byte) 0));
			assertEquals(player.doneCount, player.position);
		}
	}

	/** The player steps onto the patch's tile holding the given pickup. */
	void pick(int tile) {
		// Puts the pickup on the patch's centre tile and collects it with the player's box exactly
		// on that tile.
		map[col][row] = (byte) tile;
		game.collectItems(box(col, row), (byte) 0);
	}

	@Test
	public void pickupsChangeTheStats() {
		PlayerState player = game.actors[0];
		int keys = GameLevel.bombCount;
		// Tile 100 adds one to bombCount and leaves an open tile, 1, behind.
		pick(100);
		assertEquals(keys + 1, GameLevel.bombCount);
		assertEquals(1, map[col][row]);

		// Tile 101 heals by 5 to 14, so 50 becomes 55 to 64, but never above doneCount: 99 becomes
		// 100.
		player.doneCount = 100;
		player.position = 50;
		pick(101);
		assertTrue(player.position >= 55 && player.position <= 64);
		player.position = 99;
		pick(101);
		assertEquals(100, player.position);

		int fuel = GameLevel.flameFuel;
		pick(102);
		assertTrue(GameLevel.flameFuel >= fuel + 10 && GameLevel.flameFuel <= fuel + 19);

		int contact = player.horizontalDir;
		// Tiles 103 and 106 each add one to a player field. Tile 104 raises the maximum by 5 to 14
		// without healing. Tile 105 raises bitD from 13 to 14 and then no further.
		pick(103);
		assertEquals(contact + 1, player.horizontalDir);

		pick(104);
		assertTrue(player.doneCount >= 105 && player.doneCount <= 114);
		assertEquals(100, player.position);

		player.bitD = 13;
		pick(105);
		assertEquals(14, player.bitD);
		pick(105);
		assertEquals(14, player.bitD);

		int flame = player.verticalDir;
		pick(106);
		assertEquals(flame + 1, player.verticalDir);
	}

	@Test
	public void doorsOpenOnlyWithAKey() {
		GameCanvas.flagTwo = 2;
		GameLevel.bombCount = 0;
		// Tile 40 is placed one column right, and the box is moved 4 pixels so that it overlaps
		// it. Without a key, collectItems returns 1 and the door stays. With one key it returns 0,
		// opens the tile, spends the key and adds 4 points.
		map[col + 1][row] = 40;
		Counters box = box(col, row);
		box.x += 4;
		assertEquals(1, game.collectItems(box, (byte) 0));
		assertEquals(40, map[col + 1][row]);

		GameLevel.bombCount = 1;
		int score = GameLevel.score;
		assertEquals(0, game.collectItems(box, (byte) 0));
		assertEquals(1, map[col + 1][row]);
		assertEquals(0, GameLevel.bombCount);
		assertEquals(score + 4, GameLevel.score);
	}

	@Test
	public void stairsWorkOnlyAfterTheKillGoal() throws Exception {
		// One kill short, the stairway returns 0 and the briefing is still shown 200 ms later. At
		// the goal, the completion canvas (3) replaces it.
		GraveyardCanvas briefing = Phone.menu();
		map[col][row] = 125;
		GameLevel.killCount = GameLevel.killGoal - 1;
		assertEquals(0, game.collectItems(box(col, row), (byte) 0));
		Thread.sleep(200);
		assertSame(briefing, Phone.current());

		GameLevel.killCount = GameLevel.killGoal;
		game.collectItems(box(col, row), (byte) 0);
		GraveyardCanvas complete = Phone.menuAfter(briefing);
		assertEquals(3, complete.switchM);
	}

	@Test
	public void flamesHurtMonstersButNotSkeletonsAndShotsHurtThePlayer() {
		// A flame with damage 3 against a kind-1 monster returns 2, drops its health from 10 to 7
		// and frees the bullet. Kind 2 takes no flame damage. A kind-10 shot with damage 2 takes 2
		// from the player.
		PlayerState monster = monster(1, col, row);
		int flame = bullet(GameLevel.KIND_SHOT, 3);
		assertEquals(2, game.bulletHitsActor(inside(monster), (byte) flame));
		assertEquals(7, monster.position);
		assertEquals(0, game.bullets[flame].position);

		monster(2, col, row);
		flame = bullet(GameLevel.KIND_SHOT, 3);
		game.bulletHitsActor(inside(monster), (byte) flame);
		assertEquals(10, monster.position);

		PlayerState player = game.actors[0];
		int health = player.position;
		int shot = bullet((byte) 10, 2);
		assertEquals(2, game.bulletHitsActor(inside(player), (byte) shot));
		assertEquals(health - 2, player.position);
	}

	/** A flame (KIND_SHOT) or enemy shot (10) with the given damage. */
	int bullet(byte kind, int damage) {
		// allocBullet returns the slot index, and a bullet's horizontalDir holds its damage.
		int slot = game.allocBullet(0, 0, 0, kind, (byte) 10);
		game.bullets[slot].horizontalDir = (byte) damage;
		return slot;
	}

	/** An 8 pixel box inside an actor's box. */
	static Counters inside(PlayerState actor) {
		// The 8 pixel box starts 4 pixels in, so it lies wholly inside the 16 pixel actor.
		return square(actor.x + 4, actor.y + 4, 8);
	}

	@Test
	public void killedMonstersLeaveBonesCountAndScoreBelowTheGoal() {
		// At difficulty 3 with a goal of 2, the first kill (damage 10 against 10 health, last
		// argument 0) adds 3 points, counts one kill and one death, and leaves bones (111) or a
		// pickup from 103 to 106. The second kill, with last argument 1, reaches the goal and adds
		// no points.
		GameCanvas.flagTwo = 3;
		GameLevel.killCount = 0;
		GameLevel.killGoal = 2;
		int score = GameLevel.score, dead = GameLevel.deadCount;
		PlayerState monster = monster(1, col, row);
		game.damageActor((byte) 1, 10, 0);
		assertEquals(0, monster.position);
		assertTrue(map[col][row] == 111 || map[col][row] >= 103 && map[col][row] <= 106);
		assertEquals(1, GameLevel.killCount);
		assertEquals(dead + 1, GameLevel.deadCount);
		assertEquals(score + 3, GameLevel.score);

		monster(1, col, row);
		game.damageActor((byte) 1, 10, 1);
		assertEquals(2, GameLevel.killCount);
		assertEquals(score + 3, GameLevel.score);

		// Nothing a monster drops may cover the stairway.
		map[col][row] = 125;
		// A thousand kills on the stairway tile give each possible drop a chance to appear, and
		// the tile must still read 125 after each.
		for (int i = 0; i < 1000; i++) {
			monster(1, col, row);
			game.damageActor((byte) 1, 10, 1);
			assertEquals(125, map[col][row]);
		}
	}

	@Test
	public void monstersSpawnOverTimeOnTheLastLevel() {
		GameLevel.level = 9;
		game.generateLevel();
		for (int i = 1; i < GameLevel.MAX_ACTORS; i++) {
			game.actors[i].position = 0;
		}
		// updateMonsters needs a Graphics, so a 176 by 208 off-screen image serves. Spawning is
		// random, so up to 100 frames are tried.
		Graphics g = Image.createImage(176, 208).getGraphics();
		int spawned = 0;
		for (int frame = 0; frame < 100 && spawned == 0; frame++) {
			game.updateMonsters(g);
			for (int i = 1; i < GameLevel.MAX_ACTORS; i++) {
				spawned += game.actors[i].position > 0 ? 1 : 0;
			}
		}
		assertTrue(spawned > 0);
	}

	@Test
	public void walkingIntoMonstersHurtsAndBlocksThemButNotSpiders() {
		PlayerState player = game.actors[0];
		// While moving (flagF 1) with horizontalDir 2, walking into a kind-1 monster returns 2 and
		// takes 2 of its 10 health. Kind 4 is neither hit nor blocking.
		player.flagF = 1;
		player.horizontalDir = 2;
		PlayerState monster = monster(1, col, row);
		assertEquals(2, game.checkMonsterCollision(box(col, row), (byte) 0));
		assertEquals(8, monster.position);

		monster(4, col, row);
		assertEquals(0, game.checkMonsterCollision(box(col, row), (byte) 0));
		assertEquals(10, monster.position);
	}

	@Test
	public void cornerKeysFaceTheirDiagonalsWhileHeld() {
		// Keys 1, 3, 7 and 9 face directions 7, 1, 5 and 3. handleInput reads the held keys, and
		// releasing a key clears flagF.
		int[] keys = { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9 };
		int[] faces = { 7, 1, 5, 3 };
		PlayerState player = game.actors[0];
		for (int i = 0; i < keys.length; i++) {
			ww_Main.gameCanvas.keyPressed(keys[i]);
			game.handleInput(null);
			assertEquals("key " + (char) keys[i], faces[i], player.direction);
			assertEquals(1, player.flagF);
			ww_Main.gameCanvas.keyReleased(keys[i]);
			game.handleInput(null);
			assertEquals(0, player.flagF);
		}
	}

	@Test
	public void movesReachTopSpeedLessFrictionThenStop() {
		// With flagF set and a top speed of 4 (edgeFlag), five moves carry the mover 18 pixels on
		// each axis with both speeds at 4. Three moves after release add only 2 more pixels and
		// end with flagC at 0.
		PlayerState mover = game.actors[0];
		mover.x = 0;
		mover.y = 0;
		mover.flagC = 0;
		mover.flagB = 0;
		mover.edgeFlag = 4;
		mover.bitD = 6;
		mover.byteFlag = 2;
		mover.direction = 3;
		mover.flagF = 1;
		for (int i = 0; i < 5; i++) {
			game.moveEntity(mover);
		}
		assertEquals(4, mover.flagC);
		assertEquals(4, mover.flagB);
		assertEquals(18, mover.x);
		assertEquals(18, mover.y);
		mover.flagF = 0;
		game.moveEntity(mover);
		game.moveEntity(mover);
		game.moveEntity(mover);
		assertEquals(0, mover.flagC);
		assertEquals(20, mover.x);
	}

	@Test
	public void wallsBlockButPickupsDoNot() {
		// Moved 4 pixels, the box overlaps the next column. A pickup there lets it pass, and wall
		// tile 10 returns 1.
		Counters box = box(col, row);
		assertEquals(0, game.hitsWall(box, (byte) 0));
		map[col + 1][row] = 100;
		box.x += 4;
		assertEquals(0, game.hitsWall(box, (byte) 0));
		map[col + 1][row] = 10;
		assertEquals(1, game.hitsWall(box, (byte) 0));
	}

	@Test
	public void brokenWallsOpenButNotTheOuterWallAndGravesRaiseNoPriests() {
		// Breaking wall 10 opens it to 1 and costs 5 points. The outer wall at borderX - 1 stays
		// 10.
		int score = GameLevel.score;
		map[col][row] = 10;
		game.disturbTile(col, row, 1);
		assertEquals(1, map[col][row]);
		assertEquals(score - 5, GameLevel.score);
		game.disturbTile(game.borderX - 1, row, 1);
		assertEquals(10, map[game.borderX - 1][row]);

		// Grave tile 96 is disturbed repeatedly until it becomes 111. Exactly one actor must then
		// have risen in that column, and none of kind 3.
		for (int i = 0; i < 100 && map[col][row] != 111; i++) {
			map[col][row] = 96;
			game.disturbTile(col, row, 1);
		}
		assertEquals(111, map[col][row]);
		int risen = 0;
		for (int i = 1; i < GameLevel.MAX_ACTORS; i++) {
			if (game.actors[i].position > 0 && game.actors[i].x == col * 16) {
				assertTrue(game.actors[i].startIndex != 3);
				risen++;
			}
		}
		assertEquals(1, risen);
	}

	@Test
	public void fullPoolsAnswerTheirSize() {
		// A full pool answers its own size instead of a slot, so callers must compare against
		// MAX_BULLETS or MAX_ACTORS before indexing.
		for (int i = 0; i < GameLevel.MAX_BULLETS; i++) {
			game.bullets[i].position = 1;
		}
		assertEquals(GameLevel.MAX_BULLETS, game.allocBullet(0, 0, 0, (byte) 0, (byte) 1));
		for (int i = 1; i < GameLevel.MAX_ACTORS; i++) {
			game.actors[i].position = 1;
		}
		assertEquals(GameLevel.MAX_ACTORS, game.spawnEnemy());
	}

	@Test
	public void monsterHealthScalesWithDifficulty() {
		// A biter chance of 100 and a spider chance of 0 force kind 1. spawnEnemy can answer
		// MAX_ACTORS, so up to 1000 tries are made. At difficulty 3 the monster gets 15 health.
		GameCanvas.flagTwo = 3;
		game.biterChance = 100;
		game.spiderChance = 0;
		int slot = GameLevel.MAX_ACTORS;
		for (int i = 0; i < 1000 && slot == GameLevel.MAX_ACTORS; i++) {
			slot = game.spawnEnemy();
		}
		assertEquals(1, game.actors[slot].startIndex);
		assertEquals(15, game.actors[slot].position);
	}

	@Test
	public void highScoresRankTheFinishedGame() throws Exception {
		// finishGame clears the score and the level and ranks the result. The level is stored one
		// higher: 50 at level 2 shows 3. 80 at level 4 takes slot 1 and pushes 50 down. 60 at
		// level 1 replaces 50 in slot 2. 10 ranks nowhere.
		GraveyardCanvas canvas = Phone.menu();
		finish(canvas, 50, 2);
		assertEquals(0, GameLevel.score);
		assertEquals(0, GameLevel.level);
		assertEquals(50, canvas.slot1Score);
		assertEquals(3, canvas.slot1Level);

		finish(canvas, 80, 4);
		assertEquals(80, canvas.slot1Score);
		assertEquals(5, canvas.slot1Level);
		assertEquals(50, canvas.slot2Score);
		assertEquals(3, canvas.slot2Level);

		finish(canvas, 60, 1);
		assertEquals(80, canvas.slot1Score);
		assertEquals(60, canvas.slot2Score);
		assertEquals(2, canvas.slot2Level);

		finish(canvas, 10, 9);
		assertEquals(80, canvas.slot1Score);
		assertEquals(60, canvas.slot2Score);
	}

	static void finish(GraveyardCanvas canvas, int score, int level) {
		GameLevel.score = score;
		GameLevel.level = level;
		canvas.finishGame();
	}
}
