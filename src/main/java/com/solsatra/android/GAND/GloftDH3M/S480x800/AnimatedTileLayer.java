/*
 * Keeps three kinds of state behind one class. Each instance plays one sequence of a SpriteSheet:
 * advanceTime moves the frame and repeat counters, and render paints the current frame. The static
 * layer code keeps an off-screen buffer for each layer that wraps around at its edges. Each frame
 * it repaints only the strips the view has newly exposed, then copies the view out of the buffer
 * in up to four pieces. The static sound code lets queuePlay and queueStop add events to per-slot
 * ring queues, and processEvents drains them to drive Player objects, either on the worker thread
 * in run or inline through kickWorker. initLayers must run before any layer call, and initPlayers
 * before any sound call.
 */
package com.solsatra.android.GAND.GloftDH3M.S480x800;

import app.media.Player;
import app.media.PlayerFactory;
import app.port.ui.Graphics;
import app.port.ui.Image;

import java.io.ByteArrayInputStream;

public final class AnimatedTileLayer implements Runnable {
   /**
    * Draw position passed to paintAnimFrame; set by setOffset or the three-argument constructor.
    */
   private int offsetX;
   private int offsetY;
   public SpriteSheet animation;
   /**
    * NO_SEQ (-1) means nothing is selected; render, advanceTime, getFrameCount and
    * getFrameDuration all test for a non-negative value first.
    */
   private int sequenceIndex;
   private int frameIndex;
   /**
    * Milliseconds gathered for the current frame; advanceTime uses up whole frame durations from
    * it before adding the new elapsed time.
    */
   public int frameTimer;
   /**
    * Stored in the swapped coding that setTransform writes, and passed unchanged to
    * paintAnimFrame.
    */
   private int transform;
   /**
    * Loops still to play after the current one: 0 ends the sequence on its last frame, and a
    * negative value repeats forever.
    */
   private int repeatCount;
   private boolean finished;
   /**
    * -1 means draw with the sheet's own palette; any other value is swapped in around the paint in
    * render.
    */
   private int overridePalette;
   private int overlayColor;
   private int overlayLevel;
   /**
    * Six ints filled by dequeueEvent: the five event fields, then at [5] the queue length before
    * the removal; processEvents reuses it for every slot.
    */
   private static int[] eventBuffer;
   private static Player[] players;
   private static Player[] cachedPlayers;
   /**
    * Raw sound bytes for each sound id, waiting to be made into a Player; cleared at once when
    * players are cached at load time.
    */
   private static byte[][] pendingData;
   /**
    * GfxUtil.mPackFlag as it was when each block was loaded, restored with setPackFlag before the
    * bytes are parsed.
    */
   private static int[] pendingPackFlags;
   /**
    * Slot life cycle as set by the code: 0 empty, 1 loaded or stopped, 2 started, 3 paused by
    * event 5.
    */
   private static int[] slotState;
   /**
    * Sound id held by each slot, or -1 once releaseSlot has emptied it.
    */
   private static int[] playingIds;
   /**
    * Level of the sound a slot is playing; while it plays, loadPlayer ignores a request with a
    * larger level.
    */
   private static int[] playLevels;
   private static int[] playTags;
   private static int[] playLoops;
   /**
    * Worker thread running run(); its loop keeps going while this field is non-null.
    */
   private static Thread thread;
   private static AnimatedTileLayer worker;
   /**
    * Flat ring storage, queueSize events per slot and five ints per event: type, id, level, tag,
    * loops (see slotOffset).
    */
   private static int[] eventQueue;
   private static int[] eventHeads;
   private static int[] eventCounts;
   /**
    * Set while a threaded processEvents pass drains the queues, so a second caller returns at once
    * instead of sharing eventBuffer.
    */
   private static volatile boolean updating;
   private static final int slotCount = Config.soundSlotCount;
   private static int NO_SEQ = -1;
   private static boolean initialized;
   private static boolean ready;
   private static int layerCapacity;
   /**
    * Milliseconds per animation tick, using integer division: a tickRate of 30 gives 33.
    */
   private static int msPerTick = 1000 / Config.tickRate;
   /**
    * Shared layer settings: [0] and [1] are the view size, [2] and [5] the tile width and height
    * (32 from initLayers).
    */
   private static int[] layerParams;
   /**
    * Eighteen ints per layer. [0] and [1] must both be 1 for drawing, [2] to [4] give the map or
    * cell size and a bit count or colour, [5] to [8] the area origin and the buffer size, [9] to
    * [12] the cached column and row range or the refresh flags, [13] and [14] the scroll position,
    * [15] the flag bits, and [16] and [17] an extra scroll offset.
    */
   private static int[][] layerStates;
   private static Image[][] layerImages;
   private static Graphics[][] layerCanvases;
   private static byte[][][] layerData;
   private static SpriteSheet[] layerTiles;
   private static SpriteSheet[][] layerTileSets;
   private static final int maxSavedRects;
   /**
    * One counter shared by all layers, even though savedRects is indexed per layer; drawLayer sets
    * it to zero at the start of a buffered layer's refresh.
    */
   private static int savedRectCount;
   /**
    * Rectangles painted into a layer buffer this frame, as x, y, width, height in buffer
    * coordinates.
    */
   private static int[][][] savedRects;
   /**
    * Size of the per-id sound arrays; set to 45 by initPlayers.
    */
   private static int cacheSize;

   /**
    * Refreshes and draws one layer, or every layer when layer is -1, with the view's top-left at
    * x, y. A buffered layer (bit 4) first repaints what the scroll exposed; a null g stops after
    * that update, which is how updateBuffer works. A layer without bit 4 draws its tiles straight
    * into g. Nothing happens before initLayers has set ready.
    */
   static void drawLayer(Graphics g, int x, int y, int layer) {
      if (ready) {
         int viewWidth = layerParams[0];
         int viewHeight = layerParams[1];
         if (layer == -1) {
            for (int i = 0; i < layerCapacity; ++i) {
               drawLayer(g, x, y, i);
            }
         } else {
            int[] state = layerStates[layer];
            if (state[0] == 1 && state[1] == 1) {
               // The scroll used for the tile path and the blit is the position plus the extra
               // offset in [16] and [17]; the rect path below reads only [13] and [14].
               int scrollX = state[13] + state[16];
               int scrollY = state[14] + state[17];
               if (hasFlag(layer, 4)) {
                  int clipX = 0;
                  int clipY = 0;
                  int clipWidth = 0;
                  int clipHeight = 0;
                  // With no Graphics the clip stays 0,0,0,0; it is only used when g is non-null.
                  if (GfxUtil.hasGraphics(g)) {
                     clipX = GfxUtil.getClipX(g);
                     clipY = GfxUtil.getClipY(g);
                     clipWidth = GfxUtil.getClipWidth(g);
                     clipHeight = GfxUtil.getClipHeight(g);
                  }

                  // Starts a new dirty-rectangle list; fillLayerRect and drawLayerTiles append to
                  // it through saveRect during this refresh.
                  if (Config.savedRects && hasFlag(layer, 128)) {
                     savedRectCount = 0;
                  }

                  if (Config.rectLayers && hasFlag(layer, 256)) {
                     // The buffer covers the area [5..6] with size [7..8]; refill only what the view left
                     int left = state[13];
                     int top = state[14];
                     int areaX = state[5];
                     int areaY = state[6];
                     int areaRight = areaX + state[7];
                     int areaBottom = areaY + state[8];
                     int cellWidth = state[2];
                     int cellHeight = state[3];
                     boolean dirty = state[9] > 0;
                     // Division truncates toward zero, so a negative position is pulled back by
                     // one less than a cell first to round down. For left = -10 and a 32 cell,
                     // floorX = -41 and -41 / 32 * 32 = -32, the cell that holds -10; without the
                     // step the result would be 0.
                     int floorX = left < 0 ? left - (cellWidth - 1) : left;
                     int floorY = top < 0 ? top - (cellHeight - 1) : top;

                     // Incremental path: the buffer is not marked dirty ([9]) and the view still
                     // overlaps the area the buffer holds, so only the edge strips are filled.
                     // Otherwise the whole buffer is refilled at the cell-aligned view position.
                     if (!dirty && GfxUtil.rectOverlaps(areaX, areaY, areaRight - 1, areaBottom - 1, left, top, left + viewWidth - 1, top + viewHeight - 1)) {
                        int fillWidth;
                        int shiftX;
                        // The view moved left of the area: fill from the new aligned left edge up
                        // to the old areaX, for the full buffer height. With areaX = 64, left = 40
                        // and 32 cells, newX = 32 and fillWidth = 32.
                        if (left < areaX) {
                           int newX = floorX / cellWidth * cellWidth;
                           int newY = floorY / cellHeight * cellHeight;
                           fillWidth = areaX - newX;
                           int fillHeight = state[8];
                           state[5] = newX;
                           fillLayerRect(layer, newX, newY, fillWidth, fillHeight);
                           shiftX = fillWidth;
                        } else if (left + viewWidth >= areaRight) {
                           int newY = floorY / cellHeight * cellHeight;
                           fillWidth = ((left + viewWidth - areaRight) / cellWidth + 1) * cellWidth;
                           int fillHeight = state[8];
                           state[5] = floorX / cellWidth * cellWidth;
                           fillLayerRect(layer, areaRight, newY, fillWidth, fillHeight);
                           shiftX = 0;
                        } else {
                           fillWidth = 0;
                           shiftX = 0;
                        }

                        // Vertical strips skip the columns just filled for the horizontal move;
                        // rowWidth drops fillWidth, and shiftX moves the strip right when those
                        // columns were added on the left.
                        if (top < areaY) {
                           int newX = shiftX + floorX / cellWidth * cellWidth;
                           int newY = floorY / cellHeight * cellHeight;
                           int rowWidth = state[7] - fillWidth;
                           state[6] = newY;
                           fillLayerRect(layer, newX, newY, rowWidth, areaY - newY);
                        } else if (top + viewHeight >= areaBottom) {
                           int newX = floorX / cellWidth * cellWidth + shiftX;
                           int rowWidth = state[7] - fillWidth;
                           int rowHeight = ((top + viewHeight - areaBottom) / cellHeight + 1) * cellHeight;
                           state[6] = floorY / cellHeight * cellHeight;
                           fillLayerRect(layer, newX, areaBottom, rowWidth, rowHeight);
                        }

                        // In this rect mode [10] records whether the last refresh was incremental
                        // (0) or a full refill (1).
                        state[10] = 0;
                     } else {
                        int newX = floorX / cellWidth * cellWidth;
                        int newY = floorY / cellHeight * cellHeight;
                        fillLayerRect(layer, newX, newY, state[7], state[8]);
                        state[5] = newX;
                        state[6] = newY;
                        // A full refill clears the dirty mark, so the next frame can take the
                        // incremental path.
                        if (dirty) {
                           state[9] = 0;
                        }

                        state[10] = 1;
                     }
                  } else {
                     // Redraw only the tile columns [9..11] and rows [10..12] that came into view
                     int tileX = scrollX < 0 ? scrollX - layerParams[2] : scrollX;
                     int tileY = scrollY < 0 ? scrollY - layerParams[5] : scrollY;
                     int firstCol = tileX / layerParams[2];
                     int firstRow = tileY / layerParams[5];
                     // The last column is set by the buffer width in tiles: a 512 px buffer of 32
                     // px tiles starting at column 3 ends at column 18.
                     int lastCol = state[7] / layerParams[2] + firstCol - 1;
                     int lastRow = state[8] / layerParams[5] + firstRow - 1;
                     int rowEnd;
                     int rowStart;
                     // Chooses the rows to repaint: none if the range is unchanged, every row if
                     // the old range no longer overlaps, otherwise only the rows that moved in at
                     // the top or at the bottom.
                     if (state[10] == firstRow && state[12] == lastRow) {
                        rowEnd = 0;
                        rowStart = 0;
                     } else if (state[10] >= firstRow && state[12] >= lastRow) {
                        if (state[10] > lastRow) {
                           rowEnd = lastRow;
                           rowStart = firstRow;
                        } else {
                           rowEnd = state[10] - 1;
                           rowStart = firstRow;
                        }
                     } else if (state[12] < firstRow) {
                        rowEnd = lastRow;
                        rowStart = firstRow;
                     } else {
                        rowStart = state[12] + 1;
                        rowEnd = lastRow;
                     }

                     // New columns are painted only over the rows the row pass below will not
                     // repaint across the full width, so no tile is drawn twice.
                     if (state[9] != firstCol || state[11] != lastCol) {
                        int colEnd;
                        int colStart;
                        if (state[9] >= firstCol && state[11] >= lastCol) {
                           if (state[9] > lastCol) {
                              colEnd = lastCol;
                              colStart = firstCol;
                           } else {
                              colEnd = state[9] - 1;
                              colStart = firstCol;
                           }
                        } else if (state[11] < firstCol) {
                           colEnd = lastCol;
                           colStart = firstCol;
                        } else {
                           colStart = state[11] + 1;
                           colEnd = lastCol;
                        }

                        // Counts passed to drawLayerTiles are "last minus first", and it draws one
                        // more than the count, so a rowSpan of 0 paints one row.
                        int rowSpan = lastRow - firstRow;
                        int startRow;
                        if (state[10] == firstRow && state[12] == lastRow) {
                           startRow = firstRow;
                        } else if (state[10] >= firstRow && state[12] >= lastRow) {
                           rowSpan -= rowEnd - rowStart + 1;
                           startRow = firstRow + (rowEnd - rowStart + 1);
                        } else {
                           rowSpan -= rowEnd - rowStart + 1;
                           startRow = firstRow;
                        }

                        // A negative span means the row pass covers every row, so the column pass
                        // has nothing left to draw.
                        if (rowSpan >= 0) {
                           drawLayerTiles(layerCanvases[layer][0], layer, colStart, startRow, colEnd - colStart, rowSpan, 0, 0);
                        }

                        state[9] = firstCol;
                        state[11] = lastCol;
                     }

                     if (state[10] != firstRow || state[12] != lastRow) {
                        drawLayerTiles(layerCanvases[layer][0], layer, firstCol, rowStart, lastCol - firstCol, rowEnd - rowStart, 0, 0);
                        state[10] = firstRow;
                        state[12] = lastRow;
                     }
                  }

                  if (g != null) {
                     int sourceX;
                     // 273 tests any of bits 1, 16 or 256. With none set, the source is clamped to
                     // 0 to state[5] - viewWidth, and the part beyond is taken up by moving x. For
                     // example, scrollX = -20 gives sourceX 0 and x + 20.
                     if (!hasFlag(layer, 273)) {
                        if (scrollX < 0) {
                           sourceX = 0;
                           x -= scrollX;
                        } else if (scrollX > state[5] - viewWidth) {
                           x -= scrollX - (state[5] - viewWidth);
                           sourceX = state[5] - viewWidth;
                        } else {
                           sourceX = scrollX;
                        }
                     } else {
                        // Adds the buffer width until the source position is no longer negative.
                        for (sourceX = scrollX; sourceX < 0; sourceX += state[7]) {
                        }
                     }

                     if (!hasFlag(layer, 290)) {
                        if (scrollY < 0) {
                           y -= scrollY;
                           scrollY = 0;
                        } else if (scrollY > state[6] - viewHeight) {
                           y -= scrollY - (state[6] - viewHeight);
                           scrollY = state[6] - viewHeight;
                        }
                     } else {
                        while (scrollY < 0) {
                           scrollY += state[8];
                        }
                     }

                     // Start and end inside the wrapping buffer. With a 512 px buffer, a 480 px
                     // view and sourceX 100, startX = 100 and endX = 68, so the view crosses the
                     // right edge: 412 px come from 100 onward and 68 px from 0.
                     int startX = sourceX % state[7];
                     int startY = scrollY % state[8];
                     int endX = (sourceX + viewWidth) % state[7];
                     int endY = (scrollY + viewHeight) % state[8];
                     // The clip is reset before each piece because drawClippedBitmap narrows it to
                     // that piece.
                     GfxUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                     // The buffer wraps around, so the view may need up to four pieces
                     if (endX > startX) {
                        if (endY > startY) {
                           drawClippedBitmap(g, layer, startX, startY, viewWidth, viewHeight, x, y, clipX, clipY, clipWidth, clipHeight);
                        } else {
                           drawClippedBitmap(g, layer, startX, startY, viewWidth, viewHeight - endY, x, y, clipX, clipY, clipWidth, clipHeight);
                           GfxUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                           drawClippedBitmap(g, layer, startX, 0, viewWidth, endY, x, y + (viewHeight - endY), clipX, clipY, clipWidth, clipHeight);
                        }
                     } else if (endY > startY) {
                        drawClippedBitmap(g, layer, startX, startY, viewWidth - endX, viewHeight, x, y, clipX, clipY, clipWidth, clipHeight);
                        GfxUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawClippedBitmap(g, layer, 0, startY, endX, viewHeight, x + (viewWidth - endX), y, clipX, clipY, clipWidth, clipHeight);
                     } else {
                        drawClippedBitmap(g, layer, startX, startY, viewWidth - endX, viewHeight - endY, x, y, clipX, clipY, clipWidth, clipHeight);
                        GfxUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawClippedBitmap(g, layer, startX, 0, viewWidth - endX, endY, x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                        GfxUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawClippedBitmap(g, layer, 0, startY, endX, viewHeight - endY, viewWidth - endX + x, y, clipX, clipY, clipWidth, clipHeight);
                        GfxUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawClippedBitmap(g, layer, 0, 0, endX, endY, x + (viewWidth - endX), y + (viewHeight - endY), clipX, clipY, clipWidth, clipHeight);
                     }

                     // Leaves the caller's clip as it was found.
                     GfxUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                  }
               } else if (g != null) {
                  // Direct tile drawing. drawLayerTiles paints one more column and row than it is
                  // asked for, which covers a partly scrolled edge tile: a 480 px view of 32 px
                  // tiles asks for 15 and gets 16. The draw origin is the first tile's world
                  // position minus the scroll, so scrollX = 40 starts at column 1 with x - 8.
                  int tileX = scrollX < 0 ? scrollX - layerParams[2] : scrollX;
                  int tileY = scrollY < 0 ? scrollY - layerParams[5] : scrollY;
                  int firstCol = tileX / layerParams[2];
                  int firstRow = tileY / layerParams[5];
                  int fullCols = viewWidth / layerParams[2];
                  int cols = layerParams[2] * fullCols < viewWidth ? fullCols + 1 : fullCols;
                  int fullRows = viewHeight / layerParams[5];
                  drawLayerTiles(g, layer, firstCol, firstRow, cols, layerParams[5] * fullRows < viewHeight ? fullRows + 1 : fullRows,
                        layerParams[2] * firstCol - scrollX + x, layerParams[5] * firstRow - scrollY + y);
               }
            }
         }
      }
   }

   /**
    * Paints a sprite frame into layer 0's buffer in a grid of rowCount by colCount copies, each
    * row and column shifted by the given steps. Copies that cross the buffer's wrap edge are split
    * into up to four clipped draws. With savedRects on, it returns at once when no rectangle has
    * been recorded, and otherwise draws only inside the recorded rectangles.
    */
   static final void drawRepeatedTile(SpriteSheet sprite, int frame, int x, int y, int flags, int rowStepX, int rowStepY, int colStepX, int colStepY, int rowCount, int colCount) {
      if (!Config.savedRects || savedRectCount != 0) {
         int[] state = layerStates[0];
         int frameX = sprite.getFrameX(frame);
         int frameY = sprite.getFrameY(frame);
         int frameW = sprite.getFrameW(frame);
         int frameH = sprite.getFrameH(frame);
         // Flag 1 mirrors the frame box horizontally: x = -5 with w = 20 becomes -15, so the box
         // keeps its width on the other side of the anchor.
         if ((flags & 1) != 0) {
            frameX = -frameX - frameW;
         }

         if ((flags & 2) != 0) {
            frameY = -frameY - frameH;
         }

         int left;
         int top;
         int width;
         int height;
         // Flag 4 turns the box a quarter turn, so width and height swap.
         if ((flags & 4) != 0) {
            top = frameX;
            left = -frameY - frameH;
            width = frameH;
            height = frameW;
         } else {
            top = frameY;
            left = frameX;
            width = frameW;
            height = frameH;
         }

         int mirroredY = mirrorCoord(0, y);
         int scrollX = state[13];
         int scrollY = state[14];
         int cellWidth;
         int cellHeight;
         if (Config.rectLayers && hasFlag(0, 256)) {
            cellWidth = state[2];
            cellHeight = state[3];
         } else {
            cellWidth = layerParams[2];
            cellHeight = layerParams[5];
         }

         // Rounds the scroll down to a whole cell, also for negative values: -10 with 32 cells
         // gives a remainder of -10 and aligned -32.
         int remainderX = scrollX % cellWidth;
         int remainderY = scrollY % cellHeight;
         int alignedX = scrollX - (remainderX < 0 ? cellWidth + remainderX : remainderX);
         int alignedY = scrollY - (remainderY < 0 ? cellHeight + remainderY : remainderY);
         int screenX = x - alignedX;
         int screenY = mirroredY - alignedY;
         // Where the aligned world position falls inside the buffer. With wrapping and a negative
         // value the modulo is moved up into range: -32 in a 512 buffer gives 480.
         int wrappedX = hasFlag(0, 273) && alignedX < 0 ? state[7] + alignedX % state[7] : alignedX;
         int wrappedY = hasFlag(0, 290) && alignedY < 0 ? state[8] + alignedY % state[8] : alignedY;
         int originX = wrappedX % state[7];
         int originY = wrappedY % state[8];
         // Distance from the origin to the buffer's right and bottom edges; the parts of a copy
         // past these spans are drawn again from the buffer's start.
         int spanX = state[7] - originX;
         int spanY = state[8] - originY;
         Graphics canvas = layerCanvases[0][0];
         int clipX = GfxUtil.getClipX(canvas);
         int clipY = GfxUtil.getClipY(canvas);
         int clipWidth = GfxUtil.getClipWidth(canvas);
         int clipHeight = GfxUtil.getClipHeight(canvas);
         // Without saved rectangles the inner loop runs once with rect left null.
         int rectCount = Config.savedRects ? savedRectCount : 1;
         boolean overlay = false;
         if (Config.overlayEnabled && (Config.overlayKeyA || Config.overlayKeyB || Config.overlayKeyC) && hasFlag(0, 4) && (GfxUtil.isModeActive(5) || GfxUtil.isModeActive(6) || GfxUtil.isModeActive(7))) {
            overlay = true;
            GfxUtil.setCanvas(layerImages[0][0]);
         }

         // Zero or negative counts still draw a single copy.
         if (rowCount <= 0) {
            rowCount = 1;
         }

         if (colCount <= 0) {
            colCount = 1;
         }

         int bufferWidth = state[7];
         int bufferHeight = state[8];
         // The sheet's buffer size is global, so the old values are saved here and restored after
         // drawing.
         int oldBufferWidth = GfxUtil.getBufferWidth();
         int oldBufferHeight = GfxUtil.getBufferHeight();
         SpriteSheet.setBufferSize(bufferWidth, bufferHeight);
         // The copy's box in buffer space, counted from the origin before wrapping.
         int x1 = screenX + left;
         int y1 = screenY + top;
         int x2 = x1 + width;
         int y2 = y1 + height;

         // Each row starts from the previous row's first copy plus the row step; within a row each
         // copy adds the column step.
         for (int row = 0; row < rowCount; ++row) {
            int nextRowX1 = x1 + rowStepX;
            int nextRowY1 = y1 + rowStepY;
            int nextRowX2 = x2 + rowStepX;
            int nextRowY2 = y2 + rowStepY;

            for (int col = 0; col < colCount; ++col) {
               int nextX1 = x1 + colStepX;
               int nextY1 = y1 + colStepY;
               int nextX2 = x2 + colStepX;
               int nextY2 = y2 + colStepY;
               // Copies wholly outside the buffer are skipped.
               if (x1 <= bufferWidth && y2 >= 0 && x2 >= 0 && y1 <= bufferHeight) {
                  int n = rectCount;

                  while (--n >= 0) {
                     int[] rect;
                     if (Config.savedRects) {
                        // Only draw where a dirty rectangle was recorded
                        rect = savedRects[0][n];
                        // Saved rectangles are in buffer coordinates; those left of the origin lie
                        // past the wrap, so the buffer width is added before the overlap test.
                        int rectX = rect[0] - originX;
                        if (rect[0] < originX) {
                           rectX += state[7];
                        }

                        if (x1 >= rect[2] + rectX || x2 < rectX) {
                           continue;
                        }

                        int rectY = rect[1] - originY;
                        if (rect[1] < originY) {
                           rectY += state[8];
                        }

                        if (y1 >= rect[3] + rectY || y2 < rectY) {
                           continue;
                        }
                     } else {
                        rect = null;
                     }

                     // Four quarters: the part before the wrap edge is drawn at origin + x1, and a
                     // part past an edge is drawn at x1 - spanX or y1 - spanY, which puts it at
                     // the buffer's start.
                     if (x1 < spanX) {
                        if (y1 < spanY) {
                           GfxUtil.setClip(canvas, clipX, clipY, clipWidth, clipHeight);
                           GfxUtil.clipRect(canvas, originX, originY, spanX, spanY);
                           if (Config.savedRects) {
                              GfxUtil.clipRect(canvas, rect[0], rect[1], rect[2], rect[3]);
                           }

                           sprite.drawAllRows(canvas, frame, originX + x1 - left, originY + y1 - top, flags, 0, 0);
                        }

                        // A zero origin means nothing wraps on that axis, so the second piece is
                        // skipped.
                        if (y2 >= spanY && originY != 0) {
                           GfxUtil.setClip(canvas, clipX, clipY, clipWidth, clipHeight);
                           GfxUtil.clipRect(canvas, originX, 0, spanX, originY);
                           if (Config.savedRects) {
                              GfxUtil.clipRect(canvas, rect[0], rect[1], rect[2], rect[3]);
                           }

                           sprite.drawAllRows(canvas, frame, originX + x1 - left, y1 - top - spanY, flags, 0, 0);
                        }
                     }

                     if (x2 >= spanX && originX != 0) {
                        if (y1 < spanY) {
                           GfxUtil.setClip(canvas, clipX, clipY, clipWidth, clipHeight);
                           GfxUtil.clipRect(canvas, 0, originY, originX, spanY);
                           if (Config.savedRects) {
                              GfxUtil.clipRect(canvas, rect[0], rect[1], rect[2], rect[3]);
                           }

                           sprite.drawAllRows(canvas, frame, x1 - left - spanX, originY + y1 - top, flags, 0, 0);
                        }

                        if (y2 >= spanY && originY != 0) {
                           GfxUtil.setClip(canvas, clipX, clipY, clipWidth, clipHeight);
                           GfxUtil.clipRect(canvas, 0, 0, originX, originY);
                           if (Config.savedRects) {
                              GfxUtil.clipRect(canvas, rect[0], rect[1], rect[2], rect[3]);
                           }

                           sprite.drawAllRows(canvas, frame, x1 - left - spanX, y1 - top - spanY, flags, 0, 0);
                        }
                     }
                  }
               }

               y2 = nextY2;
               x2 = nextX2;
               y1 = nextY1;
               x1 = nextX1;
            }

            y2 = nextRowY2;
            x2 = nextRowX2;
            y1 = nextRowY1;
            x1 = nextRowX1;
         }

         // The canvas clip and buffer size are restored, so later drawing into the layer is not
         // limited by the last copy.
         GfxUtil.setClip(canvas, clipX, clipY, clipWidth, clipHeight);
         SpriteSheet.setBufferSize(oldBufferWidth, oldBufferHeight);
         if (Config.overlayEnabled && (Config.overlayKeyA || Config.overlayKeyB || Config.overlayKeyC) && overlay) {
            GfxUtil.setCanvas(null);
         }
      }
   }

   /**
    * Paints cols + 1 by rows + 1 map tiles starting at col, row, with the first at x, y. For a
    * buffered layer (bit 4), x and y are first moved by the tile's place in the wrapping buffer.
    * Bits 1 and 2 repeat the map along an axis; with neither that bit nor 16 or 32 set, the range
    * is clipped to the map. Finished areas go to the saved rectangles.
    */
   private static void drawLayerTiles(Graphics g, int layer, int col, int row, int cols, int rows, int x, int y) {
      boolean wrapped = hasFlag(layer, 4);
      boolean repeatX = hasFlag(layer, 1);
      boolean repeatY = hasFlag(layer, 2);
      int mapWidth = layerStates[layer][2];
      int mapHeight = layerStates[layer][3];
      int tileWidth = layerParams[2];
      int tileHeight = layerParams[5];
      int mapSize = mapWidth * mapHeight;
      if (wrapped) {
         // Tile position inside the buffer: column 20 of 32 px tiles in a 512 px buffer lands at
         // 640 % 512 = 128.
         x = layerParams[2] * col % layerStates[layer][7] + x;
         y = layerParams[5] * row % layerStates[layer][8] + y;
         if (x < 0) {
            x += layerStates[layer][7];
         }

         if (y < 0) {
            y += layerStates[layer][8];
         }
      }

      if (repeatX) {
         while (col < 0) {
            col += mapWidth;
         }

         while (col >= mapWidth) {
            col -= mapWidth;
         }
      } else if (!hasFlag(layer, 16)) {
         if (col < 0) {
            // Columns left of the map are dropped: x moves right by their width and the count
            // shrinks.
            x -= col * tileWidth;
            cols += col;
            col = 0;
            if (wrapped && x >= layerStates[layer][7]) {
               x = 0;
            }
         }

         // The count is inclusive, so the last column drawn is mapWidth - 1: col 30 with 15 on a
         // 40-wide map becomes 9, drawing 30 to 39.
         if (col + cols >= mapWidth) {
            cols = mapWidth - col - 1;
         }

         if (cols < 0) {
            return;
         }
      }

      if (repeatY) {
         while (row < 0) {
            row += mapHeight;
         }

         while (row >= mapHeight) {
            row -= mapHeight;
         }
      } else if (!hasFlag(layer, 32)) {
         if (row < 0) {
            y -= row * tileHeight;
            rows += row;
            row = 0;
            if (wrapped && y >= layerStates[layer][8]) {
               y = 0;
            }
         }

         if (row + rows >= mapHeight) {
            rows = mapHeight - row - 1;
         }

         if (rows < 0) {
            return;
         }
      }

      // With tile sets, the low [4] bits of each entry pick the set: [4] = 2 gives mask 3 and four
      // sets.
      int tileMask = (1 << layerStates[layer][4]) - 1;
      int drawY = y;
      int drawX = x;

      rowLoop:
      while (rows-- >= 0) {
         int currentCol = col;
         int colsLeft = cols;
         drawX = x;

         while (colsLeft-- >= 0) {
            int index = currentCol + row * mapWidth;
            if (index < mapSize) {
               int tile;
               boolean empty;
               if (Config.tileSets && layerTileSets[layer] != null) {
                  // Low bits pick the tile set, the rest is the tile inside it
                  tile = readTileIndex(layer, 0, index, true);
                  // 65535 marks an empty cell in 16-bit maps and 255 in 8-bit maps, both as
                  // unsigned results of readTileIndex.
                  empty = tile == 65535;
                  if (!empty) {
                     layerTiles[layer] = layerTileSets[layer][tile & tileMask];
                     tile >>= layerStates[layer][4];
                  }
               } else {
                  tile = readTileIndex(layer, 0, index, false);
                  empty = tile == 255;
               }

               if (!empty) {
                  // The second data plane, when present, holds the per-tile flip flags passed to
                  // the draw.
                  int tileFlags = layerData[layer][1] == null ? 0 : readTileIndex(layer, 1, index, false);
                  // Sheets with no entries are drawn by module index, the others by frame index.
                  if (layerTiles[layer].getEntryCount() == 0) {
                     layerTiles[layer].drawModule(g, tile, drawX, drawY, tileFlags);
                  } else {
                     int tileX;
                     int tileY;
                     if (Config.mirrorOffset) {
                        // With mirrorOffset, a flipped tile is anchored one tile further along, so
                        // it covers the same cell after flipping.
                        tileX = (tileFlags & 1) != 0 ? drawX + tileWidth : drawX;
                        tileY = (tileFlags & 2) != 0 ? drawY + tileHeight : drawY;
                     } else {
                        tileY = drawY;
                        tileX = drawX;
                     }

                     layerTiles[layer].drawFrame(g, tile, tileX, tileY, tileFlags);
                  }
               }
            }

            drawX += tileWidth;
            ++currentCol;
            // Past the map's last column the row stops, unless horizontal repeat wraps it to
            // column 0.
            if (currentCol >= mapWidth) {
               if (!repeatX) {
                  break;
               }

               currentCol = 0;
            }

            // Drawing that reaches the buffer's right edge continues from 0.
            if (wrapped && drawX >= layerStates[layer][7]) {
               drawX = 0;
            }
         }

         drawY += tileHeight;
         ++row;
         if (row >= mapHeight) {
            if (!repeatY) {
               break rowLoop;
            }

            row = 0;
         }

         if (wrapped && drawY >= layerStates[layer][8]) {
            drawY = 0;
         }
      }

      // drawX and drawY end just past the last tile drawn. If they are not beyond the start, the
      // drawing wrapped, so the area splits into a part from the start to the buffer edge and a
      // part from 0 to the end.
      if (Config.savedRects && hasFlag(layer, 128)) {
         // Record the drawn area, split where it wrapped around the buffer
         int right;
         int wrapWidth;
         if (drawX > x) {
            wrapWidth = 0;
            right = drawX;
         } else {
            wrapWidth = drawX;
            right = layerStates[layer][7];
         }

         int bottom;
         int wrapHeight;
         if (drawY > y) {
            bottom = drawY;
            wrapHeight = 0;
         } else {
            bottom = layerStates[layer][8];
            wrapHeight = drawY;
         }

         for (int part = 0; part < 4; ++part) {
            // Part 0 is the main block; parts 1 and 2 are the pieces that wrapped in x and y, and
            // part 3 wrapped in both. Parts with no wrapped width or height are skipped.
            if ((part != 1 && part != 3 || wrapWidth != 0) && (part != 2 && part != 3 || wrapHeight != 0)) {
               saveRect(layer, part != 0 && part != 2 ? 0 : x, part != 0 && part != 1 ? 0 : y,
                     part != 0 && part != 2 ? wrapWidth : right - x, part != 0 && part != 1 ? wrapHeight : bottom - y);
            }
         }
      }
   }

   /**
    * Brings an index back into 0 to queueSize - 1 by adding or subtracting whole queue lengths:
    * with queueSize 8, 10 becomes 2 and -1 becomes 7.
    */
   private static final int wrapQueueIndex(int index) {
      while (index >= Config.queueSize) {
         index -= Config.queueSize;
      }

      while (index < 0) {
         index += Config.queueSize;
      }

      return index;
   }

   /**
    * Appends an event to a slot's ring under the class lock shared with dequeueEvent, so the game
    * thread and the worker never see a half-written event. Nothing is queued before initPlayers.
    */
   private static synchronized void enqueueEvent(int slot, int type, int id, int level, int tag, int loops) {
      if (initialized) {
         int head = eventHeads[slot];
         int count = eventCounts[slot];
         int tail = wrapQueueIndex(head + count);

         // Cancel older events of the same type that this one supersedes
         for (int i = 0; i < count; ++i) {
            int offset = slotOffset(slot, wrapQueueIndex(tail - i - 1));
            if (eventQueue[offset] == type && (type != 3 && type != 1 || eventQueue[offset + 2] >= level)) {
               eventQueue[offset] = 0;
            }
         }

         int offset = slotOffset(slot, tail);
         eventQueue[offset] = type;
         eventQueue[offset + 1] = id;
         eventQueue[offset + 2] = level;
         eventQueue[offset + 3] = tag;
         eventQueue[offset + 4] = loops;
         ++eventCounts[slot];
      }
   }

   private static final int slotOffset(int slot, int index) {
      // Five ints per event and queueSize events per slot: slot 2, entry 3 with queueSize 8 starts
      // at 80 + 15 = 95.
      return Config.queueSize * slot * 5 + index * 5;
   }

   /**
    * Takes the oldest event of a slot into event[0..4] and puts the count before removal into
    * event[5]; when that is 0 the first five ints keep their old values.
    */
   private static synchronized void dequeueEvent(int slot, int[] event) {
      event[5] = eventCounts[slot];
      if (eventCounts[slot] > 0) {
         int offset = slotOffset(slot, eventHeads[slot]);
         System.arraycopy(eventQueue, offset, event, 0, 5);
         eventHeads[slot] = wrapQueueIndex(eventHeads[slot] + 1);
         --eventCounts[slot];
      }
   }

   /**
    * Loads a sound block from an archive into the pending tables for its id, keeping the pack flag
    * that parsing it needs. When players are cached, the Player is built at once (and prepared if
    * both flags allow), and the raw bytes are dropped. Negative ids and empty blocks change
    * nothing.
    */
   static final void loadSound(String archive, int id) {
      if (Config.playersEnabled && initialized) {
         if (id < 0) {
            return;
         }

         GfxUtil.openArchive(archive);
         byte[] data = GfxUtil.loadBlock(id);
         int packFlag = GfxUtil.mPackFlag;
         if (Config.playersEnabled && initialized && data != null && data.length > 0) {
            pendingData[id] = data;
            pendingPackFlags[id] = packFlag;
            if (Config.cachePlayers) {
               ByteArrayInputStream stream = new ByteArrayInputStream(pendingData[id]);
               GfxUtil.setPackFlag(pendingPackFlags[id]);
               cachedPlayers[id] = PlayerFactory.createPlayer(stream);
               if (Config.cacheOnLoad && Config.keepPrepared) {
                  cachedPlayers[id].prepare();
               }

               pendingData[id] = null;
            }
         }
      }
   }

   /**
    * Every field but the type is -1; type 4 is not 1 or 3, so any stop already queued for the slot
    * is cancelled in favour of this one.
    */
   static final void queueStop(int slot) {
      if (Config.playersEnabled) {
         enqueueEvent(slot, 4, -1, -1, -1, -1);
      }
   }

   /**
    * A tag of 0 is refused. A loops value of 0 is later turned into endless looping by
    * processEvents.
    */
   static void queuePlay(int slot, int id, int loops, int tag, int level) {
      if (Config.playersEnabled && id >= 0 && tag != 0) {
         enqueueEvent(slot, 3, id, level, tag, loops);
      }
   }

   /**
    * Queues a stop on every slot and then drains the queues: inline when not threaded, and in
    * threaded mode only while GfxUtil.suspended is set; otherwise the worker's next pass handles
    * them.
    */
   static void stopAll() {
      for (int slot = 0; slot < slotCount; ++slot) {
         queueStop(slot);
      }

      if (!Config.threaded) {
         kickWorker();
      } else if (GfxUtil.suspended) {
         processEvents();
      }
   }

   /**
    * In threaded mode this only starts a new worker thread if the previous one has died; a null
    * thread starts nothing. Without threading it drains the queues on the calling thread.
    */
   static void kickWorker() {
      if (Config.threaded) {
         // Starts a new worker only if the last one is no longer alive.
         if (thread != null && !thread.isAlive()) {
            (thread = new Thread(worker)).start();
         }
      } else {
         processEvents();
      }
   }

   /**
    * Fills a world-space rectangle of the wrapping buffer with colour [4], splitting it where it
    * crosses the right or bottom edge. With a 512 px buffer, x = 500 and width 32, a 20 px piece
    * goes at 0 and the main piece keeps 12 px. Each piece is also recorded with saveRect.
    */
   private static void fillLayerRect(int layer, int x, int y, int width, int height) {
      Graphics canvas = layerCanvases[layer][0];
      canvas.setColor(layerStates[layer][4]);
      int bufferWidth = layerStates[layer][7];
      int bufferHeight = layerStates[layer][8];
      int startX = x % bufferWidth;
      if (startX < 0) {
         startX += bufferWidth;
      }

      int startY = y % bufferHeight;
      if (startY < 0) {
         startY += bufferHeight;
      }

      if (startX + width > bufferWidth) {
         int firstHeight;
         if (startY + height > bufferHeight) {
            GfxUtil.fillBox(canvas, 0, 0, startX + width - bufferWidth, startY + height - bufferHeight);
            saveRect(layer, 0, 0, startX + width - bufferWidth, startY + height - bufferHeight);
            firstHeight = bufferHeight - startY;
         } else {
            firstHeight = height;
         }

         GfxUtil.fillBox(canvas, 0, startY, startX + width - bufferWidth, firstHeight);
         saveRect(layer, 0, startY, startX + width - bufferWidth, firstHeight);
         width = bufferWidth - startX;
      }

      if (startY + height > bufferHeight) {
         GfxUtil.fillBox(canvas, startX, 0, width, startY + height - bufferHeight);
         saveRect(layer, startX, 0, width, startY + height - bufferHeight);
         height = bufferHeight - startY;
      }

      GfxUtil.fillBox(canvas, startX, startY, width, height);
      saveRect(layer, startX, startY, width, height);
   }

   /**
    * Allocates the per-layer tables for layerCapacity layers, sets 32 by 32 tiles and the view
    * size, and marks the layers ready. It must run before drawLayer, createLayer0 or any other
    * call that reads layerStates.
    */
   static void initLayers(int viewWidth, int viewHeight) {
      layerParams = new int[8];
      layerStates = new int[layerCapacity][18];
      layerImages = new Image[layerCapacity][1];
      layerCanvases = new Graphics[layerCapacity][1];
      layerData = new byte[layerCapacity][2][];
      layerTiles = new SpriteSheet[layerCapacity];
      if (Config.tileSets) {
         layerTileSets = new SpriteSheet[layerCapacity][];
      }

      layerParams[2] = 32;
      layerParams[4] = 0;
      layerParams[5] = 32;
      layerParams[7] = 0;
      if (Config.savedRects) {
         savedRects = new int[layerCapacity][maxSavedRects][4];
      }

      layerParams[0] = viewWidth;
      layerParams[1] = viewHeight;
      ready = true;
   }

   private static final boolean hasFlag(int layer, int flag) {
      // Tests against the layer's flag word [15]; a mask with several bits, such as 273, is true
      // when any of them is set.
      return (layerStates[layer][15] & flag) != 0;
   }

   private static final void addFlag(int layer, int flag) {
      layerStates[0][15] |= flag;
   }

   /**
    * Appends to the shared list without any other check; the count is the one drawLayer resets.
    */
   private static final void saveRect(int layer, int x, int y, int width, int height) {
      if (Config.savedRects) {
         int[] rect = savedRects[layer][savedRectCount];
         rect[0] = x;
         rect[1] = y;
         rect[2] = width;
         rect[3] = height;
         ++savedRectCount;
      }
   }

   /**
    * Bit 8 measures y from the bottom: with area height [6] = 1000, an 800 px view and y = 50, the
    * result is 150.
    */
   private static final int mirrorCoord(int layer, int y) {
      return hasFlag(layer, 8) ? layerStates[layer][6] - layerParams[1] - y : y;
   }

   /**
    * Sets layer 0's scroll, turning y round for bit 8. Bits 16 and 32 clamp it to 0 through [5] or
    * [6] minus the view size minus 1: a 2000 px area with a 480 px view allows at most 1519.
    */
   static final void setLayerPosition(int x, int y) {
      layerStates[0][13] = x;
      layerStates[0][14] = mirrorCoord(0, y);
      if (hasFlag(0, 16)) {
         if (layerStates[0][13] < 0) {
            layerStates[0][13] = 0;
         } else if (layerStates[0][13] + layerParams[0] >= layerStates[0][5]) {
            layerStates[0][13] = layerStates[0][5] - layerParams[0] - 1;
         }
      }

      if (hasFlag(0, 32)) {
         if (layerStates[0][14] < 0) {
            layerStates[0][14] = 0;
         } else if (layerStates[0][14] + layerParams[1] >= layerStates[0][6]) {
            layerStates[0][14] = layerStates[0][6] - layerParams[1] - 1;
         }
      }
   }

   /**
    * Turns layer 0 into a rect-filled buffered layer: 32 px cells and a buffer one cell larger
    * than the view on each axis, so a 480 x 800 view gets 512 x 832. Bits 4 and 256 are set, plus
    * 64 and 128 with saved rectangles. Dirty mark [9] = 1 makes the next drawLayer refill the
    * whole buffer.
    */
   static void createLayer0() {
      if (Config.rectLayers && ready) {
         if (ready) {
            layerStates[0] = new int[18];
            if (!Config.rectLayers || layerData != null) {
               layerData[0] = new byte[2][];
               layerTiles[0] = null;
            }

            if (Config.tileSets && layerTileSets[0] != null) {
               layerTileSets[0] = null;
            }
         }

         layerStates[0][2] = 32;
         layerStates[0][3] = 32;
         layerStates[0][4] = 0;
         layerStates[0][7] = layerParams[0] + 32;
         layerStates[0][8] = layerParams[1] + 32;
         int width = layerStates[0][7];
         // Negative sizes are raised to 0 before the image is created.
         width = width < 0 ? 0 : width;
         int height = layerStates[0][8];
         height = height < 0 ? 0 : height;
         layerImages[0][0] = Image.createImage(width, height);
         layerCanvases[0][0] = layerImages[0][0].getGraphics();
         if (Config.savedRects) {
            addFlag(0, 64);
            addFlag(0, 128);
         }

         addFlag(0, 4);
         addFlag(0, 256);
         layerStates[0][9] = 1;
         layerStates[0][10] = 0;
         layerStates[0][5] = 0;
         layerStates[0][6] = 0;
         layerStates[0][0] = 1;
         layerStates[0][1] = 1;
         layerStates[0][13] = 0;
         layerStates[0][14] = 0;
      }
   }

   /**
    * Gets the Player for a sound id into a slot without starting it. It returns early when the
    * slot is playing at a lower level or already holds this id. Otherwise it empties the slot and
    * uses the cached Player or parses the pending bytes. If the sound the slot held before has a
    * cached Player that is still started, that one is stopped too.
    */
   private static void loadPlayer(int slot, int id, int level) {
      int previousState = -1;
      if (Config.playersEnabled) {
         if (slotState[slot] == 2 && playLevels[slot] < level) {
            return;
         }

         if (playingIds[slot] == id && slotState[slot] != 0) {
            return;
         }

         // Saved before releaseSlot sets the slot's id to -1.
         int previousId = playingIds[slot];
         releaseSlot(slot);
         if (Config.cachePlayers) {
            players[slot] = cachedPlayers[id];
         }

         if (players[slot] == null) {
            // With neither a cached Player nor pending bytes the slot is left empty.
            if (pendingData[id] == null) {
               return;
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(pendingData[id]);
            GfxUtil.setPackFlag(pendingPackFlags[id]);
            players[slot] = PlayerFactory.createPlayer(stream);
         }

         if (players[slot] != null) {
            if (!Config.keepPrepared) {
               players[slot].prepare();
            }

            slotState[slot] = 1;
            playingIds[slot] = id;
            if (previousId >= 0 && previousId < cacheSize && Config.cachePlayers) {
               if (Config.playersEnabled && initialized && previousId >= 0 && previousId < cacheSize && cachedPlayers != null && cachedPlayers[previousId] != null) {
                  previousState = cachedPlayers[previousId].getState();
               }

               if (previousState == Player.STARTED) {
                  cachedPlayers[previousId].stop();
               }
            }
         }
      }
   }

   /**
    * Stops the slot's Player, releasing it unless players stay prepared. It is closed unless it is
    * the cached Player for its id, which must stay usable for later plays. State and id are reset
    * even when the slot held no Player.
    */
   private static void releaseSlot(int slot) {
      if (Config.playersEnabled && initialized) {
         if (players[slot] != null) {
            players[slot].stop();
            if (!Config.keepPrepared) {
               players[slot].release();
            }

            if (!Config.cachePlayers || playingIds[slot] < 0 || cachedPlayers[playingIds[slot]] == null) {
               players[slot].close();
            }

            players[slot] = null;
            GfxUtil.refreshWideFlag();
         }

         slotState[slot] = 0;
         playingIds[slot] = -1;
      }
   }

   /**
    * Allocates every per-slot table and the per-id tables for 45 sound ids, empties every slot and
    * queue, and in threaded mode starts the worker thread that keeps draining the queues.
    */
   static void initPlayers() {
      if (Config.playersEnabled) {
         players = new Player[slotCount];
         if (Config.cachePlayers) {
            cachedPlayers = new Player[45];
         }

         playingIds = new int[slotCount];
         playLevels = new int[slotCount];
         slotState = new int[slotCount];
         playTags = new int[slotCount];
         playLoops = new int[slotCount];
         eventQueue = new int[slotCount * Config.queueSize * 5];
         eventHeads = new int[slotCount];
         eventCounts = new int[slotCount];
         eventBuffer = new int[6];

         for (int slot = 0; slot < slotCount; ++slot) {
            playingIds[slot] = -1;
            eventHeads[slot] = 0;
            eventCounts[slot] = 0;
         }

         cacheSize = 45;
         pendingData = new byte[45][];
         pendingPackFlags = new int[cacheSize];
         initialized = true;
         if (Config.threaded) {
            worker = new AnimatedTileLayer();
            (thread = new Thread(worker)).start();
         }
      }
   }

   static void clearPlayers() {
      if (Config.playersEnabled && initialized) {
         int slot = 0;
         try {
            for (; slot < slotCount; ++slot) {
               int[] tags = playTags;
               if (Config.playersEnabled && initialized) {
                  Player[] slotPlayers = players;
               }
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Drops the pending bytes and closes the cached Player for an id. Slots holding that id are
    * marked empty with their Player cleared, and are not stopped or closed again here.
    */
   static void unloadSound(int id) {
      if (Config.playersEnabled && initialized && id >= 0) {
         pendingData[id] = null;
         if (Config.cachePlayers) {
            if (cachedPlayers != null && cachedPlayers[id] != null) {
               cachedPlayers[id].close();
            }

            cachedPlayers[id] = null;

            for (int slot = 0; slot < slotCount; ++slot) {
               if (id == (initialized && playingIds != null ? playingIds[slot] : -1)) {
                  slotState[slot] = 0;
                  players[slot] = null;
               }
            }
         }

         GfxUtil.refreshWideFlag();
      }
   }

   /**
    * Drains every slot's queue and carries out each event in order. In threaded mode the updating
    * flag, set under the class lock, turns away a second caller while a pass is running.
    */
   private static void processEvents() {
      if (Config.playersEnabled && initialized) {
         if (Config.threaded) {
            synchronized (AnimatedTileLayer.class) {
               if (updating) {
                  return;
               }

               updating = true;
            }
         }

         for (int slot = 0; slot < slotCount; ++slot) {
            dequeueEvent(slot, eventBuffer);
            if (eventBuffer[5] > 0) {
               // A slot still marked started whose Player has stopped (or whose state cannot be
               // read) goes back to 1. loadPlayer's level check then no longer blocks new sounds
               // on it.
               if (slotState[slot] == 2) {
                  boolean playing = false;

                  try {
                     if (!Config.playersEnabled || !initialized) {
                        playing = false;
                     } else if (slot < slotCount && players[slot] != null) {
                        playing = players[slot].getState() == Player.STARTED;
                     } else {
                        playing = false;
                     }
                  } catch (Exception e) {
                  }

                  if (!playing) {
                     slotState[slot] = 1;
                  }
               }

               // Event types: 1 load, 2 release, 3 load and start, 4 stop, 5 pause, 6 resume; 0
               // (cancelled) and unknown types do nothing. An exception in one event is swallowed
               // so that the rest of the queue still runs.
               while (eventBuffer[5] > 0) {
                  try {
                     switch (eventBuffer[0]) {
                     case 1:
                        loadPlayer(slot, eventBuffer[1], eventBuffer[2]);
                        break;
                     case 2:
                        releaseSlot(slot);
                        break;
                     case 3:
                        int id = eventBuffer[1];
                        int level = eventBuffer[2];
                        int loops = eventBuffer[4];
                        int tag = eventBuffer[3];
                        if (Config.playersEnabled && !GfxUtil.suspended) {
                           loadPlayer(slot, id, level);
                           // Starts only if loading succeeded and playback was not suspended
                           // meanwhile; a loops value of 0 is passed on as -1.
                           if (!GfxUtil.suspended && slotState[slot] == 1 && players[slot] != null) {
                              if (loops == 0) {
                                 players[slot].setLooping(-1);
                              } else {
                                 players[slot].setLooping(loops);
                              }

                              if (Config.seekOnStart) {
                                 players[slot].seek(0L);
                              }

                              players[slot].start();
                              slotState[slot] = 2;
                              playTags[slot] = tag;
                              playLoops[slot] = loops;
                              playLevels[slot] = level;
                              playingIds[slot] = id;
                           }
                        }
                        break;
                     case 4:
                        if (players[slot] != null) {
                           players[slot].stop();
                           slotState[slot] = 1;
                        }
                        break;
                     case 5:
                        if (slotState[slot] == 2 && players[slot] != null) {
                           players[slot].stop();
                           slotState[slot] = 3;
                        }
                        break;
                     case 6:
                        if (slotState[slot] == 3 && players[slot] != null) {
                           players[slot].start();
                           slotState[slot] = 2;
                        }
                        break;
                     default:
                        break;
                     }
                  } catch (Exception e) {
                  }

                  dequeueEvent(slot, eventBuffer);
               }
            }
         }

         if (Config.threaded) {
            updating = false;
         }
      }
   }

   static final void updateBuffer() {
      // A null Graphics makes drawLayer refresh layer 0's buffer without drawing it anywhere.
      drawLayer(null, 0, 0, 0);
   }

   static final int getLayerX() {
      return layerStates[0][13];
   }

   static final int getLayerY() {
      // Undoes the bit-8 turn that setLayerPosition applied, so callers get back the y they set
      // unless clamping changed it.
      return hasFlag(0, 8) ? layerStates[0][6] - layerParams[1] - layerStates[0][14] : layerStates[0][14];
   }

   static final Graphics getLayerGraphics() {
      return layerCanvases[0][0];
   }

   public static final int getLayerWidth() {
      return layerStates[0][7];
   }

   public static final int getLayerHeight() {
      return layerStates[0][8];
   }

   /**
    * Paints the current frame at the offset into GfxUtil.graphics. forceRender also paints a
    * finished sequence. Overlay hints are turned on just for this paint and cleared afterwards,
    * and an override palette is swapped in and then restored, so the shared sheet is left as it
    * was.
    */
   public final void render() {
      if (this.sequenceIndex >= 0 && (Config.forceRender || !this.finished)) {
         if (Config.softKeyHint || Config.cursorHint) {
            if (Config.softKeyHint && this.overlayLevel != -1 && this.overlayLevel != 100) {
               GfxUtil.setFlag(13);
               GfxUtil.setOverlayLevel(this.overlayLevel);
               if (Config.cursorHint && this.overlayColor != -1) {
                  GfxUtil.setTileColor(13, 2, this.overlayColor);
               }
            } else if (Config.cursorHint && this.overlayColor != -1) {
               GfxUtil.setFlag(12);
               GfxUtil.setTileColor(12, 1, this.overlayColor);
            }
         }

         if (this.overridePalette != -1) {
            int palette = this.animation.getPalette();
            this.animation.setPalette(this.overridePalette);
            this.animation.paintAnimFrame(GfxUtil.graphics, this.sequenceIndex, this.frameIndex, this.offsetX, this.offsetY, this.transform);
            this.animation.setPalette(palette);
         } else {
            this.animation.paintAnimFrame(GfxUtil.graphics, this.sequenceIndex, this.frameIndex, this.offsetX, this.offsetY, this.transform);
         }

         if (Config.softKeyHint || Config.cursorHint) {
            GfxUtil.clearFlagBits();
         }
      }
   }

   static final void drawLayers(Graphics g) {
      drawLayer(g, 0, 0, 0);
   }

   /**
    * Uses up whole frame durations from the timer, moving frames and repeats on, and only then
    * adds elapsed, so time passed in this call shows on the next one. With 100 ms frames and 250
    * ms stored, two frames pass and 50 ms is kept. On the last frame, a repeat count of 0 finishes
    * the sequence, a positive count is reduced and restarts at frame 0, and a negative count loops
    * forever.
    */
   public final void advanceTime(int elapsed) {
      if (!this.finished && this.sequenceIndex >= 0) {
         int duration = this.getFrameDuration();
         if (!Config.skipZeroEvent || duration != 0) {
            while (this.frameTimer >= duration) {
               this.frameTimer -= duration;
               if (this.frameIndex < this.animation.getFrameCount(this.sequenceIndex) - 1) {
                  ++this.frameIndex;
               } else {
                  if (this.repeatCount == 0) {
                     this.finished = true;
                     break;
                  }

                  if (this.repeatCount > 0) {
                     --this.repeatCount;
                  }

                  this.frameIndex = 0;
               }

               duration = this.getFrameDuration();
               // With skipZeroEvent, a frame of zero duration stops the loop, which would
               // otherwise never find the timer below the duration.
               if (Config.skipZeroEvent && duration == 0) {
                  break;
               }
            }

            this.frameTimer += elapsed;
         }
      }
   }

   public final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public final int getSequence() {
      return this.sequenceIndex;
   }

   AnimatedTileLayer(SpriteSheet animation, int offsetX, int offsetY) {
      this.reset();
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.setAnimation(animation);
   }

   public AnimatedTileLayer() {
      this.reset();
   }

   public final void setAnimation(SpriteSheet animation) {
      this.animation = animation;
      if (animation != null) {
         // Since reset leaves the instance finished, this always clears it to no sequence.
         this.setSequence(NO_SEQ, -1);
      } else {
         this.sequenceIndex = NO_SEQ;
      }
   }

   public final int getFrame() {
      return this.frameIndex;
   }

   /**
    * The same sequence while it is still running is left alone, frame included. loops becomes
    * loops - 1 repeats: 1 plays once, while 0 or less repeats forever.
    */
   public final void setSequence(int sequence, int loops) {
      if (this.finished || sequence != this.sequenceIndex) {
         this.sequenceIndex = sequence;
         this.setFrame(0);
         this.repeatCount = loops - 1;
         this.finished = false;
      }
   }

   /**
    * Going through NO_SEQ first makes the second call restart the sequence even when it is already
    * running, with endless repeats.
    */
   public final void switchSequence(int sequence) {
      this.setSequence(NO_SEQ, 1);
      this.setSequence(sequence, -1);
   }

   /**
    * Returns -1 without a sequence. Otherwise it takes the frame count off while frame is larger
    * than it: with 4 frames, 9 becomes 1. The timer restarts at 0.
    */
   public final int setFrame(int frame) {
      if (this.sequenceIndex < 0) {
         frame = -1;
      } else {
         int count;
         for (count = this.getFrameCount(); frame > count; frame -= count) {
         }

         this.frameIndex = frame;
         this.frameTimer = 0;
      }

      return frame;
   }

   public final SpriteSheet getAnimation() {
      return this.animation;
   }

   /**
    * Leaves the instance with no sheet, no sequence, marked finished and with a repeat count of 1;
    * the hint fields are reset only when their features are on.
    */
   public final void reset() {
      this.offsetX = 0;
      this.offsetY = 0;
      this.sequenceIndex = NO_SEQ;
      this.frameIndex = 0;
      this.animation = null;
      this.transform = 0;
      this.frameTimer = 0;
      this.repeatCount = 1;
      this.overridePalette = -1;
      this.finished = true;
      if (Config.softKeyHint) {
         this.overlayLevel = -1;
      }

      if (Config.cursorHint) {
         this.overlayColor = -1;
      }
   }

   /**
    * Swaps 1 and 2, 4 and 5, 6 and 7, the same mapping setTransform uses. Since it undoes itself,
    * this returns the value given to setTransform; an unknown stored value gives -1.
    */
   public final int getTransform() {
      int result;
      switch (this.transform) {
      case 0:
         result = 0;
         break;
      case 1:
         result = 2;
         break;
      case 2:
         result = 1;
         break;
      case 3:
         result = 3;
         break;
      case 4:
         result = 5;
         break;
      case 5:
         result = 4;
         break;
      case 6:
         result = 7;
         break;
      case 7:
         result = 6;
         break;
      default:
         result = -1;
      }

      return result;
   }

   /**
    * True when no sequence is set; a sequence that repeats forever is never done.
    */
   public final boolean isDone() {
      if (this.sequenceIndex < 0) {
         return true;
      } else {
         return this.repeatCount < 0 ? false : this.finished;
      }
   }

   /**
    * Values outside 0 to 7 leave the transform unchanged.
    */
   public final void setTransform(int value) {
      switch (value) {
      case 0:
         this.transform = 0;
         break;
      case 1:
         this.transform = 2;
         break;
      case 2:
         this.transform = 1;
         break;
      case 3:
         this.transform = 3;
         break;
      case 4:
         this.transform = 5;
         break;
      case 5:
         this.transform = 4;
         break;
      case 6:
         this.transform = 7;
         break;
      case 7:
         this.transform = 6;
         break;
      default:
         break;
      }
   }

   public final int getFrameCount() {
      return this.sequenceIndex >= 0 ? this.animation.getFrameCount(this.sequenceIndex) : -1;
   }

   final void jumpToSequence(int sequence) {
      // Same as setSequence with loops -1, so the sequence repeats forever.
      this.setSequence(sequence, -1);
   }

   private static int readTileIndex(int layer, int plane, int index, boolean wide) {
      // Wide maps hold 16-bit entries at byte offset index * 2; both forms are read as unsigned,
      // so a stored byte of -1 gives 255.
      return wide ? GfxUtil.readShortAt(layerData[layer][plane], index << 1) & 0xffff : layerData[layer][plane][index] & 0xff;
   }

   /**
    * Queues a stop on every slot and drains the queues, swallowing any exception; it does nothing
    * unless safeUpdateEnabled is set.
    */
   static void safeUpdate() {
      if (Config.safeUpdateEnabled) {
         try {
            stopAll();
            if (Config.threaded && GfxUtil.suspended) {
               processEvents();
            }
         } catch (Exception e) {
         }
      }
   }

   public final int getFrameDuration() {
      // Frame length in milliseconds: ticks times msPerTick, or 0 without a sequence.
      return this.sequenceIndex >= 0 ? this.animation.getFrameTicks(this.sequenceIndex, this.frameIndex) * msPerTick : 0;
   }

   /**
    * Worker loop: drains the queues, then sleeps 1000 / threadFps ms, so 20 fps gives 50 ms. It
    * ends only when thread is set to null.
    */
   @Override
   public final void run() {
      while (thread != null) {
         processEvents();

         try {
            Thread.sleep(1000 / Config.threadFps);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Skips pieces wholly outside the clip. Otherwise it narrows the clip to the piece and draws
    * the whole buffer image shifted so that sourceX, sourceY lands at x, y.
    */
   private static void drawClippedBitmap(Graphics g, int layer, int sourceX, int sourceY, int width, int height, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
      if (x <= clipX + clipWidth && y <= clipY + clipHeight && x + width >= clipX && y + height >= clipY) {
         GfxUtil.clipRect(g, x, y, width, height);
         GfxUtil.drawImage(g, layerImages[layer][0], x - sourceX, y - sourceY);
      }
   }

   static {
      // IMA ADPCM index and step tables; never read
      short[] indexTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
      short[] stepTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
      // Layers stay unusable until initLayers; the layer count and the rectangle limit are fixed
      // from Config when the class loads.
      ready = false;
      layerCapacity = Config.layerCount;
      maxSavedRects = Config.savedRectCapacity;
   }

   /**
    * Turns layer 0's saved buffer rectangles back into world coordinates and merges them into
    * bounds as left, top, right, bottom; with no rectangles, bounds is left untouched. With
    * alignedX = -32 and originX = 480 in a 512 buffer, x = 490 maps to -22, while x = 10 lies past
    * the wrap and maps to 10.
    */
   static void computeBounds(int[] bounds) {
      if (Config.savedRects) {
         int count = savedRectCount;
         if (count > 0) {
            int bufferWidth = layerStates[0][7];
            int bufferHeight = layerStates[0][8];
            int[] state = layerStates[0];
            int scrollX = state[13];
            int scrollY = state[14];
            int cellWidth;
            int cellHeight;
            if (Config.rectLayers && hasFlag(0, 256)) {
               cellWidth = state[2];
               cellHeight = state[3];
            } else {
               cellWidth = layerParams[2];
               cellHeight = layerParams[5];
            }

            int remainderX = scrollX % cellWidth;
            int remainderY = scrollY % cellHeight;
            int alignedX = scrollX - (remainderX < 0 ? cellWidth + remainderX : remainderX);
            int alignedY = scrollY - (remainderY < 0 ? cellHeight + remainderY : remainderY);
            int originX;
            if (hasFlag(0, 273) && alignedX < 0) {
               originX = state[7] + alignedX % state[7];
            } else {
               originX = alignedX % state[7];
            }

            int originY;
            if (hasFlag(0, 290) && alignedY < 0) {
               originY = state[8] + alignedY % state[8];
            } else {
               originY = alignedY % state[8];
            }

            int[][] rects = savedRects[0];
            int[] first = rects[0];
            bounds[0] = first[0] + alignedX - originX;
            if (first[0] < originX) {
               bounds[0] += bufferWidth;
            }

            bounds[1] = first[1] + alignedY - originY;
            if (first[1] < originY) {
               bounds[1] += bufferHeight;
            }

            // The right and bottom edges are exclusive: the start plus the size.
            bounds[2] = bounds[0] + first[2];
            bounds[3] = first[3] + bounds[1];

            for (int n = 1; n < count; ++n) {
               int[] rect = rects[n];
               int left = rect[0] + alignedX - originX;
               if (rect[0] < originX) {
                  left += bufferWidth;
               }

               int top = rect[1] + alignedY - originY;
               if (rect[1] < originY) {
                  top += bufferHeight;
               }

               // Every later rectangle only widens the box that the first one set.
               GfxUtil.expandBounds(bounds, left, top, rect[2] + left, rect[3] + top);
            }
         }
      }
   }
}
