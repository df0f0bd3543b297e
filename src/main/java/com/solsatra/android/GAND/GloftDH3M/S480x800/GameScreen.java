package com.solsatra.android.GAND.GloftDH3M.S480x800;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import app.core.graphics.Screen;
import app.port.ui.Graphics;
import app.port.ui.Image;

import com.solsatra.android.GAND.GloftDH3M.Animation;

/**
 * The game's view and its world: the isometric tile map, the actors, the Animation pool and its
 * draw groups, quest state and scripts. The activity's loop calls tick() 24 times a second and
 * invalidates the view.
 */
public class GameScreen extends View {
	// milliseconds per tick at 24 ticks a second
	public static final int frameDelta = 1000 / Config.tickRate;
	// an x,y screen step per direction: +col, +col+row, +row, -col+row, -col, -col-row, -row, +col-row
	public static final int[] velocityTable = {44, 22, 0, 44, -44, 22, -88, 0, -44, -22, 0, -44, 44, -22, 88, 0};
	// the top byte of run-time ids (GameObject.nextId packs page 256)
	static final int runtimeIdTopByte = 1;
	// this build's frame
	static final int VIEW_W = 480;
	static final int VIEW_H = 800;
	/**
	 * The message bar is the bottom 32 pixels of the frame; drawBackground clips the world above
	 * it.
	 */
	static final int BAR_H = 32;

	// level tables, filled by the loader
	static int[][] categories;
	static short[][] frameTiles;
	static int[][] tileSprites;
	static short[][] levelData;
	static int[][] entryTable;
	static int[][] entryAnims;
	static int[][] tileMap;
	static int[][] cells;
	/**
	 * 74 flags. A checkpoint replaces the whole array, not single flags.
	 */
	static byte[] questFlags = new byte[74];
	static int[][] scripts;
	static int[][] scrollPoints;
	static SpriteSheet[] fonts;
	static SpriteSheet[][] sprites;
	static SpriteSheet tileSheet;

	public static Unit player;
	static GameObject leader;
	/**
	 * Starts at 32 and doubles in addActor.
	 */
	static GameObject[] actors = new GameObject[32];
	static int actorCount;
	static Animation[] bubbles;
	static boolean bubbleHover;
	static boolean bubbleLocked;
	static boolean bubbleSelected;
	static boolean bonusAvailable;
	public static int[] boundsRect = new int[4];
	public static short[] scratchBuffer = new short[16];
	public static int gameState;
	private static int tickCount;
	/**
	 * A fixed seed: the sequence is the same on every run, and initWorld does not reset it.
	 */
	private static int seed = 0x2545F491;

	// the view: its world top-left, its far edges plus 416 and 256 (render offsets), its rectangle
	// (left, top, right, bottom) and the canvas size
	static int viewX;
	static int viewY;
	/**
	 * The far edges with the view at 0,0, until setView runs.
	 */
	public static int viewOffsetX = VIEW_W + 416;
	public static int viewOffsetY = VIEW_H + 256;
	static int[] viewRect = new int[4];
	static int canvasWidth = VIEW_W;
	static int canvasHeight = VIEW_H;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int scrollHold;
	private static boolean scrolling;
	private static boolean layerDirty;

	// the Animation pool (a node's handle is its poolHandle) and the draw groups
	private static Animation[] pool = new Animation[0];
	private static boolean[] poolUsed = new boolean[0];
	/**
	 * 8 groups of 64 entries each. Kind 0 is free, 2 an actor, 3 a pool Animation; they are drawn
	 * group by group, then entry by entry.
	 */
	private static int[][] groupKinds = new int[8][64];
	private static int[][] groupIds = new int[8][64];

	// per-object saved bits (id, bits set, bits cleared), kept across level loads; the quest flags' checkpoint
	private static int[][] savedBits = new int[0][];
	private static byte[] checkpoint;

	// control registers, scripts running and queued, counters, messages
	private static int[] controlValues = new int[8];
	private static int[] controlResults = new int[8];
	private static int runningScript = -1;
	private static int scriptTimer;
	private static int[] scriptQueue = new int[16];
	private static int queuedScripts;
	private static int[][] counters = new int[0][];
	static int[] history = new int[8];
	static int historyCount;
	static Unit speaker;
	static int messageTimer;
	private Image frame;

	public GameScreen(Context context) {
		super(context);
		setKeepScreenOn(true);
		// the frame's data size, set by ScreenAdapter before the activity starts
		canvasWidth = Screen.dataWidth;
		canvasHeight = Screen.dataHeight;
	}

	// the frame is drawn at its data size, then scaled once: clips that meet on a whole data pixel
	// would meet inside a device pixel on a scaled canvas and each cover it only in part
	@Override
	protected void onDraw(Canvas canvas) {
		// Made on the first draw and kept, so its size is fixed from then on.
		if (frame == null) {
			frame = Image.createImage(canvasWidth, canvasHeight);
		}
		// The whole frame is drawn again on each onDraw; tick runs on the same main thread, so
		// draw sees a finished tick.
		draw(frame.getGraphics());
		// restoreToCount undoes the translate and the scale together.
		int saved = canvas.save();
		canvas.translate(Screen.translateX, Screen.translateY);
		canvas.scale(Screen.scaleX, Screen.scaleY);
		// This Graphics takes its clip from the canvas after the transform.
		new Graphics(canvas).drawImage(frame, 0, 0);
		canvas.restoreToCount(saved);
	}

	/**
	 * Resets the pool, the draw groups, scripts, messages and the view for a new level, and brings
	 * back the quest flags of the last checkpoint (call it after the tables).
	 */
	public static void initWorld() {
		GameObject.flushWorld();
		for (int k = 0; k < pool.length; k++) {
			// Pool nodes stay allocated for reuse and are only marked free; the group entries are
			// cleared just below.
			poolUsed[k] = false;
		}
		for (int g = 0; g < groupKinds.length; g++) {
			java.util.Arrays.fill(groupKinds[g], 0);
		}
		// 14 bubbles on the effects sheet; getSprite needs the sprites table, so the sheets must
		// be loaded first.
		bubbles = new Animation[14];
		for (int k = 0; k < bubbles.length; k++) {
			bubbles[k] = new Animation();
			bubbles[k].setContent(getSprite(0, 0));
			bubbles[k].addFlags(3);
		}
		actorCount = 0;
		player = null;
		leader = null;
		counters = new int[0][];
		if (checkpoint != null) {
			// A copy, so play after the load does not change the checkpoint.
			questFlags = checkpoint.clone();
		}
		runningScript = -1;
		queuedScripts = 0;
		historyCount = 0;
		messageTimer = 0;
		gameState = 0;
		scrolling = false;
		// Forces the background layer to be built again on the next draw.
		layerDirty = true;
		setView(0, 0);
	}

	/**
	 * Adds a set-up actor to the world and binds it into its draw group.
	 */
	public static void addActor(GameObject actor) {
		if (actorCount == actors.length) {
			// Doubling (32, 64, 128) keeps every actor at its index.
			actors = java.util.Arrays.copyOf(actors, actorCount * 2);
		}
		actors[actorCount++] = actor;
		// A full group gives loopHandle -1, and the actor is never drawn.
		actor.loopHandle = bindAnimEntry(actor.groupId, 2, actor.objectId);
	}

	/**
	 * One world tick: the actors, the live Animations, the scripts, the view and the sound slots.
	 * A stopped actor (flag 0x20) enters state 1, where it lets go of its tiles and entries.
	 */
	public static void tick() {
		tickCount++;
		for (int k = 0; k < actorCount; k++) {
			GameObject actor = actors[k];
			// State 1 is entered once. Flag 0x20 stays, so findObjectById(id, false) passes over
			// the actor.
			if ((actor.flags & 0x20) != 0 && actor.state != 1) {
				actor.state = 1;
			}
			actor.tick();
		}
		// pool and poolUsed are read on each step. A node released during this pass is skipped;
		// one acquired at a higher index ticks in this same tick.
		for (int k = 0; k < pool.length; k++) {
			if (poolUsed[k]) {
				pool[k].tick();
			}
		}
		// Example: a script of 3 ticks ends on the third tick after it starts; one of 0 ticks ends
		// on the next tick. The first queued script then starts in that tick.
		if (runningScript >= 0 && --scriptTimer <= 0) {
			runningScript = -1;
			if (queuedScripts > 0) {
				int next = scriptQueue[0];
				// The count drops before the copy. Example: 3 queued leaves 2, shifted down by
				// one.
				System.arraycopy(scriptQueue, 1, scriptQueue, 0, --queuedScripts);
				runScript(next, false);
			}
		}
		// Flag 73 at 2 (done) makes the bonus available; this is worked out again every tick.
		bonusAvailable = questFlags[73] == 2;
		if (messageTimer > 0) {
			messageTimer--;
		}
		moveView();
		AnimatedTileLayer.kickWorker();
	}

	/**
	 * Draws the frame: the background buffer with the tiles it newly shows, then the draw groups in
	 * order (actors and Animations), then the message bar.
	 */
	static void draw(Graphics g) {
		// Built again only after a tile change, not every frame.
		if (layerDirty) {
			AnimatedTileLayer.createLayer0();
			layerDirty = false;
		}
		AnimatedTileLayer.setLayerPosition(viewX, viewY);
		AnimatedTileLayer.updateBuffer();
		// Left, top, right, bottom of the buffer area newly shown; right not past left means
		// nothing to paint.
		int[] exposed = new int[4];
		AnimatedTileLayer.computeBounds(exposed);
		if (exposed[2] > exposed[0] && tileMap != null) {
			for (int row = 0; row < tileMap.length; row++) {
				for (int col = 0; col < tileMap[row].length; col++) {
					int x = tileToScreenX(col, row);
					int y = tileToScreenY(col, row);
					// Tile art is taken as x-44 to x+44 and y-44 to y+88 from the top corner;
					// negative map values are empty.
					if (tileMap[row][col] >= 0 && x + 44 > exposed[0] && x - 44 < exposed[2] && y + 88 > exposed[1] && y - 44 < exposed[3]) {
						AnimatedTileLayer.drawRepeatedTile(tileSheet, tileMap[row][col], x, y, 0, 0, 0, 0, 0, 1, 1);
					}
				}
			}
		}
		// Set for code that draws through GfxUtil during this frame.
		GfxUtil.graphics = g;
		// The layers start from the full frame, whatever clip was left before.
		g.setClip(0, 0, canvasWidth, canvasHeight);
		AnimatedTileLayer.drawLayers(g);
		for (int group = 0; group < groupKinds.length; group++) {
			for (int k = 0; k < groupKinds[group].length; k++) {
				// Kind 2 is looked up by id and skipped when stopped or gone; kind 3 is the pool
				// node by its handle.
				if (groupKinds[group][k] == 2) {
					GameObject actor = findObjectById(groupIds[group][k], false);
					if (actor != null) {
						actor.draw(g);
					}
				} else if (groupKinds[group][k] == 3) {
					pool[groupIds[group][k]].render(g);
				}
			}
		}
		// Set again, since actors and nodes may have left a narrower clip.
		g.setClip(0, 0, canvasWidth, canvasHeight);
		if (messageTimer > 0 || bubbleHover || bubbleLocked || bubbleSelected) {
			// the speaker's mark, one mark per message id, and a last one while a bubble offers an action
			g.setColor(0x202020);
			g.fillRect(0, canvasHeight - BAR_H, canvasWidth, BAR_H);
			// Marks show only while a message lasts; a bubble alone shows the bar without them.
			int count = messageTimer > 0 ? historyCount : 0;
			if (count > 0 && speaker != null) {
				g.setColor(speaker == player ? 0xff4040 : 0x4040ff);
				g.fillRect(4, canvasHeight - BAR_H + 4, 24, 24);
			}
			for (int k = 0; k < count; k++) {
				// The low 24 bits of the text id times 0x9E3779, ORed with 0x404040, so no channel
				// is below 0x40.
				g.setColor(0x404040 | history[k] * 0x9E3779 & 0xffffff);
				g.fillRect(36 + k * 24, canvasHeight - BAR_H + 8, 16, 16);
			}
			if (bubbleHover || bubbleLocked || bubbleSelected) {
				g.setColor(bubbleHover ? 0xffff00 : bubbleLocked ? 0xff8000 : 0x00ff00);
				g.fillRect(canvasWidth - 24, canvasHeight - BAR_H + 8, 16, 16);
			}
		}
	}

	// --- geometry: a column steps (+44, +22) and a row steps (-44, +22); a tile's point is its top corner

	public static int tileToScreenX(int col, int row) {
		// Example: col 2, row 1 gives x 44 and y 66.
		return (col - row) * 44;
	}

	public static int tileToScreenY(int col, int row) {
		return (col + row) * 22;
	}

	public static int screenToTileCol(int x, int y) {
		// The inverse for points in a tile: (44, 66) gives col (44 + 132) / 88 = 2 and row (132 -
		// 44) / 88 = 1. floorDiv rounds down for negative sums too.
		return Math.floorDiv(x + 2 * y, 88);
	}

	public static int screenToTileRow(int x, int y) {
		return Math.floorDiv(2 * y - x, 88);
	}

	static void setView(int x, int y) {
		viewX = x;
		viewY = y;
		// The render edges reach 416 right and 256 down past the view.
		viewOffsetX = x + canvasWidth + 416;
		viewOffsetY = y + canvasHeight + 256;
		viewRect[0] = x;
		viewRect[1] = y;
		viewRect[2] = x + canvasWidth;
		viewRect[3] = y + canvasHeight;
	}

	/**
	 * Scrolls toward the scroll target at the move speed, holds there, then keeps the player in the
	 * middle.
	 */
	private static void moveView() {
		int targetX;
		int targetY;
		int speed;
		if (scrolling) {
			targetX = scrollX;
			targetY = scrollY;
			speed = scrollSpeed;
		} else if (player != null) {
			targetX = player.x - canvasWidth / 2;
			targetY = player.y - canvasHeight / 2;
			// No step limit: the view jumps straight to the player.
			speed = Integer.MAX_VALUE;
		} else {
			return;
		}
		// Each axis moves at most speed pixels a tick. Example: speed 8 and 20 pixels away gives
		// steps of 8, 8 and 4.
		int x = viewX + clampValue(targetX - viewX, -speed, speed);
		int y = viewY + clampValue(targetY - viewY, -speed, speed);
		setView(x, y);
		// scrollHold counts ticks at the target. Extra 1 releases on the first tick there; after
		// that the player is followed again.
		if (scrolling && x == targetX && y == targetY && --scrollHold <= 0) {
			scrolling = false;
		}
	}

	static void setMoveSpeed(int speed) {
		// Zero or a negative speed falls back to 8 pixels a tick.
		scrollSpeed = speed > 0 ? speed : 8;
	}

	/**
	 * Mode 0 scrolls to the object with that id, mode 1 to the scroll point with that id and holds
	 * there for extra ticks. The message is shown meanwhile.
	 */
	static void setScrollTarget(int messageId, int mode, int targetId, int extra) {
		int x;
		int y;
		if (mode == 0) {
			GameObject target = findObjectById(targetId, true);
			// A missing id leaves the view and the message as they were.
			if (target == null) {
				return;
			}
			x = target.x;
			y = target.y;
		} else {
			// An unknown scroll point id gives -1 for both x and y.
			x = getScrollPointValue(targetId, 1);
			y = getScrollPointValue(targetId, 2);
		}
		scrollX = x - canvasWidth / 2;
		scrollY = y - canvasHeight / 2;
		// The hold is at least 1 tick.
		scrollHold = extra > 0 ? extra : 1;
		scrolling = true;
		startMessage();
		pushMessageText(messageId);
	}

	static int getScrollPointValue(int id, int field) {
		for (int[] point : scrollPoints) {
			if (point[0] == id) {
				return point[field];
			}
		}
		return -1;
	}

	static boolean isOnScreen(short[] rect, int width, int height) {
		// rect is left, top, right, bottom; width and height widen the test on each side.
		return rect[2] + width >= viewX && rect[0] - width < viewX + canvasWidth && rect[3] + height >= viewY && rect[1] - height < viewY + canvasHeight;
	}

	public static int getCanvasWidth() {
		return canvasWidth;
	}

	public static int getCanvasHeight() {
		return canvasHeight;
	}

	// a view-relative position kept inside the canvas
	public static int getViewX(int x) {
		// Example: a point 100 left of the view gives 0, never a negative value.
		return clampValue(x - viewX, 0, canvasWidth);
	}

	public static int getViewY(int y) {
		return clampValue(y - viewY, 0, canvasHeight);
	}

	// --- tile cells: bits 2-7 the owning slot, the low two bits the tile's own (1 = blocked)

	static boolean hasCellAt(int col, int row) {
		// Rows may differ in length, so each is checked on its own. A null cells table means no
		// map.
		return cells != null && row >= 0 && row < cells.length && col >= 0 && col < cells[row].length;
	}

	static int getCellValue(int col, int row) {
		return cells[row][col];
	}

	static int getTileAt(int col, int row) {
		return tileMap[row][col];
	}

	static void setTileAt(int col, int row, int value, int tile) {
		cells[row][col] = value;
		// Only a real tile change paints the background again.
		layerDirty |= tileMap[row][col] != tile;
		tileMap[row][col] = tile;
	}

	// marks the tile with its occupant's slot
	static void setCellValue(int col, int row, int value) {
		cells[row][col] = value;
	}

	/**
	 * The one "can be entered" test: a tile of the map, not blocked and not occupied.
	 */
	public static boolean isSlotFree(int col, int row) {
		// Example: 0x01 (blocked) and 0x04 (slot 1) both fail, and so does any place off the map;
		// bit 1 alone does not count.
		return hasCellAt(col, row) && (cells[row][col] & 1) == 0 && (cells[row][col] & 0xfc) == 0;
	}

	// --- actors

	static GameObject findActorById(int id) {
		return findObjectById(id, true);
	}

	// without stopped objects (flag 0x20) unless asked for
	static GameObject findObjectById(int id, boolean stopped) {
		for (int k = 0; k < actorCount; k++) {
			// The first actor in list order with that id wins.
			if (actors[k].objectId == id && (stopped || (actors[k].flags & 0x20) == 0)) {
				return actors[k];
			}
		}
		return null;
	}

	static Unit getPlayer() {
		return player;
	}

	// the object standing where the player is heading
	public static GameObject getPlayerMarker() {
		return player != null ? GameObject.getObjectAt(player.destCol, player.destRow) : null;
	}

	public static GameObject getTargetActor() {
		return Unit.currentTarget;
	}

	// flags are the object's own, added to its category's; behaviour -1 keeps the category's
	private static GameObject place(GameObject object, int category, int sprite, int x, int y, int flags, int behavior) {
		object.spriteIndex = -1;
		// Each placed object gets a new run-time id.
		object.setupEntity(category, GameObject.nextId(), x, y, sprite, flags, 0);
		if (behavior >= 0) {
			object.behaviorId = behavior;
		}
		// The animation loads after setup and the behaviour override, before addActor binds the
		// object into its draw group.
		object.loadAnimation();
		addActor(object);
		return object;
	}

	// an effect object with the category's look showing the amount: drawn as one plain frame
	// (flag 0x200) in view coordinates, with no behaviour (category 4 is also the multi-tile
	// one, a door's)
	static GameObject createEffect(int effectId, int amount, int category, int x, int y) {
		// Behaviour 0, not -1, so the category's behaviour is replaced.
		GameObject effect = place(new GameObject(), category, effectId, x, y, 0x200, 0);
		effect.animator.addFlags(3);
		effect.animator.setLabel(String.valueOf(amount));
		return effect;
	}

	// a Unit of the template, its category and sprite from the template's fields 7 and 8
	static GameObject createFromTemplate(int templateId, int x, int y) {
		Unit unit = new Unit();
		// The template id is set before setup runs in place.
		unit.setParams(new int[] {templateId}, 1);
		return place(unit, Unit.getTemplateValue(templateId, 7), Unit.getTemplateValue(templateId, 8), x, y, 0, -1);
	}

	/**
	 * Plays a sequence of a sheet once at (x, y) plus the offset, or at that offset from the
	 * object with the anchor id, in a draw group; the pool node is released at its end.
	 */
	static void spawnObject(int sheetId, int offsetX, int offsetY, int x, int y, int seq, int anchorId, int group) {
		Animation node = acquireItem();
		node.setContent(getSheet(sheetId));
		node.selectIndex(seq, false);
		node.addFlags(0x1000 | 3);
		// A stopped or missing anchor leaves the node at the absolute place.
		GameObject anchor = findObjectById(anchorId, false);
		if (anchor != null) {
			node.setAnchor(anchor);
			// Flag 4: the position counts from the anchor, so only the offset is set.
			node.addFlags(4);
			node.setPosition(offsetX, offsetY);
		} else {
			node.setPosition(x + offsetX, y + offsetY);
		}
		// A full group leaves the node ticking but never drawn until it is released.
		bindAnimEntry(group, 3, node.poolHandle);
	}

	// --- the Animation pool and the draw groups

	static Animation acquireItem() {
		int k = 0;
		// The lowest free slot is used. With all in use the pool grows by 16, e.g. from 16 to 32.
		while (k < pool.length && poolUsed[k]) {
			k++;
		}
		if (k == pool.length) {
			pool = java.util.Arrays.copyOf(pool, k + 16);
			poolUsed = java.util.Arrays.copyOf(poolUsed, k + 16);
		}
		if (pool[k] == null) {
			pool[k] = new Animation();
		} else {
			// A reused node is reset, and its handle is always its pool index.
			pool[k].reset();
		}
		poolUsed[k] = true;
		pool[k].poolHandle = k;
		return pool[k];
	}

	public static void releaseItem(int handle) {
		// Out-of-range or already free handles are ignored, so a second release does nothing.
		if (handle >= 0 && handle < pool.length && poolUsed[handle]) {
			poolUsed[handle] = false;
			for (int group = 0; group < groupKinds.length; group++) {
				for (int k = 0; k < groupKinds[group].length; k++) {
					// Every group entry for the handle is freed, so a node released and reused is
					// not drawn through its old entry.
					if (groupKinds[group][k] == 3 && groupIds[group][k] == handle) {
						groupKinds[group][k] = 0;
					}
				}
			}
		}
	}

	/**
	 * Binds an actor (kind 2, its id) or a pool Animation (kind 3, its handle) into a draw group;
	 * returns the entry's handle, -1 when the group is full.
	 */
	static int bindAnimEntry(int group, int kind, int id) {
		// The handle is the index within the group, not across groups.
		for (int k = 0; k < groupKinds[group].length; k++) {
			if (groupKinds[group][k] == 0) {
				groupKinds[group][k] = kind;
				groupIds[group][k] = id;
				return k;
			}
		}
		return -1;
	}

	static void unbindAnimEntry(int group, int handle) {
		// No check of kind or range: the handle must come from bindAnimEntry for this same group.
		groupKinds[group][handle] = 0;
	}

	// --- sprites

	public static SpriteSheet getSprite(int kind, int index) {
		return sprites[kind][index];
	}

	static SpriteSheet getSheet(int id) {
		return fonts[id];
	}

	/**
	 * Sets a loaded sprite to the palette named by the lowest bit of the mask (kind 2 takes the
	 * palette as given).
	 */
	public static void setSpritePalette(int kind, int index, int mask, int palette) {
		// Example: mask 0b100 picks palette 2; mask 0 uses palette as given.
		sprites[kind][index].setPalette(mask != 0 ? Integer.numberOfTrailingZeros(mask) : palette);
	}

	/**
	 * The frame's box (x, y, width, height) into boundsRect, for a transform as getTransform gives
	 * it (2 mirrors x, 1 mirrors y, 4 and 5 turn it). No sheet or sequence gives an empty box.
	 */
	public static void computeBounds(SpriteSheet sheet, int seq, int frame, int transform) {
		if (sheet == null || seq < 0) {
			boundsRect[0] = boundsRect[1] = boundsRect[2] = boundsRect[3] = 0;
			return;
		}
		// back to the drawing bits: 1 mirrors x, 2 mirrors y, 4 turns
		transform = new int[] {0, 2, 1, 3, 5, 4, 7, 6}[transform & 7];
		int id = sheet.getFrameId(seq, frame);
		int x = sheet.getFrameX(id);
		int y = sheet.getFrameY(id);
		int w = sheet.getFrameW(id);
		int h = sheet.getFrameH(id);
		if ((transform & 1) != 0) {
			// Mirroring about the anchor moves a box at x of width w to -x-w. Example: x 2, w 10
			// gives -12.
			x = -x - w;
		}
		if ((transform & 2) != 0) {
			y = -y - h;
		}
		if ((transform & 4) != 0) {
			// A clockwise quarter turn about the anchor takes (x, y) to (-y, x), so the left edge
			// becomes -y-h and the width and height swap.
			int turnedX = -y - h;
			y = x;
			x = turnedX;
			int width = h;
			h = w;
			w = width;
		}
		boundsRect[0] = x;
		boundsRect[1] = y;
		boundsRect[2] = w;
		boundsRect[3] = h;
	}

	static void computeBounds(SpriteSheet sheet, int seq) {
		computeBounds(sheet, seq, 0, 0);
	}

	// {sheet id, palette} of a category, or of its template's sheet
	static int[] resolveSpriteInfo(int category, int sourceId, int slotCode) {
		int[] info = {getCategoryValue(category, 1), getCategoryValue(category, 4)};
		// A template's field 9 below 0 keeps the category's sheet; the palette always comes from
		// the category.
		if (sourceId != -1 && Unit.getTemplateValue(sourceId, 9) >= 0) {
			info[0] = Unit.getTemplateValue(sourceId, 9);
		}
		return info;
	}

	static int[] getTileSpriteInfo(int index) {
		return new int[] {tileSprites[index][0], tileSprites[index][1]};
	}

	static int getTileTemplate(int index) {
		return tileSprites[index][2];
	}

	static int getCategoryValue(int category, int field) {
		return categories[category][field];
	}

	// hit boxes: an outline where the box is on screen and its tile is on the map
	public static boolean drawBoxOutline(Graphics g, short[] box, int col, int row) {
		int left = box[0] - viewX;
		int top = box[1] - viewY;
		int width = box[2] - box[0];
		int height = box[3] - box[1];
		// Off screen or off the map: nothing is drawn and false is returned.
		if (!hasCellAt(col, row) || left + width < 0 || top + height < 0 || left > canvasWidth || top > canvasHeight) {
			return false;
		}
		g.setColor(0xffff00);
		// Four 1-pixel strips: top, bottom, left, right.
		g.fillRect(left, top, width, 1);
		g.fillRect(left, top + height - 1, width, 1);
		g.fillRect(left, top, 1, height);
		g.fillRect(left + width - 1, top, 1, height);
		return true;
	}

	public static void setClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	// clips to the world's part of the frame (above the message bar)
	public static void drawBackground(Graphics g) {
		g.setClip(0, 0, canvasWidth, canvasHeight - BAR_H);
	}

	// --- quest flags (0 none, 1 active, 2 done), conditions (flag | wanted value << 8), saved bits

	static int getFlag(int flagId) {
		return questFlags[flagId];
	}

	static void completeFlag(int flagId, boolean done) {
		// false sets 1 (active); nothing here sets a flag back to 0.
		questFlags[flagId] = (byte) (done ? 2 : 1);
	}

	static boolean testCondition(int condition) {
		// Example: 0x205 holds when flag 5 is 2.
		return getFlag(condition & 0xff) == condition >> 8;
	}

	private static int[] savedRow(int id) {
		for (int[] row : savedBits) {
			if (row[0] == id) {
				return row;
			}
		}
		// A new id appends a row with nothing set or cleared.
		savedBits = java.util.Arrays.copyOf(savedBits, savedBits.length + 1);
		return savedBits[savedBits.length - 1] = new int[] {id, 0, 0};
	}

	// sets the bits on the object and saves them under its id (or the id given)
	static void setFlagBits(GameObject object, int id, int mask) {
		object.flags |= mask;
		int[] row = savedRow(id != -1 ? id : object.objectId);
		// Set and clear exclude each other, so the last call for a bit wins.
		row[1] |= mask;
		row[2] &= ~mask;
	}

	static void clearFlag(GameObject object, int id, int mask) {
		object.flags &= ~mask;
		int[] row = savedRow(id != -1 ? id : object.objectId);
		row[1] &= ~mask;
		row[2] |= mask;
	}

	static int applySavedBits(int id, int flags) {
		for (int[] row : savedBits) {
			if (row[0] == id) {
				// Example: flags 0x09 with 0x40 set and 0x08 cleared gives 0x41.
				return (flags | row[1]) & ~row[2];
			}
		}
		return flags;
	}

	// the saved state bits of an object (8 fired, 32 stopped, 64 open)
	static int getSavedBits(int id) {
		return applySavedBits(id, 0) & 0xff;
	}

	// an object's item is done when the item with the object's id has its flag at 2
	static boolean hasCompletedEntry(int id) {
		int flagId = GameObject.findItemValue(id, 3);
		// Flag ids outside 0 to 73 count as not done, without an exception.
		return flagId >= 0 && flagId < 74 && getFlag(flagId) == 2;
	}

	// --- scripts: 0 id, 1 ticks, 2 flag (-1), 3 its value, 4 sound (-1), 5 door id (-1), 6 open (1) / close (0)

	static int indexOfId(int id) {
		for (int k = 0; k < scripts.length; k++) {
			if (scripts[k][0] == id) {
				return k;
			}
		}
		return -1;
	}

	static void preloadScript(int index) {
		if (index >= 0) {
			AnimatedTileLayer.loadSound("snd", scripts[index][4]);
		}
	}

	/**
	 * Runs a script: sets its flag, plays its sound, opens or closes its door; it holds the world
	 * (isScriptRunning) for its ticks.
	 */
	static void runScript(int index, boolean preloaded) {
		// A negative index, as indexOfId gives for an unknown id, does nothing.
		if (index < 0) {
			return;
		}
		if (!preloaded) {
			preloadScript(index);
		}
		int[] script = scripts[index];
		// -1 in field 2 or field 4 skips the flag or the sound.
		if (script[2] >= 0) {
			questFlags[script[2]] = (byte) script[3];
		}
		if (script[4] >= 0) {
			playSound(script[4]);
		}
		// A stopped or absent door is left as it is.
		GameObject door = findObjectById(script[5], false);
		if (door != null) {
			door.resolveStep(script[6] == 1);
		}
		// Even 0 ticks holds the world until the next tick.
		runningScript = index;
		scriptTimer = script[1];
	}

	static void queueScript(int index) {
		// With 16 queued, another script is dropped.
		if (queuedScripts < scriptQueue.length) {
			scriptQueue[queuedScripts++] = index;
		}
	}

	static boolean isScriptRunning() {
		return runningScript >= 0 || queuedScripts > 0;
	}

	// runs the script of the owner's object record of that type (its field 6)
	static void fireTrigger(int type, int ownerId) {
		int[] ids = GameObject.collectObjects(ownerId);
		// The owner's list ends at the first -1 or at its length.
		for (int k = 0; k < ids.length && ids[k] != -1; k++) {
			if (GameObject.findObjectValue(ids[k], 0) == type) {
				int index = indexOfId(GameObject.findObjectValue(ids[k], 6));
				if (index >= 0) {
					if (isScriptRunning()) {
						queueScript(index);
					} else {
						runScript(index, false);
					}
				}
				// Only the first record of the type is used, even when its script id is unknown.
				return;
			}
		}
	}

	// --- counters: an object's count starts at its origin; a move takes from it while any is left

	static void setOrigin(GameObject object, int origin) {
		for (int[] counter : counters) {
			if (counter[0] == object.objectId) {
				counter[1] = origin;
				return;
			}
		}
		counters = java.util.Arrays.copyOf(counters, counters.length + 1);
		counters[counters.length - 1] = new int[] {object.objectId, origin};
	}

	static boolean adjustCounter(GameObject object, int delta) {
		for (int[] counter : counters) {
			// A count at 0 refuses the move. The count never goes below 0: 2 with delta -3 gives
			// 0.
			if (counter[0] == object.objectId && counter[1] > 0) {
				counter[1] = Math.max(0, counter[1] + delta);
				return true;
			}
		}
		return false;
	}

	// control registers: commit turns the staged entry (4) into its table row, the page dropped
	static void resetControlState() {
		java.util.Arrays.fill(controlValues, 0);
	}

	static void setControlState(int index, int value) {
		controlValues[index] = value;
	}

	static void commitControlState() {
		for (int k = 0; k < controlValues.length; k++) {
			controlResults[k] = controlValues[k];
		}
		// Example: 0x00030012 is stored as 0x0012.
		controlResults[4] = controlValues[4] & 0xffff;
	}

	static int readControlResult(int index) {
		return controlResults[index];
	}

	// --- level entries: 0 id, 1 entryTable row, 2 col, 3 row, 4 pickup (1) / leads out (0), 5-8 item ids

	static int lookupLevelIndex(short[][] data, int entryId) {
		for (int k = 0; k < data.length; k++) {
			if (data[k][0] == entryId) {
				return k;
			}
		}
		return -1;
	}

	static int lookupLevelEntry(short[][] data, int index, int field) {
		// field counts from after the id, so field 0 is the entryTable row.
		return data[index][1 + field];
	}

	// the entry leaves the level: its id no longer matches
	static void releaseLevelEntry(short[][] data, int index) {
		// A lookup for the old id no longer finds this entry.
		data[index][0] = -1;
	}

	static int getTableEntry(int row, int field) {
		return entryTable[row][field];
	}

	static int getEntryAnim(int row, int field) {
		return entryAnims[row][field];
	}

	static int countItems(short[][] data, int index) {
		int count = 0;
		// Fields 5 to 8 hold up to 4 items; ids of 0 or below are empty.
		for (int k = 5; k < 9; k++) {
			if (data[index][k] > 0) {
				count++;
			}
		}
		return count;
	}

	static void copyShorts(short[] from, short[] to) {
		System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
	}

	static boolean isPickup(short[] entry) {
		return entry[4] != 0;
	}

	// puts the tile at the entry's place and has the background painted again
	static void applyTileMapEntry(int[][] map, int field, short[] entry, int tile) {
		// entry[field] is the column and entry[field + 1] the row.
		map[entry[field + 1]][entry[field]] = tile;
		layerDirty = true;
	}

	// --- messages: a new message, its text ids and its speaker

	static void startMessage() {
		historyCount = 0;
		// 72 ticks is 3 seconds at 24 ticks a second.
		messageTimer = 72;
		speaker = null;
	}

	static void pushMessageText(int textId) {
		// After 8 text ids, more are dropped.
		if (historyCount < history.length) {
			history[historyCount++] = textId;
		}
	}

	static void setSpeaker(Unit unit) {
		speaker = unit;
	}

	// --- saving: a checkpoint of the quest flags that initWorld brings back

	static void saveCheckpoint() {
		// A copy, so later flag changes do not reach the checkpoint until the next save.
		checkpoint = questFlags.clone();
	}

	static void markLayerDirty() {
		layerDirty = true;
	}

	static void setGameState(int state) {
		gameState = state;
	}

	// saves and leaves the level (game state 3)
	static void saveAndExit() {
		saveCheckpoint();
		// GameActivity.run sees state 3 after the tick and finishes.
		gameState = 3;
	}

	// --- sound: the command's sound plays once on slot 0

	static void playSound(int soundId) {
		AnimatedTileLayer.queuePlay(0, soundId, 1, 1, 0);
	}

	/**
	 * Sends a shot from (x, y) along the lane's direction: a pool Animation of the effects sheet
	 * (kind 0, id 0, also the bubbles') moving until it hits.
	 */
	static void fireShot(int laneId, int x, int y) {
		Animation shot = acquireItem();
		shot.setContent(getSprite(0, 0));
		shot.selectIndex(0, true);
		// laneId 0 to 7 picks a velocityTable pair; lane 2 steps (-44, 22).
		shot.direction = laneId;
		// one lane step out, so the shot leaves its shooter's tile
		shot.setPosition(x + velocityTable[laneId * 2], y + velocityTable[laneId * 2 + 1] - 30);
		shot.addFlags(0x8000 | 3);
		// Shots go in group 7, the last drawn, so they appear above the other groups.
		bindAnimEntry(7, 3, shot.poolHandle);
	}

	// --- numbers

	static int getTickCount() {
		return tickCount;
	}

	static int nextHashedRandom(int bound) {
		// int arithmetic wraps on overflow. bound must be positive, since 0 throws
		// ArithmeticException; the result is 0 to bound - 1.
		seed = seed * 1103515245 + 12345;
		int hash = seed ^ seed >>> 15;
		return (hash & 0x7fffffff) % bound;
	}

	static int integerSquareRoot(int value) {
		// The floor square root for values of 0 or more, worked two bits at a time: 17 gives 4, 16
		// gives 4.
		int root = 0;
		int bit = 1 << 30;
		while (bit > value) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (value >= root + bit) {
				value -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}

	static int chebyshevDistance(int col1, int row1, int col2, int row2) {
		// Diagonal steps count as one: (0, 0) to (3, 1) is 3.
		return Math.max(Math.abs(col1 - col2), Math.abs(row1 - row2));
	}

	public static int clampValue(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	static int readIntLE(byte[] data, int offset) {
		// Example: bytes 0x01 0x02 0x00 0x00 read as 0x0201, which is 513.
		return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
	}

	public static int unsignedByte(int value) {
		return value & 0xff;
	}
}
