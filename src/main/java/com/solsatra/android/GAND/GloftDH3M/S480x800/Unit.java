package com.solsatra.android.GAND.GloftDH3M.S480x800;

/**
 * A character: stats from its template and the effect slots, a health, movement to a pixel
 * target through GameObject's motion, and a stun time while it is pushed.
 */
public class Unit extends GameObject {
	// templates: 0 id, 1 tier, 2 health, 3 attack, 4 flags, 5 frame template, 6 team (0 = the player's
	// side), 7 category, 8 sprite, 9 sheet (-1 = the category's)
	static int[][] templates = new int[0][];
	// effect slots: 0 stat, 1 level, 2 amount per level, 3 unused, 4 status ticks (-1 none)
	static int[][] effects = new int[0][];
	/**
	 * The hit state is static and shared by every unit: one last hit and one current target for
	 * the whole world.
	 */
	static GameObject currentTarget;
	static GameObject lastHitTarget;
	static boolean hitPending;
	// ticks the last hit unit stays highlighted
	private static int hitTimer;
	/**
	 * 4 pixels per tick in 8.8 fixed point (1024).
	 */
	private static final int SPEED = 4 << 8;

	public int destCol;
	public int destRow;
	public GameObject effect;
	public int health;
	/**
	 * Indexed by effect stat number, so every effects[k][0] must be below 168; 167 holds the
	 * strength percent.
	 */
	private int[] stats = new int[168];
	private int unitFlags;
	private int stunTime;
	private int pixelX;
	private int pixelY;
	private boolean moving;

	public Unit() {
		// In tick, entries 2 and 3 are read as the 8.8 velocity and 4 and 5 as the 8.8 position.
		motionState = new int[10];
	}

	static int getTemplateValue(int id, int field) {
		for (int[] template : templates) {
			// Only the low 16 bits of the id are compared; an unknown id gives -1 for every field.
			if (template[0] == (id & 0xffff)) {
				return template[field];
			}
		}
		return -1;
	}

	public static int getEffectValue(int slot, int field) {
		return effects[slot][field];
	}

	// a parameter of the effect while it is active (level above 0), else -1
	public static int getEffectParam(int slot, int field) {
		return effects[slot][1] > 0 ? effects[slot][field] : -1;
	}

	public static void setEffectLevel(int slot, int level) {
		effects[slot][1] = level;
	}

	// every unit of the player's side gains the amount
	static void addGlobalHealth(int amount) {
		for (int k = 0; k < GameScreen.actorCount; k++) {
			if (GameScreen.actors[k] instanceof Unit && ((Unit) GameScreen.actors[k]).isAllied()) {
				((Unit) GameScreen.actors[k]).health += amount;
			}
		}
	}

	static void resetTimers() {
		hitTimer = 0;
		hitPending = false;
		lastHitTarget = null;
		currentTarget = null;
	}

	@Override
	int getSourceId() {
		return params != null ? params[0] : -1;
	}

	@Override
	void loadAnimation() {
		super.loadAnimation();
		health = getTemplateValue(getSourceId(), 2);
		updateStats();
		destCol = targetCol = getTileCol();
		destRow = targetRow = getTileRow();
	}

	/**
	 * Stats 1 tier, 2 attack, 3 team and 167 strength (percent) from the template; units of the
	 * player's side add each active effect slot's amount per level to its stat.
	 */
	public void updateStats() {
		int source = getSourceId();
		// The stats are rebuilt from zero each time, so effect amounts never pile up over repeated
		// calls.
		java.util.Arrays.fill(stats, 0);
		stats[1] = getTemplateValue(source, 1);
		stats[2] = getTemplateValue(source, 3);
		stats[3] = getTemplateValue(source, 6);
		stats[167] = 100;
		// isAllied reads stats[3], so the team must be set before this test.
		if (isAllied()) {
			for (int[] slot : effects) {
				// Level 0 adds nothing; a negative amount or level lowers the stat.
				stats[slot[0]] += slot[2] * slot[1];
			}
		}
	}

	public int getStatValue(int stat) {
		return stats[stat];
	}

	public boolean isAllied() {
		return stats[3] == 0;
	}

	// a unit takes effects from units of the other side
	@Override
	public boolean isTargetOf(Unit unit) {
		return unit.isAllied() != isAllied();
	}

	// the unit hit last, and the current target while an attack waits for its hit
	@Override
	public boolean isHighlighted() {
		// && binds tighter than ||: this is (last hit and timer running) or (hit pending and
		// current target).
		return this == lastHitTarget && hitTimer > 0 || hitPending && this == currentTarget;
	}

	// a hit: the attack at the source's strength; at no health the unit stops
	public void applyEffectFrom(Unit source) {
		// Integer division: attack 25 at strength 150 takes 25 * 150 / 100 = 37.
		health -= source.getStatValue(2) * source.getStatValue(167) / 100;
		hit(source);
		if (health <= 0) {
			stopAction();
		}
	}

	// the other effect mode heals by the source's attack
	public void applyAlternateEffectFrom(Unit source) {
		health += source.getStatValue(2) * source.getStatValue(167) / 100;
		hit(source);
	}

	private void hit(Unit source) {
		lastHitTarget = this;
		hitPending = false;
		hitTimer = 24;
		if (source == GameScreen.player) {
			currentTarget = this;
		}
	}

	// a status holds the unit for that many ticks
	public void applyStatus(int ticks) {
		// The longer hold wins; a shorter status never cuts a running one short.
		stunTime = Math.max(stunTime, ticks);
	}

	public boolean isBusy() {
		return stunTime > 0;
	}

	public void setStunTime(int ticks) {
		stunTime = ticks;
	}

	public boolean hasFlag(int mask) {
		return (unitFlags & mask) != 0;
	}

	public void addFlag(int mask) {
		unitFlags |= mask;
	}

	// within one tile of the object's footprint
	public boolean isAdjacentTo(GameObject object) {
		int col = getTileCol();
		int row = getTileRow();
		int left = object.getTileCol();
		int top = object.getTileRow();
		// max keeps a footprint whose right or bottom tile lies before its start down to a single
		// tile.
		int right = Math.max(left, object.getRightTile());
		int bottom = Math.max(top, object.getBottomTile());
		// This is the tile gap outside the footprint; 0 inside it. The larger gap decides, so
		// diagonal neighbours count as adjacent.
		int dc = col < left ? left - col : col > right ? col - right : 0;
		int dr = row < top ? top - row : row > bottom ? row - bottom : 0;
		return Math.max(dc, dr) <= 1;
	}

	/**
	 * Heads for the pixel (8.8 fixed point, taken to the whole pixel) at the unit's speed; the
	 * destination tile is the target's.
	 */
	public void setPixelTarget(int px, int py) {
		// Taken down to whole pixels, e.g. 0x1280 (18.5) becomes 18.
		pixelX = px >> 8;
		pixelY = py >> 8;
		destCol = GameScreen.screenToTileCol(pixelX, pixelY);
		destRow = GameScreen.screenToTileRow(pixelX, pixelY);
		int dx = pixelX - x;
		int dy = pixelY - y;
		// Example: dx 3, dy 4, distance 5 gives velocity 614 and 819, about 2.4 and 3.2 pixels per
		// tick.
		int distance = GameScreen.integerSquareRoot(dx * dx + dy * dy);
		clearMotion();
		// A zero distance stays still and never divides by zero.
		moving = distance > 0;
		if (moving) {
			motionState[2] = dx * SPEED / distance;
			motionState[3] = dy * SPEED / distance;
		}
	}

	/**
	 * Counts the stun down and moves toward the target; it stops at a tile that cannot be entered.
	 * The unit's slot follows it from tile to tile.
	 */
	@Override
	void tick() {
		super.tick();
		if (stunTime > 0) {
			stunTime--;
		}
		// Only the player's tick counts the highlight down, so it drops once per tick and not once
		// per unit.
		if (this == GameScreen.player && hitTimer > 0 && --hitTimer == 0) {
			lastHitTarget = null;
		}
		if (moving) {
			if ((steerTowards(pixelX << 8, pixelY << 8) & 3) == 3) {
				clearMotion();
				moving = false;
			} else {
				// Adding 128 before the shift rounds the next 8.8 position to the nearest pixel:
				// 0x1280 + 0x80 >> 8 = 19.
				int nextX = motionState[4] + motionState[2] + 128 >> 8;
				int nextY = motionState[5] + motionState[3] + 128 >> 8;
				int col = GameScreen.screenToTileCol(nextX, nextY);
				int row = GameScreen.screenToTileRow(nextX, nextY);
				// Steps that stay inside the current tile always go ahead; only entering another
				// tile needs a free slot.
				if ((col != getTileCol() || row != getTileRow()) && !GameScreen.isSlotFree(col, row)) {
					clearMotion();
					moving = false;
					// A blocked move makes the tile it stopped on the destination.
					destCol = getTileCol();
					destRow = getTileRow();
				} else {
					updateMotion();
				}
			}
		}
		int col = getTileCol();
		int row = getTileRow();
		// targetCol and targetRow hold the tile the slot sits on; the old tile is restored before
		// the new one is claimed. Without a slot (-1) only the tile is tracked.
		if (col != targetCol || row != targetRow) {
			if (slotIndex != -1) {
				restoreTile(targetCol, targetRow, slotIndex);
				claimTile(col, row, slotIndex);
			}
			targetCol = col;
			targetRow = row;
		}
	}
}
