/*
 * Drives one animated sprite: the AnimatedTileLayer scene for playback, plus position, opacity
 * tweening, movement, hit detection and a list of up to eight child animations. tick is called
 * once per frame. It steps the opacity tween, moves the object, runs an optional countdown, then
 * advances the scene and, when a sequence ends, picks what follows: a saved state, a queued index,
 * release, or a hold on the last frame. render turns posX/posY into screen coordinates.
 * renderFrame then builds sprite layers from the shared static tables filled by loadTables, sets
 * the clip, draws the scene or a text label and the hit box, and draws the children in priority
 * order. verifyLicense records a license status in LicenseManager, from local data and, in one
 * case, an HTTPS request.
 */
package com.solsatra.android.GAND.GloftDH3M;

import app.port.ui.Graphics;

import com.solsatra.android.GAND.GloftDH3M.S480x800.AnimatedTileLayer;
import com.solsatra.android.GAND.GloftDH3M.S480x800.SpriteSheet;

import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

public class Animation
{
    /**
     * The object this animation follows or is placed relative to. Flag 0x4 adds its x/y to
     * posX/posY, and flag 0x8000 homes toward a point 30 pixels above it.
     */
    public com.solsatra.android.GAND.GloftDH3M.S480x800.GameObject anchor;
    public int posX;
    public AnimatedTileLayer scene;
    public String label;
    public int groupEntry;
    public int direction;
    public short[] clipRect;
    public short[] baseRect;
    /**
     * Sequence index currently shown, or -1 for none; renderFrame draws nothing while it is -1.
     */
    public int selectedIndex;
    /**
     * Sequence to switch to once, when onHit runs; -1 means none.
     */
    public int pendingSelect;
    public short[] hitBox;
    /**
     * Kept in 0..255 by setOpacity; 255 means fully opaque and 0 stops renderFrame from drawing.
     */
    public int opacity;
    public int palette;
    /**
     * Opacity tween runs from tweenFrom to tweenTo over tweenDuration ticks; a duration of 0 means
     * no tween is active.
     */
    public int tweenFrom;
    public int tweenTo;
    public int tweenDuration;
    public int tweenElapsed;
    public int posY;
    /**
     * Pixel distance used by both homing and straight movement; the constructor sets it to 15.
     */
    public int moveStep;
    /**
     * Handle passed to GameScreen.releaseItem when the animation releases itself.
     */
    public int poolHandle;
    /**
     * dataTable row that updateFrame reads to build sprite layers, or -1 for none.
     */
    public int templateId;
    /**
     * Bits used here: 0x1 and 0x2 shift x and y by the view offset, 0x4 makes the position
     * relative to the anchor, and 0x8 pins it to the player. 0x10, 0x20, 0x40 and 0x80 pick
     * background, full-screen or baseRect clipping. 0x1000 releases at sequence end, 0x2000 holds
     * the last frame, 0x4000 runs the timer, 0x8000 moves, 0x10000 applies effects on hit, 0x20000
     * freezes the scene, and 0x1000000 hides it.
     */
    public int flags;
    
    /**
     * Rows of 14 ints holding seven (first, count) pairs, one pair per sprite slot, read by
     * updateFrame.
     */
    public static int[][] indexTable;
    /**
     * Sequence queued to play when the current one finishes, or -1. Any selectIndex call that
     * changes the index clears it.
     */
    public int pendingIndex;
    /**
     * True only inside saveAndSelect. It makes selectIndex take its normal branch and record
     * selectedIndex even though a saved state exists.
     */
    public boolean suppressSelect;
    /**
     * Countdown used with flag 0x4000, reduced by GameScreen.frameDelta each tick.
     */
    public int timer;
    /**
     * Slot of the first child in the priority list, or -1 when there are no children.
     */
    public int firstChild;
    public Animation[] children;
    // per child slot: [0] previous slot, [1] next slot, [2] draw priority
    public int[][] links;
    /**
     * An animation can belong to only one parent; addChild refuses any child whose parent is not
     * null.
     */
    public Animation parent;
    /**
     * The unit that launched this animation. Movement never collides with it, and hit effects are
     * applied from it.
     */
    public com.solsatra.android.GAND.GloftDH3M.S480x800.Unit owner;
    public int effectSlot;
    /**
     * 0 applies applyEffectFrom and 1 applies applyAlternateEffectFrom on hit; other values apply
     * neither.
     */
    public int effectMode;
    /**
     * Holds sequence, frame, frameTimer and transform, captured by saveAndSelect and consumed by
     * restoreState.
     */
    public int[] savedState;
    /**
     * Set by renderFrame when it replaced the clip and must put the saved clipRect back after
     * drawing.
     */
    public boolean hasClip;
    
    /**
     * Rows of 15 ints: column 0 is the sheet index, and slots 1 to 7 each hold a (sprite index,
     * palette) pair.
     */
    public static int[][] dataTable;
    public int drawGroup;
    /**
     * Counts sequence ends that found no follow-up; reset to 0 whenever selectIndex records a new
     * index.
     */
    public int idleTicks;
    
    /**
     * Every -1 here marks "none": no template, child, pending select, direction or effect. Each
     * instance gets its own AnimatedTileLayer.
     */
    public Animation() {
        super();
        this.templateId = -1;
        this.firstChild = -1;
        this.parent = null;
        this.moveStep = 15;
        this.owner = null;
        this.pendingSelect = -1;
        this.direction = -1;
        this.effectSlot = -1;
        this.effectMode = -1;
        this.suppressSelect = false;
        this.initDefaults();
        this.resetLinks();
        this.parent = null;
        scene = new AnimatedTileLayer();
    }
    
    /**
     * Slot s (1 to 7) with field f maps to column 2(s-1)+1+f; for example slot 3, field 1 gives
     * column 6, and slot 7, field 1 gives column 14, the last. Slot 0 maps straight to column f,
     * so only field 0 is meaningful there: field 1 would land on column 1, the first field of slot
     * 1.
     */
    public static void setTableEntry(final int row, final int slot, final int field, final int value) {
        dataTable[row][((slot != 0) ? (slot - 1 << 1) + 1 : slot) + field] = value;
    }
    
    /**
     * rect is x, y, width, height, the same order renderFrame stores in clipRect.
     */
    public static void setClip(final Graphics graphics, final short[] rect) {
        com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.setClip(graphics, rect[0], rect[1], rect[2], rect[3]);
    }
    
    // Reads both tables as little-endian 32-bit values, each preceded by its row count.
    public static void loadTables(final byte[] data) {
        // The first four bytes give the indexTable row count; for example the bytes 02 00 00 00
        // give 2.
        final int indexRows = data[0] & 0xFF | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
        Animation.indexTable = new int[indexRows][14];
        int pos = 4;
        for (int i = 0; i < indexRows; ++i) {
            for (int j = 0; j < 14; ++j) {
                // Java evaluates the operands of | from left to right, so the four pos++ reads
                // take consecutive bytes, lowest byte first.
                Animation.indexTable[i][j] = ((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 24);
            }
        }
        // The dataTable count follows right after the index rows; with 2 index rows it starts at
        // byte 4 + 2*14*4 = 116.
        final int dataRows = (data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 24;
        // Two rows beyond the loaded count are allocated and left zero. Row 95, the working row
        // used by copyEntries and clearEntries, must be below dataRows + 2.
        Animation.dataTable = new int[dataRows + 2][15];
        for (int i = 0; i < dataRows; ++i) {
            for (int k = 0; k < 15; ++k) {
                Animation.dataTable[i][k] = ((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 24);
            }
        }
    }
    
    /**
     * Uses the same column mapping as setTableEntry, so the two always address the same cell.
     */
    public static int getTableEntry(final int row, final int slot, final int field) {
        return Animation.dataTable[row][((slot != 0) ? (slot - 1 << 1) + 1 : slot) + field];
    }
    
    /**
     * This copies slots from row sourceRow into working row 95. A source value of -2 leaves the
     * target slot unchanged, and a target value of -3 locks the slot against overwriting. Mode 2
     * skips slot 7 and mode 3 skips slot 6.
     */
    public static void copyEntries(final int n, final int sourceRow, final int mode) {
        for (int i = 0; i < 7; ++i) {
            final int spriteIndex = getTableEntry(sourceRow, i + 1, 0);
            final int palette = getTableEntry(sourceRow, i + 1, 1);
            // The palette is copied only together with its sprite index, so a skipped or locked
            // slot keeps its own pair.
            if ((mode != 2 || i != 6) && (mode != 3 || i != 5) && spriteIndex != -2 && getTableEntry(95, i + 1, 0) != -3) {
                setTableEntry(95, i + 1, 0, spriteIndex);
                setTableEntry(95, i + 1, 1, palette);
            }
        }
        // Column 0 is copied last and honours -2, but it has no -3 lock check.
        final int sheetIndex = getTableEntry(sourceRow, 0, 0);
        if (sheetIndex != -2) {
            setTableEntry(95, 0, 0, sheetIndex);
        }
    }
    
    /**
     * Slots with a negative first field are skipped. The second field is passed as a bit
     * position, so a value of 3 becomes the mask 8.
     */
    public static void setEntryPalettes(final int row, final int slotPalette, final int sheetPalette) {
        // Slot sprites are looked up in group 1 with a bit mask, and the sheet in group 2 with
        // mask 0.
        for (int i = 0; i < 7; ++i) {
            final int spriteIndex = getTableEntry(row, i + 1, 0);
            final int palette = getTableEntry(row, i + 1, 1);
            if (spriteIndex >= 0) {
                com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.setSpritePalette(1, spriteIndex, 1 << palette, slotPalette);
            }
        }
        final int sheetIndex = getTableEntry(row, 0, 0);
        if (sheetIndex >= 0) {
            com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.setSpritePalette(2, sheetIndex, 0, sheetPalette);
        }
    }
    
    // License status: 0 licensed, 1 not licensed, 2 validation host could not be resolved.
    public static boolean verifyLicense() {
        // The status starts at 1, so every path that does not explicitly set it ends as not
        // licensed.
        com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().setLicenseStatus(1);
        // The raw resource is found by a name read from a string resource; a null result takes the
        // final else branch.
        final byte[] readRawResource = com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().readRawResource(com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getRawResourceId(com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getString2(R.string.SERIALKEY)));
        if (readRawResource != null) {
            com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().setLicenseToken(new String(readRawResource));
            final String data = com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getStoredData();
            // A stored value equal to the resource token gives status 0 without any network
            // access.
            if (data.compareTo(com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getLicenseToken()) == 0) {
                com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().setLicenseStatus(0);
            }
            else if (data.compareTo(com.solsatra.android.GAND.GloftDH3M.LicenseManager.defaultToken) == 0) {
                try {
                    // The request URL comes from the server template with three placeholders, each
                    // read from a string resource, replaced by the token, defaultToken and the
                    // device id.
                    final URL url = new URL(com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getPiracyServer().replace(com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getString2(R.string.STRINGKEY), com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getLicenseToken()).replace(com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getString2(R.string.STRINGPRODUCTID), com.solsatra.android.GAND.GloftDH3M.LicenseManager.defaultToken).replace(com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getString2(R.string.STRINGID), com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getDeviceId()));
                    final HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
                    connection.setRequestMethod("GET");
                    // Both timeouts are 120000 ms, two minutes, so this call can block the calling
                    // thread that long.
                    connection.setConnectTimeout(120000);
                    connection.setReadTimeout(120000);
                    final InputStream inputStream = connection.getInputStream();
                    final byte[] array = new byte[250];
                    // A single read of at most 250 bytes; bytes it does not fill stay zero and
                    // still become part of the string.
                    inputStream.read(array);
                    com.solsatra.android.GAND.GloftDH3M.LicenseManager.setExtra(new String(array));
                    // Only the substring between getZeroValue and getRetryLimit is compared with
                    // the expected reply text.
                    com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().setValidated(com.solsatra.android.GAND.GloftDH3M.LicenseManager.getExtra().substring(com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getZeroValue(), com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getRetryLimit()).equals(com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getString2(R.string.SERIALOK)));
                    if (com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().isValidated()) {
                        // The state is saved before the status becomes 0; an exception thrown by
                        // saveState leaves status 1.
                        com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().saveState();
                        com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().setLicenseStatus(0);
                    }
                    else {
                        // On a rejected reply the token is replaced with the device id plus a
                        // random int, so it no longer matches the stored value.
                        com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().setLicenseToken(com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getDeviceId() + com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getRandom().nextInt());
                        com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().setLicenseStatus(1);
                    }
                }
                catch (UnknownHostException ex) {
                    com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().setLicenseToken(com.solsatra.android.GAND.GloftDH3M.LicenseManager.defaultToken);
                    com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().setLicenseStatus(2);
                }
                catch (Exception ex2) {}
            }
        }
        else {
            com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().setLicenseToken(com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getDeviceId() + com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getRandom().nextInt());
            com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().setLicenseStatus(1);
        }
        // Only status 0 counts as success; statuses 1 and 2 both return false.
        return com.solsatra.android.GAND.GloftDH3M.LicenseManager.getInstance().getLicenseStatus() == 0;
    }
    
    /**
     * This clears only the 7 slots of working row 95: the first field becomes -1, so
     * setEntryPalettes skips the slot, and the second becomes 0. Column 0 and the argument are not
     * touched.
     */
    public static void clearEntries(final int n) {
        for (int i = 0; i < 7; ++i) {
            setTableEntry(95, i + 1, 0, -1);
            setTableEntry(95, i + 1, 1, 0);
        }
    }
    
    /**
     * An absent or done scene counts as finished. Otherwise the animation must be on its last
     * frame with frameTimer at least the frame duration: with 4 frames, frame 3 and timer 90 of
     * 100 is unfinished, while timer 100 is finished.
     */
    public boolean isFinished() {
        boolean finished = true;
        if (scene.getAnimation() != null && !scene.isDone()) {
            final int frameDuration = scene.getFrameDuration();
            if (scene.getFrame() != scene.getFrameCount() - 1 || (scene.frameTimer < frameDuration && !scene.isDone())) {
                finished = false;
            }
        }
        return finished;
    }
    
    /**
     * Unlike isFinished, this ignores the frame timer, and it is false while a saved state still
     * has to be restored.
     */
    public boolean isOnLastStep() {
        return scene.getAnimation() != null && scene.getFrame() == scene.getFrameCount() - 1 && !this.hasSavedState();
    }
    
    /**
     * Called at the start of every renderFrame, so edits to the template row take effect on the
     * next draw.
     */
    public void updateFrame() {
        if (this.templateId != -1) {
            // Column 0 of the template row, read as an unsigned byte, picks the indexTable row
            // that supplies the group values.
            final int indexRow = com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.unsignedByte(getTableEntry(this.templateId, 0, 0));
            final int[] groups = Animation.indexTable[indexRow];
            final SpriteSheet[] sprites = new SpriteSheet[7];
            final byte[] palettes = new byte[7];
            final short[] offsets = new short[7];
            // j steps by 2, so slot i reads its pair from groups[2i] and groups[2i+1].
            for (int i = 0, j = 0; i < 7; ++i, j += 2) {
                final int spriteIndex = getTableEntry(this.templateId, i + 1, 0);
                final int first = groups[j];
                final int count = groups[j + 1];
                if (spriteIndex >= 0) {
                    final int palette = getTableEntry(this.templateId, i + 1, 1);
                    sprites[i] = com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.getSprite(1, spriteIndex);
                    palettes[i] = (byte)palette;
                    offsets[i] = (short)(-first);
                }
                else {
                    sprites[i] = null;
                    palettes[i] = 0;
                    offsets[i] = 0;
                }
                // The group range is set for every slot, empty ones included, so ranges always
                // come from indexTable.
                scene.getAnimation().setGroup(i, first, count);
            }
            scene.getAnimation().setChildren(sprites, palettes, offsets);
        }
    }
    
    public boolean hasDuration() {
        return tweenDuration != 0;
    }
    
    public boolean isTweenDone() {
        // tick resets tweenDuration to 0 one tick after the tween completes, so this stays true
        // for just that one tick.
        return tweenElapsed >= tweenDuration && this.hasDuration();
    }
    
    public void updateMovement() {
        // Flag 0x8 wins over movement; each tick the position is simply copied from the player.
        if ((flags & 0x8) != 0x0) {
            this.setPosition(com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.player.x, com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.player.y);
        }
        else if ((flags & 0x8000) != 0x0 && pendingIndex == -1) {
            if (anchor != null) {
                // steps is the larger axis distance divided by moveStep, and each tick moves
                // 1/(steps+1) of the remaining way. For example, a distance of 150 with moveStep 15
                // gives steps = 10, a move of 1/11.
                final int steps = (Math.abs(posX - anchor.x) > Math.abs(posY - anchor.y) ? Math.abs(posX - anchor.x) : Math.abs(posY - anchor.y)) / moveStep;
                // The homing target is 30 pixels above the anchor, matching the +30 in the arrival
                // check.
                posX = (posX * steps + anchor.x) / (steps + 1);
                posY = (posY * steps + anchor.y - 30) / (steps + 1);
                // With moveStep 15, arrival means both axes are within 7 pixels of the target, and
                // then onHit(anchor) runs.
                if (Math.abs(posX - anchor.x) <= moveStep / 2 && Math.abs(posY - anchor.y + 30) <= moveStep / 2) {
                    this.onHit(anchor);
                }
            }
            else {
                // The division runs from left to right on ints; a velocity of 44 with moveStep 15
                // gives 44*15/44/2 = 7 pixels.
                posX += com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.velocityTable[direction * 2] * moveStep / 44 / 2;
                posY += com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.velocityTable[direction * 2 + 1] * moveStep / 44 / 2;
                // The collision tile is probed at posY + 30, the same 30-pixel offset homing uses.
                final int screenToTileCol = com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.screenToTileCol(posX, posY + 30);
                final int screenToTileRow = com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.screenToTileRow(posX, posY + 30);
                if (!com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.isSlotFree(screenToTileCol, screenToTileRow)) {
                    final com.solsatra.android.GAND.GloftDH3M.S480x800.GameObject objectAt = com.solsatra.android.GAND.GloftDH3M.S480x800.GameObject.getObjectAt(screenToTileCol, screenToTileRow);
                    // An occupied tile with no object calls onHit(null), which stops the movement
                    // without applying any effect. The owner, the player marker and the target
                    // actor are passed through.
                    if (objectAt == null || (objectAt != owner && objectAt != com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.getPlayerMarker() && objectAt != com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.getTargetActor())) {
                        this.onHit(objectAt);
                    }
                }
            }
            // This keeps the hit box tile coordinates in step with the moved position.
            if (this.hasHitBox()) {
                this.setHitCoords(com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.screenToTileCol(posX, posY + 30), com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.screenToTileRow(posX, posY + 30));
            }
        }
    }
    
    public void tick() {
        // With tweenDuration 3, ticks 1 to 3 set opacity one third, two thirds and all of the way
        // to tweenTo. Tick 4 makes the test fail and clears every tween field.
        if (tweenElapsed++ < tweenDuration) {
            this.setOpacity(tweenFrom + (tweenTo - tweenFrom) * tweenElapsed / tweenDuration);
        }
        else if (tweenDuration != 0) {
            tweenElapsed = 0;
            tweenDuration = 0;
            tweenTo = 0;
            tweenFrom = 0;
        }
        this.updateMovement();
        if ((flags & 0x4000) != 0x0) {
            // The countdown clamps to 0 rather than going negative. Reaching 0 releases the
            // animation and skips the scene advance for this tick.
            if (timer > 0 && (timer -= com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.frameDelta) < 0) {
                timer = 0;
            }
            if (timer == 0) {
                this.release();
                return;
            }
        }
        // Flag 0x20000 freezes playback: no time is added, so the end-of-sequence follow-ups never
        // run.
        if ((flags & 0x20000) == 0x0) {
            scene.advanceTime(com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.frameDelta);
            if (this.isFinished()) {
                // At sequence end the checks run in priority order: saved state, then queued
                // index, then release (0x1000), then hold on the last frame (0x2000), and
                // otherwise the idle count rises.
                if (this.hasSavedState()) {
                    this.restoreState();
                }
                else if (pendingIndex >= 0) {
                    this.selectIndex(pendingIndex, false);
                }
                else if ((flags & 0x1000) != 0x0) {
                    this.release();
                }
                else if ((flags & 0x2000) != 0x0) {
                    scene.setFrame(scene.getFrameCount() - 1);
                }
                else {
                    ++idleTicks;
                }
            }
        }
    }
    
    /**
     * Called from the constructor, where children is still null, and from removeChild once the
     * last child is gone.
     */
    public void resetLinks() {
        // The dropped children are free to be added again.
        for (int i = 0; i < 8; ++i) {
            if (this.getChild(i) != null) {
                this.getChild(i).parent = null;
            }
        }
        this.links = null;
        this.children = null;
        this.firstChild = -1;
    }
    
    public boolean hasOpacity() {
        return opacity != 255;
    }
    
    public int getOpacity() {
        return opacity;
    }
    
    /**
     * A saved state means a temporary sequence from saveAndSelect is playing and the old one must
     * come back.
     */
    public boolean hasSavedState() {
        return savedState != null;
    }
    
    public void restoreState() {
        if (this.hasSavedState()) {
            // Because savedState is still set and suppressSelect is false, selectIndex changes the
            // sequence but leaves selectedIndex alone, so it is set by hand below.
            this.selectIndex(savedState[0], true);
            // With no animation left, selectIndex has reset the scene and dropped the saved state.
            if (!this.hasSavedState()) {
                return;
            }
            selectedIndex = savedState[0];
            scene.setFrame(savedState[1]);
            scene.frameTimer = savedState[2];
            scene.setTransform(savedState[3]);
            savedState = null;
        }
    }
    
    public boolean hasHitBox() {
        // A left edge of -1 marks the box as disabled while keeping the array; a real left edge of
        // exactly -1 therefore also reads as disabled.
        return hitBox != null && hitBox[0] != -1;
    }
    
    public void clearHitBox() {
        if (hitBox != null) {
            hitBox[0] = -1;
        }
    }
    
    /**
     * A linear scan over the 8 slots. Passing null matches the first empty slot, which is why
     * removeChild also checks for null.
     */
    public int indexOfChild(Animation child) {
        int index;
        for (index = 0; index < 8 && this.getChild(index) != child; ++index) {}
        if (index >= 8) {
            index = -1;
        }
        return index;
    }
    
    public int addChild(final Animation child, final int priority) {
        int slot = -1;
        int previous = -1;
        // Priorities are clamped to -1..32767, so getLink values of -1 in the priority field still
        // compare correctly.
        final int clampedPriority = com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.clampValue(priority, -1, 32767);
        // A child that already has a parent is refused and -1 is returned, with nothing changed.
        if (child.parent == null) {
            // A stale slot that still holds this child is unlinked first, so the child never sits
            // in two slots.
            if (this.indexOfChild(child) != -1) {
                this.removeChild(child);
            }
            // find the last slot whose priority is lower than the new one
            for (int i = this.firstChild; i != -1 && this.getLink(i, 2) < clampedPriority; i = this.getLink(i, 1)) {
                previous = i;
            }
            int k = -1;
            // The first empty slot is used; if all 8 are taken, -1 is returned and the child's
            // parent stays null.
            for (int j = 0; j < 8; ++j) {
                if (this.getChild(j) == null) {
                    k = j;
                    break;
                }
            }
            if (k != -1) {
                this.setLink(k, 2, clampedPriority);
                this.setChild(k, child);
                child.parent = this;
                // No lower-priority slot exists, so the child becomes the new head. The new child
                // goes before existing ones of equal priority: with priorities 1, 5, 5, a new 5
                // lands right after the 1.
                if (previous == -1) {
                    this.setLink(k, 1, this.firstChild);
                    if (this.firstChild != -1) {
                        this.setLink(this.firstChild, 0, k);
                    }
                    this.firstChild = k;
                }
                else {
                    // Splices the new slot between previous and its old successor, fixing the back
                    // link too.
                    final int next = this.getLink(previous, 1);
                    this.setLink(k, 0, previous);
                    this.setLink(k, 1, next);
                    this.setLink(previous, 1, k);
                    if (next != -1) {
                        this.setLink(next, 0, k);
                    }
                }
                slot = k;
            }
            return slot;
        }
        return slot;
    }
    
    public void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }
    
    /**
     * The link table is created lazily with every field at -1, so unset neighbours read as "none".
     */
    public void setLink(final int slot, final int field, final int value) {
        if (links == null) {
            links = new int[8][3];
            for (int i = 0; i < links.length; ++i) {
                for (int j = 0; j < links[i].length; ++j) {
                    links[i][j] = -1;
                }
            }
        }
        links[slot][field] = value;
    }
    
    /**
     * Layout: [0..3] rectangle, [4] and [5] tile coordinates, [6] flags. In the flags, 0x1 holds
     * the last drawBoxOutline result and 0x2 means the rectangle is recomputed from sprite bounds each
     * draw.
     */
    public void setHitBox(final int left, final int top, final int right, final int bottom, final int col, final int row, final int boxFlags) {
        if (hitBox == null) {
            hitBox = new short[7];
        }
        hitBox[0] = (short)left;
        hitBox[1] = (short)top;
        hitBox[2] = (short)right;
        hitBox[3] = (short)bottom;
        this.setHitCoords(col, row);
        // The flags are replaced, not merged, so any earlier 0x1 or 0x2 is dropped.
        hitBox[6] = 0;
        hitBox[6] |= boxFlags;
    }
    
    public void setChild(final int slot, final Animation child) {
        if (children == null) {
            children = new Animation[8];
        }
        children[slot] = child;
    }
    
    public void setContent(final SpriteSheet animation) {
        scene.setAnimation(animation);
        // After new content nothing is drawn until a sequence is selected.
        selectedIndex = -1;
    }
    
    public void onHit(final com.solsatra.android.GAND.GloftDH3M.S480x800.GameObject gameObject) {
        int previousLevel = 0;
        // pendingSelect fires once, then is cleared.
        if (pendingSelect >= 0) {
            this.selectIndex(pendingSelect, false);
            pendingSelect = -1;
        }
        // Clearing 0x8000 stops movement; setting 0x1000 makes the animation release itself when
        // its sequence ends.
        this.removeFlags(32768);
        this.addFlags(4096);
        // Effects apply only when the hit object counts as a target of the owner; otherwise the
        // hit just stops the movement.
        if (gameObject != null && owner != null && gameObject.isTargetOf(owner)) {
            if ((flags & 0x10000) != 0x0) {
                if (gameObject.isUnit()) {
                    // The effect slot's level is raised to 2 and the owner's stats are recomputed
                    // before applying. The level is restored afterwards, so the boost lasts only
                    // for this hit.
                    if (effectSlot >= 0) {
                        previousLevel = com.solsatra.android.GAND.GloftDH3M.S480x800.Unit.getEffectValue(effectSlot, 1);
                        com.solsatra.android.GAND.GloftDH3M.S480x800.Unit.setEffectLevel(effectSlot, 2);
                        owner.updateStats();
                    }
                    if (effectMode == 0) {
                        ((com.solsatra.android.GAND.GloftDH3M.S480x800.Unit)gameObject).applyEffectFrom(owner);
                    }
                    else if (effectMode == 1) {
                        ((com.solsatra.android.GAND.GloftDH3M.S480x800.Unit)gameObject).applyAlternateEffectFrom(owner);
                    }
                    if (effectSlot >= 0) {
                        final int effectParam = com.solsatra.android.GAND.GloftDH3M.S480x800.Unit.getEffectParam(effectSlot, 4);
                        if (effectParam >= 0) {
                            ((com.solsatra.android.GAND.GloftDH3M.S480x800.Unit)gameObject).applyStatus(effectParam);
                        }
                        com.solsatra.android.GAND.GloftDH3M.S480x800.Unit.setEffectLevel(effectSlot, previousLevel);
                        owner.updateStats();
                    }
                }
                else {
                    // Objects that are not units get one of two flags, chosen by whether the owner
                    // is allied.
                    gameObject.raiseFlag(owner.isAllied() ? 16777216 : 524288);
                }
            }
            else {
                // Without 0x10000, a hit on a target sets 0x8, so from the next tick the position
                // follows the player.
                this.addFlags(8);
            }
        }
    }
    
    public void setHitBoxFrom(final short[] rect, final int col, final int row, final int boxFlags) {
        this.setHitBox(rect[0], rect[1], rect[2], rect[3], col, row, boxFlags);
    }
    
    /**
     * Returns false when index is already selected. Reverse plays the sequence backwards (-1).
     */
    public boolean selectIndex(final int index, final boolean reverse) {
        boolean selected = true;
        if (index != selectedIndex) {
            // While a saved state is pending outside saveAndSelect, the scene switches sequence
            // but selectedIndex and idleTicks are left for restoreState to set.
            if (this.hasSavedState() && !suppressSelect) {
                if (scene.getAnimation() == null) {
                    // With no animation loaded, the saved state is dropped, since there is nothing
                    // to restore into.
                    scene.reset();
                    selectedIndex = -1;
                    savedState = null;
                }
                else {
                    scene.setSequence(index, (reverse ? -1 : 1));
                }
            }
            else {
                if (scene.getAnimation() == null) {
                    scene.reset();
                    selectedIndex = -1;
                }
                else {
                    scene.setSequence(index, (reverse ? -1 : 1));
                    selectedIndex = index;
                }
                idleTicks = 0;
            }
            // Any real change of index clears the queue; setPendingIndex sets pendingIndex again
            // after calling this.
            pendingIndex = -1;
        }
        else {
            selected = false;
        }
        return selected;
    }
    
    public boolean drawHitBox(final Graphics graphics) {
        boolean drawn = false;
        if (this.hasHitBox()) {
            int x = posX;
            int y = posY;
            // For anchor-relative objects, the tile coordinates are recomputed from the absolute
            // position each draw.
            if ((flags & 0x4) != 0x0) {
                x += anchor.x;
                y += anchor.y;
                this.setHitCoords(com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.screenToTileCol(x, y), com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.screenToTileRow(x, y));
            }
            if ((hitBox[6] & 0x2) != 0x0) {
                com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.computeBounds(scene.getAnimation(), scene.getSequence(), scene.getFrame(), scene.getTransform());
                // Left and top come from the bounds offset at the draw position; right and bottom
                // add boundsRect[2] and [3] to those new edges.
                hitBox[0] = (short)(x + com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.boundsRect[0]);
                hitBox[1] = (short)(y + com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.boundsRect[1]);
                hitBox[2] = (short)(com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.boundsRect[2] + hitBox[0]);
                hitBox[3] = (short)(com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.boundsRect[3] + hitBox[1]);
            }
            // The result is stored in bit 0x1 of the flags, so other code can read whether the
            // last outline was drawn.
            drawn = com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.drawBoxOutline(graphics, hitBox, hitBox[4], hitBox[5]);
            if (drawn) {
                hitBox[6] |= 0x1;
            }
            else {
                hitBox[6] &= ~0x1;
            }
        }
        return drawn;
    }
    
    public boolean renderFrame(final Graphics graphics, int x, final int y) {
        this.updateFrame();
        // Any of these conditions returns false before drawing, so children are not drawn either.
        if (selectedIndex == -1 || scene.getAnimation() == null || opacity == 0 || (flags & 0x1000000) != 0x0) {
            return false;
        }
        // The palette is reset on each draw because label escapes may have changed it on the
        // previous draw.
        scene.getAnimation().setPalette(palette);
        hasClip = false;
        // Flags 0x40 and 0x80 save the current clip into clipRect and install a baseRect clip, so
        // both arrays must already be allocated.
        if ((flags & 0xC0) != 0x0) {
            clipRect[0] = (short)graphics.getClipX();
            clipRect[1] = (short)graphics.getClipY();
            clipRect[2] = (short)graphics.getClipWidth();
            clipRect[3] = (short)graphics.getClipHeight();
            hasClip = true;
            if ((flags & 0x40) != 0x0) {
                final short[] baseRect = this.baseRect;
                final short[] rect = { (short)com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.getViewX(baseRect[0]), (short)com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.getViewY(baseRect[1]), baseRect[2], baseRect[3] };
                // The limit is baseRect[0] shifted by the same horizontal term render uses for
                // flag 0x1. If the view-mapped x is past it, the width shrinks by the difference:
                // x 520 against a limit of 500 cuts a width of 100 to 80, never below 0.
                if (rect[0] > baseRect[0] - (com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.viewOffsetX - 416) + com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.getCanvasWidth()) {
                    final int shift = rect[0] - (baseRect[0] - (com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.viewOffsetX - 416) + com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.getCanvasWidth());
                    rect[2] -= shift;
                    if (rect[2] < 0) {
                        rect[2] = 0;
                    }
                }
                setClip(graphics, rect);
            }
            else {
                setClip(graphics, baseRect);
            }
        }
        else if ((flags & 0x10) != 0x0) {
            com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.drawBackground(graphics);
        }
        else if ((flags & 0x20) != 0x0) {
            com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.setClip(graphics, 0, 0, 800, 480);
        }
        if (label != null) {
            final int frame = scene.getFrame();
            final int sequence = scene.getSequence();
            final int slotId = scene.getAnimation().getFrameId(sequence, frame);
            scene.animation.cacheText(label);
            final int entriesPerFrame = scene.animation.getEntriesPerFrame(slotId);
            int entry = 0;
            int index = 0;
            // Each drawn character uses one frame entry; drawing stops when entries or characters
            // run out.
            while (entry < entriesPerFrame && index < label.length()) {
                // a backslash followed by a digit switches the palette
                if (label.charAt(index) == '\\') {
                    ++index;
                    // The digit character minus '0' becomes the palette, so a backslash followed
                    // by 3 selects palette 3. The --entry means an escape uses no entry.
                    final int palette = (label.charAt(index) & 0xFF) - 48;
                    scene.getAnimation().setPalette(palette);
                    --entry;
                }
                else {
                    // Characters with no glyph are drawn as the space glyph, code 32.
                    int glyph = scene.animation.getGlyph(label.charAt(index));
                    if (glyph == -1) {
                        glyph = scene.animation.getGlyph(32);
                    }
                    scene.animation.drawEntry(graphics, glyph, x, y + scene.animation.getEntryDyAt(slotId, entry), 0);
                    // x advances by the glyph's own width, so characters are drawn left to right.
                    x += scene.animation.getEntryDxAt(glyph, 0);
                }
                ++entry;
                ++index;
            }
        }
        else {
            scene.setOffset(x, y);
            scene.render();
        }
        // The hit box is drawn before the clip is restored, so it is clipped too.
        this.drawHitBox(graphics);
        if (hasClip) {
            com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.setClip(graphics, clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }
        // Children are not drawn while gameState is 17.
        if (com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.gameState != 17) {
            // Walking the list from the head draws lower priorities first, so higher-priority
            // children end up on top.
            for (int i = this.firstChild; i != -1; i = this.getLink(i, 1)) {
                this.getChild(i).render(graphics);
            }
        }
        return true;
    }
    
    public void setMirrored(final boolean mirrored) {
        final int transform = scene.getTransform();
        int newTransform;
        if (mirrored) {
            newTransform = (transform | 0x2);
        }
        else {
            // The mask clears only transform bit 0x2, the bit that setMirrored(true) sets.
            newTransform = (transform & 0xFFFFFFFD);
        }
        scene.setTransform(newTransform);
    }
    
    public void setAnchor(final com.solsatra.android.GAND.GloftDH3M.S480x800.GameObject anchor) {
        this.anchor = anchor;
        // An anchor with x of 0 is treated as unplaced: its x and y are filled in from its target
        // tile, which changes the anchor object itself.
        if (this.anchor != null && this.anchor.x == 0) {
            this.anchor.x = com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.tileToScreenX(anchor.targetCol, anchor.targetRow);
            this.anchor.y = com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.tileToScreenY(anchor.targetCol, anchor.targetRow);
        }
    }
    
    /**
     * The given index plays now and next is queued to play when it finishes. Returns whether a
     * new selection was made.
     */
    public boolean setPendingIndex(final int index, final int next) {
        boolean selected = false;
        if (index != selectedIndex) {
            this.selectIndex(index, false);
            // Assigned after selectIndex, because selectIndex clears pendingIndex.
            this.pendingIndex = next;
            selected = true;
        }
        else {
            this.pendingIndex = next;
        }
        return selected;
    }
    
    public void startTween(final int tweenFrom, final int tweenTo, final int tweenDuration) {
        this.tweenFrom = tweenFrom;
        this.tweenTo = tweenTo;
        this.tweenDuration = tweenDuration;
        tweenElapsed = 0;
        // Opacity jumps to the start value at once; tick then moves it one step per call.
        this.setOpacity(tweenFrom);
    }
    
    public void removeChild(final Animation animation) {
        final int indexOfChild = this.indexOfChild(animation);
        if (animation != null && indexOfChild != -1) {
            final int previous = this.getLink(indexOfChild, 0);
            final int next = this.getLink(indexOfChild, 1);
            // The removed slot's links are set back to -1 so the slot can be reused.
            for (int i = 0; i < 3; ++i) {
                links[indexOfChild][i] = -1;
            }
            this.setChild(indexOfChild, null);
            animation.parent = null;
            // Removing the head moves it to the successor; if the list is then empty, resetLinks
            // drops both arrays, and previous and next are both -1, so nothing below runs.
            if (firstChild == indexOfChild) {
                firstChild = next;
                if (firstChild == -1) {
                    this.resetLinks();
                }
            }
            if (previous != -1) {
                this.setLink(previous, 1, next);
            }
            if (next != -1) {
                this.setLink(next, 0, previous);
            }
        }
    }
    
    public boolean render(final Graphics graphics) {
        int x = posX;
        int y = posY;
        if ((flags & 0x4) != 0x0) {
            x += anchor.x;
            y += anchor.y;
        }
        // Flag 0x1 adds getCanvasWidth() - (viewOffsetX - 416) to x, so with viewOffsetX 416 and a
        // width of 480 the x shifts by 480. Flag 0x2 does the same vertically with 256 and the
        // canvas height.
        return this.renderFrame(graphics, ((flags & 0x1) != 0x0) ? (x - (com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.viewOffsetX - 416) + com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.getCanvasWidth()) : x, ((flags & 0x2) != 0x0) ? (y - (com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.viewOffsetY - 256) + com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.getCanvasHeight()) : y);
    }
    
    public int getLink(final int slot, final int field) {
        // This does not create the table, so links must exist; every caller reaches it through a
        // non-empty child list.
        return links[slot][field];
    }
    
    public void setHitCoords(final int col, final int row) {
        hitBox[4] = (short)col;
        hitBox[5] = (short)row;
    }
    
    public Animation getChild(final int slot) {
        return (children == null) ? null : children[slot];
    }
    
    public void setLabel(final String label) {
        this.label = label;
    }
    
    public void addFlags(final int flags) {
        this.flags |= flags;
    }
    
    public void removeFlags(final int flags) {
        this.flags &= ~flags;
    }
    
    public void setOpacity(final int opacity) {
        // Out-of-range values are clamped, so 300 becomes 255 and -5 becomes 0.
        this.opacity = com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.clampValue(opacity, 0, 255);
    }
    
    public void startTimer(final int timer) {
        this.timer = timer;
        // The mask clears 0x1000, 0x2000 and 0x4000 before 0x4000 is set again, so the timer
        // replaces release and hold at sequence end.
        flags &= 0xFFFF8FFF;
        flags |= 0x4000;
        scene.switchSequence(scene.getSequence());
    }
    
    public void saveAndSelect(final int index) {
        // Only the first call saves anything, so nested calls keep the oldest state for
        // restoreState.
        if (!this.hasSavedState()) {
            savedState = new int[4];
            savedState[0] = scene.getSequence();
            savedState[1] = scene.getFrame();
            savedState[2] = scene.frameTimer;
            savedState[3] = scene.getTransform();
        }
        // suppressSelect makes selectIndex take its normal branch, so the temporary sequence
        // updates selectedIndex and idleTicks.
        suppressSelect = true;
        this.selectIndex(index, false);
        suppressSelect = false;
        // The temporary sequence plays untransformed; restoreState later puts the saved transform
        // back.
        scene.setTransform(0);
    }
    
    public void setTemplateId(final int templateId) {
        this.templateId = templateId;
    }
    
    public void release() {
        // Without an animation nothing is released, and tick still returns early every tick the
        // timer is at 0.
        if (scene.getAnimation() != null) {
            com.solsatra.android.GAND.GloftDH3M.S480x800.GameScreen.releaseItem(poolHandle);
        }
    }
    
    public void reset() {
        flags = 16;
        if (scene.getAnimation() != null) {
            templateId = -1;
        }
        scene.setAnimation(null);
        baseRect = null;
        clipRect = null;
        label = null;
        scene.reset();
        selectedIndex = -1;
        this.initDefaults();
        templateId = -1;
        anchor = null;
        hitBox = null;
        // Children are detached first, then this animation leaves its own parent's list.
        this.resetLinks();
        if (parent != null) {
            parent.removeChild(this);
        }
        parent = null;
    }
    
    public void initDefaults() {
        flags = 0;
        pendingIndex = -1;
        idleTicks = 0;
        groupEntry = -1;
        selectedIndex = -1;
        opacity = 255;
        tweenElapsed = 0;
        tweenDuration = 0;
        tweenTo = 0;
        tweenFrom = 0;
    }
    
    public boolean isSettled() {
        // Finished is not enough while a saved state remains, because tick would still restore it.
        return this.isFinished() && !this.hasSavedState();
    }
}
