/*
 * Keeps a puzzle board as a row-major vector of tiles, with cell (col, row) at index cols*row +
 * col and null marking an empty cell, and maps cells to pixel centres and back. The constructor
 * stores the layout. setup sizes the cells for the screen and, when tiles may turn, gives the
 * whole board a quarter turn if that yields bigger cells. reset rebuilds from the stored layout
 * and reapplies that turn. swap and twist keep each tile's index field equal to its vector slot,
 * which every lookup and navigation method relies on; changes to the vector happen under its lock.
 */
package com.beltarex.pharaohslock;

import java.util.Vector;

public class Grid {
    /**
     * Fraction of a cell at which tiles and their seats are drawn, leaving a gap between
     * neighbours.
     */
    public static final float TILE_SCALE = 0.95f;
    /**
     * Cap on cell size in multiples of the dpi argument to setup; with dpi 320 a cell is at most
     * 256 px.
     */
    private static final float TILE_MAX_SIZE = 0.80f;

    private enum Orientation { NORMAL, ROTATED };
    private Vector<Tile> tiles;
    /**
     * Tiles in their original, unturned order; reset rebuilds the board from this, and only the
     * constructor fills it.
     */
    private Vector<Tile> initialLayout;
    private Vector<Integer> initialAngle;
    /**
     * Whether the board is currently a quarter turn from initialLayout; rows and cols already
     * describe that turned shape.
     */
    private Orientation orientation;
    private int size;
    private int height;
    private int width;
    /**
     * Half of each fudge is how far the board centre shifts for unequal padding; e.g. left 40 and
     * right 0 give hFudge 40 and move every column 20 px right.
     */
    private int vFudge;
    private int hFudge;
    private int bPadding;
    private int tPadding;
    private int rPadding;
    private int lPadding;
    /**
     * Set from !canRotate; when true setup keeps the normal orientation.
     */
    private boolean orientationMatters;
    /**
     * Current board dimensions, swapped whenever the board turns.
     */
    public int rows;
    public int cols;

    // --------------------------------------------------------------------------
    public Grid(Vector<Tile> initialLayout, int rows, int cols, boolean canRotate) {
        tiles = new Vector<Tile>();
        this.initialLayout = new Vector<Tile>();
        this.initialAngle = new Vector<Integer>();
        this.orientation = Orientation.NORMAL;
        this.size = 1;
        this.height = 1;
        this.width = 1;
        this.vFudge = 0;
        this.hFudge = 0;
        this.bPadding = 0;
        this.tPadding = 0;
        this.rPadding = 0;
        this.lPadding = 0;
        this.orientationMatters = !canRotate;
        this.rows = rows;
        this.cols = cols;

        // The same tile objects go into both vectors, so moves also change the layout entries'
        // index and angle, which reset must restore.
        for (Tile t : initialLayout) {
            tiles.add(t);
            this.initialLayout.add(t);
            this.initialAngle.add((t != null) ? t.angle : 0);
        }
    }
    // --------------------------------------------------------------------------    
    public boolean isRotated() { return (orientation == Orientation.ROTATED); }
    
    public int getRotationAngle(Tile t) {
        // Traps are left unturned, matching the angle change setup applies when it turns the
        // board.
        return (isRotated() && !t.isTrap) ? -90 : 0;
    }
    // --------------------------------------------------------------------------
    public void reset(boolean resetAngle) {
        synchronized(tiles) {
            // Clear tiles
            tiles.clear();

            // Reset and re-add tiles
            int index = 0;
            // Tiles go back in layout order; each index here is provisional until the turn below
            // moves them.
            for (Tile t : initialLayout) {
                if (t != null) {
                    t.index = index;
                    t.reset();
                    if (resetAngle) {
                        // The angle is rebuilt from the tile's initial angle plus -90 on a turned
                        // board, rather than by undoing the player's turns.
                        t.angle = getRotationAngle(t) + t.getInitialAngle();
                    }
                }
                tiles.add(t);
                index++;
            }
        }

        // rows and cols still describe the turned board while the vector is in layout order, so
        // they are swapped back first to let transpose read it correctly; transpose swaps them
        // again. E.g. a 2x4 layout shown turned has rows 4, cols 2: the swap makes it 2x4,
        // transpose yields 4x2 and flip completes the turn.
        if (orientation == Orientation.ROTATED) {
            // Rotate the grid
            int tmp = rows;
            rows = cols;
            cols = tmp;
            transpose();
            flip();
        }
        
        synchronized(tiles) {
            // Indexes are renumbered from the final slots; only resetAngle also recomputes pixel
            // positions and size.
            for (int i=0; i<tiles.size(); i++) {
                Tile t = tiles.get(i);
                if (t != null) {
                    if (resetAngle) {
                        t.setup(i, getX(i), getY(i), 0, (size * Grid.TILE_SCALE), (size * Grid.TILE_SCALE));
                    } else {
                        t.index = i;
                    }
                }
            }
        }
    }    
    // --------------------------------------------------------------------------
    public void setup(int dpi, int width, int height, int top, int bottom, int left, int right) {
        this.width = width;
        this.height = height;
        this.tPadding = top;
        this.bPadding = bottom;
        this.lPadding = left;
        this.rPadding = right;
        this.hFudge = this.lPadding - this.rPadding;
        this.vFudge = this.tPadding - this.bPadding;

        // Determine the maximum tile size with normal orientation
        int availableWidth = width - (lPadding + rPadding);
        int availableHeight = height - (tPadding + bPadding);
        // Integer division keeps cells whole pixels; e.g. a 1000x600 area for 2 rows and 3 cols
        // gives min(333, 300) = 300.
        this.size = Math.min(availableWidth / cols, availableHeight / rows);

        // See if we can allow a larger tile size with inverted orientation
        if (!orientationMatters) {
            Orientation oldOrientation = this.orientation;
            // The turned board has cols rows and rows cols; e.g. a 2x4 board in 600x1000 gets 150
            // normally but min(250, 300) = 250 turned, so it is turned.
            int invertedSize = Math.min(availableHeight / cols, availableWidth / rows);
            if (invertedSize > this.size) {
                this.size = invertedSize;
                // Steps to the other value of the two-valued enum, so a later setup with a changed
                // screen can also turn the board back.
                this.orientation = Orientation.values()[(this.orientation.ordinal() + 1) % 2];
            }

            // Rotate the grid if necessary
            if (this.orientation != oldOrientation) {
                // Transpose followed by a top-to-bottom flip is a quarter turn in which the old
                // top-right tile ends top-left; flip then transpose is its inverse.
                if (this.orientation == Orientation.ROTATED) {
                    transpose();
                    flip();
                } else {
                    flip();
                    transpose();
                }

                // Update tile angles
                synchronized(tiles) {
                    for (Tile t : tiles) {
                        // Each non-trap angle moves 90 in the direction matching the board's turn;
                        // traps keep theirs, as getRotationAngle also assumes.
                        if (t != null && !t.isTrap) {
                            if (this.orientation == Orientation.ROTATED) {
                                t.angle -= 90;
                            } else {
                                t.angle += 90;
                            }
                        }
                    }
                }
            }
        }

        // Limit the on-screen size of the tiles
        if (this.size > (dpi * TILE_MAX_SIZE)) {
            // The cap comes after the orientation choice, so a capped board can leave margin on
            // both axes.
            this.size = (int)(dpi * TILE_MAX_SIZE);
        }

        // Set positions of tiles
        synchronized(tiles) {
            for (int i=0; i<tiles.size(); i++) {
                Tile t = tiles.get(i);
                if (t != null) {
                    t.setup(i, getX(i), getY(i), 0, (size * Grid.TILE_SCALE), (size * Grid.TILE_SCALE));
                }
            }
        }
    }
    // --------------------------------------------------------------------------
    public void render(final float [] matrix) {
        // Tiles with z above 0 are collected and drawn after all others so they paint over their
        // neighbours; empty cells get no seat.
        Vector<Tile> raisedTiles = new Vector<Tile>();
        
        // Render grid and tiles (raised tiles on top)
        synchronized(tiles) {
            for (Tile t : tiles) {
                if (t != null) {
                    Texture.drawImage(R.drawable.background_seat, matrix, 
                                      getTileX(t), getTileY(t), -1, 0,
                                      (size * Grid.TILE_SCALE), (size * Grid.TILE_SCALE), 
                                      null, 1);
                    
                    if (t.z > 0) {
                        raisedTiles.add(t);
                    } else {
                        t.render(matrix);
                    }
                }
            }            

            for (Tile t : raisedTiles) {
                t.render(matrix);
            }
        }
    }
    // --------------------------------------------------------------------------
    public Tile getTileOnGrid(int x, int y) {
        // Out-of-range coordinates return null rather than wrapping into the next row, which a
        // bare cols*y + x would do.
        if (x>=0 && y>=0 && x<cols && y<rows) {
            synchronized(tiles) {
                return tiles.get(cols * y + x);
            }
        } else {
            return null;
        }
    }
    // --------------------------------------------------------------------------
    public Tile getTileAtPixel(float x, float y) {
        // A zero size would divide by zero, so the lookup returns null.
        if (size != 0) {
            // Undoes getX by removing the left margin and dividing by size; e.g. width 1000, cols
            // 3, size 300 give margin 50, so x 400 maps to 1.17, column 1. y is counted down from
            // the top, unlike getY.
            float gx = (x - (width + hFudge - (cols * size)) / 2) / size;
            float gy = (y - (height + vFudge - (rows * size)) / 2) / size;
            // Checked before truncation, so a value such as -0.5 is refused instead of rounding to
            // cell 0.
            if (!(gx < 0 || gx >= cols) && !(gy < 0 || gy >= rows)) {
                synchronized(tiles) {
                    return tiles.get((int)gx + ((int)gy * cols));
                }
            }
        }
        return null;
    }
    // --------------------------------------------------------------------------
    public Tile[] getTilesAroundVertex(float x, float y) {
        // Samples half a cell diagonally from the point, in order up-left, up-right, down-right,
        // down-left in screen terms; when (x, y) is a corner shared by four cells these are those
        // cells. Entries are null off the board or on empty cells.
        Tile [] t = {
                getTileAtPixel(x - (size/2), y - (size/2)),
                getTileAtPixel(x + (size/2), y - (size/2)),
                getTileAtPixel(x + (size/2), y + (size/2)),
                getTileAtPixel(x - (size/2), y + (size/2))
        };
        return t;
    }
    // --------------------------------------------------------------------------
    public interface TileRunnable {
        public void run(Tile t);
    }
    // --------------------------------------------------------------------------
    public void forEachTile(TileRunnable runnable) {
        // The lock is held for the whole walk, so the callback sees no concurrent swaps; null
        // cells are skipped.
        synchronized(tiles) {
            for (Tile t : tiles) {
                if (t != null) {
                    runnable.run(t);
                }
            }
        }
    }
    // --------------------------------------------------------------------------
    public Vector<Tile> getTiles() { return tiles; }
    // --------------------------------------------------------------------------
    public void swap(Tile t1, Tile t2) {
        synchronized(tiles) {
            // Each tile takes the other's index and both slots are rewritten; passing one tile
            // twice leaves the board unchanged.
            int i1 = t2.index;
            int i2 = t1.index;
            t1.index = i1;
            tiles.set(i1, t1);
            t2.index = i2;
            tiles.set(i2, t2);
        }
    }
    // --------------------------------------------------------------------------
    public void twist(Tile t1, Tile t2, Tile t3, Tile t4) {
        synchronized(tiles) {
            // All four indexes are read before any slot is written; each tile then moves one step
            // along t1→t2→t3→t4→t1, e.g. t1 goes to where t2 was.
            int i1 = t1.index;
            int i2 = t2.index;
            int i3 = t3.index;
            int i4 = t4.index;
            tiles.set(i1, t4);
            t4.index = i1;
            tiles.set(i2, t1);
            t1.index = i2;
            tiles.set(i3, t2);
            t2.index = i3;
            tiles.set(i4, t3);
            t3.index = i4;
        }
    }
    // --------------------------------------------------------------------------    
    public Tile getLeft(Tile t) {
        if (t == null) {
            t = getFirstTile();
        }

        // Starts one column left, adding cols so the modulo stays non-negative, and stops on
        // wrapping back to t's column; e.g. cols 4 at column 0 checks 3, 2, 1. Empty cells are
        // skipped, and if the row has no other tile t itself is returned. A null t starts from the
        // first tile.
        for (int i=(cols + getCol(t) - 1); i % cols != getCol(t); i--) {
            if (getTile(i % cols, getRow(t)) != null) {
                t = getTile(i % cols, getRow(t));
                break;
            }
        }
        return t;
    }    
    // --------------------------------------------------------------------------    
    public Tile getRight(Tile t) {
        if (t == null) {
            t = getFirstTile();
        }

        // Same wraparound search to the right; e.g. cols 4 at column 2 checks 3, 0, 1.
        for (int i=(getCol(t) + 1); i % cols != getCol(t); i++) {
            if (getTile(i % cols, getRow(t)) != null) {
                t = getTile(i % cols, getRow(t));
                break;
            }
        }
        return t;
    }
    // --------------------------------------------------------------------------    
    public Tile getBelow(Tile t) {
        if (t== null) {
            t = getFirstTile();
        }

        // Searches rows in increasing order, wrapping from the last row to row 0.
        for (int i=(getRow(t) + 1); i % rows != getRow(t); i++) {
            if (getTile(getCol(t), i % rows) != null) {
                t = getTile(getCol(t), i % rows);
                break;
            }
        }        
        return t;
    }
    // --------------------------------------------------------------------------    
    public Tile getAbove(Tile t) {
        if (t== null) {
            t = getFirstTile();
        }

        // Searches rows in decreasing order, adding rows to keep the modulo non-negative.
        for (int i=(rows + getRow(t) - 1); i % rows != getRow(t); i--) {
            if (getTile(getCol(t), i % rows) != null) {
                t = getTile(getCol(t), i % rows);
                break;
            }
        }
        return t;
    }
    // --------------------------------------------------------------------------        
    public Tile getFirstTile() {
        // Row-major scan, so this is the earliest filled cell of the top row that has one; null
        // for an all-empty board.
        for (int i=0; i<tiles.size(); i++) {
            if (tiles.get(i) != null) {
                return tiles.get(i);
            }
        }
        return null;
    }
    // --------------------------------------------------------------------------    
    public float getTileX(Tile t) { return getX(t.index); }
    // --------------------------------------------------------------------------
    public float getTileY(Tile t) { return getY(t.index); }
    // --------------------------------------------------------------------------
    public int getGridX(int x, int y) { return getX(cols * y + x); }
    // --------------------------------------------------------------------------
    public int getGridY(int x, int y) { return getY(cols * y + x); }
    // --------------------------------------------------------------------------
    public float getTileSize() { return (size * Grid.TILE_SCALE); }
    // --------------------------------------------------------------------------
    // Internal
    // --------------------------------------------------------------------------
    private Tile getTile(int x, int y) {
        // Bounds-checked lookup without its own lock; transpose and flip call it while already
        // holding the lock.
        if (x<0 || y<0 || x>=cols || y>=rows) {
            return null;
        } else {
            return tiles.get((cols * y) + x);
        }
    }
    // --------------------------------------------------------------------------
    private int getRow(Tile t) { return t.index / cols; }
    // --------------------------------------------------------------------------
    private int getCol(Tile t) { return t.index % cols; }
    // --------------------------------------------------------------------------
    private int getX(int index) {
        // Column centre: col*size plus the left margin plus size/2; e.g. width 1000, cols 3, size
        // 300 put column 1 at 300 + (1000 - 900 + 300)/2 = 500.
        return (((index % cols) * size) + ((width + hFudge - (cols * size) + size)/2));
    }
    // --------------------------------------------------------------------------
    private int getY(int index) {
        // Row centres are measured from the top and subtracted from height, so y grows upward and
        // row 0 sits nearest the top edge.
        return height - (((index / cols) * size) + ((height + vFudge - (rows * size) + size)/2));
    }
    // --------------------------------------------------------------------------
    private void transpose() {
        Vector<Tile> transposedTiles = new Vector<Tile>();
        synchronized(tiles) {
            // Reads the old grid column by column using the old rows and cols. That is why they
            // are swapped only after the vector is refilled.
            for (int j=0; j<cols; j++) {
                for (int i=0; i<rows; i++) {                
                    transposedTiles.add(getTile(j, i));
                }
            }
            // Refilled in place, so the vector stays the lock that other threads wait on.
            tiles.clear();
            tiles.addAll(transposedTiles);
        }

        // Swap rows and columns
        int temp = rows;
        rows = cols;
        cols = temp;        
    }
    // --------------------------------------------------------------------------
    private void flip() {
        synchronized(tiles) {
            // Swaps row j with row rows-1-j for the top half; with an odd count the middle row
            // stays.
            for (int j=0; j<(rows/2); j++) {
                for (int i=0; i<cols; i++) {
                    Tile temp = getTile(i, j);
                    tiles.set((cols * j) + i, getTile(i, rows - 1 - j));
                    tiles.set((cols * (rows - 1 - j)) + i, temp);
                }
            }
        }
    }
    // --------------------------------------------------------------------------
}
