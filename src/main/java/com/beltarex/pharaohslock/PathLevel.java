package com.beltarex.pharaohslock;

import java.util.BitSet;
import java.util.Random;
import java.util.Vector;

/**
 * A path puzzle: a chain of tile connections must lead from the start pin of the start tile to the
 * end pin of the end tile.
 */
public class PathLevel extends Level {
    private int startX, startY, startPin;
    private int endX, endY, endPin;

    private static final long BLINK_PERIOD = 2000;
    /**
     * Counts recursive calls over the whole generation and is never reset, so a level gets at most
     * 1000 calls before generation fails.
     */
    private static final int GENERATION_STEP_LIMIT = 1000;

    private int generationSteps = 0;

    public PathLevel(LevelInfo levelInfo) {
        super(levelInfo);

        startX = info.startX;
        startY = info.startY;
        startPin = info.startPin;
        endX = info.endX;
        endY = info.endY;
        endPin = info.endPin;

        //  Initialize
        Random rng = new Random(info.seed);
        // Tiles are stored row by row; tile (x, y) sits at index y * cols + x.
        Vector<Tile> tiles = new Vector<Tile>();

        //  Create tiles
        for (int i = 0; i < (info.rows * info.cols); i++) {
            PathTile tile = new PathTile(info.segments);
            tiles.add(tile);
        }

        //  Apply restrictions, if any
        setTileRestrictions(tiles);

        //  Initialize tile textures for non-restricted tiles
        for (Tile tile : tiles) {
            if (null != tile) {
                tile.setBackgroundResource();
            }
        }

        //  Handle the trivial case (start and end in the same place)
        if (startX == endX && startY == endY && startPin == endPin) {
            Util.error("path starts and ends in same place");
            error = true;
        }
        //  Generate the path
        else if (generateLegalPath(tiles, startX, startY, startPin, rng)) {
            //  Add other random connections
            for (Tile tile : tiles) {
                if (null != tile) {
                    ((PathTile) tile).addRandomPaths(rng);
                }
            }

            //	Scramble it up!
            scramblePlacement(tiles, info.swaps);
            // Scrambling happens only after a legal path exists, so a solution is always reachable
            // by undoing it.
            scrambleOrientation(tiles, info.rotations);
        } else {
            Util.error("failed to generate legal path");
            error = true;
        }

        //	Load the grid
        grid = new Grid(tiles, info.rows, info.cols, info.canRotate());

        //	Update state
        updateProgress(null);

        //  We are done
        if (complete || trapActive) {
            Util.error("failed to scramble path level");
            error = true;
        }
    }

    /**
     * Depth-first search with backtracking. pin is the pin through which the path enters tile (x,
     * y); returns true once the end pin is reached.
     */
    private boolean generateLegalPath(Vector<Tile> tiles, int x, int y, int pin, Random rng) {
        //  Fail if we are taking too long
        if (generationSteps++ >= GENERATION_STEP_LIMIT)
            return false;

        //  Check bounds
        if (x < 0 || y < 0 || x >= info.cols || y >= info.rows)
            return false;

        //  Check tile against end position
        if (x == info.endX && y == info.endY && pin == info.endPin)
            return true;

        PathTile tile = (PathTile)tiles.get((y * info.cols) + x);
        if (null == tile)
            return false;
        if (tile.isTrap)
            return false;

        //  If start tile is full, no path
        if (tile.getConnectedPin(pin) >= 0)
            return false;

        //  Create a set of pins in the tile we do not want to use
        BitSet usedPins = new BitSet();
        usedPins.set(pin);
        for (int i = 0; i < PathTile.PINS; i++) {
            if (tile.getConnectedPin(i) != -1) {
                usedPins.set(i);
            }
        }

        //  Try adding paths to the tile and leading away from it
        for (int i = 0; i < PathTile.PINS; i++) {
            //  Find a free pin to try
            int newPin;
            // After 1000 draws the last pin is tried even if taken; addPath then rejects it and
            // the loop moves on.
            int loopBreaker = 1000;
            do {
                newPin = rng.nextInt(PathTile.PINS);
            } while (0 <= --loopBreaker && usedPins.get(newPin));

            if (!tile.addPath(pin, newPin))
                continue;

            //  If we made it to the end, we're done
            if (x == info.endX && y == info.endY && newPin == info.endPin)
                return true;

            //  Recursively attempt to generate a path in the direction we
            //  just made
            int newX = x;
            int newY = y;
            // Pins come in pairs per side: 0-1 top, 2-3 right, 4-5 bottom, 6-7 left.
            if (newPin < 2) newY--;
            else if (newPin < 4) newX++;
            else if (newPin < 6) newY++;
            else newX--;

            // The neighbour is entered through the matching pin on its facing side.
            if (generateLegalPath(tiles, newX, newY, Tile.getOppositePin(newPin), rng))
                return true;

            //  Otherwise remove the path, as it doesn't lead to a solution
            tile.removePath(pin, newPin);
        }

        return false;
    }

    @Override
    public void render(float[] viewProjection) {
        super.render(viewProjection);

        //	Calculate start and end positions in the current render space
        int sx = grid.getGridX(startX, startY);
        int sy = grid.getGridY(startX, startY);
        int ex = grid.getGridX(endX, endY);
        int ey = grid.getGridY(endX, endY);
        int sdir = startPin;
        int edir = endPin;
        // Each side turns the marker a further quarter turn; pin 3 is on side 1, giving -90
        // degrees.
        int sang = (startPin / 2) * -90;
        int eang = (endPin / 2) * -90;

        // On a rotated grid, cell (x, y) is drawn at (y, rows - 1 - x), and pins shift back one
        // side; pin 0 (top) becomes pin 6 (left).
        if (grid.isRotated()) {
            sx = grid.getGridX(startY, grid.rows - 1 - startX);
            sy = grid.getGridY(startY, grid.rows - 1 - startX);
            ex = grid.getGridX(endY, grid.rows - 1 - endX);
            ey = grid.getGridY(endY, grid.rows - 1 - endX);
            sdir = (sdir + 6) % 8;
            edir = (edir + 6) % 8;
            sang += 90;
            eang += 90;
        }

        //	Setup individual tile rendering
        float tw = grid.getTileSize();
        float th = grid.getTileSize();
        // Markers are 70% of a tile and drawn at depth 5.0; pulses go at 5.1 so they sit over
        // them.
        float sz = 0.7f;

        //	Draw our ends
        long now = System.currentTimeMillis();
        PuzzleRenderer.setAlphaBlendFunc();
        Texture.drawImage(R.drawable.path_point_active, viewProjection, sx + tw * Tile.getPinOffsetX(sdir), sy + th * Tile.getPinOffsetY(sdir), 5.0f, sang, tw * sz, th * sz, null, 1.0f);
        int res = complete ? R.drawable.path_point_active : R.drawable.path_point;
        Texture.drawImage(res, viewProjection, ex + tw * Tile.getPinOffsetX(edir), ey + th * Tile.getPinOffsetY(edir), 5.0f, eang, tw * sz, th * sz, null, 1.0f);

        //	Draw the endpoint pulses if applicable
        if (now - startTime < BLINK_PERIOD) {
            // |sin| peaks twice in the 2000 ms window, reaching full alpha at 500 ms and 1500 ms.
            float a = (float) Math.abs(Math.sin(2 * Math.PI * (now - startTime) / BLINK_PERIOD));
            float[] color = {1.0f, 1.0f, 1.0f, a};
            Texture.drawImage(R.drawable.path_point_pulse, viewProjection, sx + tw * Tile.getPinOffsetX(sdir), sy + th * Tile.getPinOffsetY(sdir), 5.1f, sang, tw * sz, th * sz, color, 1.0f);
        }

        if (complete && now - endTime < BLINK_PERIOD) {
            float a = (float) Math.abs(Math.sin(2 * Math.PI * (now - endTime) / BLINK_PERIOD));
            float[] color = {1.0f, 1.0f, 1.0f, a};
            Texture.drawImage(R.drawable.path_point_pulse, viewProjection, ex + tw * Tile.getPinOffsetX(edir), ey + th * Tile.getPinOffsetY(edir), 5.1f, eang, tw * sz, th * sz, color, 1.0f);
        }
    }

    /**
     * Walks the chain from the start pin and sets complete or trapActive. The tile passed as
     * without ends the walk as if it were absent.
     */
    @Override
    public void updateProgress(final Tile without) {
        //	If already complete, we're done
        if (complete) return;

        //	Synchronize time across tiles
        final long time = System.currentTimeMillis();

        //	Start checking from our start position going toward our start pin
        int ix = startX;
        int iy = startY;
        int ipin = startPin;
        int ex = endX;
        int ey = endY;
        int epin = endPin;

        if (grid.isRotated()) {
            ix = startY;
            iy = grid.rows - 1 - startX;
            ipin = (ipin + 6) % 8;
            ex = endY;
            ey = grid.rows - 1 - endX;
            epin = (epin + 6) % 8;
        }

        while (!complete) {
            //	Get the next tile
            PathTile tile = (PathTile) grid.getTileOnGrid(ix, iy);
            if (null == tile) break;
            // A layer already marked active returns -1, so a looping chain ends instead of cycling
            // forever.
            if (tile == without) break;

            //	Determine if this tile has a connection for the given pin
            //	and if there is, get the new pin
            ipin = tile.propagateConnection(ipin);

            //	If this tile is a trap, we fail
            if (tile.isTrap)
                trapActive = true;

            //	If this chain has ended before reaching our goal, then we fail
            if (ipin == -1) break;

            //	If we hit the end position, then we succeed
            if (ix == ex && iy == ey && ipin == epin) {
                // The loop still advances one step, then exits on the complete check.
                complete = true;
            }

            //	Determine position in the grid the new pin is connecting to
            if (ipin < 2) iy--;
            else if (ipin < 4) ix++;
            else if (ipin < 6) iy++;
            else ix--;

            //	Invert it
            ipin = Tile.getOppositePin(ipin);
        }

        //	Update animation of paths
        grid.forEachTile(new Grid.TileRunnable() {
            @Override
            public void run(Tile tile) {
                PathTile pathTile = (PathTile) tile;
                pathTile.updateActiveConnections(time);
            }
        });
    }
}
