package com.solsatra.android.GAND.GloftDH3M.S480x800;

/**
 * Build constants of the 480x800 build, read by AnimatedTileLayer (the tick rate also by GameScreen and GameObject).
 */
final class Config {
	// Animation: frame durations are in ticks of 1/24 s; a 0-tick frame stops advancing
	static final int tickRate = 24;
	/**
	 * Compile-time constants are copied into every class that reads them, so a change here needs
	 * those classes compiled again.
	 */
	static final boolean skipZeroEvent = true;
	// A finished sequence keeps showing its last frame
	static final boolean forceRender = true;

	// Background: one wrapping buffer layer, refilled by rectangles, drawn into only where refilled
	static final int layerCount = 1;
	static final boolean rectLayers = true;
	static final boolean savedRects = true;
	static final int savedRectCapacity = 16;
	static final boolean tileSets = false;
	static final boolean mirrorOffset = false;

	// Sound slots: players made once when loaded and kept prepared, events run on the game loop
	static final int soundSlotCount = 1;
	static final int queueSize = 16;
	static final boolean playersEnabled = true;
	static final boolean cachePlayers = true;
	static final boolean cacheOnLoad = true;
	static final boolean keepPrepared = true;
	static final boolean seekOnStart = false;
	/**
	 * Off: sound work is driven from GameScreen.tick through kickWorker, once per game tick.
	 */
	static final boolean threaded = false;
	static final int threadFps = 20;
	static final boolean safeUpdateEnabled = true;

	// Overlay and hint drawing are not used by this build
	static final boolean overlayEnabled = false;
	static final boolean overlayKeyA = false;
	static final boolean overlayKeyB = false;
	static final boolean overlayKeyC = false;
	static final boolean softKeyHint = false;
	static final boolean cursorHint = false;
}
