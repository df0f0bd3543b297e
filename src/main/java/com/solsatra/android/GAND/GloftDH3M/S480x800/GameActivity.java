package com.solsatra.android.GAND.GloftDH3M.S480x800;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.ui.AppConfig;

import com.solsatra.android.GAND.GloftDH3M.Animation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * The 480x800 game: loads the level, shows GameScreen and runs the world at 24 ticks a second
 * while it is in front.
 */
public class GameActivity extends AppConfig implements Runnable {
	// the sprite sheets the level names by font id, and the sounds its objects play
	private static final String[] SHEETS = {"player", "objects", "effects", "font"};
	private static final int[] SOUNDS = {30, 31, 32, 34, 35};
	private static int position;
	private Handler handler;
	private GameScreen view;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Start passes the orientation in the intent; without it the system chooses.
		setRequestedOrientation(getIntent().getIntExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		// onCreate cannot throw IOException, so a missing or unreadable level ends it with an
		// unchecked exception.
		try (InputStream in = getAssets().open("level/level.bin")) {
			loadLevel(in.readAllBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		view = new GameScreen(this);
		setContentView(view);
		// The loop runs on the main thread, as onDraw does, so a tick and a draw never overlap.
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onResume() {
		super.onResume();
		GfxUtil.suspended = false;
		// The first tick runs at once; run() posts each one after it.
		handler.post(this);
	}

	// the loop stops and the sound slots are stopped while the game is away
	@Override
	public void onPause() {
		// Removing the pending tick before the pause keeps onResume's new post from starting a
		// second loop.
		handler.removeCallbacks(this);
		GfxUtil.suspended = true;
		AnimatedTileLayer.stopAll();
		super.onPause();
	}

	// one world tick, the frame drawn, the next tick 1/24 s later
	@Override
	public void run() {
		GameScreen.tick();
		// invalidate only schedules onDraw; this tick's frame is drawn after run returns.
		view.invalidate();
		// game state 3: the player has left the level, and the game ends
		if (GameScreen.gameState == 3) {
			// No further tick is posted once the level ends.
			finish();
		} else {
			// 1000 / 24 rounds down to 41 ms, so 24 ticks take 984 ms plus the ticks' own time.
			handler.postDelayed(this, GameScreen.frameDelta);
		}
	}

	/**
	 * Loads a level, all little-endian: two length-prefixed blocks (Animation's and GameObject's
	 * tables), GameScreen's tables (rows, columns, values, 32-bit), then 16-bit records, each
	 * section after its count: the page, frames, paths, triggers, events, items, spawns, queue,
	 * objects, layers 1045 to 1049 and the actors. Then the background layer and the sounds.
	 */
	static void loadLevel(byte[] data) {
		// position is static and shared by block, table and next. A load must not overlap another,
		// and every reader below must be called in file order.
		position = 0;
		GameObject.clearLayers();
		// Animation's block comes before GameObject's, as in the file.
		Animation.loadTables(block(data));
		GameObject.loadTables(block(data));
		GameScreen.categories = table(data);
		GameScreen.tileSprites = table(data);
		Unit.templates = table(data);
		int[][] entries = table(data);
		GameScreen.levelData = new short[entries.length][];
		for (int k = 0; k < entries.length; k++) {
			GameScreen.levelData[k] = new short[entries[k].length];
			for (int f = 0; f < entries[k].length; f++) {
				GameScreen.levelData[k][f] = (short) entries[k][f];
			}
		}
		GameScreen.entryTable = table(data);
		GameScreen.entryAnims = table(data);
		GameScreen.tileMap = table(data);
		GameScreen.cells = table(data);
		// Only row 0 is used; it may hold at most 74 values, the size of questFlags.
		int[] flags = table(data)[0];
		for (int k = 0; k < flags.length; k++) {
			GameScreen.questFlags[k] = (byte) flags[k];
		}
		GameScreen.scripts = table(data);
		GameScreen.scrollPoints = table(data);
		Unit.effects = table(data);
		// 559 slots so the highest sheet id, 558, fits; ids with no sheet stay null.
		GameScreen.fonts = new SpriteSheet[559];
		for (int k = 0; k < SHEETS.length; k++) {
			GameScreen.fonts[k] = SpriteSheet.load("sprites/" + SHEETS[k] + ".txt");
		}
		// Ids 549, 553 and 558 all share the effects sheet.
		GameScreen.fonts[549] = GameScreen.fonts[553] = GameScreen.fonts[558] = GameScreen.fonts[2];
		// Kind 0 is the effects sheet; kinds 1 and 2 are the player sheet.
		GameScreen.sprites = new SpriteSheet[][] {{GameScreen.fonts[2]}, {GameScreen.fonts[0]}, {GameScreen.fonts[0]}};
		GameScreen.tileSheet = SpriteSheet.load("sprites/tiles.txt");
		// initWorld must follow the sheets: its bubbles take getSprite(0, 0).
		GameScreen.initWorld();
		GameObject.initBounds();
		GameObject.resetSlots();
		GameObject.initActive();
		// The page is passed to every record loader below.
		int page = next(data);
		// frames: id, then the frame's world rectangle
		int count = next(data);
		GameObject.allocFrames(count);
		GameScreen.frameTiles = new short[count][];
		for (int k = 0; k < count; k++) {
			// The frame index returned, not k, places the four rectangle values, so records may
			// come in any order. Each record is 10 bytes: the id and four shorts.
			int frame = GameObject.loadFrameRecord(data, position, page);
			GameScreen.frameTiles[frame] = new short[] {GfxUtil.readShortAt(data, position + 2), GfxUtil.readShortAt(data, position + 4), GfxUtil.readShortAt(data, position + 6), GfxUtil.readShortAt(data, position + 8)};
			position += 10;
		}
		// Fixed record sizes: paths 12 bytes, triggers 6, events 20, items 16, spawns 14, queue
		// entries 4. A wrong size misreads everything after it.
		count = next(data);
		GameObject.allocPaths(count);
		for (int k = 0; k < count; k++, position += 12) {
			GameObject.loadPathRecord(data, position, page);
		}
		// Called only once all paths are in.
		GameObject.remapPathIndices();
		count = next(data);
		GameObject.allocTriggers(count);
		for (int k = 0; k < count; k++, position += 6) {
			GameObject.loadTrigger(data, position, page);
		}
		count = next(data);
		GameObject.allocEvents(count);
		for (int k = 0; k < count; k++, position += 20) {
			GameObject.loadEvent(data, position, page);
		}
		count = next(data);
		GameObject.allocItems(count);
		for (int k = 0; k < count; k++, position += 16) {
			GameObject.loadItem(data, position, page);
		}
		count = next(data);
		GameObject.allocSpawns(count);
		for (int k = 0; k < count; k++, position += 14) {
			GameObject.loadSpawn(data, position, page);
		}
		count = next(data);
		GameObject.allocQueue(count);
		for (int k = 0; k < count; k++, position += 4) {
			// A queue entry's first short is passed as its own argument; the rest starts at +2.
			GameObject.loadQueueEntry(data, position + 2, GfxUtil.readShortAt(data, position), page);
		}
		// objects: length, type, then length - 1 values
		count = next(data);
		GameObject.allocObjects(count);
		for (int k = 0; k < count; k++) {
			// length counts the type short. Example: length 3 is the type plus 2 values, 6 bytes
			// after the length.
			int length = next(data);
			GameObject.loadObjectRecord(data, position + 2, length, GfxUtil.readShortAt(data, position), page);
			position += length * 2;
		}
		// layers 1045 to 1049: each a count of rows, each row its length and its values
		for (int type = 1045; type < 1050; type++) {
			count = next(data);
			GameObject.allocLayer(type, count);
			for (int k = 0; k < count; k++) {
				// Here length counts only the row's values, which start at position.
				int length = next(data);
				GameObject.loadLayer(type, data, position, page);
				position += length * 2;
			}
		}
		// actors: length, then the array setupEntityFromArray reads; field 4 is the tile frame
		count = next(data);
		for (int k = 0; k < count; k++) {
			// Each value is read with next(), so position already ends past the actor.
			short[] values = new short[next(data)];
			for (int f = 0; f < values.length; f++) {
				values[f] = (short) next(data);
			}
			// Category field 11 of 2 makes a Unit; the first Unit read becomes both player and
			// leader.
			GameObject actor = GameScreen.getCategoryValue(values[0], 11) == 2 ? new Unit() : new GameObject();
			actor.spriteIndex = values[4];
			actor.setupEntityFromArray(values, values.length, 0, page);
			actor.loadAnimation();
			GameScreen.addActor(actor);
			if (GameScreen.player == null && actor instanceof Unit) {
				GameScreen.player = (Unit) actor;
				GameScreen.leader = actor;
			}
		}
		// The sound slot players are made before the sounds are loaded into them.
		AnimatedTileLayer.initLayers(GameScreen.VIEW_W, GameScreen.VIEW_H);
		AnimatedTileLayer.initPlayers();
		for (int id : SOUNDS) {
			AnimatedTileLayer.loadSound("snd", id);
		}
	}

	// a length-prefixed block of bytes
	private static byte[] block(byte[] data) {
		// Example: length 5 at position 0 moves position to 9, and the block is bytes 4 to 8.
		int length = GameScreen.readIntLE(data, position);
		position += 4 + length;
		return Arrays.copyOfRange(data, position - length, position);
	}

	// rows, columns, then the values, all 32-bit
	private static int[][] table(byte[] data) {
		// Example: 2 rows of 3 take 8 + 24 = 32 bytes. A count of 0 reads nothing past the header;
		// a negative count throws.
		int[][] rows = new int[GameScreen.readIntLE(data, position)][GameScreen.readIntLE(data, position + 4)];
		position += 8;
		for (int[] row : rows) {
			for (int f = 0; f < row.length; f++, position += 4) {
				row[f] = GameScreen.readIntLE(data, position);
			}
		}
		return rows;
	}

	// the next 16-bit value of the record part
	private static int next(byte[] data) {
		position += 2;
		// position moves first, so the value is read at the old position.
		return GfxUtil.readShortAt(data, position - 2);
	}
}
