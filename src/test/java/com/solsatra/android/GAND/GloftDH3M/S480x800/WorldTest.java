/*
 * Each test queues actor records with actor(...), then calls load(), which wraps them in a full
 * level stream for GameActivity.loadLevel; the test then drives GameScreen.tick and reads the
 * static GameScreen, Unit and GameObject state. The actors buffer and actorCount are instance
 * fields, so each test, run on a new JUnit instance, starts with none, and a second load() in one
 * test reloads the same records.
 */
package com.solsatra.android.GAND.GloftDH3M.S480x800;

import static org.junit.Assert.*;

import android.app.Activity;

import app.ui.AppConfig;

import com.solsatra.android.GAND.GloftDH3M.Animation;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each world behaviour's main path, in small levels made here and loaded through GameActivity's
 * loader, run by GameScreen.tick.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldTest {
	/**
	 * Equals 0x1000000, the same bit load() puts in the shooter and turret behaviour rows; tests
	 * raise it on an object to make it count as hit.
	 */
	private static final int HIT = 16777216;
	private final ByteArrayOutputStream actors = new ByteArrayOutputStream();
	private int actorCount;

	@Before
	public void setUp() {
		host.MediaHost.install();
		AppConfig.activity = Robolectric.buildActivity(Activity.class).get();
	}

	// the sound slot 0 plays once the queued sound events are run
	private static int playingSound() {
		// Runs the queued sound events first, then reads index 0 of the private static playingIds
		// array; a reflection failure becomes an AssertionError, so the test fails without a
		// checked exception.
		AnimatedTileLayer.kickWorker();
		try {
			java.lang.reflect.Field ids = AnimatedTileLayer.class.getDeclaredField("playingIds");
			ids.setAccessible(true);
			return ((int[]) ids.get(null))[0];
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Little-endian, four bytes per value, since write keeps only the low 8 bits: 0x01020304 goes
	 * out as 04 03 02 01, and -1 as four 0xff bytes.
	 */
	private static void ints(ByteArrayOutputStream out, int... values) {
		for (int v : values) {
			out.write(v);
			out.write(v >> 8);
			out.write(v >> 16);
			out.write(v >> 24);
		}
	}

	/**
	 * Two bytes per value, so only the low 16 bits survive: 70000 (0x11170) is written as 0x1170.
	 */
	private static void shorts(ByteArrayOutputStream out, int... values) {
		for (int v : values) {
			out.write(v);
			out.write(v >> 8);
		}
	}

	/**
	 * The row count is values.length / cols, so table(out, 4) with no values writes 0 rows and 4
	 * columns.
	 */
	private static void table(ByteArrayOutputStream out, int cols, int... values) {
		ints(out, values.length / cols, cols);
		ints(out, values);
	}

	private static int[] filled(int count, int value) {
		int[] values = new int[count];
		java.util.Arrays.fill(values, value);
		return values;
	}

	// an actor on tile (col, row): category, id, sprite, then its params
	private void actor(int category, int id, int col, int row, int sprite, int... params) {
		// Each field is 16 bits: the count of fields after it (8 fixed plus the params), category,
		// id, tile screen x, screen y moved 22 px down (the offset moveTo uses), 0 for categories
		// 4, 6 and 9 or -1 otherwise, the sprite, then two zeros.
		shorts(actors, 8 + params.length, category, id, GameScreen.tileToScreenX(col, row), GameScreen.tileToScreenY(col, row) + 22, category == 4 || category == 6 || category == 9 ? 0 : -1, sprite, 0, 0);
		shorts(actors, params);
		actorCount++;
	}

	/**
	 * Categories: 0 player, 1 entry (8), 2 zone (9), 3 pusher (11), 4 door (14), 5 trap (12),
	 * 6 shooter (16), 7 unused, 8 switch (15), 9 turret (17), 10 toggle (19), 11 enemy unit; the
	 * shooter and turret claim their tile.
	 * Behaviour tables: row 0 of each; shooter and turret row 0 always hit, row 1 always miss, turret
	 * row 2 has no count. The turret 23's 1036 record runs script 51.
	 * Table 10 rows: 0 sound 30, 1 sound 31, 2 sound 32. Pushes go to pixel (0, 512), tile (11, 11).
	 * Scripts: 50 sets flag 5, 51 sets flag 6. Item 60 of the toggle (id 70) on flag 1.
	 */
	private void load() {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ints(data, 8, 0, 0);
		ByteArrayOutputStream objects = new ByteArrayOutputStream();
		ints(objects, 3, 2, 0, 0, 25600, 0, 2, 0, 0, 0, 0, 0, 0, 2, 0, 0, -1, 0, 2, 0, 0, 0, 0, 0, 0, 2, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0);
		ints(objects, 1, 0, 0);
		ints(objects, 1, 0, -1, 0);
		ints(objects, 1, 4, 0, 0, 0);
		ints(objects, 3, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 31, 0, 0, 0, 0, 0, 0, 32);
		ints(objects, 2, 2, 0, 0, 25600, 0, 2, 0, 0, -1, 0);
		ints(objects, 0, 0);
		ints(objects, 1, 1, 0, 0, 24);
		ints(objects, 1, 0, 0, 2);
		ints(objects, 1, 1, 0, 0);
		ints(objects, 1, 0);
		// The object block goes out as its byte size followed by its bytes.
		ints(data, objects.size());
		data.write(objects.toByteArray(), 0, objects.size());
		int[] behaviours = {0, 8, 9, 11, 14, 12, 16, 0, 15, 17, 19, 0};
		ints(data, 12, 13);
		for (int k = 0; k < 12; k++) {
			// The second column is 1 only for category 1, the tenth holds HIT only for 6 and 9,
			// and the twelfth is 2 only for 0 and 11.
			ints(data, 1, k == 1 ? 1 : -1, 1, 1, 0, -1, behaviours[k], 0, 0, k == 6 || k == 9 ? 0x1000000 : 0, 0, k == 0 || k == 11 ? 2 : 0, 0);
		}
		table(data, 3, -1, 0, -1);
		table(data, 10, 1, 1, 100, 10, 0x1400000, -1, 0, 0, 0, -1, 2, 1, 30, 5, 0x1400000, -1, 1, 11, 0, -1);
		table(data, 9, 7, 0, 3, 3, 1, 1, 0, 0, 0, 8, 0, 8, 3, 0, 0, 0, 0, 0);
		table(data, 8, -1, -1, 0, 0, 12, 0, 0, 0);
		table(data, 4, 3, 10, 3, 0);
		table(data, 16, filled(256, 4));
		table(data, 16, filled(256, 0));
		int[] flags = new int[74];
		flags[1] = 1;
		table(data, 74, flags);
		table(data, 7, 50, 2, 5, 1, -1, -1, 0, 51, 2, 6, 1, -1, -1, 0);
		table(data, 4);
		table(data, 5);
		// The last value is actorCount, and the records appended next must match it; actor()
		// updates both together, so every actor(...) call must come before load().
		shorts(data, 0, 1, 0, 0, 0, 88, 44, 0, 0, 0, 1, 60, 0, 0, 1, 70, 0, 0, -1, 0, 0, 1, 6, 1036, 80, 0, 0, 23, 51, 0, 0, 0, 0, 0, actorCount);
		data.write(actors.toByteArray(), 0, actors.size());
		GameActivity.loadLevel(data.toByteArray());
		// the level's own flags, whatever checkpoint an earlier level left
		java.util.Arrays.fill(GameScreen.questFlags, (byte) 0);
		GameScreen.questFlags[1] = 1;
	}

	private static void tick(int count) {
		for (int k = 0; k < count; k++) {
			GameScreen.tick();
		}
	}

	private static GameObject actor(int id) {
		return GameScreen.findActorById(id);
	}

	/**
	 * Positions carry 8 fractional bits, and + binds tighter than <<: a tile y of 100 gives (100 +
	 * 22) << 8 = 31232.
	 */
	private static void moveTo(Unit unit, int col, int row) {
		unit.moveToPixel(GameScreen.tileToScreenX(col, row) << 8, GameScreen.tileToScreenY(col, row) + 22 << 8);
	}

	@Test
	public void pusherAndTimedTrapStunUnitsInTheirFootprintAndSendThemAway() {
		actor(0, 1, 8, 8, 0, 1);
		actor(3, 2, 1, 1, 0, 0, 2, 2);
		actor(11, 3, 2, 2, 0, 2);
		actor(5, 4, 5, 1, 0, 0, 1, 2, 100);
		actor(11, 5, 5, 2, 0, 2);
		load();
		Unit pushed = (Unit) actor(3);
		Unit trapped = (Unit) actor(5);
		tick(1);
		assertTrue(pushed.isBusy());
		assertEquals(11, pushed.destCol);
		assertEquals(11, pushed.destRow);
		assertFalse("the trap waits its delay", trapped.isBusy());
		// Three more ticks pass the trap's delay: sound 31 is in slot 0 and the trapped unit is
		// sent toward column 11 as well.
		tick(3);
		assertEquals(31, playingSound());
		assertTrue(trapped.isBusy());
		assertEquals(11, trapped.destCol);
		tick(40);
		assertTrue("pushed units move toward their target", pushed.getTileCol() > 2 && pushed.getTileRow() > 2);
	}

	@Test
	public void doorHoldsItsFootprintWhileClosedAndItsOpenBitIsSaved() {
		actor(0, 1, 8, 8, 0, 1);
		actor(4, 20, 3, 6, 0, 0, 2, 1);
		load();
		GameObject door = actor(20);
		// Closed (state 13), the door holds both (3, 6) and (4, 6), and getObjectAt on the second
		// tile returns the door itself.
		tick(1);
		assertEquals(13, door.state);
		assertFalse(GameScreen.isSlotFree(3, 6));
		assertFalse(GameScreen.isSlotFree(4, 6));
		assertSame(door, GameObject.getObjectAt(4, 6));
		// resolveStep(true) opens it within two ticks, frees both tiles and sets bit 64 in its
		// saved bits.
		door.resolveStep(true);
		tick(2);
		assertEquals(14, door.state);
		assertTrue(GameScreen.isSlotFree(3, 6) && GameScreen.isSlotFree(4, 6));
		assertEquals(64, GameScreen.applySavedBits(door.objectId, 0) & 64);
		// a new load brings the door back open
		load();
		door = actor(20);
		tick(1);
		assertEquals(14, door.state);
		assertTrue(GameScreen.isSlotFree(3, 6));
		// Closing clears bit 64 even when the caller passes it in.
		door.resolveStep(false);
		tick(2);
		assertEquals(13, door.state);
		assertFalse(GameScreen.isSlotFree(3, 6));
		assertEquals(0, GameScreen.applySavedBits(door.objectId, 64) & 64);
	}

	@Test
	public void switchFiresItsEventAndOpensOncePerTrigger() {
		actor(0, 1, 8, 8, 0, 1);
		actor(8, 21, 6, 6, 0, 0, -1, -1, 50, 0, 0);
		load();
		GameObject plate = actor(21);
		tick(2);
		assertEquals(0, GameScreen.getFlag(5));
		moveTo(GameScreen.player, 6, 6);
		tick(2);
		assertEquals(1, GameScreen.getFlag(5));
		assertEquals(64, plate.flags & 64);
		assertEquals(30, playingSound());
		// With the flag cleared by hand, a second firing while the player stays on the plate would
		// set it again.
		GameScreen.questFlags[5] = 0;
		tick(5);
		assertEquals("standing on it fires once", 0, GameScreen.getFlag(5));
	}

	@Test
	public void shooterAndTurretRollTheirChanceWhenHit() {
		actor(0, 1, 4, 4, 0, 1);
		actor(6, 22, 4, 5, 0, 0);
		actor(9, 23, 7, 2, 0, 1);
		actor(9, 24, 7, 4, 0, 2);
		load();
		tick(1);
		// a player's shot flying into the shooter's tile raises its hit flag: the hit pushes the player
		Animation shot = GameScreen.acquireItem();
		shot.owner = GameScreen.player;
		shot.addFlags(0x8000 | 0x10000);
		shot.direction = 2;
		shot.setPosition(GameScreen.tileToScreenX(4, 4), GameScreen.tileToScreenY(4, 4) - 8);
		tick(12);
		assertEquals(0, shot.flags & 0x8000);
		assertNotEquals(13, actor(22).state);
		assertEquals(11, GameScreen.player.destCol);
		assertEquals(11, GameScreen.player.destRow);
		assertTrue(GameScreen.player.hasMotion());
		// the turret's roll misses: the miss sound; its trigger's script waits for the running one
		GameScreen.runScript(GameScreen.indexOfId(50), false);
		actor(23).raiseFlag(HIT);
		actor(24).raiseFlag(HIT);
		tick(1);
		// Each turret's param picks its row: turret 23 uses row 1, which always misses, and turret
		// 24 uses row 2, which has no count.
		assertEquals(32, playingSound());
		assertNotEquals(13, actor(23).state);
		assertEquals("no count left, no attack", 13, actor(24).state);
		assertEquals(0, GameScreen.getFlag(6));
		tick(3);
		assertEquals(1, GameScreen.getFlag(6));
	}

	@Test
	public void tilePointsMapBackAndUnitsStopBeforeATileThatCannotBeEntered() {
		// Every tile with column and row in -2..2, negatives included, must map back from four
		// points offset toward its top, left, right and bottom.
		for (int col = -2; col < 3; col++) {
			for (int row = -2; row < 3; row++) {
				for (int[] p : new int[][] {{0, 1}, {-43, 22}, {43, 22}, {0, 43}}) {
					assertEquals(col, GameScreen.screenToTileCol(GameScreen.tileToScreenX(col, row) + p[0], GameScreen.tileToScreenY(col, row) + p[1]));
					assertEquals(row, GameScreen.screenToTileRow(GameScreen.tileToScreenX(col, row) + p[0], GameScreen.tileToScreenY(col, row) + p[1]));
				}
			}
		}
		actor(0, 1, 2, 2, 0, 1);
		load();
		// Blocks row 2, column 4, so the walk from (2, 2) toward (5, 2) ends on column 3, holding
		// slot (3, 2) and releasing (2, 2).
		GameScreen.cells[2][4] = 1;
		GameScreen.player.setPixelTarget(GameScreen.tileToScreenX(5, 2) << 8, GameScreen.tileToScreenY(5, 2) + 22 << 8);
		tick(40);
		assertEquals(3, GameScreen.player.getTileCol());
		assertFalse(GameScreen.player.hasMotion());
		assertFalse(GameScreen.isSlotFree(3, 2));
		assertTrue(GameScreen.isSlotFree(2, 2));
	}

	@Test
	public void levelEntryNextToTheMovingPlayerIsPickedUpOrLeadsOut() throws Exception {
		actor(0, 1, 2, 4, 0, 1);
		actor(1, 30, 3, 3, 3, 7);
		actor(1, 31, 8, 3, 3, 8);
		load();
		tick(1);
		// Moving toward (3, 4) passes entry 30 at (3, 3): within one tick its tile becomes 26,
		// sound 35 plays and the player gets flag 128.
		GameScreen.player.setPixelTarget(GameScreen.tileToScreenX(3, 4) << 8, GameScreen.tileToScreenY(3, 4) + 22 << 8);
		tick(1);
		assertEquals(26, GameScreen.tileMap[3][3]);
		assertEquals(35, playingSound());
		assertTrue(GameScreen.player.hasFlag(128));
		tick(12);
		assertEquals(0x20, actor(30).flags & 0x20);
		assertEquals(-1, GameScreen.levelData[0][0]);
		assertEquals(0, GameScreen.gameState);
		// Entry 31 at (8, 3) leads out: moving next to it switches gameState to 3 within one tick.
		moveTo(GameScreen.player, 7, 3);
		GameScreen.player.setPixelTarget(GameScreen.tileToScreenX(7, 4) << 8, GameScreen.tileToScreenY(7, 4) + 22 << 8);
		tick(1);
		assertEquals(3, GameScreen.gameState);
		// kind 11 heals the player's side by the amount, shown by an effect where the entry stood;
		// a new game, so the saved bits do not keep the entry picked up
		java.lang.reflect.Field saved = GameScreen.class.getDeclaredField("savedBits");
		saved.setAccessible(true);
		saved.set(null, new int[0][]);
		load();
		GameScreen.entryTable[0] = new int[] {0, -1, 0, 0, 11, 0, 512, 512};
		int health = GameScreen.player.health;
		tick(1);
		GameScreen.player.setPixelTarget(GameScreen.tileToScreenX(3, 4) << 8, GameScreen.tileToScreenY(3, 4) + 22 << 8);
		tick(2);
		assertEquals(health + 2, GameScreen.player.health);
		assertEquals("2", GameScreen.player.effect.animator.label);
		assertEquals(actor(30).x, GameScreen.player.effect.x);
		assertEquals(34, playingSound());
	}

	@Test
	public void triggerZoneActsWhenThePlayerEntersAndNotWhileItStays() {
		actor(0, 1, 2, 2, 0, 1);
		actor(2, 32, 5, 5, 0, 2, 2, 51, 0, -1, 0, 0, 0, 0);
		load();
		tick(3);
		assertEquals(0, GameScreen.getFlag(6));
		moveTo(GameScreen.player, 6, 5);
		tick(1);
		assertEquals(1, GameScreen.getFlag(6));
		GameScreen.questFlags[6] = 0;
		moveTo(GameScreen.player, 6, 6);
		tick(6);
		assertEquals(0, GameScreen.getFlag(6));
		// Leaving for (2, 2) and coming back in at (5, 6) counts as a new entry.
		moveTo(GameScreen.player, 2, 2);
		tick(1);
		moveTo(GameScreen.player, 5, 6);
		tick(1);
		assertEquals(1, GameScreen.getFlag(6));
	}

	@Test
	public void toggleAppliesItsItemEffectsWhenHitAndAShotHitsTheUnitStandingThere() {
		actor(0, 1, 2, 2, 0, 1);
		actor(10, 70, 6, 2, 0, 0, 0, 1, 1);
		actor(11, 3, 2, 6, 0, 2);
		load();
		tick(1);
		// The hit applies item 60 on flag 1, raising it from 1 to 2.
		actor(70).raiseFlag(HIT);
		tick(1);
		assertEquals(2, GameScreen.getFlag(1));
		Unit enemy = (Unit) actor(3);
		Animation shot = GameScreen.acquireItem();
		shot.owner = GameScreen.player;
		shot.addFlags(0x8000 | 0x10000);
		shot.effectMode = 0;
		shot.direction = 2;
		// From 8 px above tile (2, 4), direction 2 carries the shot to the enemy at (2, 6) within
		// 20 ticks.
		shot.setPosition(GameScreen.tileToScreenX(2, 4), GameScreen.tileToScreenY(2, 4) - 8);
		tick(20);
		assertEquals(0, shot.flags & 0x8000);
		assertEquals(20, enemy.health);
		assertSame(enemy, Unit.currentTarget);
	}
}
