/*
 * Holds both the static record tables of a game world and the per-object logic of its entities.
 * The static side loads fixed-size records of little-endian 16-bit values from byte arrays into
 * flat int tables (frames, paths, triggers, events, objects, items, spawns, a queue, five
 * condition layers and twelve data tables), tags ids with a page number through packValue, and
 * answers lookups by id or owner. The instance side builds an entity in setupEntity, runs a
 * per-behaviorId state machine in tick, moves it in 8-bit fixed point through moveBy and renders
 * it in draw. Tile occupancy is shared through slotOwners: a 6-bit slot code written into bits 2–7
 * of a map cell maps back to the owning object id. Each alloc call must come before its load
 * calls, and resetSlots and initActive before any tick.
 */
package com.solsatra.android.GAND.GloftDH3M.S480x800;

import app.port.ui.Graphics;

import com.solsatra.android.GAND.GloftDH3M.Animation;

public class GameObject {
    /**
     * Number of frame records loaded. Like the other record counts below, it is also the index the
     * next load call writes to, and its alloc or clear method resets it to zero.
     */
    private static int frameCount;
    /**
     * Clamp rectangle (left, top, right, bottom) that moveBy applies under flag 0x8000000. It is
     * only allocated by initBounds.
     */
    private static short[] worldBounds;
    /**
     * Number of live entries at the front of activeObjects. removeActive keeps them packed by
     * moving the last entry into the hole.
     */
    static int activeCount;
    private static int itemCount;
    static int spawnCount;
    private static int triggerCount;
    private static int eventCount;
    private static int pathCount;
    private static int objectCount;
    /**
     * Owner object id for each of 32 slot codes, with -1 meaning free. getObjectAt reads a cell's
     * slot bits as an index here, and allocSlot never hands out index 0 because a zero slot field
     * in a cell means the cell is unowned.
     */
    private static int[] slotOwners;
    /**
     * Rows loaded so far for each of the five layers. loadLayer uses the count as the row to fill,
     * and applyTrigger uses it as the scan limit.
     */
    private static int[] layerSizes;
    /**
     * Pairs of (kind, packed id), two ints per entry, filled by loadQueueEntry and searched by
     * findBuddyId.
     */
    private static int[] queueTable;
    private static int queueCount;
    protected static short[] screenBounds;
    /**
     * Fixed pool of 16 behavior-8 objects. When it is full, tick evicts the entry with the
     * smallest lastTick before adding a new one.
     */
    static GameObject[] activeObjects;
    /**
     * Twelve row-major tables. Cell 0 of each holds its column count, so getTableValue can find a
     * row without knowing the table's shape.
     */
    private static int[][] dataTables;
    /**
     * Counter behind nextId. Starting at 9999 lets isUnassigned tell generated ids apart by their
     * low 16 bits and page 256.
     */
    private static int nextIdValue=9999;
    public static boolean pendingReset=false;
    public static boolean isDirty=false;
    private static int[] frameTable=null;
    private static int[] pathTable=null;
    /**
     * Shared scratch copy of one six-field path record (id, x, y, next index, action, delay).
     * selectRecord overwrites it, so each reader reloads it before reading.
     */
    private static int[] currentRecord=new int[6];
    private static int[] triggerTable=null;
    /**
     * Shared scratch output of loadTriple holding one trigger record: id, x and y.
     */
    private static int[] lookupOut=new int[3];
    private static int[] eventTable=null;
    private static int[] objectTable=null;
    private static int[] collectedIds=null;
    private static int[] itemTable=null;
    private static int[] spawnTable=null;
    /**
     * Two entries per layer: the row stride, then how many 16-bit values loadLayer reads. Layers 1
     * and 4 have a stride one larger than the read count, so their last column (7 and 8) starts at
     * zero and applyTrigger uses it as a counter.
     */
    private static int[] layerDims={0x000007,0x000007,0x000008,0x000007,0x000007,0x000007,0x000008,0x000008,0x000009,0x000008};
    /**
     * Column holding each layer's condition id, which isLayerRowActive tests. The value -1 in that
     * column means no condition.
     */
    private static int[] conditionColumns={0x000006,0x000006,0x000006,0x000007,0x000007};
    /**
     * Column of each layer that loadLayer tags with the page. All five entries are 0, so column 0
     * of each row is tagged.
     */
    private static int[] layerPivots={0x000000,0x000000,0x000000,0x000000,0x000000};
    /**
     * Half-open column range [start, end) per layer that loadLayer also tags with the page. For
     * layer 0 this is columns 3 and 4, the id and event id that applyTrigger compares and runs.
     */
    private static int[] layerRanges={0x000003,0x000005,0x000004,0x000005,0x000003,0x000005,0x000005,0x000006,0x000005,0x000006};
    private static int[][] layerData=null;
    public int timer;
    public int spriteIndex;
    private int subCount;
    public int prevX;
    private int recordIndex;
    /**
     * State that checkWaiting switches to once a transition started by beginTransition has
     * settled.
     */
    private int returnState;
    /**
     * Used in two ways. Behavior 8 keeps its activation tick here for eviction. Behaviors 9 and 15
     * keep a 0/1 latch here, so their action fires once per trigger edge instead of every tick.
     */
    private int lastTick;
    public int flags;
    public int behaviorId;
    /**
     * Map tile saved by the last claimTile call and written back by restoreTile. Only one value is
     * kept, however many tiles a footprint claims.
     */
    private int savedTile;
    public int state;
    public int alertRadius;
    public int chaseRadius;
    public int targetCol;
    public int targetRow;
    /**
     * One-shot requests set by raiseFlag and taken by consumeFlag. clearFlags drops every bit
     * outside 0x910000 at the end of each tick.
     */
    private int pendingFlags;
    /**
     * Ten-entry motion block, or null for objects without flag 0x400000. [0],[1] are acceleration,
     * [2],[3] velocity, [4],[5] position with 8 fractional bits, and [6]..[9] the min and max
     * velocity on each axis.
     */
    public int[] motionState;
    protected int spriteId;
    public int objectId;
    public int categoryId;
    public int groupId;
    public int prevY;
    /**
     * Pooled animation nodes owned by this object. Entry 0 is also held in animator, and entries
     * from index 1 up are bound to or unbound from a draw group by updateLoops.
     */
    private Animation[] animators;
    protected Animation animator;
    /**
     * Tiling layout for draw: column count, row count, then the pixel step per column (x, y) and
     * per row (x, y).
     */
    private short[] tileGrid;
    public short[] screenRect;
    public int palette;
    /**
     * Per-object parameters. Their meaning depends on behaviorId, for example width and height of
     * a footprint or an event id.
     */
    int[] params;
    public int x;
    public int y;
    public int facing=0x000003;
    int cooldownTimer=0x000000;
    /**
     * Object bounds as left, top, right, bottom in pixels. moveBy shifts them with every pixel
     * move.
     */
    public short[] boundsRect=new short[0x000004];
    /**
     * Slot code claimed in slotOwners, or -1 while none is held.
     */
    protected int slotIndex=-1;
    protected boolean enabled=true;
    /**
     * Handle of this object's binding in its draw group, or -1 while unbound. updateLoops and
     * setGroup use it to decide whether the sub-animators are bound.
     */
    public int loopHandle=-1;

    /**
     * Returns true while the object is in a waiting state, so tick skips its behavior logic for
     * that frame. States 3 and 4 always wait, state 6 waits out a transition, and states 9 and 10
     * follow a path. States 14 and 15 wait only while off screen, and every other state does not
     * wait.
     */
    private boolean checkWaiting() {
        boolean waiting = true;
        switch (state) {
            case 3:
            case 4:
                break;
            // Fade state set by startFadeOut. The object stops when the tween finishes.
            case 5:
                if (animator.isTweenDone()) {
                    stopAction();
                }
                break;
            // Transition state set by beginTransition. Once the animator settles, control returns
            // to the state saved in returnState.
            case 6:
                if (animator.isSettled()) {
                    state = returnState;
                }
                break;
            case 9:
                selectRecord(recordIndex);
                // Path following: the object steers toward the selected path point in fixed point.
                // Bits 0 and 1 of the result report that the x or y axis has been reached, and
                // either one ends the leg.
                if ((steerTowards(currentRecord[1] << 8, currentRecord[2] << 8) & 3) != 0) {
                    selectRecord(recordIndex);
                    int action = currentRecord[4];
                    int delay = currentRecord[5];
                    switch (action) {
                        case 1: {
                            // dereferences a table that is always null
                            animator.selectIndex(((short[]) null)[3], true);
                            timer = (delay * Config.tickRate + 500) / 1000;
                            state = 10;
                            break;
                        }
                        default:
                            applyOrder(currentRecord[3]);
                            break;
                    }
                }
                break;
            case 10:
                // Timed stop at a path point. The timer set on arrival counts down once per tick,
                // and the order stored in field 3 is then applied.
                selectRecord(recordIndex);
                switch (currentRecord[4]) {
                    case 1:
                        timer--;
                        if (timer <= 0) {
                            applyOrder(currentRecord[3]);
                        }
                        return waiting;
                    default:
                        return waiting;
                }
            case 14:
            // Width and height come from category fields 2 and 3. An object that has left the
            // screen stops, while one still on screen does not wait, so its behavior logic runs.
            case 15: {
                int width = getCategoryAttr(2);
                int height = getCategoryAttr(3);
                if (!GameScreen.isOnScreen(GameScreen.frameTiles[spriteIndex], width, height)) {
                    stopAction();
                    break;
                }
                waiting = false;
                break;
            }
            default:
                waiting = false;
                break;
        }
        return waiting;
    }

    /**
     * Starts the object's action unless the player is selectable. For category 11 with a negative
     * event id it sets a camera scroll target; otherwise it runs the event script when none is
     * running. Either way the state becomes 8, which tick later returns to 4.
     */
    private void issueMove() {
        int moveSpeed = -1;
        if (!GameScreen.player.canSelect()) {
            int eventId = params[2];
            // With params[7] set, the scroll goes to that target in mode 0. Otherwise it uses mode
            // 1 with params[5] as the target and params[6] as the extra value.
            if (categoryId == 11 && eventId < 0) {
                int target = params[7];
                int targetId;
                int mode;
                int extra;
                if (target != -1) {
                    targetId = target;
                    mode = 0;
                    extra = -1;
                } else {
                    mode = 1;
                    targetId = params[5];
                    extra = params[6];
                }
                int messageId = params[8];
                // A non-positive params[8] picks a default message id. In mode 1 the scroll speed
                // is also read from field 3 of the scroll point, and in mode 0 it stays -1.
                if (messageId <= 0) {
                    if (target != -1) {
                        messageId = 6151;
                    } else {
                        messageId = 6150;
                        moveSpeed = GameScreen.getScrollPointValue(targetId, 3);
                    }
                }
                GameScreen.setMoveSpeed(moveSpeed);
                GameScreen.setScrollTarget(messageId, mode, targetId, extra);
            } else if (eventId >= 0 && !GameScreen.isScriptRunning()) {
                GameScreen.runScript(params[2], false);
                int delay = params[3];
                // params[3] is a delay in milliseconds. A negative delay stops the object at once,
                // and a positive one is rounded to the nearest tick: with a rate of 20 ticks per
                // second, 250 ms gives (5000 + 500) / 1000 = 5 ticks.
                if (delay < 0) {
                    stopAction();
                } else if (delay > 0) {
                    flags |= 0x100;
                    timer = (delay * Config.tickRate + 500) / 1000;
                }
            }
            state = 8;
        }
    }

    /**
     * Copies trigger record index (id, x, y) into lookupOut, three ints per record.
     */
    private static void loadTriple(int index) {
        int base = index * 3;
        for (int k = 0; k < 3; k++) {
            lookupOut[k] = triggerTable[base + k];
        }
    }

    /**
     * Linear scan of field 0 of the ten-int event records. It returns the requested field of the
     * first match, or -1 when the id is not positive or not found.
     */
    public static int getEventValue(int eventId, int field) {
        int index = 0;
        if (eventId > 0) {
            int end = eventCount * 10;
            int offset = 0;
            while (offset < end) {
                if (eventTable[offset] == eventId) {
                    return getEventField(index, field);
                }
                offset += 10;
                index++;
            }
        }
        return -1;
    }

    /**
     * Moves the object to draw group 5 and gives up its tile. Behavior 17 uses it after an attack
     * resolves.
     */
    private void resetToIdle() {
        flags |= 0x100;
        setGroup(5);
        unclaimTile();
    }

    /**
     * Starts a tween from 255 to 0 and enters state 5, where checkWaiting stops the object once
     * the tween ends. The tile is released at once.
     */
    private void startFadeOut() {
        flags |= 0x100;
        animator.startTween(255, 0, 24);
        state = 5;
        unclaimTile();
    }

    /**
     * Positive when bottom exceeds top. moveBy uses it as the vertical clamp margin, since y is
     * the bottom edge.
     */
    private int getHeight() {
        return boundsRect[3] - boundsRect[1];
    }

    private static int getTriggerY(int index) {
        loadTriple(index);
        return lookupOut[2];
    }

    /**
     * Returns the record index (offset divided by 3) of the first trigger whose packed id matches,
     * or -1 for a non-positive id or no match.
     */
    private static int findTriggerIndex(int triggerId) {
        int index = 0;
        if (triggerId > 0) {
            int end = triggerCount * 3;
            int offset = 0;
            while (offset < end) {
                if (triggerTable[offset] == triggerId) {
                    return index;
                }
                offset += 3;
                index++;
            }
            return -1;
        }
        return -1;
    }

    public static void flushWorld() {
        Unit.resetTimers();
    }

    /**
     * Allocates the 32-entry owner table on first use and marks every slot free. It must run
     * before any allocSlot or getObjectAt call.
     */
    public static void resetSlots() {
        if (slotOwners == null) {
            slotOwners = new int[32];
        }
        for (int k = 0; k < 32; k++) {
            slotOwners[k] = -1;
        }
    }

    /**
     * Reads a 32-bit little-endian row count, then rows × columns 32-bit values, storing the
     * column count in cell 0. It returns the offset just past the table. For example, 3 rows of 4
     * columns fill a 13-cell array and return offset + 4 + 48.
     */
    private static int loadDataTable(int table, int columns, byte[] data, int offset) {
        int rows = GameScreen.readIntLE(data, offset);
        int position = offset + 4;
        int cellCount = rows * columns;
        dataTables[table] = new int[cellCount + 1];
        dataTables[table][0] = columns;
        for (int k = 1; k <= cellCount; k++) {
            dataTables[table][k] = GameScreen.readIntLE(data, position);
            position += 4;
        }
        return position;
    }

    /**
     * Layer index is type minus 1045, so types 1045 to 1049 select layers 0 to 4. The cell index
     * is row × stride + column, with the stride from layerDims.
     */
    public static void setLayerCell(int type, int row, int column, int value) {
        int layer = type - 1045;
        int rowStart = layerDims[layer << 1] * row;
        layerData[layer][rowStart + column] = value;
    }

    /**
     * Sends a unit to a random fixed-point target between columns 2 and 1 of table 11 scaled by
     * 256. With column 2 = 3 and column 1 = 5, min is 768 and the random span argument is 1280 -
     * 768 + 1 = 513.
     */
    private static void moveUnitTo(int tableRow, Unit unit) {
        int min = getTableValue(11, tableRow, 2) << 8;
        unit.setPixelTarget(min + GameScreen.nextHashedRandom((getTableValue(11, tableRow, 1) << 8) - min + 1), 131072);
    }

    /**
     * Appends one row to a layer. It reads valueCount signed 16-bit little-endian values, tags the
     * pivot column and the columns in layerRanges with the page, then increments the row count.
     * allocLayer must have sized the layer for enough rows.
     */
    public static void loadLayer(int type, byte[] data, int offset, int page) {
        int layer = type - 1045;
        int rowSize = layerDims[layer << 1];
        int valueCount = layerDims[(layer << 1) + 1];
        int row = layerSizes[layer];
        int rowStart = row * rowSize;
        for (int k = 0; k < valueCount; k++) {
            layerData[layer][rowStart + k] = (short) (data[(k << 1) + offset] & 0xff | (data[(k << 1) + offset + 1] & 0xff) << 8);
        }
        // packValue leaves non-positive cells as they are, so -1 markers survive the tagging.
        layerData[layer][layerPivots[layer] + rowStart] = packValue(page, layerData[layer][rowStart + layerPivots[layer]]);
        // The tagged columns are read back through getLayerCell, so the values tagged here are the
        // ones just loaded.
        int column = layerRanges[layer << 1];
        int end = layerRanges[(layer << 1) + 1];
        for (; column < end; column++) {
            setLayerCell(type, row, column, packValue(page, getLayerCell(type, row, column)));
        }
        layerSizes[layer]++;
    }

    /**
     * Appends a 12-int object record: [0] type, [1] zero, then up to ten 16-bit values. Field 2 is
     * the id that findObjectValue matches and field 5 the owner that the owner queries compare.
     */
    public static void loadObjectRecord(byte[] data, int offset, int valueCount, int type, int page) {
        int base = objectCount * 12;
        objectTable[base] = type;
        objectTable[base + 1] = 0;
        int k;
        // The record stores valueCount - 1 values from the data, starting at field 2.
        for (k = 0; k < valueCount - 1; k++) {
            objectTable[base + 2 + k] = (short) (data[(k << 1) + offset] & 0xff | (data[(k << 1) + offset + 1] & 0xff) << 8);
        }
        objectTable[base + 2] = packValue(page, objectTable[base + 2]);
        // Unfilled value fields are zeroed, so records read from shorter data still have defined
        // fields up to field 11.
        for (; k < 10; k++) {
            objectTable[base + 2 + k] = 0;
        }
        // Fields 6 to 8 always hold ids, so they are tagged with the page like field 2.
        for (int field = 6; field < 9; field++) {
            setObjectField(objectCount, page, field);
        }
        // Field 10 is tagged only for types 1035, 1036 and 1038, so for other types it keeps its
        // raw value.
        if (type == 1035) {
            setObjectField(objectCount, page, 10);
        } else if (type == 1036) {
            setObjectField(objectCount, page, 10);
        } else if (type == 1038) {
            setObjectField(objectCount, page, 10);
        }
        objectCount++;
    }

    public static void setRect(short[] rect, int left, int top, int right, int bottom) {
        rect[0] = (short) left;
        rect[1] = (short) top;
        rect[2] = (short) right;
        rect[3] = (short) bottom;
    }

    /**
     * Replaces field 3 of every path record (the id of the next point) with that record's index,
     * or -1 when the id is not positive or matches no field 0. It must run after all path records
     * are loaded, and selectRecord readers then treat field 3 as an index.
     */
    public static void remapPathIndices() {
        int end = pathCount * 6;
        for (int offset = 3; offset < end; offset += 6) {
            int targetId = pathTable[offset];
            int index = -1;
            if (targetId > 0) {
                int limit = pathCount * 6;
                int record = 0;
                int scan = 0;
                while (scan < limit) {
                    if (pathTable[scan] == targetId) {
                        index = record;
                        break;
                    }
                    scan += 6;
                    record++;
                }
            }
            pathTable[offset] = (short) index;
        }
    }

    public static void clearTriggers() {
        triggerTable = null;
        triggerCount = 0;
    }

    public static void clearEvents() {
        eventTable = null;
        eventCount = 0;
    }

    public static void clearObjects() {
        objectTable = null;
        objectCount = 0;
    }

    public static void clearItems() {
        itemTable = null;
        itemCount = 0;
    }

    /**
     * Drops all five layer arrays and the row counts. allocLayer must run again before any layer
     * is loaded.
     */
    public static void clearLayers() {
        if (layerData != null) {
            for (int k = 0; k < layerData.length; k++) {
                layerData[k] = null;
            }
            layerData = null;
        }
        layerSizes = null;
    }

    /**
     * Claims every tile of a width × height block whose top-left tile is the object's own tile,
     * writing this object's slot code into each cell that isSlotFree reports as free.
     */
    private void paintFootprint(int width, int height) {
        int col = getTileCol();
        int row = getTileRow();
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                claimTile(col + dx, row + dy, this.slotIndex);
            }
        }
    }

    static int getSpawnField(int index, int field) {
        return spawnTable[index * 7 + field];
    }

    /**
     * Two-step lookup: column 0 of the behavior's table at row slotCode gives a row of table 10,
     * whose requested field is returned.
     */
    public static int getParamFor(int behavior, int slotCode, int field) {
        return getTableValue(10, getTableValue(toTypeIndex(behavior), slotCode, 0), field);
    }

    public static void initActive() {
        if (activeObjects == null) {
            activeObjects = new GameObject[16];
        }
        clearActive();
    }

    private static void setObjectField(int index, int page, int field) {
        objectTable[index * 12 + field] = packValue(page, getObjectField(index, field));
    }

    public static int getLayerCell(int type, int row, int column) {
        int layer = type - 1045;
        int rowStart = layerDims[layer << 1] * row;
        return layerData[layer][rowStart + column];
    }

    public static void clearActive() {
        for (int k = 0; k < activeCount; k++) {
            activeObjects[k] = null;
        }
        activeCount = 0;
    }

    static void clearPaths() {
        pathTable = null;
        pathCount = 0;
    }

    /**
     * Queues animation anim followed by nextAnim and enters state 6. checkWaiting holds the object
     * there until the animator settles, then restores nextState.
     */
    private void beginTransition(int anim, int nextAnim, int nextState) {
        animator.setPendingIndex(anim, nextAnim);
        this.returnState = nextState;
        state = 6;
    }

    /**
     * Swap-removes an entry by moving the last one into its place, so the order of activeObjects
     * is not kept. An index of -1 is ignored. With stop set, the removed object also clears 0x100
     * and stops.
     */
    private static void removeActive(int index, boolean stop) {
        if (index >= 0) {
            GameObject removed = activeObjects[index];
            activeObjects[index] = activeObjects[--activeCount];
            if (stop) {
                removed.flags &= ~0x100;
                removed.stopAction();
            }
        }
    }

    /**
     * Builds the screen rectangle around a block of isometric tiles, 44 pixels per half tile
     * width. The point is first raised 22 pixels to find its tile, and the extreme tiles give the
     * edges: bottom-left for left, first tile for top, top-right for right and last tile for
     * bottom.
     */
    public static void setRectAround(short[] rect, int px, int py, int cols, int rows) {
        int col = GameScreen.screenToTileCol(px, py - 22);
        int row = GameScreen.screenToTileRow(px, py - 22);
        int lastCol = col + cols - 1;
        int lastRow = row + rows - 1;
        setRect(rect, GameScreen.tileToScreenX(col, lastRow) - 44, GameScreen.tileToScreenY(col, row), GameScreen.tileToScreenX(lastCol, row) + 44, GameScreen.tileToScreenY(lastCol, lastRow) + 44);
    }

    /**
     * Scans the rows of the layer for a trigger type, and the first row that produces a positive
     * event id stops the scan. That event runs at once, or is queued when a script is already
     * running.
     */
    public static void applyTrigger(int type, int id) {
        int rowCount = layerSizes[type - 1045];
        int eventId = -1;
        for (int row = 0; row < rowCount; row++) {
            switch (type) {
                case 1045:
                    if (getLayerCell(type, row, 3) == id && isLayerRowActive(type, row)) {
                        eventId = getLayerCell(type, row, 4);
                    }
                    break;
                case 1046: {
                    int target = getLayerCell(type, row, 3);
                    // Types 1046 and 1049 match either the given id or a row id of -1, which
                    // accepts any id.
                    if (target != id && target != -1 || !isLayerRowActive(type, row)) {
                        break;
                    }
                    // Counts down column 7 and fires when it reaches exactly zero. A row whose
                    // counter starts at 3 fires on the third call.
                    int remaining = getLayerCell(type, row, 7) - 1;
                    setLayerCell(type, row, 7, remaining);
                    if (remaining == 0) {
                        eventId = getLayerCell(type, row, 4);
                    }
                    break;
                }
                case 1047:
                    if (getLayerCell(type, row, 3) == id && isLayerRowActive(type, row)) {
                        eventId = getLayerCell(type, row, 4);
                    }
                    break;
                case 1048:
                    if (getLayerCell(type, row, 3) == id && getLayerCell(type, row, 4) == GameScreen.getSavedBits(id) && isLayerRowActive(type, row)) {
                        eventId = getLayerCell(type, row, 5);
                    }
                    break;
                case 1049: {
                    int target = getLayerCell(type, row, 3);
                    if (target != id && target != -1 || !isLayerRowActive(type, row)) {
                        break;
                    }
                    // Counts up column 8 and fires when it equals the needed count in column 4.
                    // With column 4 = 3 it fires on the third call; later calls reach 4, 5 and so
                    // on, which never match again.
                    int count = getLayerCell(type, row, 8);
                    int needed = getLayerCell(type, row, 4);
                    int next = count + 1;
                    setLayerCell(type, row, 8, next);
                    if (next == needed) {
                        eventId = getLayerCell(type, row, 5);
                    }
                    break;
                }
                default:
                    break;
            }
            // Stops at the first row yielding an event, so later rows of the same type are not
            // touched on this call.
            if (eventId > 0) {
                break;
            }
        }
        if (eventId > 0) {
            int eventIndex = GameScreen.indexOfId(eventId);
            if (eventIndex >= 0) {
                if (GameScreen.isScriptRunning()) {
                    GameScreen.queueScript(eventIndex);
                } else {
                    GameScreen.runScript(eventIndex, false);
                }
            }
        }
    }

    /**
     * Releases only the footprint tiles whose slot bits still point to this object, leaving tiles
     * claimed by others untouched.
     */
    private void clearFootprint(int width, int height) {
        int col = getTileCol();
        int row = getTileRow();
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                if (getObjectAt(col + dx, row + dy) == this) {
                    restoreTile(col + dx, row + dy, slotIndex);
                }
            }
        }
    }

    /**
     * Yields the low 24 bits only when the top byte equals GameScreen.runtimeIdTopByte, and -1 for every
     * other top byte.
     */
    static int extractId(int value) {
        return value >> 24 == GameScreen.runtimeIdTopByte ? 0xffffff & value : -1;
    }

    // puts the page into the upper bits unless the value is already packed
    static int packValue(int page, int value) {
        // Keeps the low 16 bits and puts the page into bits 16 to 27. Non-positive values pass
        // unchanged, so -1 stays -1. Page 3 with value 0x42 gives 0x30042, and nextId gives
        // packValue(256, 9999) = 0x100270F, whose bit 24 is set, so packing it again leaves it
        // unchanged.
        return value > 0 && (0x1000000 & value) == 0 ? 0xffff & value | (page & 0xfff) << 16 : value;
    }

    /**
     * A category is a unit category when its field 11 equals 2. setupEntity, loadAnimation and
     * getTier all choose their data source on this test.
     */
    static boolean isUnitCategory(int type) {
        return GameScreen.getCategoryValue(type, 11) == 2;
    }

    /**
     * Maps a tile back to the object whose slot code it holds, or null when the cell does not
     * exist, holds no slot code or the slot is free.
     */
    public static GameObject getObjectAt(int col, int row) {
        GameObject found = null;
        if (GameScreen.hasCellAt(col, row)) {
            int cell = GameScreen.getCellValue(col, row);
            // Bits 2 to 7 hold the slot code. A zero there means unowned, which is why allocSlot
            // starts at 1.
            if ((cell & 0xfc) != 0) {
                int ownerId = slotOwners[cell >> 2 & 0x3f];
                if (ownerId != -1) {
                    found = GameScreen.findActorById(ownerId);
                }
            }
        }
        return found;
    }

    /**
     * Sets up tiling for draw. Each column steps 44 right and 22 down, and each row steps 44 left
     * and 22 down, matching the isometric tile diamond.
     */
    private void setTileGrid(int cols, int rows) {
        if (tileGrid == null) {
            tileGrid = new short[6];
        }
        tileGrid[0] = (short) cols;
        tileGrid[1] = (short) rows;
        tileGrid[2] = 44;
        tileGrid[3] = 22;
        tileGrid[4] = -44;
        tileGrid[5] = 22;
    }

    // pushes the chain of units standing in the footprint
    private boolean pushUnits(int tableRow, int stunTime) {
        // The footprint is params[1] columns by params[2] rows, starting at the object's own tile.
        // After each push the search restarts from the pushed unit's tile with the same size, so
        // units standing behind it are pushed in turn.
        int startCol = getTileCol();
        int startRow = getTileRow();
        int width = params[1];
        int height = params[2];
        int endCol = startCol + width;
        int endRow = startRow + height;
        boolean pushed = false;
        GameObject found = null;
        do {
            int tier = getTableValue(11, tableRow, 0);
            int col = startCol;
            search: while (true) {
                if (col >= endCol) {
                    found = null;
                    break;
                }
                for (int row = startRow; row < endRow; row++) {
                    GameObject other = getObjectAt(col, row);
                    // Skipping the unit found on the previous pass keeps the chain moving forward
                    // instead of finding the same unit again.
                    if (other != null && other != found) {
                        int otherTier = other.getTier();
                        // A table tier of 4 matches any non-zero tier. Otherwise the tiers must be
                        // equal, and tier-0 objects are never pushed.
                        if ((tier == 4 || tier == otherTier) && otherTier != 0) {
                            int otherCol = other.getTileCol();
                            int otherRow = other.getTileRow();
                            if (otherCol == col && otherRow == row) {
                                found = other;
                                break search;
                            }
                        }
                    }
                }
                col++;
            }
            // The found object is cast to Unit. A busy unit is not re-targeted but still counts as
            // pushed and still moves the search origin.
            if (found != null) {
                Unit unit = (Unit) found;
                if (!unit.isBusy()) {
                    unit.setStunTime(stunTime);
                    moveUnitTo(tableRow, unit);
                }
                pushed = true;
                startCol = found.getTileCol();
                startRow = found.getTileRow();
            }
        } while (found != null);
        return pushed;
    }

    /**
     * Moves an object onto the tile under a trigger point. The trigger's x, y is snapped to its
     * tile and then given in fixed point, 22 pixels lower, matching the offset setupEntity adds
     * when snapping.
     */
    public static void snapToTrigger(int id, int triggerId) {
        int index = findTriggerIndex(triggerId);
        if (id > 0 && index != -1) {
            GameObject target = GameScreen.findObjectById(id, false);
            if (target != null) {
                int px = getTriggerX(index);
                int py = getTriggerY(index);
                int col = GameScreen.screenToTileCol(px, py);
                int row = GameScreen.screenToTileRow(px, py);
                target.moveToPixel(GameScreen.tileToScreenX(col, row) << 8, GameScreen.tileToScreenY(col, row) + 22 << 8);
            }
        }
    }

    /**
     * Matches field 2, the id, of the 12-int object records and returns the requested field of the
     * first match, or -1.
     */
    public static int findObjectValue(int id, int field) {
        if (id > 0) {
            int end = objectCount * 12;
            int index = 0;
            int offset = 2;
            while (offset < end) {
                if (objectTable[offset] == id) {
                    return getObjectField(index, field);
                }
                offset += 12;
                index++;
            }
        }
        return -1;
    }

    /**
     * Returns the requested field of the first active object owned by ownerId whose value passes
     * the per-field test, or -1 when none does.
     */
    public static int findMatchingRecord(int ownerId, int field) {
        for (int k = 0; k < objectCount; k++) {
            if (getObjectField(k, 5) == ownerId && isObjectActive(k)) {
                int value = getObjectField(k, field);
                boolean usable;
                // Fields 0, 3 and 4 accept any value. Fields 2, 6, 7 and 8 need a positive value,
                // fields 5 and 9 a non-negative one, and any other field is accepted.
                if (field == 3 || field == 4 || field == 0) {
                    usable = true;
                } else if (field == 2 || field == 6 || field == 7 || field == 8) {
                    usable = value > 0;
                } else if (field == 5 || field == 9) {
                    usable = value >= 0;
                } else {
                    usable = true;
                }
                if (usable) {
                    return value;
                }
            }
        }
        return -1;
    }

    public static int findItemValue(int id, int field) {
        if (id > 0) {
            int end = itemCount << 3;
            int index = 0;
            int offset = 0;
            while (offset < end) {
                if (itemTable[offset] == id) {
                    return getItemField(index, field);
                }
                offset += 8;
                index++;
            }
        }
        return -1;
    }

    /**
     * The first call allocates all five layer slots and row counters. Each layer is sized stride ×
     * rows; the row counter is not reset here.
     */
    public static void allocLayer(int type, int rows) {
        if (layerData == null) {
            layerData = new int[5][];
            layerSizes = new int[5];
        }
        int layer = type - 1045;
        layerData[layer] = new int[layerDims[layer << 1] * rows];
    }

    /**
     * Cell index is columns × row + 1 + column, the 1 skipping the stored column count. In table
     * 11 (4 columns), row 2, column 1 is cell 4 × 2 + 1 + 1 = 10.
     */
    private static int getTableValue(int table, int row, int column) {
        return dataTables[table][dataTables[table][0] * row + 1 + column];
    }

    public static void allocTriggers(int count) {
        triggerTable = new int[count * 3];
        triggerCount = 0;
    }

    public static int countObjects(int ownerId) {
        int count = 0;
        for (int k = 0; k < objectCount; k++) {
            if (getObjectField(k, 5) == ownerId && isObjectActive(k)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Grows or shrinks the width by dx >> 1 on each side and moves the top by the full dy, so the
     * bottom edge and the center stay put. An odd difference loses one pixel: dx = 5 widens by 4.
     */
    private void resizeBounds(int width, int height) {
        int dx = width - getWidth();
        int dy = height - getHeight();
        this.boundsRect[0] -= dx >> 1;
        this.boundsRect[1] -= dy;
        this.boundsRect[2] += dx >> 1;
    }

    /**
     * Reads one 16-bit value as the id, tagged with the page, and stores it with its kind.
     */
    public static void loadQueueEntry(byte[] data, int offset, int kind, int page) {
        int base = queueCount << 1;
        queueTable[base] = kind;
        short value = (short) (data[offset] & 0xff | (data[offset + 1] & 0xff) << 8);
        queueTable[base + 1] = packValue(page, value);
        queueCount++;
    }

    /**
     * Returns bits 16 to 27, the page that packValue stored.
     */
    static int extractPage(int value) {
        return value >> 16 & 0xfff;
    }

    private static int getTriggerX(int index) {
        loadTriple(index);
        return lookupOut[1];
    }

    /**
     * Field 6 of a spawn record is its condition, where -1 means always active.
     */
    static boolean isSpawnActive(int index) {
        int condition = getSpawnField(index, 6);
        return condition != -1 ? GameScreen.testCondition(condition) : true;
    }

    public static void allocItems(int count) {
        itemTable = new int[count << 3];
        itemCount = 0;
    }

    public static boolean hasItem(int ownerId) {
        boolean found = false;
        for (int k = 0; k < itemCount; k++) {
            if (getItemField(k, 4) == ownerId && isItemActive(k)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * For each active item owned by ownerId whose flag id is between 0 and 73, the current flag
     * value picks the action.
     */
    public static void applyItemEffects(int ownerId) {
        for (int k = 0; k < itemCount; k++) {
            if (getItemField(k, 4) == ownerId && isItemActive(k)) {
                int flagId = getItemField(k, 3);
                if (flagId >= 0 && flagId < 74) {
                    int flag = GameScreen.getFlag(flagId);
                    // Flag value 1 runs the event in field 5 when no script is running. When the
                    // item has no event, the flag is completed directly.
                    if (flag == 1) {
                        int eventId = getItemField(k, 5);
                        if (eventId > 0) {
                            int eventIndex = GameScreen.indexOfId(eventId);
                            if (eventIndex >= 0 && !GameScreen.isScriptRunning()) {
                                GameScreen.runScript(eventIndex, false);
                            }
                        } else {
                            GameScreen.completeFlag(flagId, true);
                        }
                    } else if (flag == 2) {
                        int eventId = getItemField(k, 6);
                        if (eventId > 0) {
                            int eventIndex = GameScreen.indexOfId(eventId);
                            if (eventIndex >= 0 && !GameScreen.isScriptRunning()) {
                                GameScreen.runScript(eventIndex, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads five 16-bit values, tags field 0 with the page and returns the new record's index.
     */
    static int loadFrameRecord(byte[] data, int offset, int page) {
        int base = frameCount * 5;
        for (int k = 0; k < 5; k++) {
            frameTable[base + k] = (short) (data[(k << 1) + offset] & 0xff | (data[(k << 1) + offset + 1] & 0xff) << 8);
        }
        frameTable[base] = packValue(page, frameTable[base]);
        return frameCount++;
    }

    /**
     * Finds the event whose key (field 5) matches, reads its field 4 event id and runs that
     * script. An unknown key gives -1 at every step, so nothing runs.
     */
    public static void triggerEvent(int key) {
        int eventId = getEventValue(findEventIndex(key), 4);
        if (eventId > 0) {
            GameScreen.runScript(GameScreen.indexOfId(eventId), false);
        }
    }

    /**
     * Returns field 0, the packed id, of the first event whose field 5 equals the key, or -1 when
     * none does. getEventValue can take that id directly.
     */
    public static int findEventIndex(int key) {
        for (int k = 0; k < eventCount; k++) {
            if (getEventField(k, 5) == key) {
                return getEventField(k, 0);
            }
        }
        return -1;
    }

    /**
     * Also sizes collectedIds to the same capacity, so collectObjects can list every record.
     */
    public static void allocObjects(int count) {
        objectTable = new int[count * 12];
        collectedIds = new int[count];
        objectCount = 0;
    }

    private static boolean isObjectActive(int index) {
        int condition = getObjectField(index, 9);
        return condition != -1 ? GameScreen.testCondition(condition) : true;
    }

    public static boolean hasObject(int ownerId) {
        boolean found = false;
        for (int k = 0; k < objectCount; k++) {
            if (getObjectField(k, 5) == ownerId && isObjectActive(k)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns a shared array that the next call overwrites. Ids of matching active objects sit at
     * the front, and -1 marks the end when fewer than objectCount match.
     */
    public static int[] collectObjects(int ownerId) {
        for (int k = 0; k < objectCount; k++) {
            collectedIds[k] = -1;
        }
        int out = 0;
        for (int k = 0; k < objectCount; k++) {
            if (getObjectField(k, 5) == ownerId && isObjectActive(k)) {
                collectedIds[out] = getObjectField(k, 2);
                out++;
            }
        }
        return collectedIds;
    }

    public static int firstObjectId(int ownerId) {
        for (int k = 0; k < objectCount; k++) {
            if (getObjectField(k, 5) == ownerId && isObjectActive(k)) {
                return getObjectField(k, 2);
            }
        }
        return -1;
    }

    /**
     * Returns the packed id of the first item whose flag (field 3) is 1 and whose page matches, or
     * -1. Items with flag id -1 are skipped.
     */
    public static int findItemId(int page) {
        for (int k = 0; k < itemCount; k++) {
            int flagId = getItemField(k, 3);
            if (flagId != -1 && GameScreen.getFlag(flagId) == 1) {
                int id = getItemField(k, 0);
                if (extractPage(id) == page) {
                    return id;
                }
            }
        }
        return -1;
    }

    /**
     * Refills the shared collectObjects array for a valid owner that has at least one active
     * object. The returned array is not used here.
     */
    public static void refreshItems(int ownerId) {
        if (ownerId >= 0 && ownerId < 74 && countObjects(ownerId) > 0) {
            collectObjects(ownerId);
        }
    }

    private static boolean isItemActive(int index) {
        int condition = getItemField(index, 7);
        return condition != -1 ? GameScreen.testCondition(condition) : true;
    }

    /**
     * True when some active item owned by ownerId has a flag id from 0 to 73 whose flag equals 1.
     * draw uses it to pick the item bubble.
     */
    public static boolean hasUsableItem(int ownerId) {
        boolean usable = false;
        if (hasItem(ownerId)) {
            int k = 0;
            int flagId;
            while (true) {
                if (k >= itemCount) {
                    flagId = -1;
                    break;
                }
                if (getItemField(k, 4) == ownerId && isItemActive(k)) {
                    flagId = getItemField(k, 3);
                    if (flagId >= 0 && flagId < 74 && GameScreen.getFlag(flagId) == 1) {
                        break;
                    }
                }
                k++;
            }
            if (flagId != -1) {
                usable = true;
            }
            return usable;
        }
        return usable;
    }

    public static void allocSpawns(int count) {
        spawnTable = new int[count * 7];
        spawnCount = 0;
    }

    public static boolean hasSpawn(int ownerId) {
        boolean found = false;
        for (int k = 0; k < spawnCount; k++) {
            if (getSpawnField(k, 3) == ownerId && isSpawnActive(k)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static void allocQueue(int count) {
        queueTable = new int[count << 1];
        queueCount = 0;
    }

    /**
     * For each queue entry whose id matches, maps the kind to a live object: 1040 is the player,
     * 1042 the player marker and 1041 the target actor. The last match with a live object wins,
     * and -1 is returned when none matches.
     */
    public static int findBuddyId(int id) {
        int result = -1;
        for (int k = 0; k < queueCount; k++) {
            if (getQueueField(k, 1) == id) {
                int kind = getQueueField(k, 0);
                GameObject buddy = null;
                if (kind == 1040) {
                    buddy = GameScreen.getPlayer();
                } else if (kind == 1042) {
                    buddy = GameScreen.getPlayerMarker();
                } else if (kind == 1041) {
                    buddy = GameScreen.getTargetActor();
                }
                if (buddy != null) {
                    result = buddy.objectId;
                }
            }
        }
        return result;
    }

    public static void resetIdCounter() {
        nextIdValue = 9999;
    }

    /**
     * Passes the behavior table index and params[0] through the shared control state and returns
     * the value read back from control slot 4. The result selects the row of the behavior's table.
     */
    private int computeSlotCode() {
        int entry = params[0];
        GameScreen.resetControlState();
        GameScreen.setControlState(5, toTypeIndex(behaviorId));
        GameScreen.setControlState(4, entry);
        GameScreen.commitControlState();
        return GameScreen.readControlResult(4);
    }

    /**
     * Character behaviors 11 to 19 are the ones with their own data tables.
     */
    public static boolean isCharacterType(int behavior) {
        return behavior >= 11 && behavior <= 19;
    }

    /**
     * Behavior 11 maps to table 0 and behavior 19 to table 8. Tables 9 to 11 hold attack,
     * animation and push data.
     */
    public static int toTypeIndex(int behavior) {
        return behavior - 11;
    }

    /**
     * With flag 0x10 set, the object only keeps the given animation playing and returns true, so
     * the caller skips its state logic for this tick.
     */
    private boolean ensureAnim(int anim) {
        boolean handled = true;
        if ((flags & 0x10) != 0) {
            if (animator.scene.getSequence() != anim) {
                animator.selectIndex(anim, true);
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Trigger 2 fires when the object shares a tile with the player. Trigger 65537 fires once per
     * pending 0x1000000 request raised through raiseFlag, and any other value never fires.
     */
    private boolean checkTrigger(int trigger) {
        boolean triggered = false;
        switch (trigger) {
            case 2: {
                int col = getTileCol();
                int row = getTileRow();
                int playerCol = GameScreen.player.getTileCol();
                int playerRow = GameScreen.player.getTileRow();
                if (col == playerCol && row == playerRow) {
                    triggered = true;
                }
                break;
            }
            case 65537:
                triggered = consumeFlag(16777216);
                break;
            default:
                break;
        }
        return triggered;
    }

    static void allocFrames(int count) {
        frameTable = new int[count * 5];
        frameCount = 0;
    }

    static void allocPaths(int count) {
        pathTable = new int[count * 6];
        pathCount = 0;
    }

    /**
     * Returns the x of the trigger with this id, or -1 when it is not found. findTriggerY does the
     * same for y.
     */
    public static int findTriggerX(int triggerId) {
        int index = findTriggerIndex(triggerId);
        return index != -1 ? getTriggerX(index) : -1;
    }

    public static int findTriggerY(int triggerId) {
        int index = findTriggerIndex(triggerId);
        return index != -1 ? getTriggerY(index) : -1;
    }

    private int getWidth() {
        return boundsRect[2] - boundsRect[0];
    }

    private void applyOrder(int record) {
        if (record >= 0) {
            this.recordIndex = record;
            // dereferences a table that is always null
            ((int[]) null)[2] = 0;
            ((int[]) null)[3] = 0;
            animator.selectIndex(((short[]) null)[2], true);
            int current = this.recordIndex;
            short speed = ((short[]) null)[0];
            short spread = ((short[]) null)[1];
            selectRecord(current);
            int targetX = currentRecord[1];
            int targetY = currentRecord[2];
            int dx = targetX - x;
            int dy = targetY - y;
            int distanceSq = dx * dx + dy * dy;
            clearMotion();
            if (distanceSq != 0) {
                int distance = GameScreen.integerSquareRoot(distanceSq);
                int dirX = (dx << 8) / distance;
                int dirY = (dy << 8) / distance;
                motionState[0] = speed * dirX >> 8;
                motionState[1] = speed * dirY >> 8;
                int spreadX = Math.abs(dirX * spread >> 8);
                int spreadY = Math.abs(spread * dirY >> 8);
                motionState[6] = -spreadX;
                motionState[7] = spreadX;
                motionState[8] = -spreadY;
                motionState[9] = spreadY;
            }
            state = 9;
        } else {
            short nextAnim = ((short[]) null)[4];
            short nextState = ((short[]) null)[5];
            if (nextAnim >= 0) {
                animator.selectIndex(nextAnim, true);
            }
            state = nextState;
        }
    }

    public static void allocEvents(int count) {
        eventTable = new int[count * 10];
        eventCount = 0;
    }

    /**
     * The tables are stored back to back in this fixed order with these column counts. Each load
     * returns the offset of the next, so reordering or changing a column count misreads everything
     * after it.
     */
    static void loadTables(byte[] data) {
        dataTables = new int[12][];
        int offset = 0;
        offset = loadDataTable(6, 12, data, offset);
        offset = loadDataTable(3, 2, data, offset);
        offset = loadDataTable(9, 3, data, offset);
        offset = loadDataTable(11, 4, data, offset);
        offset = loadDataTable(10, 7, data, offset);
        offset = loadDataTable(5, 5, data, offset);
        offset = loadDataTable(7, 2, data, offset);
        offset = loadDataTable(2, 6, data, offset);
        offset = loadDataTable(1, 4, data, offset);
        offset = loadDataTable(4, 3, data, offset);
        offset = loadDataTable(0, 3, data, offset);
        loadDataTable(8, 1, data, offset);
    }

    static void initBounds() {
        screenBounds = new short[4];
        worldBounds = new short[4];
    }

    /**
     * Ids from this counter carry page 256, so isUnassigned recognizes them.
     */
    public static int nextId() {
        return packValue(256, nextIdValue++);
    }

    static void clearFrames() {
        frameTable = null;
        frameCount = 0;
    }

    public static void clearSpawns() {
        spawnTable = null;
        spawnCount = 0;
    }

    /**
     * Returns the number of rows loaded into layer 1, the type-1046 layer.
     */
    public static int getLayerSize() {
        return layerSizes[1];
    }

    /**
     * Closes a switch: runs the event in params[4], plays the closing animation from table 10 with
     * return state 18, and clears bit 64 in the saved state.
     */
    private void finishAction() {
        int eventIndex = resolveEventIndex(params[4]);
        if (eventIndex >= 0) {
            GameScreen.preloadScript(eventIndex);
            GameScreen.runScript(eventIndex, true);
        }
        timer = 0;
        int row = getTableValue(toTypeIndex(behaviorId), computeSlotCode(), 0);
        int nextAnim = getTableValue(10, row, 3);
        int anim = getTableValue(10, row, 1);
        GameScreen.playSound(getTableValue(10, row, 6));
        flags |= 0x100;
        beginTransition(anim, nextAnim, 18);
        GameScreen.clearFlag(this, -1, 64);
    }

    /**
     * Reads six 16-bit values, snaps the point in fields 1 and 2 to the screen point of its tile,
     * 22 pixels up, tags the id with the page and returns the record index.
     */
    static int loadPathRecord(byte[] data, int offset, int page) {
        int base = pathCount * 6;
        for (int k = 0; k < 6; k++) {
            pathTable[base + k] = (short) (data[(k << 1) + offset] & 0xff | (data[(k << 1) + offset + 1] & 0xff) << 8);
        }
        int px = pathTable[base + 1];
        int py = pathTable[base + 2];
        // Snapping means every path point lies on a tile's screen position, so steerTowards can
        // reach it exactly.
        int col = GameScreen.screenToTileCol(px, py);
        int row = GameScreen.screenToTileRow(px, py);
        int screenX = GameScreen.tileToScreenX(col, row);
        int screenY = GameScreen.tileToScreenY(col, row) - 22;
        pathTable[base + 1] = screenX;
        pathTable[base + 2] = screenY;
        pathTable[base] = packValue(page, pathTable[base]);
        return pathCount++;
    }

    /**
     * Allocates only when no array exists yet, so an existing params array is kept whatever its
     * length.
     */
    private void allocParams(int count) {
        if (count > 0 && params == null) {
            params = new int[count];
        }
    }

    public static int loadTrigger(byte[] data, int offset, int page) {
        int base = triggerCount * 3;
        for (int k = 0; k < 3; k++) {
            triggerTable[base + k] = (short) (data[(k << 1) + offset] & 0xff | (data[(k << 1) + offset + 1] & 0xff) << 8);
        }
        triggerTable[base] = packValue(page, triggerTable[base]);
        return triggerCount++;
    }

    /**
     * Resolves an attack: a roll from nextHashedRandom(25601) is compared with chance, so a larger
     * chance succeeds more often. A hit leads to state 15 and a miss to state 14, after the
     * transition.
     */
    private void resolveAttack(int chance, int tableRow, int anim, int nextAnim, int missSound) {
        Unit.lastHitTarget = null;
        Unit.hitPending = true;
        int roll = GameScreen.nextHashedRandom(25601);
        int nextState = 14;
        if (roll <= chance) {
            int pushRow = getTableValue(9, tableRow, 2);
            int templateId = getTableValue(9, tableRow, 1);
            // On a hit, the player is pushed only when within one tile, by Chebyshev distance, of
            // the player's destination tile.
            if (GameScreen.chebyshevDistance(getTileCol(), getTileRow(), GameScreen.player.destCol, GameScreen.player.destRow) <= 1) {
                moveUnitTo(pushRow, GameScreen.player);
            }
            if (templateId != -1) {
                GameScreen.createFromTemplate(templateId, x, y);
            }
            nextState = 15;
        } else {
            GameScreen.playSound(missSound);
        }
        beginTransition(anim, nextAnim, nextState);
    }

    /**
     * Only loads events whose condition (the fourth value) is -1 or passes. Returns the event
     * count after the call.
     */
    public static int loadEvent(byte[] data, int offset, int page) {
        boolean duplicate = false;
        short condition = (short) (data[offset + 6] & 0xff | (data[offset + 6 + 1] & 0xff) << 8);
        if (condition == -1 || GameScreen.testCondition(condition)) {
            int base = eventCount * 10;
            for (int k = 0; k < 10; k++) {
                eventTable[base + k] = (short) (data[(k << 1) + offset] & 0xff | (data[(k << 1) + offset + 1] & 0xff) << 8);
            }
            // An event whose key (field 5) matches an earlier one is written but not counted, so
            // the next load overwrites it.
            for (int k = 0; k < eventCount; k++) {
                if (getEventField(k, 5) == eventTable[base + 5]) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                eventTable[base] = packValue(page, eventTable[base]);
                eventTable[base + 4] = packValue(page, eventTable[base + 4]);
                eventCount++;
            }
        }
        return eventCount;
    }

    /**
     * Eight-int item records. Field 0 (id) and fields 4 to 6 (owner and the two event ids) are
     * tagged with the page.
     */
    public static void loadItem(byte[] data, int offset, int page) {
        int base = itemCount << 3;
        for (int k = 0; k < 8; k++) {
            itemTable[base + k] = (short) (data[(k << 1) + offset] & 0xff | (data[(k << 1) + offset + 1] & 0xff) << 8);
        }
        itemTable[base] = packValue(page, itemTable[base]);
        for (int field = 4; field < 7; field++) {
            itemTable[base + field] = packValue(page, getItemField(itemCount, field));
        }
        itemCount++;
    }

    /**
     * Seven-int spawn records. Field 0 and fields 3 and 4 are tagged with the page, and field 3 is
     * the owner that hasSpawn matches.
     */
    public static void loadSpawn(byte[] data, int offset, int page) {
        int base = spawnCount * 7;
        for (int k = 0; k < 7; k++) {
            spawnTable[base + k] = (short) (data[(k << 1) + offset] & 0xff | (data[(k << 1) + offset + 1] & 0xff) << 8);
        }
        spawnTable[base] = packValue(page, spawnTable[base]);
        for (int field = 3; field < 5; field++) {
            spawnTable[base + field] = packValue(page, getSpawnField(spawnCount, field));
        }
        spawnCount++;
    }

    private static int getEventField(int index, int field) {
        return eventTable[index * 10 + field];
    }

    private void fireShot(int laneId) {
        GameScreen.fireShot(laneId, x, y);
    }

    private static int getObjectField(int index, int field) {
        return objectTable[index * 12 + field];
    }

    /**
     * Fills currentRecord from path record index. Every reader of currentRecord calls this first
     * because the array is shared.
     */
    private static void selectRecord(int index) {
        int base = index * 6;
        for (int k = 0; k < 6; k++) {
            currentRecord[k] = pathTable[base + k];
        }
    }

    private static int getItemField(int index, int field) {
        return itemTable[(index << 3) + field];
    }

    /**
     * A condition of -1 means none, so the row is always eligible.
     */
    private static boolean isLayerRowActive(int type, int row) {
        int condition = getLayerCell(type, row, conditionColumns[type - 1045]);
        return condition != -1 ? GameScreen.testCondition(condition) : true;
    }

    /**
     * Gives the first free slot from 1 to 31 to the owner, or -1 when all 31 are taken.
     */
    private static int allocSlot(int ownerId) {
        for (int k = 1; k < 32; k++) {
            if (slotOwners[k] == -1) {
                slotOwners[k] = ownerId;
                return k;
            }
        }
        return -1;
    }

    /**
     * Ids in params carry no page, so they are tagged with this object's page before the event
     * lookup. A non-positive id gives -1.
     */
    private int resolveEventIndex(int id) {
        return id > 0 ? GameScreen.indexOfId(packFor(id)) : -1;
    }

    private static int getQueueField(int index, int field) {
        return queueTable[(index << 1) + field];
    }

    static int lookupValue(int type, int field) {
        return GameScreen.getCategoryValue(type, field);
    }

    /**
     * Sets flag 0x1000000 each time, but allocates and places a slot only when none is held.
     */
    private void claimSlot() {
        flags |= 0x1000000;
        if (slotIndex == -1) {
            slotIndex = allocSlot(objectId);
            placeSlot();
        }
    }

    private boolean placeSlot() {
        return claimTile(getTileCol(), getTileRow(), slotIndex);
    }

    /**
     * Zeroes velocity and acceleration and keeps position and velocity limits.
     */
    protected final void clearMotion() {
        if (this.motionState != null) {
            this.motionState[1] = 0;
            this.motionState[3] = 0;
            this.motionState[2] = 0;
            this.motionState[0] = 0;
        }
    }

    /**
     * With flag 0x80000, acceleration is added to velocity, which is then clamped to [6]..[9].
     * Velocity is applied to position on every call.
     */
    protected final void updateMotion() {
        if (motionState != null) {
            if ((flags & 0x80000) != 0) {
                motionState[2] += motionState[0];
                motionState[2] = GameScreen.clampValue(motionState[2], motionState[6], motionState[7]);
                motionState[3] += motionState[1];
                motionState[3] = GameScreen.clampValue(motionState[3], motionState[8], motionState[9]);
            }
            moveBy(motionState[2], motionState[3]);
        }
    }

    /**
     * The flags are composed in order: the low 16 bits from entityFlags, then category or template
     * flags, then GameScreen.applySavedBits for assigned ids. The later steps depend on the final
     * flags, so this order matters.
     */
    final void setupEntity(int category, int id, int px, int py, int sprite, int entityFlags, int page) {
        this.categoryId = category;
        this.objectId = id;
        this.flags = 0;
        this.flags |= 0xffff & entityFlags;
        int baseFlags = this.flags;
        int extraFlags;
        // Units take their extra flags from field 4 of their source template, or none when
        // getSourceId is -1. Other objects take category field 9.
        if (isUnitCategory(this.categoryId)) {
            int sourceId = getSourceId();
            extraFlags = sourceId >= 0 ? Unit.getTemplateValue(sourceId, 4) : 0;
        } else {
            extraFlags = getCategoryAttr(9);
        }
        this.flags = extraFlags | baseFlags;
        this.objectId = packValue(page, id);
        if (!isUnassigned()) {
            this.flags = GameScreen.applySavedBits(this.objectId, this.flags);
        }
        behaviorId = getCategoryAttr(6);
        // A motion block is only created for flag 0x400000. moveBy and moveToPixel fall back to
        // whole-pixel movement without it.
        if ((this.flags & 0x400000) != 0 && motionState == null) {
            motionState = new int[10];
        }
        resizeBounds(getCategoryAttr(7), getCategoryAttr(8));
        // Flag 0x200000 snaps the spawn point to its tile's screen position, 22 pixels down.
        if ((this.flags & 0x200000) != 0) {
            int col = GameScreen.screenToTileCol(px, py);
            int row = GameScreen.screenToTileRow(px, py);
            px = GameScreen.tileToScreenX(col, row);
            py = GameScreen.tileToScreenY(col, row) + 22;
        }
        // Position is passed in 8-bit fixed point. moveToPixel moves back to the origin first, so
        // the bounds follow the new position.
        moveToPixel(px << 8, py << 8);
        this.spriteId = sprite;
        int animatorCount = getCategoryAttr(0);
        animators = new Animation[animatorCount];
        // Only one node is acquired, whatever the count. The first node acquired becomes the main
        // animator, and flag 16 is added to it.
        if (animatorCount > 0) {
            Animation node = GameScreen.acquireItem();
            if (subCount == 0) {
                animator = node;
            }
            animators[subCount++] = node;
            node.addFlags(16);
            animator.selectIndex(this.spriteId, true);
        }
        groupId = getCategoryAttr(10);
        state = 0;
        slotIndex = -1;
        // Objects spawned with 0x1000000 claim a map slot right away.
        if ((this.flags & 0x1000000) != 0) {
            claimSlot();
        }
        int color = getCategoryAttr(5);
        if (color >= 0) {
            animator.palette = color;
        }
    }

    /**
     * Reads a spawn record: [0] category, [1] id, [2] x, [3] y, [5] sprite, [6] flags, and
     * parameters from offset + 8 onward. length - 8 parameters are copied.
     */
    void setupEntityFromArray(short[] data, int length, int offset, int page) {
        int paramCount = length - 8;
        if (paramCount > 0) {
            int paramStart = offset + 8;
            allocParams(paramCount);
            if (paramCount > 0) {
                for (int k = 0; k < paramCount; k++) {
                    params[k] = data[paramStart + k];
                }
                if (this instanceof Unit) {
                    params[0] = packValue(page, params[0]);
                }
            }
        }
        // Setup must come first because behaviorId is only known afterwards. Behavior 8 then turns
        // params[0] into an index of the level data.
        setupEntity(data[offset], data[offset + 1], data[offset + 2], data[offset + 3], data[offset + 5], data[offset + 6], page);
        if (behaviorId == 8) {
            params[0] = GameScreen.lookupLevelIndex(GameScreen.levelData, params[0]);
        }
    }

    /**
     * Writes back savedTile and keeps only the low 2 bits of the cell, but only when the cell's
     * slot bits equal this slot. Returns whether it did so.
     */
    protected final boolean restoreTile(int col, int row, int slot) {
        boolean restored;
        if ((GameScreen.getCellValue(col, row) & 0xfc) == (slot & 0x3f) << 2) {
            GameScreen.setTileAt(col, row, GameScreen.getCellValue(col, row) & 3, savedTile);
            restored = true;
        } else {
            restored = false;
        }
        return restored;
    }

    /**
     * Adding the shifted slot works because isSlotFree guarantees the slot bits are zero. The tile
     * is saved first so restoreTile can put it back.
     */
    protected final boolean claimTile(int col, int row, int slot) {
        boolean claimed;
        if (GameScreen.isSlotFree(col, row)) {
            savedTile = GameScreen.getTileAt(col, row);
            GameScreen.setCellValue(col, row, ((slot & 0x3f) << 2) + GameScreen.getCellValue(col, row));
            claimed = true;
        } else {
            claimed = false;
        }
        return claimed;
    }

    public final boolean isUnit() {
        return this instanceof Unit;
    }

    /**
     * Moves to an absolute fixed-point position in two relative steps: back to the origin, then to
     * the target. With x = 10 and no motion block, moving to 30 << 8 goes to 0 and then to 30, and
     * bounds shift by the pixel change. The tile is released before and reclaimed after.
     */
    protected void moveToPixel(int px, int py) {
        if (slotIndex != -1) {
            unclaimTile();
        }
        moveBy(-(motionState != null ? motionState[4] : x << 8), -(motionState != null ? motionState[5] : y << 8));
        moveBy(px, py);
        if (slotIndex != -1) {
            placeSlot();
        }
    }

    /**
     * Steers toward a fixed-point target. The sign test runs only on the axis with the larger
     * remaining distance, and gives 4 (x) or 8 (y) when velocity points away from the target,
     * meaning it has passed it.
     */
    public final int steerTowards(int targetX, int targetY) {
        int dx = targetX - (motionState[4] + motionState[2]);
        int dy = targetY - (motionState[5] + motionState[3]);
        int overshoot;
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (motionState[2] > 0 && dx < 0 || motionState[2] < 0 && dx > 0) {
                overshoot = 4;
            } else {
                overshoot = 0;
            }
        } else if (motionState[3] > 0 && dy < 0 || motionState[3] < 0 && dy > 0) {
            overshoot = 8;
        } else {
            overshoot = 0;
        }
        // After passing the target, velocity is set to close the remaining gap in one step less
        // the acceleration, clamped to ±3072, that is 12 pixels per step.
        if ((overshoot & 0xc) != 0) {
            motionState[2] = targetX - motionState[4] - motionState[0];
            motionState[3] = targetY - motionState[5] - motionState[1];
            if (motionState[2] > 3072) {
                motionState[2] = 3072;
            } else if (motionState[2] < -3072) {
                motionState[2] = -3072;
            }
            if (motionState[3] > 3072) {
                motionState[3] = 3072;
            } else if (motionState[3] < -3072) {
                motionState[3] = -3072;
            }
        }
        // Bits 0 and 2 report that x equals the target, bits 1 and 3 that y does, and the
        // overshoot bits are merged in. Callers test the result with & 3.
        return (x << 8 == targetX ? 5 : 0) | overshoot | (y << 8 == targetY ? 10 : 0);
    }

    /**
     * Opens or closes a door-like object. If it already is in the requested state (open in state
     * 14 with 0x40, closed in 13 without), only the busy bit 0x100 is cleared. Otherwise the
     * animation pair from table 10 plays with a sound, and closing also claims the footprint.
     */
    final void resolveStep(boolean open) {
        if (open && state == 14 && (flags & 0x40) != 0 || !open && state == 13 && (flags & 0x40) == 0) {
            flags &= ~0x100;
        } else {
            int row = getTableValue(toTypeIndex(behaviorId), computeSlotCode(), 0);
            int closeAnim = getTableValue(10, row, 1);
            int closeNext = getTableValue(10, row, 3);
            int openAnim = getTableValue(10, row, 0);
            int openNext = getTableValue(10, row, 2);
            int sound = getTableValue(10, row, 6);
            if (open) {
                GameScreen.playSound(sound);
                beginTransition(openAnim, openNext, 14);
            } else {
                int width = params[1];
                int height = params[2];
                GameScreen.playSound(sound);
                beginTransition(closeAnim, closeNext, 13);
                paintFootprint(width, height);
            }
            flags |= 0x100;
        }
    }

    final void setParams(int[] values, int count) {
        allocParams(count);
        if (count > 0) {
            for (int k = 0; k < count; k++) {
                params[k] = values[k];
            }
        }
    }

    /**
     * Runs once per frame. Sub-animator bindings are refreshed, the behavior's state machine runs,
     * and the screen rect is updated. Pending one-shot requests are then cleared, which is why the
     * early returns also call updateScreenRect and clearFlags.
     */
    void tick() {
        int oldest = -1;
        updateLoops();
        switch (behaviorId) {
            // Behavior 8 is a pickup or exit marker tied to a level-data entry in params[0].
            case 8: {
                int entry = params[0];
                int col = GameScreen.screenToTileCol(this.x, this.y);
                int row = GameScreen.screenToTileRow(this.x, this.y);
                if ((flags & 0x40000) != 0 && !animator.hasHitBox()) {
                    animator.setHitBoxFrom(boundsRect, col, row, 2);
                }
                // On first tick the object registers in activeObjects. When the pool is full, the
                // entry with the smallest lastTick is stopped and replaced; <= makes the last one
                // win on ties.
                if (state == 0) {
                    state = 4;
                    timer = 0;
                    lastTick = GameScreen.getTickCount();
                    if (activeCount >= activeObjects.length) {
                        int minTick = Integer.MAX_VALUE;
                        for (int k = 0; k < activeCount; k++) {
                            if (activeObjects[k].lastTick <= minTick) {
                                minTick = activeObjects[k].lastTick;
                                oldest = k;
                            }
                        }
                        removeActive(oldest, true);
                    }
                    activeObjects[activeCount++] = this;
                    break;
                }
                // State 1 releases the level entry and removes the object from the pool without
                // stopping it again.
                if (state == 1) {
                    GameScreen.releaseLevelEntry(GameScreen.levelData, entry);
                    int self = 0;
                    while (true) {
                        if (self >= activeCount) {
                            self = -1;
                            break;
                        }
                        if (activeObjects[self] == this) {
                            break;
                        }
                        self++;
                    }
                    removeActive(self, false);
                    break;
                }
                if (state == 8) {
                    state = 4;
                    timer = 0;
                    break;
                }
                // State 4 reads the entry's three animations (opening, pickup, idle) and its
                // palette each tick.
                if (state == 4) {
                    int entryRow = GameScreen.getTableEntry(GameScreen.lookupLevelEntry(GameScreen.levelData, entry, 0), 2);
                    int openingAnim = GameScreen.getEntryAnim(entryRow, 0);
                    int idleAnim = GameScreen.getEntryAnim(entryRow, 2);
                    int pickupAnim = GameScreen.getEntryAnim(entryRow, 1);
                    animator.palette = GameScreen.getEntryAnim(entryRow, 3);
                    if (this.spriteId == idleAnim) {
                        if ((flags & 0x20) == 0) {
                            // Chebyshev distances from this tile to the player's target tile and
                            // destination tile.
                            int targetDistance = Math.max(Math.abs(col - GameScreen.player.targetCol), Math.abs(row - GameScreen.player.targetRow));
                            int destDistance = Math.max(Math.abs(col - GameScreen.player.destCol), Math.abs(row - GameScreen.player.destRow));
                            GameScreen.copyShorts(GameScreen.levelData[entry], GameScreen.scratchBuffer);
                            // Pickup entries switch to the pickup animation and are applied once
                            // when the player is within one tile on both measures and moving.
                            if (GameScreen.isPickup(GameScreen.scratchBuffer)) {
                                if (targetDistance <= 1 && destDistance <= 1 && GameScreen.player.hasMotion()) {
                                    this.spriteId = pickupAnim;
                                    animator.selectIndex(pickupAnim, false);
                                    flags |= 0x100;
                                    activateItem();
                                }
                                break;
                            }
                            // Other entries save and exit once. The timer acts as a latch that is
                            // cleared only after the player moves more than one tile away.
                            if (targetDistance <= 1 && destDistance <= 1 && GameScreen.player.hasMotion()) {
                                if (timer == 0) {
                                    GameScreen.saveAndExit();
                                    timer = 1;
                                }
                                break;
                            }
                            if (targetDistance > 1 && destDistance > 1) {
                                timer = 0;
                            }
                        }
                        break;
                    }
                    // The opening animation gives way to idle when it ends or when the player
                    // targets this exact tile.
                    if (this.spriteId == openingAnim) {
                        if (col == GameScreen.player.targetCol && row == GameScreen.player.targetRow || animator.isOnLastStep()) {
                            this.spriteId = idleAnim;
                            animator.selectIndex(idleAnim, true);
                        }
                        break;
                    }
                    if (this.spriteId == pickupAnim && animator.isOnLastStep()) {
                        stopAction();
                    }
                }
                break;
            }
            // Behavior 9 is a region trigger. spriteId selects the mode and params hold width,
            // height, event id, delay and a bonus gate.
            case 9: {
                int mode = this.spriteId;
                flags &= ~4;
                // When params[4] is set and the bonus is available, the region stops at once.
                if (params[4] != -1 && GameScreen.bonusAvailable) {
                    stopAction();
                    break;
                }
                if (state == 0) {
                    setRectAround(boundsRect, this.x, this.y, params[0], params[1]);
                    // At setup the region rectangle is built, y is raised by 22, and params[2] is
                    // replaced by a preloaded event index, or -1.
                    this.y -= 22;
                    int itemId = params[2];
                    int eventIndex;
                    if (itemId > 0) {
                        eventIndex = resolveEventIndex(itemId);
                        GameScreen.preloadScript(eventIndex);
                    } else {
                        eventIndex = -1;
                    }
                    params[2] = eventIndex;
                    state = 4;
                    // Mode 4 fires once right after setup, if no script is running.
                    if (mode == 4 && !GameScreen.isScriptRunning()) {
                        flags &= ~0x100;
                        issueMove();
                    }
                    break;
                }
                if (state == 8) {
                    if (--timer <= 0 && !GameScreen.isScriptRunning()) {
                        if (params[2] >= 0) {
                            GameScreen.preloadScript(params[2]);
                        }
                        state = 4;
                        flags &= ~0x100;
                    }
                    break;
                }
                if (GameScreen.player != null && (flags & 0x20) == 0 && !GameScreen.isScriptRunning()) {
                    boolean triggered;
                    // Mode 0 fires when the player's target tile lies inside the width × height
                    // block. The scan stops at the first column equal to the player's column.
                    if (mode == 0) {
                        int width = params[0];
                        int height = params[1];
                        int col = GameScreen.screenToTileCol(this.x, this.y);
                        int row = GameScreen.screenToTileRow(this.x, this.y);
                        int dx = 0;
                        scan: while (true) {
                            if (dx >= width) {
                                triggered = false;
                                break;
                            }
                            if (col + dx == GameScreen.player.targetCol) {
                                for (int dy = 0; dy < height; dy++) {
                                    if (row + dy == GameScreen.player.targetRow) {
                                        triggered = true;
                                        break scan;
                                    }
                                }
                                triggered = false;
                                break;
                            }
                            dx++;
                        }
                    } else if (mode == 2) {
                        // Mode 2 fires only when no unit with behavior 4 exists, and returns early
                        // while one does.
                        for (int k = 0; k < GameScreen.actorCount; k++) {
                            if (GameScreen.actors[k] instanceof Unit && GameScreen.actors[k].behaviorId == 4) {
                                updateScreenRect();
                                clearFlags();
                                return;
                            }
                        }
                        triggered = true;
                    } else {
                        triggered = false;
                    }
                    // lastTick is an edge latch: issueMove runs only on the first tick the
                    // condition holds, and the latch resets when it stops holding.
                    if (triggered) {
                        if (lastTick == 0) {
                            flags &= ~0x100;
                            issueMove();
                        }
                        lastTick = 1;
                        break;
                    }
                    lastTick = 0;
                }
                break;
            }
            // Behavior 11 pushes units out of its footprint. Idle in state 11, it enters state 12
            // for 36 ticks when a push happens, pushing each tick, then plays a sound and returns.
            case 11: {
                int typeIndex = toTypeIndex(behaviorId);
                int slotCode = computeSlotCode();
                int row = getTableValue(typeIndex, slotCode, 0);
                int idleAnim = getTableValue(10, row, 3);
                int activeAnim = getTableValue(10, row, 0);
                int activeNext = getTableValue(10, row, 2);
                int returnAnim = getTableValue(10, row, 1);
                int pushRow = getTableValue(typeIndex, slotCode, 2);
                int sound = getTableValue(10, row, 6);
                if (state == 0) {
                    setRectAround(boundsRect, this.x, this.y, params[1], params[2]);
                    setTileGrid(params[1], params[2]);
                    animator.selectIndex(idleAnim, true);
                    state = 11;
                }
                if (!ensureAnim(idleAnim) && !checkWaiting()) {
                    if (state == 11) {
                        if (pushUnits(pushRow, 36)) {
                            timer = 36;
                            beginTransition(activeAnim, activeNext, 12);
                        }
                        break;
                    }
                    if (state == 12) {
                        pushUnits(pushRow, 36);
                        timer--;
                        if (timer <= 0) {
                            GameScreen.playSound(sound);
                            beginTransition(returnAnim, idleAnim, 11);
                        }
                    }
                }
                break;
            }
            // Behavior 12 pushes on a timer: params[3] ms before the first activation, 24 ticks
            // active, then column 3 of its table, counted directly in ticks, before the next
            // activation.
            case 12: {
                int typeIndex = toTypeIndex(behaviorId);
                int slotCode = computeSlotCode();
                int row = getTableValue(typeIndex, slotCode, 0);
                int idleAnim = getTableValue(10, row, 3);
                int activeAnim = getTableValue(10, row, 0);
                int activeNext = getTableValue(10, row, 2);
                int returnAnim = getTableValue(10, row, 1);
                int pushRow = getTableValue(typeIndex, slotCode, 2);
                int sound = getTableValue(10, row, 6);
                if (state == 0) {
                    setRectAround(boundsRect, this.x, this.y, params[1], params[2]);
                    setTileGrid(params[1], params[2]);
                    timer = (params[3] * Config.tickRate + 500) / 1000;
                    animator.selectIndex(idleAnim, true);
                    state = 11;
                }
                if (!ensureAnim(idleAnim)) {
                    if (!checkWaiting()) {
                        if (state == 11) {
                            timer--;
                            if (timer <= 0) {
                                timer = 24;
                                GameScreen.playSound(sound);
                                beginTransition(activeAnim, activeNext, 12);
                            }
                        } else if (state == 12) {
                            timer--;
                            if (timer <= 0) {
                                timer = getTableValue(typeIndex, slotCode, 3);
                                beginTransition(returnAnim, idleAnim, 11);
                            }
                        }
                    }
                    // Pushing runs in every state but 11, including transition state 6, so units
                    // are also pushed while the animation changes.
                    if (state != 11) {
                        pushUnits(pushRow, 12);
                    }
                }
                break;
            }
            // Behavior 14 is a door whose footprint blocks while closed. Flag 0x40 means open and
            // mirrors saved bit 64, and resolveStep drives the transitions.
            case 14: {
                int row = getTableValue(toTypeIndex(behaviorId), computeSlotCode(), 0);
                int closedAnim = getTableValue(10, row, 3);
                int openAnim = getTableValue(10, row, 2);
                int width = params[1];
                int height = params[2];
                if (state == 0) {
                    System.arraycopy(GameScreen.frameTiles[spriteIndex], 0, boundsRect, 0, 4);
                    if (categoryId == 4) {
                        setTileGrid(width, height);
                    }
                    this.slotIndex = allocSlot(objectId);
                    // Open doors start in state 14. Closed doors claim their footprint and start
                    // in state 13.
                    if ((flags & 0x40) != 0) {
                        animator.selectIndex(openAnim, true);
                        state = 14;
                    } else {
                        flags |= 0x1000000;
                        paintFootprint(width, height);
                        animator.selectIndex(closedAnim, true);
                        state = 13;
                    }
                }
                if (!checkWaiting()) {
                    // In state 13, a set 0x40 is cleared again, the occupied flag 0x1000000 is
                    // set, and saved bit 64 is cleared.
                    if (state == 13) {
                        if ((flags & 0x40) != 0) {
                            flags |= 0x1000000;
                            flags &= ~0x40;
                            flags &= ~0x100;
                            GameScreen.clearFlag(this, -1, 64);
                        }
                        break;
                    }
                    // In state 14 without 0x40, the door marks itself open: flag 0x1000000 is
                    // cleared, 0x40 set, saved bit 64 set and the footprint released.
                    if (state == 14) {
                        if ((flags & 0x40) == 0) {
                            flags &= 0xfeffffff;
                            flags |= 0x40;
                            flags &= ~0x100;
                            GameScreen.setFlagBits(this, -1, 64);
                            clearFootprint(width, height);
                        }
                        break;
                    }
                    // State 1 releases the footprint and frees the slot once.
                    if (state == 1 && this.slotIndex != -1) {
                        clearFootprint(width, height);
                        slotOwners[this.slotIndex] = -1;
                        this.slotIndex = -1;
                    }
                }
                break;
            }
            // Behavior 15 is a switch whose trigger kind is column 2 of its table. It starts open
            // (19) with 0x40 or closed (18) without.
            case 15: {
                int typeIndex = toTypeIndex(behaviorId);
                int slotCode = computeSlotCode();
                int row = getTableValue(typeIndex, slotCode, 0);
                int closedAnim = getTableValue(10, row, 3);
                int anim = getTableValue(10, row, 2);
                int trigger = getTableValue(typeIndex, slotCode, 2);
                if ((flags & 0x40) == 0) {
                    anim = closedAnim;
                }
                if (state == 0) {
                    int startState = (flags & 0x40) != 0 ? 19 : 18;
                    animator.selectIndex(anim, true);
                    state = startState;
                    timer = 0;
                    lastTick = 0;
                    // Trigger 65537 has bit 0x10000 set, so that kind claims a map slot at setup.
                    if ((0x10000 & trigger) != 0) {
                        claimSlot();
                    }
                }
                if (!ensureAnim(anim) && !checkWaiting()) {
                    // While open, a positive timer counts down to finishAction, and a trigger
                    // whose condition in params[2] passes closes the switch early.
                    if (state == 19) {
                        flags &= ~0x100;
                        if (timer > 0) {
                            timer--;
                            if (timer <= 0) {
                                finishAction();
                            }
                        }
                        if (checkTrigger(trigger)) {
                            int condition = params[2];
                            if (condition >= 0 && GameScreen.testCondition(condition)) {
                                finishAction();
                            }
                        }
                        break;
                    }
                    if (state == 18) {
                        flags &= ~0x100;
                        if (checkTrigger(trigger)) {
                            int condition = params[1];
                            // A negative params[1] means no condition. On success the event in
                            // params[3] runs, the timer is set from params[5] ms, and the switch
                            // opens into state 19.
                            if (condition < 0 ? true : GameScreen.testCondition(condition)) {
                                int eventIndex = resolveEventIndex(params[3]);
                                if (eventIndex >= 0) {
                                    GameScreen.preloadScript(eventIndex);
                                    GameScreen.runScript(eventIndex, true);
                                }
                                timer = (params[5] * Config.tickRate + 500) / 1000;
                                int openRow = getTableValue(toTypeIndex(behaviorId), computeSlotCode(), 0);
                                int openAnim = getTableValue(10, openRow, 0);
                                int openNext = getTableValue(10, openRow, 2);
                                GameScreen.playSound(getTableValue(10, openRow, 6));
                                flags |= 0x100;
                                beginTransition(openAnim, openNext, 19);
                                GameScreen.setFlagBits(this, -1, 64);
                            } else if (lastTick == 0) {
                                int eventIndex = resolveEventIndex(params[3]);
                                if (eventIndex >= 0) {
                                    GameScreen.preloadScript(eventIndex);
                                    GameScreen.runScript(eventIndex, true);
                                }
                            }
                            lastTick = 1;
                            break;
                        }
                        lastTick = 0;
                    }
                }
                break;
            }
            // Behavior 16 fires once. It waits in state 13 for a raised 0x1000000, shoots,
            // resolves the attack and fires type-1047 layer rows, then fades out whichever way the
            // attack went.
            case 16: {
                int typeIndex = toTypeIndex(behaviorId);
                int slotCode = computeSlotCode();
                int row = getTableValue(typeIndex, slotCode, 0);
                int idleAnim = getTableValue(10, row, 3);
                int attackAnim = getTableValue(10, row, 0);
                int attackNext = getTableValue(10, row, 2);
                int laneId = getTableValue(typeIndex, slotCode, 2);
                int chance = getTableValue(typeIndex, slotCode, 3);
                int attackRow = getTableValue(typeIndex, slotCode, 4);
                int missSound = getTableValue(10, row, 6);
                if (state == 0) {
                    animator.selectIndex(idleAnim, true);
                    state = 13;
                }
                if (!ensureAnim(idleAnim) && !checkWaiting()) {
                    if (state == 13) {
                        if (consumeFlag(16777216)) {
                            fireShot(laneId);
                            resolveAttack(chance, attackRow, attackAnim, attackNext, missSound);
                            GameScreen.setFlagBits(this, -1, 8);
                            applyTrigger(1047, objectId);
                        }
                        break;
                    }
                    if (state == 14) {
                        flags |= 0x100;
                        GameScreen.setFlagBits(this, -1, 8);
                        startFadeOut();
                        break;
                    }
                    if (state == 15) {
                        flags |= 0x100;
                        GameScreen.setFlagBits(this, -1, 8);
                        startFadeOut();
                    }
                }
                break;
            }
            // Behavior 17 fires while its counter allows it. Each request spends one unit through
            // adjustCounter, and after the attack it moves to draw group 5.
            case 17: {
                int typeIndex = toTypeIndex(behaviorId);
                int slotCode = computeSlotCode();
                int row = getTableValue(typeIndex, slotCode, 0);
                int idleAnim = getTableValue(10, row, 3);
                int attackAnim = getTableValue(10, row, 0);
                int attackNext = getTableValue(10, row, 2);
                int returnAnim = getTableValue(10, row, 1);
                int laneId = getTableValue(typeIndex, slotCode, 2);
                int chance = getTableValue(typeIndex, slotCode, 3);
                int attackRow = getTableValue(typeIndex, slotCode, 4);
                int origin = getTableValue(typeIndex, slotCode, 5);
                int missSound = getTableValue(10, row, 6);
                if (state == 0) {
                    GameScreen.setOrigin(this, origin);
                    animator.selectIndex(idleAnim, true);
                    state = 13;
                } else if (state == 1) {
                    break;
                }
                if (!ensureAnim(idleAnim) && !checkWaiting()) {
                    if (state == 13) {
                        if (consumeFlag(16777216)) {
                            // Without a remaining unit, the return animation plays once in front
                            // of idle, and only when idle is showing.
                            if (GameScreen.adjustCounter(this, -1)) {
                                fireShot(laneId);
                                resolveAttack(chance, attackRow, attackAnim, attackNext, missSound);
                                GameScreen.fireTrigger(1036, objectId);
                                break;
                            }
                            if (returnAnim > 0 && animator.scene.getSequence() == idleAnim) {
                                animator.setPendingIndex(returnAnim, idleAnim);
                            }
                        }
                        break;
                    }
                    if (state == 14) {
                        resetToIdle();
                        break;
                    }
                    if (state == 15) {
                        resetToIdle();
                    }
                }
                break;
            }
            // Behavior 19 shows an on or off animation per params[1] and blocks a params[2] ×
            // params[3] footprint. The animation is forced back each tick, and a raised request
            // applies item effects for this object.
            case 19: {
                int row = getTableValue(toTypeIndex(behaviorId), computeSlotCode(), 0);
                int offAnim = getTableValue(10, row, 3);
                int onAnim = getTableValue(10, row, 0);
                int mode = params[1];
                int width = params[2];
                int height = params[3];
                if (state == 0) {
                    if (mode == 1) {
                        animator.selectIndex(onAnim, true);
                    } else if (mode == 0) {
                        animator.selectIndex(offAnim, true);
                    }
                    this.slotIndex = allocSlot(objectId);
                    flags |= 0x1000000;
                    paintFootprint(width, height);
                    state = 4;
                } else if (state == 1 && this.slotIndex != -1) {
                    clearFootprint(width, height);
                    slotOwners[this.slotIndex] = -1;
                    this.slotIndex = -1;
                }
                if (mode == 0 && animator.scene.getSequence() != offAnim) {
                    animator.selectIndex(offAnim, true);
                } else if (mode == 1 && animator.scene.getSequence() != onAnim) {
                    animator.selectIndex(onAnim, true);
                }
                if (consumeFlag(16777216)) {
                    applyItemEffects(objectId);
                }
                break;
            }
            default:
                break;
        }
        // clearFlags runs after the behavior, so a request not consumed during this tick is
        // dropped.
        updateScreenRect();
        clearFlags();
    }

    /**
     * With flag 0x20000, sets screenRect from the current frame's bounds, which computeBounds
     * leaves in GameScreen.boundsRect as x, y, width, height.
     */
    protected void updateScreenRect() {
        if ((flags & 0x20000) != 0) {
            if (screenRect == null) {
                screenRect = new short[4];
            }
            Animation node = this.animator;
            node.updateFrame();
            GameScreen.computeBounds(node.scene.getAnimation(), node.scene.getSequence(), node.scene.getFrame(), 0);
            // For these objects the frame bounds are merged with an extra rectangle: a marker from
            // sheet 553 for the leader or sheet 549 for the current target. Otherwise the extra
            // rectangle stays all zeros, so the union also covers the origin.
            if (isHighlighted() || behaviorId == 8 || isLeader() || this == Unit.currentTarget) {
                int[] extra = new int[4];
                if (isLeader()) {
                    GameScreen.getSheet(553).computeBoundsScaled(extra, 0, 0, 0, 0);
                } else if (this == Unit.currentTarget) {
                    GameScreen.getSheet(549).computeBoundsScaled(extra, 26, 0, 0, 0);
                }
                // Width and height are turned into right and bottom for the union, then back
                // again.
                GameScreen.boundsRect[2] += GameScreen.boundsRect[0];
                GameScreen.boundsRect[3] += GameScreen.boundsRect[1];
                GameScreen.boundsRect[0] = GameScreen.boundsRect[0] < extra[0] ? GameScreen.boundsRect[0] : extra[0];
                GameScreen.boundsRect[1] = GameScreen.boundsRect[1] < extra[1] ? GameScreen.boundsRect[1] : extra[1];
                GameScreen.boundsRect[2] = GameScreen.boundsRect[2] > extra[2] ? GameScreen.boundsRect[2] : extra[2];
                GameScreen.boundsRect[3] = GameScreen.boundsRect[3] > extra[3] ? GameScreen.boundsRect[3] : extra[3];
                GameScreen.boundsRect[2] -= GameScreen.boundsRect[0];
                GameScreen.boundsRect[3] -= GameScreen.boundsRect[1];
            }
            int left = GameScreen.boundsRect[0];
            int top = GameScreen.boundsRect[1];
            // A mirrored frame flips around x: left -10 with width 30 becomes -(−10 + 30) = -20.
            int mirroredLeft = (node.scene.getTransform() & 1) != 0 ? -(left + GameScreen.boundsRect[2]) : left;
            screenRect[0] = (short) (mirroredLeft + x);
            screenRect[1] = (short) (top + y);
            screenRect[2] = (short) (screenRect[0] + GameScreen.boundsRect[2]);
            screenRect[3] = (short) (screenRect[1] + GameScreen.boundsRect[3]);
            if (isHighlighted()) {
                screenRect[0] -= 5;
                screenRect[1] -= 5;
                screenRect[2] += 5;
                screenRect[3] += 5;
            }
        }
        // Objects that have reached state 1 give up their tile here.
        if (state == 1 && slotIndex != -1) {
            unclaimTile();
        }
    }

    public final void setMirrored(boolean mirrored) {
        animator.setMirrored(mirrored);
    }

    /**
     * True only for the player against a category 6 or 7 object in state 13.
     */
    public boolean isTargetOf(Unit unit) {
        return unit == GameScreen.player && (categoryId == 7 || categoryId == 6) && state == 13;
    }

    /**
     * Restores the tile under the object only when the tile's slot still points to it.
     */
    public void unclaimTile() {
        int col = getTileCol();
        int row = getTileRow();
        if (getObjectAt(col, row) == this) {
            restoreTile(col, row, slotIndex);
        }
    }

    void placeHitBox() {
        short[] rect = screenRect != null ? screenRect : boundsRect;
        animator.setHitBoxFrom(rect, getTileCol(), getTileRow(), 0);
    }

    /**
     * Tags an id with this object's own page.
     */
    final int packFor(int id) {
        return packValue(extractPage(objectId), id);
    }

    /**
     * Sub-animators from index 1 up follow the object's own binding: unbound when loopHandle is
     * -1, bound to draw group entries otherwise.
     */
    void updateLoops() {
        int k = 1;
        if (animators != null && animators.length > 1) {
            if (loopHandle == -1) {
                for (; k < subCount; k++) {
                    if (animators[k] != null && animators[k].groupEntry != -1) {
                        GameScreen.unbindAnimEntry(animators[k].drawGroup, animators[k].groupEntry);
                    }
                    animators[k].groupEntry = -1;
                }
            } else if (loopHandle != -1) {
                for (; k < subCount; k++) {
                    if (animators[k] != null && animators[k].groupEntry == -1) {
                        animators[k].groupEntry = GameScreen.bindAnimEntry(animators[k].drawGroup, 3, animators[k].poolHandle);
                    }
                }
            }
        }
    }

    final int getCategoryAttr(int field) {
        return GameScreen.getCategoryValue(categoryId, field);
    }

    final int getParam(int index) {
        return params[index];
    }

    /**
     * Only changes group when the group differs and the object is bound. Sub-animators are
     * unbound, the object rebinds under the new group, and the subs bind again. Unbound objects
     * keep their old groupId.
     */
    final void setGroup(int group) {
        if (this.groupId != group && loopHandle != -1) {
            GameScreen.unbindAnimEntry(this.groupId, loopHandle);
            loopHandle = -1;
            updateLoops();
            this.groupId = group;
            loopHandle = GameScreen.bindAnimEntry(this.groupId, 2, objectId);
            updateLoops();
        }
    }

    /**
     * Returns whether any bit of mask was pending and clears those bits, so each request is seen
     * once.
     */
    protected final boolean consumeFlag(int mask) {
        boolean set = (pendingFlags & mask) != 0;
        pendingFlags &= ~mask;
        return set;
    }

    public final void raiseFlag(int mask) {
        pendingFlags |= mask;
    }

    /**
     * Flag 0x200 draws a single plain frame. Flag 4 tiles the frame over tileGrid cols × rows, using
     * the step offsets, and then draws the interaction bubble.
     */
    void draw(Graphics graphics) {
        // The tiling loop draws rows within each column, stepping by the row step. After each
        // column it restarts from the column's start plus the column step. A 2 × 2 grid at (100,
        // 200) draws (100, 200), (56, 222), then (144, 222), (100, 244).
        if ((flags & 0x200) != 0) {
            if (animator != null && animator.scene.getAnimation() != null) {
                animator.setPosition(this.x, this.y);
                animator.render(graphics);
            }
        } else {
            if ((flags & 4) != 0) {
                if (animator == null || animator.scene.getAnimation() == null) {
                    return;
                }
                animator.addFlags(3);
                animator.palette = palette;
                int drawX = this.x;
                int drawY = this.y;
                short cols = tileGrid == null ? 1 : tileGrid[0];
                short rows = tileGrid == null ? 1 : tileGrid[1];
                short colStepX = tileGrid == null ? 0 : tileGrid[2];
                short colStepY = tileGrid == null ? 0 : tileGrid[3];
                short rowStepX = tileGrid == null ? 0 : tileGrid[4];
                short rowStepY = tileGrid == null ? 0 : tileGrid[5];
                int column = 0;
                int lineY = drawY;
                int lineX = drawX;
                while (column < cols) {
                    for (int r = 0; r < rows; r++) {
                        animator.setPosition(drawX, drawY);
                        animator.render(graphics);
                        drawX += rowStepX;
                        drawY += rowStepY;
                    }
                    drawX = lineX + colStepX;
                    drawY = lineY + colStepY;
                    column++;
                    lineY = drawY;
                    lineX = drawX;
                }
                // Bubbles are chosen in priority order: completed entry, usable item, unit with a
                // spawn, then behavior 7. The adjacent variant animates, and the others reset to
                // their first sequence.
                if (!GameScreen.isScriptRunning()) {
                    boolean adjacent = GameScreen.player.isAdjacentTo(this);
                    SpriteSheet sheet = animator.scene.getAnimation();
                    int[] anchors = sheet.getAnchorPoints(sheet.getFrameId(animator.scene.getSequence(), 0));
                    int offsetX = 0;
                    if (anchors != null) {
                        offsetX = anchors[0];
                    }
                    boolean targetBusy;
                    // The item and spawn bubbles use their idle form while the current target is a
                    // category 6 or 7 object.
                    if (Unit.currentTarget != null && (Unit.currentTarget.categoryId == 6 || Unit.currentTarget.categoryId == 7)) {
                        targetBusy = true;
                    } else {
                        targetBusy = false;
                    }
                    if (GameScreen.hasCompletedEntry(objectId)) {
                        if (adjacent) {
                            if (GameScreen.bubbles[5].scene.getSequence() != 5) {
                                GameScreen.bubbles[5].selectIndex(5, true);
                            } else {
                                GameScreen.bubbles[5].tick();
                            }
                            GameScreen.bubbles[5].setPosition(this.x, screenRect[1] - 5);
                            GameScreen.bubbles[5].render(graphics);
                        } else {
                            GameScreen.bubbles[4].selectIndex(4, true);
                            GameScreen.bubbles[4].setPosition(this.x, screenRect[1] - 5);
                            GameScreen.bubbles[4].render(graphics);
                        }
                    } else if (hasUsableItem(objectId)) {
                        if (adjacent && !targetBusy) {
                            if (GameScreen.bubbles[1].scene.getSequence() != 2) {
                                GameScreen.bubbles[1].selectIndex(2, true);
                            } else {
                                GameScreen.bubbles[1].tick();
                            }
                            GameScreen.bubbles[1].setPosition(offsetX + this.x, screenRect[1] - 5);
                            GameScreen.bubbles[1].render(graphics);
                            GameScreen.bubbleHover = true;
                        } else {
                            GameScreen.bubbleHover = false;
                            GameScreen.bubbles[0].selectIndex(0, true);
                            GameScreen.bubbles[0].setPosition(offsetX + this.x, screenRect[1] - 5);
                            GameScreen.bubbles[0].render(graphics);
                        }
                    } else if (this instanceof Unit && hasSpawn(objectId)) {
                        if (adjacent && !targetBusy) {
                            if (GameScreen.bubbles[13].scene.getSequence() != 14) {
                                GameScreen.bubbles[13].selectIndex(14, true);
                            } else {
                                GameScreen.bubbles[13].tick();
                            }
                            GameScreen.bubbles[13].setPosition(offsetX + this.x, screenRect[1] - 5);
                            GameScreen.bubbles[13].render(graphics);
                            GameScreen.bubbleLocked = true;
                        } else {
                            GameScreen.bubbles[12].selectIndex(12, true);
                            GameScreen.bubbles[12].setPosition(offsetX + this.x, screenRect[1] - 5);
                            GameScreen.bubbles[12].render(graphics);
                            GameScreen.bubbleLocked = false;
                        }
                    } else if (behaviorId == 7) {
                        if (adjacent) {
                            if (GameScreen.bubbles[9].scene.getSequence() != 10) {
                                GameScreen.bubbles[9].selectIndex(10, true);
                            } else {
                                GameScreen.bubbles[9].tick();
                            }
                            GameScreen.bubbles[9].setPosition(this.x, screenRect[1] - 5);
                            GameScreen.bubbles[9].render(graphics);
                            GameScreen.bubbleSelected = true;
                        } else {
                            GameScreen.bubbles[8].selectIndex(8, true);
                            GameScreen.bubbles[8].setPosition(this.x, screenRect[1] - 5);
                            GameScreen.bubbles[8].render(graphics);
                            GameScreen.bubbleSelected = false;
                        }
                    }
                }
            }
            // Non-unit behaviors 14 and 17 draw their hit box every frame and clear it again
            // afterwards.
            if (!(this instanceof Unit) && animator != null && (behaviorId == 14 || behaviorId == 17)) {
                placeHitBox();
                animator.drawHitBox(graphics);
                animator.clearHitBox();
            }
        }
    }

    /**
     * True for ids made by nextId: low 16 bits of at least 9999 and page 256.
     */
    public final boolean isUnassigned() {
        return (objectId & 0xffff) >= 9999 && extractPage(objectId) == 256;
    }

    /**
     * Flag 0x40000000 takes the tile from a point 22 pixels above y.
     */
    protected final int getTileCol() {
        return GameScreen.screenToTileCol(x, (flags & 0x40000000) != 0 ? y - 22 : y);
    }

    protected final int getTileRow() {
        return GameScreen.screenToTileRow(x, (flags & 0x40000000) != 0 ? y - 22 : y);
    }

    /**
     * Category 4 objects span params[1] columns and params[2] rows, so these return the last tile
     * on each axis.
     */
    protected final int getRightTile() {
        int col = getTileCol();
        return categoryId == 4 ? col + (params[1] - 1) : col;
    }

    protected final int getBottomTile() {
        int row = getTileRow();
        return categoryId == 4 ? row + (params[2] - 1) : row;
    }

    /**
     * Applies a level entry's effect. Kind 11 heals by a random amount, and other kinds show a
     * message, update the tile map, and then save a checkpoint (kind 12) or set game state 0.
     */
    public final void activateItem() {
        int entry = params[0];
        int row = GameScreen.lookupLevelEntry(GameScreen.levelData, entry, 0);
        int effectId = GameScreen.getTableEntry(row, 0);
        int extraId = GameScreen.getTableEntry(row, 1);
        int kind = GameScreen.getTableEntry(row, 4);
        GameScreen.copyShorts(GameScreen.levelData[entry], GameScreen.scratchBuffer);
        if (kind == 11) {
            int min = GameScreen.getTableEntry(row, 6);
            // Stat 167 is divided by 100 before multiplying, so 150 and 199 both give 1. A base of
            // 512 with stat 200 gives 512 × 2 >> 8 = 4.
            int amount = (min + GameScreen.nextHashedRandom(GameScreen.getTableEntry(row, 7) - min + 1)) * (GameScreen.getPlayer().getStatValue(167) / 100) >> 8;
            if (GameScreen.player.effect != null) {
                GameScreen.player.effect.loadAnimation();
            }
            GameScreen.player.effect = GameScreen.createEffect(effectId, amount, 4, x, boundsRect[1]);
            Unit.addGlobalHealth(amount);
        } else {
            if (effectId >= 0) {
                int count = GameScreen.countItems(GameScreen.levelData, entry);
                Unit player = GameScreen.player;
                // The item count, clamped to 0..4, selects both the prefix and the suffix text id.
                int clamped = GameScreen.clampValue(count, 0, 4);
                int suffix = clamped + 6216;
                GameScreen.startMessage();
                GameScreen.pushMessageText(clamped + 6211);
                if (extraId >= 0) {
                    GameScreen.pushMessageText(extraId);
                }
                GameScreen.pushMessageText(effectId);
                GameScreen.pushMessageText(suffix);
                GameScreen.setSpeaker(player);
            }
            GameScreen.applyTileMapEntry(GameScreen.tileMap, 2, GameScreen.scratchBuffer, 26);
            if (kind == 12) {
                GameScreen.saveCheckpoint();
                GameScreen.markLayerDirty();
            } else {
                GameScreen.setGameState(0);
            }
        }
        // Player flag 128 makes this spawn happen only once.
        if (!GameScreen.player.hasFlag(128)) {
            GameScreen.player.addFlag(128);
            GameScreen.spawnObject(558, 0, 0, GameScreen.player.x, GameScreen.player.y, 7, -1, 1);
        }
        if (kind == 11) {
            GameScreen.playSound(34);
        } else {
            GameScreen.playSound(35);
        }
    }

    /**
     * True when velocity is non-zero on either axis. Only valid for objects with a motion block.
     */
    protected final boolean hasMotion() {
        return motionState[2] != 0 || motionState[3] != 0;
    }

    public final short[] getScreenRect() {
        return screenRect == null ? boundsRect : screenRect;
    }

    /**
     * Units use stat 1 as tier, and other objects use category field 12. pushUnits compares these.
     */
    public final int getTier() {
        return isUnitCategory(categoryId) ? ((Unit) this).getStatValue(1) : getCategoryAttr(12);
    }

    public final boolean isIdle() {
        return cooldownTimer == 0;
    }

    public final void setCooldown() {
        cooldownTimer = 12;
    }

    /**
     * Keeps only pending bits 0x10000, 0x100000 and 0x800000 across ticks.
     */
    protected final void clearFlags() {
        pendingFlags &= 0x910000;
    }

    boolean canAct() {
        return true;
    }

    int getSourceId() {
        return -1;
    }

    /**
     * Generated objects mark 0x20 locally. Objects with a level id record bit 32 through
     * setFlagBits.
     */
    protected void stopAction() {
        flags &= ~0x100;
        if (isUnassigned()) {
            flags |= 0x20;
        } else {
            GameScreen.setFlagBits(this, -1, 32);
        }
    }

    public boolean isHighlighted() {
        return false;
    }

    public boolean isLeader() {
        return this == GameScreen.leader;
    }

    public boolean isBlocking() {
        return false;
    }

    public boolean isDying() {
        return false;
    }

    /**
     * Selectable when flag 0x20 is set or when adjustCounter with 0 returns true.
     */
    boolean canSelect() {
        return (flags & 0x20) != 0 || GameScreen.adjustCounter(this, 0);
    }

    /**
     * Moves by a fixed-point delta and returns whether the pixel position changed. Bounds are
     * shifted by the change in whole pixels.
     */
    public boolean moveBy(int dx, int dy) {
        int oldX = this.x;
        int oldY = this.y;
        prevX = oldX;
        prevY = oldY;
        if (motionState != null) {
            motionState[4] += dx;
            motionState[5] += dy;
            // Adding 128 before shifting rounds to the nearest pixel: 0x0A80 becomes 11.
            this.x = motionState[4] + 128 >> 8;
            this.y = motionState[5] + 128 >> 8;
            // Flag 0x8000000 clamps to worldBounds and takes priority over 0x4000000, which clamps
            // to GameScreen.viewRect. The half-width is at least 32, and y is the bottom edge,
            // so the top limit adds the full height.
            if ((flags & 0x4000000) != 0 || (flags & 0x8000000) != 0) {
                int halfWidth = getWidth() >> 1;
                if (halfWidth < 32) {
                    halfWidth = 32;
                }
                int height = getHeight();
                int clampedX = this.x;
                int clampedY = this.y;
                if ((flags & 0x8000000) != 0) {
                    clampedX = GameScreen.clampValue(this.x, worldBounds[0] + halfWidth, worldBounds[2] - halfWidth);
                    clampedY = GameScreen.clampValue(this.y, worldBounds[1] + height, worldBounds[3]);
                } else if ((flags & 0x4000000) != 0) {
                    clampedX = GameScreen.clampValue(this.x, GameScreen.viewRect[0] + halfWidth, GameScreen.viewRect[2] - halfWidth);
                    clampedY = GameScreen.clampValue(this.y, GameScreen.viewRect[1] + height, GameScreen.viewRect[3]);
                }
                if (clampedX != this.x) {
                    this.x = clampedX;
                    motionState[4] = clampedX << 8;
                }
                if (clampedY != this.y) {
                    this.y = clampedY;
                    motionState[5] = clampedY << 8;
                }
            }
        } else {
            // Without a motion block the shift floors each delta and drops its fraction, so a
            // delta of 0x80 moves nothing and -1 moves one pixel left.
            this.x += dx >> 8;
            this.y += dy >> 8;
        }
        boolean moved;
        if (oldX == this.x && oldY == this.y) {
            moved = false;
        } else {
            int shiftX = this.x - oldX;
            int shiftY = this.y - oldY;
            boundsRect[0] += shiftX;
            boundsRect[1] += shiftY;
            boundsRect[2] += shiftX;
            boundsRect[3] += shiftY;
            moved = true;
        }
        return moved;
    }

    /**
     * Resolves the sprite source: by category, source template and slot code when spriteIndex is
     * -1, otherwise from the tile sprite tables. A template, when present, replaces the sheet and
     * sets the bounds to 64 × 64.
     */
    void loadAnimation() {
        int[] spriteInfo;
        int templateId;
        if (spriteIndex == -1) {
            int sourceId;
            if (isUnitCategory(categoryId)) {
                sourceId = getSourceId();
            } else {
                sourceId = -1;
            }
            int slotCode = isCharacterType(behaviorId) ? computeSlotCode() : -1;
            spriteInfo = GameScreen.resolveSpriteInfo(categoryId, sourceId, slotCode);
            if (sourceId != -1) {
                templateId = Unit.getTemplateValue(sourceId, 5);
            } else {
                templateId = -1;
            }
        } else {
            spriteInfo = GameScreen.getTileSpriteInfo(spriteIndex);
            templateId = GameScreen.getTileTemplate(spriteIndex);
        }
        if (templateId != -1) {
            if (templateId == 78) {
                templateId = 95;
            }
            int sheetIndex = Animation.getTableEntry(templateId, 0, 0);
            palette = 0;
            animator.setTemplateId(templateId);
            animator.setContent(GameScreen.getSprite(2, sheetIndex));
            resizeBounds(64, 64);
        } else {
            palette = spriteInfo[1];
            int sheetId = spriteInfo[0];
            if (sheetId >= 0) {
                animator.setContent(GameScreen.getSheet(sheetId));
                animator.selectIndex(spriteId, true);
            }
            // Bounds marked with -1 are filled from the sequence's extents. Right and bottom are
            // derived from the updated left and top.
            if (getWidth() == -1 || getHeight() == -1) {
                GameScreen.computeBounds(animator.scene.getAnimation(), animator.scene.getSequence());
                boundsRect[0] = (short) (boundsRect[0] + GameScreen.boundsRect[0]);
                boundsRect[1] = (short) (boundsRect[1] + GameScreen.boundsRect[1]);
                boundsRect[2] = (short) (boundsRect[0] + GameScreen.boundsRect[2]);
                boundsRect[3] = (short) (boundsRect[1] + GameScreen.boundsRect[3]);
            }
        }
        // Character types then take the animation in column 3 of their table 10 row as their
        // sprite id.
        if (isCharacterType(behaviorId)) {
            spriteId = getParamFor(behaviorId, computeSlotCode(), 3);
        }
    }

    /**
     * Returns the object to its pooled blank state. The slot is freed in slotOwners but the map
     * tile is left as it is. Animation nodes go back to the pool, and facing returns to 3.
     */
    void reset() {
        tileGrid = null;
        if (this.slotIndex != -1) {
            slotOwners[this.slotIndex] = -1;
            this.slotIndex = -1;
        }
        facing = 3;
        x = 0;
        y = 0;
        boundsRect[3] = 0;
        boundsRect[2] = 0;
        boundsRect[1] = 0;
        boundsRect[0] = 0;
        screenRect = null;
        motionState = null;
        flags = 0;
        params = null;
        timer = 0;
        lastTick = 0;
        state = 0;
        returnState = 0;
        pendingFlags = 0;
        spriteIndex = -1;
        loopHandle = -1;
        for (int k = 0; k < subCount; k++) {
            GameScreen.releaseItem(animators[k].poolHandle);
            animators[k] = null;
        }
        animator = null;
        animators = null;
        subCount = 0;
    }

    public final void setSecondParam(int value) {
        params[1] = value;
    }
}
